/*
 * Tests the settings overlay and how its switches reach the window and the tone generator. Also
 * covers the rate-us prompt and RateUsReceiver, the side menu's enabled and visible items, and
 * starting a new test while one runs. State is checked through stored preferences, view
 * visibility, window flags and the activity's dialog accessors.
 */
package app.dallalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.preference.SwitchPreferenceCompat;

import com.eHealthTools.dallalin.R;

import org.junit.Test;

import app.dallalin.testscreen.HistoryFragment;
import app.dallalin.testscreen.SettingsFragment;
import app.dallalin.testscreen.TestFragment;
import dialogs.ConfirmDialog;
import hearing.audio.ToneGenerator;
import hearing.test.DallaLinController;
import receiver.RateUsReceiver;

/** The settings screen, the rate-us prompt and its receiver, the side menu. */
public class MainActivityTest extends AppTest {

    @Test
    public void settingsSwitchesApplyAtOnceAndBackReturnsToTheTest() {
        launch();
        menu(R.id.menu_settings);
        SettingsFragment settings = (SettingsFragment) screen();
        SwitchPreferenceCompat keepOn = settings.findPreference("KeepScreenOn");
        assertFalse(keepOn.isChecked());
        keepOn.performClick();
        assertTrue(pref("KeepScreenOn"));
        // The switch stores the preference and sets the window flag at once, without leaving the
        // screen.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        SwitchPreferenceCompat noise = settings.findPreference("GenerateNoise");
        // Noise is on by default.
        assertTrue(noise.isChecked());
        noise.performClick();
        assertFalse(noise.isChecked());
        // The tone generator's private flag follows the switch immediately.
        assertFalse((Boolean) read(ToneGenerator.getInstance(activity), "generateNoise"));

        // Back from an overlay returns to the test screen rather than finishing the activity.
        activity.onBackPressed();
        idle();
        assertTrue(screen() instanceof TestFragment);
    }

    @Test
    public void theTestReadsNoiseAndKeepScreenOnFromSettings() {
        // Set before launch so the test picks it up when it starts.
        setPref("GenerateNoise", false);
        startTestWithHeadset();
        assertFalse((Boolean) read(ToneGenerator.getInstance(activity), "generateNoise"));
        // Fourteen presses carry the test through to its results.
        for (int i = 0; i < 14; i++) click(R.id.next_test);
        // KeepScreenOn is off: the flag the test set is cleared with the results
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void ratePromptShowsWithResultsAndItsButtonsAnswer() {
        // Any stored result is enough to raise the prompt at launch.
        storeResult(1000, false, "", "1;1;1;1;1;1;1;1;1;1;1;1;1;1");
        launch();
        View prompt = activity.findViewById(R.id.rate_us_prompt);
        assertTrue(visible(prompt));
        assertTrue(pref("RATE_US_SHOWN"));
        assertFalse(pref("RATE_US_CLOSED"));
        // help is skipped while the prompt shows
        assertNull(dialog());

        // Later marks the prompt as put off; the receiver then closes it, and the menu offers the
        // rate item.
        click(R.id.rate_us_later);
        assertTrue(pref("RATE_US_CANCELED"));
        assertTrue(pref("RATE_US_CLOSED"));
        assertFalse(visible(prompt));
        assertTrue(menu().findItem(R.id.menu_rate_us).isVisible());

        menu(R.id.menu_rate_us);
        assertTrue(visible(prompt));
        click(R.id.rate_us_rate);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store page URI is built from the package name.
        assertEquals("market://details?id=com.eHealthTools.dallalin", store.getDataString());
        // Rating clears the put-off flag, so the menu's rate item hides again.
        assertFalse(pref("RATE_US_CANCELED"));
        assertFalse(visible(prompt));
        assertFalse(menu().findItem(R.id.menu_rate_us).isVisible());

        // once closed, a later start shows no prompt
        launch();
        assertFalse(visible(activity.findViewById(R.id.rate_us_prompt)));
    }

    @Test
    public void rateUsReceiverClosesOnEveryActionButANullIntent() {
        launch();
        RateUsReceiver receiver = new RateUsReceiver(activity);
        activity.setDallaLinPromptEnabled(true);
        // A null intent is ignored: nothing is recorded and the prompt stays up.
        receiver.onReceive(activity, null);
        assertFalse(pref("RATE_US_CLOSED"));
        assertTrue(visible(activity.findViewById(R.id.rate_us_prompt)));

        setPref("RATE_US_CANCELED", true);
        // Any other action still closes the prompt and leaves RATE_US_CANCELED alone. Only the
        // low-rate action below clears it.
        receiver.onReceive(activity, new Intent("some_other_action"));
        assertTrue(pref("RATE_US_CLOSED"));
        assertTrue(pref("RATE_US_CANCELED"));
        assertFalse(visible(activity.findViewById(R.id.rate_us_prompt)));

        receiver.onReceive(activity, new Intent("broadcast_rate_us_low_rate_clicked"));
        assertFalse(pref("RATE_US_CANCELED"));
    }

    @Test
    public void sideMenuHistoryAboutAndHelpAwayFromTheTest() {
        launch();
        Menu menu = menu();
        // With an empty store, history is disabled. The rate item stays hidden until the prompt is
        // put off.
        assertFalse(menu.findItem(R.id.menu_history).isEnabled());
        assertFalse(menu.findItem(R.id.menu_rate_us).isVisible());

        menu(R.id.menu_about_us);
        assertTrue(activity.isAboutUsShowing());
        TextView message = activity.getAboutUsDialog().findViewById(android.R.id.message);
        assertEquals("Version 1.0", message.getText().toString());

        // The result is stored after launch, and preparing the menu again reads the store afresh.
        storeResult(1000, false, "", "1;1;1;1;1;1;1;1;1;1;1;1;1;1");
        assertTrue(menu().findItem(R.id.menu_history).isEnabled());
        menu(R.id.menu_settings);
        // Over the settings screen, help comes from the activity's own dialog, whose history
        // button opens the history.
        menu(R.id.menu_help);
        assertTrue(activity.getHelpDialog().isShowing());
        click(activity.getHelpDialog(), R.id.help_history);
        assertTrue(screen() instanceof HistoryFragment);
        activity.onBackPressed();
        idle();
        assertTrue(screen() instanceof TestFragment);
    }

    @Test
    public void newTestAsksWhileATestRunsAndRefusesASecondWaitingOne() {
        startTestWithHeadset();
        TestFragment running = (TestFragment) screen();
        menu(R.id.menu_new_test);
        ConfirmDialog ask = activity.getCancelTestDialog();
        assertTrue(ask.isShowing());
        // Confirming drops the running test and swaps in a fresh screen that waits on Start, with
        // the answer button disabled.
        click(ask, R.id.dialog_positive_button);
        assertFalse(DallaLinController.testRunning);
        TestFragment fresh = (TestFragment) screen();
        assertFalse(fresh == running);
        assertTrue(fresh.restartingTest);
        assertEquals("Start", text(R.id.next_test));
        assertFalse(activity.findViewById(R.id.can_hear).isEnabled());

        // A second new test while the fresh one waits is refused with an error dialog.
        menu(R.id.menu_new_test);
        assertTrue(activity.getNewTestErrorDialog().isShowing());

        activity.getNewTestErrorDialog().dismiss();
        // Start clears the waiting flag, and the test runs after its delay.
        click(R.id.next_test);
        waitForTestStart();
        assertFalse(fresh.restartingTest);
        assertTrue(DallaLinController.testRunning);
    }
}
