package base;

import android.content.Context;
import android.os.Bundle;

import com.w38s.BaseFontActivity;

import data.AppSession;

/**
 * The parent of the app's main screens: the font handling of BaseFontActivity, with the
 * activity and the session under the names these screens use.
 */
public abstract class BaseActivity extends BaseFontActivity {

    protected Context context;
    protected AppSession session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        session = appConfig;
    }
}
