package app.download.model;

public class TransferTask
{
    public Object tag;
    public TransferListener listener;
    public int state;
    public int[] flags;

    public TransferTask()
    {
    }

    /**
     * Stores the given flags array itself without copying it. Tag and listener start out null.
     */
    public TransferTask(int state, int[] flags)
    {
        this.state = state;
        this.flags = flags;
        this.tag = null;
        this.listener = null;
    }

    public interface TransferListener
    {
        public void onStateChanged(TransferTask task, boolean success);
    }


}
