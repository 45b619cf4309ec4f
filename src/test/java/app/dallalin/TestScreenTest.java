/*
 * Runs the whole app under Robolectric through the test screen. It covers the help dialog on first
 * start and its don't-show-again preference, the headphones check with its demo, cancel and
 * Bluetooth-permission branches, unplugging mid-test, the answer buttons, volume keys, arrows and
 * ear buttons, finishing and saving a result, and coming back after a pause. Launching, clicking,
 * dialogs, preferences, the result store and headset state all go through helpers inherited from
 * AppTest, while tone frequency and view levels are read by field name. Whether a tone is playing
 * is read from the static DallaLinController.testRunning, so it reflects whichever controller set
 * it last.
 */
package app.dallalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;

import com.eHealthTools.dallalin.R;
import com.rennenia.dallalin.view.TextViewWithImages;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

import app.dallalin.testscreen.HistoryFragment;
import app.dallalin.testscreen.TestFragment;
import data.TestResult;
import dialogs.ConfirmDialog;
import dialogs.HelpDialog;
import dialogs.NoHeadphonesDialog;
import dialogs.TestFinishedDialog;
import dialogs.TestInterruptedDialog;
import hearing.audio.ToneGenerator;
import hearing.test.DallaLinController;

/** The start, help, headphones check, the test itself and saving it. */
public class TestScreenTest extends AppTest {

    /**
     * The view's array is in plot order, so 1000 Hz, controller index 0, is read at position 2.
     */
    private float rightLevel(int plotIndex) {
        float[] levels = read(activity.findViewById(R.id.test_view), "rightLevels");
        return levels[plotIndex];
    }

    /** Launches past the help dialog and presses Start with no headset in. */
    private void pressStartWithoutHeadphones() {
        // With help suppressed, Start is the first press, and with no headset the next dialog is
        // the headphones check.
        setPref("Dont_show_again_help_dialog", true);
        launch();
        click(R.id.next_test);
    }

    private double toneFrequency() {
        // Reads the frequency last set on the instance getInstance returns.
        return read(ToneGenerator.getInstance(activity), "frequency");
    }

    @Test
    public void firstStartShowsTheTestScreenWithHelp() {
        // With no preferences set, launch lands on the test screen, still at Start, with help
        // showing over it.
        launch();
        assertTrue(screen() instanceof TestFragment);
        assertEquals("Start", text(R.id.next_test));
        assertTrue(dialog() instanceof HelpDialog);
        assertTrue(dialog().isShowing());
    }

    @Test
    public void helpCancelIdlesAndCloseStartsTheTest() {
        launch();
        Dialog help = dialog();
        assertFalse(visible(help.findViewById(R.id.help_history)));
        // Cancel closes help without starting the test: the button still reads Start and the
        // can-hear answer stays disabled.
        click(help, R.id.help_cancel);
        assertFalse(help.isShowing());
        assertEquals("Start", text(R.id.next_test));
        assertFalse(activity.findViewById(R.id.can_hear).isEnabled());

        menu(R.id.menu_help);
        help = dialog();
        assertTrue(help instanceof HelpDialog);
        // Close, unlike cancel, begins the test; no headset is in, so the headphones check opens
        // while the answer buttons behind it are already enabled.
        click(help, R.id.help_close);
        // the test starts with its headphones check
        assertTrue(dialog() instanceof NoHeadphonesDialog);
        assertTrue(activity.findViewById(R.id.can_hear).isEnabled());
    }

    @Test
    public void helpHistoryButtonShowsOnlyWithResultsAndOpensHistory() {
        storeResult(1000, false, "", "10;10;10;10;10;10;10;10;10;10;10;10;10;10");
        setPref("RATE_US_CLOSED", true);
        launch();
        Dialog help = dialog();
        // The history button shows because a result was stored before launch; with an empty store
        // it stays hidden, as the cancel test checks.
        assertTrue(visible(help.findViewById(R.id.help_history)));
        click(help, R.id.help_history);
        assertTrue(screen() instanceof HistoryFragment);
    }

    @Test
    public void dontShowAgainVideoAndBackTwice() {
        launch();
        HelpDialog help = (HelpDialog) dialog();
        assertTrue(visible(help.findViewById(R.id.donotshowagain_layout)));
        // The label turns the preference on; the toggle flips it, off and then on again.
        click(help, R.id.donotshowagain_text);
        assertTrue(pref("Dont_show_again_help_dialog"));
        click(help, R.id.donotshowagain_toggle);
        assertFalse(pref("Dont_show_again_help_dialog"));
        click(help, R.id.donotshowagain_toggle);
        assertTrue(pref("Dont_show_again_help_dialog"));

        click(help, R.id.yt_ico);
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());

        // The first back press leaves the activity running; only the second finishes it.
        help.onBackPressed();
        assertFalse(activity.isFinishing());
        help.onBackPressed();
        assertTrue(activity.isFinishing());

        // a later start skips help
        launch();
        // The preference was left on, so the relaunch shows no new dialog: the latest dialog is
        // still the old help and the test has not started.
        assertSame(help, dialog());
        assertEquals("Start", text(R.id.next_test));
    }

    @Test
    public void withoutHeadphonesTheDialogOffersDemoCancelAndBluetooth() {
        pressStartWithoutHeadphones();
        Dialog check = dialog();
        assertTrue(check instanceof NoHeadphonesDialog);
        assertTrue(visible(check.findViewById(R.id.info_bluetooth)));
        // Without a headset the close button becomes a demo start, and cancel returns to the idle
        // Start state.
        assertEquals("Demo test", text(check, R.id.info_close));
        click(check, R.id.info_cancel);
        assertFalse(check.isShowing());
        assertEquals("Start", text(R.id.next_test));

        click(R.id.next_test);
        click(dialog(), R.id.info_bluetooth);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The Bluetooth button asks for BLUETOOTH_CONNECT under request code 6457, and the denial
        // is fed back under that same code.
        assertEquals(6457, request.requestCode);
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT, request.requestedPermissions[0]);
        activity.onRequestPermissionsResult(6457, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        // A refusal brings up a confirm dialog; its negative button goes back to a showing
        // headphones check.
        Dialog refused = dialog();
        assertTrue(refused instanceof ConfirmDialog);
        click(refused, R.id.dialog_negative_button);
        check = dialog();
        assertTrue(check instanceof NoHeadphonesDialog);
        assertTrue(check.isShowing());

        // a Bluetooth headset that connects closes the dialog
        activity.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTING));
        idle();
        // STATE_CONNECTING is enough; the dialog does not wait for the connection to complete.
        assertFalse(check.isShowing());
    }

    @Test
    public void refusedBluetoothLeadsToTheAppSettings() {
        pressStartWithoutHeadphones();
        click(dialog(), R.id.info_bluetooth);
        activity.onRequestPermissionsResult(6457, new String[]{Manifest.permission.BLUETOOTH_CONNECT},
                new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        // In the refusal dialog the positive button opens this app's details page in the system
        // settings, using a package: URI.
        click(dialog(), R.id.dialog_positive_button);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
    }

    @Test
    public void unpluggingMidTestStopsTheToneAndSaysSo() {
        startTestWithHeadset();
        assertTrue(DallaLinController.testRunning);
        // Unplugging shows the check again with the Bluetooth unplug message and stops the tone;
        // plugging back in closes it and resumes the tone.
        plugHeadset(0);
        Dialog unplugged = dialog();
        assertTrue(unplugged instanceof NoHeadphonesDialog);
        assertEquals(activity.getString(R.string.noheadphones_unplugged_msg_bluetooth), text(unplugged, R.id.message));
        assertFalse(DallaLinController.testRunning);

        plugHeadset(1);
        assertFalse(unplugged.isShowing());
        assertTrue(DallaLinController.testRunning);
    }

    @Test
    public void answersKeysArrowsAndEarButtonsDriveTheTest() {
        startTestWithHeadset();
        assertTrue(((RadioButton) activity.findViewById(R.id.right_ear)).isChecked());
        // A started test plays 1000 Hz on the right ear, and the button now reads Next.
        assertEquals(1000.0, toneFrequency(), 0);
        assertEquals("Next", text(R.id.next_test));

        // 1000 Hz is plot index 2
        click(R.id.can_hear);
        assertEquals(35f, rightLevel(2), 0);
        // Volume keys act as answers: down lowers the level by 5 dB like can-hear, and up raises
        // it 5 dB back to 35.
        pressKey(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(30f, rightLevel(2), 0);
        pressKey(KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(35f, rightLevel(2), 0);

        // Next confirms 35 at 1000 Hz and moves to index 1, 500 Hz; the arrows then walk in pitch
        // order, so right goes 500 to 1000 to 2000 and left goes back to 1000.
        click(R.id.next_test);
        assertEquals(500.0, toneFrequency(), 0);
        click(R.id.right_arrow);
        assertEquals(1000.0, toneFrequency(), 0);
        click(R.id.right_arrow);
        assertEquals(2000.0, toneFrequency(), 0);
        click(R.id.left_arrow);
        assertEquals(1000.0, toneFrequency(), 0);

        click(R.id.left_ear);
        TestFragment fragment = (TestFragment) screen();
        // The fragment's controller is read from its presenter field to check the ear the radio
        // button chose.
        DallaLinController presenter = read(fragment, "presenter");
        assertEquals(DallaLinController.Ear.LEFT, presenter.getCurrentEar());
    }

    @Test
    public void aFinishedDemonstrationIsSavedWithItsCommentAndHistoryOpens() {
        pressStartWithoutHeadphones();
        // The demo button starts the test without headphones, and waitForTestStart lets that start
        // finish before any answer is given.
        click(dialog(), R.id.info_close);
        waitForTestStart();
        click(R.id.can_hear);
        // After can-hear sets 35 at the first cell, 13 Next presses reach the last of the 14 cells
        // and the button reads Finish; the 14th press confirms it and opens the finished dialog.
        for (int i = 0; i < 13; i++) click(R.id.next_test);
        assertEquals("Finish", text(R.id.next_test));
        click(R.id.next_test);

        Dialog finished = dialog();
        assertTrue(finished instanceof TestFinishedDialog);
        ((EditText) finished.findViewById(R.id.finish_comment)).setText("  first try ");
        click(finished, R.id.finished_save);

        List<TestResult> saved = store().loadAll();
        assertEquals(1, saved.size());
        // Whitespace around the comment is trimmed before saving, and the run without headphones
        // is stored as a demonstration.
        assertEquals("first try", saved.get(0).getComment());
        assertTrue(saved.get(0).isDemonstration());
        // Saved thresholds are in controller order: right[0] is the 1000 Hz answer, 35, and
        // left[6] kept the untouched starting 40.
        assertEquals(35f, saved.get(0).getRightThresholds()[0], 0);
        assertEquals(40f, saved.get(0).getLeftThresholds()[6], 0);
        assertTrue(screen() instanceof HistoryFragment);
    }

    @Test
    public void finishedDialogCancelResumesTheTone() {
        startTestWithHeadset();
        for (int i = 0; i < 14; i++) click(R.id.next_test);
        // Finishing stops the tone while the dialog is up; cancel resumes it and stores nothing.
        assertFalse(DallaLinController.testRunning);
        click(dialog(), R.id.finished_cancel);
        assertTrue(DallaLinController.testRunning);
        assertFalse(store().hasResults());
    }

    @Test
    public void comingBackMidTestOffersToGoOnOrToDropIt() {
        startTestWithHeadset();
        // Pausing the activity stops the tone; resuming and idling brings up the interrupted
        // dialog, and its yes button resumes the tone.
        controller.pause();
        assertFalse(DallaLinController.testRunning);
        controller.resume();
        idle();
        Dialog interrupted = dialog();
        assertTrue(interrupted instanceof TestInterruptedDialog);
        click(interrupted, R.id.interrupted_yes);
        assertTrue(DallaLinController.testRunning);

        controller.pause().resume();
        idle();
        // A second pause and resume builds a new dialog instead of reusing the first; no drops the
        // test back to the idle Start state with answers disabled and no tone.
        assertNotSame(interrupted, dialog());
        click(dialog(), R.id.interrupted_no);
        assertEquals("Start", text(R.id.next_test));
        assertFalse(activity.findViewById(R.id.can_hear).isEnabled());
        assertFalse(DallaLinController.testRunning);
    }

    @Test
    public void helpTextShowsItsPictureAndTheTagRuleHolds() {
        launch();
        // The help text view is found in the dialog window's view tree; its one picture span
        // covers the whole tag text, so the image is drawn in place of the tag.
        TextViewWithImages help = find((ViewGroup) dialog().getWindow().getDecorView());
        Spanned shown = (Spanned) help.getText();
        ImageSpan[] pictures = shown.getSpans(0, shown.length(), ImageSpan.class);
        assertEquals(1, pictures.length);
        assertEquals("[img src=ic_zoom_in/]", shown.subSequence(shown.getSpanStart(pictures[0]), shown.getSpanEnd(pictures[0])).toString());

        // only letters, digits and underscores make a name
        help.setText("a [img src=expand/] b [img src=ic-zoom/] c [img src= expand/]");
        shown = (Spanned) help.getText();
        // Of the three tags only the first makes a picture, because ic-zoom has a hyphen and the
        // third has a space before its name.
        assertEquals(1, shown.getSpans(0, shown.length(), ImageSpan.class).length);
        // a name with no picture stays text
        help.setText("[img src=no_such_picture/]");
        assertEquals("[img src=no_such_picture/]", help.getText().toString());
    }

    /**
     * Searches depth-first and returns the first TextViewWithImages it finds, or null when the
     * tree has none.
     */
    private static TextViewWithImages find(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextViewWithImages) return (TextViewWithImages) child;
            if (child instanceof ViewGroup && find((ViewGroup) child) != null) return find((ViewGroup) child);
        }
        return null;
    }
}
