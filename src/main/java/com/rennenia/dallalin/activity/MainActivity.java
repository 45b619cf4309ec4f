/*
 * Hosts the test screen in one container and lays history or settings over it through
 * switchScreen, which removes any current overlay, hides the test screen and caps it at STARTED,
 * and reverses this when the test screen comes back. screenState records which screen is up. Back,
 * volume keys, help and new-test choices all branch on it, and it survives recreation through the
 * saved state. The rate-us prompt's buttons send package-scoped broadcasts to a RateUsReceiver
 * registered in onCreate and unregistered in onDestroy. The side menu is rebuilt from the result
 * store and preferences each time it is prepared.
 */
package com.rennenia.dallalin.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;

import app.dallalin.testscreen.HistoryFragment;
import app.dallalin.testscreen.SettingsFragment;
import app.dallalin.testscreen.TestFragment;
import app.shared.base.util.Prefs;

import com.eHealthTools.dallalin.R;

import data.ResultStore;
import dialogs.ConfirmDialog;
import dialogs.HelpDialog;
import hearing.test.DallaLinController;
import receiver.RateUsReceiver;

/**
 * The app's one activity. Its container holds the test screen; the history and settings screens
 * are laid over it while the test screen is hidden and paused, so a test left for another screen
 * is offered again when it comes back. The side menu is the action bar's overflow.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Every check compares against SCREEN_TEST, so the other two values only mean that an overlay
     * is up.
     */
    public static final int SCREEN_TEST = 0;
    public static final int SCREEN_HISTORY = 1;
    public static final int SCREEN_SETTINGS = 2;

    /**
     * The tags let the fragments be found again after recreation. At most one fragment holds
     * SCREEN_TAG, because switchScreen removes the old one before adding a new one.
     */
    private static final String TEST_TAG = "test";
    private static final String SCREEN_TAG = "screen";

    private int screenState = SCREEN_TEST;
    private TestFragment testFragment;
    private RateUsReceiver rateUsReceiver;
    private Dialog aboutUsDialog;
    private HelpDialog helpDialog;
    private ConfirmDialog cancelTestDialog;
    private Dialog newTestErrorDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The fragment manager restores its fragments on recreation, so adding here again would
        // put a second test screen in the container; the restored one is looked up by tag instead.
        if (savedInstanceState == null) {
            testFragment = new TestFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.container, testFragment, TEST_TAG).commit();
        } else {
            testFragment = (TestFragment) getSupportFragmentManager().findFragmentByTag(TEST_TAG);
            // Uses the same key that onSaveInstanceState writes.
            screenState = savedInstanceState.getInt("screenState");
        }

        // All three actions go to one receiver. The tests show that it closes the prompt for each
        // one and clears RATE_US_CANCELED for the rated and low-rate actions.
        IntentFilter filter = new IntentFilter();
        filter.addAction("broadcast_rate_us_rated_clicked");
        filter.addAction("broadcast_rate_us_low_rate_clicked");
        filter.addAction("broadcast_rate_us_cancel_clicked");
        rateUsReceiver = new RateUsReceiver(this);
        registerReceiver(rateUsReceiver, filter);

        // The broadcast goes first so the prompt closes, and then the store page for this package
        // opens through the market scheme.
        findViewById(R.id.rate_us_rate).setOnClickListener(v -> {
            sendRateUsBroadcast("broadcast_rate_us_rated_clicked");
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
        });
        findViewById(R.id.rate_us_low).setOnClickListener(v -> sendRateUsBroadcast("broadcast_rate_us_low_rate_clicked"));
        findViewById(R.id.rate_us_later).setOnClickListener(v -> {
            // RATE_US_CANCELED is what makes the side menu's rate item visible in
            // onPrepareOptionsMenu, so the prompt can be reopened later.
            Prefs.getPreferences(this).edit().putBoolean("RATE_US_CANCELED", true).apply();
            sendRateUsBroadcast("broadcast_rate_us_cancel_clicked");
        });

        // The store is opened with the application context, so it outlives this activity. The
        // prompt is up before the fragments resume, and the test screen then skips help.
        if (ResultStore.getInstance(getApplicationContext()).hasResults()
                && !Prefs.getPreferences(this).getBoolean("RATE_US_CLOSED", false)) {
            // RATE_US_SHOWN records that the prompt appeared. Once a button press leads to
            // RATE_US_CLOSED being set, the check above keeps the prompt hidden on later starts.
            Prefs.getPreferences(this).edit().putBoolean("RATE_US_SHOWN", true).putBoolean("RATE_US_CLOSED", false).apply();
            setDallaLinPromptEnabled(true);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("screenState", screenState);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate, so the receiver does not outlive the activity.
        unregisterReceiver(rateUsReceiver);
        super.onDestroy();
    }

    private void sendRateUsBroadcast(String action) {
        // Setting the package limits delivery to this app's own receivers.
        sendBroadcast(new Intent(action).setPackage(getPackageName()));
    }

    public void setDallaLinPromptEnabled(boolean enabled) {
        // Uses GONE rather than INVISIBLE, so the prompt frees its space when closed.
        findViewById(R.id.rate_us_prompt).setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    public void setScreenState(int state) {
        screenState = state;
    }

    /**
     * Lays screen over the test screen (or, when screen is null, brings the test screen back).
     * A fresh test screen, when given, takes the old one's place.
     */
    private void switchScreen(Fragment screen, int state, TestFragment freshTest) {
        // The steps run in order: drop any overlay, swap in the fresh test screen if one is given,
        // then either add the new overlay over the hidden test screen or show the test screen
        // again. For example, choosing settings while history is up removes history and adds
        // settings in one transaction, so the test screen stays hidden throughout.
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        Fragment current = manager.findFragmentByTag(SCREEN_TAG);
        if (current != null) transaction.remove(current);
        if (freshTest != null) {
            transaction.remove(testFragment).add(R.id.container, freshTest, TEST_TAG);
            testFragment = freshTest;
        }
        if (screen != null) {
            // Capping the hidden test screen at STARTED pauses it without stopping it. The other
            // branch lifts the cap, so the screen resumes when shown.
            transaction.add(R.id.container, screen, SCREEN_TAG).hide(testFragment)
                    .setMaxLifecycle(testFragment, Lifecycle.State.STARTED);
        } else {
            transaction.show(testFragment).setMaxLifecycle(testFragment, Lifecycle.State.RESUMED);
        }
        // commitNow applies the change before returning, so screenState and the visible fragment
        // agree as soon as this method ends.
        transaction.commitNow();
        screenState = state;
    }

    /**
     * After a saved result the test screen under the history is a fresh one. The second flag is
     * false at every call and changes nothing here.
     */
    public void showHistory(boolean afterSave, boolean secondFlag) {
        switchScreen(new HistoryFragment(), SCREEN_HISTORY, afterSave ? new TestFragment() : null);
    }

    /**
     * Returns to the test screen without making a fresh one. The history tests show that this
     * happens once the last stored result is deleted.
     */
    public void onHistoryEmpty() {
        switchScreen(null, SCREEN_TEST, null);
    }

    @Override
    public void onBackPressed() {
        // Any overlay closes back to the test screen. Only from the test screen does back reach
        // the default handling.
        if (screenState != SCREEN_TEST) {
            switchScreen(null, SCREEN_TEST, null);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys reach the test screen only while it is the visible one. If it does not consume the
        // key, the default handling runs.
        if (screenState == SCREEN_TEST && testFragment.onVolumeKey(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The test screen asks for BLUETOOTH_CONNECT through this activity, so the answer is handed
     * on to it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // testFragment is reassigned whenever switchScreen swaps in a fresh test screen, so the
        // answer reaches the current one.
        testFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void newTest() {
        // The order of the cases matters. A fresh screen still waiting for Start is refused before
        // the running-test check, so a new test is never stacked on an unstarted one. A running
        // test, read from the controller's static flag, needs confirmation first. Otherwise the
        // swap happens at once.
        if (screenState == SCREEN_TEST && testFragment.restartingTest) {
            // A new test already waits for its Start button.
            newTestErrorDialog = new AlertDialog.Builder(this).setMessage(R.string.new_test_error)
                    .setPositiveButton(R.string.dialog_ok, null).show();
        } else if (DallaLinController.testRunning) {
            cancelTestDialog = new ConfirmDialog(this, getString(R.string.cancel_test_question),
                    getString(R.string.dialog_yes), getString(R.string.dialog_no)) {
                @Override
                public void onPositiveClicked() {
                    showNewTestScreen();
                }
            };
            cancelTestDialog.show();
        } else {
            showNewTestScreen();
        }
    }

    /**
     * The new screen shows only its Start button: dialogs are blocked until it has resumed, and
     * the headphones dialog waits until Start is pressed.
     */
    private void showNewTestScreen() {
        TestFragment fresh = new TestFragment();
        fresh.dialogsBlocked = true;
        fresh.restartingTest = true;
        // The fresh screen replaces the old one in the container and is shown resumed, which also
        // closes any overlay.
        switchScreen(null, SCREEN_TEST, fresh);
    }

    private void showHelp() {
        // On the test screen, the fragment shows its own help dialog. Over another screen, a
        // HelpDialog is built here, and its history button opens the history.
        if (screenState == SCREEN_TEST) {
            testFragment.showHelpDialog();
            return;
        }
        helpDialog = new HelpDialog(this) {
            @Override
            public void onButtonClicked(int id) {
                super.onButtonClicked(id);
                if (id == R.id.help_history) showHistory(false, false);
            }
        };
        helpDialog.show();
        helpDialog.setActivity(this);
    }

    private void showAboutUs() {
        // Stays empty if the package lookup fails, so the message still shows, with a blank
        // version.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        aboutUsDialog = new AlertDialog.Builder(this).setTitle(R.string.app_name)
                .setMessage(getString(R.string.about_version, version))
                .setPositiveButton(R.string.dialog_ok, null).show();
    }

    /**
     * These accessors expose the last dialog each action built, and the tests use them to check
     * what is showing. Each stays null until its action first runs.
     */
    public boolean isAboutUsShowing() {
        return aboutUsDialog != null && aboutUsDialog.isShowing();
    }

    public Dialog getAboutUsDialog() {
        return aboutUsDialog;
    }

    public HelpDialog getHelpDialog() {
        return helpDialog;
    }

    public ConfirmDialog getCancelTestDialog() {
        return cancelTestDialog;
    }

    public Dialog getNewTestErrorDialog() {
        return newTestErrorDialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu opens or is invalidated. History is therefore enabled only while
        // the store holds a result, and the rate item shows only after the prompt was put off with
        // the later button.
        menu.findItem(R.id.menu_history).setEnabled(ResultStore.getInstance(this).hasResults());
        menu.findItem(R.id.menu_rate_us).setVisible(Prefs.getPreferences(this).getBoolean("RATE_US_CANCELED", false));
        return super.onPrepareOptionsMenu(menu);
    }

    public void updateSideMenuItems() {
        // Both update methods only invalidate the menu, which reruns onPrepareOptionsMenu with the
        // current store and preference values.
        invalidateOptionsMenu();
    }

    public void updateAboutUsMenuItem() {
        invalidateOptionsMenu();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_new_test:
                newTest();
                return true;
            case R.id.menu_history:
                showHistory(false, false);
                return true;
            case R.id.menu_settings:
                switchScreen(new SettingsFragment(), SCREEN_SETTINGS, null);
                return true;
            case R.id.menu_help:
                showHelp();
                return true;
            case R.id.menu_about_us:
                showAboutUs();
                return true;
            case R.id.menu_rate_us:
                // Reopens the prompt; pressing any of its buttons closes it again through the
                // receiver.
                setDallaLinPromptEnabled(true);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
