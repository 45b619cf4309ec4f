package dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.eHealthTools.dallalin.R;

import data.TestResult;

/**
 * Asks for confirmation before deleting one result; it closes only through its two buttons.
 */
public class DeleteDialog
  extends Dialog
  implements View.OnClickListener
{
  private TestResult result;
  
  public DeleteDialog(Context paramContext, TestResult paramTestResult)
  {
    super(paramContext, R.style.TransparentHolo);
    requestWindowFeature(1);
    setContentView(R.layout.dialog_delete);
    setCancelable(false);
    this.result = paramTestResult;
    findViewById(R.id.dialog_negative_button).setOnClickListener(this);
    findViewById(R.id.dialog_positive_button).setOnClickListener(this);
  }
  
  public void onNegativeClicked() {}
  
  // Meant to be overridden; the base implementation throws.
  public void onPositiveClicked(TestResult paramTestResult)
  {
    // A subclass must override this before the positive button is used.
    throw null;
  }
  
  @Override
  public void onClick(View paramView)
  {
    switch (paramView.getId())
    {
    // Clicks from other views return without dismissing.
    default: 
      return;
    case R.id.dialog_positive_button: 
      onPositiveClicked(this.result);
      break;
    case R.id.dialog_negative_button: 
      onNegativeClicked();
    }
    dismiss();
  }
}
