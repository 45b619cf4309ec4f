/*
 * Holds an attribute array whose order fixes the indices used with it: 0 is labelText and 1 is
 * labelColor.
 */
package theme;

import com.eHealthTools.dallalin.R;

public final class ThemeAttrs
{
  public static final int[] attrs = { R.attr.labelText, R.attr.labelColor };
}
