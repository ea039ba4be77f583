/*
 * Shows one transaction, looked up by the "id" extra. onCreate calls loadTransaction, which asks
 * the server for several datasets in one "get" request, fills the shared fields (transaction,
 * account, testimonial, printDocument, bankAccount, productChoices and others) and then calls
 * renderTransaction to build the layout and menu. While the transaction is in process, a Timer
 * polls its status every 5 seconds for up to three minutes and restarts the screen once processing
 * ends; onPause and onStop stop the timer and onResume starts it again. The user can confirm a
 * payment (with a reCAPTCHA token and an image captcha when needed), cancel, send complaints and
 * testimonials, share a receipt image through ShareActivity, or print over Bluetooth after a chain
 * of permission and enable requests. Most successful actions reload by starting the same intent
 * and finishing.
 */
package com.w38s;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.signaltronik.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import dialog.LoadingDialog;

import adapters.ContentDetailsAdapter;

import app.order.AlertHelper;
import app.order.OrderDialog;

import models.Account;
import models.Category;
import models.CourierInfo;
import models.PaymentMethod;
import models.PrintDocument;
import models.Product;
import models.ShippingAddress;
import models.Testimonial;
import models.TransactionInfo;

import util.ApiClient;
import util.BluetoothPrinter;
import util.ToastHelper;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * loadTransaction's response handler fills the data fields before renderTransaction reads them.
 * The view fields (confirmButton, arrowView, deviceLayout, progressBar, printBtn) are set only
 * once their screen part or dialog exists. The printer callbacks null-check them because a printer
 * event can arrive when no print dialog is open.
 */
public class TransactionDetailsActivity extends BaseFontActivity {
  Product ppobProduct;
  Category productCategory;
  LinearLayout detailsContainer;
  MaterialButton confirmButton;
  String recaptchaKey;
  /**
   * Set by startConfirmCountdown and set back to null in the countdown's onFinish.
   */
  CountDownTimer paymentTimer;
  ImageView arrowView;
  /**
   * Saved by onCreateOptionsMenu. Together with rendered, it lets addMenuItems run from whichever
   * of the menu callback and renderTransaction happens second.
   */
  Menu menu;
  /**
   * Becomes true at the end of the detail rendering in renderTransaction. onCreateOptionsMenu
   * checks it before adding items.
   */
  boolean rendered;
  /**
   * Present only when the response had a "bank_account" object. Holds the keys "account" and
   * "name", which are read when showing and copying the transfer account.
   */
  ArrayMap<String, String> bankAccount;
  /**
   * The price string that replaces "{HARGA}" in receipt rows when printing or sharing. It falls
   * back to the transaction amount when empty.
   */
  String printPrice;
  Testimonial testimonial;
  BluetoothPrinter printer;
  /**
   * The connected printer socket. onConnecting sets it to null and onConnected sets it on the UI
   * thread; showPrintDialog compares its remote address to decide whether to reconnect.
   */
  BluetoothSocket printSocket;
  TextInputLayout deviceLayout;
  ProgressBar progressBar;
  Button printBtn;
  PrintDocument printDocument;
  /**
   * Label/value pairs from "content_details". When non-empty, they are shown in a RecyclerView
   * instead of the plain details layout.
   */
  ArrayList<String[]> contentDetails;
  ActivityResultLauncher<Intent> activityLauncher;
  ActivityResultLauncher<String> requestPermissionLauncher;
  OrderDialog.ProductChoiceDialog productChoices;
  Handler handler;
  /**
   * Runs pollTransaction on its own background thread. It is null whenever polling is stopped,
   * which onResume checks before creating a new one.
   */
  Timer pollTimer;
  /**
   * Set to true by the three-minute cutoff, after which onResume no longer restarts polling.
   */
  boolean pollStopped;
  /**
   * Set on the Timer thread in pollTransaction and cleared in the request callbacks. volatile
   * makes each write visible to the other thread, so a new poll is skipped while one is still
   * pending.
   */
  volatile boolean requestInFlight;
  ApiClient apiClient;
  SwipeRefreshLayout swipeRefresh;
  Account account;
  TransactionInfo transaction;
  /**
   * Passed to ShareActivity. Stays true unless the response carries a "print_logo" result.
   */
  boolean printLogo = true;
  /**
   * Tags which flow started the shared launchers, so that their callbacks can branch. 1001 means
   * the Bluetooth enable request, 543 the share screen, 1 the connect permission and 2 the scan
   * permission.
   */
  int printRequestCode = 0;

  /**
   * Closes the review dialog before the edit form opens, so only one dialog is on screen.
   */
  private void onEditTestimonialDismiss(
      DialogInterface dialogInterface,
      View view) {
    dialogInterface.dismiss();
    showEditTestimonial();
  }

  /**
   * Sends a one-line complaint to "send-feedback" with invoice_id "0". The loading dialog is
   * dismissed first on every path. A network failure, success=false or unreadable JSON each end in
   * an alert.
   */
  private void sendComplaint(String message) {
    String complaint = "Komplain Transaksi ID: " + this.transaction.getId() + " > " + message;
    LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(this.hostContext).setMessage(getString(R.string.processing)).setCancelable(false).build();
    loadingDialog.show();
    Map<String, String> params = appConfig.params();
    params.put("message", complaint);
    params.put("invoice_id", "0");
    apiClient.request(appConfig.buildUrl("send-feedback"), params, new ApiClient.ApiCallback() {
      @Override
      public void onFailure(String errorMessage) {
        loadingDialog.dismiss();
        AlertHelper.show(hostContext, errorMessage, false);
      }

      @Override
      public void onResponse(String response) {
        loadingDialog.dismiss();
        try {
          JSONObject json = new JSONObject(response);
          if (!json.getBoolean("success")) {
            AlertHelper.show(hostContext, json.getString("message"), false);
            return;
          }
          // Stores the time in seconds. showPaymentHelp compares against it to allow one feedback
          // message per two minutes.
          appConfig.setFeedbackTime(System.currentTimeMillis() / 1000);
          ToastHelper.make(hostContext, json.getString("message"), Toast.LENGTH_LONG, ToastHelper.SUCCESS).show();
        } catch (JSONException e) {
          AlertHelper.show(hostContext, e.getMessage(), false);
        }
      }
    });
  }

  /**
   * Called from the dialog's show listener, so the buttons act on the dialog that is actually
   * showing.
   */
  private void bindTestimonialReviewButtons(
      MaterialButton closeButton,
      MaterialButton editButton,
      DialogInterface dialogInterface) {
    closeButton.setOnClickListener(view -> dismissDialogAction(dialogInterface, view));
    editButton.setOnClickListener(view -> onEditTestimonialDismiss(dialogInterface, view));
  }

  /**
   * Creates or updates the testimonial for this transaction. On success, the activity restarts so
   * that loadTransaction fetches the stored testimonial again.
   */
  private void sendTestimonial(String message) {
    // An edit that leaves the message unchanged sends nothing. The caller has already dismissed
    // the form, so the user gets no further feedback.
    if (this.testimonial != null && this.testimonial.getMessage().equals(message)) {
      return;
    }
    LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(this.hostContext).setMessage(getString(R.string.processing)).setCancelable(false).build();
    loadingDialog.show();
    Map<String, String> params = appConfig.params();
    params.put("message", message);
    params.put("transaction_id", String.valueOf(this.transaction.getId()));
    new ApiClient(this).request(appConfig.buildUrl("send-testimonial"), params, new ApiClient.ApiCallback() {
      @Override
      public void onFailure(String errorMessage) {
        loadingDialog.dismiss();
        AlertHelper.show(hostContext, errorMessage, false);
      }

      @Override
      public void onResponse(String response) {
        loadingDialog.dismiss();
        try {
          JSONObject json = new JSONObject(response);
          if (!json.getBoolean("success")) {
            AlertHelper.show(hostContext, json.getString("message"), false);
            return;
          }
          ToastHelper.make(hostContext, json.getString("message"), Toast.LENGTH_LONG, ToastHelper.SUCCESS).show();
          // Finishing and starting the same intent reopens the screen with the same "id" extra and
          // refreshes all data.
          finish();
          startActivity(getIntent());
        } catch (JSONException e) {
          AlertHelper.show(hostContext, e.getMessage(), false);
        }
      }
    });
  }

  /**
   * Puts the transfer amount on the clipboard. Its listener is attached only in the bank-account
   * part of renderTransaction.
   */
  private void copyAmount(View view) {
    ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
    if (clipboardManager != null) {
      clipboardManager.setPrimaryClip(ClipData.newPlainText(getString(R.string.transfer_amount), this.transaction.getAmount()));
      ToastHelper.make(this.hostContext, getString(R.string.transfer_amount_copied), Toast.LENGTH_SHORT, ToastHelper.SUCCESS).show();
    }
  }

  /**
   * Copies the account number. It is only reachable when bankAccount is non-null, because
   * renderTransaction attaches this listener inside its bankAccount check.
   */
  private void copyAccountNumber(View view) {
    ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
    if (clipboardManager != null) {
      clipboardManager.setPrimaryClip(ClipData.newPlainText(getString(R.string.account_number), this.bankAccount.get("account")));
      ToastHelper.make(this.hostContext, getString(R.string.account_number_copied), Toast.LENGTH_SHORT, ToastHelper.SUCCESS).show();
    }
  }

  /**
   * Tags the request with 1001 so that onActivityResultReceived starts the printer after the user
   * turns Bluetooth on.
   */
  private void requestBluetoothEnable() {
    this.printRequestCode = 1001;
    this.activityLauncher.launch(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
  }

  /**
   * Creates the BluetoothPrinter and registers its callback once. Later print-menu clicks reuse
   * that instance and only call start() again. onBackPressed and onDestroy release it and set it
   * to null, so the next search builds a new one.
   */
  private void startPrinterSearch() {
    if (this.printer == null) {
      this.printer = new BluetoothPrinter();
      this.printer.setCallback(new BluetoothPrinter.PrinterCallback() {
        @Override
        public void onAdapterReady(BluetoothAdapter adapter) {
          // Opens the print dialog with the printer's current device list.
          showPrintDialog(printer.getDevices());
        }

        @Override
        public void onConnecting() {
          // The old socket is dropped here so that showPrintDialog does not treat it as connected.
          // The print button and device field stay disabled until onConnected or onConnectError.
          printSocket = null;
          if (TransactionDetailsActivity.this.progressBar != null) {
            TransactionDetailsActivity.this.progressBar.setVisibility(View.VISIBLE);
          }
          if (TransactionDetailsActivity.this.printBtn != null) {
            TransactionDetailsActivity.this.printBtn.setEnabled(false);
          }
          if (TransactionDetailsActivity.this.deviceLayout != null) {
            TransactionDetailsActivity.this.deviceLayout.setErrorEnabled(false);
            TransactionDetailsActivity.this.deviceLayout.setEnabled(false);
          }
        }

        @Override
        public void onConnected(BluetoothSocket socket) {
          // Runs on the UI thread because it touches views. The saved "print_device" address lets
          // the next showPrintDialog reconnect to this printer automatically.
          runOnUiThread(() -> {
            appConfig.getPreferences().edit().putString("print_device", socket.getRemoteDevice().getAddress()).apply();
            printSocket = socket;
            if (TransactionDetailsActivity.this.progressBar != null) {
              TransactionDetailsActivity.this.progressBar.setVisibility(View.GONE);
            }
            if (TransactionDetailsActivity.this.printBtn != null) {
              TransactionDetailsActivity.this.printBtn.setEnabled(true);
            }
            if (TransactionDetailsActivity.this.deviceLayout != null) {
              TransactionDetailsActivity.this.deviceLayout.setErrorEnabled(false);
              TransactionDetailsActivity.this.deviceLayout.setEnabled(true);
            }
          });
        }

        @Override
        public void onConnectError(BluetoothDevice device, IOException e) {
          // Shows the failure on the device field and enables it again so that another device can
          // be picked. The print button stays disabled from onConnecting.
          runOnUiThread(() -> {
            if (TransactionDetailsActivity.this.progressBar != null) {
              TransactionDetailsActivity.this.progressBar.setVisibility(View.GONE);
            }
            if (TransactionDetailsActivity.this.deviceLayout != null) {
              TransactionDetailsActivity.this.deviceLayout.setError(getString(R.string.connecting_failed));
              TransactionDetailsActivity.this.deviceLayout.setErrorEnabled(true);
              TransactionDetailsActivity.this.deviceLayout.setEnabled(true);
            }
          });
        }

        @Override
        public void onPermissionNeeded() {
          // Starts the permission chain: connect permission, then scan permission, then the
          // request to enable Bluetooth.
          checkBluetoothConnectPermission();
        }

        @Override
        public void onUnsupported() {
          // Tells the user the device cannot print over Bluetooth. Nothing else happens.
          ToastHelper.make(
              hostContext,
              getString(R.string.bluetooth_not_supported),
              Toast.LENGTH_SHORT,
              ToastHelper.ERROR).show();
        }
      });
    }
    this.printer.start();
  }

  /**
   * Shows the courier tracking page for this transaction id and AWB number inside a bottom sheet.
   */
  private void showDeliveryStatus() {
    View sheetView = View.inflate(this.hostContext, R.layout.delivery_status_dialog, null);
    WebView webView = sheetView.findViewById(R.id.webView);
    webView.getSettings().setUserAgentString("WebView");
    webView.setWebViewClient(new WebViewClient() {
      // Returning true without loading anything keeps the WebView on the tracking page: links the
      // user taps there are neither followed nor passed to another app.
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return true;
      }
    });
    webView.loadUrl(this.appConfig.buildPath("status-pengiriman/trx/" + this.transaction.getId() + "/" + this.transaction.getAwbNumber()));
    BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this.hostContext);
    bottomSheetDialog.setContentView(sheetView);
    bottomSheetDialog.setOnShowListener(dialogInterface -> bindDeliveryStatusSheet(sheetView, dialogInterface));
    bottomSheetDialog.show();
  }

  /**
   * getHeight() is 0 before layout, so this runs in the show listener. Setting the peek height to
   * the measured content height opens the sheet showing the whole page area.
   */
  private static void bindDeliveryStatusSheet(View sheetView, DialogInterface dialogInterface) {
    FrameLayout bottomSheet = ((BottomSheetDialog) dialogInterface).findViewById(R.id.design_bottom_sheet);
    if (bottomSheet != null) {
      BottomSheetBehavior.from(bottomSheet).setPeekHeight(sheetView.getHeight());
    }
    sheetView.findViewById(R.id.close).setOnClickListener(view -> dismissSheet(dialogInterface, view));
  }

  /**
   * Scans the devices in order and returns true at the first address match. An empty list gives
   * false.
   */
  final boolean hasDeviceWithAddress(ArrayList<BluetoothDevice> devices, String address) {
    for (int i = 0; i < devices.size(); i++) {
      if (devices.get(i).getAddress().equals(address)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Builds the print dialog: price, paper size, header, footer and a device picker. It reconnects
   * to the last used printer when it is not already connected. The neutral and positive buttons
   * get null listeners here; DialogShowListener sets up their behaviour when the dialog shows.
   */
  private void showPrintDialog(ArrayList<BluetoothDevice> devices) {
    View dialogView = View.inflate(this.hostContext, R.layout.print_share_dialog, null);
    TextInputEditText priceField = dialogView.findViewById(R.id.price);
    AutoCompleteTextView paperSizeView = dialogView.findViewById(R.id.paperSize);
    TextInputEditText headerField = dialogView.findViewById(R.id.header);
    TextInputEditText footerField = dialogView.findViewById(R.id.footer);
    // The "print_show_form" preference defaults to true. getParent().getParent() reaches the
    // TextInputLayout that wraps each edit field.
    if (this.appConfig.getPreferences().getBoolean("print_show_form", true)) {
      ((TextInputLayout) paperSizeView.getParent().getParent()).setVisibility(View.VISIBLE);
      ((TextInputLayout) headerField.getParent().getParent()).setVisibility(View.VISIBLE);
      ((TextInputLayout) footerField.getParent().getParent()).setVisibility(View.VISIBLE);
      dialogView.findViewById(R.id.nestedScrollView).setScrollbarFadingEnabled(false);
    }
    // A price typed earlier in this screen survives reopening the dialog. Only a null or empty
    // price falls back to the transaction amount.
    String price = this.printPrice;
    if (price == null || price.isEmpty()) {
      price = this.transaction.getAmount();
    }
    this.printPrice = price;
    priceField.setText(price);
    AutoCompleteTextView deviceView = dialogView.findViewById(R.id.devices);
    // Kept in a field so that the printer callbacks can show progress and errors on it.
    // onPrintDialogCancel sets it back to null.
    this.deviceLayout = (TextInputLayout) deviceView.getParent().getParent();
    this.deviceLayout.setVisibility(View.VISIBLE);
    this.progressBar = dialogView.findViewById(R.id.progressBar);
    String savedDevice = this.appConfig.getPreferences().getString("print_device", "");
    // The paper size defaults to "58mm" when none was saved.
    String paperSize = this.appConfig.getPreferences().getString("print_size", "58mm");
    String savedHeader = this.appConfig.getPreferences().getString("print_header", "");
    String savedFooter = this.appConfig.getPreferences().getString("print_footer", "");
    paperSizeView.setText(paperSize);
    paperSizeView.setAdapter(new ArrayAdapter<>(this.hostContext, android.R.layout.simple_spinner_dropdown_item, this.appConfig.getPaperSizes()));
    headerField.setText(savedHeader);
    footerField.setText(savedFooter);
    ArrayList<String> deviceNames = new ArrayList<>();
    // deviceNames is filled in step with devices, so position i names device i. For example, with
    // the socket connected to A, A saved, and devices [B, A]: B matches neither, so nothing
    // happens. A is the connected device, so the else branch only shows its label.
    for (int i = 0; i < devices.size(); i++) {
      deviceNames.add(devices.get(i).getName() != null ? devices.get(i).getName() : devices.get(i).getAddress());
      // Device names and devices share an index, so deviceNames.get(i) is the label for device i. A
      // null name falls back to the address.
      if (this.printSocket == null || !this.printSocket.isConnected() || !this.printSocket.getRemoteDevice().getAddress().equals(devices.get(i).getAddress())) {
        // reconnect to the printer that was used last time
        if (devices.get(i).getAddress().equals(savedDevice)) {
          // Example: the socket is connected to B, A is saved, and devices are [B, A]. At i=0, B
          // is the connected device, so only its label is shown. At i=1, A is not connected but
          // matches the saved address, so B is disconnected and A is connected.
          deviceView.setText(deviceNames.get(i));
          // Disconnecting first keeps at most one printer socket open.
          if (this.printSocket != null && this.printSocket.isConnected()) {
            this.printer.disconnect();
          }
          // Discovery is cancelled before connecting because an ongoing Bluetooth discovery slows
          // down a connection.
          if (this.printer.getAdapter().isDiscovering()) {
            this.printer.getAdapter().cancelDiscovery();
          }
          this.printer.connect(devices.get(i));
        }
      } else {
        deviceView.setText(deviceNames.get(i));
      }
    }
    // With no paired or found devices, the picker is disabled. The list adapter is still set, but
    // empty.
    if (deviceNames.size() == 0) {
      this.deviceLayout.setEnabled(false);
    }
    deviceView.setAdapter(new ArrayAdapter<>(this.hostContext, android.R.layout.simple_spinner_dropdown_item, deviceNames));
    deviceView.setOnItemClickListener((parent, view, position, id) -> onDeviceSelected(deviceView, deviceNames, devices, parent, view, position, id));
    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this.hostContext);
    // Not cancelable, so only the buttons close it. Cancel goes through onPrintDialogCancel, which
    // detaches deviceLayout.
    builder.setCancelable(false);
    builder.setView(dialogView);
    builder.setNeutralButton(R.string.search2, (DialogInterface.OnClickListener) null);
    builder.setNegativeButton(R.string.cancel, (dialogInterface, which) -> onPrintDialogCancel(dialogInterface, which));
    builder.setPositiveButton(R.string.print, (DialogInterface.OnClickListener) null);
    AlertDialog dialog = builder.create();
    dialog.setOnShowListener(new DialogShowListener(this, deviceNames, deviceView, dialogView, dialog, devices, priceField, headerField, footerField));
    dialog.show();
  }

  /**
   * cancel() stops future runs and purge() drops the cancelled tasks. Setting the field to null
   * lets onResume create a new timer. pollStopped is left unchanged, so polling can resume until
   * the three-minute cutoff.
   */
  private void stopPolling() {
    Timer timer = this.pollTimer;
    if (timer != null) {
      timer.cancel();
      this.pollTimer.purge();
      this.pollTimer = null;
    }
  }

  /**
   * Disables the confirm button for the given number of seconds and shows the seconds left in its
   * label.
   */
  private void startConfirmCountdown(int seconds) {
    this.confirmButton.setEnabled(false);
    // The count is in seconds and ticks come every second, so the label counts down whole seconds. The
    // button is enabled again only in onFinish, which also clears paymentTimer.
    this.paymentTimer = new CountDownTimer(seconds * 1000L, 1000L) {
      @Override
      public void onFinish() {
        confirmButton.setText(R.string.payment_confirm);
        confirmButton.setEnabled(true);
        paymentTimer = null;
      }

      @Override
      public void onTick(long millisUntilFinished) {
        // Integer division drops the fraction, so 29,400 ms left shows as 29.
        long sec = millisUntilFinished / 1000;
        String label = getString(R.string.payment_confirm) + " (" + sec + ")";
        confirmButton.setText(label);
      }
    }.start();
  }

  /**
   * A missing or empty token shows a verification error. Otherwise the token is sent to get an
   * image captcha.
   */
  private void onTokenReceived(SafetyNetApi.RecaptchaTokenResponse tokenResponse) {
    if (tokenResponse.getTokenResult() == null || tokenResponse.getTokenResult().isEmpty()) {
      AlertHelper.show(this.hostContext, getString(R.string.cannot_verify_request), false);
    } else {
      requestPaymentCaptcha(tokenResponse.getTokenResult());
    }
  }

  /**
   * Play services errors (ApiException) get the generic "cannot verify" text. Any other exception
   * shows its own message.
   */
  private void onTokenError(Exception e) {
    if (e instanceof ApiException) {
      AlertHelper.show(this.hostContext, getString(R.string.cannot_verify_request), false);
    } else {
      AlertHelper.show(this.hostContext, e.getMessage(), false);
    }
  }

  /**
   * Setting deviceLayout to null makes later printer callbacks skip the closed dialog's field. The
   * printer connection itself is left open.
   */
  private void onPrintDialogCancel(DialogInterface dialogInterface, int which) {
    this.deviceLayout = null;
    if (this.printer.getAdapter().isDiscovering()) {
      this.printer.getAdapter().cancelDiscovery();
    }
  }

  /**
   * position indexes devices directly, because the adapter lists deviceNames in the same order.
   * The progress bar is shown before onConnecting also shows it.
   */
  private void onDeviceSelected(AutoCompleteTextView deviceView, ArrayList<String> deviceNames, ArrayList<BluetoothDevice> devices, AdapterView<?> parent, View view, int position, long id) {
    this.progressBar.setVisibility(View.VISIBLE);
    deviceView.setAdapter(new ArrayAdapter<>(this.hostContext, android.R.layout.simple_spinner_dropdown_item, deviceNames));
    if (this.printer.getAdapter().isDiscovering()) {
      this.printer.getAdapter().cancelDiscovery();
    }
    this.printer.connect(devices.get(position));
  }

  private void onViewStatusClick(View view) {
    showDeliveryStatus();
  }

  /**
   * Opens an order form for the same PPOB product, prefilled with this transaction's phone and
   * customer id. The field icons refill those values. A newly created transaction replaces this
   * screen with its own details screen.
   */
  private void onPayClick(View view) {
    OrderDialog orderDialog = new OrderDialog(this);
    orderDialog.setProductInfo(this.ppobProduct);
    orderDialog.setPhone(this.transaction.getPhone());
    orderDialog.setCustomerId(this.transaction.getCustomerId());
    orderDialog.setOrderListener(new OrderDialog.OrderListener() {
      @Override
      public void onCustomerIdIconClick(TextInputEditText field) {
        field.setText(transaction.getCustomerId());
      }

      @Override
      public void onErrorMessage(String message) {
        AlertHelper.show(hostContext, message, false);
      }

      @Override
      public void onPhoneIconClick(TextInputEditText field) {
        field.setText(transaction.getPhone());
      }

      @Override
      public void onTransactionCreated(int transactionId) {
        Intent intent = new Intent(hostContext, TransactionDetailsActivity.class);
        intent.putExtra("id", transactionId);
        startActivity(intent);
        finish();
      }
    });
    orderDialog.show();
  }

  /**
   * With a reCAPTCHA key, the SafetyNet check runs first. Its listeners are bound to this
   * activity, so they are removed when it stops. Without a key, the captcha is requested with an
   * empty token.
   */
  private void startConfirmCaptcha() {
    if (this.recaptchaKey != null && !this.recaptchaKey.isEmpty()) {
      SafetyNet.getClient(this.hostContext).verifyWithRecaptcha(this.recaptchaKey).addOnSuccessListener(this, tokenResponse -> onTokenReceived(tokenResponse)).addOnFailureListener(this, e -> onTokenError(e));
    } else {
      requestPaymentCaptcha("");
    }
  }

  /**
   * Returns true to mark the menu click as handled.
   */
  private boolean onCancelMenuClick(MenuItem menuItem) {
    showCancelConfirm();
    return true;
  }

  /**
   * Before Android 12 (API 31) scanning needs no runtime permission, so the flow goes straight to
   * the enable request. Otherwise a request tagged 2 is launched, and onPermissionResult continues
   * it.
   */
  private void checkBluetoothScanPermission() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) {
      requestBluetoothEnable();
    } else {
      this.printRequestCode = 2;
      this.requestPermissionLauncher.launch(Manifest.permission.BLUETOOTH_SCAN);
    }
  }

  /**
   * On Android 12 and later the connect permission is checked first and then the scan permission.
   * A missing connect permission is requested with tag 1.
   */
  private void checkBluetoothConnectPermission() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
      requestBluetoothEnable();
    } else if (checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
      checkBluetoothScanPermission();
    } else {
      this.printRequestCode = 1;
      this.requestPermissionLauncher.launch(Manifest.permission.BLUETOOTH_CONNECT);
    }
  }

  /**
   * Starts the share flow after the storage permission check.
   */
  private boolean onShareMenuClick(MenuItem menuItem) {
    checkStoragePermission();
    return true;
  }

  /**
   * Starts the print flow. The printer callbacks take over from there.
   */
  private boolean onPrintMenuClick(MenuItem menuItem) {
    startPrinterSearch();
    return true;
  }

  /**
   * Called through arrowView.post in renderTransaction, so the arrow has been laid out and its
   * height is real.
   */
  private void animateArrow() {
    slideArrowUp(this.arrowView.getHeight());
  }

  // the arrow bounces between the two positions for as long as the screen is shown
  private void slideArrowUp(int height) {
    // A positive translationY moves the arrow down by its own height in 600 ms. Its end listener
    // calls slideArrowDown, and the two methods keep queueing each other without an end condition
    // of their own.
    this.arrowView.animate().translationY(height).alpha(1.0F).setDuration(600L).setListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animator) {
        super.onAnimationEnd(animator);
        slideArrowDown(height);
      }
    });
  }

  private void slideArrowDown(int height) {
    // Returns the arrow to its laid-out position, then starts the downward move again.
    this.arrowView.animate().translationY(0.0F).alpha(1.0F).setDuration(600L).setListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animator) {
        super.onAnimationEnd(animator);
        slideArrowUp(height);
      }
    });
  }

  private void onHelpClick(View view) {
    showHelpDialog();
  }

  private void onHelpSecondClick(View view) {
    showHelpDialog();
  }

  /**
   * The voucher id goes as "id", and the customer id only when it is non-empty, so
   * ProductDetailsActivity can open that product prefilled.
   */
  private void showProductInfo(View view) {
    Intent intent = new Intent(this.hostContext, ProductDetailsActivity.class);
    intent.putExtra("phoneNumber", this.transaction.getPhone());
    if (!this.transaction.getCustomerId().isEmpty()) {
      intent.putExtra("customerId", this.transaction.getCustomerId());
    }
    intent.putExtra("id", this.transaction.getVoucherId());
    startActivity(intent);
  }

  /**
   * Shows a base64 image captcha and sends the typed code with the extra field from the token.
   * Anything that is not a data:image URI only shows an error toast.
   */
  private void showCaptchaDialog(String captchaImage, String fieldName, String fieldValue) {
    if (!captchaImage.startsWith("data:image/")) {
      ToastHelper.make(this.hostContext, getString(R.string.error), Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
      return;
    }
    View dialogView = View.inflate(this.hostContext, R.layout.captcha_dialog, null);
    ImageView imageView = dialogView.findViewById(R.id.image);
    TextInputEditText codeField = dialogView.findViewById(R.id.code);
    // Only the png and jpeg data-URI prefixes are removed. For example,
    // "data:image/png;base64,XXXX" leaves "XXXX" to decode.
    byte[] imageBytes = Base64.decode(captchaImage.replace("data:image/png;base64,", "").replace("data:image/jpeg;base64,", ""), Base64.DEFAULT);
    imageView.setImageBitmap(BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length));
    // Send passes the typed code to submitCaptcha. Cancel does nothing extra, because AlertDialog
    // buttons dismiss the dialog themselves.
    new MaterialAlertDialogBuilder(this.hostContext).setTitle(R.string.security_code).setMessage(getString(R.string.security_code_message)).setView(dialogView).setPositiveButton(R.string.send, (dialogInterface, which) -> submitCaptcha(codeField, fieldName, fieldValue, dialogInterface, which)).setNegativeButton(R.string.cancel, (dialogInterface, which) -> ignoreDialogOption(dialogInterface, which)).setCancelable(false).show();
  }

  /**
   * The row listeners are attached once the dialog shows. The complaint row works only for
   * successful transactions and is disabled otherwise.
   */
  private void showHelpDialog() {
    View dialogView = View.inflate(this.hostContext, R.layout.transaction_help_dialog, null);
    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this.hostContext);
    builder.setView(dialogView);
    AlertDialog dialog = builder.create();
    dialog.setOnShowListener(dialogInterface -> {
      dialogView.findViewById(R.id.help1).setOnClickListener(view -> onHelp1Click(dialog, view));
      dialogView.findViewById(R.id.help2).setOnClickListener(view -> onHelp2Click(dialog, view));
      LinearLayout complaintRow = dialogView.findViewById(R.id.help3);
      if (this.transaction.isSuccess()) {
        complaintRow.setOnClickListener(view -> onHelp3Click(dialog, view));
      } else {
        complaintRow.setEnabled(false);
      }
      dialogView.findViewById(R.id.help4).setOnClickListener(view -> onHelp4Click(dialog, view));
      dialogView.findViewById(R.id.close).setOnClickListener(view -> dismissHelpDialog(dialog, view));
    });
    dialog.show();
  }

  /**
   * Each help option closes this dialog first, then opens its own flow.
   */
  private void onHelp1Click(AlertDialog dialog, View view) {
    dialog.dismiss();
    showPaymentHelp(getString(R.string.transaction_help1));
  }

  private void onHelp2Click(AlertDialog dialog, View view) {
    dialog.dismiss();
    showPaymentHelp(getString(R.string.transaction_help2));
  }

  private void onHelp3Click(AlertDialog dialog, View view) {
    dialog.dismiss();
    // The complaint text comes from a string resource. It is sent straight away, without the
    // payment-details form.
    sendComplaint(getResources().getString(R.string.transaction_help3));
  }

  /**
   * Only these fields are copied into a new TransactionInfo, so ContactUsActivity receives just
   * the id, image, names and status.
   */
  private void onHelp4Click(AlertDialog dialog, View view) {
    dialog.dismiss();
    TransactionInfo tempTrx = new TransactionInfo();
    tempTrx.setId(this.transaction.getId());
    tempTrx.setImage(this.transaction.getImage());
    tempTrx.setProductName(this.transaction.getProductName());
    tempTrx.setProviderName(this.transaction.getProviderName());
    tempTrx.setVoucherName(this.transaction.getVoucherName());
    tempTrx.setStatus(this.transaction.getStatus());
    Intent intent = new Intent(this.hostContext, ContactUsActivity.class);
    intent.putExtra("transaction", tempTrx);
    startActivity(intent);
  }

  /**
   * Opens a bottom sheet where the user reports transfer details for a complaint, unless feedback
   * was sent less than two minutes ago.
   */
  private void showPaymentHelp(String message) {
    long feedbackTime = this.appConfig.getFeedbackTime();
    // Example: at 1,000 s the threshold is 880. A feedback time of 900 is above it, so the warning
    // shows; a time of 870 lets the sheet open.
    long threshold = System.currentTimeMillis() / 1000L - 120L;
    Context context = this.hostContext;
    // only one feedback message every two minutes
    if (feedbackTime > threshold) {
      ToastHelper.make(context, getString(R.string.send_feedback_notice), Toast.LENGTH_LONG, ToastHelper.WARNING).show();
      return;
    }
    View sheetView = View.inflate(context, R.layout.payment_help_dialog, null);
    ((TextView) sheetView.findViewById(R.id.message)).setText(message);
    AutoCompleteTextView bankNameView = sheetView.findViewById(R.id.bankName);
    TextInputEditText accountNameText = sheetView.findViewById(R.id.accountName);
    TextInputEditText accountNumberText = sheetView.findViewById(R.id.accountNumber);
    TextInputEditText amountText = sheetView.findViewById(R.id.amount);
    TextInputEditText dateText = sheetView.findViewById(R.id.date);
    MaterialButton sendButton = sheetView.findViewById(R.id.button);
    // A fixed list of suggestions for the bank field. An AutoCompleteTextView still accepts any
    // typed text.
    String[] banks = {"BANK BRI", "BANK MANDIRI", "BANK BCA", "BANK BNI", "BANK BTN", "BANK CIMB NIAGA",
        "BANK OCBC NISP", "BANK MAYBANK", "BANK DANAMON", "BANK PERMATA", "BANK BJB", "BANK HSBC", "BANK DBS",
        "BANK BUKOPIN", "BANK MAYAPADA", "BANK MEGA"};
    bankNameView.setAdapter(new ArrayAdapter<>(this.hostContext, android.R.layout.simple_spinner_dropdown_item, banks));
    // Input type TYPE_NULL opens no keyboard, so the date can only come from the calendar.
    dateText.setInputType(InputType.TYPE_NULL);
    // Focusing the date field opens the calendar dialog.
    dateText.setOnFocusChangeListener((view, hasFocus) -> onTransferDateFocus(dateText, view, hasFocus));
    BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this.hostContext);
    bottomSheetDialog.setContentView(sheetView);
    bottomSheetDialog.setOnShowListener(dialogInterface -> bindPaymentHelpSheet(sheetView, sendButton, message, bankNameView, accountNameText, accountNumberText, amountText, dateText, dialogInterface));
    bottomSheetDialog.show();
  }

  /**
   * Opens a calendar limited to today or earlier. Dismissing it clears the field's focus, so
   * tapping the field again opens the calendar again.
   */
  private void onTransferDateFocus(TextInputEditText dateField, View view, boolean hasFocus) {
    if (hasFocus) {
      CalendarView calendarView = new CalendarView(this.hostContext);
      calendarView.setMaxDate(Calendar.getInstance().getTimeInMillis());
      // The dismiss listener runs both after a date is picked and when the dialog is dismissed
      // without a pick.
      Dialog dialog = new MaterialAlertDialogBuilder(this.hostContext).setTitle(R.string.transfer_date).setView(calendarView).setOnDismissListener(dialogInterface -> clearDateFocus(dateField, dialogInterface)).create();
      dialog.setOnShowListener(dialogInterface -> bindCalendar(calendarView, dateField, dialogInterface));
      dialog.show();
    }
  }

  private static void clearDateFocus(TextInputEditText dateField, DialogInterface dialogInterface) {
    dateField.clearFocus();
  }

  /**
   * Attached in the show listener, so one date change both writes the field and closes the dialog.
   */
  private static void bindCalendar(CalendarView calendarView, TextInputEditText dateField, DialogInterface dialogInterface) {
    calendarView.setOnDateChangeListener((view, year, month, day) -> onTransferDateSelected(dateField, dialogInterface, view, year, month, day));
  }

  // writes the picked date as dd-mm-yyyy
  private static void onTransferDateSelected(TextInputEditText dateField, DialogInterface dialogInterface, CalendarView view, int year, int month, int day) {
    // CalendarView months count from 0, hence month + 1. Day 5 and month index 0 give "05-01-"
    // followed by the year.
    String dayStr = String.valueOf(day);
    String monthStr = String.valueOf(month + 1);
    String yearStr = String.valueOf(year);
    dateField.setText((dayStr.length() == 1 ? "0" + dayStr : dayStr) + "-" + (monthStr.length() == 1 ? "0" + monthStr : monthStr) + "-" + yearStr);
    dialogInterface.dismiss();
  }

  /**
   * Reuses the testimonial form layout with an edit title and a save label. It is prefilled with
   * the current message, with the cursor at its end.
   */
  private void showEditTestimonial() {
    View dialogView = View.inflate(this.hostContext, R.layout.form_testimonial_dialog, null);
    ((TextView) dialogView.findViewById(R.id.title)).setText(R.string.edit_testimonial);
    TextInputEditText messageField = dialogView.findViewById(R.id.message);
    messageField.setText(this.testimonial.getMessage());
    messageField.setSelection(this.testimonial.getMessage().length());
    MaterialButton closeButton = dialogView.findViewById(R.id.close);
    MaterialButton saveButton = dialogView.findViewById(R.id.send);
    saveButton.setText(R.string.save);
    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this.hostContext);
    builder.setView(dialogView);
    builder.setCancelable(false);
    Dialog dialog = builder.create();
    dialog.setOnShowListener(dialogInterface -> {
      // Close just dismisses. Save validates and sends through submitEditedTestimonial.
      closeButton.setOnClickListener(view -> dismissDialogView(dialogInterface, view));
      saveButton.setOnClickListener(view -> submitEditedTestimonial(messageField, dialogInterface, view));
    });
    dialog.show();
  }

  /**
   * Looks for the code in appConfig's payment method list, which loadTransaction refreshes through
   * storePayments before rendering. The method must match and be enabled; no match gives false.
   */
  private boolean isPaymentMethodEnabled(String code) {
    ArrayList<PaymentMethod> availablePaymentMethods = this.appConfig.getPaymentMethods();
    for (int i = 0; i < availablePaymentMethods.size(); i++) {
      if (availablePaymentMethods.get(i).getCode().equals(code) && availablePaymentMethods.get(i).isEnabled()) {
        return true;
      }
    }
    return false;
  }

  /**
   * The listed payment ids confirm directly, without any captcha. Every other id goes through
   * startConfirmCaptcha first.
   */
  private void onConfirmPaymentClick(View view) {
    String paymentId = this.transaction.getPaymentId();
    switch (paymentId) {
      case "bank_bca":
      case "bank_bni":
      case "bank_bri":
      case "bank_mandiri":
      case "bank_jatim":
      case "bank_danamon":
      case "bank_muamalat":
        confirmPayment(null, null, null);
        break;
      default:
        startConfirmCaptcha();
        break;
    }
  }

  /**
   * A code shorter than 3 characters only shows a toast. A longer one is sent with the extra field
   * from the captcha token.
   */
  private void submitCaptcha(TextInputEditText codeField, String fieldName, String fieldValue, DialogInterface dialogInterface, int which) {
    if (codeField.getText() == null || codeField.getText().length() < 3) {
      ToastHelper.make(this.hostContext, getString(R.string.incorrect_security_code), Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
    } else {
      confirmPayment(codeField.getText().toString(), fieldName, fieldValue);
    }
  }

  /**
   * Asks the server for a payment captcha for this payment method, passing the reCAPTCHA token
   * (possibly empty). Both the outer "success" and the nested "payment_captcha.success" must be
   * true before the captcha dialog opens.
   */
  private void requestPaymentCaptcha(String token) {
    LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(this.hostContext).setMessage(getString(R.string.please_wait_)).setCancelable(false).build();
    loadingDialog.show();
    Map<String, String> params = appConfig.params();
    params.put("requests[payment_captcha][payment]", this.transaction.getPaymentId());
    params.put("requests[payment_captcha][token]", token);
    apiClient.request(appConfig.buildUrl("get"), params, new ApiClient.ApiCallback() {
      @Override
      public void onFailure(String errorMessage) {
        loadingDialog.dismiss();
        AlertHelper.show(hostContext, errorMessage, false);
      }

      @Override
      public void onResponse(String response) {
        loadingDialog.dismiss();
        try {
          JSONObject json = new JSONObject(response);
          if (!json.getBoolean("success")) {
            AlertHelper.show(hostContext, json.getString("message"), false);
            return;
          }
          JSONObject request = json.getJSONObject("payment_captcha");
          if (!request.getBoolean("success")) {
            AlertHelper.show(hostContext, request.getString("message"), false);
            return;
          }
          // the token holds "name:value" of the field to send with the captcha
          String[] tokenParts = new String(Base64.decode(request.getJSONObject("results").getString("token"), Base64.DEFAULT)).split(":");
          showCaptchaDialog(request.getJSONObject("results").getString("captcha"), tokenParts[0], tokenParts[1]);
        } catch (JSONException e) {
          AlertHelper.show(hostContext, e.getMessage(), false);
        }
      }
    });
  }

  /**
   * Posts the payment confirmation to the payment path for this transaction. The captcha and the
   * extra field are added only when given. Success restarts the screen. Every other outcome,
   * including a network failure, records the request time and locks the button for 30 seconds.
   */
  private void confirmPayment(String captcha, String fieldName, String fieldValue) {
    LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(this.hostContext).setMessage(getString(R.string.please_wait_)).setCancelable(false).build();
    loadingDialog.show();
    Map<String, String> params = this.appConfig.params();
    if (captcha != null) {
      params.put("captcha", captcha);
    }
    if (fieldName != null && fieldValue != null) {
      params.put(fieldName, fieldValue);
    }
    apiClient.request(this.appConfig.buildPath("/payment/" + this.transaction.getPaymentId() + "/trx/" + this.transaction.getId() + "?format=json"), params, new ApiClient.ApiCallback() {
      @Override
      public void onFailure(String errorMessage) {
        loadingDialog.dismiss();
        // The stored request time lets renderTransaction restore the remaining lock after a
        // reload.
        appConfig.setPaymentRequestTime(System.currentTimeMillis() / 1000);
        startConfirmCountdown(30);
        ToastHelper.make(hostContext, getString(R.string.confirm_payment_result), Toast.LENGTH_LONG, ToastHelper.INFO).show();
      }

      @Override
      public void onResponse(String response) {
        loadingDialog.dismiss();
        try {
          // A response that is not JSON, or that lacks "success", falls through to the same
          // 30-second lock as a false result.
          if (new JSONObject(response).getBoolean("success")) {
            startActivity(getIntent());
            finish();
            return;
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
        appConfig.setPaymentRequestTime(System.currentTimeMillis() / 1000);
        startConfirmCountdown(30);
        ToastHelper.make(hostContext, getString(R.string.confirm_payment_result), Toast.LENGTH_LONG, ToastHelper.INFO).show();
      }
    });
  }

  /**
   * With an existing testimonial, it shows the review; otherwise it shows the empty form.
   */
  private void onTestimonialClick(View view) {
    if (this.testimonial != null) {
      showTestimonialReview();
    } else {
      showTestimonialForm();
    }
  }

  /**
   * Shows the saved testimonial with Close and, while still allowed, Edit.
   */
  private void showTestimonialReview() {
    View dialogView = View.inflate(this.hostContext, R.layout.transaction_review_dialog, null);
    TextView userView = dialogView.findViewById(R.id.user);
    TextView phoneNumberView = dialogView.findViewById(R.id.phoneNumber);
    TextView dateView = dialogView.findViewById(R.id.date);
    TextView messageView = dialogView.findViewById(R.id.message);
    userView.setText(this.testimonial.getName());
    phoneNumberView.setText(this.testimonial.getPhone());
    dateView.setText(this.testimonial.getDate());
    messageView.setText(this.testimonial.getMessage());
    MaterialButton closeButton = dialogView.findViewById(R.id.close);
    MaterialButton editButton = dialogView.findViewById(R.id.edit);
    long currentTime = System.currentTimeMillis() / 1000;
    // a testimonial can only be edited within 48 hours
    if (this.testimonial.getTimestamp() + 48 * 60 * 60 < currentTime) {
      editButton.setVisibility(View.GONE);
    }
    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this.hostContext);
    builder.setView(dialogView);
    Dialog dialog = builder.create();
    dialog.setOnShowListener(dialogInterface -> bindTestimonialReviewButtons(closeButton, editButton, dialogInterface));
    dialog.show();
  }

  /**
   * A message shorter than 2 characters shows the error and leaves the dialog open; these are
   * custom buttons, which do not dismiss it. A valid message closes the form and is sent.
   */
  private void submitTestimonial(TextInputEditText messageField, DialogInterface dialogInterface, View view) {
    if (messageField.getText() == null || messageField.getText().length() < 2) {
      TextInputLayout messageLayout = (TextInputLayout) messageField.getParent().getParent();
      messageLayout.setError(getString(R.string.error_testimonial_message));
      messageLayout.setErrorEnabled(true);
      return;
    }
    dialogInterface.dismiss();
    sendTestimonial(messageField.getText().toString());
  }

  /**
   * Handles results from the shared activity launcher, using printRequestCode to tell which flow
   * started it.
   */
  private void onActivityResultReceived(ActivityResult activityResult) {
    // A declined enable request shows a toast and does not start the printer.
    if (this.printRequestCode == 1001) {
      if (activityResult.getResultCode() == RESULT_OK) {
        this.printer.start();
      } else {
        ToastHelper.make(
            this.hostContext,
            getString(R.string.bluetooth_disabled),
            Toast.LENGTH_SHORT,
            ToastHelper.ERROR).show();
      }
    } else if (this.printRequestCode == 543 && activityResult.getResultCode() == RESULT_OK &&
        activityResult.getData() != null &&
        activityResult.getData().getStringExtra("image_uri") != null) {
      shareImage(Uri.parse(activityResult.getData().getStringExtra("image_uri")));
    }
  }

  /**
   * A granted connect permission (tag 1) moves on to the scan check. Any other granted tag goes to
   * the enable request. A denial stops the chain silently.
   */
  private void onPermissionResult(Boolean isGranted) {
    if (this.printRequestCode == 1) {
      if (isGranted) {
        checkBluetoothScanPermission();
      }
    } else if (isGranted) {
      requestBluetoothEnable();
    }
  }

  /**
   * One "get" request asks for the reCAPTCHA key, account, print-logo flag, payment methods,
   * testimonial and transaction details. Any failure, whether network, success=false, a missing
   * transaction, an unknown category or bad JSON, shows a toast and leaves the screen.
   */
  private void loadTransaction(int transactionId) {
    // Cleared first because renderTransaction and addMenuItems branch on whether the response set
    // it.
    this.ppobProduct = null;
    LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(this.hostContext).setMessage(getString(R.string.please_wait_)).setCancelable(false).build();
    loadingDialog.show();
    Map<String, String> params = this.appConfig.params();
    params.put("requests[0]", "recaptcha_key");
    params.put("requests[1]", "account");
    params.put("requests[2]", "print_logo");
    params.put("requests[3]", "payments");
    params.put("requests[testimonial][transaction_id]", String.valueOf(transactionId));
    params.put("requests[transaction_details][id]", String.valueOf(transactionId));
    params.put("requests[transaction_details][product_choices_support]", "1");
    apiClient.request(this.appConfig.buildUrl("get"), params, new ApiClient.ApiCallback() {
          // Used by the three-minute cutoff. Setting pollStopped keeps onResume from restarting
          // polling, and the timer that is current at that moment is cancelled.
          private void disablePolling() {
            pollStopped = true;
            if (pollTimer != null) {
              pollTimer.cancel();
              pollTimer.purge();
              pollTimer = null;
            }
          }

          @Override
          public void onFailure(String errorMessage) {
            loadingDialog.dismiss();
            ToastHelper.make(hostContext, errorMessage, Toast.LENGTH_LONG, ToastHelper.ERROR).show();
            onBackPressed();
          }

          @Override
          public void onResponse(String response) {
            loadingDialog.dismiss();
            try {
              JSONObject json = new JSONObject(response);
              if (!json.getBoolean("success")) {
                ToastHelper.make(hostContext, json.getString("message"), Toast.LENGTH_LONG, ToastHelper.ERROR).show();
                onBackPressed();
                return;
              }
              // The key may be empty. startConfirmCaptcha then skips the SafetyNet check.
              recaptchaKey = json.getJSONObject("recaptcha_key").getString("result");
              JSONObject accountInfo = json.getJSONObject("account").getJSONObject("results");
              account = new Account();
              account.setId(accountInfo.getInt("id"));
              account.setUsername(accountInfo.getString("username"));
              account.setName(accountInfo.getString("name"));
              account.setEmail(accountInfo.getString("email"));
              account.setPhone(accountInfo.getString("phone"));
              account.setBalance(accountInfo.getInt("balance"));
              account.setBalanceStr(accountInfo.getString("balance_str"));
              JSONObject trxDetails = json.getJSONObject("transaction_details");
              if (!trxDetails.getBoolean("success")) {
                ToastHelper.make(hostContext, getString(R.string.transaction_not_found), Toast.LENGTH_LONG, ToastHelper.ERROR).show();
                onBackPressed();
                return;
              }
              // Optional in the response. Without it, printLogo keeps its default of true.
              if (json.has("print_logo")) {
                printLogo = json.getJSONObject("print_logo").getBoolean("result");
              }
              JSONObject transactionObject = trxDetails.getJSONObject("results");
              JSONObject paymentInfo = transactionObject.getJSONObject("payment");
              JSONObject productObject = transactionObject.getJSONObject("product");
              JSONObject providerInfo = transactionObject.getJSONObject("provider");
              JSONObject voucherInfo = transactionObject.getJSONObject("voucher");
              // The product-choices dialog is built only when the choices hold at least one item.
              // renderTransaction opens it automatically.
              if (transactionObject.has("product_choices")) {
                if (transactionObject.getJSONObject("product_choices").getJSONArray("items").length() > 0) {
                  productChoices = new OrderDialog.ProductChoiceDialog(TransactionDetailsActivity.this, transactionObject.getInt("id"), transactionObject.getJSONObject("product_choices"));
                }
              }
              // The results must be a JSON object. Any other type leaves testimonial null, and the
              // screen then offers the empty form.
              if (json.getJSONObject("testimonial").getBoolean("success") && json.getJSONObject("testimonial").get("results") instanceof JSONObject) {
                JSONObject testimonialInfo = json.getJSONObject("testimonial").getJSONObject("results");
                testimonial = new Testimonial();
                testimonial.setId(testimonialInfo.getInt("id"));
                testimonial.setName(testimonialInfo.getString("name"));
                testimonial.setPhone(testimonialInfo.getString("phone"));
                testimonial.setPublished(testimonialInfo.getBoolean("is_published"));
                testimonial.setMessage(testimonialInfo.getString("message"));
                testimonial.setTimestamp(testimonialInfo.getInt("timestamp"));
                testimonial.setDate(testimonialInfo.getString("date"));
              }
              // The product id must match a category known to appConfig. Its name labels the
              // customer-id row, and without it the screen is left.
              productCategory = appConfig.findCategory(productObject.getString("id"));
              if (productCategory == null) {
                ToastHelper.make(hostContext, getString(R.string.error), Toast.LENGTH_LONG, ToastHelper.ERROR).show();
                onBackPressed();
                return;
              }
              transaction = new TransactionInfo();
              transaction.setId(transactionObject.getInt("id"));
              String image = transactionObject.getString("image");
              // An empty image string falls back to an asset path built from the product id.
              if (image.isEmpty()) {
                transaction.setImage(appConfig.buildPath("/assets/" + productObject.getString("id") + ".png"));
              } else {
                transaction.setImage(image);
              }
              transaction.setProductId(productObject.getString("id"));
              transaction.setProductName(productObject.getString("name"));
              transaction.setProviderId(providerInfo.getInt("id"));
              transaction.setProviderName(providerInfo.getString("name"));
              transaction.setVoucherId(voucherInfo.getInt("id"));
              transaction.setVoucherName(voucherInfo.getString("name"));
              transaction.setWeight(transactionObject.getString("weight"));
              transaction.setPaymentId(paymentInfo.getString("id"));
              transaction.setPaymentLogo(paymentInfo.getString("logo"));
              transaction.setPaymentName(paymentInfo.getString("name"));
              transaction.setCustomerId(transactionObject.getString("customer_id"));
              String phone = transactionObject.getString("phone");
              transaction.setPhone(phone);
              transaction.setQuantity(transactionObject.getInt("quantity"));
              transaction.setWeight(transactionObject.getString("weight"));
              transaction.setOriginalAmount(transactionObject.getString("original_amount"));
              transaction.setPriceStr(transactionObject.getString("price_str"));
              transaction.setDate(transactionObject.getString("date"));
              transaction.setStatus(transactionObject.getString("status"));
              transaction.setSerialNumber(transactionObject.getString("sn"));
              // The status text comes from the first of "status_info", "gg" or "error" that is
              // present. With none, it stays unset, and addPlainDetails null-checks it.
              if (transactionObject.has("status_info")) {
                transaction.setStatusInfo(transactionObject.getString("status_info"));
              } else if (transactionObject.has("gg")) {
                transaction.setStatusInfo(transactionObject.getString("gg"));
              } else if (transactionObject.has("error")) {
                transaction.setStatusInfo(transactionObject.getString("error"));
              }
              transaction.setExpiredTime(transactionObject.getString("expired_time"));
              transaction.setSuccess(transactionObject.getBoolean("is_success"));
              transaction.setInProcess(transactionObject.getBoolean("is_in_process"));
              transaction.setWaitingPayment(transactionObject.getBoolean("is_waiting_payment"));
              transaction.setRefund(transactionObject.getBoolean("is_refund"));
              transaction.setExpired(transactionObject.getBoolean("is_expired"));
              // The account card in renderTransaction appears only when this object exists.
              if (transactionObject.has("bank_account")) {
                bankAccount = new ArrayMap<>();
                bankAccount.put("account", transactionObject.getJSONObject("bank_account").getString("account"));
                bankAccount.put("name", transactionObject.getJSONObject("bank_account").getString("name"));
              }
              // Shipping must be a JSON object. Any other value leaves the from and to addresses
              // null. renderTransaction and the receipt builder both use getFromAddress() == null
              // to choose the non-shipping layout.
              if (transactionObject.get("shipping") instanceof JSONObject) {
                JSONObject shippingObject = transactionObject.getJSONObject("shipping");
                JSONObject fromAddress = shippingObject.getJSONObject("from");
                ShippingAddress fromShipping = new ShippingAddress();
                fromShipping.setProvinceId(fromAddress.getInt("province_id"));
                fromShipping.setProvince(fromAddress.getString("province"));
                fromShipping.setCityId(fromAddress.getInt("city_id"));
                fromShipping.setCity(fromAddress.getString("city"));
                transaction.setFromAddress(fromShipping);
                JSONObject toAddress = shippingObject.getJSONObject("to");
                ShippingAddress toShipping = new ShippingAddress();
                toShipping.setName(toAddress.getString("name"));
                toShipping.setPhone(toAddress.getString("phone"));
                toShipping.setProvinceId(toAddress.getInt("province_id"));
                toShipping.setProvince(toAddress.getString("province"));
                toShipping.setCityId(toAddress.getInt("city_id"));
                toShipping.setCity(toAddress.getString("city"));
                toShipping.setPostalCode(toAddress.getString("postal_code"));
                toShipping.setAddress(toAddress.getString("address"));
                transaction.setToAddress(toShipping);
                JSONObject courierObject = shippingObject.getJSONObject("courier");
                CourierInfo courier = new CourierInfo();
                courier.setId(courierObject.getString("id"));
                courier.setName(courierObject.getString("name"));
                courier.setCost(courierObject.getString("cost"));
                courier.setEtd(courierObject.getString("etd"));
                transaction.setCourier(courier);
                transaction.setAwbNumber(shippingObject.getString("awb_number"));
                transaction.setDeliveryStatus(shippingObject.getString("delivery_status"));
              }
              // Caches the product description by id and parses the product. A non-null
              // ppobProduct makes renderTransaction show a pay button that opens itself, and it
              // keeps the share and print items out of the menu.
              if (transactionObject.has("ppob_product")) {
                JSONObject ppobObject = transactionObject.getJSONObject("ppob_product");
                Map<String, String> descriptions = new HashMap<>();
                descriptions.put(String.valueOf(ppobObject.getInt("id")), ppobObject.getString("description"));
                appConfig.cachePpobDescriptions(descriptions);
                ppobProduct = Product.fromJson(ppobObject);
              }
              // A server-side receipt is used as given. Body rows are [label, value] arrays.
              if (transactionObject.has("receipt")) {
                JSONObject receiptObject = transactionObject.getJSONObject("receipt");
                ArrayList<String[]> bodyEntries = new ArrayList<>();
                JSONArray bodyArray = receiptObject.getJSONArray("body");
                for (int i = 0; i < bodyArray.length(); i++) {
                  JSONArray bodyItem = bodyArray.getJSONArray(i);
                  bodyEntries.add(new String[]{bodyItem.getString(0), bodyItem.getString(1)});
                }
                printDocument = new PrintDocument();
                printDocument.setDate(receiptObject.getString("date"));
                printDocument.setTitle(receiptObject.getString("title"));
                printDocument.setSubtitle(receiptObject.getString("subtitle"));
                printDocument.setBody(bodyEntries);
                // The server's SN pair is used only when "sn" is a two-element array. Otherwise
                // the label depends on whether the product type is "token_pln", and the value is
                // the transaction's serial number.
                if (receiptObject.has("sn") && receiptObject.get("sn") instanceof JSONArray && receiptObject.getJSONArray("sn").length() == 2) {
                  printDocument.setSnLabel(receiptObject.getJSONArray("sn").getString(0));
                  printDocument.setSnValue(receiptObject.getJSONArray("sn").getString(1));
                } else {
                  String snLabel = transaction.getProductType().equals("token_pln") ? getString(R.string._token_) : getString(R.string._serial_number_);
                  printDocument.setSnLabel(snLabel);
                  printDocument.setSnValue(transaction.getSerialNumber());
                }
                printDocument.setFooter(receiptObject.getString("footer"));
              } else {
                // "{HARGA}" is replaced by the price entered when printing or sharing
                ArrayList<String[]> bodyEntries = new ArrayList<>();
                String rowLabel;
                String rowValue;
                String text;
                // Without a server receipt, the body is built locally. Shipping and non-shipping
                // transactions get different rows, and the price row holds the "{HARGA}"
                // placeholder.
                bodyEntries.add(new String[]{getString(R.string.id), String.valueOf(transaction.getId())});
                bodyEntries.add(new String[]{getString(R.string.product), String.valueOf(transaction.getVoucherName())});
                if (transaction.getFromAddress() == null) {
                  // The customer-id row is added only when there is an id and the category has a
                  // name, which then labels the row.
                  if (!transaction.getCustomerId().isEmpty() && productCategory.getName() != null) {
                    rowLabel = productCategory.getName();
                    rowValue = String.valueOf(transaction.getCustomerId());
                    bodyEntries.add(new String[]{rowLabel, rowValue});
                  }
                  rowLabel = getString(R.string.phone_number);
                  rowValue = transaction.getPhone();
                  bodyEntries.add(new String[]{rowLabel, rowValue});
                  rowLabel = getString(R.string.price);
                  rowValue = "{HARGA}";
                  bodyEntries.add(new String[]{rowLabel, rowValue});
                } else {
                  rowLabel = getString(R.string.price);
                  rowValue = transaction.getPrice();
                  bodyEntries.add(new String[]{rowLabel, rowValue});
                  rowLabel = getString(R.string.recipient);
                  rowValue = transaction.getToAddress().getName();
                  bodyEntries.add(new String[]{rowLabel, rowValue});
                  rowLabel = getString(R.string.phone_number);
                  rowValue = transaction.getToAddress().getPhone();
                  bodyEntries.add(new String[]{rowLabel, rowValue});
                  // Here rowLabel holds the full address text and rowValue holds the "address"
                  // label. The row is added as {rowValue, rowLabel}, so the label still comes
                  // first.
                  rowLabel = transaction.getToAddress().getAddress() + " " + transaction.getToAddress().getCity() + " - " + transaction.getToAddress().getProvince() + " " + transaction.getToAddress().getPostalCode();
                  rowValue = getString(R.string.address);
                  bodyEntries.add(new String[]{rowValue, rowLabel});
                  rowLabel = getString(R.string.weight);
                  rowValue = transaction.getWeight();
                  bodyEntries.add(new String[]{rowLabel, rowValue});
                  rowLabel = getString(R.string.quantity);
                  rowValue = String.valueOf(transaction.getQuantity());
                  bodyEntries.add(new String[]{rowLabel, rowValue});
                  rowLabel = getString(R.string.delivery_service);
                  rowValue = transaction.getCourier().getName();
                  bodyEntries.add(new String[]{rowLabel, rowValue});
                  rowLabel = getString(R.string.shipping_amount);
                  rowValue = transaction.getCourier().getCost();
                  bodyEntries.add(new String[]{rowLabel, rowValue});
                  rowLabel = "Total Pembayaran";
                  rowValue = "{HARGA}";
                  bodyEntries.add(new String[]{rowLabel, rowValue});
                }
                printDocument = new PrintDocument();
                printDocument.setDate(transaction.getDate());
                printDocument.setTitle(getString(R.string.print_header));
                printDocument.setSubtitle("");
                printDocument.setBody(bodyEntries);
                // Shipping receipts get empty SN fields. writeReceiptBytes skips the SN block when
                // the value is empty.
                if (transaction.getFromAddress() == null) {
                  text = transaction.getProductType().equals("token_pln") ? getString(R.string._token_) : getString(R.string._serial_number_);
                  printDocument.setSnLabel(text);
                  printDocument.setSnValue(transaction.getSerialNumber());
                } else {
                  printDocument.setSnLabel("");
                  printDocument.setSnValue("");
                }
                text = getString(R.string.print_footer);
                printDocument.setFooter(text);
              }
              // Each entry is a [label, value] array. When the list is non-empty, it replaces the
              // plain detail view.
              if (transactionObject.has("content_details")) {
                JSONArray contentArray = transactionObject.getJSONArray("content_details");
                contentDetails = new ArrayList<>();
                for (int i = 0; i < contentArray.length(); i++) {
                  JSONArray currentItem = contentArray.getJSONArray(i);
                  contentDetails.add(new String[]{currentItem.getString(0), currentItem.getString(1)});
                }
              }
              // Stored before renderTransaction so that isPaymentMethodEnabled sees the payment
              // methods from this response.
              appConfig.storePayments(json.getJSONObject("payments").getJSONArray("results"));
              renderTransaction();
              // poll the status every 5 seconds, for at most 3 minutes
              if (transaction.isInProcess()) {
                // The timer fires first after 5 seconds and then every 5 seconds. Within the
                // 3-minute cutoff that is at most 36 polls.
                // The timer polls the requested id, not transaction's: a back press may clear
                // transaction while the timer runs.
                pollTimer = new Timer();
                pollTimer.scheduleAtFixedRate(new TimerTask() {
                  @Override
                  public void run() {
                    pollTransaction(transactionId);
                  }
                }, 5 * 1000L, 5 * 1000L);
                // Cleared so that onResume may restart polling after a pause, until the cutoff
                // below sets it again.
                pollStopped = false;
                // Ends polling three minutes after the first load, whether or not the transaction
                // has finished.
                new Handler().postDelayed(() -> {
                  disablePolling();
                }, 3 * 60 * 1000L);
              }
            } catch (JSONException e) {
              ToastHelper.make(hostContext, e.getMessage(), Toast.LENGTH_LONG, ToastHelper.ERROR).show();
              onBackPressed();
            }
          }
        }
    );
  }

  /**
   * Runs on the Timer thread. requestInFlight skips a tick while the previous request is
   * unanswered, so slow responses do not pile up.
   */
  private void pollTransaction(int transactionId) {
    if (!this.requestInFlight) {
      this.requestInFlight = true;
      Map<String, String> parameters = this.appConfig.params();
      parameters.put("requests[transaction_details][id]", String.valueOf(transactionId));
      this.apiClient.request(this.appConfig.buildUrl("get"), parameters, new ApiClient.ApiCallback() {
        @Override
        public void onFailure(String errorMessage) {
          requestInFlight = false;
        }

        @Override
        public void onResponse(String response) {
          requestInFlight = false;
          try {
            JSONObject json = new JSONObject(response);
            if (json.getBoolean("success")) {
              JSONObject request = json.getJSONObject("transaction_details");
              // transaction is null once a back press has left the screen.
              if (request.getBoolean("success") && transaction != null) {
                // Only the in-process flag is updated from the poll. Other fields change only when
                // the screen reloads.
                transaction.setInProcess(request.getJSONObject("results").getBoolean("is_in_process"));
                // reload the screen once processing has finished
                if (!transaction.isInProcess() && pollTimer != null) {
                  pollTimer.cancel();
                  pollTimer = null;
                  startActivity(getIntent());
                  finish();
                }
              }
            }
          } catch (JSONException e) {
            e.printStackTrace();
          }
        }
      });
    }
  }

  /**
   * Fills the shipping layout from transaction, its courier and both addresses, then adds it to
   * the details container. It relies on fromAddress, toAddress and courier all being set, which
   * loadTransaction does together from the "shipping" object.
   */
  private void addShippingDetails() {
    View shipping = View.inflate(this.hostContext, R.layout.transaction_details_with_shipping, null);
    ((TextView) shipping.findViewById(R.id.transactionId)).setText(String.valueOf(this.transaction.getId()));
    ((TextView) shipping.findViewById(R.id.product)).setText(this.transaction.getVoucherName());
    ((TextView) shipping.findViewById(R.id.weight)).setText(this.transaction.getWeight());
    ((TextView) shipping.findViewById(R.id.price)).setText(this.transaction.getPrice());
    ((TextView) shipping.findViewById(R.id.quantity)).setText(String.valueOf(this.transaction.getQuantity()));
    ((TextView) shipping.findViewById(R.id.amount)).setText(this.transaction.getAmount());
    ((TextView) shipping.findViewById(R.id.payment)).setText(this.transaction.getPaymentName());
    ((TextView) shipping.findViewById(R.id.date)).setText(this.transaction.getDate());
    // The origin shows as "city - province".
    String shippingFrom = this.transaction.getFromAddress().getCity() + " - " + this.transaction.getFromAddress().getProvince();
    ((TextView) shipping.findViewById(R.id.shippingFrom)).setText(shippingFrom);
    ((TextView) shipping.findViewById(R.id.courierName)).setText(this.transaction.getCourier().getName());
    ((TextView) shipping.findViewById(R.id.shippingAmount)).setText(this.transaction.getCourier().getCost());
    // The courier's ETD replaces the "{EST}" placeholder in the estimation text.
    String estimation = getString(R.string.estimation_).replace("{EST}", this.transaction.getCourier().getEtd());
    ((TextView) shipping.findViewById(R.id.etd)).setText(estimation);
    ((TextView) shipping.findViewById(R.id.awbNumber)).setText(this.transaction.getAwbNumber());
    // Example: "on_process" becomes "ON PROCESS".
    String status = this.transaction.getDeliveryStatus().replace("_", " ").toUpperCase();
    ((TextView) shipping.findViewById(R.id.status)).setText(status);
    shipping.findViewById(R.id.viewStatus).setOnClickListener(view -> onViewStatusClick(view));
    ((TextView) shipping.findViewById(R.id.shippingReceiver)).setText(this.transaction.getToAddress().getName());
    ((TextView) shipping.findViewById(R.id.shippingPhone)).setText(this.transaction.getToAddress().getPhone());
    // Builds the receiver address in the same "address city - province postal code" form as the
    // shipping receipt row.
    String shippingAddr = this.transaction.getToAddress().getAddress() + " " + this.transaction.getToAddress().getCity() + " - " + this.transaction.getToAddress().getProvince() + " " + this.transaction.getToAddress().getPostalCode();
    ((TextView) shipping.findViewById(R.id.shippingAddress)).setText(shippingAddr);
    this.detailsContainer.addView(shipping);
  }

  /**
   * Fills the non-shipping layout. It adds the customer-id, serial-number and status-info rows
   * only when they apply.
   */
  private void addPlainDetails() {
    View plainLayout = View.inflate(this.hostContext, R.layout.transaction_details_no_shipping, null);
    ((TextView) plainLayout.findViewById(R.id.transactionId)).setText(String.valueOf(this.transaction.getId()));
    String productLine;
    String providerProduct;
    // Avoids repeating names, compared case-insensitively. Example: product "Data", provider "Net"
    // and voucher "Net 5GB". The voucher already contains "net", so productLine is "Net 5GB". That
    // does not contain "data", so the shown text is "Data Net 5GB".
    if (!this.transaction.getVoucherName().toLowerCase().contains(this.transaction.getProviderName().toLowerCase())) {
      productLine = this.transaction.getProviderName() + " " + this.transaction.getVoucherName();
    } else {
      productLine = this.transaction.getVoucherName();
    }
    if (!productLine.toLowerCase().contains(this.transaction.getProductName().toLowerCase())) {
      providerProduct = this.transaction.getProductName() + " " + productLine;
    } else {
      providerProduct = productLine;
    }
    ((TextView) plainLayout.findViewById(R.id.product)).setText(providerProduct);
    ((TextView) plainLayout.findViewById(R.id.price)).setText(this.transaction.getAmount());
    // The customer-id row is labelled with the category name and stays hidden when there is no
    // customer id.
    if (!this.transaction.getCustomerId().isEmpty()) {
      ((TextView) plainLayout.findViewById(R.id.customerIdLabel)).setText(this.productCategory.getName());
      ((TextView) plainLayout.findViewById(R.id.customerId)).setText(this.transaction.getCustomerId());
      plainLayout.findViewById(R.id.customerIdLayout).setVisibility(View.VISIBLE);
      plainLayout.findViewById(R.id.customerIdDivider).setVisibility(View.VISIBLE);
    }
    // Successful transactions with a serial number show it. Unsuccessful ones show the status text
    // instead, if any.
    if (this.transaction.isSuccess() && !this.transaction.getSerialNumber().isEmpty()) {
      ((TextView) plainLayout.findViewById(R.id.sn)).setText(this.transaction.getSerialNumber());
      plainLayout.findViewById(R.id.snLayout).setVisibility(View.VISIBLE);
      plainLayout.findViewById(R.id.snDivider).setVisibility(View.VISIBLE);
    } else {
      if (!this.transaction.isSuccess() && this.transaction.getStatusInfo() != null && !this.transaction.getStatusInfo().isEmpty()) {
        ((TextView) plainLayout.findViewById(R.id.keterangan)).setText(this.transaction.getStatusInfo());
        plainLayout.findViewById(R.id.keteranganLayout).setVisibility(View.VISIBLE);
        plainLayout.findViewById(R.id.keteranganDivider).setVisibility(View.VISIBLE);
      }
    }
    ((TextView) plainLayout.findViewById(R.id.phoneNumber)).setText(this.transaction.getPhone());
    ((TextView) plainLayout.findViewById(R.id.payment)).setText(this.transaction.getPaymentName());
    ((TextView) plainLayout.findViewById(R.id.status)).setText(this.transaction.getStatus());
    ((TextView) plainLayout.findViewById(R.id.date)).setText(this.transaction.getDate());
    this.detailsContainer.addView(plainLayout);
  }

  // pads or cuts a receipt label to 12 columns
  private String padRight(String label) {
    // Appends spaces, keeps the first 12 characters and upper-cases them. Example: "Price" becomes
    // "PRICE" followed by 7 spaces. Longer labels are cut at 12.
    return (label + "                                                ").substring(0, 12).toUpperCase();
  }

  /**
   * Wraps a receipt value at 17 characters. The 12-column label plus " : " takes 15 columns, which
   * is why wrapIndented indents by 15 spaces. Example: a 40-character value gives 17 characters, a
   * line break, and then the remaining 23 characters (trimmed) passed to wrapIndented.
   */
  private String wrapText(String text) {
    StringBuilder sb = new StringBuilder();
    if (text.length() > 17) {
      sb.append(text.substring(0, 17));
      sb.append("\n");
      text = wrapIndented(text.substring(17).trim());
    }
    sb.append(text);
    return sb.toString();
  }

  // continuation lines are indented to start under the value column
  private String wrapIndented(String text) {
    // Recursive. Each level puts 15 spaces before its own first 17 characters, and the nested call
    // adds its own indent after the line break. Example: 23 characters become indent+17, a break,
    // then indent+6.
    StringBuilder sb = new StringBuilder();
    if (text.length() > 17) {
      sb.append(text.substring(0, 17));
      sb.append("\n");
      text = wrapIndented(text.substring(17).trim());
    }
    sb.append(text);
    // The prefix is 15 spaces, the width of the label column plus " : ".
    return "               " + sb.toString();
  }

  /**
   * Runs when the sheet shows. It sets the peek height from the measured content, then wires Close
   * and Send.
   */
  private void bindPaymentHelpSheet(
      View sheetView,
      MaterialButton sendButton,
      String message,
      AutoCompleteTextView bankNameView,
      TextInputEditText accountNameField,
      TextInputEditText accountNumberField,
      TextInputEditText amountField,
      TextInputEditText dateField,
      DialogInterface dialogInterface) {
    BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialogInterface;
    FrameLayout bottomSheet = bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
    if (bottomSheet != null) {
      BottomSheetBehavior.from(bottomSheet).setPeekHeight(sheetView.getHeight());
    }
    sheetView.findViewById(R.id.close).setOnClickListener(view -> dismissBottomSheet(bottomSheetDialog, view));
    sendButton.setOnClickListener(view -> sendPaymentComplaint(message, bankNameView, accountNameField, accountNumberField, amountField, dateField, dialogInterface, view));
  }

  /**
   * Collects the transfer details into one complaint text and sends it to "send-feedback". On
   * success the sheet closes and the feedback time is recorded. On failure the sheet stays open,
   * so the user can try again.
   */
  private void sendPaymentComplaint(
      String message,
      AutoCompleteTextView bankNameView,
      TextInputEditText accountNameField,
      TextInputEditText accountNumberField,
      TextInputEditText amountField,
      TextInputEditText dateField,
      DialogInterface dialogInterface,
      View view) {
    int id = this.transaction.getId();
    String bankName = bankNameView.getText().toString();
    Editable accountNameText = accountNameField.getText();
    Objects.requireNonNull(accountNameText);
    String accountName = accountNameText.toString();
    Editable accountNumberText = accountNumberField.getText();
    Objects.requireNonNull(accountNumberText);
    String accountNumber = accountNumberText.toString();
    Editable amountText = amountField.getText();
    Objects.requireNonNull(amountText);
    String amount = amountText.toString();
    Editable dateText = dateField.getText();
    Objects.requireNonNull(dateText);
    // Each detail goes on its own line after the complaint heading, in the order bank, name,
    // account number, amount and date.
    String complaint = "Komplain Transaksi ID: " + id + " > " + message + "\nBANK: " + bankName + "\nNAMA: " + accountName + "\nNO. REK: " + accountNumber + "\nJUMLAH: " + amount + "\nTANGGAL: " + dateText.toString();
    LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(this.hostContext).setMessage(getString(R.string.processing)).setCancelable(false).build();
    loadingDialog.show();
    Map<String, String> params = appConfig.params();
    params.put("message", complaint);
    params.put("invoice_id", "0");
    apiClient.request(appConfig.buildUrl("send-feedback"), params, new ApiClient.ApiCallback() {
      @Override
      public void onFailure(String errorMessage) {
        loadingDialog.dismiss();
        AlertHelper.show(hostContext, errorMessage, false);
      }

      @Override
      public void onResponse(String response) {
        loadingDialog.dismiss();
        try {
          JSONObject json = new JSONObject(response);
          if (!json.getBoolean("success")) {
            AlertHelper.show(hostContext, json.getString("message"), false);
            return;
          }
          // The sheet is dismissed only after a successful response.
          dialogInterface.dismiss();
          appConfig.setFeedbackTime(System.currentTimeMillis() / 1000);
          ToastHelper.make(hostContext, json.getString("message"), Toast.LENGTH_LONG, ToastHelper.SUCCESS).show();
        } catch (JSONException e) {
          AlertHelper.show(hostContext, e.getMessage(), false);
        }
      }
    });
  }

  /**
   * Opens an empty testimonial form that only its buttons can close.
   */
  private void showTestimonialForm() {
    View dialogView = View.inflate(this.hostContext, R.layout.form_testimonial_dialog, null);
    TextInputEditText messageField = dialogView.findViewById(R.id.message);
    MaterialButton closeButton = dialogView.findViewById(R.id.close);
    MaterialButton sendButton = dialogView.findViewById(R.id.send);
    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this.hostContext);
    builder.setView(dialogView);
    builder.setCancelable(false);
    Dialog dialog = builder.create();
    dialog.setOnShowListener(dialogInterface -> bindTestimonialForm(closeButton, sendButton, messageField, dialogInterface));
    dialog.show();
  }

  /**
   * Opens the share options dialog. Unlike the print dialog, it resets the price to the
   * transaction amount each time and never shows the paper-size field.
   */
  private void showPrintShareDialog() {
    this.printPrice = this.transaction.getAmount();
    View dialogView = View.inflate(this.hostContext, R.layout.print_share_dialog, null);
    ((TextView) dialogView.findViewById(R.id.title)).setText(R.string.share);
    ((ImageView) dialogView.findViewById(R.id.icon)).setImageDrawable(ContextCompat.getDrawable(this.hostContext, R.drawable.ic_share_white_24dp));
    TextInputEditText priceField = dialogView.findViewById(R.id.price);
    TextInputEditText headerField = dialogView.findViewById(R.id.header);
    TextInputEditText footerField = dialogView.findViewById(R.id.footer);
    if (this.appConfig.getPreferences().getBoolean("print_show_form", true)) {
      ((TextInputLayout) headerField.getParent().getParent()).setVisibility(View.VISIBLE);
      ((TextInputLayout) footerField.getParent().getParent()).setVisibility(View.VISIBLE);
      dialogView.findViewById(R.id.nestedScrollView).setScrollbarFadingEnabled(false);
    }
    priceField.setText(this.printPrice);
    priceField.setSelection(this.printPrice.length());
    headerField.setText(this.appConfig.getPreferences().getString("print_header", ""));
    footerField.setText(this.appConfig.getPreferences().getString("print_footer", ""));
    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this.hostContext);
    builder.setView(dialogView);
    builder.setNegativeButton(R.string.cancel, (dialogInterface, which) -> ignoreDialogButton(dialogInterface, which));
    // Next saves the entered values and launches ShareActivity. Cancel only closes the dialog.
    builder.setPositiveButton(R.string.next, (dialogInterface, which) -> saveShareSettings(priceField, headerField, footerField, dialogInterface, which));
    builder.show();
  }

  /**
   * Writes the receipt to the printer stream: the header (the upper-cased account name when
   * empty), the bold title, the date, an optional subtitle, the body rows, an SN block when the SN
   * value is non-empty, and the centred footer. getBytes() uses the platform default charset,
   * which is UTF-8 on Android.
   */
  final void writeReceiptBytes(OutputStream outputStream, String header) throws IOException {
    outputStream.write(BluetoothPrinter.PrinterCodes.RESET);
    outputStream.write(BluetoothPrinter.PrinterCodes.ALIGN_CENTER);
    if (header.isEmpty()) {
      outputStream.write(account.getName().toUpperCase().getBytes());
    } else {
      outputStream.write(header.getBytes());
    }
    outputStream.write("\n".getBytes());
    outputStream.write(BluetoothPrinter.PrinterCodes.BOLD_ON);
    outputStream.write(printDocument.getTitle().getBytes());
    outputStream.write(BluetoothPrinter.PrinterCodes.DIVIDER);
    outputStream.write("\n\n".getBytes());
    outputStream.write(BluetoothPrinter.PrinterCodes.ALIGN_LEFT);
    outputStream.write(BluetoothPrinter.PrinterCodes.STYLE_PRIMARY);
    outputStream.write(printDocument.getDate().getBytes());
    outputStream.write(BluetoothPrinter.PrinterCodes.DIVIDER);
    if (!printDocument.getSubtitle().isEmpty()) {
      outputStream.write("\n".getBytes());
      outputStream.write(printDocument.getSubtitle().getBytes());
    }
    outputStream.write("\n\n".getBytes());
    // Resets formatting before the body, so the padded label columns print in the plain style.
    outputStream.write(BluetoothPrinter.PrinterCodes.RESET);
    for (int i = 0; i < printDocument.getBody().size(); i++) {
      outputStream.write(padRight(printDocument.getBody().get(i)[0]).getBytes());
      outputStream.write(" : ".getBytes());
      // The placeholder is replaced before wrapping, so the wrap counts the actual price text.
      String wrapped = wrapText(printDocument.getBody().get(i)[1].replace("{HARGA}", printPrice));
      if (wrapped.contains("\n")) {
        for (String line : wrapped.split("\n")) {
          outputStream.write(line.getBytes());
        }
      } else {
        outputStream.write(wrapped.getBytes());
      }
      outputStream.write("\n".getBytes());
    }
    if (!printDocument.getSnValue().isEmpty()) {
      outputStream.write("\n".getBytes());
      outputStream.write(BluetoothPrinter.PrinterCodes.ALIGN_LEFT);
      outputStream.write(printDocument.getSnLabel().getBytes());
      outputStream.write("\n".getBytes());
      // One configured domain prints the SN with the primary style closed by a divider. All other
      // domains use the secondary style closed by a style reset.
      if (appConfig.getDomain().equals("partner.example")) {
        outputStream.write(BluetoothPrinter.PrinterCodes.STYLE_PRIMARY);
        outputStream.write(printDocument.getSnValue().getBytes());
        outputStream.write(BluetoothPrinter.PrinterCodes.DIVIDER);
      } else {
        outputStream.write(BluetoothPrinter.PrinterCodes.STYLE_SECONDARY);
        outputStream.write(printDocument.getSnValue().getBytes());
        outputStream.write(BluetoothPrinter.PrinterCodes.STYLE_RESET);
      }
      outputStream.write("\n".getBytes());
    }
    outputStream.write("\n\n".getBytes());
    outputStream.write(BluetoothPrinter.PrinterCodes.ALIGN_LEFT);
    outputStream.write(BluetoothPrinter.PrinterCodes.ALIGN_CENTER);
    outputStream.write(printDocument.getFooter().getBytes());
  }

  /**
   * Hands the receipt data, price, header, footer and logo flag to ShareActivity. Tag 543 routes
   * its result to shareImage. An empty header becomes the upper-cased account name, as on printed
   * receipts.
   */
  private void shareReceipt(String header, String footer) {
    Intent intent = new Intent(this, ShareActivity.class);
    intent.putExtra("file_name", getString(R.string.transaction_details) + "-" + this.transaction.getId() + ".png");
    intent.putExtra("header", header.isEmpty() ? this.account.getName().toUpperCase() : header);
    intent.putExtra("footer", footer);
    intent.putExtra("harga", this.printPrice);
    intent.putExtra("data", this.printDocument);
    intent.putExtra("print_logo", this.printLogo);
    this.printRequestCode = 543;
    this.activityLauncher.launch(intent);
  }

  /**
   * Called by the Next button. It keeps the previous price when the price field is empty.
   */
  private void saveShareSettings(TextInputEditText priceField, TextInputEditText headerField, TextInputEditText footerField, DialogInterface dialogInterface, int which) {
    String header;
    if (priceField.getText() != null && !priceField.getText().toString().isEmpty()) {
      this.printPrice = priceField.getText().toString();
    }
    if (headerField.getText() == null || headerField.getText().toString().isEmpty()) {
      header = "";
    } else {
      // Headers are cut to 32 characters and saved. An empty header field sends an empty header
      // but leaves the saved preference as it was.
      header = headerField.getText().length() > 32 ? headerField.getText().toString().substring(0, 32) : headerField.getText().toString();
      (!header.isEmpty() ? this.appConfig.getPreferences().edit().putString("print_header", header) : this.appConfig.getPreferences().edit().remove("print_header")).apply();
    }
    String footer = "";
    if (footerField.getText() != null && !footerField.getText().toString().isEmpty()) {
      // Footers are cut to 160 characters and saved. An empty footer field is sent as empty, and
      // the saved value stays unchanged.
      footer = footerField.getText().length() > 160 ? footerField.getText().toString().substring(0, 160) : footerField.getText().toString();
      (!footer.isEmpty() ? this.appConfig.getPreferences().edit().putString("print_footer", footer) : this.appConfig.getPreferences().edit().remove("print_footer")).apply();
    }
    shareReceipt(header, footer);
  }

  public void checkStoragePermission() {
    // Below API 23 storage permission is granted at install; from API 29 the image goes through
    // MediaStore, which needs none. Request code 1 is matched in onRequestPermissionsResult, and a
    // denial does nothing.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
      requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
    else showPrintShareDialog();
  }

  /**
   * The receiving app reads the image through the content URI. From Android 7 (API 24) it gets
   * read access through FLAG_GRANT_READ_URI_PERMISSION.
   */
  private void shareImage(Uri uri) {
    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.setType("image/*");
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }
    intent.putExtra(Intent.EXTRA_STREAM, uri);
    startActivity(Intent.createChooser(intent, getString(R.string.share)));
  }

  /**
   * Builds and shows the product-choices dialog. A JSON error while building is only logged.
   */
  private void showProductChoices(View view) {
    try {
      this.productChoices.buildAndShow();
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Runs in the show listener. Close dismisses; Send validates through submitTestimonial.
   */
  private void bindTestimonialForm(
      MaterialButton closeButton,
      MaterialButton sendButton,
      TextInputEditText messageField,
      DialogInterface dialogInterface) {
    closeButton.setOnClickListener(view -> dismissDialog(dialogInterface, view));
    sendButton.setOnClickListener(view -> submitTestimonial(messageField, dialogInterface, view));
  }

  /**
   * Also called from the failure paths of loadTransaction and onCreate to leave the screen.
   * Setting transaction to null makes pending poll responses skip their update. The printer and
   * the polling timer are released here as well as in onDestroy.
   */
  @Override
  public void onBackPressed() {
    try {
      super.onBackPressed();
    } catch (Exception e) {
      e.printStackTrace();
    }
    this.transaction = null;
    if (this.printer != null) {
      this.printer.disconnect();
      this.printer.release();
      this.printer = null;
    }
    stopPolling();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // A missing "id" extra reads as 0. The screen closes before any layout is set.
    if (getIntent().getIntExtra("id", 0) == 0) {
      ToastHelper.make(this.hostContext, getString(R.string.transaction_not_found), Toast.LENGTH_LONG, ToastHelper.ERROR).show();
      onBackPressed();
      return;
    }
    setContentView(R.layout.transaction_details_activity);
    setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
    // The launchers are registered during onCreate, before the activity starts, as
    // registerForActivityResult requires. They are in place before any flow can launch them.
    this.apiClient = new ApiClient(this);
    this.swipeRefresh = findViewById(R.id.swipeRefreshLayout);
    // Pull-to-refresh restarts the whole activity, the same as the other reload paths.
    this.swipeRefresh.setOnRefreshListener(() -> reloadPage());
    this.detailsContainer = findViewById(R.id.details);
    this.activityLauncher = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(), result -> onActivityResultReceived(result));
    this.requestPermissionLauncher = registerForActivityResult(
        new ActivityResultContracts.RequestPermission(), result -> onPermissionResult(result));
    // Loads by the intent's id. Rendering and the menu items follow from the response.
    loadTransaction(getIntent().getIntExtra("id", 0));
  }

  /**
   * Restarts the activity with the same intent, so everything is fetched again.
   */
  private void reloadPage() {
    startActivity(getIntent());
    finish();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    this.menu = menu;
    // If the transaction has already rendered, the items are added now. Otherwise
    // renderTransaction adds them once it finishes.
    if (rendered) addMenuItems();
    return true;
  }

  /** The rendered transaction's menu items, once the menu is there too (either may come first). */
  private void addMenuItems() {
    if (this.menu == null) return;
    // A transaction waiting for payment gets a cancel item in the overflow menu.
    if (this.transaction.isWaitingPayment()) {
      MenuItem item = this.menu.add(getString(R.string.cancel_transaction));
      item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
      item.setOnMenuItemClickListener(menuItem -> onCancelMenuClick(menuItem)
      );
    } else if (this.transaction.isSuccess() &&
        ppobProduct == null &&
        !this.transaction.getVoucherName().toLowerCase().startsWith("cek")
    ) {
      MenuItem shareMenu = this.menu.add(getString(R.string.share));
      shareMenu.setIcon(R.drawable.ic_share_white_24dp);
      shareMenu.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
      shareMenu.setOnMenuItemClickListener(item -> onShareMenuClick(item));
      MenuItem printMenu = this.menu.add(getString(R.string.print));
      printMenu.setIcon(R.drawable.ic_print_white_24dp);
      printMenu.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
      printMenu.setOnMenuItemClickListener(item -> onPrintMenuClick(item));
    }
  }

  @Override
  protected void onDestroy() {
    // Releases the printer and timer when the activity is destroyed, in case onBackPressed did not
    // already.
    super.onDestroy();
    if (this.printer != null) {
      this.printer.disconnect();
      this.printer.release();
      this.printer = null;
    }
    stopPolling();
  }

  /**
   * Lays out the transaction that loadTransaction parsed, in this order: details (shipping,
   * content list or plain), success footer and testimonial, menu items, payment instructions, then
   * product choices.
   */
  private void renderTransaction() {

    String[] waitingPaymentIds = new String[]{"bank_bca", "bank_bri", "bank_bri2", "bank_bris", "bank_bni", "bank_mandiri", "bank_bsm", "bank_permata", "bank_muamalat", "bank_danamon", "bank_cimb", "bank_jatim", "bank_bjb"};

    // other payment methods are shown on the web page instead
    if (this.transaction.isWaitingPayment() && !Arrays.asList(waitingPaymentIds).contains(this.transaction.getPaymentId())) {
      appConfig.openUrl(appConfig.buildPath("akun/riwayat-transaksi/view/" + this.transaction.getId()));
      finish();
      return;
    }

    findViewById(R.id.content).setVisibility(View.VISIBLE);
    findViewById(R.id.productLayout).setOnClickListener(view -> showProductInfo(view));
    ((TextView) findViewById(R.id.voucher)).setText(transaction.getVoucherName());
    String productProvider = transaction.getProductName() + " / " + transaction.getProviderName();
    ((TextView) findViewById(R.id.provider)).setText(productProvider);
    // Shipping details take priority. Next comes a non-empty content list in a RecyclerView, which
    // hides the plain container. Otherwise the plain details are shown.
    if (transaction.getFromAddress() != null) {
      addShippingDetails();
    } else if (contentDetails != null && contentDetails.size() != 0) {
      findViewById(R.id.details).setVisibility(View.GONE);
      RecyclerView recyclerView = findViewById(R.id.recyclerView);
      ((MaterialCardView) recyclerView.getParent().getParent()).setVisibility(View.VISIBLE);
      recyclerView.setLayoutManager(new LinearLayoutManager(this));
      recyclerView.setItemAnimator(new DefaultItemAnimator());
      recyclerView.setAdapter(new ContentDetailsAdapter(contentDetails));
    } else addPlainDetails();
    MaterialButton productChoicesButton = findViewById(R.id.productChoicesBtn);

    if (this.transaction.isSuccess()) {
      findViewById(R.id.footerContent).setVisibility(View.VISIBLE);
      findViewById(R.id.help).setVisibility(View.GONE);
      findViewById(R.id.help2).setOnClickListener(view -> onHelpClick(view));
      // An existing testimonial swaps in the comment icon. The click decides between review and
      // form.
      if (this.testimonial != null) {
        ((ImageView) findViewById(R.id.testimonialIcon)).setImageDrawable(ContextCompat.getDrawable(this.hostContext, R.drawable.ic_comment_black_24dp));
      }
      findViewById(R.id.testimonial).setOnClickListener(view -> onTestimonialClick(view));
      // A PPOB product replaces the footer with a pay button labelled with its price. performClick
      // opens the order dialog straight away.
      if (this.ppobProduct != null) {
        productChoicesButton.setText(getString(R.string.pay_amount_btn).replace("{AMOUNT}", this.ppobProduct.getPriceText()));
        productChoicesButton.setOnClickListener(view -> onPayClick(view));
        findViewById(R.id.help).setVisibility(View.GONE);
        findViewById(R.id.footerContent).setVisibility(View.GONE);
        productChoicesButton.setVisibility(View.VISIBLE);
        productChoicesButton.performClick();
      }
    } else {
      findViewById(R.id.help).setOnClickListener(view -> onHelpSecondClick(view));
    }

    // Marks rendering as done before adding menu items, so a later onCreateOptionsMenu also adds
    // them.
    rendered = true;
    addMenuItems();
    if (this.transaction.isWaitingPayment()) {
      if (this.bankAccount != null) {
        TextView paymentName = findViewById(R.id.paymentName);
        paymentName.setText(this.transaction.getPaymentName());
        if (!this.transaction.getPaymentLogo().isEmpty()) {
          ImageView logoView = findViewById(R.id.paymentLogo);
          // The logo replaces the text name only after Picasso loads it. On error the name stays.
          Picasso.get().load(this.transaction.getPaymentLogo()).into(logoView, new Callback() {
            @Override
            public void onError(Exception exception) { }

            @Override
            public void onSuccess() {
              logoView.setVisibility(View.VISIBLE);
              paymentName.setVisibility(View.GONE);
            }
          });
        }
        TextView accountTextView = findViewById(R.id.account);
        accountTextView.setText(this.bankAccount.get("account"));
        accountTextView.setOnClickListener(view -> copyAccountNumber(view));
        ((TextView) findViewById(R.id.accountName)).setText(this.bankAccount.get("name"));
        TextView amountTextView = findViewById(R.id.paymentAmount);
        amountTextView.setText(this.transaction.getAmount());
        amountTextView.setOnClickListener(view -> copyAmount(view));
        // The expiry time replaces "{DATE}" in the transfer instructions.
        String transferHelpText = getResources().getString(R.string.transfer_help).replace("{DATE}", this.transaction.getExpiredTime());
        ((TextView) findViewById(R.id.transfer_help)).setText(transferHelpText);
        findViewById(R.id.bankAccount).setVisibility(View.VISIBLE);
      }
      // The animated arrow and the confirm button appear only when this payment method is enabled
      // in the stored payment list.
      if (isPaymentMethodEnabled(this.transaction.getPaymentId())) {
        this.arrowView = findViewById(R.id.arrow);
        this.arrowView.post(() -> animateArrow());
        this.confirmButton = findViewById(R.id.confirm_button);
        this.confirmButton.setOnClickListener(view -> onConfirmPaymentClick(view));
        long timestampSec = System.currentTimeMillis() / 1000;
        // keep the confirm button locked until 30 seconds after the last request
        if (this.appConfig.getPaymentRequestTime() > timestampSec - 30) {
          startConfirmCountdown((int) (this.appConfig.getPaymentRequestTime() - (timestampSec - 30)));
        }
        findViewById(R.id.confirm_layout).setVisibility(View.VISIBLE);
      }
    }

    // Successful transactions with product choices and no PPOB product get a button that opens the
    // choices at once, in place of the help and footer.
    if (productChoices != null && this.transaction.isSuccess() && ppobProduct == null) {
      productChoicesButton.setText(productChoices.getShowListText());
      productChoicesButton.setOnClickListener(view -> showProductChoices(view));
      productChoicesButton.performClick();
      findViewById(R.id.help).setVisibility(View.GONE);
      findViewById(R.id.footerContent).setVisibility(View.GONE);
      productChoicesButton.setVisibility(View.VISIBLE);
    }
    if (!this.transaction.isInProcess()) {
      this.transaction.isWaitingPayment();
    }
  }

  /**
   * Same rule as submitTestimonial: under 2 characters shows an error and keeps the form open.
   * Otherwise the form closes and the message is sent.
   */
  private void submitEditedTestimonial(TextInputEditText messageField, DialogInterface dialogInterface, View view) {
    if (messageField.getText() == null || messageField.getText().length() < 2) {
      TextInputLayout messageLayout = (TextInputLayout) messageField.getParent().getParent();
      messageLayout.setError(getString(R.string.error_testimonial_message));
      messageLayout.setErrorEnabled(true);
    } else {
      dialogInterface.dismiss();
      sendTestimonial(messageField.getText().toString());
    }
  }

  @Override
  protected void onPause() {
    // Closes the product-choices loading view and stops polling while the screen is not in front.
    // onResume starts polling again if it is still allowed.
    super.onPause();
    if (this.productChoices != null) {
      if (productChoices.isLoadingVisible()) {
        productChoices.dismissLoading();
      }
    }
    if (handler != null) {
      handler.removeCallbacks(null);
      handler = null;
    }
    stopPolling();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Request code 1 is the storage permission from checkStoragePermission. Only a grant opens the
    // share dialog.
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      showPrintShareDialog();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Restarts polling only for a transaction still in process, before the cutoff, when no timer
    // is running. The cutoff posted in loadTransaction still applies: disablePolling cancels
    // whatever timer is current then.
    if (this.transaction != null && this.transaction.isInProcess() && !this.pollStopped && this.pollTimer == null) {
      // Read here, on the main thread: a back press may clear transaction while the timer runs.
      int transactionId = this.transaction.getId();
      this.pollTimer = new Timer();
      this.pollTimer.scheduleAtFixedRate(new TimerTask() {
        @Override
        public void run() {
          pollTransaction(transactionId);
        }
      }, 5 * 1000L, 5 * 1000L);
    }
  }

  @Override
  protected void onStop() {
    // Same cleanup as onPause, for when the activity stops without a pause step having done it.
    super.onStop();
    if (this.productChoices != null) {
      if (this.productChoices.isLoadingVisible()) {
        this.productChoices.dismissLoading();
      }
    }
    if (this.handler != null) {
      this.handler.removeCallbacks(null);
      this.handler = null;
    }
    stopPolling();
  }

  /**
   * Asks for confirmation. Only "yes" sends the cancellation.
   */
  private void showCancelConfirm() {
    new MaterialAlertDialogBuilder(hostContext).setTitle(getString(R.string.cancel_transaction))
        .setMessage(getString(R.string.cancel_transaction_message))
        .setPositiveButton(R.string.yes, (dialogInterface, which) -> cancelTransaction(dialogInterface, which))
        .setNegativeButton(R.string.no, (dialogInterface, which) -> ignoreDialog(dialogInterface, which)).show();
  }

  /**
   * Empty on purpose: AlertDialog buttons dismiss the dialog by themselves.
   */
  private static void ignoreDialog(DialogInterface dialogInterface, int which) {

  }

  private static void ignoreDialogButton(DialogInterface dialogInterface, int which) {

  }

  private static void ignoreDialogOption(DialogInterface dialogInterface, int which) {

  }

  /**
   * Button listeners only close the dialog they were given.
   */
  private static void dismissDialogAction(DialogInterface dialogInterface, View view) {
    dialogInterface.dismiss();
  }

  private static void dismissDialog(DialogInterface dialogInterface, View view) {
    dialogInterface.dismiss();
  }

  private static void dismissDialogView(DialogInterface dialogInterface, View view) {
    dialogInterface.dismiss();
  }

  private static void dismissSheet(DialogInterface dialogInterface, View view) {
    dialogInterface.dismiss();
  }

  private static void dismissHelpDialog(AlertDialog dialog, View view) {
    dialog.dismiss();
  }

  private static void dismissBottomSheet(BottomSheetDialog bottomSheetDialog, View view) {
    bottomSheetDialog.dismiss();
  }

  /**
   * Sends the cancellation for this transaction id. On success, it opens the transaction list and
   * finishes this screen. A failure, success=false or bad JSON shows an alert and leaves the
   * screen as it is.
   */
  private void cancelTransaction(DialogInterface dialogInterface, int which) {
    LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(hostContext).setMessage(getString(R.string.processing)).setCancelable(false).build();
    loadingDialog.show();
    Map<String, String> params = appConfig.params();
    params.put("id", String.valueOf(transaction.getId()));
    apiClient.request(appConfig.buildUrl("cancel_transaction"), params, new ApiClient.ApiCallback() {
          @Override
          public void onFailure(String errorMessage) {
            loadingDialog.dismiss();
            AlertHelper.show(hostContext, errorMessage, false);
          }

          @Override
          public void onResponse(String response) {
            loadingDialog.dismiss();
            try {
              JSONObject json = new JSONObject(response);
              if (!json.getBoolean("success")) {
                AlertHelper.show(hostContext, json.getString("message"), false);
                return;
              }
              ToastHelper.make(hostContext, json.getString("message"), Toast.LENGTH_LONG, ToastHelper.SUCCESS).show();
              startActivity(new Intent(hostContext, TransactionsActivity.class));
              finish();
            } catch (JSONException e) {
              AlertHelper.show(hostContext, e.getMessage(), false);
            }
          }
        }
    );
  }
}
