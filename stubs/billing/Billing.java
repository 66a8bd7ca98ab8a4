/*
 * Stand-in for the app store's billing service, which is not served here. It reaches no store and
 * every purchase answers unpaid; only test code switches it to paid.
 */
package billing;

public class Billing {
  private static boolean paid = false;

  /** Buys the product; true when the store answers paid. */
  public static boolean purchase(String productId) {
    return paid;
  }
}
