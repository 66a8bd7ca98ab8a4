/*
 * Stand-in for the ads SDK's banner view, which is not served here. Loading shows a plain grey
 * placeholder of the requested size with the word "Ad"; no network is reached. Pause disables the
 * view, resume enables it again and destroy hides it.
 */
package T0;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

public class i_2 extends TextView {
  private h_2 adSize;

  public i_2(Context context) {
    super(context);
  }

  public void setAdUnitId(String adUnitId) {
  }

  public void setAdSize(h_2 adSize) {
    this.adSize = adSize;
  }

  /** Loads the request: shows the placeholder banner. */
  public void b(g_2 request) {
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

  /** Destroy. */
  public void a() {
    setVisibility(GONE);
  }

  /** Pause. */
  public void c() {
    setEnabled(false);
  }

  /** Resume. */
  public void d() {
    setEnabled(true);
  }
}
