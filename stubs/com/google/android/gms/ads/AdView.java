/*
 * Stand-in for the ads SDK's banner view, which is not served here. Loading shows a plain grey
 * placeholder of the requested size with the word "Ad"; no network is reached. Pause disables the
 * view, resume enables it again and destroy hides it.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

public class AdView extends TextView {
  private AdSize adSize;

  public AdView(Context context) {
    super(context);
  }

  public void setAdUnitId(String adUnitId) {
  }

  public void setAdSize(AdSize adSize) {
    this.adSize = adSize;
  }

  /** Shows the placeholder banner. */
  public void loadAd(AdRequest request) {
    float density = getResources().getDisplayMetrics().density;
    ViewGroup.LayoutParams params = getLayoutParams();
    params.width = (int) (adSize.widthDp * density);
    params.height = (int) (adSize.heightDp * density);
    setLayoutParams(params);
    setBackgroundColor(Color.LTGRAY);
    setTextColor(Color.BLACK);
    setGravity(Gravity.CENTER);
    setText("Ad");
  }

  public void destroy() {
    setVisibility(GONE);
  }

  public void pause() {
    setEnabled(false);
  }

  public void resume() {
    setEnabled(true);
  }
}
