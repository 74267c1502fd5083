/*
 * Watches connectivity-change broadcasts and, when NetworkUtils reports a connection, posts
 * message code 7 with empty arguments to the upload manager's work handler. It reads the manager's
 * connectivity service and work handler, so both must be set before broadcasts arrive.
 */
package app.download.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import app.localfile.queue.TaskMessage;
import app.util.NetworkUtils;

public class NetworkReceiver extends BroadcastReceiver {
    public final UploadManager manager;
    public NetworkReceiver(UploadManager manager) {
        super();
        this.manager = manager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            try {
                manager.connectivity.getActiveNetworkInfo();
                boolean available = NetworkUtils.isConnected();
                if (available) {
                    TaskMessage message = TaskMessage.obtain();
                    message.target = manager.workHandler;
                    message.what = 7;
                    message.obj = null;
                    message.arg1 = 0;
                    message.arg2 = 0;
                    // Each connected broadcast queues another message three seconds out, so
                    // several can be pending together.
                    manager.workHandler.sendMessageDelayed(message, 3000L);
                }
            } catch (Exception ex) {
            }
        }
    }
}
