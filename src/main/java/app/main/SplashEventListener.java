/*
 * Waits on the splash screen for a profile event, code 302 or 303, about the current user, then
 * stops listening and moves on. A profile of type 0 needs a role chosen. The role picker is shown
 * at once if the screen is in the foreground; otherwise pendingStep is set to 2 so the step can be
 * picked up later. Any other type opens the main screen.
 */
package app.main;

import com.brivanix.kuaibao.main.SplashActivity;

import app.core.Logger;
import app.event.BusEvent;
import app.event.EventSubscriber;
import app.model.UserProfile;

public class SplashEventListener extends EventSubscriber {
    public final SplashActivity activity;
    public SplashEventListener(SplashActivity activity,boolean multiThread){
        super(multiThread);
        this.activity=activity;
    }

    @Override
    public void onEvent(BusEvent event) {
        switch (event.code){
            case 303:
            case 302: {
                final UserProfile profile = (UserProfile) event.payload;
                if (Logger.isEnabled()) {
                    Logger.info("SplashActivity", "listenUserInfo profile uid=" + profile.uid + "; type=" + profile.type + "; resumed=" + activity.isForeground());
                }
                // Events for other users return early and leave the listener subscribed.
                if (!UserProfile.currentUid.equals(profile.uid)) {
                    return;
                }
                // Disposed before navigating, so only the first matching event acts.
                dispose();
                final boolean needsRole = profile.type == 0;
                if (needsRole) {
                    if (activity.isForeground()) {
                        activity.showRolePicker();
                    } else {
                        activity.pendingStep = 2;
                    }
                } else {
                    activity.openMain();
                }
                break;
            }
        }
    }
}
