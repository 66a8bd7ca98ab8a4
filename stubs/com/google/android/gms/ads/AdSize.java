/*
 * Stand-in for the ads SDK's banner size, which is not served here: the requested width in dp and
 * a banner height of 50 dp.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {
  final int widthDp;
  final int heightDp = 50;

  private AdSize(int widthDp) {
    this.widthDp = widthDp;
  }

  /** The banner size for the given width in dp. */
  public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int widthDp) {
    return new AdSize(widthDp);
  }
}
