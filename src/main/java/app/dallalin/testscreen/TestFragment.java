/*
 * Runs the hearing-test screen. It tracks whether headphones are attached through wired-plug and
 * Bluetooth headset broadcasts, and starts, pauses, resumes or abandons a test driven by a
 * DallaLinController. The receiver is registered in onResume and unregistered in onPause. It feeds
 * onHeadsetConnected and onHeadsetDisconnected, which update headsetConnected, switch masking on
 * the controller and close or open the no-headphones dialog. startTest builds a fresh controller,
 * makes it the click listener for the answer buttons, arrows and next button, and begins the test
 * after a delay. Controller callbacks update the ear selector and the button label, and onResults
 * shows a dialog that saves a TestResult; shared flags decide which dialog onResume and the show
 * methods may open.
 */
package app.dallalin.testscreen;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.shared.base.util.Prefs;

import com.eHealthTools.dallalin.R;
import com.rennenia.dallalin.activity.MainActivity;
import com.rennenia.dallalin.view.TestTableView;

import dialogs.ConfirmDialog;
import dialogs.HelpDialog;
import dialogs.NoHeadphonesDialog;
import dialogs.TestFinishedDialog;
import dialogs.TestInterruptedDialog;
import data.ResultStore;
import data.TestResult;
import hearing.test.DallaLinController;
import hearing.test.DallaLinListener;

/**
 * Screen that runs the hearing test. It follows headset connections from the wired plug and
 * Bluetooth broadcasts, and it coordinates the start/next button, the ear selector and several
 * dialogs around a DallaLinController.
 */
public class TestFragment extends Fragment implements DallaLinListener {

    /**
     * Controller for the current run, null until the first startTest. Each startTest replaces it
     * with a new instance, and only the cancel path of the disconnect dialog sets it back to null.
     */
    private DallaLinController presenter;
    /**
     * True when the run began without a headset. It is passed to the test view, stored in the
     * saved TestResult and keeps onHeadsetConnected from closing the test dialog.
     */
    private boolean demonstrationTest;
    /**
     * Set once a run is under way and cleared by the start-button methods; onResume uses it with a
     * non-null presenter to decide whether to offer the interrupted dialog.
     */
    private boolean awaitingNextTest;
    /**
     * Last known headphone state, from the receiver or from the Bluetooth check in onViewCreated;
     * startTest reads it to choose between a real run and a demonstration run.
     */
    private boolean headsetConnected;

    private TestTableView testView;
    private RadioGroup earRadioGroup;
    private AppCompatRadioButton leftEarButton;
    private AppCompatRadioButton rightEarButton;
    private View canNotHearButton;
    private View canHearButton;
    private TextView nextTestButton;
    private View rightArrow;
    private View leftArrow;

    private HelpDialog helpDialog;
    /**
     * Besides the dialog itself, a non-null value here makes onHeadsetDisconnected return before
     * building its own dialog, so the code sets it to null when the dialog ends.
     */
    private NoHeadphonesDialog testDialog;
    private TestFinishedDialog resultDialog;

    /**
     * Any checked id other than right_ear maps to the left ear. The listener is detached whenever
     * the code checks a button itself, so the controller is not told about changes it made.
     */
    private RadioGroup.OnCheckedChangeListener earSelectListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            presenter.setCurrentEar(checkedId == R.id.right_ear ? DallaLinController.Ear.RIGHT : DallaLinController.Ear.LEFT);
        }
    };

    private AudioManager audioManager;
    /**
     * Read once in onCreate; headset events, volume keys and onResume all force the music stream
     * back to this level.
     */
    private int maxVolume = 0;

    /**
     * Wired and Bluetooth states are kept apart, so losing one transport reports a disconnect only
     * if the other is not still marked connected.
     */
    private boolean headsetPlugged = false;
    private boolean bluetoothConnected = false;

    boolean permissionRequested = false;
    boolean returnedFromSettings = false;

    private BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //wired headset
            if (intent.getAction().equals(AudioManager.ACTION_HEADSET_PLUG)) {
                // The plug broadcast carries 0 for unplugged and 1 for plugged; a missing extra
                // gives -1 and is ignored.
                switch (intent.getIntExtra("state", -1)) {
                    case 0:
                        // The disconnect handling is skipped while Bluetooth is marked connected,
                        // but the wired flag is cleared either way.
                        if (!bluetoothConnected) onHeadsetDisconnected();
                        headsetPlugged = false;
                        break;
                    case 1:
                        onHeadsetConnected();
                        headsetPlugged = true;
                        break;
                    default:
                        break;
                }
            } else {
                //bluetooth headset
                if (intent.getAction().equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
                    // A missing extra defaults to disconnected.
                    int transportState = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothHeadset.STATE_DISCONNECTED);
                    switch (transportState) {
                        // A headset that is still connecting is already handled as connected;
                        // states other than these two leave both flags unchanged.
                        case BluetoothProfile.STATE_CONNECTING:
                            onHeadsetConnected();
                            bluetoothConnected = true;
                            break;
                        case BluetoothHeadset.STATE_DISCONNECTED:
                            if (!headsetPlugged) onHeadsetDisconnected();
                            bluetoothConnected = false;
                            break;
                    }
                } else if (intent.getAction().equals("android.bluetooth.headset.action.STATE_CHANGED")) {
                    int transportState = intent.getIntExtra("android.bluetooth.headset.extra.STATE", 0);
                    switch (transportState) {
                        case 1:
                            onHeadsetConnected();
                            bluetoothConnected = true;
                            break;
                        case 0:
                            if (!headsetPlugged) onHeadsetDisconnected();
                            bluetoothConnected = false;
                            break;
                    }
                }
            }
        }
    };

    /**
     * Detaches the ear selector, answer buttons and arrows so taps no longer reach the old
     * controller, then resets the test view. The next-test button's listener is left as it is.
     */
    private void clearEarListeners() {
        earRadioGroup.setOnCheckedChangeListener(null);
        canNotHearButton.setOnClickListener(null);
        canHearButton.setOnClickListener(null);
        leftArrow.setOnClickListener(null);
        rightArrow.setOnClickListener(null);
        testView.reset();
    }

    /**
     * The next-test button is never disabled here, so the start button stays usable while the test
     * controls are off.
     */
    private void setControlsEnabled(boolean enabled) {
        canNotHearButton.setEnabled(enabled);
        canHearButton.setEnabled(enabled);
        leftArrow.setEnabled(enabled);
        rightArrow.setEnabled(enabled);
        testView.setGesturesEnabled(enabled);
        rightEarButton.setEnabled(enabled);
        leftEarButton.setEnabled(enabled);
    }

    /**
     * showStartTestButton applies white text and the start tint, and the two lines after it
     * override them with black text and no tint. The label and the start listener remain.
     */
    private void resetStartButton() {
        showStartTestButton();
        awaitingNextTest = false;
        nextTestButton.setTextColor(Color.BLACK);
        nextTestButton.getBackground().clearColorFilter();
    }

    /**
     * Clears the click listener. startTest attaches the controller as the new listener right after
     * calling this.
     */
    private void showNextTestButton() {
        awaitingNextTest = true;
        nextTestButton.setTextColor(Color.BLACK);
        nextTestButton.getBackground().clearColorFilter();
        nextTestButton.setText(getResources().getString(R.string.test_next_test));
        nextTestButton.setOnClickListener(null);
    }

    /**
     * Clicking enables the controls, clears restartingTest and starts with the headset check, so
     * without headphones the no-headphones dialog appears first.
     */
    private void showStartTestButton() {
        nextTestButton.setText(getResources().getString(R.string.test_start_test));
        awaitingNextTest = false;
        nextTestButton.getBackground().setColorFilter(getResources().getColor(R.color.start_color), PorterDuff.Mode.MULTIPLY);
        nextTestButton.setTextColor(Color.WHITE);
        nextTestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setControlsEnabled(true);
                restartingTest = false;
                startTest(true);
            }
        });
        // Below API 20 the tint is applied again after 500 ms. isAdded is checked both before
        // posting and when the runnable runs, since the fragment can be detached by then.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
            if (isAdded()) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isAdded())
                            nextTestButton.getBackground().setColorFilter(getResources().getColor(R.color.start_color), PorterDuff.Mode.MULTIPLY);
                    }
                }, 500);
            }
        }
    }

    /**
     * True only on API 31 and later when BLUETOOTH_CONNECT is not granted. The dialogs receive
     * this so they can offer the Bluetooth option.
     */
    private boolean needsBluetoothPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            return !hasBluetoothPermission();
        return false;
    }

    private void showTestDialog() {
        // A new dialog is built on every call, so any earlier one that is still showing is closed
        // first.
        if (testDialog != null && testDialog.isShowing()) testDialog.dismiss();

        testDialog = new NoHeadphonesDialog(getContext(), false, needsBluetoothPermission()) {

            @Override
            public void onCloseClicked() {
                // Closing continues without headphones: startTest(false) skips the check and
                // begins a demonstration run.
                super.onCloseClicked();
                testDialog = null;
                setControlsEnabled(true);
                startTest(false);
                // showNextTestButton inside startTest already set this flag; it is set again after
                // the call.
                awaitingNextTest = true;
            }

            @Override
            public void onClickDone() {
                super.onClickDone();
                dismiss();
            }

            @Override
            public void onBluetoothClicked() {
                super.onBluetoothClicked();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    requestBluetoothPermission();
                }
            }

            @Override
            public void onCancelClicked() {
                // Cancel only returns to the start button and leaves any existing controller
                // untouched.
                super.onCancelClicked();
                setControlsEnabled(false);
                showStartTestButton();
            }
        };

        // Each pair of the form "d != null && !d.isShowing() || d == null" means that dialog is
        // not showing. The dialog opens only when nothing blocks it and the result, help and
        // interrupted dialogs are all closed. If the help dialog is open, the new dialog is built
        // but not shown, and testDialog still refers to it.
        if (!dialogsBlocked && !restartingTest && (resultDialog != null && !resultDialog.isShowing() || resultDialog == null) &&
                (helpDialog != null && !helpDialog.isShowing() || helpDialog == null) && (interruptedDialog != null && !interruptedDialog.isShowing() || interruptedDialog == null)) {
            dismissAllDialogs();
            testDialog.show();
        }
    }

    /**
     * Checks only the Bluetooth headset profile, not the wired plug. It yields false when
     * detached, without the permission or without an adapter.
     */
    private boolean isHeadsetConnected() {
        boolean ret = false;

        if (isAdded() && getContext() != null && hasBluetoothPermission()) {
            BluetoothAdapter adapter = null;

            // From API 18 the adapter comes from BluetoothManager; older levels use the default
            // adapter.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                BluetoothManager manager = ContextCompat.getSystemService(getContext(), BluetoothManager.class);
                if (manager != null) adapter = manager.getAdapter();
            } else {
                adapter = BluetoothAdapter.getDefaultAdapter();
            }

            if (adapter != null) {
                boolean res = BluetoothProfile.STATE_CONNECTED == adapter.getProfileConnectionState(BluetoothProfile.HEADSET);
                ret = res;
            }
        }

        return ret;
    }


    private boolean hasBluetoothPermission() {
        boolean ret;

        // Below API 31 there is no BLUETOOTH_CONNECT runtime permission to check, so the answer is
        // true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
            return true;

        ret = getContext() != null && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;

        return ret;
    }

    private void requestBluetoothPermission() {
        if (isAdded() && getActivity() != null) {
            // Marks the request so the onResume that follows the system permission prompt skips
            // its usual dialogs.
            permissionRequested = true;
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 6457);
        }
    }

    /**
     * Only request code 6457, the one used by requestBluetoothPermission, is handled, and an empty
     * result array does nothing. A grant restarts with the headset check. A denial opens a confirm
     * dialog whose negative button reopens the no-headphones dialog and whose positive button
     * opens this app's page in system settings.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (isAdded() && getContext() != null) {
            switch (requestCode) {
                case 6457:
                    if (grantResults.length > 0) {
                        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                            startTest(true);
                        } else {

                            ConfirmDialog dialog = new ConfirmDialog(getContext(), getString(R.string.app_requires_bluetooth), getString(R.string.menu_app_settings).toUpperCase(), getString(R.string.add_dialog_cancel)) {
                                @Override
                                public void onNegativeClicked() {
                                    super.onNegativeClicked();
                                    showTestDialog();
                                }

                                @Override
                                public void onPositiveClicked() {
                                    super.onPositiveClicked();
                                    // Opens the system details screen for this app's own package
                                    // in a new task that stays out of history and recents.
                                    Intent i = new Intent();
                                    i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    i.addCategory(Intent.CATEGORY_DEFAULT);
                                    i.setData(Uri.parse("package:" + getContext().getPackageName()));
                                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                    i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                    TestFragment.this.startActivityForResult(i, 0);

                                    // The flag is set after a 1000 ms delay, so an onResume that
                                    // runs before then does not see it. The next onResume after
                                    // that re-checks the permission and starts the test or reopens
                                    // the dialog.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            returnedFromSettings = true;
                                        }
                                    }, 1000);
                                }
                            };

                            dialog.show();
                        }
                    }
                    break;
            }
        }
    }

    /**
     * While true, showTestDialog and the disconnect dialog build their dialog without showing it,
     * and showHelpDialog only resets the screen. The end of onResume clears it.
     */
    public boolean dialogsBlocked = false;
    /**
     * Also keeps the no-headphones dialogs from showing; the start button click clears it.
     */
    public boolean restartingTest = false;

    public void dismissTestDialogs() {
        if (testDialog != null) testDialog.dismiss();
        dismissAllDialogs();
    }

    /**
     * Casts the host to MainActivity, so it must only run while attached to one. The test, result
     * and interrupted dialogs are not closed here.
     */
    public void dismissAllDialogs() {
        if (helpDialog != null) helpDialog.dismiss();
        if (((MainActivity) getActivity()).getAboutUsDialog() != null)
            ((MainActivity) getActivity()).getAboutUsDialog().dismiss();
        if (((MainActivity) getActivity()).getHelpDialog() != null)
            ((MainActivity) getActivity()).getHelpDialog().dismiss();
        if (((MainActivity) getActivity()).getCancelTestDialog() != null)
            ((MainActivity) getActivity()).getCancelTestDialog().dismiss();
        if (((MainActivity) getActivity()).getNewTestErrorDialog() != null)
            ((MainActivity) getActivity()).getNewTestErrorDialog().dismiss();
    }

    /**
     * With userCheck and no headset, only the dialog is shown. Otherwise the run is a
     * demonstration exactly when no headset is connected; for example, Close in the no-headphones
     * dialog calls startTest(false) while headsetConnected is false, which gives a demonstration
     * run.
     */
    private void startTest(boolean userCheck) {
        if (userCheck && !headsetConnected) {
            showTestDialog();
            return;
        }

        demonstrationTest = !headsetConnected;
        showNextTestButton();

        // A new controller replaces the field; the previous instance is not stopped here.
        presenter = new DallaLinController(getActivity(), testView, this);
        testView.setIsDemonstrationTest(demonstrationTest);
        // The radio button is checked to match the controller's starting ear before the listener
        // is attached, so this check is not sent back to the controller.
        AppCompatRadioButton current = presenter.getCurrentEar().equals(DallaLinController.Ear.RIGHT) ? rightEarButton : leftEarButton;
        current.setChecked(true);
        earRadioGroup.setOnCheckedChangeListener(earSelectListener);
        canNotHearButton.setOnClickListener(presenter);
        canHearButton.setOnClickListener(presenter);
        nextTestButton.setOnClickListener(presenter);
        leftArrow.setOnClickListener(presenter);
        rightArrow.setOnClickListener(presenter);

        // Masking and the start are read from the fields when the 500 ms delay ends, so a headset
        // change during the delay is taken into account.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                presenter.setMasking(headsetConnected);
                presenter.beginTest();
            }
        }, 500);
    }

    /**
     * Resumes the tone with masking on the existing controller. The test dialog closes
     * automatically only in a real run; during a demonstration run it stays until the user acts.
     */
    private void onHeadsetConnected() {
        headsetConnected = true;
        if (presenter != null) {
            presenter.setMasking(true);
            presenter.startTone();
        }
        if (!demonstrationTest && testDialog != null) {
            testDialog.onClickDone();
            testDialog = null;
        }

        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);
    }

    /**
     * Masking is turned off at once. If a help or test dialog already exists, nothing more
     * happens; otherwise a running controller is stopped and a dialog built with true as its
     * second argument is offered.
     */
    private void onHeadsetDisconnected() {
        headsetConnected = false;
        if (presenter != null) {
            presenter.setMasking(false);
        }
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);

        if (helpDialog != null || testDialog != null)
            return;

        if (presenter != null) {
            presenter.stopTest();

            testDialog = new NoHeadphonesDialog(getContext(), true, needsBluetoothPermission()) {
                @Override
                public void onCloseClicked() {
                    // Continuing without headphones builds a new controller in demonstration mode.
                    super.onCloseClicked();
                    testDialog = null;
                    setControlsEnabled(true);
                    startTest(false);
                }

                @Override
                public void onClickDone() {
                    super.onClickDone();
                    dismiss();
                }

                @Override
                public void onCancelClicked() {
                    // Discards the controller completely. With presenter null, the next onResume
                    // does not offer the interrupted dialog.
                    super.onCancelClicked();
                    setControlsEnabled(false);
                    if (presenter != null) {
                        presenter.stopTest();
                        presenter.reset();
                        presenter = null;
                    }
                    showStartTestButton();
                }

                @Override
                public void onBackPressed() {
                    // Unlike cancel, back stops and resets the controller but keeps the reference.
                    super.onBackPressed();
                    setControlsEnabled(false);
                    if (presenter != null) {
                        presenter.stopTest();
                        presenter.reset();
                    }
                    showStartTestButton();
                }
            };

            if (!dialogsBlocked && !restartingTest && (resultDialog != null && !resultDialog.isShowing() || resultDialog == null) &&
                    (helpDialog != null && !helpDialog.isShowing() || helpDialog == null) && (interruptedDialog != null && !interruptedDialog.isShowing() || interruptedDialog == null)) {
                dismissAllDialogs();
                testDialog.show();
            }
        }
    }

    /**
     * Volume up answers cannot hear and volume down answers can hear. These two keys return true
     * and reset the stream to maxVolume, so the key does not change loudness; any other key
     * returns false and leaves the volume alone.
     */
    public boolean onVolumeKey(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP: {
                if (presenter != null) presenter.onCannotHear();
                break;
            }
            case KeyEvent.KEYCODE_VOLUME_DOWN: {
                if (presenter != null) presenter.onCanHear();
                break;
            }
            default:
                return false;
        }

        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);
        return true;
    }

    public void showHelpDialog() {
        // When dialogs are blocked, the screen falls back to the idle start state instead of
        // showing help.
        if (dialogsBlocked) {
            setControlsEnabled(false);
            showStartTestButton();
            return;
        }

        if (helpDialog != null && helpDialog.isShowing()) helpDialog.dismiss();

        // After the dismiss above, the non-null check still holds, so while the About-us dialog
        // shows, no new help dialog opens.
        if (helpDialog != null && ((MainActivity) getActivity()).isAboutUsShowing()) {
            helpDialog.dismiss();
            return;
        }

        if (testDialog != null && testDialog.isShowing()) testDialog.dismiss();
        // Also clears awaitingNextTest, so a resume while help is open does not count as an
        // interrupted test.
        resetStartButton();

        helpDialog = new HelpDialog(getContext()) {
            @Override
            public void onButtonClicked(int id) {
                super.onButtonClicked(id);
                switch (id) {
                    case R.id.help_close:
                        setControlsEnabled(true);
                        startTest(true);
                        helpDialog = null;
                        break;

                    case R.id.help_history:
                        ((MainActivity) TestFragment.this.getActivity()).showHistory(false, false);
                        break;

                    case R.id.help_cancel:
                        setControlsEnabled(false);
                        clearEarListeners();
                        showStartTestButton();
                        helpDialog = null;
                        break;
                }

            }
        };

        helpDialog.show();
        // The activity is handed over only after show.
        helpDialog.setActivity(getActivity());
    }

    /**
     * Keeps a second interrupted dialog from showing while one is open; a yes or no click clears
     * it.
     */
    private boolean interruptedShown;
    private TestInterruptedDialog interruptedDialog;

    /**
     * Ignores the argument and reads the controller's current ear. The listener is detached around
     * setChecked so the change is not sent back.
     */
    @Override
    public void onEarChanged(DallaLinController.Ear ear) {
        earRadioGroup.setOnCheckedChangeListener(null);
        AppCompatRadioButton current = presenter.getCurrentEar().equals(DallaLinController.Ear.RIGHT) ? rightEarButton : leftEarButton;
        current.setChecked(true);
        earRadioGroup.setOnCheckedChangeListener(earSelectListener);
    }

    @Override
    public void onAllOthersMeasured() {
        nextTestButton.setText(getResources().getString(R.string.test_finish_test));
    }

    @Override
    public void onReset() {
        nextTestButton.setText(getResources().getString(R.string.test_next_test));
    }

    /**
     * A second result while the result dialog is showing is ignored. Cancel resumes the tone on
     * the same controller. Saving stores the result with the demonstration flag, detaches the
     * inputs and opens history.
     */
    @Override
    public void onResults(float[] left, float[] right) {
        if (resultDialog != null && resultDialog.isShowing()) return;
        presenter.stopTest();

        resultDialog = new TestFinishedDialog(getContext(), left, right) {
            @Override
            public void onCancel() {
                resultDialog = null;
                presenter.startTone();
            }

            @Override
            public void onSaveNew(String comment, float[] left, float[] right) {

                resultDialog = null;
                // Uses the comment and the arrays given back by the dialog, not the ones passed to
                // its constructor.
                ResultStore.getInstance(getContext()).insert(new TestResult(demonstrationTest, comment, left, right));
                clearEarListeners();

                ((MainActivity) TestFragment.this.getActivity()).showHistory(true, false);
            }
        };

        resultDialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onCreate runs before onViewCreated, so the headset check there can already set the
        // volume.
        audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_test, container, false);
    }

    @Override
    public void onPause() {
        // unregisterReceiver throws when the receiver is not registered, so any failure is
        // ignored.
        try {
            getActivity().unregisterReceiver(headsetReceiver);
        } catch (Exception e) {
        }

        // The result and interrupted dialogs stay open across a pause; only the test is stopped
        // and the help and test dialogs closed.
        if (presenter != null)
            presenter.stopTest();
        if (helpDialog != null && helpDialog.isShowing())
            helpDialog.dismiss();
        if (testDialog != null && testDialog.isShowing())
            testDialog.dismiss();


        super.onPause();
    }

    @Override
    public void onResume() {

        IntentFilter filter = new IntentFilter();
        filter.addAction(AudioManager.ACTION_HEADSET_PLUG);
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction("android.bluetooth.headset.action.STATE_CHANGED");
        getActivity().registerReceiver(headsetReceiver, filter);
        ((MainActivity) getActivity()).setScreenState(0);

        // Three cases follow: returning from app settings, returning from the permission prompt,
        // and any other resume.
        if (returnedFromSettings) {
            returnedFromSettings = false;
            if (hasBluetoothPermission())
                startTest(true);
            else
                showTestDialog();
        } else {
            if (permissionRequested) {
                permissionRequested = false;
            } else {
                // A run was in progress, so unless results are showing, the user may continue
                // (resume the tone) or abandon (stop, reset and go idle).
                if (awaitingNextTest && presenter != null) {
                    if (resultDialog == null || !resultDialog.isShowing()) {
                        interruptedDialog = new TestInterruptedDialog(getContext()) {
                            private void abandonTest() {
                                presenter.stopTest();
                                presenter.reset();
                                showStartTestButton();
                                setControlsEnabled(false);
                                clearEarListeners();
                            }

                            @Override
                            public void onClick(View v) {
                                super.onClick(v);
                                switch (v.getId()) {
                                    case R.id.interrupted_yes:
                                        presenter.startTone();
                                        break;

                                    case R.id.interrupted_no:
                                        // Abandoning is posted to the UI thread through the
                                        // activity.
                                        TestFragment.this.getActivity().runOnUiThread(() -> abandonTest());
                                        break;

                                    default:
                                        return;
                                }

                                interruptedShown = false;
                            }
                        };

                        // A new dialog is built on every such resume, but it is shown only if none
                        // is already open.
                        if (!interruptedShown) {
                            interruptedDialog.show();
                            interruptedShown = true;
                        }
                    }
                } else {
                    // The idle start screen is shown when the don't-show flag is set, or when
                    // rate-us was shown and is not closed. RATE_US_CLOSED defaults to true, so
                    // with RATE_US_SHOWN true and no closed entry the second condition fails, and
                    // help shows unless the first flag is set.
                    if (Prefs.getPreferences(getContext()).getBoolean("Dont_show_again_help_dialog", false) ||
                            (Prefs.getPreferences(getContext()).getBoolean("RATE_US_SHOWN", false) &&
                                    !Prefs.getPreferences(getContext()).getBoolean("RATE_US_CLOSED", true))) {
                        showStartTestButton();
                        setControlsEnabled(false);
                        clearEarListeners();
                    } else {
                        showHelpDialog();
                    }
                }
            }
        }


        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);
        super.onResume();
        // Cleared only after the dialogs above have had their chance to run.
        dialogsBlocked = false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        testView = view.findViewById(R.id.test_view);
        earRadioGroup = view.findViewById(R.id.radio_group);
        leftEarButton = view.findViewById(R.id.left_ear);
        rightEarButton = view.findViewById(R.id.right_ear);
        canNotHearButton = view.findViewById(R.id.can_not_hear);
        canHearButton = view.findViewById(R.id.can_hear);
        nextTestButton = view.findViewById(R.id.next_test);
        leftArrow = view.findViewById(R.id.left_arrow);
        rightArrow = view.findViewById(R.id.right_arrow);

        showStartTestButton();

        // From API 21 the platform tint is used; older levels use the AppCompat support tint.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            leftEarButton.setButtonTintList(ContextCompat.getColorStateList(getActivity(), R.color.radio_button_blue_state_list));
            rightEarButton.setButtonTintList(ContextCompat.getColorStateList(getActivity(), R.color.radio_button_red_state_list));
        } else {
            leftEarButton.setSupportButtonTintList(ContextCompat.getColorStateList(getActivity(), R.color.radio_button_blue_state_list));
            rightEarButton.setSupportButtonTintList(ContextCompat.getColorStateList(getActivity(), R.color.radio_button_red_state_list));
        }

        // Only Bluetooth is probed at startup, so a connection found here is also recorded as
        // Bluetooth for later unplug handling.
        if (isHeadsetConnected()) {
            onHeadsetConnected();
            bluetoothConnected = true;
        }
    }
}
