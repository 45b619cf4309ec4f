package dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.eHealthTools.dallalin.R;

/**
 * Shown when no headphones are found; the flags pick the message and the Bluetooth option.
 */
public class NoHeadphonesDialog
  extends Dialog
  implements View.OnClickListener
{
  public NoHeadphonesDialog(Context paramContext, boolean paramBoolean1, boolean paramBoolean2)
  {
    super(paramContext, R.style.TransparentHolo);
    requestWindowFeature(1);
    setContentView(R.layout.dialog_noheadphones);
    setCancelable(false);
    TextView localCloseView = (TextView)findViewById(R.id.info_close);
    // The second flag shows the Bluetooth button and relabels the close button; the first flag
    // picks the unplugged variant of the message.
    if (paramBoolean2)
    {
      TextView localTextView;
      int i;
      if (paramBoolean1)
      {
        localTextView = (TextView)findViewById(R.id.message);
        i = R.string.noheadphones_unplugged_msg_bluetooth;
      }
      else
      {
        localTextView = (TextView)findViewById(R.id.message);
        i = R.string.noheadphones_message_bluetooth;
      }
      localTextView.setText(i);
      View localBluetoothView = findViewById(R.id.info_bluetooth);
      localBluetoothView.setOnClickListener(this);
      localBluetoothView.setVisibility(0);
      localCloseView.setText(R.string.demo_test_short);
    }
    else if (paramBoolean1)
    {
      ((TextView)findViewById(R.id.message)).setText(R.string.noheadphones_unplugged_msg);
    }
    localCloseView.setOnClickListener(this);
    findViewById(R.id.info_cancel).setOnClickListener(this);
  }
  
  @Override
  public void onBackPressed()
  {
    // The dialog is not cancelable, so dismiss is called here so that back still closes it.
    super.onBackPressed();
    dismiss();
  }
  
  public void onBluetoothClicked()
  {
    dismiss();
  }
  
  public void onCancelClicked()
  {
    dismiss();
  }
  
  /**
   * Runs after every click, including views that match none of the ids.
   */
  public void onClickDone() {}
  
  public void onCloseClicked()
  {
    dismiss();
  }
  
  @Override
  public void onClick(View paramView)
  {
    if (paramView.getId() == R.id.info_cancel) {
      onCancelClicked();
    } else if (paramView.getId() == R.id.info_close) {
      onCloseClicked();
    } else if (paramView.getId() == R.id.info_bluetooth) {
      onBluetoothClicked();
    }
    onClickDone();
  }
}
