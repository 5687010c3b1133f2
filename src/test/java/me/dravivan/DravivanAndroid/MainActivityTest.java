package me.dravivan.DravivanAndroid;

import static me.dravivan.DravivanAndroid.Launcher.awaitEngine;
import static me.dravivan.DravivanAndroid.Launcher.engineCount;
import static me.dravivan.DravivanAndroid.Launcher.logCount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Locale;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void theEngineStartsOncePerSurfaceWithTheDevicesTraitsAndRendersFrames() {
        // With a Russian default locale the activity must send setLanguage 1 during start.
        Locale.setDefault(new Locale("ru", "RU"));
        MainActivity activity = Launcher.start().get();
        MainActivity.GameRenderer renderer = Launcher.gameView(activity).mRenderer;
        assertEquals(1, engineCount("setLanguage 1"));
        // start() reported float textures, so nothing is sent for old devices yet.
        assertEquals(0, engineCount("setOldShit"));

        // start() already logged createEngine 320 470 for its surface; a second size change on
        // that same surface must not create the engine again, so the count stays 1.
        renderer.onSurfaceChanged(Launcher.gl(""), 320, 470);
        assertEquals(1, engineCount("createEngine 320 470"));
        // A fresh surface does create it again, and because its extension list is empty the
        // activity now also logs setOldShit.
        Launcher.changeSurface(activity, "");
        assertEquals(2, engineCount("createEngine 320 470"));
        assertEquals(1, engineCount("setOldShit"));

        renderer.onDrawFrame(Launcher.gl(""));
        // start() draws no frame, so this one frame is the only render.
        assertEquals(1, engineCount("render"));
    }

    @Test
    public void touchesReachTheEngineCountedFromTheBottom() {
        MainActivity.GameView view = Launcher.gameView(Launcher.start().get());
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 30, 40, 0));
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 50, 60, 0));
        // Down, move and up reach the engine as begin, move and end, each with y flipped: 470 − 20
        // = 450, 470 − 40 = 430, 470 − 60 = 410.
        awaitEngine("tapBegin 10 450");
        awaitEngine("tapMove 30 430");
        awaitEngine("tapEnd 50 410");

        // The system reuses an event once the handler returns, before the render thread reads it.
        CountDownLatch renderThreadBusy = new CountDownLatch(1);
        // Holds the render thread until the latch opens, so the touch below waits in the queue
        // behind this runnable.
        view.queueEvent(() -> { try { renderThreadBusy.await(); } catch (InterruptedException e) { } });
        MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 70, 80, 0);
        view.onTouchEvent(event);
        event.setAction(MotionEvent.ACTION_UP);
        event.setLocation(0, 0);
        // By now the event says UP at 0, 0, yet the engine must still get a begin at 70 and 470 −
        // 80 = 390, so the view has to read the event while handling the touch.
        renderThreadBusy.countDown();
        awaitEngine("tapBegin 70 390");
    }

    @Test
    public void theEditBoxFollowsTheEngineAndTheKeyboard() {
        MainActivity activity = Launcher.start().get();
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        activity.addEditBox(200);
        activity.addEditBox(200);
        EditText box = (EditText) content.getChildAt(1);
        // The first add reports the box's measured height and 1; the second add, made while that
        // box is still there, reports 0 0.
        awaitEngine("editBoxAdded " + box.getMeasuredHeight() + " 1");
        awaitEngine("editBoxAdded 0 0");

        activity.setEditBoxPlaceholder("Name");
        assertEquals("Name", box.getHint().toString());
        activity.setEditBoxText("abc");
        activity.getEditBoxText();
        awaitEngine("editBoxTextSet abc");
        activity.setEditBoxHidden(1);
        assertEquals(View.INVISIBLE, box.getVisibility());
        activity.setEditBoxHidden(0);
        assertEquals(View.VISIBLE, box.getVisibility());
        activity.setEditBoxPosition(15, 100);
        FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) box.getLayoutParams();
        assertEquals(15, layout.leftMargin);
        // The box is placed 100 up from the bottom of the 470-pixel view, with 5 added; a 50-pixel
        // box gets 470 − 100 − 50 + 5 = 325.
        assertEquals(470 - 100 - box.getMeasuredHeight() + 5, layout.topMargin);

        box.onEditorAction(EditorInfo.IME_ACTION_DONE);
        awaitEngine("editBoxFinished");
        View root = box.getRootView();
        // A root laid out 200 pixels taller than the 470-pixel game must report the keyboard as
        // shown with that 200 after a global layout.
        root.layout(0, 0, 320, 470 + 200);
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(1, engineCount("editBoxKeyboardShown 200"));
        // Earlier layouts may already have reported a hidden keyboard, so only the increase after
        // going back to 470 is checked.
        long hidden = engineCount("editBoxKeyboardHidden");
        root.layout(0, 0, 320, 470);
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(hidden + 1, engineCount("editBoxKeyboardHidden"));

        activity.removeEditBox();
        // Removing takes the box out of the view tree.
        assertNull(box.getParent());
    }

    @Test
    public void imagesAndSoundsComeFromTheAssets() {
        MainActivity activity = Launcher.start().get();
        // An asset that exists gives back its own name as the path and decodes; tile.png is 4
        // pixels wide. A missing asset gives null for both calls.
        assertEquals("tile.png", activity.getResourcePath("tile.png"));
        assertEquals(4, activity.getBitmap("tile.png").getWidth());
        assertNull(activity.getResourcePath("none.png"));
        assertNull(activity.getBitmap("none.png"));

        // Robolectric's player needs media info for every data source; this gives each one a 100
        // ms length and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        MediaPlayer player = activity.createSound("click.wav");
        activity.playSound(player, true);
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());
        activity.stopSound(player);
        // Stopping leaves the player stopped; destroying releases it into the END state.
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(player).getState());
        activity.destroySound(player);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void adsAnalyticsAndTheInviteReachTheirServices() {
        MainActivity activity = Launcher.start().get();
        activity.showAdLobby();
        activity.showAdGameOver();
        assertEquals(1, logCount("Chartboost", "showInterstitial Home Screen"));
        assertEquals(1, logCount("Chartboost", "showInterstitial Game Over"));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        activity.trackEvent("level_won");
        assertEquals(1, logCount("AppMetrica", "reportEvent level_won"));

        activity.sendInvite();
        // The invite goes out as a chooser wrapping a plain-text send, and only the end of its
        // text, the store link, is checked.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Invite to Dravivan game!", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=me.dravivan.app\n"));
    }

    @Test
    public void storedValuesAndTheTemporaryDirectoryStay() {
        MainActivity activity = Launcher.start().get();
        // Keys never stored read as 0 and the empty string.
        assertEquals(0, activity.getStoredInteger("level"));
        assertEquals("", activity.getStoredString("name"));
        activity.setStoredInteger("level", 7);
        activity.setStoredString("name", "Ann");
        assertEquals(7, activity.getStoredInteger("level"));
        assertEquals("Ann", activity.getStoredString("name"));
        // The temporary directory handed out is the app's cache directory.
        assertEquals(activity.getCacheDir().getAbsolutePath(), activity.getTemporaryDirectory());
    }

    @Test
    public void pauseAndResumeReachTheAdSdkAndTheGameGoesOn() {
        ActivityController<MainActivity> controller = Launcher.start();
        controller.pause();
        assertEquals(1, logCount("Chartboost", "onPause"));
        controller.resume();
        // onResume is logged twice: once by setup() inside start(), once by this resume.
        assertEquals(2, logCount("Chartboost", "onResume"));
        Launcher.gameView(controller.get()).onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 0, 0));
        // The game still takes touches after the pause; y = 0 reaches the engine as 470.
        awaitEngine("tapBegin 1 470");
    }
}
