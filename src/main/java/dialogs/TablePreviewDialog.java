/*
 * Shows one ear's levels full-screen in a result table view, with the title text and colour chosen
 * per ear. All setup happens in the constructor. The close button is the only listener, and it
 * dismisses.
 */
package dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.eHealthTools.dallalin.R;

import com.rennenia.dallalin.view.ResultTableView;

import hearing.test.DallaLinController;

public class TablePreviewDialog
  extends Dialog
  implements View.OnClickListener
{
  public TablePreviewDialog(Context context, boolean demonstration, DallaLinController.Ear ear, float[] levels, boolean drawZoom)
  {
    // Uses the platform's translucent full-screen theme instead of the app style the other dialogs
    // use.
    super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.dialog_table_preview);
    findViewById(R.id.preview_close).setOnClickListener(this);
    ResultTableView tableView = findViewById(R.id.preview_table);
    tableView.setIsDemonstrationTest(demonstration);
    tableView.setDrawZoom(drawZoom);
    tableView.setLevels(ear, levels);
    TextView titleView = findViewById(R.id.preview_title);
    // Any ear other than LEFT gets the right-ear title and colour.
    if (ear.equals(DallaLinController.Ear.LEFT))
    {
      titleView.setText(R.string.left_ear_tab_title);
      titleView.setTextColor(getContext().getResources().getColor(R.color.TabLeftEarTitle));
    }
    else
    {
      titleView.setText(R.string.right_ear_tab_title);
      titleView.setTextColor(getContext().getResources().getColor(R.color.TabRightEarTitle));
    }
  }
  
  @Override
  public void onClick(View view)
  {
    dismiss();
  }
}
