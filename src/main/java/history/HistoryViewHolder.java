/*
 * Holds one history row's date, time and comment views. It forwards clicks and long clicks, with
 * its adapter position, to onItemClick and onItemLongClick. Both do nothing here and are
 * overridden by the adapter's anonymous subclass.
 */
package history;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.eHealthTools.dallalin.R;

class HistoryViewHolder
  extends RecyclerView.ViewHolder
  implements View.OnClickListener, View.OnLongClickListener
{
  TextView commentView;
  TextView dateView;
  TextView timeView;
  
  HistoryViewHolder(View itemView)
  {
    super(itemView);
    this.dateView = itemView.findViewById(R.id.date);
    this.timeView = itemView.findViewById(R.id.time);
    this.commentView = itemView.findViewById(R.id.comment);
    itemView.setOnClickListener(this);
    itemView.setOnLongClickListener(this);
  }
  
  @Override
  public void onClick(View view)
  {
    // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while a layout is pending, and it is
    // passed on as it is.
    onItemClick(getAdapterPosition());
  }
  
  public void onItemClick(int position) {}
  
  public void onItemLongClick(int position) {}
  
  @Override
  public boolean onLongClick(View view)
  {
    onItemLongClick(getAdapterPosition());
    // Returning true consumes the long press, so a normal click does not also fire.
    return true;
  }
}
