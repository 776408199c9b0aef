/*
 * Stand-in for the app's backend and its UPI payment gateway, which can't be had here: a small
 * HTTP server on the JDK's com.sun.net.httpserver (JSON through org.json, which the Android API
 * on the class path carries). The tests start it on the host and port of the app's `api` string.
 * It answers the routes that the wallet screens call, keeps what it is sent, and speaks the two
 * gateway dialects that AddMoneyActivity knows. Like any payment stand-in it answers unpaid: an
 * order stays pending until a test calls markPaid or markFailed.
 */
package backend;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StubBackend {

    public static final String GATEWAY_TOKEN = "stub-gateway-token";

    /** One request as the server received it. */
    public static class Request {
        public final String path;
        public final String query;
        public final Headers headers;
        public final String body;

        Request(String path, String query, Headers headers, String body) {
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }
    }

    /** A payment order made through the gateway. */
    public static class Order {
        public final String id;
        public final String amount;
        public final String paymentUrl;
        public volatile String status = "PENDING";

        Order(String id, String amount, String paymentUrl) {
            this.id = id;
            this.amount = amount;
            this.paymentUrl = paymentUrl;
        }
    }

    private final HttpServer server;
    private final String base;
    private final String apiPath;

    private final String minAddMoney = "20";
    private final Map<String, List<String[]>> withdrawAmounts = new HashMap<>();
    private final List<String[]> supportCategories = new ArrayList<>();

    private final List<Request> requests = Collections.synchronizedList(new ArrayList<>());
    private final List<JSONObject> deposits = Collections.synchronizedList(new ArrayList<>());
    private final List<JSONObject> withdrawals = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Order> orders = Collections.synchronizedMap(new LinkedHashMap<>());

    private volatile String providerType = "upigateway";
    private volatile String announcedToken = GATEWAY_TOKEN;
    private volatile boolean depositsFailing = false;

    /** @param api the app's base URL, e.g. http://localhost:8080/api/ */
    public StubBackend(String api) throws IOException {
        URI uri = URI.create(api);
        base = uri.getScheme() + "://" + uri.getHost() + ":" + uri.getPort();
        apiPath = uri.getPath();

        // withdraw amounts per method: id, points, value
        withdrawAmounts.put("upi", new ArrayList<>(List.of(
                new String[]{"1", "100", "₹10"},
                new String[]{"2", "500", "₹50"},
                new String[]{"3", "1000", "₹100"})));
        withdrawAmounts.put("redeem_code", new ArrayList<>(List.of(
                new String[]{"4", "250", "₹25 code"},
                new String[]{"5", "600", "₹60 code"})));
        // support categories: id, title, message, icon, link
        supportCategories.add(new String[]{"1", "Telegram", "Chat with us on Telegram", "telegram.png", "https://t.me/wallet_support"});
        supportCategories.add(new String[]{"2", "WhatsApp", "Message us on WhatsApp", "whatsapp.png", "https://wa.me/919000000000"});
        supportCategories.add(new String[]{"3", "Instagram", "Follow us on Instagram", "instagram.png", "https://instagram.com/wallet.support"});
        supportCategories.add(new String[]{"4", "Help centre", "Read the answers to common questions", "help.png", "https://help.example.com/wallet"});
        supportCategories.add(new String[]{"5", "Email", "Write to support@example.com", "mail.png", ""});

        server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    // ---- calls for the tests ----

    /** "zapupi" makes payment-config announce the ZapUPI dialect; anything else the form one. */
    public void setProviderType(String providerType) {
        this.providerType = providerType;
    }

    /** The token that payment-config hands out; the gateway accepts only GATEWAY_TOKEN. */
    public void setAnnouncedToken(String token) {
        announcedToken = token;
    }

    /** Makes insert-deposit answer as a failing server does: HTTP 500, nothing saved. */
    public void failDeposits() {
        depositsFailing = true;
    }

    public void removeWithdrawAmounts(String method) {
        withdrawAmounts.get(method).clear();
    }

    public void markPaid(String orderId) {
        orders.get(orderId).status = "SUCCESS";
    }

    public void markFailed(String orderId) {
        orders.get(orderId).status = "FAILED";
    }

    public List<Order> orders() {
        synchronized (orders) {
            return new ArrayList<>(orders.values());
        }
    }

    public List<JSONObject> deposits() {
        synchronized (deposits) {
            return new ArrayList<>(deposits);
        }
    }

    public List<JSONObject> withdrawals() {
        synchronized (withdrawals) {
            return new ArrayList<>(withdrawals);
        }
    }

    /** The requests received on the given path, e.g. "/api/withdraw". */
    public List<Request> requests(String path) {
        List<Request> found = new ArrayList<>();
        synchronized (requests) {
            for (Request request : requests) {
                if (request.path.equals(path)) found.add(request);
            }
        }
        return found;
    }

    // ---- the server ----

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String route = path.startsWith(apiPath) ? path.substring(apiPath.length()) : path;
        Object answer;
        int code = 200;
        try {
            switch (route) {
                case "min-addmoney":
                    answer = new JSONObject().put("min_addmoney", minAddMoney);
                    break;
                case "payment-config":
                    answer = paymentConfig();
                    break;
                case "insert-deposit":
                    if (depositsFailing) {
                        code = 500;
                        answer = new JSONObject().put("status", false).put("message", "Database error");
                        break;
                    }
                    deposits.add(new JSONObject(body));
                    answer = new JSONObject().put("status", true).put("message", "Deposit recorded");
                    break;
                case "withdraw_amount":
                    answer = withdrawAmount(form(query).get("method"));
                    break;
                case "withdraw":
                    answer = withdraw(new JSONObject(body));
                    break;
                case "support_category":
                    answer = supportCategory();
                    break;
                case "/gateway/create-order":
                    answer = createOrderForm(form(body));
                    break;
                case "/gateway/check-order-status":
                    answer = orderStatusForm(form(body));
                    break;
                case "/zapupi/create-order":
                    answer = createOrderZap(new JSONObject(body));
                    break;
                case "/zapupi/order-status":
                    answer = orderStatusZap(new JSONObject(body));
                    break;
                default:
                    answer = route.startsWith("/pay/") ? paymentPage(route.substring(5)) : null;
            }
        } catch (JSONException e) {
            code = 400;
            answer = e.getMessage();
        }
        if (answer == null) {
            code = 404;
            answer = "Not found";
        }

        exchange.getResponseHeaders().set("Content-Type",
                answer instanceof JSONObject ? "application/json; charset=utf-8" : "text/html; charset=utf-8");
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        requests.add(new Request(path, query, exchange.getRequestHeaders(), body));
    }

    private JSONObject paymentConfig() throws JSONException {
        String gateway = "zapupi".equals(providerType) ? base + "/zapupi/" : base + "/gateway/";
        return new JSONObject()
                .put("gateway_name", "UPI")
                .put("api_token", announcedToken)
                .put("create_order_url", gateway + "create-order")
                .put("check_status_url", gateway + ("zapupi".equals(providerType) ? "order-status" : "check-order-status"))
                .put("callback_url", base + "/gateway/callback")
                .put("provider_type", providerType);
    }

    private JSONObject withdrawAmount(String method) throws JSONException {
        JSONArray list = new JSONArray();
        for (String[] amount : withdrawAmounts.getOrDefault(method, List.of())) {
            list.put(new JSONObject()
                    .put("withdraw_amount_id", amount[0])
                    .put("withdraw_amount_points", amount[1])
                    .put("withdraw_amount_value", amount[2]));
        }
        return new JSONObject().put("withdraw_amount", list);
    }

    private JSONObject withdraw(JSONObject request) throws JSONException {
        String method = "UPI".equals(request.optString("withdraw_method")) ? "upi"
                : "Redeem Code".equals(request.optString("withdraw_method")) ? "redeem_code" : null;
        String refusal = null;
        if (request.isNull("member_id") || request.optString("member_id").isEmpty()) {
            refusal = "Member id is required";
        } else if (request.optString("pyatmnumber").trim().isEmpty()) {
            refusal = "Please enter your number or email";
        } else if (method == null) {
            refusal = "Unknown withdraw method";
        } else if (withdrawAmounts.get(method).stream().noneMatch(a -> a[1].equals(request.optString("amount")))) {
            refusal = "This amount is not offered";
        }
        if (refusal != null) {
            return new JSONObject().put("status", "false").put("message", refusal);
        }
        withdrawals.add(request);
        return new JSONObject().put("status", "true").put("message", "Withdraw request submitted");
    }

    private JSONObject supportCategory() throws JSONException {
        JSONArray list = new JSONArray();
        for (String[] category : supportCategories) {
            list.put(new JSONObject()
                    .put("support_category_id", category[0])
                    .put("support_category_title", category[1])
                    .put("support_category_message", category[2])
                    .put("support_category_icon", category[3])
                    .put("support_category_link", category[4]));
        }
        return new JSONObject().put("support_category", list);
    }

    /** Makes the order, or returns why it can't; the order is pending until a test settles it. */
    private Object newOrder(String token, String orderId, String amount) {
        if (!GATEWAY_TOKEN.equals(token)) return "Invalid API token";
        if (orderId.isEmpty() || amount.isEmpty()) return "order_id and amount are required";
        if (orders.containsKey(orderId)) return "Duplicate order id";
        Order order = new Order(orderId, amount, base + "/pay/" + orderId);
        orders.put(orderId, order);
        return order;
    }

    private JSONObject createOrderForm(Map<String, String> form) throws JSONException {
        Object made = newOrder(form.getOrDefault("user_token", ""), form.getOrDefault("order_id", ""),
                form.getOrDefault("amount", ""));
        if (!(made instanceof Order)) {
            return new JSONObject().put("status", false).put("message", made);
        }
        Order order = (Order) made;
        return new JSONObject().put("status", true).put("message", "Order created")
                .put("result", new JSONObject().put("orderId", order.id).put("payment_url", order.paymentUrl));
    }

    private JSONObject orderStatusForm(Map<String, String> form) throws JSONException {
        Order order = orders.get(form.getOrDefault("order_id", ""));
        if (!GATEWAY_TOKEN.equals(form.get("user_token")) || order == null) {
            return new JSONObject().put("status", false).put("message", order == null ? "Order not found" : "Invalid API token");
        }
        String txnStatus = "FAILED".equals(order.status) ? "FAILURE" : order.status;
        return new JSONObject().put("status", true)
                .put("result", new JSONObject().put("orderId", order.id).put("amount", order.amount).put("txnStatus", txnStatus));
    }

    private JSONObject createOrderZap(JSONObject request) throws JSONException {
        Object made = newOrder(request.optString("zap_key"), request.optString("order_id"), request.optString("amount"));
        if (!(made instanceof Order)) {
            return new JSONObject().put("status", "Failed").put("message", made);
        }
        Order order = (Order) made;
        return new JSONObject().put("status", "Success").put("payment_url", order.paymentUrl).put("order_id", order.id);
    }

    private JSONObject orderStatusZap(JSONObject request) throws JSONException {
        Order order = orders.get(request.optString("order_id"));
        if (!GATEWAY_TOKEN.equals(request.optString("zap_key")) || order == null) {
            return new JSONObject().put("status", "Failed").put("message", order == null ? "Order not found" : "Invalid zap key");
        }
        String status = order.status.charAt(0) + order.status.substring(1).toLowerCase();
        return new JSONObject().put("status", "Success")
                .put("data", new JSONObject().put("order_id", order.id).put("amount", order.amount).put("status", status));
    }

    private String paymentPage(String orderId) {
        Order order = orders.get(orderId);
        return order == null ? null
                : "<html><body><h1>Pay ₹" + order.amount + "</h1><p>Order " + order.id + ": " + order.status + "</p></body></html>";
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> fields = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) return fields;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return fields;
    }
}
