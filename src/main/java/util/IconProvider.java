package util;

import android.content.Context;

import androidx.annotation.DrawableRes;

import com.signaltronik.R;

import java.util.Locale;

/**
 * The icon of a menu link the server sends, chosen from the words of its label
 * (Indonesian or English); a plain link icon when none fits.
 */
public class IconProvider {

    private static final String[][] KEYWORDS = {
            {"kontak", "contact", "hubungi", "whatsapp", "chat", "cs"},
            {"bantuan", "help", "faq", "panduan", "guide"},
            {"kirim", "transfer", "send", "deposit", "saldo", "balance", "bayar", "pay"},
            {"tentang", "about", "info", "syarat", "terms", "kebijakan", "privacy"},
    };
    private static final int[] ICONS = {
            R.drawable.ic_menu_contact, R.drawable.ic_menu_help, R.drawable.ic_menu_money, R.drawable.ic_menu_info,
    };

    public IconProvider(Context context) {
    }

    @DrawableRes
    public int getIcon(String label) {
        String words = " " + label.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", " ") + " ";
        for (int i = 0; i < KEYWORDS.length; i++) {
            for (String keyword : KEYWORDS[i]) {
                if (words.contains(" " + keyword + " ")) return ICONS[i];
            }
        }
        return R.drawable.ic_menu_link;
    }
}
