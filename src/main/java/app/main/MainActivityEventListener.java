/*
 * Reacts to bus events for one main screen, choosing by the event's code. The branches restart or
 * replace the screen, switch to page 1, log out and show a one-time account conflict notice,
 * schedule a delayed handler message while offline, start an upgrade download, update badge
 * counts, or ask for the overlay permission. Most branches read or write state held by the
 * activity passed in, such as its handler, page index, conflict flag and upgrade manager. Each
 * listener therefore belongs to that single activity.
 */
package app.main;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import com.brivanix.kuaibao.gp.R;
import com.brivanix.kuaibao.main.MainActivity;
import com.brivanix.kuaibao.main.SplashActivity;

import app.badge.BadgeManager;
import app.core.AppContext;
import app.util.NetworkUtils;
import app.dialog.ConfirmDialog;
import app.event.BusEvent;
import app.event.EventSubscriber;
import app.install.InstallUtils;
import app.media.cache.ContactRepository;
import app.model.MessageBatch;
import app.model.OnlineStatus;
import app.session.SessionManager;
import app.util.AppHelper;

public class MainActivityEventListener extends EventSubscriber {
    public final MainActivity activity;
    public MainActivityEventListener(MainActivity activity,boolean multiThread){
        super(multiThread);
        this.activity=activity;
    }

    @Override
    public void onEvent(BusEvent event) {
        AppContext context=AppContext.instance;
        switch (event.code){
            case 6:{
                activity.finish();
                activity.startActivity(activity.getIntent());
            }
            // falls through: the splash screen is started as well
            case 13:{
                activity.startActivity(new Intent(activity, SplashActivity.class));
                activity.finish();
            }
            break;
            case 20:{
                Activity current=context.currentActivity;
                if(current instanceof MainActivity){
                    // When the main screen is already current, only the page changes, and only if
                    // it is not finishing and page 1 is not already shown. The break then leaves
                    // the switch without starting a new screen.
                    if(!current.isFinishing()&&activity.pageIndex!=1){
                        activity.selectPage(1);
                    }
                    break;
                }
                activity.startActivity(new Intent(activity, MainActivity.class));
            }
            break;
            case 2:
                // The flag is set after this block even when no dialog could be shown, so logout
                // and the notice happen at most once per activity.
                if(!activity.accountConflictShown){
                    AppHelper.logout();
                    Activity current=context.currentActivity;
                    if(current!=null&&!current.isFinishing()){
                        ConfirmDialog dialog=new ConfirmDialog(current);
                        dialog.layoutRes=R.layout.dialog_note;
                        dialog.setMessage(R.string.account_conflict);
                        dialog.cancelable=false;
                        // The dialog's button restarts through the splash screen when the dialog
                        // is on the main screen, or opens the main screen from any other screen.
                        dialog.listener=new DialogActivityCallback(activity,current);
                        dialog.show();
                    }
                }
                activity.accountConflictShown=true;
                break;
            case 202:
                final OnlineStatus status = (OnlineStatus) event.payload;
                // Only the latest status counts. Any pending message 2 is dropped, and an offline
                // status schedules a new one after 60000 ms (one minute), so an online status
                // within that minute cancels it.
                activity.handler.removeMessages(2);
                if(!status.online){
                    activity.handler.sendEmptyMessageDelayed(2,60000L);
                }
                break;
            case 200:
                if(NetworkUtils.isConnected()){
                    activity.upgradeManager.download();
                }
                break;
            case 4000:
                if(event.payload instanceof MessageBatch){
                    // Example: a stored count of 3 under key 1 and a batch of 2 messages stores 5,
                    // and updateBadges then receives the added 2.
                    int size=((MessageBatch) event.payload).messages.size();
                    int count=BadgeManager.badgeCounts.get(1);
                    count+=size;
                    BadgeManager.badgeCounts.put(1,count);
                    BadgeManager.updateBadges(1,size);
                }
                break;
            case 600:
            case 602:
                activity.updateMessageBadge();
                break;
            case 604:
            case 2004:
                activity.updateCourseBadge();
                break;
            case 2027:
                if(!ContactRepository.contacts.isEmpty()&&SessionManager.current().loggedIn){
                    final String permission= Manifest.permission.SYSTEM_ALERT_WINDOW;
                    // The format string is filled with the app's own label, looked up from its
                    // package name.
                    final String desc = String.format(activity.getString(R.string.permission_explain_window_screen_projection),
                            InstallUtils.getPackageLabel(activity, context.application.getPackageName()));
                    activity.requestPermission(permission,desc,new OverlayPermissionCallback(activity));
                }
                break;
        }
    }
}
