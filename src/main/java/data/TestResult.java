package data;

import android.content.ContentValues;

import java.util.Locale;

/**
 * One hearing test: creation time as key, demonstration flag, comment, and per-ear threshold
 * arrays.
 */
public class TestResult
{
  private String comment;
  private boolean demonstration;
  private float[] leftThresholds;
  private float[] rightThresholds;
  private long timestamp;
  
  /**
   * Rebuilds a stored result; the value string is parsed into the two arrays.
   */
  public TestResult(long paramLong, boolean paramBoolean, String paramString1, String paramString2)
  {
    this.timestamp = paramLong;
    this.demonstration = paramBoolean;
    this.comment = paramString1;
    parseValues(paramString2);
  }
  
  /**
   * New result stamped with the current time, which becomes its database key.
   */
  public TestResult(boolean paramBoolean, String paramString, float[] paramArrayOfFloat1, float[] paramArrayOfFloat2)
  {
    this.timestamp = System.currentTimeMillis();
    this.demonstration = paramBoolean;
    this.comment = paramString;
    this.leftThresholds = paramArrayOfFloat1;
    this.rightThresholds = paramArrayOfFloat2;
  }
  
  // The stored value holds 7 left values followed by 7 right values, separated by ';'.
  private void parseValues(String paramString)
  {
    String[] arrayOfString = paramString.split(";");
    // Any other count leaves both arrays null.
    if (arrayOfString.length == 14)
    {
      this.leftThresholds = new float[7];
      this.rightThresholds = new float[7];
      for (int i = 0; i < 7; i++)
      {
        try
        {
          this.leftThresholds[i] = Float.parseFloat(arrayOfString[i]);
        }
        catch (NumberFormatException localNumberFormatException1)
        {
          // An unparsable entry becomes 0 instead of failing the whole load.
          this.leftThresholds[i] = 0.0F;
        }
        try
        {
          this.rightThresholds[i] = Float.parseFloat(arrayOfString[(i + 7)]);
        }
        catch (NumberFormatException localNumberFormatException2)
        {
          this.rightThresholds[i] = 0.0F;
        }
      }
    }
  }
  
  private String serializeValues()
  {
    StringBuilder localStringBuilder = new StringBuilder();
    float[] arrayOfFloat = this.leftThresholds;
    int j = arrayOfFloat.length;
    for (int i = 0; i < j; i++)
    {
      Float localFloat = Float.valueOf(arrayOfFloat[i]);
      // Formatted in Locale.US, so parseFloat reads the digits and the dot back whatever the
      // default locale; for example 12.5 becomes "12.50".
      localStringBuilder.append(String.format(Locale.US, "%.2f", new Object[] { localFloat }).replace(',', '.'));
      localStringBuilder.append(";");
    }
    arrayOfFloat = this.rightThresholds;
    j = arrayOfFloat.length;
    for (int i = 0; i < j; i++)
    {
      Float localFloat = Float.valueOf(arrayOfFloat[i]);
      localStringBuilder.append(String.format(Locale.US, "%.2f", new Object[] { localFloat }).replace(',', '.'));
      localStringBuilder.append(";");
    }
    // Drops the trailing separator, giving 14 fields for two 7-value arrays.
    localStringBuilder.deleteCharAt(localStringBuilder.length() - 1);
    return localStringBuilder.toString();
  }
  
  /**
   * Uses indices 0, 1, 3 and 4 of each ear and skips 2, 5 and 6; left {10,20,x,30,40} and right
   * {20,20,x,20,20} give (100+80)/8 = 22.5, which rounds to 23.
   */
  public int getAverage()
  {
    return Math.round((this.leftThresholds[0] + this.leftThresholds[1] + this.leftThresholds[3] + this.leftThresholds[4] + this.rightThresholds[0] + this.rightThresholds[1] + this.rightThresholds[3] + this.rightThresholds[4]) / 8.0F);
  }
  
  public String getComment()
  {
    return this.comment;
  }
  
  /**
   * Same four indices for one ear: {10,20,x,30,40} gives 100/4 = 25.
   */
  public int getLeftAverage()
  {
    return Math.round((this.leftThresholds[0] + this.leftThresholds[1] + this.leftThresholds[3] + this.leftThresholds[4]) / 4.0F);
  }
  
  public float[] getLeftThresholds()
  {
    return this.leftThresholds;
  }
  
  public int getRightAverage()
  {
    return Math.round((this.rightThresholds[0] + this.rightThresholds[1] + this.rightThresholds[3] + this.rightThresholds[4]) / 4.0F);
  }
  
  public float[] getRightThresholds()
  {
    return this.rightThresholds;
  }
  
  public long getTimestamp()
  {
    return this.timestamp;
  }
  
  public boolean isDemonstration()
  {
    return this.demonstration;
  }
  
  public void setComment(String paramString)
  {
    this.comment = paramString;
  }
  
  ContentValues toContentValues()
  {
    return TestResult.ResultSql.buildValues(this.timestamp, this.demonstration, this.comment, serializeValues());
  }
  
  static final class ResultSql
  {
    /**
     * The timestamp is a long, so the quoted literal holds only digits.
     */
    static String buildDeleteSql(long paramLong)
    {
      StringBuilder localStringBuilder = new StringBuilder();
      localStringBuilder.append("DELETE FROM Results ");
      localStringBuilder.append(" WHERE Date=\"");
      localStringBuilder.append(paramLong);
      localStringBuilder.append("\";");
      return localStringBuilder.toString();
    }
    
    final static ContentValues buildValues(long paramLong, boolean paramBoolean, String paramString1, String paramString2)
    {
      ContentValues localContentValues = new ContentValues(2);
      localContentValues.put("Date", Long.valueOf(paramLong));
      localContentValues.put("IsDemonstration", Boolean.valueOf(paramBoolean));
      localContentValues.put("Comment", paramString1);
      localContentValues.put("Value", paramString2);
      return localContentValues;
    }
  }
}
