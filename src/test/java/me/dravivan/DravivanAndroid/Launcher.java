package me.dravivan.DravivanAndroid;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.android.vending.billing.PlayStoreBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

/**
 * The start: does the phone's part and no more. It puts the Play Store's billing stand-in behind the billing
 * library's intent, starts MainActivity to resumed, then plays the GL thread, which Robolectric never gives a
 * surface. Run it with {@code mvn -q test -Dtest=Launcher}; the tests start the app through it too.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    /**
     * With this extension in the surface's list the activity logs no setOldShit; MainActivityTest
     * shows that an empty list makes it appear.
     */
    static final String FLOAT_TEXTURES = "GL_OES_texture_float";

    static ActivityController<MainActivity> start() {
        Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(billing,
                new ComponentName("com.android.vending", "InAppBillingService"),
                new PlayStoreBillingService("me.dravivan.crystals", 990000, "USD"));
        // setup() takes the activity through create, start, resume and visible, so the view is
        // laid out before its size is read below.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // No real surface ever comes, so the surface callbacks are played by hand, as the first
        // surface the app sees.
        changeSurface(controller.get(), FLOAT_TEXTURES);
        return controller;
    }

    static MainActivity.GameView gameView(MainActivity activity) {
        // The game view is expected as the content's first child; edit boxes are added after it.
        return (MainActivity.GameView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** A GL10 that answers glGetString with the given extensions. */
    static GL10 gl(String extensions) {
        // Only glGetString and void methods are usable through this proxy: any method with a
        // primitive return would throw when its null answer is unboxed.
        return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
                (proxy, method, args) -> method.getName().equals("glGetString") ? extensions : null);
    }

    static void changeSurface(MainActivity activity, String extensions) {
        MainActivity.GameView view = gameView(activity);
        GL10 gl = gl(extensions);
        // Created then changed, as GLSurfaceView does; each call of changeSurface therefore counts
        // as a new surface, and the engine is created again.
        view.mRenderer.onSurfaceCreated(gl, null);
        view.mRenderer.onSurfaceChanged(gl, view.getWidth(), view.getHeight());
    }

    /** Waits, running the main looper, until the engine stand-in has logged the message. */
    static void awaitEngine(String message) {
        // The count is checked before the deadline, so a message already logged returns at once;
        // otherwise the test fails after 5000 ms.
        for (long end = System.currentTimeMillis() + 5000; engineCount(message) == 0; ) {
            assertTrue("the engine never got: " + message, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            // Yielding gives the render thread a turn between looper runs.
            Thread.yield();
        }
    }

    static long engineCount(String message) {
        return logCount("native-lib", message);
    }

    static long logCount(String tag, String message) {
        // Messages must match whole, so "createEngine 320 470" never counts a log for another
        // size.
        return ShadowLog.getLogsForTag(tag).stream().filter(log -> log.msg.equals(message)).count();
    }

    @Test
    public void launch() {
        // Echoes every log to standard output for the manual run.
        ShadowLog.stream = System.out;
        MainActivity.GameView view = gameView(start().get());
        for (int frame = 0; frame < 3; frame++) {
            view.mRenderer.onDrawFrame(gl(FLOAT_TEXTURES));
        }
        awaitEngine("setCrystalsPrice 0.99 USD");
    }
}
