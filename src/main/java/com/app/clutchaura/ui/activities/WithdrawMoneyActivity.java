/*
 * Lets the user withdraw points either to a UPI payment number or as a redeem code sent to an
 * email address. Two pieces of state drive the screen: currentMethod, set by the tab bar, and
 * selectedAmount, set when an amount row is tapped. Switching tabs resets both inputs, adjusts the
 * input field and refetches the amounts for that method. The text watcher and the amount callback
 * both call updateWithdrawButtonState, so the button is enabled only when an amount is chosen and
 * the field is not blank. submitWithdrawRequest validates again and POSTs the withdrawal, clearing
 * the inputs when the server reports success.
 */
package com.app.clutchaura.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.app.clutchaura.R;
import com.app.clutchaura.models.CurrentUser;
import com.app.clutchaura.models.WithdrawAmountData;
import com.app.clutchaura.ui.adapters.WithdrawAmountAdapter;
import com.app.clutchaura.utils.LoadingDialog;
import com.app.clutchaura.utils.LocaleHelper;
import com.app.clutchaura.utils.UserLocalStore;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WithdrawMoneyActivity extends AppCompatActivity {

    RequestQueue mQueue;

    Context context;
    Resources resources;
    UserLocalStore userLocalStore;
    LoadingDialog loadingDialog;

    TabLayout methodTabs;
    TextInputLayout numberTil;
    EditText paytmNumberEt;
    RecyclerView withdrawAmountRv;
    TextView noAmountFound;
    Button withdrawBtn;

    WithdrawAmountAdapter adapter;
    List<WithdrawAmountData> amountList = new ArrayList<>();

    // Store the currently selected withdraw method: "upi" or "redeem_code"
    String currentMethod = "upi";

    // Store the points of the currently selected amount for submit
    String selectedAmount = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdraw_money);

        context = LocaleHelper.setLocale(WithdrawMoneyActivity.this);
        resources = context.getResources();

        loadingDialog = new LoadingDialog(WithdrawMoneyActivity.this);
        loadingDialog.show();

        userLocalStore = new UserLocalStore(getApplicationContext());

        methodTabs = findViewById(R.id.withdraw_method_tabs);
        numberTil = findViewById(R.id.numbertil);
        paytmNumberEt = findViewById(R.id.paytm_number);
        withdrawAmountRv = findViewById(R.id.withdraw_amount_rv);
        noAmountFound = findViewById(R.id.no_amount_found);
        withdrawBtn = findViewById(R.id.withdraw_btn);

        // Back navigates by starting the wallet screen with extra N set to "2", instead of calling
        // onBackPressed.
        findViewById(R.id.backfromwithdrawmoney).setOnClickListener(view -> {
            Intent i = new Intent(getApplicationContext(), MyWalletActivity.class);
            i.putExtra("N", "2");
            startActivity(i);
        });

        withdrawAmountRv.setLayoutManager(new LinearLayoutManager(WithdrawMoneyActivity.this));
        adapter = new WithdrawAmountAdapter(WithdrawMoneyActivity.this, amountList, amountData -> {
            // The tapped row's points string, not its value, becomes selectedAmount and is later
            // sent as the amount parameter.
            selectedAmount = amountData.getPoints();
            updateWithdrawButtonState();
        });
        withdrawAmountRv.setAdapter(adapter);

        mQueue = Volley.newRequestQueue(WithdrawMoneyActivity.this);
        mQueue.getCache().clear();

        // Disabled at start because selectedAmount stays empty until a row is tapped.
        withdrawBtn.setEnabled(false);
        withdrawBtn.setBackgroundColor(getResources().getColor(R.color.newdisablegreen));

        // Sets the hint, input type and button label for the default method "upi" before any tab
        // is switched.
        applyFieldForCurrentMethod();

        paytmNumberEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Re-evaluated on every edit, including the setText("") calls made on a tab switch
                // and after a successful submit.
                updateWithdrawButtonState();
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });

        // Tab 0 = UPI / Paytm, Tab 1 = Redeem Code
        methodTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Amounts are fetched per method, so the previous selection and entered value are
                // dropped before the new list loads; any position other than 0 maps to
                // "redeem_code".
                selectedAmount = "";
                paytmNumberEt.setText("");
                currentMethod = (tab.getPosition() == 0) ? "upi" : "redeem_code";
                applyFieldForCurrentMethod();
                updateWithdrawButtonState();
                fetchWithdrawAmounts();
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}
            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
        });

        fetchWithdrawAmounts();

        withdrawBtn.setOnClickListener(view -> submitWithdrawRequest());
    }

    /**
     * The field is always made visible. The "upi" method takes plain text, while any other method
     * gets an email keyboard and a relabelled button.
     */
    private void applyFieldForCurrentMethod() {
        numberTil.setVisibility(View.VISIBLE);
        if (TextUtils.equals(currentMethod, "upi")) {
            numberTil.setHint("Enter UPI / Paytm Number");
            paytmNumberEt.setInputType(InputType.TYPE_CLASS_TEXT);
            withdrawBtn.setText(resources.getString(R.string.withdraw_money));
        } else {
            numberTil.setHint("Enter Email ID");
            paytmNumberEt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            withdrawBtn.setText("Get Redeem Code");
        }
    }

    /**
     * The button is enabled only when an amount is selected and the trimmed field is non-empty.
     * For example, selectedAmount "50" with the text "   " trims to empty and leaves it disabled.
     * Email format is not checked here; submitWithdrawRequest checks it.
     */
    private void updateWithdrawButtonState() {
        boolean amountSelected = !TextUtils.isEmpty(selectedAmount);
        String enteredValue = paytmNumberEt.getText().toString().trim();
        boolean fieldFilled = !TextUtils.isEmpty(enteredValue);

        boolean enabled = amountSelected && fieldFilled;
        withdrawBtn.setEnabled(enabled);
        withdrawBtn.setBackgroundColor(getResources().getColor(enabled ? R.color.newgreen : R.color.newdisablegreen));
    }

    // Loads the withdraw amounts for the current method.
    private void fetchWithdrawAmounts() {
        // Shown on every fetch, including each tab switch, and dismissed in both callbacks.
        loadingDialog.show();

        // The method goes in the query string, for example <api>withdraw_amount?method=redeem_code
        // for tab 1.
        String url = resources.getString(R.string.api) + "withdraw_amount?method=" + currentMethod;

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.GET,
                url,
                null,
                response -> {
                    loadingDialog.dismiss();
                    try {
                        // Cleared in place before parsing. If an entry lacks a key, the loop stops
                        // with the earlier rows kept, and the visibility toggle below is skipped.
                        amountList.clear();
                        JSONArray amountArray = response.getJSONArray("withdraw_amount");
                        for (int i = 0; i < amountArray.length(); i++) {
                            JSONObject obj = amountArray.getJSONObject(i);
                            amountList.add(new WithdrawAmountData(
                                    obj.getString("withdraw_amount_id"),
                                    obj.getString("withdraw_amount_points"),
                                    obj.getString("withdraw_amount_value")
                            ));
                        }
                        // An empty array swaps the list for the no-amount message.
                        if (amountList.isEmpty()) {
                            withdrawAmountRv.setVisibility(View.GONE);
                            noAmountFound.setVisibility(View.VISIBLE);
                        } else {
                            withdrawAmountRv.setVisibility(View.VISIBLE);
                            noAmountFound.setVisibility(View.GONE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Notified even after a parse failure, so the list shows whatever was cleared
                    // or partly filled.
                    adapter.notifyDataSetChanged();
                },
                error -> {
                    loadingDialog.dismiss();
                    // Network and HTTP errors are reported to the user, whereas parse failures
                    // only log.
                    Toast.makeText(getApplicationContext(),
                            "Something went wrong. Please try again.",
                            Toast.LENGTH_SHORT).show();
                }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                CurrentUser user = userLocalStore.getLoggedInUser();
                String token = "Bearer " + user.getToken();
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", token);
                headers.put("x-localization", LocaleHelper.getPersist(context));
                return headers;
            }
        };

        jsonObjectRequest.setShouldCache(false);
        mQueue.add(jsonObjectRequest);
    }

    // Submits the chosen withdraw amount + user entered value + chosen method.
    private void submitWithdrawRequest() {
        // Checks run in the order field, email format, amount, and the first failure shows a toast
        // and stops. The button gate already covers the field and the amount, but the email format
        // is checked only here.
        String enteredValue = paytmNumberEt.getText().toString().trim();
        if (TextUtils.isEmpty(enteredValue)) {
            String msg = TextUtils.equals(currentMethod, "upi")
                    ? "Please enter your UPI / Paytm number"
                    : "Please enter your email ID";
            Toast.makeText(WithdrawMoneyActivity.this, msg, Toast.LENGTH_SHORT).show();
            return;
        }

        if (TextUtils.equals(currentMethod, "redeem_code")) {
            if (!Patterns.EMAIL_ADDRESS.matcher(enteredValue).matches()) {
                Toast.makeText(WithdrawMoneyActivity.this, "Please enter a valid email address",
                        Toast.LENGTH_SHORT).show();
                return;
            }
        }

        if (TextUtils.isEmpty(selectedAmount)) {
            Toast.makeText(WithdrawMoneyActivity.this, "Please select a withdraw amount",
                    Toast.LENGTH_SHORT).show();
            return;
        }

        loadingDialog.show();
        // A new queue is created on each submit; the one it replaces is stopped first.
        mQueue.stop();
        mQueue = Volley.newRequestQueue(WithdrawMoneyActivity.this);
        mQueue.getCache().clear();

        CurrentUser user = userLocalStore.getLoggedInUser();
        String url = resources.getString(R.string.api) + "withdraw";

        HashMap<String, String> params = new HashMap<>();
        // The body sends amount as the points string and the entered number or email under
        // pyatmnumber for both methods; the method is sent in display form, so "upi" becomes "UPI"
        // and anything else becomes "Redeem Code".
        params.put("submit", "withdraw");
        params.put("amount", selectedAmount);
        params.put("pyatmnumber", enteredValue);
        params.put("withdraw_method", TextUtils.equals(currentMethod, "upi") ? "UPI" : "Redeem Code");
        // member_id comes from the stored user read at submit time, while the token in getHeaders
        // is read again when Volley sends the request.
        params.put("member_id", user.getMemberid());

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,
                url,
                new JSONObject(params),
                response -> {
                    loadingDialog.dismiss();
                    try {
                        // Both status and message must be present, or the JSONException skips the
                        // toast. getString coerces a boolean true to "true", so either a string or
                        // a boolean status matches below.
                        String status = response.getString("status");
                        String message = response.getString("message");
                        Toast.makeText(WithdrawMoneyActivity.this, message, Toast.LENGTH_LONG).show();
                        // Only on success are the field, the selection and the adapter's highlight
                        // reset, which leaves the button disabled; on a failed status the inputs
                        // stay for a retry.
                        if (TextUtils.equals(status, "true")) {
                            paytmNumberEt.setText("");
                            selectedAmount = "";
                            adapter.clearSelection();
                            updateWithdrawButtonState();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                },
                error -> {
                    // A network or HTTP failure leaves all inputs in place so the user can
                    // resubmit.
                    loadingDialog.dismiss();
                    Toast.makeText(WithdrawMoneyActivity.this,
                            "Something went wrong. Please try again.",
                            Toast.LENGTH_SHORT).show();
                }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                CurrentUser user = userLocalStore.getLoggedInUser();
                String token = "Bearer " + user.getToken();
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", token);
                headers.put("x-localization", LocaleHelper.getPersist(context));
                return headers;
            }
        };

        jsonObjectRequest.setShouldCache(false);
        mQueue.add(jsonObjectRequest);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops whichever queue is current, which after a submit is the one created there.
        mQueue.stop();
    }
}
