/*
 * Loads the payment URL from the intent in a WebView with JavaScript enabled, then watches each
 * page as it starts loading. The first page whose URL begins with the redirect URL ends the screen
 * with RESULT_OK.
 */
package com.app.clutchaura.ui.activities;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.app.clutchaura.R;

/**
 * Shows the gateway's payment page. Reaching the redirect URL ends the page with RESULT_OK; the
 * payment's outcome is read by AddMoneyActivity's status polling.
 */
public class PaymentWebViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_webview);

        String paymentUrl = getIntent().getStringExtra("payment_url");
        String redirectUrl = getIntent().getStringExtra("redirect_url");

        // Closing through the back control sets no result, so the caller gets Android's default
        // RESULT_CANCELED.
        findViewById(R.id.backfromwebview).setOnClickListener(v -> finish());

        WebView webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The match is by prefix, so a callback carrying a query such as ?order=A1 still
                // counts. With no redirect extra, the page never ends itself.
                if (redirectUrl != null && url.startsWith(redirectUrl)) {
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });
        webView.loadUrl(paymentUrl);
    }
}
