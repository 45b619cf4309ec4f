package dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.eHealthTools.dallalin.R;

/**
 * Reuses the delete dialog layout with custom texts, in the order message, positive label,
 * negative label.
 */
public class ConfirmDialog
  extends Dialog
  implements View.OnClickListener
{
  public ConfirmDialog(Context paramContext, String paramString1, String paramString2, String paramString3)
  {
    super(paramContext, R.style.TransparentHolo);
    requestWindowFeature(1);
    setContentView(R.layout.dialog_delete);
    setCancelable(false);
    findViewById(R.id.dialog_negative_button).setOnClickListener(this);
    findViewById(R.id.dialog_positive_button).setOnClickListener(this);
    ((TextView)findViewById(R.id.dialog_negative_button)).setText(paramString3);
    ((TextView)findViewById(R.id.dialog_positive_button)).setText(paramString2);
    ((TextView)findViewById(R.id.question_message)).setText(paramString1);
  }
  
  public void onNegativeClicked() {}
  
  public void onPositiveClicked() {}
  
  @Override
  public void onClick(View paramView)
  {
    switch (paramView.getId())
    {
    // Other views return without dismissing; both buttons call their hook and then close the
    // dialog.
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
