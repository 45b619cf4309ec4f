/*
 * Handles broadcasts from the rate-us prompt for the main activity. Cancel refreshes the side
 * menu. A rating or low rating clears RATE_US_CANCELED and refreshes the about-us item. For any
 * action, known or not, it then saves RATE_US_CLOSED as true and turns the activity's prompt off.
 */
package receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.shared.base.util.Prefs;

import com.rennenia.dallalin.activity.MainActivity;

public class RateUsReceiver
  extends BroadcastReceiver
{
  private final MainActivity activity;
  
  public RateUsReceiver(MainActivity activity)
  {
    this.activity = activity;
  }
  
  @Override
  public void onReceive(Context context, Intent intent)
  {
    if (intent == null) {
      return;
    }
    // Matches the action as a String; actions not listed fall to default and change only the two
    // settings below.
    switch (intent.getAction())
    {
    case "broadcast_rate_us_cancel_clicked": 
      activity.updateSideMenuItems();
      break;
    case "broadcast_rate_us_rated_clicked": 
    case "broadcast_rate_us_low_rate_clicked": 
      Prefs.getPreferences(activity).edit().putBoolean("RATE_US_CANCELED", false).apply();
      activity.updateAboutUsMenuItem();
      break;
    default: 
      break;
    }
    // Reached for every non-null intent, so the prompt is marked closed whatever the action was.
    Prefs.getPreferences(activity).edit().putBoolean("RATE_US_CLOSED", true).apply();
    activity.setDallaLinPromptEnabled(false);
  }
}
