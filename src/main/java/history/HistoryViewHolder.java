package history;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.eHealthTools.dallalin.R;

/**
 * Routes taps and long presses on the whole row to the overridable onItemClick and onItemLongClick
 * hooks.
 */
class HistoryViewHolder
  extends RecyclerView.ViewHolder
  implements View.OnClickListener, View.OnLongClickListener
{
  TextView commentView;
  TextView dateView;
  TextView timeView;
  
  HistoryViewHolder(View paramView)
  {
    super(paramView);
    this.dateView = ((TextView)paramView.findViewById(R.id.date));
    this.timeView = ((TextView)paramView.findViewById(R.id.time));
    this.commentView = ((TextView)paramView.findViewById(R.id.comment));
    paramView.setOnClickListener(this);
    paramView.setOnLongClickListener(this);
  }
  
  @Override
  public void onClick(View paramView)
  {
    onItemClick(getAdapterPosition());
  }
  
  public void onItemClick(int paramInt) {}
  
  public void onItemLongClick(int paramInt) {}
  
  /**
   * Returning true consumes the long press, so the tap handler does not fire as well.
   */
  @Override
  public boolean onLongClick(View paramView)
  {
    onItemLongClick(getAdapterPosition());
    return true;
  }
}
