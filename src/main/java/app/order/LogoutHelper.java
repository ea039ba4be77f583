package app.order;

import android.content.Context;
import android.content.Intent;

import com.w38s.LoginActivity;

import data.AppSession;

/** Signs the user out on this device and opens the login screen on a fresh task. */
public class LogoutHelper {

    public static void logout(Context context) {
        AppSession session = AppSession.getInstance(context);
        session.setUsername("");
        session.setToken("");
        session.setPin("");
        session.getPreferences().edit()
                .remove("balance_str").remove("user_name").remove("user_email").remove("user_phone")
                .apply();
        context.startActivity(new Intent(context, LoginActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }
}
