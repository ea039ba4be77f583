/*
 * Shows the user's money-transfer history as a paged list, and lets the user open a transaction to
 * print, share or download its receipt. Pages are fetched as the list is scrolled to its end, and
 * page, totalPages and loading keep requests from overlapping or going past the last page.
 * Printing runs from the details dialog through a receipt fetch, Bluetooth permission and enable
 * requests, a printer dialog and a background print task; the connection is held in printerSocket.
 * Sharing fetches the same receipt, collects header, footer and fee in a dialog, then opens a
 * share activity whose image goes to the system share sheet.
 */
package app.sendmoney.history;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.signaltronik.R;
import com.w38s.ShareActivity;

import adapter.TransactionHistoryAdapter;

import app.order.AlertHelper;

import dialog.LoadingDialog;
import dialogs.DialogBuilder;

import models.PrintDocument;
import data.TransferRecord;
import data.AppSession;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import util.ApiClient;
import util.BluetoothPrinter;
import util.ToastHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendMoneyHistoryFragment extends Fragment {
    private NestedScrollView scrollView;
    /**
     * Current page, starting at 1. It is incremented before each further load and decremented when
     * that load fails, so the next scroll retries the same page.
     */
    private int page;
    /**
     * Page count from the last successful response; no page past it is requested.
     */
    private int totalPages;
    /**
     * True while a request runs, and from a reset until the next response. While true it blocks
     * scroll loads and refreshes.
     */
    private boolean loading;
    /**
     * The next page loads once the item count is no more than the last visible position plus this
     * value.
     */
    private int loadThreshold;
    private int totalItemCount;
    private int lastVisiblePosition;
    ProgressBar progressBar;
    ProgressBar printProgress;
    private final TransactionHistoryAdapter historyAdapter;
    private final LinearLayoutManager layoutManager;
    AppSession session;
    private ApiClient apiClient;
    private SwipeRefreshLayout swipeRefresh;
    private View rootView;
    private BalanceListener balanceListener;
    TransferRecord selectedTransaction;
    /**
     * Set when a connection succeeds and cleared on disconnect; printing starts only while it is
     * set.
     */
    BluetoothSocket printerSocket;
    PrintDocument printData;
    ActivityResultLauncher<Intent> activityLauncher;
    ActivityResultLauncher<String> permissionLauncher;
    /**
     * Tells the shared result handlers which request is outstanding: 1 and 2 for the connect and
     * scan permission requests, 1001 for the enable request and 543 for the share activity.
     */
    int pendingAction = 0;
    BluetoothPrinter bluetoothPrinter;
    Activity activity;
    Button printButton;
    TextInputLayout deviceLayout;
    /**
     * Header, footer, fee and formatted total collected by the share dialog and read by
     * sendToShareActivity.
     */
    String headerText;
    String footerText;
    long fee;
    String formattedTotal;
    /**
     * Receipt layout from the last print fetch whose success flags were both true; null until one
     * succeeds.
     */
    JSONObject receiptJson;

    public SendMoneyHistoryFragment(Activity activity) {
        this.activity = activity;
        this.receiptJson = null;
        this.historyAdapter = new TransactionHistoryAdapter();
        this.layoutManager = new LinearLayoutManager(this.getContext());
        // Paging starts reset, so loading is true until the first response arrives.
        this.resetPaging();
    }

    /**
     * For the system, which re-creates the fragment; the activity is then its host.
     */
    public SendMoneyHistoryFragment() {
        this(null);
    }

    /**
     * Requests the current page of history together with the account in one call. On success the
     * rows are appended to the adapter, so a caller that restarts must clear the adapter and reset
     * paging first.
     */
    private void loadHistory() {
        Map<String, String> postData = this.session.getRequestParams();
        postData.put("requests[send_money][action]", "history");
        postData.put("requests[send_money][page]",
                String.valueOf(this.page));
        postData.put("requests[0]", "account");
        apiClient.post(session.getUrl("get"), postData,
                new ApiClient.ApiCallback() {
                    @Override
                    public void onError(String errorMessage) {
                        // Abort refresh
                        if (SendMoneyHistoryFragment.this.swipeRefresh != null && SendMoneyHistoryFragment.this.swipeRefresh.isRefreshing()) {
                            SendMoneyHistoryFragment.this.swipeRefresh.setRefreshing(false);
                        }

                        // Abort first load
                        if (SendMoneyHistoryFragment.this.page == 1) {
                            SendMoneyHistoryFragment.this.rootView.findViewById(R.id.progressLayout).setVisibility(View.GONE);
                        } else {
                            SendMoneyHistoryFragment.this.page--;
                        }

                        AlertHelper.show(SendMoneyHistoryFragment.this.getContext(), errorMessage, false);

                        // loading is cleared last, so scrolling can trigger the next load again.
                        SendMoneyHistoryFragment.this.loading = false;
                        if (SendMoneyHistoryFragment.this.progressBar != null) {
                            SendMoneyHistoryFragment.this.progressBar.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onSuccess(String response) {
                        // Refresh complete
                        if (SendMoneyHistoryFragment.this.swipeRefresh != null && SendMoneyHistoryFragment.this.swipeRefresh.isRefreshing()) {
                            SendMoneyHistoryFragment.this.swipeRefresh.setRefreshing(false);
                        }

                        // First load complete
                        if (SendMoneyHistoryFragment.this.page == 1) {
                            SendMoneyHistoryFragment.this.rootView.findViewById(R.id.progressLayout).setVisibility(View.GONE);
                        }

                        try {
                            JSONObject json = new JSONObject(response);

                            // Both the top-level and the send_money success flags must be true. If
                            // either is false, the server message is shown and a later page is
                            // rolled back.
                            if (json.getBoolean("success")) {
                                JSONObject history = json.getJSONObject("send_money");

                                if (history.getBoolean("success")) {
                                    JSONObject userDetails = json.getJSONObject("account").getJSONObject("results");

                                    if (SendMoneyHistoryFragment.this.balanceListener != null) {
                                        // The account balance arrives with each page and is passed
                                        // to the listener when one is set.
                                        SendMoneyHistoryFragment.this.balanceListener.onBalanceLoaded(userDetails.getString("balance_str"));
                                    }

                                    // totalPages is refreshed from every successful page.
                                    SendMoneyHistoryFragment.this.totalPages = json.getJSONObject("send_money").getInt("pages");
                                    JSONArray array = json.getJSONObject("send_money").getJSONArray("results");

                                    for (int i = 0; i < array.length(); i++) {
                                        JSONObject transactionData = array.getJSONObject(i);

                                        TransferRecord data = new TransferRecord();
                                        data.setId(transactionData.getInt("id"));
                                        data.setAmount(transactionData.getLong("amount"));
                                        data.setAmountStr(transactionData.getString("amount_str"));
                                        data.setBankCode(transactionData.getString("bank_code"));
                                        data.setBankName(transactionData.getString("bank_name"));
                                        data.setBranchCode(transactionData.getString("branch_code"));
                                        data.setBranchCity(transactionData.getString("branch_city"));
                                        data.setAccountNumber(transactionData.getString("account_number"));
                                        data.setAccountName(transactionData.getString("account_name"));
                                        data.setFee(transactionData.getLong("fee"));
                                        data.setFeeStr(transactionData.getString("fee_str"));
                                        data.setReceipt(transactionData.getString("receipt"));

                                        // Status
                                        switch (transactionData.getString("status")) {
                                            case "DONE":
                                                data.setStatus("SUKSES");
                                                break;
                                            case "CANCELED":
                                                data.setStatus("GAGAL");
                                                break;
                                            case "PENDING":
                                                data.setStatus("PROSES");
                                                break;
                                            default:
                                                data.setStatus(transactionData.getString("status"));
                                                break;
                                        }

                                        data.setDate(transactionData.getString("date"));
                                        data.setShortTime(transactionData.getString("short_time"));

                                        SendMoneyHistoryFragment.this.historyAdapter.addItem(data);
                                    }

                                    // No transactions
                                    if (SendMoneyHistoryFragment.this.page == 1 && array.length() == 0) {
                                        SendMoneyHistoryFragment.this.rootView.findViewById(R.id.layoutInfo).setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    if (SendMoneyHistoryFragment.this.page > 1) SendMoneyHistoryFragment.this.page--;
                                    AlertHelper.show(SendMoneyHistoryFragment.this.activity, history.getString("message"), false);
                                }
                            } else {
                                if (SendMoneyHistoryFragment.this.page > 1) SendMoneyHistoryFragment.this.page--;
                                AlertHelper.show(SendMoneyHistoryFragment.this.activity, json.getString("message"), false);
                            }
                        } catch (JSONException e) {
                            // A malformed or incomplete response also rolls back a later page and
                            // shows the parser message.
                            if (SendMoneyHistoryFragment.this.page > 1) SendMoneyHistoryFragment.this.page--;
                            AlertHelper.show(SendMoneyHistoryFragment.this.activity, e.getMessage(), false);
                        }
                        SendMoneyHistoryFragment.this.loading = false;

                        if (SendMoneyHistoryFragment.this.progressBar != null) {
                            SendMoneyHistoryFragment.this.progressBar.setVisibility(View.GONE);
                        }
                    }
                });
    }

    // print
    private void fetchReceiptThenPrint() {
        // Shows a blocking loader while it fetches the receipt layout for the selected
        // transaction. It then goes on to connectPrinter whether the fetch succeeded, failed or
        // returned bad JSON. receiptJson changes only when both success flags are true.
        LoadingDialog loadingDialog = (new LoadingDialog.LoadingDialogBuilder(this.activity)).setMessage(this.getString(R.string.loading)).setCancelable(false).build();
        loadingDialog.show();
        Map<String, String> postData = this.session.getRequestParams();
        postData.put("requests[send_money][action]", "print");
        postData.put("requests[send_money][id]", String.valueOf(this.selectedTransaction.getId()));
        apiClient.post(session.getUrl("get"), postData, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                loadingDialog.dismiss();

                try {
                    JSONObject json = new JSONObject(response);

                    if (json.getBoolean("success")) {
                        JSONObject data = json.getJSONObject("send_money");

                        if (data.getBoolean("success")) {
                            SendMoneyHistoryFragment.this.receiptJson = json.getJSONObject("send_money").getJSONObject("results");
                        }
                    }
                    SendMoneyHistoryFragment.this.connectPrinter();
                } catch (JSONException e) {
                    SendMoneyHistoryFragment.this.connectPrinter();
                }
            }

            @Override
            public void onError(String errorMessage) {
                loadingDialog.dismiss();
                SendMoneyHistoryFragment.this.connectPrinter();
            }
        });
    }

    // label kolom struk: dipotong/diisi spasi menjadi 12 karakter
    final String formatReceiptLabel(String label) {
        // Pads the label with spaces and keeps its first 12 characters in upper case, so every
        // label column has the same width: Bank becomes BANK followed by eight spaces, and a
        // longer label is cut to 12.
        String filled = label + "                                                ";
        return filled.substring(0, 12).toUpperCase();
    }

    // nilai kolom struk: dipecah per 17 karakter, baris lanjutan menjorok
    final String wrapReceiptText(String text) {
        // Keeps the first 17 characters on the first line and hands the rest to the indented
        // wrapper, so only continuation lines are indented. A value of 17 characters or fewer
        // comes back unchanged; a 40-character value becomes 17 characters, then an indented 17,
        // then an indented 6.
        StringBuilder builder = new StringBuilder();

        if (text.length() > 17) {
            builder.append(text.substring(0, 17));
            builder.append("\n");
            text = wrapReceiptTextIndented(text.substring(17));
        }
        builder.append(text);

        return builder.toString();
    }

    /**
     * Splits the text into 17-character lines recursively. Each call prefixes its own first line
     * with the space run, so every continuation line starts at the same indent, to the right of
     * the label column.
     */
    private String wrapReceiptTextIndented(String text) {
        StringBuilder builder = new StringBuilder();

        if (text.length() > 17) {
            builder.append(text.substring(0, 17));
            builder.append("\n");
            text = this.wrapReceiptTextIndented(text.substring(17));
        }
        builder.append(text);

        return "               " + builder.toString();
    }


    /**
     * Fetches the same receipt as printing does. It copies the header, the body pairs and the
     * footer, with the transaction date, into a PrintDocument and opens the share dialog. On a
     * server error, a false success flag or bad JSON, only the loader is dismissed and nothing
     * else opens.
     */
    private void fetchShareDetails() {
        LoadingDialog loadingDialog = (new LoadingDialog.LoadingDialogBuilder(this.activity)).setMessage(this.getString(R.string.loading)).setCancelable(false).build();
        loadingDialog.show();
        Map<String, String> postData = this.session.getRequestParams();
        postData.put("requests[send_money][action]", "print");
        postData.put("requests[send_money][id]", String.valueOf(this.selectedTransaction.getId()));
        this.apiClient.post(session.getUrl("get"), postData, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                loadingDialog.dismiss();

                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getBoolean("success")) {
                        JSONObject data = json.getJSONObject("send_money");
                        if (data.getBoolean("success")) {
                            JSONObject receipt = data.getJSONObject("results");

                            ArrayList<String[]> body = new ArrayList<>();
                            JSONArray bodyJson = receipt.getJSONArray("body");
                            for (int i = 0; i < bodyJson.length(); i++) {
                                JSONArray keyValue = bodyJson.getJSONArray(i);
                                body.add(new String[]{
                                        keyValue.getString(0),
                                        keyValue.getString(1)
                                });
                            }

                            SendMoneyHistoryFragment.this.printData = new PrintDocument();
                            SendMoneyHistoryFragment.this.printData.setDate(SendMoneyHistoryFragment.this.selectedTransaction.getDate());
                            SendMoneyHistoryFragment.this.printData.setHeader(receipt.getString("header"));
                            SendMoneyHistoryFragment.this.printData.setBody(body);
                            SendMoneyHistoryFragment.this.printData.setNote("");
                            SendMoneyHistoryFragment.this.printData.setFooter(receipt.getString("footer"));

                            SendMoneyHistoryFragment.this.showShareDialog();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String errorMessage) {
                loadingDialog.dismiss();
            }
        });
    }

    /**
     * Walks the list in order and returns true at the first device whose address equals the given
     * one; an empty list returns false.
     */
    final boolean containsDevice(ArrayList<BluetoothDevice> deviceList, String deviceAddress) {
        Iterator<BluetoothDevice> iterator = deviceList.iterator();
        BluetoothDevice device;
        do {
            if (!iterator.hasNext())
                return false;
            device = iterator.next();
        } while (!device.getAddress().equals(deviceAddress));
        return true;
    }

    /**
     * Both kinds of activity result arrive here, and pendingAction, set just before each launch,
     * tells them apart. An accepted enable request starts the printer again, and a refusal shows a
     * toast.
     */
    private void handleActivityResult(ActivityResult result) {
        if (this.pendingAction == 1001) {
            if (result.getResultCode() == Activity.RESULT_OK) {
                this.bluetoothPrinter.start();
            } else {
                ToastHelper.make(this.activity, this.getString(R.string.bluetooth_disabled), Toast.LENGTH_SHORT, ToastHelper.TYPE_ERROR).show();
            }
        } else if (this.pendingAction == 543) { // Share
            // A share result is used only when it is OK and carries an image_uri extra, which is
            // parsed and handed to the share sheet.
            if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null && result.getData().getStringExtra("image_uri") != null) {
                this.shareImage(Uri.parse(result.getData().getStringExtra("image_uri")));
            }
        }
    }

    /**
     * With pendingAction 1, a granted connect permission moves on to the scan check; any other
     * pending value sends a grant straight to the enable request. A denial stops the flow without
     * a message.
     */
    private void handlePermissionResult(Boolean isGranted) {
        if (this.pendingAction == 1) {
            if (isGranted) {
                this.checkBluetoothScanPermission();
            }
        } else {
            if (isGranted) {
                this.requestBluetoothEnable();
            }
        }
    }

    /**
     * Swipe-to-refresh handler. When no load is running, paging restarts at page 1 and the list is
     * cleared before the reload; during a load the spinner is just stopped, so a refresh never
     * overlaps a request.
     */
    private void refreshHistory() {
        if (!this.loading) {
            this.resetPaging();
            this.historyAdapter.clear();
            this.rootView.findViewById(R.id.layoutInfo).setVisibility(View.GONE);

            this.loadHistory();
        } else {
            this.swipeRefresh.setRefreshing(false);
        }
    }

    private void downloadReceipt(DialogInterface dialog, int which) { // Download
        // Clearing printProgress keeps later connection callbacks from touching the progress bar,
        // since they check it for null; the receipt is then downloaded through the session.
        this.printProgress = null;

        this.session.downloadFile(this.selectedTransaction.getReceipt());
    }

    private void closeDetails(DialogInterface dialog, int which) {
        this.printProgress = null;
    }

    private void printFromDetails(DialogInterface dialog, int which) {
        // Each print from the details dialog starts with a fresh receipt fetch.
        this.fetchReceiptThenPrint();
    }

    private void dismissAndShare(AlertDialog transactionDetails, View view) {
        // The details dialog closes before the share flow's loader and dialog appear.
        transactionDetails.dismiss();
        this.fetchShareDetails();
    }

    private void bindShareButton(ImageButton share, AlertDialog transactionDetails, DialogInterface dialogInterface) {
        share.setOnClickListener(view -> this.dismissAndShare(transactionDetails, view));
    }

    private void showTransactionDetails(View transactionView, int transactionPosition) {
        // Remembers the tapped row as selectedTransaction, which every later print and share step
        // reads, then fills the details layout from it.
        this.selectedTransaction = this.historyAdapter.getItem(transactionPosition);

        View transactionDetails = View.inflate(this.activity, R.layout.sm_details, null);
        transactionDetails.findViewById(R.id.layoutInfo).setVisibility(View.GONE);
        transactionDetails.findViewById(R.id.footer).setVisibility(View.GONE);
        ImageButton share = transactionDetails.findViewById(R.id.share);
        share.setVisibility(View.VISIBLE);
        TextView date = transactionDetails.findViewById(R.id.date);
        date.setText(this.selectedTransaction.getDate());
        transactionDetails.findViewById(R.id.sDate1).setVisibility(View.VISIBLE);
        transactionDetails.findViewById(R.id.sDate2).setVisibility(View.VISIBLE);
        // nominal detail
        ((TextView) transactionDetails.findViewById(R.id.amount)).setText(this.selectedTransaction.getAmountStr());
        // nama bank tujuan
        ((TextView) transactionDetails.findViewById(R.id.bank)).setText(this.selectedTransaction.getBankName());
        // cabang
        if (this.selectedTransaction.getBranch() == null || this.selectedTransaction.getBranch().isEmpty()) {
            // Without a branch, the branch row and its divider are hidden.
            transactionDetails.findViewById(R.id.divider).setVisibility(View.GONE);
            transactionDetails.findViewById(R.id.branchLayout).setVisibility(View.GONE);
        } else {
            ((TextView) transactionDetails.findViewById(R.id.branch)).setText(this.selectedTransaction.getBranch());
        }
        String accountNumber = this.selectedTransaction.getAccountNumber() + " - " +
                this.selectedTransaction.getAccountName();
        // nomor rekening
        ((TextView) transactionDetails.findViewById(R.id.accountNumber)).setText(accountNumber);
        ((TextView) transactionDetails.findViewById(R.id.fee)).setText(this.selectedTransaction.getFeeStr());
        transactionDetails.findViewById(R.id.button).setVisibility(View.GONE);
        // SUKSES atau GAGAL atau PROSES
        ((TextView) transactionDetails.findViewById(R.id.status)).setText(this.selectedTransaction.getStatus());
        transactionDetails.findViewById(R.id.keteranganDivider).setVisibility(View.VISIBLE);
        transactionDetails.findViewById(R.id.keteranganLayout).setVisibility(View.VISIBLE);
        // untuk buat alert dialog
        DialogBuilder builder = new DialogBuilder(this.activity);
        builder.setView(transactionDetails);

        // Download is offered only when the transaction has a receipt value.
        if (!this.selectedTransaction.getReceipt().isEmpty()) { // RECEIPT
            builder.setNeutralButton("Download", (dialog, which) -> SendMoneyHistoryFragment.this.downloadReceipt(dialog, which));
        }

        builder.setNegativeButton(R.string.close, (dialog, which) -> SendMoneyHistoryFragment.this.closeDetails(dialog, which));

        // Print is offered only for successful transactions. Stored statuses are already mapped,
        // so a server DONE is stored as SUKSES, and DONE is matched as well.
        if (this.selectedTransaction.getStatus().equalsIgnoreCase("SUKSES") ||
                this.selectedTransaction.getStatus().equalsIgnoreCase("DONE")) {
            // mencetak kuintasi
            builder.setPositiveButton(R.string.print, (dialog, which) -> SendMoneyHistoryFragment.this.printFromDetails(dialog, which));
        }

        AlertDialog dialog = builder.create();

        // The share button gets its listener once the dialog exists, because the click has to
        // dismiss that dialog.
        dialog.setOnShowListener((DialogInterface dialogInterface) -> bindShareButton(share, dialog, dialogInterface));
        // membuat dialog tampil
        dialog.show();
    }

    private void loadNextPage() {
        // Scrolls fully down, then advances page and requests it; the caller has already set
        // loading.
        this.scrollView.fullScroll(View.FOCUS_DOWN);

        this.page++;
        this.loadHistory();
    }

    private void onScrollChanged(NestedScrollView scrollView, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        // Acts only when scrolled to the very end, where scrollY equals content height minus
        // viewport height. With 20 items, last visible index 19 and threshold 1, the check 20 <=
        // 20 passes and a load starts if pages remain.
        if (scrollY == scrollView.getChildAt(0).getMeasuredHeight() - scrollView.getMeasuredHeight()) {
            this.totalItemCount = this.layoutManager.getItemCount();
            this.lastVisiblePosition = this.layoutManager.findLastVisibleItemPosition();

            if (this.page < this.totalPages && !this.loading && this.totalItemCount <= this.lastVisiblePosition + this.loadThreshold) {
                this.loading = true;

                this.progressBar.setVisibility(View.VISIBLE);
                // The load is posted, so it runs after the progress bar has been made visible.
                this.progressBar.post((SendMoneyHistoryFragment.this::loadNextPage));
            }
        }
    }

    private void onDeviceSelected(AutoCompleteTextView deviceView, ArrayList deviceNames, ArrayList devices, AdapterView parent, View selectedDevice, int position, long id) {
        // Shows progress while connecting, cancels any discovery, then connects to the device at
        // the picked position. devices and deviceNames share indices, so the position is valid for
        // both.
        this.printProgress.setVisibility(View.VISIBLE);
        deviceView.setAdapter(new ArrayAdapter<>(this.activity, android.R.layout.simple_spinner_dropdown_item, deviceNames));
        // Bluetooth manager
        if (this.bluetoothPrinter.getAdapter().isDiscovering()) {
            this.bluetoothPrinter.getAdapter().cancelDiscovery();
        }
        this.bluetoothPrinter.connect((BluetoothDevice) devices.get(position));
    }

    private void onPrintDialogCancel(DialogInterface dialog, int which) {
        // The device field is forgotten, so connection callbacks stop updating the closed dialog,
        // and a running scan is cancelled.
        this.deviceLayout = null;
        // Bluetooth manager
        if (this.bluetoothPrinter.getAdapter().isDiscovering()) {
            this.bluetoothPrinter.getAdapter().cancelDiscovery();
        }
    }

    /**
     * Used for the share dialog's cancel button, which needs no action beyond the dialog closing.
     */
    private static void ignoreDialogClick(DialogInterface dialog, int which) {
    }

    /**
     * Share counterpart of the print save. The header is capped at 32 characters and the footer at
     * 160; non-empty ones are saved, and both are kept in fields for sendToShareActivity. The fee
     * becomes the transaction fee plus the typed extra, and the extra is saved.
     */
    private void saveAndSharePrintSettings(TextInputEditText headerInput, TextInputEditText footerInput, TextInputEditText feeInput, DialogInterface dialog, int which) {
        // header print
        if (headerInput.getText() == null || headerInput.getText().toString().isEmpty()) {
            this.headerText = "";
        } else {
            String header;
            int length = headerInput.getText().length();
            header = headerInput.getText().toString();
            if (length > 32) {
                header = header.substring(0, 32);
            }

            this.headerText = header;

            if (!this.headerText.isEmpty()) {
                this.session.getPreferences().edit().putString("print_header", this.headerText).apply();
            } else {
                this.session.getPreferences().edit().remove("print_header").apply();
            }
        }
        // footer print
        if (footerInput.getText() == null || footerInput.getText().toString().isEmpty()) {
            this.footerText = "";
        } else {
            String footer;
            if (footerInput.getText().length() > 160) {
                footer = footerInput.getText().toString().substring(0, 160);
            } else {
                footer = footerInput.getText().toString();
            }

            this.footerText = footer;

            if (!this.footerText.isEmpty()) {
                this.session.getPreferences().edit().putString("print_footer", this.footerText).apply();
            } else {
                this.session.getPreferences().edit().remove("print_footer").apply();
            }
        }

        if (feeInput.getText() == null || feeInput.getText().toString().isEmpty()) {
            // A blank fee field uses the transaction fee alone and keeps the saved extra fee.
            this.fee = this.selectedTransaction.getFee();
        } else {
            long fee;
            try {
                fee = Long.parseLong(feeInput.getText().toString().replaceAll("[^\\d]", ""));
            } catch (NumberFormatException e) {
                // No digits, or more than a long holds: nothing is shared, and the error is shown.
                ToastHelper.make(this.activity, e.getMessage(), Toast.LENGTH_SHORT, ToastHelper.TYPE_ERROR).show();
                return;
            }
            // For example, a fee of 6500 plus a typed 2.500 gives 9000 here, and 2500 is saved.
            this.fee = this.selectedTransaction.getFee() + fee;

            this.session.getPreferences().edit().putLong("send_money_fee", fee).apply();
        }
        // The formatted total, amount plus fee, is passed on to the share activity.
        this.formattedTotal = this.session.formatCurrency(this.selectedTransaction.getAmount() + this.fee);
        this.sendToShareActivity();
    }

    private TextWatcher createFeeWatcher(TextInputEditText feeInput) {
        return new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // The watcher removes itself before setText so its own change does not call it again,
            // then adds itself back. Digits are kept and regrouped with Indonesian separators, so
            // typing 25000 shows 25.000, and the cursor moves to the end. Text with no digits
            // fails to parse; the exception is logged and the text stays as typed.
            public void afterTextChanged(Editable s) {
                feeInput.removeTextChangedListener(this);
                try {
                    String input = s.toString().replaceAll("[^\\d]", "");
                    DecimalFormat df = (DecimalFormat) NumberFormat.getInstance(new Locale("in", "ID"));
                    df.applyPattern("#,##0.###");
                    long number = Long.parseLong(input);
                    String formatted = df.format(number);

                    feeInput.setText(formatted);
                    if (feeInput.getText() != null) {
                        feeInput.setSelection(feeInput.getText().length());
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                feeInput.addTextChangedListener(this);
            }
        };
    }

    private void checkBluetoothConnectPermission() {
        // On Android 12 and later, Bluetooth needs runtime permissions, checked for connect first
        // and then for scan. Earlier versions go straight to the enable request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (Objects.requireNonNull(this.getActivity()).checkSelfPermission(
                    Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) { // PackageManager.PERMISSION_GRANTED
                this.checkBluetoothScanPermission();
            } else {
                // pendingAction 1 makes a granted connect request continue to the scan check.
                this.pendingAction = 1;
                this.permissionLauncher.launch(Manifest.permission.BLUETOOTH_CONNECT);
            }
        } else {
            this.requestBluetoothEnable();
        }
    }

    private void checkBluetoothScanPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (Objects.requireNonNull(this.getActivity()).checkSelfPermission(
                    Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                // pendingAction 2 makes a granted scan request continue to the enable request.
                this.pendingAction = 2;
                this.permissionLauncher.launch(Manifest.permission.BLUETOOTH_SCAN);
                return;
            }
        }
        this.requestBluetoothEnable();
    }


    // untuk cetak
    private void connectPrinter() {
        // Bluetooth manager
        if (this.bluetoothPrinter == null) {
            // The printer helper and its callback are created once and reused; every call, first
            // or not, runs start.
            this.bluetoothPrinter = new BluetoothPrinter();

            this.bluetoothPrinter.setCallback(new BluetoothPrinter.PrinterCallback() {
                // When the adapter is ready, the printer dialog opens with the helper's device
                // list.
                public void onAdapterReady(BluetoothAdapter adapter) {
                    SendMoneyHistoryFragment.this.showPrinterDialog(SendMoneyHistoryFragment.this.bluetoothPrinter.getDevices());
                }

                public void onPermissionRequired() {
                    SendMoneyHistoryFragment.this.checkBluetoothConnectPermission();
                }

                public void onBluetoothUnsupported() {
                    ToastHelper.make(SendMoneyHistoryFragment.this.activity, SendMoneyHistoryFragment.this.getString(R.string.bluetooth_not_supported), Toast.LENGTH_SHORT, ToastHelper.TYPE_ERROR).show();
                }

                public void onConnected(BluetoothSocket socket) {
                    // View work is moved to the UI thread. The device address is saved so the next
                    // printer dialog reconnects to it, and each view is touched only if its field
                    // is still set.
                    SendMoneyHistoryFragment.this.activity.runOnUiThread((() -> {
                        SendMoneyHistoryFragment.this.session.getPreferences().edit().putString("print_device", socket.getRemoteDevice().getAddress()).apply();

                        SendMoneyHistoryFragment.this.printerSocket = socket;

                        if (SendMoneyHistoryFragment.this.printProgress != null) {
                            SendMoneyHistoryFragment.this.printProgress.setVisibility(View.GONE);
                        }

                        if (SendMoneyHistoryFragment.this.printButton != null) {
                            SendMoneyHistoryFragment.this.printButton.setEnabled(true);
                        }

                        if (SendMoneyHistoryFragment.this.deviceLayout != null) {
                            SendMoneyHistoryFragment.this.deviceLayout.setErrorEnabled(false);
                            SendMoneyHistoryFragment.this.deviceLayout.setEnabled(true);
                        }
                    }));
                }

                public void onConnectFailed(BluetoothDevice device, IOException e) {
                    // A failed connection shows an error on the device field and re-enables it, so
                    // another device can be picked.
                    SendMoneyHistoryFragment.this.activity.runOnUiThread((() -> {
                        if (SendMoneyHistoryFragment.this.printProgress != null) {
                            SendMoneyHistoryFragment.this.printProgress.setVisibility(View.GONE);
                        }

                        if (SendMoneyHistoryFragment.this.deviceLayout != null) {
                            SendMoneyHistoryFragment.this.deviceLayout.setError(SendMoneyHistoryFragment.this.getString(R.string.connecting_failed));
                            SendMoneyHistoryFragment.this.deviceLayout.setErrorEnabled(true);
                            SendMoneyHistoryFragment.this.deviceLayout.setEnabled(true);
                        }
                    }));
                }

                public void onDisconnected() {
                    // Clearing printerSocket stops printing: the dialog's print handler checks it,
                    // and the print button is disabled.
                    SendMoneyHistoryFragment.this.printerSocket = null;

                    if (SendMoneyHistoryFragment.this.printProgress != null) {
                        SendMoneyHistoryFragment.this.printProgress.setVisibility(View.VISIBLE);
                    }

                    if (SendMoneyHistoryFragment.this.printButton != null) {
                        SendMoneyHistoryFragment.this.printButton.setEnabled(false);
                    }

                    if (SendMoneyHistoryFragment.this.deviceLayout != null) {
                        SendMoneyHistoryFragment.this.deviceLayout.setErrorEnabled(false);
                        SendMoneyHistoryFragment.this.deviceLayout.setEnabled(false);
                    }
                }
            });
        }
        this.bluetoothPrinter.start();
    }


    /**
     * Builds the printer dialog. Its fee, paper size, header, footer and device fields are filled
     * from preferences, and its device drop-down from the given devices. It has search, cancel and
     * print buttons; the search and print handlers are attached on show.
     */
    private void showPrinterDialog(ArrayList<BluetoothDevice> devices) {
        // membuat dialog yang ada devices bluetooth
        View printerDialog = View.inflate(this.activity, R.layout.print_share_dialog, null);
        TextInputEditText feeInput = printerDialog.findViewById(R.id.price);
        ((TextInputLayout) feeInput.getParent().getParent()).setHint(this.activity.getString(R.string.fee));
        ((TextInputLayout) feeInput.getParent().getParent()).setHelperText(
                "Biaya layanan anda akan ditambahkan biaya layanan kami sebesar " +
                        this.session.formatCurrency(this.selectedTransaction.getFee()) + ".");
        ((TextInputLayout) feeInput.getParent().getParent()).setHelperTextEnabled(true);
        feeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // The watcher is added before the saved fee is set, so the starting value is shown
        // grouped.
        feeInput.addTextChangedListener(this.createFeeWatcher(feeInput));
        feeInput.setText(String.valueOf(this.session.getPreferences().getLong("send_money_fee",
                0)));

        AutoCompleteTextView sizeView = printerDialog.findViewById(R.id.paperSize);
        TextInputEditText headerInput = printerDialog.findViewById(R.id.header);
        TextInputEditText footerInput = printerDialog.findViewById(R.id.footer);
        AutoCompleteTextView deviceView = printerDialog.findViewById(R.id.devices);
        // deviceLayout is kept on the fragment so connection callbacks can show errors on it.
        this.deviceLayout =
                (TextInputLayout) deviceView.getParent().getParent();
        this.deviceLayout.setVisibility(View.VISIBLE);
        // Paper size, header and footer fields are shown unless the print_show_form preference is
        // false.
        if (this.session.getPreferences().
                getBoolean("print_show_form", true)) {
            ((TextInputLayout) sizeView.getParent().getParent()).setVisibility(View.VISIBLE);
            ((TextInputLayout) headerInput.getParent().getParent()).setVisibility(View.VISIBLE);
            ((TextInputLayout) footerInput.getParent().getParent()).setVisibility(View.VISIBLE);
        }
        this.printProgress = printerDialog.findViewById(R.id.progressBar);

        String currentDevice = this.session.getPreferences().getString("print_device",
                "");
        String currentSize = this.session.getPreferences().getString("print_size", "58mm");
        String currentHeader = this.session.getPreferences().getString("print_header",
                "");
        String currentFooter = this.session.getPreferences().getString("print_footer",
                "");

        sizeView.setText(currentSize);
        sizeView.setAdapter(new ArrayAdapter<>(this.activity,
                android.R.layout.simple_spinner_dropdown_item, this.session.getPaperSizes()));
        headerInput.setText(currentHeader);
        footerInput.setText(currentFooter);

        ArrayList<String> deviceNames = new ArrayList<>();

        // Names use the device name or its address. The device the open socket is connected to is
        // only preselected. Otherwise the saved device is preselected and connected to, after any
        // open connection is dropped and any scan is cancelled.
        for (int i = 0; i < devices.size(); i++) {
            deviceNames.add((devices.get(i).getName() != null) ?
                    devices.get(i).getName() : devices.get(i).getAddress());

            if (this.printerSocket != null && this.printerSocket.isConnected() &&
                    this.printerSocket.getRemoteDevice().getAddress().equals(devices.get(i).getAddress())) {
                deviceView.setText(deviceNames.get(i));
            } else if (devices.get(i).getAddress().equals(currentDevice)) {
                deviceView.setText(deviceNames.get(i));

                if (this.printerSocket != null && this.printerSocket.isConnected()) {
                    this.bluetoothPrinter.disconnect();
                }

                // Bluetooth manager
                if (this.bluetoothPrinter.getAdapter().isDiscovering()) {
                    this.bluetoothPrinter.getAdapter().cancelDiscovery();
                }
                this.bluetoothPrinter.connect(devices.get(i));
            }
        }

        // With no devices, the field stays disabled until a search finds one.
        if (deviceNames.size() == 0) {
            this.deviceLayout.setEnabled(false);
        }

        deviceView.setAdapter(new ArrayAdapter<>(this.activity, android
                .R.layout.simple_spinner_dropdown_item, deviceNames));

        deviceView.setOnItemClickListener((AdapterView<?> parent, View selectedDevice, int position, long id) ->
                this.onDeviceSelected(deviceView, deviceNames, devices, parent, selectedDevice, position, id));

        DialogBuilder
                builder = new DialogBuilder(this.activity);
        // Not cancelable, so the dialog closes only through its buttons.
        builder.setCancelable(false);
        builder.setView(printerDialog);
        // Search and print get null listeners here. They are attached on show, so their clicks do
        // not close the dialog.
        builder.setNeutralButton(R.string.search2, null);
        // membuat tombol "batal" di dialog cetak
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> onPrintDialogCancel(dialog, which));
        // membuat tombol cetak
        builder.setPositiveButton(R.string.print, null);

        AlertDialog dialog = builder.create();

        // The same deviceNames and devices lists go to the show listener, and through it to
        // discovery, so devices found later are selectable here.
        dialog.setOnShowListener(new PrintDialogShowListener(this, deviceNames, deviceView, printerDialog, dialog, devices, headerInput, footerInput, feeInput));
        dialog.show();
    }

    private void requestBluetoothEnable() {
        // pendingAction is set before the launch, so the result handler knows this was the enable
        // request.
        this.pendingAction = 1001;

        this.activityLauncher.launch(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
    }

    private void resetPaging() {
        // Back to page 1 with no known page count. loading is left true, so no scroll load starts
        // before the next response clears it.
        this.page = 1;
        this.totalPages = 0;
        this.loading = true;
        this.loadThreshold = 1;
        this.totalItemCount = 0;
        this.lastVisiblePosition = 0;
    }

    private void sendToShareActivity() {
        // Replaces the three placeholders in the body with the formatted amount, the fee including
        // the typed extra, and their total; other rows are kept as they are.
        ArrayList<String[]> data = this.printData.getBody();

        for (int i = 0; i < this.printData.getBody().size(); i++) {
            String[] keyValue = this.printData.getBody().get(i);

            switch (keyValue[1]) {
                case "{AMOUNT}":
                    data.set(i, new String[]{keyValue[0], this.session.formatCurrency(this.selectedTransaction.getAmount())});
                    break;
                case "{FEE}":
                    data.set(i, new String[]{keyValue[0], this.session.formatCurrency(this.fee)});
                    break;
                case "{TOTAL_AMOUNT}":
                    data.set(i, new String[]{keyValue[0], this.session.formatCurrency(this.selectedTransaction.getAmount() + this.fee)});
                    break;
            }
        }

        this.printData.setBody(data);

        Intent bitmapIntent = new Intent(this.activity, ShareActivity.class);
        bitmapIntent.putExtra("file_name", this.getString(R.string.transaction_details) + "-" +
                this.selectedTransaction.getId() + ".png");
        // A blank header falls back to the saved user_name preference.
        bitmapIntent.putExtra("header", (this.headerText.isEmpty()) ?
                this.session.getPreferences().getString("user_name", "") : this.headerText);
        bitmapIntent.putExtra("footer", this.footerText);
        bitmapIntent.putExtra("harga", this.formattedTotal);
        bitmapIntent.putExtra("data", this.printData);
        bitmapIntent.putExtra("print_logo", false);

        // pendingAction 543 routes the returned image to shareImage.
        this.pendingAction = 543;
        this.activityLauncher.launch(bitmapIntent);
    }

    // konfirmasi detail layar untuk dibagikan.
    private void showShareDialog() {
        // membuat dialog share receipt
        View shareDialog = View.inflate(this.activity, R.layout.print_share_dialog, null);
        // membuat icon dialog share receipt
        ((ImageView) shareDialog.findViewById(R.id.icon)).setImageResource(R.drawable.ic_share_white_24dp);
        // membuat judul dialog share receipt
        ((TextView) shareDialog.findViewById(R.id.title)).setText(R.string.share);
        // membuat input biaya layanan tambahan
        TextInputEditText feeInput = shareDialog.findViewById(R.id.price);
        ((TextInputLayout) feeInput.getParent().getParent()).setHint(this.activity.getString(R.string.fee));
        ((TextInputLayout) feeInput.getParent().getParent()).setHelperText(
                "Biaya layanan anda akan ditambahkan biaya layanan kami sebesar " + this.session.formatCurrency(this.selectedTransaction.getFee()) + ".");
        ((TextInputLayout) feeInput.getParent().getParent()).setHelperTextEnabled(true);
        // The fee field is set up as in the printer dialog: numeric, grouped by the watcher and
        // prefilled with the saved extra fee.
        feeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        feeInput.addTextChangedListener(this.createFeeWatcher(feeInput));
        feeInput.setText(String.valueOf(this.session.getPreferences().
                getLong("send_money_fee", 0)));
        // membuat header untuk dialog share receipt
        TextInputEditText headerInput = shareDialog.findViewById(R.id.header);
        ((TextInputLayout) headerInput.getParent().getParent()).setVisibility(View.VISIBLE);
        // membuat footer untuk dialog share receipt
        TextInputEditText footerInput = shareDialog.findViewById(R.id.footer);
        ((TextInputLayout) footerInput.getParent().getParent()).setVisibility(View.VISIBLE);

        ((TextInputLayout) shareDialog.findViewById(R.id.devices).getParent().getParent()).
                setVisibility(View.GONE);
        ((TextInputLayout) shareDialog.findViewById(R.id.paperSize).getParent().getParent()).
                setVisibility(View.GONE);

        // The device and paper size fields are hidden above and the progress bar here, since
        // sharing needs no printer.
        shareDialog.findViewById(R.id.progressBar).setVisibility(View.GONE);
        DialogBuilder builder = new DialogBuilder(this.activity);
        builder.setCancelable(false);
        builder.setView(shareDialog);
        // membuat tombol "batal" di dialog share receipt
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> ignoreDialogClick(dialog, which));
        // membuat tombol share receipt
        builder.setPositiveButton(R.string.share, (dialog, which) -> saveAndSharePrintSettings(headerInput, footerInput, feeInput, dialog, which));
        // Each button closes the dialog when clicked; share also saves the settings and opens the
        // share activity.
        builder.create().show();
    }

    // membagikan gambar
    private void shareImage(Uri imageUri) {
        // Sends the image through the system chooser. From Android 7 on, the receiving app is
        // granted read access to the content URI.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
        this.startActivity(Intent.createChooser(shareIntent, this.getString(R.string.share)));
    }

    // untuk refresh history pengiriman uang
    public void refresh() {
        // Does nothing before the view exists.
        if (this.rootView == null) {
            return;
        }

        if (!this.loading) {
            this.resetPaging();

            this.historyAdapter.clear();
            this.rootView.findViewById(R.id.layoutInfo).setVisibility(View.GONE);
            // Unlike the swipe handler, this shows the full-screen loader, since no refresh
            // spinner is running.
            this.rootView.findViewById(R.id.progressLayout).setVisibility(View.VISIBLE);

            this.loadHistory();
        } else {
            this.swipeRefresh.setRefreshing(false);
        }
    }

    public void setBalanceListener(BalanceListener listener) {
        this.balanceListener = listener;
    }

    public interface BalanceListener {
        void onBalanceLoaded(String balance);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Result launchers are registered in onCreate because they must be registered before the
        // fragment starts.
        this.activityLauncher = this.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::handleActivityResult);

        this.permissionLauncher = this.registerForActivityResult(new ActivityResultContracts.RequestPermission(), this::handlePermissionResult);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // An existing view is reused, keeping the loaded list and paging state.
        if (this.rootView != null) {
            return this.rootView;
        }


        // The no-argument constructor leaves activity null, so the host activity is used instead.
        if (this.activity == null) this.activity = this.requireActivity();
        this.rootView = inflater.inflate(R.layout.sm_fragment_history, container, false);

        this.session = AppSession.getInstance(this.activity);
        this.apiClient = new ApiClient(this.activity);
        this.scrollView = this.rootView.findViewById(R.id.nestedScrollView);
        this.swipeRefresh = this.rootView.findViewById(R.id.swipeRefreshLayout);
        RecyclerView recyclerView = this.rootView.findViewById(R.id.recyclerView);
        this.progressBar = this.rootView.findViewById(R.id.progressBar);
        // data histori pengiriman uang
        recyclerView.setLayoutManager(this.layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(this.historyAdapter);

        this.historyAdapter.setOnItemClickListener(SendMoneyHistoryFragment.this::showTransactionDetails);

        this.scrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) SendMoneyHistoryFragment.this::onScrollChanged);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Handles a list no taller than the scroll view, where the outer view may not
                // scroll at all, so a scroll of the list itself loads the next page.
                if (SendMoneyHistoryFragment.this.page < SendMoneyHistoryFragment.this.totalPages
                        && !SendMoneyHistoryFragment.this.loading &&
                        recyclerView.getHeight() <= SendMoneyHistoryFragment.this.scrollView.getHeight()) {
                    SendMoneyHistoryFragment.this.loading = true;

                    SendMoneyHistoryFragment.this.progressBar.setVisibility(View.VISIBLE);
                    SendMoneyHistoryFragment.this.progressBar.post(this::requestNextPage);
                }
            }

            private void requestNextPage() {
                SendMoneyHistoryFragment.this.scrollView.fullScroll(View.FOCUS_DOWN);

                SendMoneyHistoryFragment.this.page++;
                SendMoneyHistoryFragment.this.loadHistory();
            }
        });

        this.swipeRefresh.setOnRefreshListener((SendMoneyHistoryFragment.this::refreshHistory));

        // The first page loads as soon as the view is created.
        this.loadHistory();

        return this.rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Bluetooth manager
        if (this.bluetoothPrinter != null) {
            // The printer connection is closed and released with the fragment, and the field is
            // nulled, so a later connectPrinter would build a new helper.
            this.bluetoothPrinter.disconnect();
            this.bluetoothPrinter.release();
            this.bluetoothPrinter = null;
        }
    }
}
