/*
 * Collects a comment when a result is saved, in one of two modes picked by the constructor. One
 * mode edits an existing result and adds a delete button; the other saves new left and right
 * values. onClick trims the comment and routes save, cancel and delete to hooks that are empty
 * here, so subclasses do the storing. The dialog then dismisses, except after a delete.
 */
package dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.eHealthTools.dallalin.R;

import data.TestResult;

public class TestFinishedDialog
  extends Dialog
  implements View.OnClickListener
{
  private EditText commentInput;
  /**
   * Non-null means edit mode; the new-result constructor leaves it null and sets the value arrays
   * instead.
   */
  private TestResult existingResult = null;
  private float[] leftValues;
  private float[] rightValues;
  
  public TestFinishedDialog(Context context, TestResult result)
  {
    super(context, R.style.TransparentHolo);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.dialog_test_finished);
    setCancelable(false);
    this.existingResult = result;
    findViewById(R.id.finished_save).setOnClickListener(this);
    findViewById(R.id.finished_cancel).setOnClickListener(this);
    View deleteView = findViewById(R.id.edit_delete);
    deleteView.setOnClickListener(this);
    deleteView.setVisibility(View.VISIBLE);
    this.commentInput = findViewById(R.id.finish_comment);
    // Prefilled with the stored comment, so saving without edits keeps it.
    this.commentInput.setText(result.getComment());
    ((TextView)findViewById(R.id.finish_title)).setText(R.string.test_edit_title);
  }
  
  public TestFinishedDialog(Context context, float[] leftValues, float[] rightValues)
  {
    super(context, R.style.TransparentHolo);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.dialog_test_finished);
    setCancelable(false);
    // The arrays are kept by reference and handed to onSaveNew unchanged.
    this.leftValues = leftValues;
    this.rightValues = rightValues;
    findViewById(R.id.finished_save).setOnClickListener(this);
    findViewById(R.id.finished_cancel).setOnClickListener(this);
    this.commentInput = findViewById(R.id.finish_comment);
  }
  
  public void onCancel() {}
  
  public void onSave(TestResult result) {}
  
  public void onSaveNew(String comment, float[] leftValues, float[] rightValues) {}
  
  public void onDelete(TestResult result) {}
  
  @Override
  public void onClick(View view)
  {
    switch (view.getId())
    {
    default: 
      return;
    case R.id.finished_save: 
      if (this.existingResult != null)
      {
        // The comment is written into the existing object before onSave, so the hook gets it
        // already updated; "  x " becomes "x" and a blank entry becomes "".
        this.existingResult.setComment(this.commentInput.getText().toString().trim());
        onSave(this.existingResult);
      }
      else
      {
        // In new mode the hook receives the comment and the raw arrays, and the result object is
        // built by the override.
        onSaveNew(this.commentInput.getText().toString().trim(), this.leftValues, this.rightValues);
      }
      break;
    case R.id.finished_cancel: 
      onCancel();
      break;
    case R.id.edit_delete: 
      // Deleting leaves the dialog open; without a stored result it acts as cancel.
      if (this.existingResult != null) {
        onDelete(this.existingResult);
        return;
      }
      onCancel();
      break;
    }
    dismiss();
  }
}
