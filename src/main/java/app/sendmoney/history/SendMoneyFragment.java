/*
 * Runs a money-transfer form. One request loads the balance, the amount limits, the base fee, and
 * the bank and branch lists, and the form is wired only when the server reports the transfer
 * feature as available. Sending checks amount, bank, branch and account number on the device, then
 * asks the server to check the transfer and polls until a recipient name comes back. A details
 * dialog and then a password dialog follow, and one parameter map is carried through every step,
 * gains the password, and is finally resent with action "send". Bank and branch pick lists fill
 * selectedBank and selectedBranch, which onSendClick reads, and results go back to the host
 * through SendMoneyListener.
 */
package app.sendmoney.history;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dialog.LoadingDialog;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.signaltronik.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.w38s.VerificationsActivity;

import app.adapter.SearchableListAdapter;

import app.order.AlertHelper;

import dialogs.DialogBuilder;

import data.AppSession;
import app.session.SelectionItem;

import util.ApiClient;
import util.ToastHelper;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps all form state in fields, so a view built once in onCreateView is reused and its listeners
 * stay attached.
 */
public class SendMoneyFragment extends Fragment {

    /**
     * Context for dialogs, requests and toasts; when null, onCreateView fills it from
     * requireActivity().
     */
    private Activity activity;
    /**
     * Optional host callback; every call on it is guarded by a null check, so the fragment works
     * without one.
     */
    private SendMoneyListener listener;
    /**
     * Boxed limits and base fee stay null until loadTransferInfo succeeds; onSendClick unboxes
     * them, which is only reachable after that success wires the send button.
     */
    private Long minAmount;
    private Long fee;
    private Long maxAmount;
    /**
     * Key into banks for the chosen bank, set by onBankSelected; null until the user picks one.
     */
    private String selectedBank;
    /**
     * Key into branches for the chosen branch; it is only required when the bank code is in
     * branchBankCodes.
     */
    private String selectedBranch;
    /**
     * The bank or branch bottom sheet opened last; each open replaces it, and a selection
     * dismisses it.
     */
    private BottomSheetDialog sheetDialog;
    /**
     * Bank code mapped to an object holding at least name, fee and status, as read by
     * showBankDialog and the fee lookups.
     */
    private JSONObject banks;
    /**
     * Branch code mapped to a display name; set to an empty object when the server sends anything
     * other than an object.
     */
    private JSONObject branches;
    private TextInputEditText accountNumberField;
    private AutoCompleteTextView bankField;
    private AutoCompleteTextView branchField;
    private EditText amountField;
    /**
     * Bank codes that need a branch; also decides whether the branch field and the details-dialog
     * branch row are shown.
     */
    private List<String> branchBankCodes;
    private TextView feeView;
    /**
     * Created on first use and shared by the account inquiry and the final send, so only one
     * spinner exists at a time.
     */
    private LoadingDialog progressDialog;
    private AppSession session;
    private ApiClient httpClient;
    /**
     * Balance from the latest account response, compared with the amount plus fees before sending.
     */
    private long balance = 0;
    /**
     * Cached inflated view; returned as-is when the system asks for the view again, so the form
     * keeps its text and listeners.
     */
    private View rootView;

    public SendMoneyFragment(Activity act) {
        activity = act;
    }

    /**
     * For the system, which re-creates the fragment; the activity is then its host.
     */
    public SendMoneyFragment() {
        // Passes null so that onCreateView takes the host activity through requireActivity().
        this(null);
    }

    // Definisikan interface untuk komunikasi
    public interface SendMoneyListener {
        /**
         * Receives the server's preformatted balance text, after loading and again after each
         * send.
         */
        void onBalanceChanged(String newBalanceText);

        /**
         * Called only when the send request and its send_money part both report success, with the
         * server's transfer id and message.
         */
        void onTransferSent(int transferId, String message);

        /**
         * Receives banks, min, max, fee, amount_limit, account_limit, operational_time and tos
         * collected in loadTransferInfo.
         */
        void onDataLoaded(JSONObject data);

        /**
         * Lets the host fill the account number field, for example from a picker it opens.
         */
        void onAccountIconClicked(TextInputEditText accountNumberField);
    }

    /**
     * Must be set before the load finishes to receive onBalanceChanged and onDataLoaded from the
     * first request.
     */
    public void setListener(SendMoneyListener listener) {
        this.listener = listener;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Returning the cached view skips re-inflating and re-requesting, so loadTransferInfo runs
        // once per fragment instance.
        if (rootView != null) return rootView;
        if (activity == null) activity = requireActivity();
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(
                R.layout.sm_fragment_send,
                container,
                false
        );
        session = AppSession.getInstance(activity);
        httpClient = new ApiClient(activity);

        // The fixed list of bank codes that require a branch choice.
        branchBankCodes = Arrays.asList("bni", "bsm", "cimb");

        amountField = rootView.findViewById(R.id.amount);
        bankField = rootView.findViewById(R.id.bank);
        branchField = rootView.findViewById(R.id.branch);
        accountNumberField = rootView.findViewById(R.id.accountNumber);
        feeView = rootView.findViewById(R.id.fee);

        ((TextInputLayout) accountNumberField.getParent().getParent())
                .setEndIconOnClickListener(this::onAccountIconClick);

        // Form listeners are not set here; they are attached only after a successful load, so the
        // form can't be submitted before limits and banks exist.
        loadTransferInfo();
        return rootView;
    }

    private void onAccountIconClick(View v) {
        if (listener != null) {
            listener.onAccountIconClicked(accountNumberField);
        }
    }

    /**
     * Requests account data and send-money settings in one call; requests[0]=account makes the
     * response carry an "account" section beside "send_money".
     */
    private void loadTransferInfo() {
        Map<String, String> params = session.createParams();
        params.put("requests[0]", "account");
        params.put("requests[send_money][action]", "get");
        httpClient.request(session.getUrl("get"), params, new ApiClient.ApiCallback() {
            // Transport failures show the message and leave the progress bar visible and the
            // content hidden.
            @Override
            public void onFailure(String data) {
                AlertHelper.show(activity, data, false);
            }

            @Override
            public void onSuccess(String data) {
                try {
                    JSONObject json = new JSONObject(data);
                    if (json.getBoolean("success")) {
                        JSONObject sendMoney = json.getJSONObject("send_money");
                        // The progress bar hides as soon as the outer request succeeds, whether or
                        // not the transfer feature is available.
                        rootView.findViewById(R.id.progressBar).setVisibility(View.GONE);

                        JSONObject accountResults = json.getJSONObject("account").getJSONObject("results");
                        JSONObject results = sendMoney.getJSONObject("results");

                        // Balance and limits are stored before the availability check, so the
                        // fields are filled even when the form stays hidden.
                        balance = accountResults.getInt("balance");
                        minAmount = results.getLong("min");
                        maxAmount = results.getLong("max");
                        fee = results.getLong("fee");
                        banks = results.getJSONObject("banks");
                        // results.get throws JSONException when "branches" is missing, which lands
                        // in the catch below; a present non-object value gives an empty map
                        // instead.
                        if (results.get("branches") instanceof JSONObject) {
                            branches = results.getJSONObject("branches");
                        } else {
                            branches = new JSONObject();
                        }
                        // Any missing key in this block throws before onDataLoaded, so the host
                        // gets all the listed fields or none.
                        if (listener != null) {
                            listener.onBalanceChanged(accountResults.getString("balance_str"));
                            JSONObject passData = new JSONObject();
                            passData.put("banks", banks);
                            passData.put("min", minAmount);
                            passData.put("max", maxAmount);
                            passData.put("fee", fee);
                            passData.put("amount_limit", results.getString("amount_limit"));
                            passData.put("account_limit", results.getString("account_limit"));
                            passData.put("operational_time", results.getJSONObject("operational_time"));
                            passData.put("tos", results.getJSONObject("info").getJSONObject("tos"));

                            listener.onDataLoaded(passData);
                        }
                        // The inner send_money success flag decides between showing the form and
                        // showing the server's reason.
                        if (sendMoney.getBoolean("success")) {
                            rootView.findViewById(R.id.content).setVisibility(View.VISIBLE);
                            ((TextView) rootView.findViewById(R.id.title)).setText(results.getJSONObject("info").getJSONObject("powered").getString("title"));
                            // The header image loads asynchronously; the footer becomes visible
                            // only once the bitmap arrives, and a failed load leaves it hidden.
                            Picasso.get().load(results.getJSONObject("info").getJSONObject("powered").getString("image")).into(new Target() {
                                @Override
                                public void onPrepareLoad(Drawable placeHolderDrawable) {
                                }

                                @Override
                                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                                }

                                @Override
                                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                    ((ImageView) rootView.findViewById(R.id.image)).setImageBitmap(bitmap);
                                    rootView.findViewById(R.id.footer).setVisibility(View.VISIBLE);
                                }
                            });
                            // Wiring the form here means it is active only when the feature is
                            // available and banks and branches are loaded.
                            setupFormListeners();
                        } else {
                            TextView info = rootView.findViewById(R.id.info);
                            info.setText(sendMoney.getString("message"));
                            info.setVisibility(View.VISIBLE);
                            info.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.slide_down));

                            // A message containing "verifikasi", compared in lower case, also
                            // shows a button that opens the verification screen.
                            if (sendMoney.getString("message").toLowerCase().contains("verifikasi")) {
                                MaterialButton link = rootView.findViewById(R.id.link);
                                link.setOnClickListener(this::openVerifications);
                                link.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        AlertHelper.show(activity, json.getString("message"), false);
                    }
                } catch (JSONException ex) {
                    // Parse errors and missing keys are shown with the exception text as the alert
                    // message.
                    AlertHelper.show(activity, ex.getMessage(), false);
                }
            }

            private void openVerifications(View v) {
                // The "verify" extra is set to true for VerificationsActivity.
                Intent verification = new Intent(activity, VerificationsActivity.class).putExtra("verify", true);
                startActivity(verification);
            }
        });
    }

    /**
     * Called once per successful load; it adds the amount watcher and the bank, branch and send
     * handlers.
     */
    private void setupFormListeners() {
        // Both maps are set just before this is called, so this return is a guard and is not
        // normally taken.
        if (banks == null || branches == null) {
            return;
        }

        // Focus goes to the amount field first, the field the watcher reformats as the user types.
        amountField.requestFocus();
        amountField.addTextChangedListener(createAmountWatcher());

        bankField.setOnClickListener(this::onBankFieldClick);
        ((TextInputLayout) bankField.getParent().getParent())
                .setEndIconOnClickListener(this::onBankEndIconClick);

        branchField.setOnClickListener(this::onBranchFieldClick);
        ((TextInputLayout) branchField.getParent().getParent())
                .setEndIconOnClickListener(this::onBranchEndIconClick);

        rootView.findViewById(R.id.button).setOnClickListener(this::onSendClick);
    }

    /**
     * The sheet opens only when the drop-down popup is showing; otherwise any open sheet is
     * closed.
     */
    private void onBankFieldClick(View v) {
        if (bankField.isPopupShowing()) {
            try {
                showBankDialog();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (sheetDialog != null)
            sheetDialog.dismiss();
    }

    /**
     * The end icon opens the bank sheet directly, with no popup check.
     */
    private void onBankEndIconClick(View v) {
        try {
            showBankDialog();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirrors onBankFieldClick for the branch field and sheet.
     */
    private void onBranchFieldClick(View v) {
        if (branchField.isPopupShowing()) {
            try {
                showBranchDialog();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (sheetDialog != null)
            sheetDialog.dismiss();
    }

    /**
     * Mirrors onBankEndIconClick for the branch sheet.
     */
    private void onBranchEndIconClick(View v) {
        try {
            showBranchDialog();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Collects every error before returning, so all invalid fields are marked in one tap; the
     * server check starts only when none were found.
     */
    private void onSendClick(View v) {
        // Keeps digits only, so the thousands dots added by the amount watcher are dropped;
        // "1.500.000" becomes "1500000".
        String amountStr = Objects.requireNonNull(amountField.getText()).toString().replaceAll("[^\\d]", "");
        String accountNumber = Objects.requireNonNull(accountNumberField.getText()).toString().replaceAll("[^\\d]", "");
        TextInputLayout bankLayout = (TextInputLayout) bankField.getParent().getParent();
        TextInputLayout branchLayout = (TextInputLayout) branchField.getParent().getParent();
        TextInputLayout accountLayout = (TextInputLayout) accountNumberField.getParent().getParent();

        boolean hasError = false;
        // Old field errors are cleared first so that only the current problems stay marked.
        bankLayout.setErrorEnabled(false);
        branchLayout.setErrorEnabled(false);
        accountLayout.setErrorEnabled(false);

        // An empty amount shows a toast but validation goes on, so bank and account errors still
        // appear.
        if (amountStr.isEmpty()) {
            ToastHelper.makeText(activity, getString(R.string.error_transfer_amount),
                    Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
            hasError = true;
        } else {
            // More digits than a long holds count as the largest amount, which the range check
            // below refuses.
            long amount = amountStr.length() > 18 ? Long.MAX_VALUE : Long.parseLong(amountStr);
            // Total is the amount plus the chosen bank's fee plus the base fee. Example: amount
            // 50000, bank fee 2500, base fee 1000 gives 53500; with a balance of 50000 the balance
            // check fails and 53500 is shown.
            long total;
            try {
                total = amount + banks.getJSONObject(selectedBank).getLong("fee") + fee;
            } catch (JSONException e) {
                // When the bank entry can't be read, for instance before a bank is chosen, the
                // balance check uses the amount alone.
                total = amount;
            }

            // Bounds are inclusive: with min 10000, an amount of exactly 10000 passes and 9999
            // fails.
            if (minAmount > amount || maxAmount < amount) {
                ToastHelper.makeText(activity,
                        getString(R.string.err_send_money_2)
                                .replace("{MIN}", session.formatCurrency(minAmount))
                                .replace("{MAX}", session.formatCurrency(maxAmount)),
                        Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
                hasError = true;
            } else if (total > balance) {
                ToastHelper.makeText(activity,
                        getString(R.string.err_transfer)
                                .replace("{RP}", session.formatCurrency(total)),
                        Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
                hasError = true;
            }
        }

        if (selectedBank == null) {
            bankLayout.setError(getString(R.string.err_send_money_3));
            bankLayout.setErrorEnabled(true);
            hasError = true;
        }
        // A branch is required only for banks in branchBankCodes; other banks pass with
        // selectedBranch still null.
        if (selectedBank != null && branchBankCodes.contains(selectedBank) && selectedBranch == null) {
            branchLayout.setError(getString(R.string.err_send_money_4));
            branchLayout.setErrorEnabled(true);
            hasError = true;
        }
        // Counts digits after stripping, so an account number needs at least six digits.
        if (accountNumber.length() < 6) {
            accountLayout.setError(getString(R.string.err_send_money_5));
            accountLayout.setErrorEnabled(true);
            hasError = true;
        }

        if (!hasError) {
            // Passes the digit-only amount string, which showTransferDetails later parses back
            // into a long.
            checkTransfer(amountStr, selectedBank, selectedBranch, accountNumber);
        }
    }

    /**
     * Builds the mutable map that every later step reuses; a missing branch is sent as an empty
     * string, which showTransferDetails reads as "no branch".
     */
    private void checkTransfer(String amount, String bankCode, String branchCode, String accountNumber) {
        Map<String, String> params = session.createParams();
        params.put("requests[send_money][action]", "check");
        params.put("requests[send_money][amount]", amount);
        params.put("requests[send_money][bank]", bankCode);
        params.put("requests[send_money][branch]", branchCode == null ? "" : branchCode);
        params.put("requests[send_money][account_number]", accountNumber);
        inquireAccount(params, false);
    }

    /**
     * Sends a check request and, while the recipient name is still empty, re-sends the same map
     * every two seconds with no retry limit; the progress dialog stays up until a name, an error
     * or a failure ends the loop.
     */
    private void inquireAccount(Map<String, String> params, boolean isRetry) {
        // Created lazily and kept, so sendTransfer can reuse the same dialog.
        if (progressDialog == null) {
            progressDialog = new LoadingDialog.LoadingDialogBuilder(activity)
                    .setMessage(getString(R.string.processing))
                    .setCancelable(false)
                    .build();
        }
        // Retries call this again while the dialog is still up; the check avoids showing it twice.
        if (!progressDialog.isShowing()) progressDialog.show();
        // Retries add get_account_inquiry=1 to the shared map once; the containsKey check stops
        // repeat puts, and sendTransfer removes the key again.
        if (isRetry && !params.containsKey("requests[send_money][get_account_inquiry]")) {
            params.put("requests[send_money][get_account_inquiry]", "1");
        }

        httpClient.request(session.getUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onFailure(String data) {
                progressDialog.dismiss();
                AlertHelper.show(activity, data, false);
            }

            @Override
            public void onSuccess(String data) {
                try {
                    JSONObject json = new JSONObject(data);
                    if (json.getBoolean("success")) {
                        JSONObject sendMoney = json.getJSONObject("send_money");
                        if (sendMoney.getBoolean("success")) {
                            JSONObject results = sendMoney.getJSONObject("results");
                            // An empty account name means the inquiry is still pending; any
                            // non-empty value, including a status word, moves on to
                            // showTransferDetails.
                            if (!results.getString("account_name").isEmpty()) {
                                progressDialog.dismiss();
                                // showTransferDetails can throw JSONException for a missing bank
                                // or branch key, which the catch below reports.
                                showTransferDetails(params, sendMoney.getJSONObject("results").getString("account_name"));
                            } else {
                                // Account name not available yet, ask again shortly
                                new Handler().postDelayed(() -> retryInquiry(params), 2000);
                            }
                        } else {
                            // Every exit that ends polling dismisses the progress dialog before
                            // showing a message.
                            progressDialog.dismiss();
                            AlertHelper.show(activity, sendMoney.getString("message"), false);
                        }
                    } else {
                        progressDialog.dismiss();
                        AlertHelper.show(activity, json.getString("message"), false);
                    }
                } catch (JSONException ex) {
                    progressDialog.dismiss();
                    AlertHelper.show(activity, ex.getMessage(), false);
                }
            }

            private void retryInquiry(Map<String, String> retryParams) {
                inquireAccount(retryParams, true);
            }
        });
    }

    /**
     * Builds the confirmation dialog from the shared params map plus the recipient name; the same
     * method runs again when the user backs out of the password dialog.
     */
    private void showTransferDetails(Map<String, String> params, String accountName) throws JSONException {
        switch (accountName) {
            // These account names are status words rather than names: the alert shows them with
            // underscores turned into spaces, so "BLACK_LISTED" reads "BLACK LISTED", and no
            // transfer dialog opens.
            case "SUSPECTED_ACCOUNT":
            case "BLACK_LISTED":
            case "INVALID_ACCOUNT_NUMBER":
                AlertHelper.show(activity,
                        accountName.replaceAll("_", " "), false);
                return;
        }

        View view = View.inflate(activity, R.layout.sm_details, null);

        TextView amountText = view.findViewById(R.id.amount);
        // The amount string is digits only, so parseLong succeeds here for values that passed the
        // range check.
        amountText.setText(session.formatCurrency(
                Long.parseLong(Objects.requireNonNull(params.get("requests[send_money][amount]")))
        ));

        TextView bankText = view.findViewById(R.id.bank);
        bankText.setText(banks.getJSONObject(Objects.requireNonNull(params.get("requests[send_money][bank]")))
                .getString("name"));

        // The branch row is hidden when no branch was sent or the bank doesn't use branches, so a
        // stale branch from an earlier bank is not shown.
        if (Objects.requireNonNull(params.get("requests[send_money][branch]")).isEmpty()
                || !branchBankCodes.contains(params.get("requests[send_money][bank]"))) {
            view.findViewById(R.id.divider).setVisibility(View.GONE);
            view.findViewById(R.id.branchLayout).setVisibility(View.GONE);
        } else {
            TextView branchText = view.findViewById(R.id.branch);
            branchText.setText(branches.getString(Objects.requireNonNull(params.get("requests[send_money][branch]"))));
        }

        // Shown as the account number, a dash, then the name returned by the inquiry.
        String accountDetail = params.get("requests[send_money][account_number]") + " - " + accountName;
        TextView accountNumberText = view.findViewById(R.id.accountNumber);
        accountNumberText.setText(accountDetail);

        TextView feeText = view.findViewById(R.id.fee);
        // Shows the same combined fee as the bank list: bank fee plus base fee, for example 2500 +
        // 1000 = 3500.
        feeText.setText(session.formatCurrency(
                banks.getJSONObject(Objects.requireNonNull(params.get("requests[send_money][bank]")))
                        .getLong("fee") + fee));

        DialogBuilder dialogBuilder = new DialogBuilder(activity);
        // Non-cancelable, so it closes only through the close or confirm buttons wired in
        // setupDetailDialog.
        dialogBuilder.setCancelable(false);
        dialogBuilder.setView(view);

        AlertDialog dialog = dialogBuilder.create();
        // Button listeners are attached once the dialog is shown, working on the inflated view
        // passed in.
        dialog.setOnShowListener(dialogInterface ->
                setupDetailDialog(view, dialog, params, accountName, dialogInterface));
        dialog.show();
    }

    private void setupDetailDialog(View view, AlertDialog dialog,
                                   Map<String, String> params, String accountName,
                                   DialogInterface dialogInterface) {
        view.findViewById(R.id.close).setOnClickListener(v -> dismissDialog(dialog, v));
        // Confirm closes this dialog and opens the password dialog with the same map and name.
        view.findViewById(R.id.button).setOnClickListener(v -> confirmTransfer(dialog, params, accountName, v));
    }

    private static void dismissDialog(AlertDialog dialog, View v) {
        dialog.dismiss();
    }

    private void confirmTransfer(AlertDialog dialog, Map<String, String> params, String accountName, View v) {
        dialog.dismiss();
        showPasswordDialog(params, accountName);
    }

    /**
     * Second confirmation step; it asks for the password that sendTransfer sends along with the
     * transfer.
     */
    private void showPasswordDialog(Map<String, String> params, String accountName) {
        View view = View.inflate(activity, R.layout.sm_dialog_password, null);
        TextInputEditText passwordField = view.findViewById(R.id.password);

        DialogBuilder dialogBuilder = new DialogBuilder(activity);
        // Non-cancelable, so close returns to the details dialog rather than just hiding the
        // dialog.
        dialogBuilder.setCancelable(false);
        dialogBuilder.setView(view);

        AlertDialog dialog = dialogBuilder.create();
        dialog.setOnShowListener(dialogInterface -> setupPasswordDialog(view, dialog, params, accountName, passwordField, dialogInterface));
        dialog.show();
    }

    private void setupPasswordDialog(View view, AlertDialog dialog,
                                     Map<String, String> params, String accountName,
                                     TextInputEditText passwordField, DialogInterface dialogInterface) {
        // Close rebuilds the details dialog from the unchanged map, so the user can review the
        // transfer again.
        view.findViewById(R.id.close).setOnClickListener(v -> reopenTransferDetails(dialog, params, accountName, v));
        // Confirm hands the field itself over, so the text is read at click time.
        view.findViewById(R.id.button).setOnClickListener(v -> onPasswordConfirm(passwordField, dialog, params, v));
    }

    private void reopenTransferDetails(AlertDialog dialog, Map<String, String> params, String accountName, View v) {
        dialog.dismiss();
        try {
            showTransferDetails(params, accountName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void onPasswordConfirm(TextInputEditText passwordField, AlertDialog dialog,
                                   Map<String, String> params, View v) {
        // An empty password does nothing and keeps the dialog open; no error is shown.
        if (passwordField.getText() == null || passwordField.getText().toString().isEmpty()) {
            return;
        }
        dialog.dismiss();
        // The password is written into the shared map, so it is included if this map is sent
        // again.
        params.put("requests[send_money][password]", passwordField.getText().toString());
        sendTransfer(params);
    }

    /**
     * Turns the checked map into a send request; the password and account fields from the check
     * are sent unchanged.
     */
    private void sendTransfer(Map<String, String> params) {
        if (progressDialog == null) {
            progressDialog = new LoadingDialog.LoadingDialogBuilder(activity)
                    .setMessage(getString(R.string.processing))
                    .setCancelable(false)
                    .build();
        }
        // The shared dialog may already be showing; this avoids a second show call.
        if (!progressDialog.isShowing()) progressDialog.show();

        // The inquiry flag from polling is removed so it isn't sent with the send request.
        params.remove("requests[send_money][get_account_inquiry]");
        params.remove("requests[send_money][action]");
        params.put("requests[send_money][action]", "send");
        // Asks for the account section again so the response carries the new balance.
        params.put("requests[0]", "account");

        httpClient.request(session.getUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onFailure(String data) {
                progressDialog.dismiss();
                AlertHelper.show(activity, data, false);
            }

            @Override
            public void onSuccess(String data) {
                // Dismissed before parsing, so every outcome below ends with the spinner gone.
                progressDialog.dismiss();
                try {
                    JSONObject json = new JSONObject(data);
                    if (json.getBoolean("success")) {
                        JSONObject accountData = json.getJSONObject("account");
                        // Balance and host text are updated whenever the outer request succeeds,
                        // even if the transfer itself was refused.
                        balance = accountData.getJSONObject("results").getInt("balance");
                        if (listener != null) {
                            listener.onBalanceChanged(accountData.getJSONObject("results").getString("balance_str"));
                        }
                        JSONObject sendMoney = json.getJSONObject("send_money");
                        if (sendMoney.getBoolean("success")) {
                            // Only the account number is cleared; amount, bank and branch stay
                            // filled for another transfer.
                            accountNumberField.setText("");
                            if (listener != null) {
                                listener.onTransferSent(sendMoney.getJSONObject("results").getInt("id"), sendMoney.getJSONObject("results").getString("message"));
                            }
                        } else {
                            AlertHelper.show(activity, sendMoney.getString("message"), false);
                        }
                    } else {
                        AlertHelper.show(activity, json.getString("message"), false);
                    }
                } catch (JSONException ex) {
                    AlertHelper.show(activity, ex.getMessage(), false);
                }
            }
        });
    }

    /**
     * Opens a searchable bottom sheet of available banks; a tap goes through onBankSelected.
     */
    private void showBankDialog() throws JSONException {
        View view = View.inflate(
                activity,
                R.layout.contact_list_dialog,
                null
        );
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_baseline_arrow_back_24);
        // Tinted only when the icon resolved, so a missing drawable doesn't cause a null
        // dereference.
        if (toolbar.getNavigationIcon() != null)
            toolbar.getNavigationIcon().setTint(getResources().getColor(R.color.black));

        EditText searchBox = view.findViewById(R.id.search);
        searchBox.setHint(R.string.search_bank);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        ArrayList<SelectionItem> items = new ArrayList<>();

        // Items follow the JSONObject's key iteration order.
        Iterator<String> bankKeys = banks.keys();
        while (bankKeys.hasNext()) {
            String key = bankKeys.next();
            // A non-object entry, or one whose status is not "OPERATIONAL", is left out of the
            // list.
            if (!(banks.get(key) instanceof JSONObject) || !banks.getJSONObject(key)
                    .getString("status").equals("OPERATIONAL")) {
                continue; // Skip entries that are not operational bank objects
            }
            SelectionItem item = new SelectionItem();
            item.setId(key);
            item.setTitle(banks.getJSONObject(key).getString("name"));
            // The subtitle shows the per-bank fee plus the base fee, the same total as feeView and
            // the details dialog.
            item.setSubtitle("Biaya layanan " + session.formatCurrency(
                    banks.getJSONObject(key).getLong("fee") + fee));
            item.setIcon(R.drawable.ic_baseline_account_balance_24);

            items.add(item);
        }
        setupBankList(searchBox, recyclerView, items);

        // Replaces the stored sheet so onBankSelected dismisses this one.
        sheetDialog = new BottomSheetDialog(activity);
        sheetDialog.setContentView(view);
        sheetDialog.setCancelable(true);
        sheetDialog.setOnShowListener(dialogInterface -> setupBankSheet(view, toolbar, dialogInterface));
        sheetDialog.show();
    }

    /**
     * Same sheet layout as the bank list, filled from branches with one item per key, each titled
     * by its value.
     */
    private void showBranchDialog() throws JSONException {
        View view = View.inflate(
                activity,
                R.layout.contact_list_dialog,
                null
        );
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_baseline_arrow_back_24);
        if (toolbar.getNavigationIcon() != null)
            toolbar.getNavigationIcon().setTint(getResources().getColor(R.color.black));

        EditText searchBox = view.findViewById(R.id.search);
        searchBox.setHint(R.string.search_branch);

        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        ArrayList<SelectionItem> branchItems = new ArrayList<>();
        Iterator<String> branchKeys = branches.keys();
        while (branchKeys.hasNext()) {
            String key = branchKeys.next();
            SelectionItem item = new SelectionItem();
            item.setId(key);
            // Branch values are read as strings; getString throws JSONException for a missing
            // value, which the click handlers catch and print.
            item.setTitle(branches.getString(key));
            item.setSubtitle("");
            item.setIcon(R.drawable.ic_baseline_pin_drop_24);
            branchItems.add(item);
        }
        setupBranchList(searchBox, recyclerView, branchItems);

        // Stored in sheetDialog so onBranchSelected can close it.
        sheetDialog = new BottomSheetDialog(activity);
        sheetDialog.setContentView(view);
        sheetDialog.setCancelable(true);
        sheetDialog.setOnShowListener(dialogInterface -> setupBranchSheet(view, toolbar, dialogInterface));
        sheetDialog.show();
    }

    /**
     * Runs after the sheet is shown, when the content view has a measured height to use as the
     * peek height.
     */
    private static void setupBankSheet(View view, Toolbar toolbar, DialogInterface dialogInterface) {
        FrameLayout bottomSheet = ((BottomSheetDialog) dialogInterface)
                .findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            // A peek height equal to the content height makes the sheet open showing the whole
            // list area.
            BottomSheetBehavior.from(bottomSheet).setPeekHeight(view.getHeight());
        }
        // The toolbar's back arrow closes the sheet.
        toolbar.setNavigationOnClickListener(v -> dismissBankSheet(dialogInterface, v));
    }

    /**
     * Same peek-height and back-arrow setup as setupBankSheet, for the branch sheet.
     */
    private static void setupBranchSheet(View view, Toolbar toolbar, DialogInterface dialogInterface) {
        FrameLayout bottomSheet = ((BottomSheetDialog) dialogInterface)
                .findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            BottomSheetBehavior.from(bottomSheet).setPeekHeight(view.getHeight());
        }
        toolbar.setNavigationOnClickListener(v -> dismissBranchSheet(dialogInterface, v));
    }

    private static void dismissBankSheet(DialogInterface dialogInterface, View v) {
        dialogInterface.dismiss();
    }

    private static void dismissBranchSheet(DialogInterface dialogInterface, View v) {
        dialogInterface.dismiss();
    }

    /**
     * Each keystroke in the search box runs the adapter's filter with the full current text.
     */
    private void setupBankList(EditText searchBox, RecyclerView recyclerView, ArrayList<SelectionItem> items) {
        SearchableListAdapter adapter = new SearchableListAdapter(
                items,
                this::onBankSelected
        );

        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                adapter.getFilter().filter(s.toString());
            }
        });

        // A vertical list is used for the items.
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
    }

    /**
     * Same as setupBankList, but a tap calls onBranchSelected.
     */
    private void setupBranchList(EditText searchBox, RecyclerView recyclerView, ArrayList<SelectionItem> items) {
        SearchableListAdapter adapter = new SearchableListAdapter(
                items,
                this::onBranchSelected
        );

        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                adapter.getFilter().filter(s.toString());
            }
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
    }

    /**
     * Reformats the amount with Indonesian grouping as the user types; "1500000" is shown as
     * "1.500.000".
     */
    private TextWatcher createAmountWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The watcher removes itself before setText, which would otherwise call
                // afterTextChanged again without end.
                amountField.removeTextChangedListener(this);
                try {
                    // Digits only, so the dots from an earlier format are removed before parsing
                    // again.
                    String cleanString = s.toString().replaceAll("[^\\d]", "");
                    DecimalFormat formatter = (DecimalFormat) NumberFormat.getInstance(new Locale("in", "ID"));
                    formatter.applyPattern("#,##0.###");
                    // An empty field or a digit string too long for a long throws
                    // NumberFormatException; the text is then left as typed.
                    String formatted = formatter.format(Long.parseLong(cleanString));
                    amountField.setText(formatted);
                    // The cursor moves to the end, because setText would otherwise put it at the
                    // start.
                    amountField.setSelection(Objects.requireNonNull(amountField.getText()).length());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                // Re-added in every path, including after a parse failure, so formatting continues
                // on the next edit.
                amountField.addTextChangedListener(this);
            }
        };
    }

    /**
     * Stores the chosen bank, shows its combined fee, and shows or hides the branch field by bank
     * code; selectedBranch is not changed here.
     */
    private void onBankSelected(int position, SelectionItem item) {
        selectedBank = item.getId();
        TextInputLayout layout = (TextInputLayout) branchField.getParent().getParent();
        // Clears any branch error, since the branch requirement may no longer apply to the new
        // bank.
        layout.setErrorEnabled(false);

        try {
            feeView.setText(session.formatCurrency(banks.getJSONObject(item.getId()).getLong("fee")
                    + fee));
        } catch (JSONException e) {
            // When the bank's fee can't be read, the fee view falls back to a fixed string
            // resource.
            feeView.setText(R.string.dot3);
        }

        layout.setVisibility(branchBankCodes.contains(item.getId()) ? View.VISIBLE : View.GONE);

        // The field shows the bank's name, while selectedBank holds its code.
        bankField.setText(item.getTitle());
        if (bankField.isFocused()) {
            bankField.setSelection(item.getTitle().length());
        }

        // Closes the sheet that was opened last, which is the one that produced this selection.
        if (sheetDialog != null)
            sheetDialog.dismiss();
    }

    /**
     * Stores the branch code and shows its name; onSendClick and checkTransfer read the code.
     */
    private void onBranchSelected(int position, SelectionItem item) {
        selectedBranch = item.getId();
        branchField.setText(item.getTitle());
        if (branchField.isFocused()) {
            branchField.setSelection(item.getTitle().length());
        }

        // Closes the open branch sheet after a selection.
        if (sheetDialog != null)
            sheetDialog.dismiss();
    }
}
