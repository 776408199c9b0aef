/*
 * Runs the wallet top-up screen: the user picks or types an amount, the activity checks it against
 * a server minimum, loads the active payment gateway settings from the backend, records a pending
 * deposit, and then asks the gateway for a payment page. The page opens in PaymentWebViewActivity
 * while a background thread polls the gateway's status endpoint every five seconds. A final status
 * triggers a backend notification and a toast. Volley carries the config, minimum and deposit
 * requests, with callbacks on the main thread. OkHttp carries the gateway and webhook requests on
 * worker threads. The volatile isPaymentInProgress and isPollingActive flags link these threads.
 */
package com.app.clutchaura.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.app.clutchaura.R;
import com.app.clutchaura.models.CurrentUser;
import com.app.clutchaura.utils.UserLocalStore;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class AddMoneyActivity extends AppCompatActivity {

    /**
     * Log tag shared by every log line here, so one logcat filter shows the whole payment flow.
     */
    private static final String TAG = "PaymentDebug";

    /**
     * Target of notifyOwnWebhook, which posts the order_id here after the gateway reports a final
     * status.
     */
    private static final String OWN_WEBHOOK_URL = "https://backend.example/payment-callback.php";
    private EditText editTextAmount;
    /**
     * The five preset buttons share one listener and are enabled and disabled together with
     * buttonAddMoney while a payment is running.
     */
    private Button buttonAddMoney, btn10, btn20, btn50, btn100, btn200;

    /**
     * One Volley queue serves payment-config, min-addmoney and deposit requests, and onDestroy
     * stops it.
     */
    private RequestQueue mQueue;
    /**
     * Logged-in member whose id goes into the deposit record and the gateway remark; createOrder
     * reloads it before each order.
     */
    private CurrentUser user;
    /**
     * Minimum top-up exactly as the server sent it; it stays null until fetchMinAddMoney succeeds
     * and is parsed to an int only inside initiatePayment.
     */
    private String minAmount;

    /**
     * Used for the create-order call (async enqueue) and for the status and webhook calls
     * (blocking execute on the poll thread).
     */
    private OkHttpClient httpClient;
    /**
     * Volatile because the poll thread reads it in its loop condition while the UI thread
     * (onDestroy) may clear it; clearing it ends polling at the next loop check.
     */
    private volatile boolean isPollingActive = false;
    /**
     * Payment lock: set on the UI thread in initiatePayment and cleared only through
     * releasePaymentLock, so a second tap is refused while an order is in flight or being polled.
     */
    private volatile boolean isPaymentInProgress = false;

    /**
     * Request code passed with the WebView launch in openPaymentBrowser.
     */
    private static final int PAYMENT_WEBVIEW_REQUEST = 1001;

    // Order currently being polled
    private String currentOrderId;
    /**
     * Amount of the order being polled, stored together with currentOrderId when polling starts.
     */
    private int currentAmount;

    /**
     * Payment gateway keys + endpoints, jo backend ke payment-config se aate hain.
     */
    private static class GatewayConfig {
        String name;             // gateway_name, default "UPI"
        String token;            // api_token
        /**
         * POST target for creating an order; fetchGatewayConfig rejects the config if it is empty.
         */
        String createOrderUrl;
        /**
         * POST target for every status poll; it is also required to be non-empty.
         */
        String checkStatusUrl;
        /**
         * Becomes the success, failed and timeout URL sent to the gateway and the redirect URL
         * given to the WebView; when empty, createOrder uses its fallback URL.
         */
        String callbackUrl;
        /**
         * Raw provider_type from the backend; it is one of the three inputs that decide isZap.
         */
        String providerType;
        /**
         * Chooses both the request format (JSON with zap_key versus a form with user_token) and
         * the response shape parsed in createOrder and checkOrderStatus.
         */
        boolean isZap;
    }

    /**
     * Result channel for fetchGatewayConfig: exactly one of the two methods is called per fetch,
     * and both are called on the main thread by Volley.
     */
    private interface ConfigCallback{
        void onReady(GatewayConfig config);
        void onError(String message);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before the findViewById calls below, or they return null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_money);

        // Initialize HTTP client
        httpClient = new OkHttpClient();

        // Created before fetchMinAddMoney runs at the end of onCreate, because that call adds its
        // request to this queue.
        mQueue = Volley.newRequestQueue(this);
        UserLocalStore userLocalStore = new UserLocalStore(this);
        user = userLocalStore.getLoggedInUser();

        ImageView backButton = findViewById(R.id.back_from_addcoin);
        // Back arrow opens the wallet screen and finishes this one instead of simply popping back.
        backButton.setOnClickListener(v -> navigateToWallet());

        editTextAmount = findViewById(R.id.editText_amount);
        buttonAddMoney = findViewById(R.id.button_add_money);
        btn10 = findViewById(R.id.btn10);
        btn20 = findViewById(R.id.btn20);
        btn50 = findViewById(R.id.btn50);
        btn100 = findViewById(R.id.btn100);
        btn200 = findViewById(R.id.btn200);

        // Listeners go on before fetchMinAddMoney, so a tap can come before the minimum arrives;
        // initiatePayment handles that case by asking the user to wait and fetching again.
        setAmountButtonListeners();
        fetchMinAddMoney();
        buttonAddMoney.setOnClickListener(v -> initiatePayment());
    }

    private void setAmountButtonListeners() {
        // Each preset copies its own label into the amount field, so a label must parse as an
        // integer; a label such as "₹10" would end in the "Invalid amount entered" toast. The tap
        // then marks only this button as selected and starts the payment at once, without a second
        // tap on Add Money.
        View.OnClickListener listener = v -> {
            Button btn = (Button) v;
            editTextAmount.setText(btn.getText().toString());
            resetButtonSelection();
            btn.setSelected(true);
            initiatePayment();
        };

        btn10.setOnClickListener(listener);
        btn20.setOnClickListener(listener);
        btn50.setOnClickListener(listener);
        btn100.setOnClickListener(listener);
        btn200.setOnClickListener(listener);
    }

    /**
     * Clears the highlight on all presets so that only the button just tapped stays selected.
     */
    private void resetButtonSelection() {
        btn10.setSelected(false);
        btn20.setSelected(false);
        btn50.setSelected(false);
        btn100.setSelected(false);
        btn200.setSelected(false);
    }

    /**
     * Turns off every control that can start a payment while the lock is held; the back arrow and
     * the text field stay usable.
     */
    private void setPaymentButtonsEnabled(boolean enabled) {
        btn10.setEnabled(enabled);
        btn20.setEnabled(enabled);
        btn50.setEnabled(enabled);
        btn100.setEnabled(enabled);
        btn200.setEnabled(enabled);
        buttonAddMoney.setEnabled(enabled);
    }
    /**
     * Backend ke payment-config se active gateway config fetch karta hai (keys hardcode nahi hain).
     */
    private void fetchGatewayConfig(final ConfigCallback callback) {
        // Endpoint is the api string resource plus "payment-config", so the base resource must end
        // with a slash.
        String url = getResources().getString(R.string.api) + "payment-config";
        Log.d(TAG, "Fetching gateway config from: " + url);

        JsonObjectRequest request = new JsonObjectRequest(com.android.volley.Request.Method.GET, url, null,
                res -> {
                    try {
                        // optString with a default turns a missing key into an empty string, so
                        // the check below catches both missing and blank values.
                        String token = res.optString("api_token", "");
                        String createUrl = res.optString("create_order_url", "");
                        String statusUrl = res.optString("check_status_url", "");

                        // All three values are required: the token authenticates both gateway
                        // calls, and the two URLs are the create and poll targets. A config
                        // without them ends the attempt through onError.
                        if (token.isEmpty() || createUrl.isEmpty() || statusUrl.isEmpty()) {
                            Log.e(TAG, "Gateway config incomplete");
                            callback.onError("Payment gateway configured nahi hai. Thodi der baad try karein.");
                            return;
                        }

                        GatewayConfig cfg = new GatewayConfig();
                        cfg.name = res.optString("gateway_name", "UPI");
                        cfg.token = token;
                        cfg.createOrderUrl = createUrl;
                        cfg.checkStatusUrl = statusUrl;
                        cfg.callbackUrl = res.optString("callback_url", "");
                        cfg.providerType = res.optString("provider_type", "");
                        // The config counts as the Zap format when the provider type or gateway
                        // name, trimmed and ignoring case, equals the marker, or when the create
                        // URL contains the marker's domain. Any one of the three is enough.
                        cfg.isZap = "zapupi".equalsIgnoreCase(cfg.providerType.trim())
                                || "zapupi".equalsIgnoreCase(cfg.name.trim())
                                || createUrl.toLowerCase().contains("zapupi.com");

                        Log.d(TAG, "Active gateway = " + cfg.name);
                        callback.onReady(cfg);
                    } catch (Exception e) {
                        Log.e(TAG, "Gateway config parse error: " + e.getMessage(), e);
                        callback.onError("Payment config read nahi ho paayi.");
                    }
                },
                err -> {
                    // Log response body if available to see the exact server error
                    String errorBody;
                    // A Volley error may carry the server's response bytes; they are decoded with
                    // the platform default charset so the real server message reaches the log
                    // instead of only the exception text.
                    if (err.networkResponse != null && err.networkResponse.data != null) {
                        errorBody = new String(err.networkResponse.data);
                    } else {
                        errorBody = err.toString();
                    }
                    Log.e(TAG, "Gateway config fetch FAILED: " + errorBody);
                    
                    // The caller's onError releases the payment lock, so a failed config fetch
                    // re-enables the buttons.
                    callback.onError("Payment gateway load nahi ho paaya. Internet check karein.");
                });

        mQueue.add(request);
    }

    private void initiatePayment() {
        // Prevent multiple simultaneous payments
        if (isPaymentInProgress) {
            // The flag is only changed on the UI thread, where this check also runs, so two quick
            // taps cannot both pass it.
            showToast("Please wait, your previous payment is still processing");
            return;
        }

        String amountStr = editTextAmount.getText().toString();
        if (amountStr.isEmpty()) {
            showToast("Please enter or select an amount");
            return;
        }

        int amount;
        try {
            // Whole numbers only: "50" passes, while "50.5" or an over-long digit string throws
            // and is reported as invalid.
            amount = Integer.parseInt(amountStr);
        } catch (NumberFormatException e) {
            showToast("Invalid amount entered");
            return;
        }

        // Null means the minimum has not arrived yet or its fetch failed; another fetch is started
        // and the user must tap again once it lands.
        if (minAmount == null) {
            showToast("Please wait while we load payment details");
            fetchMinAddMoney();
            return;
        }

        try {
            // Example: with minAmount "20", an amount of 10 stops here and 50 goes on.
            if (amount < Integer.parseInt(minAmount)) {
                showToast("Minimum amount should be " + minAmount);
                return;
            }
        } catch (NumberFormatException e) {
            // A minimum that the server sent but that does not parse is treated like a missing one
            // and fetched again.
            showToast("Payment details load nahi ho payi, dobara try karein");
            fetchMinAddMoney();
            return;
        }


        // Set payment lock and disable buttons
        isPaymentInProgress = true;
        setPaymentButtonsEnabled(false);

        fetchGatewayConfig(new ConfigCallback() {
            @Override
            public void onReady(GatewayConfig config) {
                createOrder(amount, config);
            }
            @Override
            public void onError(String message) {
                showToast(message);
                // Without this call the buttons would stay disabled after a config failure.
                releasePaymentLock();
            }
        });
    }

    /**
     * Generate server-compatible order ID: 8 random alphanumeric characters.
     */
    private String generateServerCompatibleOrderId() {
        // 62 characters; Math.random() is below 1.0, so the index (int)(62 * r) always falls in
        // 0..61. Example: r = 0.5 gives index 31.
        String characters = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder(8);
        for (int i = 0; i < 8; i++) {
            int index = (int) (characters.length() * Math.random());
            sb.append(characters.charAt(index));
        }
        return sb.toString();
    }

    /**
     * Runs on the main thread from the config callback. The order reaches the gateway only after
     * the pending deposit is saved, and only a successful gateway reply opens the WebView and
     * starts polling.
     */
    private void createOrder(int amount, GatewayConfig config) {
        // Ensure latest user data
        user = new UserLocalStore(getApplicationContext()).getLoggedInUser();

        // Generate server-compatible order ID
        String uniqueOrderId = generateServerCompatibleOrderId();

        // The same URL is used for the gateway's success, failed and timeout redirects and is
        // handed to the WebView as redirect_url.
        String redirectUrl = (config.callbackUrl != null && !config.callbackUrl.isEmpty())
                ? config.callbackUrl
                : "https://yourapp.com/payment-callback";

        // ===================== Build request (Zap vs form-based gateway) ======================
        RequestBody requestBodyCreate;
        // The Zap format sends JSON with zap_key and a remark that includes the member id; the
        // other format sends a form with user_token and the member id in remark1. The amount goes
        // as a string in both.
        if (config.isZap) {
            // ZapUPI: JSON body with zap_key
            try {
                JSONObject body = new JSONObject();
                body.put("zap_key", config.token);
                body.put("order_id", uniqueOrderId);
                body.put("amount", String.valueOf(amount));
                body.put("customer_mobile", "9000000000");
                body.put("remark", "Wallet Topup | " + user.getMemberid());
                body.put("success_url", redirectUrl);
                body.put("failed_url", redirectUrl);
                body.put("timeout_url", redirectUrl);

                requestBodyCreate = RequestBody.create(
                        MediaType.parse("application/json; charset=utf-8"),
                        body.toString()
                );
            } catch (JSONException e) {
                // JSON building failed before anything was sent, so only the lock needs releasing;
                // no deposit has been recorded yet.
                handlePaymentError("Payment request build nahi ho paayi");
                releasePaymentLock();
                return;
            }
        } else {
            // Other gateways: form-encoded with user_token
            requestBodyCreate = new FormBody.Builder()
                    .add("user_token", config.token)
                    .add("order_id", uniqueOrderId)
                    .add("amount", String.valueOf(amount))
                    .add("customer_mobile", "9000000000")
                    .add("redirect_url", redirectUrl)
                    .add("remark1", String.valueOf(user.getMemberid()))
                    .build();
        }

        // Built now but sent only in the deposit callback below, so creation waits for the
        // backend's insert-deposit to succeed.
        Request createOrderRequest = new Request.Builder()
                .url(config.createOrderUrl)
                .post(requestBodyCreate)
                .build();

        Log.d(TAG, "Creating order via " + config.name + " -> "
                + "orderId: " + uniqueOrderId
                + ", amount: " + amount
                + ", memberId: " + (user != null ? user.getMemberid() : "null"));

        // Create deposit entry in your DB; the order goes to the gateway only once it is saved.
        postDepositDetails(amount, "0", uniqueOrderId, () -> httpClient.newCall(createOrderRequest).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "Network failure while creating order: " + e.getMessage(), e);
                handlePaymentError("Network error: " + e.getMessage());
                releasePaymentLock();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body can be read only once, so it is kept in a string for logging, the error
                // text and parsing.
                String responseData = response.body() != null ? response.body().string() : "";
                Log.d(TAG, "HTTP code: " + response.code() + " | Body: " + responseData);

                // Non-2xx replies end the attempt with the raw body shown in the toast; the
                // pending deposit record is left as it is.
                if (!response.isSuccessful()) {
                    handlePaymentError("HTTP " + response.code() + ": " + responseData);
                    releasePaymentLock();
                    return;
                }

                try {
                    JSONObject jsonResponse = new JSONObject(responseData);
                    String paymentUrl = "";
                    boolean success;
                    // Starts as the local id; each gateway branch may replace it with the order id
                    // the gateway returns, and that id is the one polled and sent to the webhook.
                    String orderIdToUse = uniqueOrderId;

                    if (config.isZap) {
                        // ZapUPI: {status:"Success", payment_url, order_id}
                        success = "success".equalsIgnoreCase(jsonResponse.optString("status", ""));
                        paymentUrl = jsonResponse.optString("payment_url", "");
                        orderIdToUse = jsonResponse.optString("order_id", uniqueOrderId);
                    } else {
                        // Other gateways: {status:true, result:{payment_url, orderId}}
                        success = jsonResponse.optBoolean("status", false);
                        JSONObject result = jsonResponse.optJSONObject("result");
                        // A success flag without a result object leaves no payment URL to open, so
                        // the attempt ends here.
                        if (success && result == null) {
                            handlePaymentError("Gateway response me result missing hai");
                            releasePaymentLock();
                            return;
                        }
                        if (result != null) {
                            paymentUrl = result.optString("payment_url", "");
                            orderIdToUse = result.optString("orderId", uniqueOrderId);
                        }
                    }

                    if (success) {
                        // Success without a URL is treated as a failure, so the user is never sent
                        // to an empty page.
                        if (paymentUrl.isEmpty()) {
                            handlePaymentError("Payment URL nahi mila");
                            releasePaymentLock();
                            return;
                        }
                        // Don't mark as success here; status polling decides the result.
                        openPaymentBrowser(paymentUrl, redirectUrl);
                        startPaymentStatusPolling(orderIdToUse, amount, config);
                    } else {
                        // The gateway's message field is shown when present; otherwise a generic
                        // text.
                        handlePaymentError(jsonResponse.optString("message", "Order creation failed"));
                        releasePaymentLock();
                    }
                } catch (JSONException e) {
                    // The raw body is logged so the unexpected format can be seen; the user gets
                    // the parser message and the lock is released.
                    Log.e(TAG, "JSON parse failed: " + e.getMessage() + " | Raw: " + responseData);
                    handlePaymentError("Parse error: " + e.getMessage());
                    releasePaymentLock();
                }
            }
        }));
    }

    /**
     * Opens payment URL in WebView
     */
    private void openPaymentBrowser(String paymentUrl, String redirectUrl) {
        // Called from the OkHttp worker thread, and starting an activity needs the main thread.
        runOnUiThread(() -> {
            Intent intent = new Intent(AddMoneyActivity.this, PaymentWebViewActivity.class);
            intent.putExtra("payment_url", paymentUrl);
            intent.putExtra("redirect_url", redirectUrl);
            startActivityForResult(intent, PAYMENT_WEBVIEW_REQUEST);
        });
    }

    /**
     * Called from the OkHttp callback thread; polling runs on a new plain thread so the blocking
     * status calls never touch the UI thread.
     */
    private void startPaymentStatusPolling(String orderId, int amount, GatewayConfig config) {
        // Store order info for later use
        currentOrderId = orderId;
        currentAmount = amount;

        isPollingActive = true;

        new Thread(() -> {
            // The first check happens after the first 5-second sleep, so checks run at about 5,
            // 10, ... 360 seconds.
            int maxAttempts = 72; // 6 min (5 sec * 72)
            int attempt = 0;

            while (isPollingActive && attempt < maxAttempts) {
                try {
                    Thread.sleep(5000); // poll every 5 sec

                    // True only for a final success or failure; pending states, HTTP errors, bad
                    // JSON and exceptions all return false and count as one more attempt.
                    boolean statusFound = checkOrderStatus(orderId, amount, config);
                    // Breaking here leaves attempt below maxAttempts, so the timeout toast below
                    // is skipped; handlePaymentStatus has already released the lock. Example:
                    // success on the third check leaves attempt at 2.
                    if (statusFound) break;
                    attempt++;

                } catch (InterruptedException e) {
                    // Restores the interrupt flag before leaving the loop.
                    Thread.currentThread().interrupt();
                    break;
                }
            }

            isPollingActive = false;

            // If still pending after max attempts
            if (attempt >= maxAttempts) {
                runOnUiThread(() -> {
                    showToast("Payment status unknown, please check your wallet later");
                    releasePaymentLock();
                });
            }
        }).start();
    }

    /**
     * ZapUPI status check. JSON body: {zap_key, order_id}.
     * Response: {data:{status:"Success"|"Failed"|"Failure"|"Cancelled"|"Timeout"|"Expired"|...}}
     */
    private boolean checkOrderStatusZap(String orderId, int amount, GatewayConfig config) {
        // Blocking call, run on the poll thread. Every exception is caught and turned into false,
        // so the loop only sees pending or final.
        try {
            JSONObject body = new JSONObject();
            body.put("zap_key", config.token);
            body.put("order_id", orderId);

            RequestBody requestBody = RequestBody.create(
                    MediaType.parse("application/json; charset=utf-8"),
                    body.toString()
            );

            Request request = new Request.Builder()
                    .url(config.checkStatusUrl)
                    .post(requestBody)
                    .build();

            try (Response response = httpClient.newCall(request).execute()) {
                // A non-2xx reply counts as still pending, and the loop tries again on the next
                // cycle.
                if (!response.isSuccessful()) return false;

                String responseData = response.body() != null ? response.body().string() : "";
                Log.d(TAG, "ZapUPI status response: " + responseData);

                JSONObject json = new JSONObject(responseData);
                JSONObject dataObj = json.optJSONObject("data");
                // A reply without a data object is also treated as pending.
                if (dataObj == null) return false;

                String status = dataObj.optString("status", "");
                // The backend is notified before the UI update, so the toast appears only after
                // the webhook call has finished or failed.
                if ("Success".equalsIgnoreCase(status)) {
                    notifyOwnWebhook(orderId);
                    handlePaymentStatus("COMPLETED", orderId, amount);
                    return true;
                } else if ("Failed".equalsIgnoreCase(status)
                        || "Failure".equalsIgnoreCase(status)
                        || "Cancelled".equalsIgnoreCase(status)
                        || "Timeout".equalsIgnoreCase(status)
                        || "Expired".equalsIgnoreCase(status)) {
                    notifyOwnWebhook(orderId);
                    handlePaymentStatus("FAILED", orderId, amount);
                    return true;
                }

                Log.d(TAG, "ZapUPI payment still pending: " + orderId + " (" + status + ")");
                return false;
            }
        } catch (Exception e) {
            Log.e(TAG, "ZapUPI polling error: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * The dispatcher for each poll: the Zap format goes to checkOrderStatusZap, and the form
     * format is handled here with user_token and a result.txnStatus field in the reply.
     */
    private boolean checkOrderStatus(String orderId, int amount, GatewayConfig config) {
        if (config.isZap) {
            return checkOrderStatusZap(orderId, amount, config);
        }
        try {
            RequestBody requestBody = new FormBody.Builder()
                    .add("user_token", config.token)
                    .add("order_id", orderId)
                    .build();

            Request request = new Request.Builder()
                    .url(config.checkStatusUrl)
                    .post(requestBody)
                    .build();

            try (Response response = httpClient.newCall(request).execute()) {
                if (!response.isSuccessful()) return false;

                String responseData = response.body() != null ? response.body().string() : "";
                Log.d(TAG, "Order Status Response (" + config.name + "): " + responseData);

                JSONObject json = new JSONObject(responseData);
                // A false or missing top-level status means the gateway could not answer for this
                // order, so the loop keeps polling instead of reporting a failure.
                if (!json.optBoolean("status", false)) return false;

                JSONObject result = json.optJSONObject("result");
                if (result == null) {
                    Log.e(TAG, "Result object missing");
                    return false;
                }

                String txnStatus = result.optString("txnStatus", "");
                Log.d(TAG, "Gateway txnStatus = " + txnStatus + " | orderId = " + orderId + " | amount = " + amount);
                if ("SUCCESS".equalsIgnoreCase(txnStatus)) {
                    // Gateway ne confirm kiya; apna backend webhook bhi notify karo.
                    // Webhook fail ho toh sirf log hoga, UI success hi dikhayega.
                    notifyOwnWebhook(orderId);
                    handlePaymentStatus("COMPLETED", orderId, amount);
                    return true;
                } else if ("FAILURE".equalsIgnoreCase(txnStatus) || "FAILED".equalsIgnoreCase(txnStatus)) {
                    notifyOwnWebhook(orderId);
                    handlePaymentStatus("FAILED", orderId, amount);
                    return true;
                }

                Log.d(TAG, "Payment still pending: " + orderId + " (" + txnStatus + ")");
                return false;
            }
        } catch (Exception e) {
            Log.e(TAG, "Polling error: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Gateway se final status (success ya failure) milne ke baad apne backend
     * ko order_id ke saath notify karta hai.
     *
     * Sync HTTP call — isliye hamesha background (poll-thread) se call karein.
     * Agar fail ho jaye toh sirf log karega.
     */
    private void notifyOwnWebhook(String orderId) {
        try {
            RequestBody requestBody = new FormBody.Builder()
                    .add("order_id", orderId)
                    .build();

            // The request carries only the order id; its result is logged but never changes what
            // the user is shown.
            Request request = new Request.Builder()
                    .url(OWN_WEBHOOK_URL)
                    .post(requestBody)
                    .build();

            // try-with-resources closes the HTTP response automatically.
            try (Response response = httpClient.newCall(request).execute()) {
                // Logged with any HTTP code: a non-2xx reply is not treated as an error here, and
                // only thrown exceptions reach the CRITICAL log.
                String body = response.body() != null ? response.body().string() : "";
                Log.d(TAG, "Own webhook notified for orderId=" + orderId
                        + " | HTTP " + response.code() + " | " + body);
            }
        } catch (Exception e) {
            Log.e(TAG, "CRITICAL: Own webhook notify FAILED for orderId=" + orderId
                    + " -> " + e.getMessage(), e);
        }
    }
    /**
     * Called from the poll thread, so the whole update is posted to the UI thread. Any status
     * other than COMPLETED, in any case, is handled as a failure, and the lock is released in both
     * cases.
     */
    private void handlePaymentStatus(String status, String orderId, int amount) {
        runOnUiThread(() -> {
            if (status.equalsIgnoreCase("COMPLETED")) {
                handlePaymentSuccess(amount, orderId);
            } else {
                handlePaymentFailure(amount, orderId);
            }
            releasePaymentLock();
        });
    }

    /**
     * Only shows a toast; no wallet data is changed in this method.
     */
    private void handlePaymentSuccess(int amount, String orderId) {
        showToast("Payment successful! Wallet update ho raha hai...");
    }

    private void handlePaymentFailure(int amount, String orderId) {
        showToast("Payment failed or cancelled.");
    }

    /**
     * Called from both the UI thread and worker threads; runOnUiThread runs the block at once on
     * the UI thread and posts it otherwise, so the flag and the buttons are changed on the main
     * thread. Calling it twice leaves the same state.
     */
    private void releasePaymentLock() {
        runOnUiThread(() -> {
            isPaymentInProgress = false;
            setPaymentButtonsEnabled(true);
        });
    }

    /**
     * A status of "0" creates a pending deposit with a POST to insert-deposit and member details;
     * any other status sends a PUT to update-deposit-status with just order_id and status. The
     * order id is stored as bank_transection_no on insert.
     */
    private void postDepositDetails(double amount, String status, String orderId, Runnable onSaved) {
        String url = getResources().getString(R.string.api) +
                (status.equals("0") ? "insert-deposit" : "update-deposit-status");

        try {
            JSONObject depositDetails = new JSONObject();
            if (status.equals("0")) {
                depositDetails.put("member_id", user.getMemberid());
                depositDetails.put("deposit_amount", amount);
                depositDetails.put("deposit_status", status);
                depositDetails.put("deposit_by", "Accept Upi");
                depositDetails.put("bank_transection_no", orderId);
                depositDetails.put("entry_from", "1");
            } else {
                depositDetails.put("order_id", orderId);
                depositDetails.put("deposit_status", status);
            }

            JsonObjectRequest request = new JsonObjectRequest(
                    status.equals("0") ? com.android.volley.Request.Method.POST : com.android.volley.Request.Method.PUT,
                    url,
                    depositDetails,
                    r -> {
                        Log.d(TAG, "postDepositDetails SUCCESS (status=" + status + ", orderId=" + orderId + "): " + r);
                        // Runs on the main thread after the backend accepts the record; in
                        // createOrder this is what sends the order to the gateway.
                        onSaved.run();
                    },
                    e -> {
                        Log.e(TAG, "postDepositDetails FAILED (status=" + status + ", orderId=" + orderId + "): " + 
                                (e.networkResponse != null ? new String(e.networkResponse.data) : e.getMessage()));
                        // On failure the gateway is never contacted, and the lock is released so
                        // the user can retry.
                        handlePaymentError("Deposit record nahi ho paaya, dobara try karein.");
                        releasePaymentLock();
                    }
            );

            mQueue.add(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void fetchMinAddMoney() {
        // No lock is involved; it is called from onCreate and again by initiatePayment when the
        // minimum is missing or does not parse.
        String url = getResources().getString(R.string.api) + "min-addmoney";
        JsonObjectRequest request = new JsonObjectRequest(com.android.volley.Request.Method.GET, url, null,
                res -> {
                    try {
                        // getString throws when the key is missing, and that is swallowed, so
                        // minAmount keeps its earlier value (null on first load).
                        minAmount = res.getString("min_addmoney");
                    } catch (Exception ignored) {}
                },
                err -> Log.e(TAG, "Min amount fetch failed"));

        mQueue.add(request);
    }

    /**
     * Usable from OkHttp and poll threads because the toast is posted to the main thread.
     */
    private void handlePaymentError(String message) {
        runOnUiThread(() -> showToast(message));
    }

    /**
     * Must run on the main thread; background callers go through handlePaymentError or
     * runOnUiThread.
     */
    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    private void navigateToWallet() {
        // finish() removes this screen, so back from the wallet does not return to the top-up
        // form.
        startActivity(new Intent(this, MyWalletActivity.class));
        finish();
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the poll loop at its next condition check, which can come up to one sleep and one
        // status request later; the timeout toast is then skipped.
        isPollingActive = false;
        // Stops the Volley queue so pending config, minimum or deposit requests no longer
        // dispatch, and their callbacks do not touch a destroyed screen.
        mQueue.stop();
    }
}
