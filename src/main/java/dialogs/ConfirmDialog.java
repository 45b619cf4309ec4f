/*
 * A yes/no dialog whose message and button labels come from the caller, built on the delete dialog
 * layout. Subclasses override onPositiveClicked or onNegativeClicked. onClick calls the matching
 * hook first and then dismisses.
 */
package dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.eHealthTools.dallalin.R;

public class ConfirmDialog
  extends Dialog
  implements View.OnClickListener
{
  public ConfirmDialog(Context context, String message, String positiveLabel, String negativeLabel)
  {
    super(context, R.style.TransparentHolo);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.dialog_delete);
    // Back presses and outside touches do not close it, so only the two buttons end the dialog.
    setCancelable(false);
    findViewById(R.id.dialog_negative_button).setOnClickListener(this);
    findViewById(R.id.dialog_positive_button).setOnClickListener(this);
    ((TextView)findViewById(R.id.dialog_negative_button)).setText(negativeLabel);
    ((TextView)findViewById(R.id.dialog_positive_button)).setText(positiveLabel);
    ((TextView)findViewById(R.id.question_message)).setText(message);
  }
  
  public void onNegativeClicked() {}
  
  public void onPositiveClicked() {}
  
  @Override
  public void onClick(View view)
  {
    switch (view.getId())
    {
    // A click from any other view returns without dismissing.
    default: 
      return;
    case R.id.dialog_positive_button: 
      onPositiveClicked();
      break;
    case R.id.dialog_negative_button: 
      onNegativeClicked();
    }
    dismiss();
  }
}
