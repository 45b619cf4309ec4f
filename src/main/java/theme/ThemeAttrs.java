package theme;

public final class ThemeAttrs
{
  public static final int[] attrs;
  
  static
  {
    // Built once at class load; the array is public and its elements stay writable.
    int[] arrayOfInt = new int[2];
    arrayOfInt[0] = 2130969086;
    arrayOfInt[1] = 2130969087;
    attrs = arrayOfInt;
  }
}
