package data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * Process-wide store over the "Results" table; the first context passed creates the single
 * instance.
 */
public class ResultStore
{
  private static ResultStore instance;
  private DbHelper helper;
  
  private ResultStore(Context paramContext)
  {
    this.helper = new DbHelper(paramContext);
  }
  
  public static ResultStore getInstance(Context paramContext)
  {
    ResultStore localResultStore = instance;
    if (localResultStore != null) {
      return localResultStore;
    }
    // Later calls ignore their context and reuse this instance.
    instance = new ResultStore(paramContext);
    return instance;
  }
  
  public void delete(TestResult paramTestResult)
  {
    // Rows are keyed by timestamp, so this removes the row whose Date equals the result's
    // timestamp.
    this.helper.getWritableDatabase().execSQL(TestResult.ResultSql.buildDeleteSql(paramTestResult.getTimestamp()));
  }
  
  public ArrayList<TestResult> loadAll()
  {
    // Column indices below follow the CREATE TABLE order: Date, IsDemonstration, Comment, Value.
    Cursor localCursor = this.helper.getReadableDatabase().rawQuery("SELECT * FROM Results ORDER BY Date DESC", null);
    if ((localCursor != null) && (localCursor.getCount() > 0))
    {
      localCursor.moveToFirst();
      ArrayList<TestResult> localArrayList = new ArrayList<TestResult>(localCursor.getCount());
      while (!localCursor.isAfterLast())
      {
        // IsDemonstration is stored as an integer and read back as true only when it equals 1.
        TestResult localTestResult = new TestResult(localCursor.getLong(0), localCursor.getInt(1) == 1, localCursor.getString(2), localCursor.getString(3));
        localArrayList.add(localTestResult);
        localCursor.moveToNext();
      }
      localCursor.close();
      return localArrayList;
    }
    if (localCursor != null) {
      localCursor.close();
    }
    // An empty table gives null, not an empty list.
    return null;
  }
  
  public boolean hasResults()
  {
    Cursor localCursor = this.helper.getReadableDatabase().rawQuery("SELECT * FROM Results ORDER BY Date DESC", null);
    boolean bool;
    if ((localCursor != null) && (localCursor.getCount() > 0)) {
      bool = true;
    } else {
      bool = false;
    }
    localCursor.close();
    return bool;
  }
  
  public void insert(TestResult paramTestResult)
  {
    // Date is the primary key, so a second result with the same millisecond timestamp is not
    // added.
    this.helper.getWritableDatabase().insert("Results", null, paramTestResult.toContentValues());
  }
  
  public void replace(TestResult paramTestResult)
  {
    // Overwrites the row that has the same Date, which is how edited comments are saved.
    this.helper.getWritableDatabase().replace("Results", null, paramTestResult.toContentValues());
  }
  
  /**
   * Schema version 1 with an empty upgrade step.
   */
  private class DbHelper
    extends SQLiteOpenHelper
  {
    public DbHelper(Context paramContext)
    {
      super(paramContext, "htstore", null, 1);
    }
    
    @Override
    public void onCreate(SQLiteDatabase paramSQLiteDatabase)
    {
      StringBuilder localStringBuilder = new StringBuilder();
      localStringBuilder.append("CREATE TABLE Results (");
      localStringBuilder.append("Date INTEGER PRIMARY KEY, ");
      localStringBuilder.append(" IsDemonstration INTEGER NOT NULL, ");
      localStringBuilder.append(" Comment TEXT NOT NULL, ");
      localStringBuilder.append(" Value TEXT NOT NULL ");
      localStringBuilder.append(")");
      paramSQLiteDatabase.execSQL(localStringBuilder.toString());
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase paramSQLiteDatabase, int paramInt1, int paramInt2) {}
  }
}
