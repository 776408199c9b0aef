package com.app.clutchaura.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.app.clutchaura.models.CurrentUser;

/**
 * The logged-in member's id and token, kept in SharedPreferences. The login screen that writes
 * them belongs to another part of the app.
 */
public class UserLocalStore {

    public static final String SP_NAME = "userDetails";

    private final SharedPreferences userLocalDatabase;

    public UserLocalStore(Context context) {
        userLocalDatabase = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    /**
     * This never returns null. With no stored login both fields are null, and the withdraw test
     * then expects the server's "Member id is required".
     */
    public CurrentUser getLoggedInUser() {
        return new CurrentUser(userLocalDatabase.getString("memberid", null),
                userLocalDatabase.getString("token", null));
    }
}
