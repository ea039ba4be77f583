/*
 * Ends the app's visible task. launch() starts this activity with flags that clear the existing
 * task, and onCreate removes two stored preference entries and finishes at once, leaving no screen
 * behind; exitApp and exitApplication both just call launch.
 */
package com.w38s;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class ExitActivity extends BaseFontActivity {

    public static void launch(Context context) {
        Intent intent = new Intent(context, ExitActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    public static void exitApp(Context context) {
        launch(context);
    }

    public static void exitApplication(Context context) {
        launch(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appConfig.getPreferences().edit().remove("testimonial_alert").remove("contact_list").apply();
        finish();
    }
}
