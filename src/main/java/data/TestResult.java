/*
 * Holds one saved result: a timestamp, a demonstration flag, a comment and left and right arrays
 * of seven thresholds each. A new result takes the current time and the caller's arrays. A loaded
 * result is rebuilt from the stored string by parseValues. toContentValues serialises the arrays
 * back and passes everything to ResultSql, which also builds the timestamp-keyed delete statement
 * that ResultStore runs. The three averages read only indices 0, 1, 3 and 4 of the arrays.
 */
package data;

import android.content.ContentValues;

import java.util.Locale;

public class TestResult
{
  private String comment;
  private boolean demonstration;
  private float[] leftThresholds;
  private float[] rightThresholds;
  private long timestamp;
  
  public TestResult(long timestamp, boolean demonstration, String comment, String values)
  {
    this.timestamp = timestamp;
    this.demonstration = demonstration;
    this.comment = comment;
    // If the stored string does not split into exactly 14 fields, both arrays are left null.
    parseValues(values);
  }
  
  public TestResult(boolean demonstration, String comment, float[] leftThresholds, float[] rightThresholds)
  {
    // The creation time becomes the row key, so it is what later replace and delete calls match
    // on.
    this.timestamp = System.currentTimeMillis();
    this.demonstration = demonstration;
    this.comment = comment;
    // The arrays are kept by reference, so later writes by the caller show up in this result.
    this.leftThresholds = leftThresholds;
    this.rightThresholds = rightThresholds;
  }
  
  // The stored value holds 7 left values followed by 7 right values, separated by ';'.
  private void parseValues(String values)
  {
    // String.split drops trailing empty strings, so a value ending in empty fields yields fewer
    // than 14 and nothing is parsed.
    String[] fields = values.split(";");
    if (fields.length == 14)
    {
      this.leftThresholds = new float[7];
      this.rightThresholds = new float[7];
      for (int i = 0; i < 7; i++)
      {
        try
        {
          // An unparsable field becomes 0 for that position only; for example "x" in field 2 gives
          // leftThresholds[2] = 0 while the other fields still parse.
          this.leftThresholds[i] = Float.parseFloat(fields[i]);
        }
        catch (NumberFormatException e)
        {
          this.leftThresholds[i] = 0.0F;
        }
        try
        {
          // Fields 7 to 13 fill the right array, so field 9 becomes rightThresholds[2].
          this.rightThresholds[i] = Float.parseFloat(fields[i + 7]);
        }
        catch (NumberFormatException e)
        {
          this.rightThresholds[i] = 0.0F;
        }
      }
    }
  }
  
  private String serializeValues()
  {
    StringBuilder builder = new StringBuilder();
    for (float value : this.leftThresholds)
    {
      // Formatted in Locale.US, so parseFloat reads the digits and the dot back whatever the
      // default locale; for example 12.5 becomes "12.50".
      builder.append(String.format(Locale.US, "%.2f", value));
      builder.append(";");
    }
    for (float value : this.rightThresholds)
    {
      builder.append(String.format(Locale.US, "%.2f", value));
      builder.append(";");
    }
    // Removes the final ';' so that 14 values are joined by exactly 13 separators; two-decimal
    // rounding means precision beyond that is not kept across a save and load.
    builder.deleteCharAt(builder.length() - 1);
    return builder.toString();
  }
  
  public int getAverage()
  {
    // Example: left indices 0,1,3,4 are 10,20,30,40 and right are 15,25,35,45; the sum 220 divided
    // by 8 gives 27.5, which Math.round turns into 28.
    return Math.round((this.leftThresholds[0] + this.leftThresholds[1] + this.leftThresholds[3] + this.leftThresholds[4] + this.rightThresholds[0] + this.rightThresholds[1] + this.rightThresholds[3] + this.rightThresholds[4]) / 8.0F);
  }
  
  public String getComment()
  {
    return this.comment;
  }
  
  public int getLeftAverage()
  {
    // With left values 10, 20, 30 and 40 at indices 0, 1, 3 and 4, the result is 100 / 4 = 25.
    return Math.round((this.leftThresholds[0] + this.leftThresholds[1] + this.leftThresholds[3] + this.leftThresholds[4]) / 4.0F);
  }
  
  public float[] getLeftThresholds()
  {
    // Returns the internal array itself, so writing into it changes this result.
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
  
  public void setComment(String comment)
  {
    // Changes only this object; the stored row changes when the caller passes it to
    // ResultStore.replace.
    this.comment = comment;
  }
  
  ContentValues toContentValues()
  {
    // Package-private, so only the data package turns a result into a row.
    return ResultSql.buildValues(this.timestamp, this.demonstration, this.comment, serializeValues());
  }
  
  static final class ResultSql
  {
    static String buildDeleteSql(long timestamp)
    {
      StringBuilder builder = new StringBuilder();
      builder.append("DELETE FROM Results ");
      // For timestamp 1000 the statement becomes DELETE FROM Results  WHERE Date="1000";
      builder.append(" WHERE Date=\"");
      builder.append(timestamp);
      builder.append("\";");
      return builder.toString();
    }
    
    static ContentValues buildValues(long timestamp, boolean demonstration, String comment, String values)
    {
      // The 2 is only an initial capacity; all four columns are still put below.
      ContentValues contentValues = new ContentValues(2);
      contentValues.put("Date", timestamp);
      // The boolean is written into the INTEGER column as 1 or 0, which matches loadAll's check
      // for 1.
      contentValues.put("IsDemonstration", demonstration);
      contentValues.put("Comment", comment);
      contentValues.put("Value", values);
      return contentValues;
    }
  }
}
