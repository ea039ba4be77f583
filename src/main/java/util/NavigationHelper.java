package util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;

import com.signaltronik.R;
import com.w38s.AccountActivity;
import com.w38s.BalanceActivity;
import com.w38s.BlogActivity;
import com.w38s.ContactUsActivity;
import com.w38s.FaqActivity;
import com.w38s.FavoritesActivity;
import com.w38s.HomeActivity;
import com.w38s.LoginActivity;
import com.w38s.NotificationsActivity;
import com.w38s.RegisterActivity;
import com.w38s.SMActivity;
import com.w38s.SettingsActivity;
import com.w38s.TestimonialActivity;
import com.w38s.TransactionDetailsActivity;
import com.w38s.TransactionsActivity;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Where the bottom and top navigation bars lead, and which app screen stands for a page of the
 * site (so a link to it opens the screen instead of the web page).
 */
public class NavigationHelper {

    private static final Map<String, Class<?>> SCREENS = new HashMap<>();
    private static final Pattern TRANSACTION = Pattern.compile("/(?:history|transactions?)/(\\d{1,9})");

    static {
        SCREENS.put("", HomeActivity.class);
        SCREENS.put("/login", LoginActivity.class);
        SCREENS.put("/register", RegisterActivity.class);
        SCREENS.put("/account", AccountActivity.class);
        SCREENS.put("/settings", SettingsActivity.class);
        SCREENS.put("/favorites", FavoritesActivity.class);
        SCREENS.put("/history", TransactionsActivity.class);
        SCREENS.put("/transactions", TransactionsActivity.class);
        SCREENS.put("/balance", BalanceActivity.class);
        SCREENS.put("/notifications", NotificationsActivity.class);
        SCREENS.put("/send-money", SMActivity.class);
        SCREENS.put("/faq", FaqActivity.class);
        SCREENS.put("/blog", BlogActivity.class);
        SCREENS.put("/testimonial", TestimonialActivity.class);
        SCREENS.put("/contact", ContactUsActivity.class);
    }

    /**
     * Opens the screen of a navigation item (navb_* bottom tabs, navt_* top items). A bottom tab
     * replaces the screen it was chosen on, so Home stays the only one below it.
     */
    public static void navigate(Context context, MenuItem item) {
        int id = item.getItemId();
        Class<?> screen = null;
        if (id == R.id.navb_home) screen = HomeActivity.class;
        else if (id == R.id.navb_transaksi) screen = TransactionsActivity.class;
        else if (id == R.id.navb_favorite) screen = FavoritesActivity.class;
        else if (id == R.id.navb_saldo || id == R.id.navt_saldo) screen = BalanceActivity.class;
        else if (id == R.id.navt_notifikasi) screen = NotificationsActivity.class;
        if (screen == null) return;
        context.startActivity(intentFor(context, screen));
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            activity.overridePendingTransition(0, 0);
            boolean tab = id != R.id.navt_saldo && id != R.id.navt_notifikasi;
            if (tab && !(activity instanceof HomeActivity)) activity.finish();
        }
    }

    /** The app screen for a site path (e.g. "/faq", "/history/12"), or null to stay on the page. */
    public static Intent getIntentForPath(Context context, String path) {
        String p = path == null ? "" : path.toLowerCase(Locale.ROOT).replaceAll("/+$", "");
        Matcher transaction = TRANSACTION.matcher(p);
        if (transaction.matches()) {
            return new Intent(context, TransactionDetailsActivity.class).putExtra("id", Integer.parseInt(transaction.group(1)));
        }
        Class<?> screen = SCREENS.get(p);
        return screen == null ? null : intentFor(context, screen);
    }

    private static Intent intentFor(Context context, Class<?> screen) {
        Intent intent = new Intent(context, screen);
        if (screen == HomeActivity.class) intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
