/*
 * Shows a site page inside a WebView. Links to the site's own host stay in the app or are routed
 * to native screens, and other hosts go to an external browser. Page scripts call a bridge named
 * w38s to pick a contact, scan a barcode or choose a date. Each call stores the target element id
 * in pendingInputId, and the chosen value is later written into that element by injected
 * JavaScript, which also fires a change event. Contact and file picks share one activity-result
 * launcher, and pendingRequest tells its callback which kind of result came back. Permission
 * results resume the contact picker or scanner once the user grants access.
 */
package com.w38s;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CalendarView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.signaltronik.R;

import barcode.BarcodeResult;
import scanner.BarcodeScannerView;

import org.json.JSONObject;

import util.ToastHelper;
import util.WebAppBridge;

public class WebViewActivity
        extends BaseFontActivity
        implements BarcodeScannerView.ScanResultHandler {

    // UI
    LinearLayout errorLayout;
    Toolbar toolbar;
    ProgressBar progressBar;
    WebView webView;

    // ===== Barcode and activity results =====
    BarcodeScannerView scannerView;
    /**
     * Kept so that a link click or a scan result can dismiss the open scanner sheet.
     */
    BottomSheetDialog scannerDialog;
    /**
     * File-input callback from the page; it is cleared after each answer, and onShowFileChooser
     * answers an older one with null before storing a new one.
     */
    ValueCallback<Uri[]> filePathCallback;
    ActivityResultLauncher<Intent> activityLauncher;
    // ===== State =====
    boolean pageError = false;
    /**
     * Id of the page element that receives the next contact number, barcode text or date; each
     * bridge call sets it before any UI opens.
     */
    String pendingInputId;
    /**
     * Selects the branch in the shared launcher callback: launchContactPicker sets 3 for a contact
     * pick and onShowFileChooser sets 4 for a file pick; it stays 0 until one of them runs.
     */
    int pendingRequest = 0;
    String homeHost;

    @Override
    public void onBackPressed() {

        // Back steps through the WebView history first and leaves the activity only when there is
        // none. openInBrowser, handleUrl and the download handler rely on this.
        if (webView.canGoBack())
            webView.goBack();
        else
            super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles results on the request-code path, with the same codes as the launcher callback:
        // 2 reloads the page, 3 fills a contact number, 4 answers the file chooser.
        if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK) {
                webView.reload();
            }
        } else if (requestCode == 3) {
            if (resultCode == Activity.RESULT_OK) {
                if (pendingInputId == null)
                    return;
                Uri contactData = data.getData();
                if (contactData == null)
                    return;
                String id = contactData.getLastPathSegment();
                // The picked URI's last segment is the phone row id, so the query returns only
                // that row's NUMBER column.
                Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, ContactsContract.CommonDataKinds.Phone._ID + "=?", new String[]{id}, null);

                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        number = normalizePhone(number);
                        // JSONObject.quote turns the id and the number into escaped, double-quoted
                        // JavaScript string literals. The change event lets page scripts react as
                        // if the user had typed the value.
                        webView.loadUrl("javascript:(function(){var e = document.getElementById(" + JSONObject.quote(pendingInputId) + "); e.value = " + JSONObject.quote(number) + ";e.dispatchEvent(new Event('change'));})()");
                    }
                    cursor.close();
                }
            }
        } else if (requestCode == 4) {
            if (filePathCallback == null) {
                return;
            }
            Uri result = null;

            if (data != null) {
                if (resultCode == Activity.RESULT_OK) {
                    result = data.getData();
                }
            }
            // A cancel, or a result without data, is reported as null rather than as an empty
            // array.
            filePathCallback.onReceiveValue(result == null ? null : new Uri[]{result});
            filePathCallback = null;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.web_view_activity);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Registered in onCreate, before the activity starts. The pendingRequest value set just
        // before each launch decides which branch handles the result.
        activityLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (result) -> {
            if (pendingRequest == 2) {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    webView.reload();
                }
            } else if (pendingRequest == 3) {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    if (pendingInputId == null)
                        return;
                    if (result.getData() == null)
                        return;
                    Uri contactData = result.getData().getData();
                    if (contactData == null)
                        return;
                    String id = contactData.getLastPathSegment();
                    Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, ContactsContract.CommonDataKinds.Phone._ID + "=?", new String[]{id}, null);

                    if (cursor != null) {
                        if (cursor.getCount() > 0) {
                            cursor.moveToFirst();
                            String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            number = normalizePhone(number);
                            webView.loadUrl("javascript:(function(){var e = document.getElementById(" + JSONObject.quote(pendingInputId) + "); e.value = " + JSONObject.quote(number) + ";e.dispatchEvent(new Event('change'));})()");
                        }
                        cursor.close();
                    }
                }
            } else if (pendingRequest == 4) {
                if (filePathCallback == null) {
                    return;
                }
                Uri resultUri = null;
                if (result.getData() != null && result.getResultCode() == Activity.RESULT_OK) {
                    resultUri = result.getData().getData();
                }
                filePathCallback.onReceiveValue(resultUri == null ? null : new Uri[]{resultUri});
                filePathCallback = null;
            }
        });
        progressBar = findViewById(R.id.progressBar);
        homeHost = appConfig.getDomain();

        CookieManager cookieManager = CookieManager.getInstance();
        // All cookies are cleared when the activity is created, so the first page loads without
        // cookies left from earlier pages. The completion result is ignored.
        cookieManager.removeAllCookies((value) -> {
            // ignore result
        });
        cookieManager.setAcceptCookie(true);

        webView = findViewById(R.id.webView);
        errorLayout = findViewById(R.id.errorLayout);

        String url = getIntent().getStringExtra("url");
        // Without a url extra there is nothing to show, so the activity backs out at once; with no
        // history yet, Back finishes it.
        if (url == null) {
            onBackPressed();
        } else {
            Uri uri = Uri.parse(url);
            // open non host url in external browser
            if (!appConfig.isSiteHost(uri.getHost())) {
                openInBrowser(uri);
            } else {
                // A link that already points at the autologin path loads unchanged. Every other
                // site link is first rewritten by getAutoLoginUrl.
                if (uri.getPath() != null && uri.getPath().toLowerCase().contains("/api/v2/autologin")) {

                } else
                    url = appConfig.getAutoLoginUrl(url);
                loadPage(url);
            }

        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The codes match those passed to requestPermissions in JsBridge: 3 for contacts, 4 for
        // the camera. A denial does nothing, so the page input stays as it was.
        switch (requestCode) {
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    launchContactPicker();
                }
                break;
            }
            case 4: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    runOnUiThread(this::startScanner);
                }
                break;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The camera is released while paused and restarted on resume only while a scanner sheet
        // exists, because onScannerDismissed sets scannerView to null.
        if (scannerView != null)
            scannerView.stopCamera();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (scannerView != null) {

            scannerView.setResultHandler(this);
            scannerView.startCamera();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void loadPage(String url) {

        // The client, settings, bridge and download listener are attached before loadUrl, so the
        // first page already has them.
        webView.setWebViewClient(new PageWebViewClient());

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUserAgentString("WebView");
        settings.setGeolocationEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        // Exposes JsBridge to page scripts as the global object w38s. Only its methods marked
        // @JavascriptInterface can be called from JavaScript.
        webView.addJavascriptInterface(new JsBridge(this), "w38s");
        // downloads are handed to an external app
        webView.setDownloadListener(this::openExternalDownload);
        webView.setWebChromeClient(new FileChooserChromeClient());
        webView.loadUrl(url);

        findViewById(R.id.buttonRefresh).setOnClickListener(this::onRefreshClicked);
    }

    /**
     * Builds a new scanner view and bottom sheet on each call. The camera starts in onScannerShown
     * once the sheet is showing, not here.
     */
    public void startScanner() {

        View sheetView = View.inflate(hostContext, R.layout.barcode_scanner, null);
        ViewGroup contentFrame = sheetView.findViewById(R.id.content_frame);
        scannerView = new BarcodeScannerView(hostContext);
        contentFrame.addView(scannerView);

        scannerDialog = new BottomSheetDialog(hostContext);
        scannerDialog.setContentView(sheetView);

        scannerDialog.setOnShowListener(this::onScannerShown);

        scannerDialog.setOnDismissListener(this::onScannerDismissed);

        scannerDialog.show();
    }

    private void launchContactPicker() {
        Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        // Set before the launch, so the shared callback treats the result as a contact pick.
        pendingRequest = 3;
        activityLauncher.launch(contactPickerIntent);

    }

    /**
     * Keeps only digits and dots, then replaces a leading 628 with 08. For example, "+62 812-345"
     * becomes "62812345" and then "0812345". An empty string is returned unchanged.
     */
    public String normalizePhone(String phone) {
        if (!phone.isEmpty()) {
            phone = phone.replaceAll("[^\\d.]", "");
            if (phone.length() >= 3 && phone.startsWith("628")) {
                phone = "08" + phone.substring(3);
            }
        }
        return phone;
    }

    private void hideProgress() {
        progressBar.setIndeterminate(false);
        progressBar.setVisibility(View.GONE);
    }

    private void onScannerShown(DialogInterface dialog) {
        // Setting the peek height to the full display height makes the sheet open at full size
        // rather than partly collapsed.
        FrameLayout bottomSheet = ((BottomSheetDialog) dialog).findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            BottomSheetBehavior.from(bottomSheet).setPeekHeight(displayMetrics.heightPixels);
            // The camera starts only when the sheet container is found, and this activity receives
            // the scan through handleResult.
            scannerView.setResultHandler(this);
            scannerView.startCamera();
        }
    }

    private void onScannerDismissed(DialogInterface dialog) {
        if (scannerView != null) {
            scannerView.stopCamera();
            // Clearing the field stops onResume from restarting the camera after the sheet has
            // closed.
            scannerView = null;
        }
    }


    /**
     * Downloads leave the WebView. The spinner is hidden and Back is applied, which closes the
     * activity when there is no history. The URL then goes to whichever app handles ACTION_VIEW.
     */
    private void openExternalDownload(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        hideProgress();
        onBackPressed();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }


    private void onRefreshClicked(View v) {

        // An indeterminate bar means a navigation is still running, so refresh is refused with a
        // toast until hideProgress runs.
        if (progressBar.isIndeterminate())
            ToastHelper.makeText(hostContext, getResources().getString(R.string.please_wait_), Toast.LENGTH_SHORT, ToastHelper.INFO).show();
        else {
            webView.reload();
        }
    }

    private boolean handleUrl(Uri uri) {

        String newHost = uri.getHost();
        if (newHost == null) {
            openInBrowser(uri);
            return true;
        }
        newHost = newHost.toLowerCase().replaceFirst("^www\\.", "");
        if (newHost.equals(homeHost)) {
            // With no path, Back is applied and the home screen is opened in its place.
            if (uri.getPath() == null) {
                onBackPressed();
                startActivity(new Intent(hostContext, HomeActivity.class));
                return true;
            } else {

                Intent intent = appConfig.getIntentForPath(uri.getPath().toLowerCase());
                if (intent != null) {
                    hostContext.startActivity(intent);
                    finish();
                    return true;
                }
            }
        } else {
            openInBrowser(uri);
            return true;
        }
        return false;
    }

    private void openInBrowser(Uri uri) {
        // Back is applied first, so the WebView steps back one page, or the activity closes when
        // there is no history, before the link opens outside.
        onBackPressed();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            // no app on the device opens this link
        }
    }

    /**
     * Tracks whether the main frame failed, switches the error layout and toolbar title to match,
     * and routes link clicks through handleUrl.
     */
    private class PageWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);
            // After a failed load the toolbar shows the app name instead of the loaded page's
            // title.
            if (pageError)
                toolbar.setTitle(getString(R.string.app_name));
            else
                toolbar.setTitle(webView.getTitle());

            WebViewActivity.this.hideProgress();
            if (!pageError) {
                if (errorLayout.getVisibility() == View.VISIBLE)
                    errorLayout.setVisibility(View.GONE);
            }

        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Reset at each start so that an earlier page's error does not mark a later page as
            // failed; the error callbacks can set it again before onPageFinished.
            pageError = false;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Failures of subresources such as images or scripts are ignored; only the main
            // document brings up the error layout.
            if (!request.isForMainFrame())
                return;

            pageError = true;
            TextView messageView = findViewById(R.id.message);
            // The error's own description is shown on API 23 and later; older versions show the
            // generic message.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                messageView.setText(error.getDescription().toString());
            else
                messageView.setText(getString(R.string.webview_error_message));
            errorLayout.setVisibility(View.VISIBLE);
            hideProgress();

        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            if (!request.isForMainFrame())
                return;

            pageError = true;
            ((TextView) findViewById(R.id.message)).setText(getString(R.string.webview_error_message));
            errorLayout.setVisibility(View.VISIBLE);
            hideProgress();

        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

            // On API 24 and later, the spinner shows for each navigation, including links that
            // handleUrl sends elsewhere. onPageFinished, the error handlers or the download
            // handler hide it again.
            progressBar.setIndeterminate(true);
            progressBar.setVisibility(View.VISIBLE);
            if (scannerDialog != null)
                scannerDialog.dismiss();
            return handleUrl(request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Older WebViews call this String overload. It routes links the same way but leaves
            // the spinner and the scanner sheet as they are.
            return handleUrl(Uri.parse(url));
        }
    }

    /**
     * Methods called by page scripts. The WebView calls them off the UI thread, which is why
     * scanner and calendar work is posted with runOnUiThread.
     */
    private class JsBridge extends WebAppBridge {
        JsBridge(Activity activity) {
            super(activity);
        }

        @JavascriptInterface
        public void pickContact(String inputId) {
            // Stored first, so the result handler, which may run only after a permission prompt,
            // knows which element to fill.
            pendingInputId = inputId;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                    // Request code 3 lets onRequestPermissionsResult open the picker once access
                    // is granted.
                    requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 3);
                } else {
                    launchContactPicker();

                }
            } else {
                launchContactPicker();
            }
        }

        @JavascriptInterface
        public void scanBarcode(String inputId) {
            pendingInputId = inputId;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    // Request code 4 lets onRequestPermissionsResult start the scanner once camera
                    // access is granted.
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, 4);
                } else {
                    runOnUiThread(() -> startScanner());

                }
            } else
                runOnUiThread(() -> startScanner());


        }

        @JavascriptInterface
        public void showCalendar(String inputId) {
            pendingInputId = inputId;
            runOnUiThread(() -> showCalendarDialog());
        }

        private void showCalendarDialog() {
            CalendarView calendar = new CalendarView(hostContext);
            Dialog dialog = new MaterialAlertDialogBuilder(hostContext).setView(calendar).create();
            // The date listener is attached once the dialog is shown; the first day the user taps
            // fills the input and closes the dialog.
            dialog.setOnShowListener(shownDialog -> setDateListener(calendar, shownDialog));
            dialog.show();
        }

        private void setDateListener(CalendarView calendar, DialogInterface dialog) {
            calendar.setOnDateChangeListener((view, year, month, dayOfMonth) -> {
                onDateSelected(dialog, view, year, month, dayOfMonth);
            });
        }

        /**
         * Writes the date as day-month-year with two-digit day and month. CalendarView months
         * start at 0, so day 5 with month 2 becomes "05-03-" followed by the year.
         */
        private void onDateSelected(DialogInterface dialog, CalendarView view, int year, int month, int dayOfMonth) {
            String day = String.valueOf(dayOfMonth);
            if (day.length() == 1)
                day = "0" + day;
            String monthText = String.valueOf(month + 1);
            if (monthText.length() == 1)
                monthText = "0" + monthText;
            String yearText = String.valueOf(year);

            String date = day + "-" + monthText + "-" + yearText;
            webView.loadUrl("javascript:(function(){var e = document.getElementById(" + JSONObject.quote(pendingInputId) + "); e.value = " + JSONObject.quote(date) + ";e.dispatchEvent(new Event('change'));})()");

            dialog.dismiss();
        }
    }

    @Override
    public void handleResult(BarcodeResult result) {

        String scannedText = result.getText();
        // scanned text is quoted so it cannot break out of the script
        webView.loadUrl("javascript:(function(){var e = document.getElementById(" + JSONObject.quote(pendingInputId) + "); e.value = " + JSONObject.quote(scannedText) + ";e.dispatchEvent(new Event('change'));})()");
        // Dismissing the sheet runs onScannerDismissed, which stops the camera and clears
        // scannerView.
        if (scannerDialog != null)
            scannerDialog.dismiss();


    }

    /**
     * Answers the page's location, camera or microphone and file-input requests.
     */
    private class FileChooserChromeClient extends WebChromeClient {
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // Location is granted only to origins on the site host, and retain is false, so the
            // choice is not remembered and later requests ask again.
            callback.invoke(origin, appConfig.isSiteHost(Uri.parse(origin).getHost()), false);
        }

        @Override
        public void onPermissionRequest(PermissionRequest request) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // only the site's own pages get the camera or microphone
                if (appConfig.isSiteHost(request.getOrigin().getHost()))
                    request.grant(request.getResources());
                else
                    request.deny();
            }
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // An earlier callback that was never answered gets null first, so that file input is
            // not left waiting.
            if (WebViewActivity.this.filePathCallback != null) {
                WebViewActivity.this.filePathCallback.onReceiveValue(null);
                WebViewActivity.this.filePathCallback = null;
            }
            WebViewActivity.this.filePathCallback = filePathCallback;
            Intent intent = fileChooserParams.createIntent();
            try {
                pendingRequest = 4;
                activityLauncher.launch(intent);
            } catch (ActivityNotFoundException e) {
                // Returning false reports that no chooser opened, and the callback is dropped so
                // that no later result answers it.
                WebViewActivity.this.filePathCallback = null;
                return false;
            }
            return true;
        }
    }

}
