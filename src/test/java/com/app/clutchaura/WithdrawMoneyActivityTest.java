/*
 * Runs WithdrawMoneyActivity against the stub, which offers three UPI amounts and two redeem-code
 * amounts. The tests check that withdrawing needs both a picked amount and a filled field, and
 * what request is sent. They also check that success clears the field and the pick and that the
 * redeem tab asks for an email. The last test covers how refusals, an empty list and a dead server
 * show up.
 */
package com.app.clutchaura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.app.clutchaura.ui.activities.MyWalletActivity;
import com.app.clutchaura.ui.activities.WithdrawMoneyActivity;
import com.app.clutchaura.utils.UserLocalStore;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import backend.StubBackend;

/**
 * The fixed size keeps every amount row attached, so getChildCount and getChildAt see all of them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class WithdrawMoneyActivityTest extends BackendTestBase {

    private WithdrawMoneyActivity activity;
    private RecyclerView amounts;
    private EditText field;
    private Button withdraw;

    private void open(int rows) throws InterruptedException {
        activity = Robolectric.buildActivity(WithdrawMoneyActivity.class).setup().get();
        amounts = activity.findViewById(R.id.withdraw_amount_rv);
        field = activity.findViewById(R.id.paytm_number);
        withdraw = activity.findViewById(R.id.withdraw_btn);
        waitFor(5, () -> amounts.getChildCount() == rows);
    }

    private void selectTab(int position, String method) throws InterruptedException {
        ((TabLayout) activity.findViewById(R.id.withdraw_method_tabs)).getTabAt(position).select();
        // The raw query must be exactly method=<name>, so this waits for the fetch that the tab
        // switch triggers.
        waitFor(5, () -> backend.requests("/api/withdraw_amount").stream()
                .anyMatch(r -> r.query.equals("method=" + method)));
    }

    @Test
    public void withdrawToUpi() throws Exception {
        open(3);
        assertFalse(withdraw.isEnabled());
        View row = amounts.getChildAt(1);
        row.performClick();
        assertFalse(withdraw.isEnabled());
        // Spaces around the number still enable the button. The request below shows they are
        // trimmed before sending.
        field.setText(" 9876543210 ");
        assertTrue(withdraw.isEnabled());

        withdraw.performClick();
        waitFor(5, () -> "Withdraw request submitted".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject request = backend.withdrawals().get(0);
        // The amount sent is the row's points, not its display value: row 1 of the UPI list costs
        // 500 points.
        assertEquals("500", request.getString("amount"));
        assertEquals("9876543210", request.getString("pyatmnumber"));
        assertEquals("UPI", request.getString("withdraw_method"));
        assertEquals("7", request.getString("member_id"));

        assertEquals("", field.getText().toString());
        assertFalse(withdraw.isEnabled());
        waitFor(2, () -> !amounts.getChildAt(1).isSelected());
        field.setText("9876543210");
        assertFalse("the pick was cleared", withdraw.isEnabled());

        List<StubBackend.Request> sent = new ArrayList<>(backend.requests("/api/withdraw_amount"));
        sent.addAll(backend.requests("/api/withdraw"));
        // Every amount fetch and the withdraw call carry the stored member token as a Bearer
        // header, plus the language code, which is "en" when no language has been chosen.
        for (StubBackend.Request r : sent) {
            assertEquals("Bearer member-token", r.headers.getFirst("Authorization"));
            assertEquals("en", r.headers.getFirst("x-localization"));
        }
    }

    @Test
    public void redeemCodeByEmail() throws Exception {
        open(3);
        amounts.getChildAt(0).performClick();
        field.setText("9876543210");
        selectTab(1, "redeem_code");
        // The redeem list has two rows, and waiting on that count makes sure the old UPI rows are
        // gone.
        waitFor(5, () -> amounts.getChildCount() == 2);

        assertEquals("", field.getText().toString());
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, field.getInputType());
        assertEquals("Enter Email ID", ((TextInputLayout) activity.findViewById(R.id.numbertil)).getHint().toString());
        field.setText("player@example.com");
        assertFalse("the pick was cleared", withdraw.isEnabled());

        amounts.getChildAt(1).performClick();
        field.setText("player-at-example.com");
        withdraw.performClick();
        // The email check is local: the toast shows at once, and after settling no withdraw
        // request has reached the server.
        assertEquals("Please enter a valid email address", ShadowToast.getTextOfLatestToast());
        settle();
        assertTrue(backend.requests("/api/withdraw").isEmpty());

        field.setText("player@example.com");
        withdraw.performClick();
        waitFor(5, () -> !backend.withdrawals().isEmpty());
        JSONObject request = backend.withdrawals().get(0);
        assertEquals("Redeem Code", request.getString("withdraw_method"));
        assertEquals("600", request.getString("amount"));
        assertEquals("player@example.com", request.getString("pyatmnumber"));
    }

    @Test
    public void refusalsAndFailures() throws Exception {
        // Clearing the stored member leaves member_id empty, so the server refuses. Unlike after a
        // success, the field and the button are kept for another try.
        RuntimeEnvironment.getApplication().getSharedPreferences(UserLocalStore.SP_NAME, Context.MODE_PRIVATE).edit().clear().commit();
        open(3);
        amounts.getChildAt(0).performClick();
        field.setText("9876543210");
        withdraw.performClick();
        waitFor(5, () -> "Member id is required".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("9876543210", field.getText().toString());
        assertTrue(withdraw.isEnabled());
        assertTrue(backend.withdrawals().isEmpty());

        backend.removeWithdrawAmounts("redeem_code");
        selectTab(1, "redeem_code");
        // An empty list from the server shows the no-amount view and hides the list.
        waitFor(5, () -> activity.findViewById(R.id.no_amount_found).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, amounts.getVisibility());

        // With the server stopped, the UPI fetch fails and the screen shows its generic error.
        backend.stop();
        ((TabLayout) activity.findViewById(R.id.withdraw_method_tabs)).getTabAt(0).select();
        waitFor(5, () -> "Something went wrong. Please try again.".equals(ShadowToast.getTextOfLatestToast()));

        activity.findViewById(R.id.backfromwithdrawmoney).performClick();
        Intent wallet = shadowOf(activity).getNextStartedActivity();
        assertEquals(MyWalletActivity.class.getName(), wallet.getComponent().getClassName());
        // Back returns to the wallet with an extra N holding "2".
        assertEquals("2", wallet.getStringExtra("N"));
    }
}
