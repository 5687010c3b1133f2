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
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startsTheGameAndItsServicesAndTheEngineOnTheSurface() {
        MainActivity activity = Launcher.start().get();
        MainActivity.GameView view = Launcher.gameView(activity);

        assertEquals(Stage.RESUMED, ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(activity));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        int flags = activity.getWindow().getAttributes().flags;
        assertEquals(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN,
                flags & (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN));
        assertEquals("startWithAppId YOUR_CHARTBOOST_APP_ID", ShadowLog.getLogsForTag("Chartboost").get(0).msg);
        awaitEngine("createEngine " + view.getWidth() + " " + view.getHeight());
    }
}
