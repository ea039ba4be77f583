/*
 * Base activity that gives subclasses a shared app session, lazily loaded bold and regular
 * typefaces from assets, and one font setup for inflated views through ViewPump and Calligraphy.
 * attachBaseContext wraps the context so that views pass through the interceptor which onCreate
 * configures. onCreate also stores the host context and session that subclasses read after calling
 * super.onCreate, and sets a white, light-styled navigation bar on API 26 and later.
 */
package com.w38s;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.signaltronik.R;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import data.AppSession;

import util.CustomTypefaceSpan;

public abstract class BaseFontActivity
        extends AppCompatActivity {

    private Typeface boldTypeface;
    private Typeface regularTypeface;
    protected Context hostContext;

    protected AppSession appConfig;

    public void setTitleFont(MenuItem menuItem) {

        SpannableString title = new SpannableString(menuItem.getTitle());
        // Spans the whole title, from 0 to its length, so the entire menu label gets the bold
        // typeface.
        title.setSpan(new CustomTypefaceSpan("", getBoldTypeface()), 0, title.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        menuItem.setTitle(title);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(base));
    }

    public Typeface getBoldTypeface() {
        // Created on the first call and then cached in the field, so later calls reuse one
        // Typeface instead of reading the asset again.
        if (boldTypeface == null) {
            boldTypeface = Typeface.createFromAsset(getAssets(), getString(R.string.font_bold));
        }
        return boldTypeface;
    }

    public Typeface getRegularTypeface() {
        if (regularTypeface == null) {
            regularTypeface = Typeface.createFromAsset(getAssets(), getString(R.string.font));
        }
        return regularTypeface;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hostContext = this;
        appConfig = AppSession.getInstance(this);
        // Installs a process-wide ViewPump whose default font is the regular one; a view's
        // fontPath attribute selects a different font file.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath(getString(R.string.font))
                                .setFontAttrId(R.attr.fontPath).build()
                ))
                .build());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getWindow().setNavigationBarColor(getColor(R.color.white));
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up in the toolbar behaves like Back, so a subclass that overrides onBackPressed also
        // controls what Up does.
        onBackPressed();
        return true;
    }
}
