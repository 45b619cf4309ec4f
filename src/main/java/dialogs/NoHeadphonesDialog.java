/*
 * Tells the user that no headphones are available, in one of several message variants. The variant
 * depends on whether they were just unplugged and whether a Bluetooth option is offered. Cancel,
 * close and Bluetooth each call an overridable hook that dismisses by default. onClickDone runs
 * after every click.
 */
package dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.eHealthTools.dallalin.R;

public class NoHeadphonesDialog
  extends Dialog
  implements View.OnClickListener
{
  public NoHeadphonesDialog(Context context, boolean unplugged, boolean offerBluetooth)
  {
    super(context, R.style.TransparentHolo);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.dialog_noheadphones);
    setCancelable(false);
    TextView closeView = findViewById(R.id.info_close);
    // With offerBluetooth, the Bluetooth button is shown and the close button is relabelled;
    // without it, an unplugged state swaps the message, and otherwise the layout's own message
    // stays.
    if (offerBluetooth)
    {
      TextView messageView;
      int messageId;
      if (unplugged)
      {
        messageView = findViewById(R.id.message);
        messageId = R.string.noheadphones_unplugged_msg_bluetooth;
      }
      else
      {
        messageView = findViewById(R.id.message);
        messageId = R.string.noheadphones_message_bluetooth;
      }
      messageView.setText(messageId);
      View bluetoothView = findViewById(R.id.info_bluetooth);
      bluetoothView.setOnClickListener(this);
      bluetoothView.setVisibility(View.VISIBLE);
      // The close button is relabelled with the demo_test_short string only in the Bluetooth
      // variant.
      closeView.setText(R.string.demo_test_short);
    }
    else if (unplugged)
    {
      ((TextView)findViewById(R.id.message)).setText(R.string.noheadphones_unplugged_msg);
    }
    closeView.setOnClickListener(this);
    findViewById(R.id.info_cancel).setOnClickListener(this);
  }
  
  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
    // The dialog is not cancelable, so the super call does not close it; this dismiss does.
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
  
  public void onClickDone() {}
  
  public void onCloseClicked()
  {
    dismiss();
  }
  
  @Override
  public void onClick(View view)
  {
    if (view.getId() == R.id.info_cancel) {
      onCancelClicked();
    } else if (view.getId() == R.id.info_close) {
      onCloseClicked();
    } else if (view.getId() == R.id.info_bluetooth) {
      onBluetoothClicked();
    }
    // Runs for any click, including views that matched none of the branches.
    onClickDone();
  }
}
