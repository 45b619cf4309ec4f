/*
 * Shows help with a video link and, when results exist, a history entry. Close, cancel, OK and
 * history all go to onButtonClicked with the view id; by default it only dismisses, and subclasses
 * can override it. A "do not show again" toggle appears only while its preference is still false,
 * and each tap flips the saved value. If setActivity was called, one back press shows a toast and
 * a second press within two seconds finishes that activity.
 */
package dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import com.eHealthTools.dallalin.R;

import app.shared.base.util.Prefs;

import data.ResultStore;

public class HelpDialog
  extends Dialog
  implements View.OnClickListener
{
  private Activity activity;
  private long lastBackPress;
  
  public HelpDialog(Context context)
  {
    super(context, R.style.TransparentHolo);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.dialog_help);
    setCancelable(false);
    findViewById(R.id.help_close).setOnClickListener(this);
    findViewById(R.id.help_cancel).setOnClickListener(this);
    findViewById(R.id.help_ok).setOnClickListener(this);
    // Opens the video page with an implicit VIEW intent started from the dialog's context.
    findViewById(R.id.yt_ico).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=-auBSsALlIg"));
        HelpDialog.this.getContext().startActivity(intent);
      }
    });
    // The store is queried once here, so the history entry reflects results that existed when the
    // dialog was built.
    if (ResultStore.getInstance(context).hasResults())
    {
      View historyView = findViewById(R.id.help_history);
      historyView.setOnClickListener(this);
      historyView.setVisibility(View.VISIBLE);
    }
    // Once the box has been ticked and saved, later dialogs do not show the toggle, so it cannot
    // be unticked from here.
    if (!Prefs.getPreferences(getContext()).getBoolean("Dont_show_again_help_dialog", false)) {
      setupToggle();
    }
  }
  
  private void updateToggle(boolean checked)
  {
    // Uses the same icon and tint choice as setupToggle, then saves the new state with apply(),
    // which writes asynchronously.
    ImageView toggleView = findViewById(R.id.donotshowagain_toggle);
    int i;
    if (checked) {
      i = R.drawable.ic_check_box_black_24dp;
    } else {
      i = R.drawable.ic_check_box_outline_blank_black_24dp;
    }
    toggleView.setImageResource(i);
    if (checked) {
      i = getContext().getResources().getColor(R.color.colorPrimary);
    } else {
      // The fixed colour constant is the tint for the unchecked state.
      i = 0xff555555;
    }
    toggleView.setColorFilter(i);
    Prefs.getPreferences(getContext()).edit().putBoolean("Dont_show_again_help_dialog", checked).apply();
  }
  
  private void setupToggle()
  {
    final ImageView toggleView = findViewById(R.id.donotshowagain_toggle);
    boolean checked = Prefs.getPreferences(getContext()).getBoolean("Dont_show_again_help_dialog", false);
    int j;
    if (checked) {
      j = R.drawable.ic_check_box_black_24dp;
    } else {
      j = R.drawable.ic_check_box_outline_blank_black_24dp;
    }
    toggleView.setImageResource(j);
    int i;
    if (checked) {
      i = getContext().getResources().getColor(R.color.colorPrimary);
    } else {
      i = 0xff555555;
    }
    toggleView.setColorFilter(i);
    toggleView.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        // The current state is read from preferences rather than a field, so each tap flips
        // whatever value was last saved.
        HelpDialog.this.updateToggle(!Prefs.getPreferences(HelpDialog.this.getContext()).getBoolean("Dont_show_again_help_dialog", false));
      }
    });
    findViewById(R.id.donotshowagain_text).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        // Tapping the label does the same as tapping the icon.
        HelpDialog.this.updateToggle(!Prefs.getPreferences(HelpDialog.this.getContext()).getBoolean("Dont_show_again_help_dialog", false));
      }
    });
    // The toggle row is made visible only after its listeners are attached.
    findViewById(R.id.donotshowagain_layout).setVisibility(View.VISIBLE);
  }
  
  @Override
  public void onBackPressed()
  {
    // The dialog is not cancelable, so the super call does not close it; the code below decides
    // what happens.
    super.onBackPressed();
    if (this.activity != null) {
      // A second back press within two seconds closes the activity.
      if (System.currentTimeMillis() - this.lastBackPress < 2000L)
      {
        dismiss();
        this.activity.finish();
      }
      else
      {
        // The first press only records the time; presses at 0 and 1500 ms finish the activity,
        // while presses at 0 and 2500 ms just restart the window.
        this.lastBackPress = System.currentTimeMillis();
        Toast.makeText(getContext(), R.string.back_press_again, Toast.LENGTH_SHORT).show();
      }
    }
  }
  
  /**
   * The default ignores the id, so every button, history included, only closes the dialog.
   */
  public void onButtonClicked(int id)
  {
    dismiss();
  }
  
  @Override
  public void onClick(View view)
  {
    onButtonClicked(view.getId());
  }
  
  /**
   * Without this call, activity stays null and back presses do nothing beyond the super call.
   */
  public void setActivity(Activity activity)
  {
    this.activity = activity;
  }
}
