package com.w38s;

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
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Editable;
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
 * Shows one transaction loaded by the "id" extra. All data comes from one batched "get" request in
 * loadTransaction, and renderTransaction builds the screen from it. printRequestCode routes
 * results from the two launchers: 1001 is the Bluetooth enable request, 543 is the share screen, 1
 * is the connect permission and 2 is the scan permission.
 */
public class TransactionDetailsActivity extends BaseFontActivity {
  Product ppobProduct;
  Category productInfo;
  LinearLayout detailsContainer;
  MaterialButton confirmButton;
  String recaptchaKey;
  CountDownTimer paymentTimer;
  ImageView arrowView;
  Menu menu;
  boolean rendered;
  ArrayMap<String, String> bankAccount;
  String printPrice;
  Testimonial testimonial;
  BluetoothPrinter printer;
  BluetoothSocket printSocket;
  TextInputLayout deviceLayout;
  ProgressBar progressBar;
  Button printBtn;
  PrintDocument printDocument;
  ArrayList<String[]> contentDetails;
  ActivityResultLauncher<Intent> activityLauncher;
  ActivityResultLauncher<String> requestPermissionLauncher;
  OrderDialog.ProductChoiceDialog productChoices;
  Handler handler;
  Timer pollTimer;
  boolean pollStopped;
  volatile boolean requestInFlight;
  ApiClient apiClient;
  SwipeRefreshLayout swipeRefresh;
  Account account;
  TransactionInfo transaction;
  boolean printLogo = true;
  int printRequestCode = 0;

  /**
   * The review dialog is closed before the edit form opens.
   */
  private void onEditTestimonialDismiss(
      DialogInterface dialogInterface,
      View view) {
    dialogInterface.dismiss();
    showEditTestimonial();
  }

  private void sendComplaint(String str) {
    // The complaint is prefixed with the transaction id. The invoice id is always "0".
    String str2 = "Komplain Transaksi ID: " + this.transaction.getId() + " > " + str;
    LoadingDialog loadingDialog2 = new LoadingDialog.LoadingDialogBuilder(this.hostContext).setMessage(getString(R.string.processing)).setCancelable(false).build();
    loadingDialog2.show();
    Map<String, String> params = appConfig.params();
    params.put("message", str2);
    params.put("invoice_id", "0");
    apiClient.request(appConfig.buildUrl("send-feedback"), params, new ApiClient.ApiCallback() {
      @Override
      public void onFailure(String str) {
        loadingDialog2.dismiss();
        AlertHelper.show(hostContext, str, false);
      }

      @Override
      public void onResponse(String str3) {
        loadingDialog2.dismiss();
        try {
          JSONObject jSONObject = new JSONObject(str3);
          if (!jSONObject.getBoolean("success")) {
            AlertHelper.show(hostContext, jSONObject.getString("message"), false);
            return;
          }
          // Stored in seconds for the two-minute check in showPaymentHelp. This path itself is not
          // gated by that check.
          appConfig.setFeedbackTime(System.currentTimeMillis() / 1000);
          ToastHelper.make(hostContext, jSONObject.getString("message"), 1, ToastHelper.SUCCESS).show();
        } catch (JSONException jSONException) {
          AlertHelper.show(hostContext, jSONException.getMessage(), false);
        }
      }
    });
  }

  private void bindTestimonialReviewButtons(
      MaterialButton materialButton,
      MaterialButton materialButton2,
      DialogInterface dialogInterface) {
    materialButton.setOnClickListener(view -> dismissDialogAction(dialogInterface, view));
    materialButton2.setOnClickListener(view -> onEditTestimonialDismiss(dialogInterface, view));
  }

  private void sendTestimonial(String str) {
    // Unchanged text sends nothing. The edit dialog has already been dismissed, so no message
    // appears.
    if (this.testimonial != null && this.testimonial.getMessage().equals(str)) {
      return;
    }
    LoadingDialog loadingDialog2 = new LoadingDialog.LoadingDialogBuilder(this.hostContext).setMessage(getString(R.string.processing)).setCancelable(false).build();
    loadingDialog2.show();
    Map<String, String> params = appConfig.params();
    params.put("message", str);
    params.put("transaction_id", String.valueOf(this.transaction.getId()));
    new ApiClient(this).request(appConfig.buildUrl("send-testimonial"), params, new ApiClient.ApiCallback() {
      @Override
      public void onFailure(String str2) {
        loadingDialog2.dismiss();
        AlertHelper.show(hostContext, str2, false);
      }

      @Override
      public void onResponse(String str2) {
        loadingDialog2.dismiss();
        try {
          JSONObject jSONObject = new JSONObject(str2);
          if (!jSONObject.getBoolean("success")) {
            AlertHelper.show(hostContext, jSONObject.getString("message"), false);
            return;
          }
          ToastHelper.make(hostContext, jSONObject.getString("message"), 1, ToastHelper.SUCCESS).show();
          // The same intent is started again, so the new testimonial is loaded from the server.
          finish();
          startActivity(getIntent());
        } catch (JSONException jSONException) {
          AlertHelper.show(hostContext, jSONException.getMessage(), false);
        }
      }
    });
  }

  private void copyAmount(View view) {
    ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
    if (clipboardManager != null) {
      clipboardManager.setPrimaryClip(ClipData.newPlainText(getString(R.string.transfer_amount), this.transaction.getAmount()));
      ToastHelper.make(this.hostContext, getString(R.string.transfer_amount_copied), 0, ToastHelper.SUCCESS).show();
    }
  }

  private void copyAccountNumber(View view) {
    ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
    if (clipboardManager != null) {
      clipboardManager.setPrimaryClip(ClipData.newPlainText(getString(R.string.account_number), this.bankAccount.get("account")));
      ToastHelper.make(this.hostContext, getString(R.string.account_number_copied), 0, ToastHelper.SUCCESS).show();
    }
  }

  private void requestBluetoothEnable() {
    // The code is set before launch so the shared result callback knows this was the enable
    // request.
    this.printRequestCode = 1001;
    this.activityLauncher.launch(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
  }

  private void startPrinterSearch() {
    // The printer and its callback are created once per activity. Later calls only start it again.
    if (this.printer == null) {
      BluetoothPrinter bluetoothPrinter = new BluetoothPrinter();
      this.printer = bluetoothPrinter;
      bluetoothPrinter.setCallback(new BluetoothPrinter.PrinterCallback() {
        @Override
        public void onAdapterReady(BluetoothAdapter bluetoothAdapter) {
          showPrintDialog(printer.getDevices());
        }

        @Override
        public void onConnecting() {
          // The socket is cleared first, so the print button stays disabled until onConnected
          // supplies a new one.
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
        public void onConnected(BluetoothSocket bluetoothSocket) {
          // This touches views and preferences, so it is posted to the UI thread. The saved
          // address is what showPrintDialog reconnects to next time.
          runOnUiThread(() -> {
            appConfig.getPreferences().edit().putString("print_device", bluetoothSocket.getRemoteDevice().getAddress()).apply();
            printSocket = bluetoothSocket;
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
        public void onConnectError(BluetoothDevice bluetoothDevice, IOException iOException) {
          // The print button is left disabled after a failed connect. Only the device field is
          // re-enabled, with an error shown.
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
          // The permission chain ends in the Bluetooth enable request. Its RESULT_OK (-1) result
          // starts the printer again in onActivityResultReceived.
          checkBluetoothConnectPermission();
        }

        @Override
        public void onUnsupported() {
          ToastHelper.make(
              hostContext,
              getString(R.string.bluetooth_not_supported),
              0,
              ToastHelper.ERROR).show();
        }
      });
    }
    this.printer.start();
  }

  private void showDeliveryStatus() {
    View inflate = View.inflate(this.hostContext, R.layout.delivery_status_dialog, null);
    WebView webView = (WebView) inflate.findViewById(R.id.webView);
    webView.getSettings().setUserAgentString("WebView");
    webView.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView webView2, String str) {
        return true;
      }
    });
    // The tracking page is built from the transaction id and AWB number. The client keeps every
    // link inside the WebView.
    webView.loadUrl(this.appConfig.buildPath("status-pengiriman/trx/" + this.transaction.getId() + "/" + this.transaction.getAwbNumber()));
    BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this.hostContext);
    bottomSheetDialog.setContentView(inflate);
    bottomSheetDialog.setOnShowListener(dialogInterface -> bindDeliveryStatusSheet(inflate, dialogInterface));
    bottomSheetDialog.show();
  }

  /**
   * The close button is wired only once the sheet is shown.
   */
  private static void bindDeliveryStatusSheet(View inflate, DialogInterface dialogInterface) {
    FrameLayout frameLayout = (FrameLayout) ((BottomSheetDialog) dialogInterface).findViewById(R.id.design_bottom_sheet);
    if (frameLayout != null) {
      BottomSheetBehavior.from(frameLayout).setPeekHeight(inflate.getHeight());
    }
    inflate.findViewById(R.id.close).setOnClickListener(view -> dismissSheet(dialogInterface, view));
  }

  /**
   * Addresses are compared with exact, case-sensitive equality.
   */
  final boolean hasDeviceWithAddress(ArrayList<BluetoothDevice> arrayList, String str) {
    for (int i = 0; i < arrayList.size(); i++) {
      if (arrayList.get(i).getAddress().equals(str)) {
        return true;
      }
    }
    return false;
  }

  private void showPrintDialog(ArrayList<BluetoothDevice> arrayList) {
    View inflate = View.inflate(this.hostContext, R.layout.print_share_dialog, null);
    TextInputEditText textInputEditText = (TextInputEditText) inflate.findViewById(R.id.price);
    AutoCompleteTextView autoCompleteTextView = (AutoCompleteTextView) inflate.findViewById(R.id.paperSize);
    TextInputEditText textInputEditText2 = (TextInputEditText) inflate.findViewById(R.id.header);
    TextInputEditText textInputEditText3 = (TextInputEditText) inflate.findViewById(R.id.footer);
    // The header, footer and paper size fields stay hidden unless "print_show_form" is true, which
    // is the default.
    if (this.appConfig.getPreferences().getBoolean("print_show_form", true)) {
      ((TextInputLayout) autoCompleteTextView.getParent().getParent()).setVisibility(View.VISIBLE);
      ((TextInputLayout) textInputEditText2.getParent().getParent()).setVisibility(View.VISIBLE);
      ((TextInputLayout) textInputEditText3.getParent().getParent()).setVisibility(View.VISIBLE);
      inflate.findViewById(R.id.nestedScrollView).setScrollbarFadingEnabled(false);
    }
    // A price entered earlier is kept, and the transaction amount is used only when none exists
    // yet. showPrintShareDialog always resets it to the amount.
    String stringExtra = this.printPrice;
    if (stringExtra == null || stringExtra.isEmpty()) {
      stringExtra = this.transaction.getAmount();
    }
    this.printPrice = stringExtra;
    textInputEditText.setText(stringExtra);
    AutoCompleteTextView autoCompleteTextView2 = (AutoCompleteTextView) inflate.findViewById(R.id.devices);
    this.deviceLayout = (TextInputLayout) autoCompleteTextView2.getParent().getParent();
    this.deviceLayout.setVisibility(View.VISIBLE);
    this.progressBar = (ProgressBar) inflate.findViewById(R.id.progressBar);
    String string = this.appConfig.getPreferences().getString("print_device", "");
    // Paper size defaults to "58mm". The saved device address defaults to empty, which matches no
    // device.
    String string2 = this.appConfig.getPreferences().getString("print_size", "58mm");
    String string3 = this.appConfig.getPreferences().getString("print_header", "");
    String string4 = this.appConfig.getPreferences().getString("print_footer", "");
    autoCompleteTextView.setText(string2);
    autoCompleteTextView.setAdapter(new ArrayAdapter<>(this.hostContext, android.R.layout.simple_spinner_dropdown_item, this.appConfig.getPaperSizes()));
    textInputEditText2.setText(string3);
    textInputEditText3.setText(string4);
    ArrayList<String> arrayList2 = new ArrayList<>();
    for (int i = 0; i < arrayList.size(); i++) {
      arrayList2.add(arrayList.get(i).getName() != null ? arrayList.get(i).getName() : arrayList.get(i).getAddress());
      // Device names and devices share an index, so arrayList2.get(i) is the label for device i. A
      // null name falls back to the address.
      if (this.printSocket == null || !this.printSocket.isConnected() || !this.printSocket.getRemoteDevice().getAddress().equals(arrayList.get(i).getAddress())) {
        // reconnect to the printer that was used last time
        if (arrayList.get(i).getAddress().equals(string)) {
          autoCompleteTextView2.setText(arrayList2.get(i));
          // Only one socket is kept, so any open one is closed before switching to the saved
          // device.
          if (this.printSocket != null && this.printSocket.isConnected()) {
            this.printer.disconnect();
          }
          // Discovery is cancelled before each connect, because ongoing discovery slows Bluetooth
          // connections.
          if (this.printer.getAdapter().isDiscovering()) {
            this.printer.getAdapter().cancelDiscovery();
          }
          this.printer.connect(arrayList.get(i));
        }
      } else {
        autoCompleteTextView2.setText(arrayList2.get(i));
      }
    }
    // With no devices the device field is disabled, and the dialog still opens.
    if (arrayList2.size() == 0) {
      this.deviceLayout.setEnabled(false);
    }
    autoCompleteTextView2.setAdapter(new ArrayAdapter<>(this.hostContext, android.R.layout.simple_spinner_dropdown_item, arrayList2));
    autoCompleteTextView2.setOnItemClickListener((adapterView, view, i2, j) -> onDeviceSelected(autoCompleteTextView2, arrayList2, arrayList, adapterView, view, i2, j));
    MaterialAlertDialogBuilder materialAlertDialogBuilder = new MaterialAlertDialogBuilder(this.hostContext);
    materialAlertDialogBuilder.setCancelable(false);
    materialAlertDialogBuilder.setView(inflate);
    // These two buttons get no listener here. The dialog, its views and the device lists go to
    // DialogShowListener when it is shown.
    materialAlertDialogBuilder.setNeutralButton(R.string.search2, (DialogInterface.OnClickListener) null);
    materialAlertDialogBuilder.setNegativeButton(R.string.cancel, (dialogInterface, i2) -> onPrintDialogCancel(dialogInterface, i2));
    materialAlertDialogBuilder.setPositiveButton(R.string.print, (DialogInterface.OnClickListener) null);
    AlertDialog create = materialAlertDialogBuilder.create();
    create.setOnShowListener(new DialogShowListener(this, arrayList2, autoCompleteTextView2, inflate, create, arrayList, textInputEditText, textInputEditText2, textInputEditText3));
    create.show();
  }

  /**
   * The timer is nulled so that onResume can create a new one.
   */
  private void stopPolling() {
    Timer timer = this.pollTimer;
    if (timer != null) {
      timer.cancel();
      this.pollTimer.purge();
      this.pollTimer = null;
    }
  }

  private void startConfirmCountdown(int i) {
    this.confirmButton.setEnabled(false);
    // i is in seconds and ticks come every second, so the label counts down whole seconds. The
    // button is enabled again only in onFinish, which also clears paymentTimer.
    this.paymentTimer = new CountDownTimer(i * 1000L, 1000L) {
      @Override
      public void onFinish() {
        confirmButton.setText(R.string.payment_confirm);
        confirmButton.setEnabled(true);
        paymentTimer = null;
      }

      @Override
      public void onTick(long millisUntilFinished) {
        long sec = millisUntilFinished / 1000;
        String captchaStr = getString(R.string.payment_confirm) + " (" + sec + ")";
        confirmButton.setText(captchaStr);
      }
    }.start();
  }

  private void onTokenReceived(SafetyNetApi.RecaptchaTokenResponse tokenResponse) {
    // An empty or null token is not sent. The user gets the generic verification message instead.
    if (tokenResponse.getTokenResult() == null || tokenResponse.getTokenResult().isEmpty()) {
      AlertHelper.show(this.hostContext, getString(R.string.cannot_verify_request), false);
    } else {
      requestPaymentCaptcha(tokenResponse.getTokenResult());
    }
  }

  private void onTokenError(Exception exc) {
    if (exc instanceof ApiException) {
      AlertHelper.show(this.hostContext, getString(R.string.cannot_verify_request), false);
    } else {
      AlertHelper.show(this.hostContext, exc.getMessage(), false);
    }
  }

  private void onPrintDialogCancel(DialogInterface dialogInterface, int i) {
    this.deviceLayout = null;
    if (this.printer.getAdapter().isDiscovering()) {
      this.printer.getAdapter().cancelDiscovery();
    }
  }

  private void onDeviceSelected(AutoCompleteTextView autoCompleteTextView, ArrayList<String> arrayList, ArrayList<BluetoothDevice> arrayList2, AdapterView<?> adapterView, View view, int i, long j) {
    this.progressBar.setVisibility(View.VISIBLE);
    // A new adapter over all device names is set after a pick, before connecting to the chosen
    // device.
    autoCompleteTextView.setAdapter(new ArrayAdapter<>(this.hostContext, android.R.layout.simple_spinner_dropdown_item, arrayList));
    if (this.printer.getAdapter().isDiscovering()) {
      this.printer.getAdapter().cancelDiscovery();
    }
    this.printer.connect(arrayList2.get(i));
  }

  private void onViewStatusClick(View view) {
    showDeliveryStatus();
  }

  private void onPayClick(View view) {
    OrderDialog orderDialog = new OrderDialog(this);
    orderDialog.setProductInfo(this.ppobProduct);
    orderDialog.setPhone(this.transaction.getPhone());
    orderDialog.setCustomerId(this.transaction.getCustomerId());
    orderDialog.setOrderListener(new OrderDialog.OrderListener() {
      @Override
      public void onCustomerIdIconClick(TextInputEditText textInputEditText) {
        textInputEditText.setText(transaction.getCustomerId());
      }

      @Override
      public void onErrorMessage(String str) {
        AlertHelper.show(hostContext, str, false);
      }

      @Override
      public void onPhoneIconClick(TextInputEditText textInputEditText) {
        textInputEditText.setText(transaction.getPhone());
      }

      // The new transaction opens in a fresh details screen and this one closes.
      @Override
      public void onTransactionCreated(int i) {
        Intent intent = new Intent(hostContext, TransactionDetailsActivity.class);
        intent.putExtra("id", i);
        startActivity(intent);
        finish();
      }
    });
    orderDialog.show();
  }

  private void startConfirmCaptcha() {
    // With a key, a token is fetched first and passed on by onTokenReceived. Without a key, the
    // captcha is requested with an empty token.
    if (this.recaptchaKey != null && !this.recaptchaKey.isEmpty()) {
      SafetyNet.getClient(this.hostContext).verifyWithRecaptcha(this.recaptchaKey).addOnSuccessListener(this, tokenResponse -> onTokenReceived(tokenResponse)).addOnFailureListener(this, exc -> onTokenError(exc));
    } else {
      requestPaymentCaptcha("");
    }
  }

  private boolean onCancelMenuClick(MenuItem menuItem) {
    showCancelConfirm();
    return true;
  }

  private void checkBluetoothScanPermission() {
    // Before Android 12 there is no runtime scan permission, so the enable request follows at
    // once. A return value of 0 means the permission is granted.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || checkSelfPermission("android.permission.BLUETOOTH_SCAN") == 0) {
      requestBluetoothEnable();
    } else {
      this.printRequestCode = 2;
      this.requestPermissionLauncher.launch("android.permission.BLUETOOTH_SCAN");
    }
  }

  /**
   * The order is connect permission, then scan permission, then the enable request. Before Android
   * 12 the chain goes straight to the enable request.
   */
  private void checkBluetoothConnectPermission() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
      requestBluetoothEnable();
    } else if (checkSelfPermission("android.permission.BLUETOOTH_CONNECT") == 0) {
      checkBluetoothScanPermission();
    } else {
      this.printRequestCode = 1;
      this.requestPermissionLauncher.launch("android.permission.BLUETOOTH_CONNECT");
    }
  }

  private boolean onShareMenuClick(MenuItem menuItem) {
    checkStoragePermission();
    return true;
  }

  private boolean onPrintMenuClick(MenuItem menuItem) {
    startPrinterSearch();
    return true;
  }

  private void animateArrow() {
    slideArrowUp(this.arrowView.getHeight());
  }

  // the arrow bounces between the two positions for as long as the screen is shown
  private void slideArrowUp(int height) {
    this.arrowView.animate().translationY(height).alpha(1.0F).setDuration(600L).setListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animator) {
        super.onAnimationEnd(animator);
        slideArrowDown(height);
      }
    });
  }

  private void slideArrowDown(int height) {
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

  private void showProductInfo(View view) {
    Intent intent = new Intent(this.hostContext, ProductDetailsActivity.class);
    intent.putExtra("phoneNumber", this.transaction.getPhone());
    // The customer id extra is added only when non-empty.
    if (!this.transaction.getCustomerId().isEmpty()) {
      intent.putExtra("customerId", this.transaction.getCustomerId());
    }
    intent.putExtra("id", this.transaction.getVoucherId());
    startActivity(intent);
  }

  private void showCaptchaDialog(String str, String str2, String str3) {
    // Only data URIs are accepted. Any other string gives a generic error toast and no dialog.
    if (!str.startsWith("data:image/")) {
      ToastHelper.make(this.hostContext, getString(R.string.error), 0, ToastHelper.ERROR).show();
      return;
    }
    View inflate = View.inflate(this.hostContext, R.layout.captcha_dialog, null);
    ImageView imageView = (ImageView) inflate.findViewById(R.id.image);
    TextInputEditText textInputEditText = (TextInputEditText) inflate.findViewById(R.id.code);
    // Only the png and jpeg data-URI prefixes are stripped before the rest is Base64-decoded into
    // the bitmap.
    byte[] decode = Base64.decode(str.replace("data:image/png;base64,", "").replace("data:image/jpeg;base64,", ""), 0);
    imageView.setImageBitmap(BitmapFactory.decodeByteArray(decode, 0, decode.length));
    new MaterialAlertDialogBuilder(this.hostContext).setTitle(R.string.security_code).setMessage(getString(R.string.security_code_message)).setView(inflate).setPositiveButton(R.string.send, (dialogInterface, i) -> submitCaptcha(textInputEditText, str2, str3, dialogInterface, i)).setNegativeButton(R.string.cancel, (dialogInterface, i) -> ignoreDialogOption(dialogInterface, i)).setCancelable(false).show();
  }

  private void showHelpDialog() {
    View inflate = View.inflate(this.hostContext, R.layout.transaction_help_dialog, null);
    MaterialAlertDialogBuilder materialAlertDialogBuilder = new MaterialAlertDialogBuilder(this.hostContext);
    materialAlertDialogBuilder.setView(inflate);
    AlertDialog create = materialAlertDialogBuilder.create();
    create.setOnShowListener(dialogInterface -> {
      inflate.findViewById(R.id.help1).setOnClickListener(view -> onHelp1Click(create, view));
      inflate.findViewById(R.id.help2).setOnClickListener(view -> onHelp2Click(create, view));
      LinearLayout linearLayout = (LinearLayout) inflate.findViewById(R.id.help3);
      // A complaint can be sent only for a successful transaction. Otherwise the row is disabled
      // and gets no listener.
      if (this.transaction.isSuccess()) {
        linearLayout.setOnClickListener(view -> onHelp3Click(create, view));
      } else {
        linearLayout.setEnabled(false);
      }
      inflate.findViewById(R.id.help4).setOnClickListener(view -> onHelp4Click(create, view));
      inflate.findViewById(R.id.close).setOnClickListener(view -> dismissHelpDialog(create, view));
    });
    create.show();
  }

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
    sendComplaint(getResources().getString(R.string.transaction_help3));
  }

  private void onHelp4Click(AlertDialog dialog, View view) {
    dialog.dismiss();
    // Only the id, image, names and status are copied into the extra, not the whole transaction.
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
   * Feedback time is stored in seconds. If the time now is 1000, the threshold is 880, and a
   * feedback at 900 still blocks the form.
   */
  private void showPaymentHelp(String message) {
    long feedbackTime = this.appConfig.getFeedbackTime();
    long threshold = System.currentTimeMillis() / 1000L - 120L;
    Context context = this.hostContext;
    // only one feedback message every two minutes
    if (feedbackTime > threshold) {
      ToastHelper.make(context, getString(R.string.send_feedback_notice), 1, ToastHelper.WARNING).show();
      return;
    }
    View inflate = View.inflate(context, R.layout.payment_help_dialog, null);
    ((TextView) inflate.findViewById(R.id.message)).setText(message);
    AutoCompleteTextView bankNameView = (AutoCompleteTextView) inflate.findViewById(R.id.bankName);
    TextInputEditText accountNameText = (TextInputEditText) inflate.findViewById(R.id.accountName);
    TextInputEditText accountNumberText = (TextInputEditText) inflate.findViewById(R.id.accountNumber);
    TextInputEditText amountText = (TextInputEditText) inflate.findViewById(R.id.amount);
    TextInputEditText dateText = (TextInputEditText) inflate.findViewById(R.id.date);
    MaterialButton sendButton = (MaterialButton) inflate.findViewById(R.id.button);
    String[] banks = {"BANK BRI", "BANK MANDIRI", "BANK BCA", "BANK BNI", "BANK BTN", "BANK CIMB NIAGA",
        "BANK OCBC NISP", "BANK MAYBANK", "BANK DANAMON", "BANK PERMATA", "BANK BJB", "BANK HSBC", "BANK DBS",
        "BANK BUKOPIN", "BANK MAYAPADA", "BANK MEGA"};
    bankNameView.setAdapter(new ArrayAdapter<>(this.hostContext, android.R.layout.simple_spinner_dropdown_item, banks));
    // Input type 0 opens no keyboard, so the date can only come from the calendar.
    dateText.setInputType(0);
    dateText.setOnFocusChangeListener((view, hasFocus) -> onTransferDateFocus(dateText, view, hasFocus));
    BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this.hostContext);
    bottomSheetDialog.setContentView(inflate);
    bottomSheetDialog.setOnShowListener(dialogInterface -> bindPaymentHelpSheet(inflate, sendButton, message, bankNameView, accountNameText, accountNumberText, amountText, dateText, dialogInterface));
    bottomSheetDialog.show();
  }

  private void onTransferDateFocus(TextInputEditText textInputEditText, View view, boolean hasFocus) {
    if (hasFocus) {
      CalendarView calendarView = new CalendarView(this.hostContext);
      // Future dates cannot be picked.
      calendarView.setMaxDate(Calendar.getInstance().getTimeInMillis());
      // Dismissing clears focus, so focusing the field again opens a new calendar.
      Dialog dialog = new MaterialAlertDialogBuilder(this.hostContext).setTitle(R.string.transfer_date).setView(calendarView).setOnDismissListener(dialogInterface -> clearDateFocus(textInputEditText, dialogInterface)).create();
      dialog.setOnShowListener(dialogInterface -> bindCalendar(calendarView, textInputEditText, dialogInterface));
      dialog.show();
    }
  }

  private static void clearDateFocus(TextInputEditText textInputEditText, DialogInterface dialogInterface) {
    textInputEditText.clearFocus();
  }

  private static void bindCalendar(CalendarView calendarView, TextInputEditText textInputEditText, DialogInterface dialogInterface) {
    calendarView.setOnDateChangeListener((view, year, month, day) -> onTransferDateSelected(textInputEditText, dialogInterface, view, year, month, day));
  }

  // writes the picked date as dd-mm-yyyy
  private static void onTransferDateSelected(TextInputEditText textInputEditText, DialogInterface dialogInterface, CalendarView view, int year, int month, int day) {
    String dayStr = String.valueOf(day);
    // CalendarView months start at 0, and day and month get a leading zero. Day 5 with month index
    // 0 gives "05-01-" followed by the year.
    String monthStr = String.valueOf(month + 1);
    String yearStr = String.valueOf(year);
    textInputEditText.setText((dayStr.length() == 1 ? "0" + dayStr : dayStr) + "-" + (monthStr.length() == 1 ? "0" + monthStr : monthStr) + "-" + yearStr);
    dialogInterface.dismiss();
  }

  private void showEditTestimonial() {
    View inflate = View.inflate(this.hostContext, R.layout.form_testimonial_dialog, null);
    ((TextView) inflate.findViewById(R.id.title)).setText(R.string.edit_testimonial);
    TextInputEditText textInputEditText = (TextInputEditText) inflate.findViewById(R.id.message);
    textInputEditText.setText(this.testimonial.getMessage());
    textInputEditText.setSelection(this.testimonial.getMessage().length());
    MaterialButton materialButton = (MaterialButton) inflate.findViewById(R.id.close);
    MaterialButton materialButton2 = (MaterialButton) inflate.findViewById(R.id.send);
    materialButton2.setText(R.string.save);
    MaterialAlertDialogBuilder materialAlertDialogBuilder = new MaterialAlertDialogBuilder(this.hostContext);
    materialAlertDialogBuilder.setView(inflate);
    materialAlertDialogBuilder.setCancelable(false);
    Dialog create = materialAlertDialogBuilder.create();
    create.setOnShowListener(dialogInterface -> {
      materialButton.setOnClickListener(view -> dismissDialogView(dialogInterface, view));
      materialButton2.setOnClickListener(view -> submitEditedTestimonial(textInputEditText, dialogInterface, view));
    });
    create.show();
  }

  private boolean isPaymentMethodEnabled(String str) {
    // The code must match exactly and be enabled. A disabled entry with the same code does not
    // count.
    ArrayList<PaymentMethod> availablePaymentMethods = this.appConfig.getPaymentMethods();
    for (int i = 0; i < availablePaymentMethods.size(); i++) {
      if (availablePaymentMethods.get(i).getCode().equals(str) && availablePaymentMethods.get(i).isEnabled()) {
        return true;
      }
    }
    return false;
  }

  private void onConfirmPaymentClick(View view) {
    String paymentId = this.transaction.getPaymentId();
    // These bank payments are confirmed directly, with no captcha. Every other payment id goes
    // through the captcha flow first.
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

  private void submitCaptcha(TextInputEditText textInputEditText, String str, String str2, DialogInterface dialogInterface, int i) {
    // Codes shorter than 3 characters are rejected with a toast. The dialog still closes, because
    // AlertDialog buttons dismiss the dialog after their listener runs.
    if (textInputEditText.getText() == null || textInputEditText.getText().length() < 3) {
      ToastHelper.make(this.hostContext, getString(R.string.incorrect_security_code), 0, ToastHelper.ERROR).show();
    } else {
      confirmPayment(textInputEditText.getText().toString(), str, str2);
    }
  }

  private void requestPaymentCaptcha(String str) {
    LoadingDialog loadingDialog2 = new LoadingDialog.LoadingDialogBuilder(this.hostContext).setMessage(getString(R.string.please_wait_)).setCancelable(false).build();
    loadingDialog2.show();
    Map<String, String> params = appConfig.params();
    params.put("requests[payment_captcha][payment]", this.transaction.getPaymentId());
    params.put("requests[payment_captcha][token]", str);
    apiClient.request(appConfig.buildUrl("get"), params, new ApiClient.ApiCallback() {
      @Override
      public void onFailure(String str2) {
        loadingDialog2.dismiss();
        AlertHelper.show(hostContext, str2, false);
      }

      @Override
      public void onResponse(String str2) {
        loadingDialog2.dismiss();
        try {
          JSONObject jSONObject = new JSONObject(str2);
          // The reply is checked at two levels. The outer success covers the batched request, and
          // payment_captcha carries its own success and message.
          if (!jSONObject.getBoolean("success")) {
            AlertHelper.show(hostContext, jSONObject.getString("message"), false);
            return;
          }
          JSONObject request = jSONObject.getJSONObject("payment_captcha");
          if (!request.getBoolean("success")) {
            AlertHelper.show(hostContext, request.getString("message"), false);
            return;
          }
          // the token holds "name:value" of the field to send with the captcha
          String[] split = new String(Base64.decode(request.getJSONObject("results").getString("token"), 0)).split(":");
          showCaptchaDialog(request.getJSONObject("results").getString("captcha"), split[0], split[1]);
        } catch (JSONException jSONException) {
          AlertHelper.show(hostContext, jSONException.getMessage(), false);
        }
      }
    });
  }

  private void confirmPayment(String captcha, String str2, String str3) {
    LoadingDialog loadingDialog2 = new LoadingDialog.LoadingDialogBuilder(this.hostContext).setMessage(getString(R.string.please_wait_)).setCancelable(false).build();
    loadingDialog2.show();
    Map<String, String> params = this.appConfig.params();
    if (captcha != null) {
      params.put("captcha", captcha);
    }
    // The field name and value come from the decoded captcha token. The field is sent only when
    // both are present, which is never the case on the direct bank path.
    if (str2 != null && str3 != null) {
      params.put(str2, str3);
    }
    // The payment id and transaction id are part of the path, and "?format=json" is added to that
    // path before buildPath.
    apiClient.request(this.appConfig.buildPath("/payment/" + this.transaction.getPaymentId() + "/trx/" + this.transaction.getId() + "?format=json"), params, new ApiClient.ApiCallback() {
      @Override
      public void onFailure(String str) {
        loadingDialog2.dismiss();
        // A network failure is treated like an unconfirmed payment. It stores the request time in
        // seconds and locks the button for 30 seconds, the same as a response with success false.
        appConfig.setPaymentRequestTime(System.currentTimeMillis() / 1000);
        startConfirmCountdown(30);
        ToastHelper.make(hostContext, getString(R.string.confirm_payment_result), 1, ToastHelper.INFO).show();
      }

      @Override
      public void onResponse(String str) {
        loadingDialog2.dismiss();
        try {
          // Only an explicit success reloads the screen. Unparsable JSON falls through to the same
          // 30-second lock as success false.
          if (new JSONObject(str).getBoolean("success")) {
            startActivity(getIntent());
            finish();
            return;
          }
        } catch (JSONException jSONException) {
          jSONException.printStackTrace();
        }
        appConfig.setPaymentRequestTime(System.currentTimeMillis() / 1000);
        startConfirmCountdown(30);
        ToastHelper.make(hostContext, getString(R.string.confirm_payment_result), 1, ToastHelper.INFO).show();
      }
    });
  }

  private void onTestimonialClick(View view) {
    if (this.testimonial != null) {
      showTestimonialReview();
    } else {
      showTestimonialForm();
    }
  }

  private void showTestimonialReview() {
    View view2 = View.inflate(this.hostContext, R.layout.transaction_review_dialog, null);
    TextView userView = (TextView) view2.findViewById(R.id.user);
    TextView phoneNumberView = (TextView) view2.findViewById(R.id.phoneNumber);
    TextView dateView = (TextView) view2.findViewById(R.id.date);
    TextView msgView = (TextView) view2.findViewById(R.id.message);
    userView.setText(this.testimonial.getName());
    phoneNumberView.setText(this.testimonial.getPhone());
    dateView.setText(this.testimonial.getDate());
    msgView.setText(this.testimonial.getMessage());
    MaterialButton closeBtn = (MaterialButton) view2.findViewById(R.id.close);
    MaterialButton editBtn = (MaterialButton) view2.findViewById(R.id.edit);
    long currentTime = System.currentTimeMillis() / 1000;
    // a testimonial can only be edited within 48 hours
    if (this.testimonial.getTimestamp() + 48 * 60 * 60 < currentTime) {
      editBtn.setVisibility(View.GONE);
    }
    MaterialAlertDialogBuilder materialAlertDialogBuilder = new MaterialAlertDialogBuilder(this.hostContext);
    materialAlertDialogBuilder.setView(view2);
    Dialog dialog = materialAlertDialogBuilder.create();
    dialog.setOnShowListener(dialogInterface -> bindTestimonialReviewButtons(closeBtn, editBtn, dialogInterface));
    dialog.show();
  }

  private void submitTestimonial(TextInputEditText textInputEditText, DialogInterface dialogInterface, View view) {
    // Fewer than 2 characters shows an error on the field's layout and keeps the dialog open.
    if (textInputEditText.getText() == null || textInputEditText.getText().length() < 2) {
      TextInputLayout textInputLayout = (TextInputLayout) textInputEditText.getParent().getParent();
      textInputLayout.setError(getString(R.string.error_testimonial_message));
      textInputLayout.setErrorEnabled(true);
      return;
    }
    dialogInterface.dismiss();
    sendTestimonial(textInputEditText.getText().toString());
  }

  private void onActivityResultReceived(ActivityResult activityResult) {
    // -1 is RESULT_OK. A declined enable request shows a toast and does not start the printer.
    if (this.printRequestCode == 1001) {
      if (activityResult.getResultCode() == -1) {
        this.printer.start();
      } else {
        ToastHelper.make(
            this.hostContext,
            getString(R.string.bluetooth_disabled),
            0,
            ToastHelper.ERROR).show();
      }
    } else if (this.printRequestCode == 543 && activityResult.getResultCode() == -1 &&
        activityResult.getData() != null &&
        activityResult.getData().getStringExtra("image_uri") != null) {
      shareImage(Uri.parse(activityResult.getData().getStringExtra("image_uri")));
    }
  }

  /**
   * A denial at either step does nothing. A grant for the connect step moves on to scan, and a
   * grant for any other request goes to the enable request.
   */
  private void onPermissionResult(Boolean bool) {
    if (this.printRequestCode == 1) {
      if (bool) {
        checkBluetoothScanPermission();
      }
    } else if (bool) {
      requestBluetoothEnable();
    }
  }

  /**
   * ppobProduct is cleared first because renderTransaction decides between the pay button and
   * share/print by whether it is null.
   */
  private void loadTransaction(int transactionId) {
    this.ppobProduct = null;
    LoadingDialog loadingDialog2 = new LoadingDialog.LoadingDialogBuilder(this.hostContext).setMessage(getString(R.string.please_wait_)).setCancelable(false).build();
    loadingDialog2.show();
    Map<String, String> params = this.appConfig.params();
    // Numbered requests take no arguments. Named requests carry their own parameters, and the
    // reply holds one object per request name.
    params.put("requests[0]", "recaptcha_key");
    params.put("requests[1]", "account");
    params.put("requests[2]", "print_logo");
    params.put("requests[3]", "payments");
    params.put("requests[testimonial][transaction_id]", String.valueOf(transactionId));
    params.put("requests[transaction_details][id]", String.valueOf(transactionId));
    params.put("requests[transaction_details][product_choices_support]", "1");
    apiClient.request(this.appConfig.buildUrl("get"), params, new ApiClient.ApiCallback() {
          // Sets pollStopped before cancelling, so the onResume check sees that polling has ended
          // for good.
          private void disablePolling() {
            pollStopped = true;
            if (pollTimer != null) {
              pollTimer.cancel();
              pollTimer.purge();
              pollTimer = null;
            }
          }

          @Override
          public void onFailure(String str) {
            loadingDialog2.dismiss();
            ToastHelper.make(hostContext, str, 1, ToastHelper.ERROR).show();
            onBackPressed();
          }

          @Override
          public void onResponse(String str) {
            loadingDialog2.dismiss();
            try {
              JSONObject jSONObject = new JSONObject(str);
              if (!jSONObject.getBoolean("success")) {
                ToastHelper.make(hostContext, jSONObject.getString("message"), 1, ToastHelper.ERROR).show();
                onBackPressed();
                return;
              }
              // Every getX call here throws on a missing key. Any absent required field therefore
              // ends in the catch below, which shows a toast and leaves the screen.
              recaptchaKey = jSONObject.getJSONObject("recaptcha_key").getString("result");
              JSONObject accountInfo = jSONObject.getJSONObject("account").getJSONObject("results");
              account = new Account();
              account.setId(accountInfo.getInt("id"));
              account.setUsername(accountInfo.getString("username"));
              account.setName(accountInfo.getString("name"));
              account.setEmail(accountInfo.getString("email"));
              account.setPhone(accountInfo.getString("phone"));
              account.setBalance(accountInfo.getInt("balance"));
              account.setBalanceStr(accountInfo.getString("balance_str"));
              // The account is parsed before this check, so a missing transaction still needs a
              // valid "account" block. Otherwise the JSON error path runs instead of "not found".
              JSONObject trxDetails = jSONObject.getJSONObject("transaction_details");
              if (!trxDetails.getBoolean("success")) {
                ToastHelper.make(hostContext, getString(R.string.transaction_not_found), 1, ToastHelper.ERROR).show();
                onBackPressed();
                return;
              }
              // printLogo keeps its default of true unless the reply carries "print_logo".
              if (jSONObject.has("print_logo")) {
                printLogo = jSONObject.getJSONObject("print_logo").getBoolean("result");
              }
              JSONObject transactionObject = trxDetails.getJSONObject("results");
              JSONObject paymentInfo = transactionObject.getJSONObject("payment");
              JSONObject productInfo2 = transactionObject.getJSONObject("product");
              JSONObject providerInfo = transactionObject.getJSONObject("provider");
              JSONObject voucherInfo = transactionObject.getJSONObject("voucher");
              // The product choice dialog is built only when "items" is non-empty. An empty list
              // leaves productChoices null.
              if (transactionObject.has("product_choices")) {
                if (transactionObject.getJSONObject("product_choices").getJSONArray("items").length() > 0) {
                  productChoices = new OrderDialog.ProductChoiceDialog(TransactionDetailsActivity.this, transactionObject.getInt("id"), transactionObject.getJSONObject("product_choices"));
                }
              }
              // A testimonial is read only when "results" is an object. Any other value leaves
              // testimonial null, and tapping the testimonial area then opens the empty form.
              if (jSONObject.getJSONObject("testimonial").getBoolean("success") && jSONObject.getJSONObject("testimonial").get("results") instanceof JSONObject) {
                JSONObject testimonialInfo = jSONObject.getJSONObject("testimonial").getJSONObject("results");
                testimonial = new Testimonial();
                testimonial.setId(testimonialInfo.getInt("id"));
                testimonial.setName(testimonialInfo.getString("name"));
                testimonial.setPhone(testimonialInfo.getString("phone"));
                testimonial.setPublished(testimonialInfo.getBoolean("is_published"));
                testimonial.setMessage(testimonialInfo.getString("message"));
                testimonial.setTimestamp(testimonialInfo.getInt("timestamp"));
                testimonial.setDate(testimonialInfo.getString("date"));
              }
              // A product id with no matching category ends the screen. addPlainDetails and the
              // receipt use the category name.
              productInfo = appConfig.findCategory(productInfo2.getString("id"));
              if (productInfo == null) {
                ToastHelper.make(hostContext, getString(R.string.error), 1, ToastHelper.ERROR).show();
                onBackPressed();
                return;
              }
              transaction = new TransactionInfo();
              transaction.setId(transactionObject.getInt("id"));
              String image = transactionObject.getString("image");
              // An empty image string falls back to "/assets/" plus the product id plus ".png"
              // under the configured base path.
              if (image.isEmpty()) {
                transaction.setImage(appConfig.buildPath("/assets/" + productInfo2.getString("id") + ".png"));
              } else {
                transaction.setImage(image);
              }
              transaction.setProductId(productInfo2.getString("id"));
              transaction.setProductName(productInfo2.getString("name"));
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
              // Status info is taken from the first key present: "status_info", then "gg", then
              // "error". If none is present it is left unset.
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
              // bankAccount stays null without "bank_account". The transfer card in
              // renderTransaction is shown only when it is set.
              if (transactionObject.has("bank_account")) {
                bankAccount = new ArrayMap<>();
                bankAccount.put("account", transactionObject.getJSONObject("bank_account").getString("account"));
                bankAccount.put("name", transactionObject.getJSONObject("bank_account").getString("name"));
              }
              // Shipping is read only when it is an object. A non-null from-address switches both
              // the details layout and the receipt body to the shipping variants.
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
                JSONObject courierInfo2 = shippingObject.getJSONObject("courier");
                CourierInfo courier = new CourierInfo();
                courier.setId(courierInfo2.getString("id"));
                courier.setName(courierInfo2.getString("name"));
                courier.setCost(courierInfo2.getString("cost"));
                courier.setEtd(courierInfo2.getString("etd"));
                transaction.setCourier(courier);
                transaction.setAwbNumber(shippingObject.getString("awb_number"));
                transaction.setDeliveryStatus(shippingObject.getString("delivery_status"));
              }
              // The description is cached under the ppob product id before the Product is built
              // from the same object.
              if (transactionObject.has("ppob_product")) {
                JSONObject ppobProduct3 = transactionObject.getJSONObject("ppob_product");
                Map<String, String> descriptions = new HashMap<>();
                descriptions.put(String.valueOf(ppobProduct3.getInt("id")), ppobProduct3.getString("description"));
                appConfig.cachePpobDescriptions(descriptions);
                ppobProduct = Product.fromJson(ppobProduct3);
              }
              if (transactionObject.has("receipt")) {
                JSONObject receiptObject = transactionObject.getJSONObject("receipt");
                ArrayList<String[]> bodyEntries = new ArrayList<>();
                JSONArray bodyArray = receiptObject.getJSONArray("body");
                for (int i4 = 0; i4 < bodyArray.length(); i4++) {
                  JSONArray bodyItem = bodyArray.getJSONArray(i4);
                  bodyEntries.add(new String[]{bodyItem.getString(0), bodyItem.getString(1)});
                }
                printDocument = new PrintDocument();
                printDocument.setDate(receiptObject.getString("date"));
                printDocument.setTitle(receiptObject.getString("title"));
                printDocument.setSubtitle(receiptObject.getString("subtitle"));
                printDocument.setBody(bodyEntries);
                // The server's sn pair is used only when it is an array of exactly two strings.
                // Otherwise the label follows the product type and the value is the transaction's
                // serial number.
                if (receiptObject.has("sn") && receiptObject.get("sn") instanceof JSONArray && receiptObject.getJSONArray("sn").length() == 2) {
                  printDocument.setSnLabel(receiptObject.getJSONArray("sn").getString(0));
                  printDocument.setSnValue(receiptObject.getJSONArray("sn").getString(1));
                } else {
                  String str3 = transaction.getProductType().equals("token_pln") ? getString(R.string._token_) : getString(R.string._serial_number_);
                  printDocument.setSnLabel(str3);
                  printDocument.setSnValue(transaction.getSerialNumber());
                }
                printDocument.setFooter(receiptObject.getString("footer"));
              } else {
                // "{HARGA}" is replaced by the price entered when printing or sharing
                ArrayList<String[]> bodyEntries = new ArrayList<>();
                String productLabel;
                String productValue;
                String str2;
                bodyEntries.add(new String[]{getString(R.string.id), String.valueOf(transaction.getId())});
                bodyEntries.add(new String[]{getString(R.string.product), String.valueOf(transaction.getVoucherName())});
                // Without shipping, the body holds the id, the product and, when a customer id
                // exists, a row labelled with the category name. Then come the phone and the price
                // placeholder.
                if (transaction.getFromAddress() == null) {
                  if (!transaction.getCustomerId().isEmpty() && productInfo.getName() != null) {
                    productLabel = productInfo.getName();
                    productValue = String.valueOf(transaction.getCustomerId());
                    bodyEntries.add(new String[]{productLabel, productValue});
                  }
                  productLabel = getString(R.string.phone_number);
                  productValue = transaction.getPhone();
                  bodyEntries.add(new String[]{productLabel, productValue});
                  productLabel = getString(R.string.price);
                  productValue = "{HARGA}";
                  bodyEntries.add(new String[]{productLabel, productValue});
                } else {
                  productLabel = getString(R.string.price);
                  productValue = transaction.getPrice();
                  bodyEntries.add(new String[]{productLabel, productValue});
                  productLabel = getString(R.string.recipient);
                  productValue = transaction.getToAddress().getName();
                  bodyEntries.add(new String[]{productLabel, productValue});
                  productLabel = getString(R.string.phone_number);
                  productValue = transaction.getToAddress().getPhone();
                  bodyEntries.add(new String[]{productLabel, productValue});
                  productLabel = transaction.getToAddress().getAddress() + " " + transaction.getToAddress().getCity() + " - " + transaction.getToAddress().getProvince() + " " + transaction.getToAddress().getPostalCode();
                  productValue = getString(R.string.address);
                  bodyEntries.add(new String[]{productValue, productLabel});
                  productLabel = getString(R.string.weight);
                  productValue = transaction.getWeight();
                  bodyEntries.add(new String[]{productLabel, productValue});
                  productLabel = getString(R.string.quantity);
                  productValue = String.valueOf(transaction.getQuantity());
                  bodyEntries.add(new String[]{productLabel, productValue});
                  productLabel = getString(R.string.delivery_service);
                  productValue = transaction.getCourier().getName();
                  bodyEntries.add(new String[]{productLabel, productValue});
                  productLabel = getString(R.string.shipping_amount);
                  productValue = transaction.getCourier().getCost();
                  bodyEntries.add(new String[]{productLabel, productValue});
                  productLabel = "Total Pembayaran";
                  productValue = "{HARGA}";
                  bodyEntries.add(new String[]{productLabel, productValue});
                }
                printDocument = new PrintDocument();
                printDocument.setDate(transaction.getDate());
                printDocument.setTitle(getString(R.string.print_header));
                printDocument.setSubtitle("");
                printDocument.setBody(bodyEntries);
                // Shipping receipts carry no serial section. The empty SN value makes
                // writeReceiptBytes skip that block.
                if (transaction.getFromAddress() == null) {
                  str2 = transaction.getProductType().equals("token_pln") ? getString(R.string._token_) : getString(R.string._serial_number_);
                  printDocument.setSnLabel(str2);
                  printDocument.setSnValue(transaction.getSerialNumber());
                } else {
                  printDocument.setSnLabel("");
                  printDocument.setSnValue("");
                }
                str2 = getString(R.string.print_footer);
                printDocument.setFooter(str2);
              }
              // A non-empty content_details list replaces both detail layouts with the
              // RecyclerView in renderTransaction.
              if (transactionObject.has("content_details")) {
                JSONArray contentArray = transactionObject.getJSONArray("content_details");
                contentDetails = new ArrayList<>();
                for (int i5 = 0; i5 < contentArray.length(); i5++) {
                  JSONArray currentItem = contentArray.getJSONArray(i5);
                  contentDetails.add(new String[]{currentItem.getString(0), currentItem.getString(1)});
                }
              }
              // Payments are stored before renderTransaction, because isPaymentMethodEnabled reads
              // them from appConfig.
              appConfig.storePayments(jSONObject.getJSONObject("payments").getJSONArray("results"));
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
                pollStopped = false;
                // The cutoff is posted to its own Handler, so stopPolling in onPause or onStop
                // does not cancel it. Once it fires, pollStopped keeps onResume from starting the
                // timer again.
                new Handler().postDelayed(() -> {
                  disablePolling();
                }, 3 * 60 * 1000L);
              }
            } catch (JSONException jSONException) {
              ToastHelper.make(hostContext, jSONException.getMessage(), 1, ToastHelper.ERROR).show();
              onBackPressed();
            }
          }
        }
    );
  }

  private void pollTransaction(int i) {
    // Ticks that arrive while a request is still pending are skipped. This keeps at most one poll
    // request open at a time.
    if (!this.requestInFlight) {
      this.requestInFlight = true;
      Map<String, String> parameters = this.appConfig.params();
      parameters.put("requests[transaction_details][id]", String.valueOf(i));
      this.apiClient.request(this.appConfig.buildUrl("get"), parameters, new ApiClient.ApiCallback() {
        @Override
        public void onFailure(String str) {
          requestInFlight = false;
        }

        @Override
        public void onResponse(String str) {
          requestInFlight = false;
          try {
            JSONObject jSONObject = new JSONObject(str);
            if (jSONObject.getBoolean("success")) {
              JSONObject request = jSONObject.getJSONObject("transaction_details");
              // transaction is null once a back press has left the screen.
              if (request.getBoolean("success") && transaction != null) {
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
          } catch (JSONException jSONException) {
            jSONException.printStackTrace();
          }
        }
      });
    }
  }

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
    String shippingFrom = this.transaction.getFromAddress().getCity() + " - " + this.transaction.getFromAddress().getProvince();
    ((TextView) shipping.findViewById(R.id.shippingFrom)).setText(shippingFrom);
    ((TextView) shipping.findViewById(R.id.courierName)).setText(this.transaction.getCourier().getName());
    ((TextView) shipping.findViewById(R.id.shippingAmount)).setText(this.transaction.getCourier().getCost());
    // "{EST}" is replaced with the courier's estimate string as sent.
    String estimation = getString(R.string.estimation_).replace("{EST}", this.transaction.getCourier().getEtd());
    ((TextView) shipping.findViewById(R.id.etd)).setText(estimation);
    ((TextView) shipping.findViewById(R.id.awbNumber)).setText(this.transaction.getAwbNumber());
    // For example, a status of "in_transit" is shown as "IN TRANSIT".
    String status = this.transaction.getDeliveryStatus().replace("_", " ").toUpperCase();
    ((TextView) shipping.findViewById(R.id.status)).setText(status);
    shipping.findViewById(R.id.viewStatus).setOnClickListener(view -> onViewStatusClick(view));
    ((TextView) shipping.findViewById(R.id.shippingReceiver)).setText(this.transaction.getToAddress().getName());
    ((TextView) shipping.findViewById(R.id.shippingPhone)).setText(this.transaction.getToAddress().getPhone());
    String shippingAddr = this.transaction.getToAddress().getAddress() + " " + this.transaction.getToAddress().getCity() + " - " + this.transaction.getToAddress().getProvince() + " " + this.transaction.getToAddress().getPostalCode();
    ((TextView) shipping.findViewById(R.id.shippingAddress)).setText(shippingAddr);
    this.detailsContainer.addView(shipping);
  }

  private void addPlainDetails() {
    View plainLayout = View.inflate(this.hostContext, R.layout.transaction_details_no_shipping, null);
    ((TextView) plainLayout.findViewById(R.id.transactionId)).setText(String.valueOf(this.transaction.getId()));
    String productLine;
    String providerProduct;
    // Names are joined only when the shorter one is not already in the longer, ignoring case. With
    // provider "Net", voucher "Net 10" and product "Data", the result is "Data Net 10".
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
    if (!this.transaction.getCustomerId().isEmpty()) {
      ((TextView) plainLayout.findViewById(R.id.customerIdLabel)).setText(this.productInfo.getName());
      ((TextView) plainLayout.findViewById(R.id.customerId)).setText(this.transaction.getCustomerId());
      plainLayout.findViewById(R.id.customerIdLayout).setVisibility(View.VISIBLE);
      plainLayout.findViewById(R.id.customerIdDivider).setVisibility(View.VISIBLE);
    }
    // A serial number is shown only for successful transactions. Otherwise a non-empty status info
    // is shown in its place.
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
  private String padRight(String str) {
    return (str + "                                                ").substring(0, 12).toUpperCase();
  }

  /**
   * Values longer than 17 characters are broken into 17-character lines. The first line follows
   * the label directly, and every later line is indented by wrapIndented.
   */
  private String wrapText(String str) {
    StringBuilder sb = new StringBuilder();
    if (str.length() > 17) {
      sb.append(str.substring(0, 17));
      sb.append("\n");
      str = wrapIndented(str.substring(17).trim());
    }
    sb.append(str);
    return sb.toString();
  }

  // continuation lines are indented to start under the value column
  private String wrapIndented(String str) {
    StringBuilder sb = new StringBuilder();
    if (str.length() > 17) {
      sb.append(str.substring(0, 17));
      sb.append("\n");
      str = wrapIndented(str.substring(17).trim());
    }
    sb.append(str);
    return "               " + sb.toString();
  }

  private void bindPaymentHelpSheet(
      View inflate,
      MaterialButton materialButton,
      String str,
      AutoCompleteTextView autoCompleteTextView,
      TextInputEditText textInputEditText,
      TextInputEditText textInputEditText2,
      TextInputEditText textInputEditText3,
      TextInputEditText textInputEditText4,
      DialogInterface dialogInterface) {
    BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialogInterface;
    FrameLayout frameLayout = (FrameLayout) bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
    if (frameLayout != null) {
      BottomSheetBehavior.from(frameLayout).setPeekHeight(inflate.getHeight());
    }
    inflate.findViewById(R.id.close).setOnClickListener(view -> dismissBottomSheet(bottomSheetDialog, view));
    materialButton.setOnClickListener(view -> sendPaymentComplaint(str, autoCompleteTextView, textInputEditText, textInputEditText2, textInputEditText3, textInputEditText4, dialogInterface, view));
  }

  private void sendPaymentComplaint(
      String str,
      AutoCompleteTextView autoCompleteTextView,
      TextInputEditText textInputEditText,
      TextInputEditText textInputEditText2,
      TextInputEditText textInputEditText3,
      TextInputEditText textInputEditText4,
      DialogInterface dialogInterface,
      View view) {
    int id = this.transaction.getId();
    String text = autoCompleteTextView.getText().toString();
    Editable text2 = textInputEditText.getText();
    Objects.requireNonNull(text2);
    String editable = text2.toString();
    Editable text3 = textInputEditText2.getText();
    Objects.requireNonNull(text3);
    String editable2 = text3.toString();
    Editable text4 = textInputEditText3.getText();
    Objects.requireNonNull(text4);
    String editable3 = text4.toString();
    Editable text5 = textInputEditText4.getText();
    Objects.requireNonNull(text5);
    // Each form field is put on its own labelled line after the same prefix that sendComplaint
    // uses. The invoice id is always "0".
    String str2 = "Komplain Transaksi ID: " + id + " > " + str + "\nBANK: " + text + "\nNAMA: " + editable + "\nNO. REK: " + editable2 + "\nJUMLAH: " + editable3 + "\nTANGGAL: " + text5.toString();
    LoadingDialog loadingDialog2 = new LoadingDialog.LoadingDialogBuilder(this.hostContext).setMessage(getString(R.string.processing)).setCancelable(false).build();
    loadingDialog2.show();
    Map<String, String> params = appConfig.params();
    params.put("message", str2);
    params.put("invoice_id", "0");
    apiClient.request(appConfig.buildUrl("send-feedback"), params, new ApiClient.ApiCallback() {
      @Override
      public void onFailure(String str4) {
        loadingDialog2.dismiss();
        AlertHelper.show(hostContext, str4, false);
      }

      @Override
      public void onResponse(String str3) {
        loadingDialog2.dismiss();
        try {
          JSONObject jSONObject = new JSONObject(str3);
          if (!jSONObject.getBoolean("success")) {
            AlertHelper.show(hostContext, jSONObject.getString("message"), false);
            return;
          }
          // The sheet closes and the two-minute gate starts only on success. A failure keeps the
          // entered data open.
          dialogInterface.dismiss();
          appConfig.setFeedbackTime(System.currentTimeMillis() / 1000);
          ToastHelper.make(hostContext, jSONObject.getString("message"), 1, ToastHelper.SUCCESS).show();
        } catch (JSONException jSONException) {
          AlertHelper.show(hostContext, jSONException.getMessage(), false);
        }
      }
    });
  }

  private void showTestimonialForm() {
    View inflate = View.inflate(this.hostContext, R.layout.form_testimonial_dialog, null);
    TextInputEditText textInputEditText = (TextInputEditText) inflate.findViewById(R.id.message);
    MaterialButton materialButton = (MaterialButton) inflate.findViewById(R.id.close);
    MaterialButton materialButton2 = (MaterialButton) inflate.findViewById(R.id.send);
    MaterialAlertDialogBuilder materialAlertDialogBuilder = new MaterialAlertDialogBuilder(this.hostContext);
    materialAlertDialogBuilder.setView(inflate);
    materialAlertDialogBuilder.setCancelable(false);
    Dialog create = materialAlertDialogBuilder.create();
    create.setOnShowListener(dialogInterface -> bindTestimonialForm(materialButton, materialButton2, textInputEditText, dialogInterface));
    create.show();
  }

  private void showPrintShareDialog() {
    this.printPrice = this.transaction.getAmount();
    View inflate = View.inflate(this.hostContext, R.layout.print_share_dialog, null);
    ((TextView) inflate.findViewById(R.id.title)).setText(R.string.share);
    ((ImageView) inflate.findViewById(R.id.icon)).setImageDrawable(ContextCompat.getDrawable(this.hostContext, R.drawable.ic_share_white_24dp));
    TextInputEditText textInputEditText = (TextInputEditText) inflate.findViewById(R.id.price);
    TextInputEditText textInputEditText2 = (TextInputEditText) inflate.findViewById(R.id.header);
    TextInputEditText textInputEditText3 = (TextInputEditText) inflate.findViewById(R.id.footer);
    if (this.appConfig.getPreferences().getBoolean("print_show_form", true)) {
      ((TextInputLayout) textInputEditText2.getParent().getParent()).setVisibility(View.VISIBLE);
      ((TextInputLayout) textInputEditText3.getParent().getParent()).setVisibility(View.VISIBLE);
      inflate.findViewById(R.id.nestedScrollView).setScrollbarFadingEnabled(false);
    }
    textInputEditText.setText(this.printPrice);
    textInputEditText.setSelection(this.printPrice.length());
    textInputEditText2.setText(this.appConfig.getPreferences().getString("print_header", ""));
    textInputEditText3.setText(this.appConfig.getPreferences().getString("print_footer", ""));
    MaterialAlertDialogBuilder materialAlertDialogBuilder = new MaterialAlertDialogBuilder(this.hostContext);
    materialAlertDialogBuilder.setView(inflate);
    materialAlertDialogBuilder.setNegativeButton(R.string.cancel, (dialogInterface, i) -> ignoreDialogButton(dialogInterface, i));
    materialAlertDialogBuilder.setPositiveButton(R.string.next, (dialogInterface, i) -> saveShareSettings(textInputEditText, textInputEditText2, textInputEditText3, dialogInterface, i));
    materialAlertDialogBuilder.show();
  }

  /**
   * The header line falls back to the account name in upper case. Body rows are label (12
   * columns), " : ", then the wrapped value. The SN block is written only when its value is
   * non-empty.
   */
  final void writeReceiptBytes(OutputStream outputStream, String str) throws IOException {
    outputStream.write(BluetoothPrinter.PrinterCodes.RESET);
    outputStream.write(BluetoothPrinter.PrinterCodes.ALIGN_CENTER);
    // An empty header uses the account name in upper case instead.
    if (str.isEmpty()) {
      outputStream.write(account.getName().toUpperCase().getBytes());
    } else {
      outputStream.write(str.getBytes());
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
    outputStream.write(BluetoothPrinter.PrinterCodes.RESET);
    for (int i = 0; i < printDocument.getBody().size(); i++) {
      outputStream.write(padRight(printDocument.getBody().get(i)[0]).getBytes());
      outputStream.write(" : ".getBytes());
      // "{HARGA}" is replaced with printPrice, and the value is then wrapped. A 40-character value
      // prints as 17 characters, then 15 spaces and the next 17, then 15 spaces and the last 6.
      // Trimming at each break can shift these counts.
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

  private void shareReceipt(String header, String footer) {
    Intent intent = new Intent(this, ShareActivity.class);
    intent.putExtra("file_name", getString(R.string.transaction_details) + "-" + this.transaction.getId() + ".png");
    // An empty header falls back to the account name in upper case, as on the printed receipt.
    intent.putExtra("header", header.isEmpty() ? this.account.getName().toUpperCase() : header);
    intent.putExtra("footer", footer);
    intent.putExtra("harga", this.printPrice);
    intent.putExtra("data", this.printDocument);
    intent.putExtra("print_logo", this.printLogo);
    // Marks the launch so the returned image is passed to shareImage.
    this.printRequestCode = 543;
    this.activityLauncher.launch(intent);
  }

  private void saveShareSettings(TextInputEditText textInputEditText, TextInputEditText textInputEditText2, TextInputEditText textInputEditText3, DialogInterface dialogInterface, int i) {
    String string;
    // An empty price field keeps the previous printPrice.
    if (textInputEditText.getText() != null && !textInputEditText.getText().toString().isEmpty()) {
      this.printPrice = textInputEditText.getText().toString();
    }
    if (textInputEditText2.getText() == null || textInputEditText2.getText().toString().isEmpty()) {
      string = "";
    } else {
      // The header is capped at 32 characters and the footer at 160 before they are saved and
      // used. An empty header or footer leaves its stored preference unchanged.
      string = textInputEditText2.getText().length() > 32 ? textInputEditText2.getText().toString().substring(0, 32) : textInputEditText2.getText().toString();
      (!string.isEmpty() ? this.appConfig.getPreferences().edit().putString("print_header", string) : this.appConfig.getPreferences().edit().remove("print_header")).apply();
    }
    String string2 = "";
    if (textInputEditText3.getText() != null && !textInputEditText3.getText().toString().isEmpty()) {
      string2 = textInputEditText3.getText().length() > 160 ? textInputEditText3.getText().toString().substring(0, 160) : textInputEditText3.getText().toString();
      (!string2.isEmpty() ? this.appConfig.getPreferences().edit().putString("print_footer", string2) : this.appConfig.getPreferences().edit().remove("print_footer")).apply();
    }
    shareReceipt(string, string2);
  }

  public void checkStoragePermission() {
    // Below API 23 storage permission is granted at install; from API 29 the image goes through
    // MediaStore, which needs none. Request code 1 is matched in onRequestPermissionsResult, and a
    // denial does nothing.
    if (Build.VERSION.SDK_INT >= 23 && Build.VERSION.SDK_INT < 29 && checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != 0)
      requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 1);
    else showPrintShareDialog();
  }

  private void shareImage(Uri uri) {
    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.setType("image/*");
    // The read grant lets the chosen app open the content URI.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }
    intent.putExtra("android.intent.extra.STREAM", uri);
    startActivity(Intent.createChooser(intent, getString(R.string.share)));
  }

  private void printReceipt(View view) {
    try {
      this.productChoices.buildAndShow();
    } catch (JSONException jSONException) {
      jSONException.printStackTrace();
    }
  }

  private void bindTestimonialForm(
      MaterialButton btnWidget,
      MaterialButton sendButton,
      TextInputEditText textInputEditText,
      DialogInterface dialogInterface) {
    btnWidget.setOnClickListener(view -> dismissDialog(dialogInterface, view));
    sendButton.setOnClickListener(view -> submitTestimonial(textInputEditText, dialogInterface, view));
  }

  @Override
  public void onBackPressed() {
    // Errors from the super call are swallowed, so the printer and polling below are still
    // released.
    try {
      super.onBackPressed();
    } catch (Exception e) {
      e.printStackTrace();
    }
    this.transaction = null;
    // The printer is nulled after release, so onDestroy does not release it a second time.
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
    // 0 is the default for a missing "id" extra, so a missing id is treated as not found.
    if (getIntent().getIntExtra("id", 0) == 0) {
      ToastHelper.make(this.hostContext, getString(R.string.transaction_not_found), 1, ToastHelper.ERROR).show();
      onBackPressed();
      return;
    }
    setContentView(R.layout.transaction_details_activity);
    setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
    this.apiClient = new ApiClient(this);
    this.swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
    this.swipeRefresh.setOnRefreshListener(() -> reloadPage());
    this.detailsContainer = (LinearLayout) findViewById(R.id.details);
    // Both launchers are registered in onCreate, because the Activity Result API only allows
    // registration before the activity is started.
    this.activityLauncher = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(), result -> onActivityResultReceived(result));
    this.requestPermissionLauncher = registerForActivityResult(
        new ActivityResultContracts.RequestPermission(), result -> onPermissionResult(result));
    loadTransaction(getIntent().getIntExtra("id", 0));
  }

  private void reloadPage() {
    startActivity(getIntent());
    finish();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    this.menu = menu;
    if (rendered) addMenuItems();
    return true;
  }

  /** The rendered transaction's menu items, once the menu is there too (either may come first). */
  private void addMenuItems() {
    if (this.menu == null) return;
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
    super.onDestroy();
    if (this.printer != null) {
      this.printer.disconnect();
      this.printer.release();
      this.printer = null;
    }
    stopPolling();
  }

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
    if (transaction.getFromAddress() != null) {
      addShippingDetails();
    } else if (contentDetails != null && contentDetails.size() != 0) {
      findViewById(R.id.details).setVisibility(View.GONE);
      RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
      ((MaterialCardView) recyclerView.getParent().getParent()).setVisibility(View.VISIBLE);
      recyclerView.setLayoutManager(new LinearLayoutManager(this));
      recyclerView.setItemAnimator(new DefaultItemAnimator());
      recyclerView.setAdapter(new ContentDetailsAdapter(contentDetails));
    } else addPlainDetails();
    MaterialButton printBtn = (MaterialButton) findViewById(R.id.productChoicesBtn);

    if (this.transaction.isSuccess()) {
      findViewById(R.id.footerContent).setVisibility(View.VISIBLE);
      findViewById(R.id.help).setVisibility(View.GONE);
      findViewById(R.id.help2).setOnClickListener(view -> onHelpClick(view));
      if (this.testimonial != null) {
        ((ImageView) findViewById(R.id.testimonialIcon)).setImageDrawable(ContextCompat.getDrawable(this.hostContext, R.drawable.ic_comment_black_24dp));
      }
      findViewById(R.id.testimonial).setOnClickListener(view -> onTestimonialClick(view));
      // With a ppob product, the pay button replaces the footer and is clicked at once, so the
      // order dialog opens as soon as the screen renders.
      if (this.ppobProduct != null) {
        printBtn.setText(getString(R.string.pay_amount_btn).replace("{AMOUNT}", this.ppobProduct.getPriceText()));
        printBtn.setOnClickListener(view -> onPayClick(view));
        findViewById(R.id.help).setVisibility(View.GONE);
        findViewById(R.id.footerContent).setVisibility(View.GONE);
        printBtn.setVisibility(View.VISIBLE);
        printBtn.performClick();
      }
    } else {
      findViewById(R.id.help).setOnClickListener(view -> onHelpSecondClick(view));
    }

    rendered = true;
    addMenuItems();
    if (this.transaction.isWaitingPayment()) {
      if (this.bankAccount != null) {
        TextView paymentName = (TextView) findViewById(R.id.paymentName);
        paymentName.setText(this.transaction.getPaymentName());
        if (!this.transaction.getPaymentLogo().isEmpty()) {
          ImageView logoView = (ImageView) findViewById(R.id.paymentLogo);
          // The payment name is hidden only after the logo has loaded. On error the name stays and
          // the logo stays hidden.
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
        TextView accountTextView = (TextView) findViewById(R.id.account);
        accountTextView.setText(this.bankAccount.get("account"));
        accountTextView.setOnClickListener(view -> copyAccountNumber(view));
        ((TextView) findViewById(R.id.accountName)).setText(this.bankAccount.get("name"));
        TextView amountTextView = (TextView) findViewById(R.id.paymentAmount);
        amountTextView.setText(this.transaction.getAmount());
        amountTextView.setOnClickListener(view -> copyAmount(view));
        // "{DATE}" in the help text is replaced with the raw expiry string from the server.
        String transferHelpText = getResources().getString(R.string.transfer_help).replace("{DATE}", this.transaction.getExpiredTime());
        ((TextView) findViewById(R.id.transfer_help)).setText(transferHelpText);
        findViewById(R.id.bankAccount).setVisibility(View.VISIBLE);
      }
      // An unknown or disabled payment code keeps the confirm area hidden and the arrow still.
      if (isPaymentMethodEnabled(this.transaction.getPaymentId())) {
        this.arrowView = (ImageView) findViewById(R.id.arrow);
        this.arrowView.post(() -> animateArrow());
        this.confirmButton = (MaterialButton) findViewById(R.id.confirm_button);
        this.confirmButton.setOnClickListener(view -> onConfirmPaymentClick(view));
        long timestampSec = System.currentTimeMillis() / 1000;
        // keep the confirm button locked until 30 seconds after the last request
        if (this.appConfig.getPaymentRequestTime() > timestampSec - 30) {
          // The argument is the number of seconds left. With the last request at 1000 and the time
          // now 1010, the button stays locked for 1000 - (1010 - 30) = 20 seconds.
          startConfirmCountdown((int) (this.appConfig.getPaymentRequestTime() - (timestampSec - 30)));
        }
        findViewById(R.id.confirm_layout).setVisibility(View.VISIBLE);
      }
    }

    // The product choices button is clicked as soon as it is set up. This happens only for
    // successful transactions without a ppob product.
    if (productChoices != null && this.transaction.isSuccess() && ppobProduct == null) {
      printBtn.setText(productChoices.getShowListText());
      printBtn.setOnClickListener(view -> printReceipt(view));
      printBtn.performClick();
      findViewById(R.id.help).setVisibility(View.GONE);
      findViewById(R.id.footerContent).setVisibility(View.GONE);
      printBtn.setVisibility(View.VISIBLE);
    }
    if (!this.transaction.isInProcess()) {
      this.transaction.isWaitingPayment();
    }
  }

  private void submitEditedTestimonial(TextInputEditText textInputEditText, DialogInterface dialogInterface, View view) {
    // Uses the same 2-character minimum as a new testimonial.
    if (textInputEditText.getText() == null || textInputEditText.getText().length() < 2) {
      TextInputLayout textInputLayout = (TextInputLayout) textInputEditText.getParent().getParent();
      textInputLayout.setError(getString(R.string.error_testimonial_message));
      textInputLayout.setErrorEnabled(true);
    } else {
      dialogInterface.dismiss();
      sendTestimonial(textInputEditText.getText().toString());
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Any loading view of the choice dialog is dismissed when the screen leaves the foreground.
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
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == 0) {
      showPrintShareDialog();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // The timer is rebuilt only for a transaction still in process, before the 3-minute cutoff,
    // and only if none exists. The first poll again comes after 5 seconds.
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

  private void showCancelConfirm() {
    new MaterialAlertDialogBuilder(hostContext).setTitle(getString(R.string.cancel_transaction))
        .setMessage(getString(R.string.cancel_transaction_message))
        .setPositiveButton(R.string.yes, (dialogInterface, i) -> cancelTransaction(dialogInterface, i))
        .setNegativeButton(R.string.no, (dialogInterface, i) -> ignoreDialog(dialogInterface, i)).show();
  }

  private static void ignoreDialog(DialogInterface dialogInterface, int i) {

  }

  private static void ignoreDialogButton(DialogInterface dialogInterface, int i) {

  }

  private static void ignoreDialogOption(DialogInterface dialogInterface, int i) {

  }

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

  private void cancelTransaction(DialogInterface dialogInterface, int i) {
    LoadingDialog loadingDialog2 = new LoadingDialog.LoadingDialogBuilder(hostContext).setMessage(getString(R.string.processing)).setCancelable(false).build();
    loadingDialog2.show();
    Map<String, String> params = appConfig.params();
    params.put("id", String.valueOf(transaction.getId()));
    apiClient.request(appConfig.buildUrl("cancel_transaction"), params, new ApiClient.ApiCallback() {
          @Override
          public void onFailure(String str) {
            loadingDialog2.dismiss();
            AlertHelper.show(hostContext, str, false);
          }

          @Override
          public void onResponse(String str) {
            loadingDialog2.dismiss();
            try {
              JSONObject jSONObject = new JSONObject(str);
              if (!jSONObject.getBoolean("success")) {
                AlertHelper.show(hostContext, jSONObject.getString("message"), false);
                return;
              }
              ToastHelper.make(hostContext, jSONObject.getString("message"), 1, ToastHelper.SUCCESS).show();
              // A successful cancel leaves for the transaction list instead of reloading this
              // screen.
              startActivity(new Intent(hostContext, TransactionsActivity.class));
              finish();
            } catch (JSONException jSONException) {
              AlertHelper.show(hostContext, jSONException.getMessage(), false);
            }
          }
        }
    );
  }
}
