/*
 * Intercepts results of request code 100 and passes every other code to the superclass; by default
 * a code-100 result is forwarded to this screen's caller and the screen closes.
 */
package app.base;

import android.content.Intent;

/**
 * A screen that starts another for a result under request code 100 and hands that result on
 * through onResolutionResult.
 */
public class BaseResultActivity extends BaseActivity {

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 100) {
            onResolutionResult(resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * By default the result goes back unchanged to whoever started this screen, which then closes.
     */
    public void onResolutionResult(int resultCode, Intent data) {
        setResult(resultCode, data);
        finish();
    }
}
