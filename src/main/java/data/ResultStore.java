/*
 * Stores test results in one SQLite table through a single shared instance. getInstance builds the
 * store and its private open helper on first use. The helper creates the Results table the first
 * time the database file is opened. Every other method goes through the helper's readable or
 * writable database. Rows map to and from TestResult: writes take its ContentValues, reads rebuild
 * it from columns in table order, and deletes match its timestamp, which is the primary key.
 */
package data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class ResultStore
{
  /**
   * Set by the first getInstance call and reused afterwards.
   */
  private static ResultStore instance;
  private DbHelper helper;
  
  private ResultStore(Context context)
  {
    this.helper = new DbHelper(context);
  }
  
  /**
   * Once an instance exists, the context passed to later calls is ignored.
   */
  public static ResultStore getInstance(Context context)
  {
    if (instance != null) {
      return instance;
    }
    instance = new ResultStore(context);
    return instance;
  }
  
  public void delete(TestResult result)
  {
    this.helper.getWritableDatabase().execSQL(TestResult.ResultSql.buildDeleteSql(result.getTimestamp()));
  }
  
  public ArrayList<TestResult> loadAll()
  {
    // SELECT * returns columns in CREATE TABLE order, so index 0 is Date, 1 IsDemonstration, 2
    // Comment and 3 Value, newest result first.
    Cursor cursor = this.helper.getReadableDatabase().rawQuery("SELECT * FROM Results ORDER BY Date DESC", null);
    if ((cursor != null) && (cursor.getCount() > 0))
    {
      cursor.moveToFirst();
      ArrayList<TestResult> results = new ArrayList<TestResult>(cursor.getCount());
      while (!cursor.isAfterLast())
      {
        // IsDemonstration is read back as an integer, and only 1 maps to true.
        results.add(new TestResult(cursor.getLong(0), cursor.getInt(1) == 1, cursor.getString(2), cursor.getString(3)));
        cursor.moveToNext();
      }
      cursor.close();
      return results;
    }
    if (cursor != null) {
      cursor.close();
    }
    // An empty table gives null rather than an empty list, so callers must handle null, as
    // HistoryAdapter does.
    return null;
  }
  
  public boolean hasResults()
  {
    Cursor cursor = this.helper.getReadableDatabase().rawQuery("SELECT * FROM Results ORDER BY Date DESC", null);
    boolean found = (cursor != null) && (cursor.getCount() > 0);
    cursor.close();
    return found;
  }
  
  public void insert(TestResult result)
  {
    // SQLiteDatabase.insert reports a row whose Date key already exists by returning -1 rather
    // than throwing, while replace below overwrites that row.
    this.helper.getWritableDatabase().insert("Results", null, result.toContentValues());
  }
  
  public void replace(TestResult result)
  {
    this.helper.getWritableDatabase().replace("Results", null, result.toContentValues());
  }
  
  private class DbHelper
    extends SQLiteOpenHelper
  {
    public DbHelper(Context context)
    {
      // The file is "htstore" at schema version 1, and onCreate runs only when that database does
      // not exist yet.
      super(context, "htstore", null, 1);
    }
    
    @Override
    public void onCreate(SQLiteDatabase db)
    {
      StringBuilder builder = new StringBuilder();
      builder.append("CREATE TABLE Results (");
      // Date holds the millisecond timestamp as the key, so two results created in the same
      // millisecond cannot both be inserted.
      builder.append("Date INTEGER PRIMARY KEY, ");
      builder.append(" IsDemonstration INTEGER NOT NULL, ");
      builder.append(" Comment TEXT NOT NULL, ");
      builder.append(" Value TEXT NOT NULL ");
      builder.append(")");
      db.execSQL(builder.toString());
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
  }
}
