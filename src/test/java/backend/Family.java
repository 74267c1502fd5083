/*
 * Builds a two-user family on a fresh backend. The child signs in through SignedInUser.start and
 * its uid and key are kept. The parent then signs in through ApiClient with the code the backend
 * issued, which makes the parent the current user, and adds a care relation to the child.
 */
package backend;

import app.model.AuthRequest;
import app.model.CareRelation;
import app.model.MessageRoute;
import app.model.UserProfile;
import app.net.ApiClient;
import app.util.AppHelper;

/**
 * For tests: on a fresh stand-in backend, a child signed in on its own Android device, and then a
 * parent, signed in through the app's own client, who cares for the child.
 */
public class Family {
    public final StandInBackend backend;
    public final String child;
    public final String childDevice;
    public final String childKey;
    public final CareRelation care;

    public Family(String parentPhone, String childPhone) throws Exception {
        backend = SignedInUser.start(childPhone);
        // These are read before the parent signs in, because saveLoginUser replaces the current
        // uid and access key.
        child = UserProfile.currentUid;
        childKey = UserProfile.accessKey;
        childDevice = "device-" + childPhone;
        ApiClient.apiService.sendVerifyCode(new MessageRoute(parentPhone, 1)).blockingFirst();
        AppHelper.saveLoginUser(ApiClient.apiService.login(
                new AuthRequest(parentPhone, "device-" + parentPhone, backend.verifyCode(parentPhone))).blockingFirst());
        // addCare is sent as the parent, who is now the signed-in user.
        care = ApiClient.apiService.addCare(new CareRelation(child, null)).blockingFirst();
    }
}
