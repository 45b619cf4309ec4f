/*
 * Asks about deleting one result, using the same layout as ConfirmDialog but keeping the layout's
 * own texts. The result given to the constructor is handed to onPositiveClicked. The negative hook
 * is empty by default. Either button dismisses after its hook runs.
 */
package dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import com.eHealthTools.dallalin.R;

import data.TestResult;

public class DeleteDialog
  extends Dialog
  implements View.OnClickListener
{
  private TestResult result;
  
  public DeleteDialog(Context context, TestResult result)
  {
    super(context, R.style.TransparentHolo);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.dialog_delete);
    setCancelable(false);
    this.result = result;
    findViewById(R.id.dialog_negative_button).setOnClickListener(this);
    findViewById(R.id.dialog_positive_button).setOnClickListener(this);
  }
  
  public void onNegativeClicked() {}
  
  // Meant to be overridden; the base implementation throws.
  public void onPositiveClicked(TestResult result)
  {
    throw null;
  }
  
  @Override
  public void onClick(View view)
  {
    switch (view.getId())
    {
    default: 
      return;
    case R.id.dialog_positive_button: 
      // The stored result is passed on, so the override acts on exactly the item the dialog was
      // opened for.
      onPositiveClicked(this.result);
      break;
    case R.id.dialog_negative_button: 
      onNegativeClicked();
    }
    dismiss();
  }
}
