/*
 * Opens CustomerSupportActivity against the stub's five categories and checks the two-column grid,
 * the row text and which VIEW intent each tap starts. Messaging apps get a set package, a plain
 * web link gets none, and an empty link starts nothing. When the app can't be resolved, the screen
 * falls back to an intent with no package. The back control must finish the screen.
 */
package com.app.clutchaura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.clutchaura.ui.activities.CustomerSupportActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * A tall fixed screen size lets all five rows be laid out at once. open() and category() rely on
 * this because they only see attached child views.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class CustomerSupportActivityTest extends BackendTestBase {

    private CustomerSupportActivity activity;
    private RecyclerView categories;

    private void open() throws InterruptedException {
        activity = Robolectric.buildActivity(CustomerSupportActivity.class).setup().get();
        categories = activity.findViewById(R.id.support_category_rv);
        waitFor(5, () -> categories.getChildCount() == 5);
    }

    private View category(String title) {
        for (int i = 0; i < categories.getChildCount(); i++) {
            View item = categories.getChildAt(i);
            if (title.equals(((TextView) item.findViewById(R.id.category_title)).getText().toString())) return item;
        }
        // fail always throws, but the compiler doesn't know that, so a return is still needed.
        fail("no category " + title);
        return null;
    }

    private Intent tap(String title) {
        category(title).performClick();
        // Null when the tap started nothing.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void listsCategoriesAndOpensTelegram() throws Exception {
        open();
        assertEquals(2, ((GridLayoutManager) categories.getLayoutManager()).getSpanCount());
        assertEquals("Message us on WhatsApp",
                ((TextView) category("WhatsApp").findViewById(R.id.category_message)).getText().toString());

        Intent telegram = tap("Telegram");
        assertEquals(Intent.ACTION_VIEW, telegram.getAction());
        assertEquals("https://t.me/wallet_support", telegram.getDataString());
        assertEquals("org.telegram.messenger", telegram.getPackage());
    }

    @Test
    public void linkRules() throws Exception {
        open();
        // The taps share one activity, and each tap consumes only its own intent from the queue.
        assertEquals("com.whatsapp", tap("WhatsApp").getPackage());
        assertEquals("com.instagram.android", tap("Instagram").getPackage());
        Intent web = tap("Help centre");
        assertEquals("https://help.example.com/wallet", web.getDataString());
        assertNull(web.getPackage());
        assertNull("an empty link starts nothing", tap("Email"));

        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
        packages.addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        packages.addIntentFilterForActivity(browser, filter);
        // From here on, startActivity throws when no activity resolves the intent. Only the added
        // browser handles https VIEW, so the intent bound to a package can't resolve and the
        // screen must fall back.
        shadowOf(activity.getApplication()).checkActivities(true);
        Intent fallback = tap("WhatsApp");
        assertEquals("https://wa.me/919000000000", fallback.getDataString());
        assertNull(fallback.getPackage());
        // Only the fallback was recorded; the refused intent left nothing queued.
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.findViewById(R.id.backfromcustomersupport).performClick();
        assertTrue(activity.isFinishing());
    }
}
