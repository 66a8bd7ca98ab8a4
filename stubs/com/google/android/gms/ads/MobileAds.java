/*
 * Stand-in for the ads SDK's entry point, which is not served here. Initialising reaches no
 * network and does nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
  public static void initialize(Context context) {
  }
}
