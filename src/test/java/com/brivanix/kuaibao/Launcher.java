/*
 * Runs the app under Robolectric outside the test suite. main starts the backend, sets both
 * address properties, runs this class's single test through JUnitCore and exits with its result.
 * The test imitates the system's activity stack in running: each intent the application records is
 * built into a new activity on top, and finished activities are torn down. After three seconds the
 * top activity, and any dialog it shows, is printed as text and drawn into a PNG.
 */
package com.brivanix.kuaibao;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import backend.StandInBackend;

/**
 * The start command (README): the host's part of starting the app. With the stand-in backend on
 * this machine (it also stands in for WeChat's sign-in and for geocoding), Robolectric creates the
 * manifest's application, then the launcher activity its manifest names and each activity started
 * after it, runs the main looper for a few seconds, prints what the screen shows and saves it to
 * target/screen.png. Its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Launcher {

    public static void main(String[] args) throws Exception {
        StandInBackend backend = StandInBackend.start(0);
        String address = "http://localhost:" + backend.port() + "/";
        System.setProperty("kuaibao.api", address);
        System.setProperty("kuaibao.wechat", address);
        System.out.println("stand-in backend (with WeChat sign-in and geocoding) on " + address);
        // runClasses runs in the same JVM, so the test sees the properties set above.
        Result result = JUnitCore.runClasses(Launcher.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        // The exit status is 0 on success and 1 otherwise; exiting also ends the JVM while the
        // backend is still running.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Activities ordered bottom to top; the last one is the screen being shown.
     */
    final List<ActivityController<? extends Activity>> running = new ArrayList<>();

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        startActivity(launch);
        // The loop runs for three seconds of real time; each round advances the looper by 50 ms
        // and then sleeps 50 ms.
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            List<Intent> started = new ArrayList<>();
            // Recorded intents are drained before any is started. Inserting each one at the front
            // reverses the order in which they are taken out, and intents recorded by the new
            // activities are handled in the next round.
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                started.add(0, next);
            }
            for (Intent next : started) {
                startActivity(next);
            }
            // Iterating over a copy lets finished controllers be removed from running during the
            // loop.
            for (ActivityController<? extends Activity> controller : new ArrayList<>(running)) {
                if (controller.get().isFinishing()) {
                    controller.pause().stop().destroy();
                    running.remove(controller);
                }
            }
        }
        Activity top = running.get(running.size() - 1).get();
        View screen = top.getWindow().getDecorView();
        System.out.println("screen: " + top.getClass().getName());
        printTexts(screen);
        // The bitmap matches the decor view's laid-out size, which follows the 360x640 dp
        // qualifier.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        screen.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog:");
            View window = dialog.getWindow().getDecorView();
            printTexts(window);
            WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
            if ((attributes.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                // The dim layer is black with alpha dimAmount × 255, so a dimAmount of 0.5 gives
                // 127.
                canvas.drawColor(Color.argb((int) (attributes.dimAmount * 255), 0, 0, 0));
            }
            // Shifting by half the size difference centres the dialog; for example, a 720 px
            // screen and a 600 px window give an offset of 60.
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        // FileOutputStream does not create directories, so target must already exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved target/screen.png");
    }

    /**
     * Starts the activity of intent the way the system does: the one it covers is paused and stopped.
     */
    @SuppressWarnings("unchecked")
    void startActivity(Intent intent) throws ClassNotFoundException {
        // Only explicit intents work here, because the class name comes from the intent's
        // component.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> covered = running.isEmpty() ? null : running.get(running.size() - 1);
        // A covered activity that is already finishing is not paused again; the main loop tears it
        // down.
        boolean shown = covered != null && !covered.get().isFinishing();
        if (shown) {
            // The system's order is followed: the covered activity pauses, the new one is created,
            // started and resumed, and only then is the covered one stopped.
            covered.pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        if (shown) {
            covered.stop();
        }
        running.add(controller);
    }

    static void printTexts(View view) {
        // Only non-empty TextViews are printed, and isShown also checks ancestors, so text under
        // hidden groups is skipped.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
