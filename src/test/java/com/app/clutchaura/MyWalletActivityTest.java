/*
 * Taps each wallet button in turn and checks the started component against the screen at the same
 * index. It then creates that screen from the very same intent to prove it gets through setup.
 */
package com.app.clutchaura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.app.clutchaura.ui.activities.AddMoneyActivity;
import com.app.clutchaura.ui.activities.CustomerSupportActivity;
import com.app.clutchaura.ui.activities.MyWalletActivity;
import com.app.clutchaura.ui.activities.WithdrawMoneyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * This class does not extend BackendTestBase, so it also shows the screens survive setup with no
 * server running and no stored member.
 */
@RunWith(RobolectricTestRunner.class)
public class MyWalletActivityTest {

    @Test
    public void launcherOpensEachScreen() {
        MyWalletActivity wallet = Robolectric.buildActivity(MyWalletActivity.class).setup().get();
        int[] controls = {R.id.addbtn, R.id.withdrawbtn, R.id.customersupport};
        Class<?>[] screens = {AddMoneyActivity.class, WithdrawMoneyActivity.class, CustomerSupportActivity.class};
        for (int i = 0; i < controls.length; i++) {
            wallet.findViewById(controls[i]).performClick();
            // getNextStartedActivity removes the intent, so each pass sees only the one its own
            // click started.
            Intent started = shadowOf(wallet).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            Activity screen = Robolectric.buildActivity(screens[i].asSubclass(Activity.class), started).setup().get();
            assertNotNull(screen.getWindow().getDecorView());
        }
    }
}
