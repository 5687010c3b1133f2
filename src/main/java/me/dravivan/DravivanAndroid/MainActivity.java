/*
 * Runs a native game engine inside a full-screen portrait OpenGL ES 2.0 view and supplies the
 * Android services that engine works with. onCreate starts ads, analytics and billing, indexes
 * every asset file by its bare file name, then installs GameView. On the render thread, the first
 * onSurfaceChanged passes the size, feature flag and language to createEngine, and onDrawFrame
 * then calls render at a capped rate. Touches, purchases and edit-box events flow into native
 * methods; edit-box work is posted to the UI thread and its replies are queued back onto the
 * render thread. The width, height, resources and editBox fields are shared between those two
 * threads.
 */
package me.dravivan.DravivanAndroid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.chartboost.sdk.Chartboost;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.yandex.metrica.YandexMetrica;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MainActivity extends AppCompatActivity implements BillingProcessor.IBillingHandler {

    static {
        // Every native method declared below resolves against this library, so it must load before
        // any of them can be called.
        System.loadLibrary("native-lib");
    }

    private GLSurfaceView mGLView;
    /**
     * Set from the render surface size on the first onSurfaceChanged; until then both are 0, so
     * touch and edit-box coordinates depend on the surface having been created.
     */
    private int width;
    private int height;
    /**
     * Maps a bare asset file name to its full asset path, filled by loadResources; a name found in
     * two folders keeps only the last path seen.
     */
    private HashMap<String, String> resources;
    private AssetManager assetManager;
    private EditText editBox;
    /**
     * Measured height of the edit box, used to turn the engine's bottom-based y into a top margin.
     */
    private int editBoxHeight;
    private BillingProcessor billing;
    private FirebaseAnalytics firebaseAnalytics;
    private String language;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Window features have to be requested before setContentView, which is why this comes
        // ahead of installing the GL view.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        try {
            Chartboost.startWithAppId(this, "YOUR_CHARTBOOST_APP_ID", "YOUR_CHARTBOOST_APP_SIGNATURE");
            Chartboost.onCreate(this);
        } catch(Exception e) {
            e.printStackTrace();
        }

        YandexMetrica.activate(getApplicationContext(), "YOUR_APPMETRICA_API_KEY");
        YandexMetrica.enableActivityAutoTracking(this.getApplication());

        try {
            firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        } catch(Exception e) {
            e.printStackTrace();
        }

        billing = new BillingProcessor(this, "YOUR_GOOGLE_PLAY_LICENSE_KEY", this);

        mGLView = new GameView(this);
        setContentView(mGLView);

        resources = new HashMap<>();
        assetManager = getAssets();
        editBox = null;
        language = Locale.getDefault().getLanguage();

        loadResources("");

        mGLView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                Rect r = new Rect();

                mGLView.getWindowVisibleDisplayFrame(r);
                // The root view height minus the visible frame height is the space the soft
                // keyboard covers; e.g. a root of 1920 with a visible frame of 1100 gives 820,
                // which is reported as shown.
                int heightDiff = mGLView.getRootView().getHeight() - (r.bottom - r.top);
                // Any gap above 150 pixels counts as a keyboard. The listener fires on every
                // layout pass, so the native side is told shown or hidden repeatedly, and from the
                // UI thread, not through the render queue.
                if (heightDiff > 150) {
                    editBoxKeyboardShown(heightDiff);
                } else {
                    editBoxKeyboardHidden();
                }
            }
        });
    }

    class GameView extends GLSurfaceView {
        GameRenderer mRenderer;

        public GameView(Context context) {
            super(context);

            // Requests an OpenGL ES 2.0 context, which the native renderer draws with.
            setEGLContextClientVersion(2);

            // THIS IS VERY IMPORTANT!
            setPreserveEGLContextOnPause(true);

            mRenderer = new GameRenderer();
            // 30 fps gives a 33 ms frame budget (1000 / 30 with integer division).
            mRenderer.setFrameRate(30);
            setRenderer(mRenderer);
        }

        @Override
        public boolean onTouchEvent(final MotionEvent event) {
            // Read the event now, as the system reuses it once this returns, and send the touch to the render thread.
            final int x = (int)event.getX();
            // Flips y so the origin is at the bottom-left as the engine expects; with height 1920,
            // a touch at y 100 becomes 1820.
            final int y = height - (int)event.getY();
            final int action = event.getAction();
            this.queueEvent(new Runnable() {
                public void run() {
                    // Only the three primary-pointer actions are matched; second-finger and cancel
                    // actions fall through and are dropped.
                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                            tapBegin(x, y);
                            break;

                        case MotionEvent.ACTION_MOVE:
                            tapMove(x, y);
                            break;

                        case MotionEvent.ACTION_UP:
                            tapEnd(x, y);
                            break;
                    }
                }});

            return true;
        }
    }

    class GameRenderer implements GLSurfaceView.Renderer {
        private long framesPerSecond;
        private long frameInterval;
        private boolean created;

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            // Clearing the flag makes the next onSurfaceChanged call createEngine again whenever a
            // new surface is created; a later resize on the same surface skips it, so width and
            // height keep their first values.
            created = false;
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int w, int h) {
            if (!created) {
                created = true;

                width = w;
                height = h;

                String extensions = gl.glGetString(GL10.GL_EXTENSIONS);
                // The extension string is checked before createEngine so the engine knows at
                // startup whether float textures are available.
                if (extensions.indexOf("OES_texture_float") == -1) {
                    setOldShit();
                }

                // Only language codes starting with "ru" trigger setLanguage(1); every other
                // locale makes no call.
                if (language.startsWith("ru")) {
                    setLanguage(1);
                }

                createEngine(width, height, assetManager);
            }
        }

        public void setFrameRate(long fps) {
            framesPerSecond = fps;
            // Integer division: a rate above 1000 gives an interval of 0 and no throttling, and 0
            // fps would throw ArithmeticException.
            frameInterval = 1000 / framesPerSecond;
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            long startTime = System.currentTimeMillis();

            render();

            long executionTime = System.currentTimeMillis()- startTime;
            // Sleeps out the rest of the frame budget; e.g. a 12 ms render at 33 ms sleeps 21 ms.
            // The sleep is on the render thread, so queued touch and edit-box events wait too.
            if (executionTime < frameInterval) {
                try {
                    Thread.sleep(frameInterval - executionTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    protected void onStart() {
        super.onStart();
        Chartboost.onStart(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing the GL view stops the render thread; together with the preserved EGL context
        // this keeps engine state across pauses.
        mGLView.onPause();
        Chartboost.onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Chartboost.onStop(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mGLView.onResume();
        Chartboost.onResume(this);
    }

    @Override
    public void onDestroy() {
        // Billing is released before the activity is torn down; finish and System.exit then end
        // the whole process, so no native engine state outlives this activity.
        if (billing != null) {
            billing.release();
        }

        super.onDestroy();
        Chartboost.onDestroy(this);
        this.finish();
        System.exit(0);
    }

    @Override
    public void onBackPressed() {
        // Chartboost gets the first chance at a back press, for example to close an open ad; the
        // default handling runs only if it declines.
        if (!Chartboost.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onBillingInitialized() {
        // A null listing leaves the native price unset, so the engine never receives a price for
        // this product.
        SkuDetails details = billing.getPurchaseListingDetails("me.dravivan.crystals");
        if (details != null) {
            setCrystalsPrice(details.priceValue, details.currency);
        }
    }

    @Override
    public void onProductPurchased(String productID, TransactionDetails details) {
        // The engine is credited first, then the purchase is consumed so Google Play lets the same
        // product be bought again.
        boughtCrystals();
        billing.consumePurchase("me.dravivan.crystals");
    }

    @Override
    public void onPurchaseHistoryRestored() {
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing library gets the first chance at an activity result, since the purchase flow
        // returns here; anything it does not handle goes to the default path.
        if (!billing.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public native void createEngine(int width, int height, AssetManager assets);
    public native void editBoxKeyboardHidden();
    public native void editBoxKeyboardShown(int height);
    public native void editBoxFinished();
    public native void editBoxTextSet(String text);
    public native void editBoxAdded(int height, int added);
    public native void tapBegin(int x, int y);
    public native void tapMove(int x, int y);
    public native void tapEnd(int x, int y);
    public native void boughtCrystals();
    public native void setCrystalsPrice(double price, String currency);
    public native void setOldShit();
    public native void setLanguage(int language);

    public native void render();

    public native void destroyEngine();

    public String getTemporaryDirectory() {
        return getApplicationContext().getCacheDir().getAbsolutePath();
    }

    public void purchaseCrystals() {
        // The result arrives later through onProductPurchased or onBillingError, not as a return
        // value.
        billing.purchase(this, "me.dravivan.crystals");
    }

    public void showAdLobby() {
        Chartboost.showInterstitial("Home Screen");
    }

    public void showAdGameOver() {
        Chartboost.showInterstitial("Game Over");
    }

    public void trackEvent(String event) {
        YandexMetrica.reportEvent(event);
        firebaseAnalytics.logEvent(event, null);
    }

    public void sendInvite() {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, "Invite to Dravivan game!");
            String text = "I would like to invite you to play an online battle 3D match-3 tactical game Dravivan.\n";
            text += "Please follow the link.\n";
            text += "Good luck!\n\n";
            text += "https://play.google.com/store/apps/details?id=me.dravivan.app\n";
            intent.putExtra(Intent.EXTRA_TEXT, text);
            // Any failure, such as no app able to handle the share, is swallowed, so the caller
            // gets no signal.
            startActivity(Intent.createChooser(intent, "Choose how"));
        } catch(Exception e) {
        }
    }

    public void setEditBoxPlaceholder(final String placeholder) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (editBox != null) {
                    editBox.setHint(placeholder);
                }
            }
        });
    }

    /**
     * The text is not returned: it is read on the UI thread and delivered later through
     * editBoxTextSet on the render thread, as an empty string when no box exists.
     */
    public void getEditBoxText() {
        runOnUiThread(new Runnable() {
            public void run() {
                String text = "";
                if (editBox != null) {
                    text = editBox.getText().toString();
                }

                final String textCopy = text;
                mGLView.queueEvent(new Runnable() {
                    public void run() {
                        editBoxTextSet(textCopy);
                    }
                });
            }
        });
    }

    public void setEditBoxText(final String text) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (editBox != null) {
                    editBox.setText(text);
                }
            }
        });
    }

    public void setEditBoxHidden(final int editBoxVisibility) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (editBox != null) {
                    // 0 shows the box; any other value makes it invisible while it still keeps its
                    // layout space.
                    editBox.setVisibility(editBoxVisibility == 0 ? View.VISIBLE : View.INVISIBLE);
                }
            }
        });
    }

    public void setEditBoxPosition(final int x, final int y) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (editBox != null) {
                    FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) editBox.getLayoutParams();
                    layout.leftMargin = x;
                    // Converts the engine's bottom-origin y into a top margin that aligns the
                    // box's bottom edge, plus 5; e.g. height 1920, y 800 and a box height of 120
                    // give 1920 - 800 - 120 + 5 = 1005.
                    layout.topMargin = height - y - editBoxHeight + 5;
                    editBox.setLayoutParams(layout);
                }
            }
        });
    }

    public void addEditBox(final int editBoxWidth) {
        runOnUiThread(new Runnable() {
            public void run() {
                // Only one box exists at a time; a second call creates nothing and reports
                // editBoxAdded(0, 0) so the engine can tell the two cases apart.
                if (editBox == null) {
                    editBox = new EditText(getBaseContext());
                    editBox.setInputType(InputType.TYPE_CLASS_TEXT);
                    editBox.setMaxLines(1);
                    editBox.setTextColor(Color.parseColor("#ffffff"));

                    RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(editBoxWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);

                    editBox.setOnEditorActionListener(new EditText.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            boolean handled = false;
                            // Only the Done action is consumed; other actions return false and
                            // keep their default handling.
                            if(actionId == EditorInfo.IME_ACTION_DONE) {

                                // In order to just hide close the keyboard instead of creating a new line
                                InputMethodManager imm = (InputMethodManager) editBox.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(editBox.getWindowToken(), 0);
                                mGLView.queueEvent(new Runnable() {
                                    public void run() {
                                        editBoxFinished();
                                    }
                                });
                                handled = true;
                            }
                            return handled;
                        }
                    });

                    addContentView(editBox, layout);

                    // Measuring with unspecified specs gives the wrapped single-line height right
                    // away, before any layout pass has run.
                    editBox.measure(0, 0);
                    editBoxHeight = editBox.getMeasuredHeight();

                    // The measured height is sent on the render thread with 1 to signal that a new
                    // box was created.
                    mGLView.queueEvent(new Runnable() {
                        public void run() {
                            editBoxAdded(editBoxHeight, 1);
                        }
                    });

                } else {
                    mGLView.queueEvent(new Runnable() {
                        public void run() {
                            editBoxAdded(0, 0);
                        }
                    });
                }
            }
        });
    };

    public void removeEditBox() {
        runOnUiThread(new Runnable() {
            public void run() {
                if (editBox != null) {
                    ViewGroup parent = (ViewGroup) editBox.getParent();
                    parent.removeView(editBox);

                    // Clearing the field lets a later addEditBox build a fresh box.
                    editBox = null;
                }
            }
        });
    };

    public MediaPlayer createSound(String sound) {
        MediaPlayer mediaPlayer = null;
        AssetFileDescriptor afd = null;
        try {
            mediaPlayer = new MediaPlayer();
            // An unknown sound name yields a null path and openFd throws; the catch then logs it
            // and returns a player that was never prepared, not null.
            afd = assetManager.openFd(resources.get(sound));
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            mediaPlayer.prepare();
            afd.close();

        } catch (Exception e) {
            Log.e("DEBUG", "can't load sound: " + e.toString());
            try {
                if (afd != null) afd.close();
            } catch (IOException ignored) {
            }
        }

        return mediaPlayer;
    }

    public void playSound(MediaPlayer mediaPlayer, boolean loop) {
        // Rewinding first makes every play start from the beginning, even if the sound was already
        // playing.
        mediaPlayer.seekTo(0);
        mediaPlayer.setLooping(loop);
        mediaPlayer.start();
    }

    public void stopSound(MediaPlayer mediaPlayer) {
        // A stopped player has to be prepared again before it will start.
        mediaPlayer.stop();
    }

    public void destroySound(MediaPlayer mediaPlayer) {
        mediaPlayer.release();
    }

    public Bitmap getBitmap(String image) {
        // Returns null for an unknown name or any load or decode failure.
        String path = resources.get(image);
        Bitmap bitmap = null;

        try {
            InputStream in = assetManager.open(path);
            bitmap = BitmapFactory.decodeStream(in);
            in.close();

        } catch(Exception e) {
            bitmap = null;
        }

        return bitmap;
    }

    public int getStoredInteger(String key) {
        // These preferences are private to this activity; a missing key reads as 0, or as an empty
        // string for strings.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        return prefs.getInt(key, 0);
    }

    public String getStoredString(String key) {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        return prefs.getString(key, "");
    }

    public void setStoredInteger(String key, int value) {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        // commit writes synchronously on the calling thread.
        editor.commit();
    }

    public void setStoredString(String key, String value) {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public String getResourcePath(String resource) {
        return resources.get(resource);
    }

    public void forceRender() {
        mGLView.requestRender();
    }

    private void loadResources(String path) {
        try {
            String list[] = assetManager.list(path);
            for (int i = 0; i < list.length; ++i) {
                // Builds the child path, with no leading slash at the root; e.g. root entry
                // "images" recurses into "images", whose "hero.png" is stored as "hero.png" ->
                // "images/hero.png".
                String item = path + (path.length() == 0 ? "" : "/") + list[i];
                // Entries with a dot are treated as files and any other entry as a folder to
                // descend into; files sharing a name overwrite earlier entries.
                if (list[i].contains(".")) {
                    resources.put(list[i], item);
                } else {
                    loadResources(item);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
