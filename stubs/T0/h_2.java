/*
 * Stand-in for the ads SDK's banner size, which is not served here: the requested width in dp and
 * a banner height of 50 dp.
 */
package T0;

import android.content.Context;

public class h_2 {
  final int widthDp;
  final int heightDp = 50;

  private h_2(int widthDp) {
    this.widthDp = widthDp;
  }

  /** The banner size for the given width in dp. */
  public static h_2 a(Context context, int widthDp) {
    return new h_2(widthDp);
  }
}
