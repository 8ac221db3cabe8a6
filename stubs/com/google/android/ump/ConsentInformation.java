// Stand-in for the User Messaging Platform's ConsentInformation: no consent service is reached. The
// answer to the consent form is kept on the device, so it lasts across launches; until there is
// one, consent is REQUIRED, and ads may be requested only once the answer is "Consent".
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {
  public interface ConsentStatus { int REQUIRED = 2, OBTAINED = 3; }
  public interface PrivacyOptionsRequirementStatus { int NOT_REQUIRED = 1, REQUIRED = 2; }
  public interface OnConsentInfoUpdateSuccessListener { void onConsentInfoUpdateSuccess(); }
  public interface OnConsentInfoUpdateFailureListener { void onConsentInfoUpdateFailure(FormError error); }

  static final String CONSENT = "consent", DENIED = "denied";
  private final SharedPreferences prefs;

  ConsentInformation(Context context) {
    prefs = context.getSharedPreferences("ump_consent", Context.MODE_PRIVATE);
  }

  public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
      OnConsentInfoUpdateSuccessListener onSuccess, OnConsentInfoUpdateFailureListener onFailure) {
    // Never fails, and ignores the parameters.
    new Handler(Looper.getMainLooper()).post(onSuccess::onConsentInfoUpdateSuccess);
  }

  String answer() { return prefs.getString("answer", null); }

  void setAnswer(String answer) { prefs.edit().putString("answer", answer).apply(); }

  public int getConsentStatus() { return answer() == null ? ConsentStatus.REQUIRED : ConsentStatus.OBTAINED; }

  /**
   * The UMP SDK also allows ads once consent is obtained with any answer, or when consent is not
   * required; here only a Consent answer does.
   */
  public boolean canRequestAds() { return CONSENT.equals(answer()); }

  public int getPrivacyOptionsRequirementStatus() {
    return answer() == null ? PrivacyOptionsRequirementStatus.NOT_REQUIRED : PrivacyOptionsRequirementStatus.REQUIRED;
  }
}
