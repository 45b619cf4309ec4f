/*
 * Shows the general preferences from an XML resource and applies two switches the moment they
 * change. One adds or clears the keep-screen-on flag on the host window; the other turns noise
 * generation on or off in the shared tone generator. The listeners are attached in
 * onCreatePreferences after the resource is loaded, because findPreference needs the inflated
 * hierarchy. View creation then paints the preference list white with no padding.
 */
package app.dallalin.testscreen;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import hearing.audio.ToneGenerator;

import com.eHealthTools.dallalin.R;

public class SettingsFragment extends PreferenceFragmentCompat {

    private void setKeepScreenOn(boolean val) {
        if (val) {
            getActivity().getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
        }else{
            getActivity().getWindow().clearFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource( R.xml.pref_general, rootKey );

        // Each listener casts newValue to Boolean, so both keys must be boolean preferences, and
        // returning true lets the new value be stored.
        findPreference( "KeepScreenOn" ).setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                setKeepScreenOn( ((Boolean) newValue).booleanValue() );
                return true;
            }
        });

        findPreference( "GenerateNoise" ).setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Pushes the value straight to the shared tone generator, so the change takes
                // effect without the preferences being read again.
                ToneGenerator.getInstance(getActivity()).setGenerateNoise( ((Boolean) newValue).booleanValue() );
                return true;
            }
        } );

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );
        // Runs in onCreate, before onCreateView inflates the preference views.
        net.xpece.android.support.preference.Fixes.updateLayoutInflaterFactory( getActivity().getLayoutInflater() );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The super view may be null, so it is painted white only when present. The container from
        // getListView() is whitened and unpadded regardless.
        View ret =  super.onCreateView( inflater, container, savedInstanceState );
        if (ret != null) {
            ret.setBackgroundColor(Color.WHITE);
        }
        ViewGroup list = getListView();
        list.setBackgroundColor( Color.WHITE );
        list.setPadding( 0,0,0,0);


        return ret;
    }
}
