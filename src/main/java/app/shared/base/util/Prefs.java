/*
 * Gives every caller the same default shared preferences, so settings, the rate-us flags and the
 * help choice all live in one store.
 */
package app.shared.base.util;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

/**
 * The app's one settings store: the default shared preferences, which SettingsFragment writes.
 */
public final class Prefs
{
  public static SharedPreferences getPreferences(Context context)
  {
    return PreferenceManager.getDefaultSharedPreferences(context);
  }
}
