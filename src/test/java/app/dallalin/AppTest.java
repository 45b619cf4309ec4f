/*
 * Base class for the Robolectric suites. launch builds and resumes MainActivity, and the helpers
 * click views, pick side-menu items, send key events and send headset broadcasts. Each helper ends
 * with a short main-looper run, so posted work finishes before the assertions. Preferences are
 * written with commit, so a value set before launch is already stored when the activity reads it.
 */
package app.dallalin;

import android.app.Dialog;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.rennenia.dallalin.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import app.shared.base.util.Prefs;
import data.ResultStore;
import data.TestResult;
import hearing.audio.ToneGenerator;
import hearing.test.DallaLinController;

/**
 * Drives the app as a user would, under Robolectric. The app's singletons outlive one test, so
 * they are cleared before each test and every tone is stopped after it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void clearSingletons() throws Exception {
        // Nulling the private instance fields forces the next getInstance call to build a fresh
        // store and a fresh tone generator.
        setStatic(ResultStore.class, "instance");
        setStatic(ToneGenerator.class, "instance");
        DallaLinController.testRunning = false;
    }

    @After
    public void stopTones() throws Exception {
        Field tone = ToneGenerator.class.getDeclaredField("instance");
        tone.setAccessible(true);
        // The null check is needed because a test may never create the generator.
        if (tone.get(null) != null) ((ToneGenerator) tone.get(null)).stop();
    }

    private static void setStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Reads a field, private or inherited, as the test's eyes on what the screen draws. */
    @SuppressWarnings("unchecked")
    protected static <T> T read(Object owner, String name) {
        // Walks up the class chain so that a field declared in a superclass is found. It fails
        // only when no class in the chain declares the name.
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return (T) field.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }

    protected MainActivity launch() {
        // setup runs create, start and resume and makes the activity visible. The activity field
        // then serves the helpers until the next launch replaces it.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    protected static ResultStore store() {
        return ResultStore.getInstance(RuntimeEnvironment.getApplication());
    }

    protected static void setPref(String key, boolean value) {
        // commit writes synchronously, unlike apply, so the next launch sees the value.
        Prefs.getPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean(key, value).commit();
    }

    protected static boolean pref(String key) {
        return Prefs.getPreferences(RuntimeEnvironment.getApplication()).getBoolean(key, false);
    }

    /** A stored result: 7 left then 7 right values, as the store keeps them. */
    protected static TestResult storeResult(long time, boolean demo, String comment, String values) {
        TestResult result = new TestResult(time, demo, comment, values);
        store().insert(result);
        return result;
    }

    protected static void idle() {
        // Runs the main-looper tasks due within 100 ms. That is enough for posted UI work but not
        // for the delayed test start.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    protected static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    protected static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        idle();
    }

    protected void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    protected void menu(int id) {
        activity.onOptionsItemSelected(menu().findItem(id));
        idle();
    }

    /** The side menu as the activity fills and prepares it. */
    protected Menu menu() {
        // A PopupMenu supplies a real Menu to inflate into. The activity's own callbacks fill and
        // prepare it, so the enabled and visible states match what the user would see.
        Menu menu = new PopupMenu(activity, activity.findViewById(android.R.id.content)).getMenu();
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    protected Fragment screen() {
        // Overlays hide the test screen, so the first fragment that is not hidden is the one on
        // top.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (!fragment.isHidden()) return fragment;
        }
        return null;
    }

    protected void plugHeadset(int state) {
        // sticky, as Android sends it: a screen that registers later learns the state at once
        activity.sendStickyBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", state));
        idle();
    }

    protected void pressKey(int keyCode) {
        // Only the down event is sent, since onKeyDown is what the activity overrides.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        idle();
    }

    /** Launches past the help dialog, plugs in a headset and presses Start. */
    protected void startTestWithHeadset() {
        // This preference keeps the help dialog from appearing at launch.
        setPref("Dont_show_again_help_dialog", true);
        launch();
        plugHeadset(1);
        click(com.eHealthTools.dallalin.R.id.next_test);
        waitForTestStart();
    }

    /** The test begins 500 ms after it is started. */
    protected static void waitForTestStart() {
        // 600 ms covers the 500 ms start delay with some margin.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
    }

    protected static boolean showing(Dialog dialog) {
        return dialog != null && dialog.isShowing();
    }

    protected static boolean visible(View view) {
        return view.getVisibility() == View.VISIBLE;
    }
}
