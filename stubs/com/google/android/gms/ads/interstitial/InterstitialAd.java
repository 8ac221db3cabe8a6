// Stand-in for the Google Mobile Ads SDK's InterstitialAd: every load succeeds, and show opens a plain
// full-screen test ad whose Close button dismisses it. No ad service is reached.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;

public class InterstitialAd {
  private FullScreenContentCallback callback;

  /**
   * The ad unit ID and the request are ignored.
   */
  public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
    new Handler(Looper.getMainLooper()).post(() -> callback.onAdLoaded(new InterstitialAd()));
  }

  public void setFullScreenContentCallback(FullScreenContentCallback callback) { this.callback = callback; }

  /**
   * Ignored here; the SDK uses it to show the ad in immersive mode.
   */
  public void setImmersiveMode(boolean immersive) {}

  public void show(Activity activity) {
    new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen)
        .setTitle("Test ad").setPositiveButton("Close", null)
        .setOnDismissListener(d -> { if (callback != null) callback.onAdDismissedFullScreenContent(); })
        .show();
  }
}
