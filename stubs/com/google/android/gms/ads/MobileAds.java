// Stand-in for the Google Mobile Ads SDK's MobileAds: initialization completes at once, on the main thread.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class MobileAds {
  public interface OnInitializationCompleteListener { void onInitializationComplete(Object status); }

  public static void initialize(Context context, OnInitializationCompleteListener listener) {
    // The status passed is null, where the SDK passes an InitializationStatus.
    new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(null));
  }
}
