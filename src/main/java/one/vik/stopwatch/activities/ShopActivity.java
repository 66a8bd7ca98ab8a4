/*
 * Offers removing the ads. A paid purchase turns the ads off and returns RESULT_OK, so MainActivity
 * recreates without the banner; otherwise the screen says the purchase did not complete.
 */
package one.vik.stopwatch.activities;

import billing.Billing;

import data.AppPreferences;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import one.vik.stopwatch.R;

public class ShopActivity extends AppCompatActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_shop);

    TextView shopMessage = findViewById(R.id.shopMessage);
    findViewById(R.id.buyButton).setOnClickListener(view -> {
      if (Billing.purchase("remove_ads")) {
        AppPreferences.getInstance().setAdsEnabled(false);
        setResult(RESULT_OK);
        finish();
      }
      else {
        shopMessage.setText(R.string.shop_purchase_failed);
      }
    });
  }
}
