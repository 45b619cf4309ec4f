/*
 * Its one method has an empty body, so the call leaves the given inflater untouched and installs
 * no factory.
 */
package net.xpece.android.support.preference;

import android.view.LayoutInflater;

/**
 * Stand-in for the one member of net.xpece.android:support-preference that SettingsFragment calls
 * (that library is not served to this build). The library prepared the fragment's layout inflater
 * for its own preference widgets; the app's preferences are AndroidX ones, which inflate without
 * help, so the inflater is left as it is.
 */
public final class Fixes
{
  private Fixes() {}

  public static void updateLayoutInflaterFactory(LayoutInflater layoutInflater) {}
}
