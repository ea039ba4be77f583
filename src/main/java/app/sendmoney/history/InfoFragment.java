/*
 * Holds the send-money settings pushed in through the setters and draws them into
 * sm_fragment_info. The setters only store values. The caller runs refresh() after them when the
 * view already exists, and onCreateView calls refresh itself, so data set earlier appears as soon
 * as the view is inflated. refresh waits until both the view and the banks object exist, leaving
 * the progress layout showing until then. After that it fills every text and swaps the progress
 * layout for the content.
 */
package app.sendmoney.history;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;

import com.signaltronik.R;

import org.json.JSONObject;

import java.util.Iterator;

import data.AppSession;

/**
 * The send-money info tab: amount range, base fee, limits, operating hours, the banks with their
 * state and fee, and the terms. SendMoneyFragment's data arrives through the setters; refresh()
 * shows it, now or as soon as the view exists.
 */
public class InfoFragment extends Fragment {

    private Activity activity;
    private View rootView;
    private JSONObject banks;
    private long minAmount;
    private long maxAmount;
    private long fee;
    /**
     * An empty default lets refresh show these limits even if they are never set.
     */
    private String amountLimit = "";
    private String accountLimit = "";
    private JSONObject operationalTime;
    private JSONObject tos;

    public InfoFragment(Activity activity) {
        this.activity = activity;
    }

    /** For the system, which re-creates the fragment; the activity is then its host. */
    public InfoFragment() {
        // With a null activity, the host activity is filled in during onCreateView, before refresh
        // needs it.
        this(null);
    }

    public void setBanks(JSONObject banks) {
        this.banks = banks;
    }

    public void setMinAmount(long minAmount) {
        this.minAmount = minAmount;
    }

    public void setMaxAmount(long maxAmount) {
        this.maxAmount = maxAmount;
    }

    public void setFee(long fee) {
        this.fee = fee;
    }

    public void setAmountLimit(String amountLimit) {
        this.amountLimit = amountLimit;
    }

    public void setAccountLimit(String accountLimit) {
        this.accountLimit = accountLimit;
    }

    public void setOperationalTime(JSONObject operationalTime) {
        this.operationalTime = operationalTime;
    }

    public void setTos(JSONObject tos) {
        this.tos = tos;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept and returned on later calls, so texts filled earlier survive
        // when the view is asked for again.
        if (rootView == null) {
            if (activity == null) activity = requireActivity();
            rootView = inflater.inflate(R.layout.sm_fragment_info, container, false);
            refresh();
        }
        return rootView;
    }

    /** Shows the data set so far; before any arrives the spinner stays. */
    public void refresh() {
        // banks is the sign that data has arrived. Before it arrives, the numbers are still 0 and
        // the objects are null.
        if (rootView == null || banks == null) return;
        AppSession session = AppSession.getInstance(activity);

        text(R.id.amountRange, session.formatCurrency(minAmount) + " - " + session.formatCurrency(maxAmount));
        text(R.id.fee, session.formatCurrency(fee));
        text(R.id.amountLimit, amountLimit);
        text(R.id.accountLimit, accountLimit);
        text(R.id.operationalTime, lines(operationalTime));

        StringBuilder bankLines = new StringBuilder();
        Iterator<String> codes = banks.keys();
        while (codes.hasNext()) {
            // Values that are not objects are skipped, so a stray string entry adds no line.
            JSONObject bank = banks.optJSONObject(codes.next());
            if (bank == null) continue;
            // A newline goes only between entries, leaving no trailing blank line.
            if (bankLines.length() > 0) bankLines.append('\n');
            // The total fee is the bank's own fee plus the base fee. With a bank fee of 2500 and a
            // base fee of 4000, the line shows 6500 formatted. optLong gives 0 when the fee is
            // missing, so only the base fee shows.
            bankLines.append(bank.optString("name")).append(" · ")
                    .append(getString("OPERATIONAL".equals(bank.optString("status"))
                            ? R.string.sm_bank_operational : R.string.sm_bank_closed))
                    .append(" · ").append(session.formatCurrency(bank.optLong("fee") + fee));
        }
        text(R.id.banks, bankLines.toString());

        // The terms are optional; without them, the title and content views keep their layout
        // text.
        if (tos != null) {
            text(R.id.tosTitle, tos.optString("title"));
            ((TextView) rootView.findViewById(R.id.tosContent))
                    .setText(HtmlCompat.fromHtml(tos.optString("content"), HtmlCompat.FROM_HTML_MODE_COMPACT));
        }
        // This is reached only with data present, so the spinner never hides over empty fields.
        rootView.findViewById(R.id.progressLayout).setVisibility(View.GONE);
        rootView.findViewById(R.id.content).setVisibility(View.VISIBLE);
    }

    private void text(int id, CharSequence value) {
        ((TextView) rootView.findViewById(id)).setText(value);
    }

    /** "label: value" per key of an object such as the operating hours. */
    private static String lines(JSONObject object) {
        // A missing object gives an empty string, so unset operating hours show blank.
        if (object == null) return "";
        StringBuilder text = new StringBuilder();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (text.length() > 0) text.append('\n');
            // For example, {"Mon-Fri":"08:00-21:00"} becomes "Mon-Fri: 08:00-21:00". Lines follow
            // the object's key iteration order.
            text.append(key).append(": ").append(object.optString(key));
        }
        return text.toString();
    }
}
