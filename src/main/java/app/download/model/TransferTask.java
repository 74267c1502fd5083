package app.download.model;

public class TransferTask
{
    public Object tag;
    public TransferListener listener;
    public int state;
    public int[] ids;

    public TransferTask()
    {
    }

    /**
     * Stores the given ids array itself without copying it. Tag and listener start out null.
     */
    public TransferTask(int state, int[] ids)
    {
        this.state = state;
        this.ids = ids;
        this.tag = null;
        this.listener = null;
    }

    public interface TransferListener
    {
        public void onStateChanged(TransferTask task, boolean success);
    }


}
