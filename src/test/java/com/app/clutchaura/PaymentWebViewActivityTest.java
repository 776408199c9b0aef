/*
 * Checks PaymentWebViewActivity's redirect rule by calling its WebViewClient directly.
 * Robolectric's WebView loads no pages and only records the URL it was asked to load.
 */
package com.app.clutchaura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.app.clutchaura.ui.activities.PaymentWebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PaymentWebViewActivityTest {

    @Test
    public void finishesWithOkOnlyAtTheRedirectUrl() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PaymentWebViewActivity.class)
                .putExtra("payment_url", "http://localhost:8080/pay/A1")
                .putExtra("redirect_url", "http://localhost:8080/gateway/callback");
        PaymentWebViewActivity activity = Robolectric.buildActivity(PaymentWebViewActivity.class, intent).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        // Shows the payment_url extra was loaded as given, with JavaScript turned on.
        assertEquals("http://localhost:8080/pay/A1", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());

        // A page under the payment URL doesn't start with the redirect, so the screen stays open.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, "http://localhost:8080/pay/A1/confirm", null);
        assertFalse(activity.isFinishing());

        // The callback with a query still matches by prefix and finishes the screen with
        // RESULT_OK.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, "http://localhost:8080/gateway/callback?order=A1", null);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
