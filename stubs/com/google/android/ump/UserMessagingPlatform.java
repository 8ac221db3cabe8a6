// Stand-in for the User Messaging Platform: its consent form is a plain dialog asking for ad
// consent, whose answer ConsentInformation keeps. No consent service is reached.
package com.google.android.ump;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

public class UserMessagingPlatform {
  public interface OnConsentFormDismissedListener { void onConsentFormDismissed(FormError error); }

  /**
   * Returns a new object on each call, where the SDK returns one shared instance; all of them read
   * the same stored answer.
   */
  public static ConsentInformation getConsentInformation(Context context) { return new ConsentInformation(context); }

  public static void loadAndShowConsentFormIfRequired(Activity activity, OnConsentFormDismissedListener listener) {
    if (getConsentInformation(activity).getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
      showPrivacyOptionsForm(activity, listener);
    } else {
      listener.onConsentFormDismissed(null);
    }
  }

  public static void showPrivacyOptionsForm(Activity activity, OnConsentFormDismissedListener listener) {
    ConsentInformation info = getConsentInformation(activity);
    new AlertDialog.Builder(activity)
        .setTitle("Ad consent")
        .setMessage("May ads be personalised for you? You can change this later under Ad privacy choices.")
        .setPositiveButton("Consent", (d, w) -> info.setAnswer(ConsentInformation.CONSENT))
        .setNegativeButton("Do not consent", (d, w) -> info.setAnswer(ConsentInformation.DENIED))
        .setOnDismissListener(d -> listener.onConsentFormDismissed(null))
        .show();
  }
}
