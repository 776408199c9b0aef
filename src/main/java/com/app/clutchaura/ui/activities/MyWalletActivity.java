/*
 * Wallet hub screen: it inflates its layout and wires three buttons, and each button starts one
 * screen through an explicit intent.
 */
package com.app.clutchaura.ui.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.app.clutchaura.R;

/** The wallet screen, where the app starts: opens Add money, Withdraw and Customer support. */
public class MyWalletActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_wallet);

        // Each tap starts its screen without finishing this one, so the wallet stays below it on
        // the back stack and pressing back there returns here.
        findViewById(R.id.addbtn).setOnClickListener(v ->
                startActivity(new Intent(this, AddMoneyActivity.class)));
        findViewById(R.id.withdrawbtn).setOnClickListener(v ->
                startActivity(new Intent(this, WithdrawMoneyActivity.class)));
        findViewById(R.id.customersupport).setOnClickListener(v ->
                startActivity(new Intent(this, CustomerSupportActivity.class)));
    }
}
