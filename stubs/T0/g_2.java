/*
 * Stand-in for the ads SDK's ad request, which is not served here. It carries nothing.
 */
package T0;

public class g_2 {
  /** The request's builder; k() builds it. */
  public static class a_2 {
    public g_2 k() {
      return new g_2();
    }
  }
}
