/*
 * Runs AddMoneyActivity under Robolectric against the StubBackend from BackendTestBase, with
 * member 7 stored. The tests drive the form or a preset button, then check the gateway order, the
 * intent for PaymentWebViewActivity and the deposit record. They also check that the amount
 * controls stay disabled while a payment is pending and come back once the status check reports
 * success or failure. The remaining checks cover the messages shown for bad input, a missing
 * gateway config, a wrong token or a failed deposit.
 */
package com.app.clutchaura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import com.app.clutchaura.ui.activities.AddMoneyActivity;
import com.app.clutchaura.ui.activities.MyWalletActivity;
import com.app.clutchaura.ui.activities.PaymentWebViewActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backend.StubBackend;

@RunWith(RobolectricTestRunner.class)
public class AddMoneyActivityTest extends BackendTestBase {

    private AddMoneyActivity activity;

    private void open() throws InterruptedException {
        activity = Robolectric.buildActivity(AddMoneyActivity.class).setup().get();
        // Waiting for the min-addmoney request and then settling lets its answer of 20 arrive
        // before any test types an amount, so the minimum check uses the server's value.
        waitFor(5, () -> !backend.requests("/api/min-addmoney").isEmpty());
        settle();
    }

    private Intent waitForPaymentPage() throws InterruptedException {
        // A one-slot array lets the condition keep the intent. getNextStartedActivity removes it
        // from the queue, and a lambda can only store it through an effectively final reference.
        Intent[] started = new Intent[1];
        waitFor(10, () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    private void typeAndAdd(String amount) {
        ((EditText) activity.findViewById(R.id.editText_amount)).setText(amount);
        activity.findViewById(R.id.button_add_money).performClick();
    }

    private boolean buttonsEnabled() {
        int[] ids = {R.id.btn10, R.id.btn20, R.id.btn50, R.id.btn100, R.id.btn200, R.id.button_add_money};
        for (int id : ids) {
            if (!activity.findViewById(id).isEnabled()) return false;
        }
        return true;
    }

    @Test
    public void addMoneyThroughFormGateway() throws Exception {
        open();
        typeAndAdd("100");

        Intent page = waitForPaymentPage();
        assertEquals(PaymentWebViewActivity.class.getName(), page.getComponent().getClassName());
        assertFalse(buttonsEnabled());
        StubBackend.Order order = backend.orders().get(0);
        assertEquals("100", order.amount);
        assertEquals(order.paymentUrl, page.getStringExtra("payment_url"));
        // The redirect is the api string with its /api/ part swapped for /gateway/callback, which
        // is the callback URL that payment-config announces.
        assertEquals(activity.getString(R.string.api).replace("/api/", "/gateway/callback"),
                page.getStringExtra("redirect_url"));
        // remark1 carries the stored member id to the form gateway.
        assertTrue(backend.requests("/gateway/create-order").get(0).body.contains("remark1=7"));

        waitFor(5, () -> !backend.deposits().isEmpty());
        JSONObject deposit = backend.deposits().get(0);
        assertEquals("7", deposit.getString("member_id"));
        assertEquals(100, deposit.getInt("deposit_amount"));
        assertEquals(order.id, deposit.getString("bank_transection_no"));

        backend.markPaid(order.id);
        // The long wait covers the screen's status polling. The toast text is matched exactly as
        // the screen shows it.
        waitFor(15, () -> "Payment successful! Wallet update ho raha hai...".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(2, this::buttonsEnabled);
    }

    @Test
    public void zapUpiPresetButtonReportsFailure() throws Exception {
        // The zapupi provider type switches payment-config to the JSON dialect. A preset button
        // starts payment at once, with no press of the add button.
        backend.setProviderType("zapupi");
        open();
        Button fifty = activity.findViewById(R.id.btn50);
        fifty.performClick();

        waitForPaymentPage();
        assertTrue(fifty.isSelected());
        StubBackend.Order order = backend.orders().get(0);
        assertEquals("50", order.amount);
        assertEquals(1, backend.requests("/zapupi/create-order").size());

        backend.markFailed(order.id);
        waitFor(15, () -> "Payment failed or cancelled.".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(2, this::buttonsEnabled);
    }

    @Test
    public void checksBeforeAndDuringPayment() throws Exception {
        open();
        typeAndAdd("");
        assertEquals("Please enter or select an amount", ShadowToast.getTextOfLatestToast());
        typeAndAdd("abc");
        assertEquals("Invalid amount entered", ShadowToast.getTextOfLatestToast());
        typeAndAdd("5");
        assertEquals("Minimum amount should be 20", ShadowToast.getTextOfLatestToast());
        // All three local checks refuse before the gateway config is even fetched.
        assertTrue(backend.requests("/api/payment-config").isEmpty());

        backend.setAnnouncedToken("");
        typeAndAdd("100");
        waitFor(5, () -> "Payment gateway configured nahi hai. Thodi der baad try karein."
                .equals(ShadowToast.getTextOfLatestToast()));
        waitFor(2, this::buttonsEnabled);

        backend.setAnnouncedToken("wrong-token");
        typeAndAdd("100");
        waitFor(5, () -> "Invalid API token".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(2, this::buttonsEnabled);

        backend.setAnnouncedToken(StubBackend.GATEWAY_TOKEN);
        // With deposits failing, no order is created and no page starts, which shows the deposit
        // is recorded before the order is made.
        backend.failDeposits();
        typeAndAdd("100");
        waitFor(5, () -> "Deposit record nahi ho paaya, dobara try karein."
                .equals(ShadowToast.getTextOfLatestToast()));
        waitFor(2, this::buttonsEnabled);
        assertTrue(backend.orders().isEmpty());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void backOpensWallet() throws Exception {
        open();
        activity.findViewById(R.id.back_from_addcoin).performClick();
        assertEquals(MyWalletActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
