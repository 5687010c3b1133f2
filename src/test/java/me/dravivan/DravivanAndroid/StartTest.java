/*
 * Checks what a plain start leaves behind: a resumed portrait activity with the screen kept on and
 * full screen, Chartboost started, and the engine created at the view's own size.
 */
package me.dravivan.DravivanAndroid;

import static me.dravivan.DravivanAndroid.Launcher.awaitEngine;
import static org.junit.Assert.assertEquals;

import android.content.pm.ActivityInfo;
import android.view.WindowManager;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startsTheGameAndItsServicesAndTheEngineOnTheSurface() {
        MainActivity activity = Launcher.start().get();
        MainActivity.GameView view = Launcher.gameView(activity);

        assertEquals(Stage.RESUMED, ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(activity));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        int keptOnFullScreen = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN;
        // Masking with both flags means other window flags don't matter, and each of the two must
        // be set.
        assertEquals(keptOnFullScreen, activity.getWindow().getAttributes().flags & keptOnFullScreen);
        assertEquals(1, Launcher.logCount("Chartboost", "startWithAppId YOUR_CHARTBOOST_APP_ID"));
        // The size is read from the laid-out view rather than fixed, so this holds for any screen
        // Robolectric is set to.
        awaitEngine("createEngine " + view.getWidth() + " " + view.getHeight());
    }
}
