package history;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.eHealthTools.dallalin.R;

import data.ResultStore;
import data.TestResult;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Lists stored results newest first and tracks one selected row, which is drawn in a highlight
 * colour.
 */
public class HistoryAdapter extends RecyclerView.Adapter<HistoryViewHolder>
{
  private DateFormat dateFormat;
  private ArrayList<TestResult> results;
  private int selectedColor;
  private int selectedPosition = 0;
  private DateFormat timeFormat;
  private int normalColor;
  
  public HistoryAdapter(Context paramContext)
  {
    // loadAll returns null, not an empty list, when nothing is stored, so every access to results
    // checks for null.
    this.results = ResultStore.getInstance(paramContext).loadAll();
    // 3 is DateFormat.SHORT for the date and 2 is DateFormat.MEDIUM for the time, both in the
    // default locale.
    this.dateFormat = DateFormat.getDateInstance(3);
    this.timeFormat = DateFormat.getTimeInstance(2);
    this.selectedColor = paramContext.getResources().getColor(R.color.HistoryItemSelectedBackground);
    this.normalColor = paramContext.getResources().getColor(R.color.HistoryItemBackground);
  }
  
  /**
   * Returns null when there are no results; otherwise the row at selectedPosition, which starts at
   * 0.
   */
  public TestResult getSelected()
  {
    if ((this.results != null) && (this.results.size() > 0)) {
      return (TestResult)this.results.get(this.selectedPosition);
    }
    return null;
  }
  
  @Override
  public int getItemCount()
  {
    if (this.results == null) {
      return 0;
    }
    return this.results.size();
  }
  
  /**
   * Empty hook for subclasses, called after a tap moves the selection.
   */
  public void onItemSelected(TestResult paramTestResult) {}
  
  /**
   * Empty hook for subclasses, called after a long press moves the selection.
   */
  public void onItemLongSelected(TestResult paramTestResult) {}
  
  @Override
  public void onBindViewHolder(HistoryViewHolder paramHistoryViewHolder, int paramInt)
  {
    TestResult localTestResult = (TestResult)this.results.get(paramInt);
    Date localDate = new Date(localTestResult.getTimestamp());
    paramHistoryViewHolder.dateView.setText(this.dateFormat.format(localDate));
    paramHistoryViewHolder.timeView.setText(this.timeFormat.format(localDate));
    TextView localTextView = paramHistoryViewHolder.commentView;
    int i;
    // Rows are recycled, so visibility is set on both branches: 0 shows the comment and 8 hides it
    // and frees its space.
    if (localTestResult.getComment().length() > 0)
    {
      paramHistoryViewHolder.commentView.setText(localTestResult.getComment());
      i = 0;
    }
    else
    {
      i = 8;
    }
    localTextView.setVisibility(i);
    // Set on every bind so a recycled row never keeps a stale highlight.
    paramHistoryViewHolder.itemView.setBackgroundColor(paramInt == this.selectedPosition ? this.selectedColor : this.normalColor);
  }
  
  @Override
  public HistoryViewHolder onCreateViewHolder(ViewGroup paramViewGroup, int paramInt)
  {
    View localView = LayoutInflater.from(paramViewGroup.getContext()).inflate(R.layout.history_item_element, paramViewGroup, false);
    return new HistoryViewHolder(localView)
    {
      @Override
      public void onItemClick(int paramAnonymousInt)
      {
        // Redraw both the previously and the newly selected row.
        HistoryAdapter.this.notifyItemChanged(HistoryAdapter.this.selectedPosition);
        HistoryAdapter.this.selectedPosition = paramAnonymousInt;
        HistoryAdapter.this.notifyItemChanged(HistoryAdapter.this.selectedPosition);
        HistoryAdapter.this.onItemSelected(HistoryAdapter.this.getSelected());
      }
      
      @Override
      public void onItemLongClick(int paramAnonymousInt)
      {
        // A long press moves the selection exactly as a tap does, then passes the pressed result
        // rather than getSelected().
        super.onItemLongClick(paramAnonymousInt);
        HistoryAdapter.this.notifyItemChanged(HistoryAdapter.this.selectedPosition);
        HistoryAdapter.this.selectedPosition = paramAnonymousInt;
        HistoryAdapter.this.notifyItemChanged(HistoryAdapter.this.selectedPosition);
        HistoryAdapter.this.onItemLongSelected((TestResult)HistoryAdapter.this.results.get(paramAnonymousInt));
      }
    };
  }
  
  /**
   * Selection resets to the first (newest) row and the hook fires even when the store is empty,
   * passing null.
   */
  public void reload(Context paramContext)
  {
    this.results = ResultStore.getInstance(paramContext).loadAll();
    this.selectedPosition = 0;
    notifyDataSetChanged();
    onItemSelected(getSelected());
  }
}
