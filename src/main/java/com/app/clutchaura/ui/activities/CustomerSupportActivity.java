/*
 * Shows the support categories as a two-column grid and opens a category's link when the user taps
 * it. onCreate builds the grid with an adapter over categoryList, then fetchSupportCategories
 * fills that same list from the API and notifies the adapter, and taps come back through
 * openCategoryLink. A loading dialog is shown before the fetch and dismissed in both the success
 * and error callbacks. The Volley queue created in onCreate is stopped in onDestroy.
 */
package com.app.clutchaura.ui.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.app.clutchaura.R;
import com.app.clutchaura.models.CurrentUser;
import com.app.clutchaura.models.SupportCategoryData;
import com.app.clutchaura.ui.adapters.SupportCategoryAdapter;
import com.app.clutchaura.utils.LoadingDialog;
import com.app.clutchaura.utils.LocaleHelper;
import com.app.clutchaura.utils.UserLocalStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomerSupportActivity extends AppCompatActivity {

    RequestQueue mQueue;

    Context context;
    Resources resources;
    UserLocalStore userLocalStore;
    LoadingDialog loadingDialog;

    RecyclerView categoryRv;
    SupportCategoryAdapter adapter;
    List<SupportCategoryData> categoryList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_support);

        // Every string read through resources, including the API base URL, comes from the
        // localized context set here rather than from the activity itself.
        context = LocaleHelper.setLocale(CustomerSupportActivity.this);
        resources = context.getResources();

        userLocalStore = new UserLocalStore(getApplicationContext());

        loadingDialog = new LoadingDialog(CustomerSupportActivity.this);
        loadingDialog.show();

        findViewById(R.id.backfromcustomersupport).setOnClickListener(view -> onBackPressed());

        categoryRv = findViewById(R.id.support_category_rv);
        // The 2 is the column count of the grid.
        categoryRv.setLayoutManager(new GridLayoutManager(CustomerSupportActivity.this, 2));
        // The method reference hands each tapped item's SupportCategoryData back to
        // openCategoryLink.
        adapter = new SupportCategoryAdapter(CustomerSupportActivity.this, categoryList, this::openCategoryLink);
        categoryRv.setAdapter(adapter);

        mQueue = Volley.newRequestQueue(CustomerSupportActivity.this);
        // Together with setShouldCache(false) on the request, this makes every opening of the
        // screen fetch a fresh list over the network.
        mQueue.getCache().clear();

        fetchSupportCategories();
    }

    /**
     * GETs <api>support_category and expects a JSON object whose support_category array holds
     * objects with id, title, message, icon and link strings.
     */
    private void fetchSupportCategories() {
        String url = resources.getString(R.string.api) + "support_category";

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.GET,
                url,
                null,
                response -> {
                    // Dismissed before parsing so the dialog closes even when parsing fails.
                    loadingDialog.dismiss();
                    try {
                        // Cleared first so that a repeated response replaces the grid's rows
                        // instead of appending to them.
                        categoryList.clear();
                        JSONArray categoryArray = response.getJSONArray("support_category");
                        for (int i = 0; i < categoryArray.length(); i++) {
                            JSONObject obj = categoryArray.getJSONObject(i);
                            // getString throws on a missing key, so one malformed entry stops the
                            // loop; the entries parsed before it stay in the list, and the grid
                            // is refreshed with them after the catch.
                            categoryList.add(new SupportCategoryData(
                                    obj.getString("support_category_id"),
                                    obj.getString("support_category_title"),
                                    obj.getString("support_category_message"),
                                    obj.getString("support_category_icon"),
                                    obj.getString("support_category_link")
                            ));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // If the support_category key itself is missing, the list has already been
                    // cleared, so the grid refreshes empty.
                    adapter.notifyDataSetChanged();
                },
                error -> loadingDialog.dismiss()) {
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

    private void openCategoryLink(SupportCategoryData data) {
        String supportLink = data.getLink();
        if (TextUtils.isEmpty(supportLink)) {
            return;
        }

        Uri supportUri = Uri.parse(supportLink);
        Intent supportIntent = new Intent(Intent.ACTION_VIEW, supportUri);

        if (supportLink.contains("t.me") || supportLink.contains("telegram.me") || supportLink.startsWith("tg://")) {
            supportIntent.setPackage("org.telegram.messenger");
        } else if (supportLink.contains("wa.me") || supportLink.contains("api.whatsapp.com")) {
            supportIntent.setPackage("com.whatsapp");
        } else if (supportLink.contains("instagram.com")) {
            supportIntent.setPackage("com.instagram.android");
        }

        try {
            startActivity(supportIntent);
        } catch (ActivityNotFoundException e) {
            // When the targeted app is not installed, the package-restricted intent has no
            // handler, so the same URI is retried without a package, letting a browser or another
            // handler open it; if that also fails, the tap is ignored.
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, supportUri));
            } catch (ActivityNotFoundException nestedException) {
                nestedException.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the queue's dispatchers so no further requests are sent once the screen is gone.
        mQueue.stop();
    }
}
