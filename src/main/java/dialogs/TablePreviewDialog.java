package dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.eHealthTools.dallalin.R;

import com.rennenia.dallalin.view.ResultTableView;

import hearing.test.DallaLinController;

/**
 * Full-screen preview of one ear's result table; any click on the close view dismisses it.
 */
public class TablePreviewDialog
  extends Dialog
  implements View.OnClickListener
{
  public TablePreviewDialog(Context paramContext, boolean paramBoolean1, DallaLinController.Ear paramEar, float[] paramArrayOfFloat, boolean paramBoolean2)
  {
    // Unlike the other dialogs this one stays cancelable, so back also closes it.
    super(paramContext, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
    requestWindowFeature(1);
    setContentView(R.layout.dialog_table_preview);
    findViewById(R.id.preview_close).setOnClickListener(this);
    ResultTableView localTableView = (ResultTableView)findViewById(R.id.preview_table);
    localTableView.setIsDemonstrationTest(paramBoolean1);
    localTableView.setDrawZoom(paramBoolean2);
    localTableView.setLevels(paramEar, paramArrayOfFloat);
    TextView localTitleView = (TextView)findViewById(R.id.preview_title);
    // Ear must be non-null; any ear other than LEFT gets the right-ear title and colour.
    if (paramEar.equals(DallaLinController.Ear.LEFT))
    {
      localTitleView.setText(R.string.left_ear_tab_title);
      localTitleView.setTextColor(getContext().getResources().getColor(R.color.TabLeftEarTitle));
    }
    else
    {
      localTitleView.setText(R.string.right_ear_tab_title);
      localTitleView.setTextColor(getContext().getResources().getColor(R.color.TabRightEarTitle));
    }
  }
  
  @Override
  public void onClick(View paramView)
  {
    dismiss();
  }
}
