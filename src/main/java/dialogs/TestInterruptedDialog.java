/*
 * Shows the interrupted-test layout with yes and no buttons and cannot be cancelled by back or
 * outside taps. Both buttons only dismiss it, and nothing reports which one was pressed.
 */
package dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import com.eHealthTools.dallalin.R;

public class TestInterruptedDialog
  extends Dialog
  implements View.OnClickListener
{
  public TestInterruptedDialog(Context context)
  {
    super(context, R.style.TransparentHolo);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.dialog_testinterrupted);
    setCancelable(false);
    findViewById(R.id.interrupted_yes).setOnClickListener(this);
    findViewById(R.id.interrupted_no).setOnClickListener(this);
  }
  
  @Override
  public void onClick(View view)
  {
    switch (view.getId())
    {
    default: 
      return;
    case R.id.interrupted_yes: 
    // Both ids fall through to the same dismiss.
    case R.id.interrupted_no: 
      dismiss();
    }
  }
}
