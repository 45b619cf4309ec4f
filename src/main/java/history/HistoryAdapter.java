/*
 * Lists saved results, newest first, in a RecyclerView and tracks one selected row. Data comes
 * from ResultStore.loadAll when the adapter is built and on reload. Each row shows a date, a time
 * and an optional comment, and the selected row gets a highlight colour. Clicks and long clicks
 * from the view holders move the selection, then call onItemSelected or onItemLongSelected for
 * subclasses to override.
 */
package history;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.eHealthTools.dallalin.R;

import data.ResultStore;
import data.TestResult;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class HistoryAdapter extends RecyclerView.Adapter<HistoryViewHolder>
{
  private DateFormat dateFormat;
  private ArrayList<TestResult> results;
  private int selectedColor;
  /**
   * Index into results, starting at the first and newest row; getSelected guards the case where
   * results is null or empty.
   */
  private int selectedPosition = 0;
  private DateFormat timeFormat;
  private int normalColor;
  
  public HistoryAdapter(Context context)
  {
    this.results = ResultStore.getInstance(context).loadAll();
    // Short date and medium time, both in the default locale.
    this.dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
    this.timeFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM);
    this.selectedColor = context.getResources().getColor(R.color.HistoryItemSelectedBackground);
    this.normalColor = context.getResources().getColor(R.color.HistoryItemBackground);
  }
  
  public TestResult getSelected()
  {
    // loadAll returns null for an empty store, so both null and empty lists give null here.
    if ((this.results != null) && (this.results.size() > 0)) {
      return this.results.get(this.selectedPosition);
    }
    return null;
  }
  
  @Override
  public int getItemCount()
  {
    // A null list from the store counts as zero rows.
    if (this.results == null) {
      return 0;
    }
    return this.results.size();
  }
  
  public void onItemSelected(TestResult result) {}
  
  public void onItemLongSelected(TestResult result) {}
  
  @Override
  public void onBindViewHolder(HistoryViewHolder holder, int position)
  {
    TestResult result = this.results.get(position);
    Date date = new Date(result.getTimestamp());
    holder.dateView.setText(this.dateFormat.format(date));
    holder.timeView.setText(this.timeFormat.format(date));
    int visibility;
    // Rows are recycled, so visibility is set on both branches: VISIBLE shows the comment and GONE
    // hides it and frees its space.
    if (result.getComment().length() > 0)
    {
      holder.commentView.setText(result.getComment());
      visibility = View.VISIBLE;
    }
    else
    {
      visibility = View.GONE;
    }
    holder.commentView.setVisibility(visibility);
    // If selectedPosition is 2, row 2 is drawn in selectedColor and every other row in normalColor
    // when rebound.
    holder.itemView.setBackgroundColor(position == this.selectedPosition ? this.selectedColor : this.normalColor);
  }
  
  @Override
  public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
  {
    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.history_item_element, parent, false);
    return new HistoryViewHolder(view)
    {
      @Override
      public void onItemClick(int position)
      {
        // Redraw both the previously and the newly selected row.
        HistoryAdapter.this.notifyItemChanged(HistoryAdapter.this.selectedPosition);
        HistoryAdapter.this.selectedPosition = position;
        HistoryAdapter.this.notifyItemChanged(HistoryAdapter.this.selectedPosition);
        // getSelected reads the list at the new position, so the hook gets the row that was just
        // clicked.
        HistoryAdapter.this.onItemSelected(HistoryAdapter.this.getSelected());
      }
      
      @Override
      public void onItemLongClick(int position)
      {
        // The holder's own implementation is empty.
        super.onItemLongClick(position);
        HistoryAdapter.this.notifyItemChanged(HistoryAdapter.this.selectedPosition);
        HistoryAdapter.this.selectedPosition = position;
        HistoryAdapter.this.notifyItemChanged(HistoryAdapter.this.selectedPosition);
        // A long press also selects the row, so a later getSelected returns the same item passed
        // here.
        HistoryAdapter.this.onItemLongSelected(HistoryAdapter.this.results.get(position));
      }
    };
  }
  
  /**
   * Call after the store changes; selection goes back to 0 because the old index may lie past the
   * end of the new list, and onItemSelected receives null if the store is now empty.
   */
  public void reload(Context context)
  {
    this.results = ResultStore.getInstance(context).loadAll();
    this.selectedPosition = 0;
    notifyDataSetChanged();
    onItemSelected(getSelected());
  }
}
