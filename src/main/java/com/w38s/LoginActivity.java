/*
 * Signs a user in with username and password, adding a second step when the server asks for a
 * one-time code. attemptLogin validates the form, login posts to the login endpoint and reads the
 * reply, and a bottom sheet with a pass code view sends an entered code back through the same
 * login button. Shared state links these steps: otpCode stands in for the password for one
 * attempt, a non-null passCodeView means the code sheet is open, and the reused loadingDialog
 * decides when a code is submitted automatically. A success with no code requirement stores the
 * token and moves to StartupActivity.
 */
package com.w38s;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.contract.ActivityResultContracts;

import dialog.LoadingDialog;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.signaltronik.R;

import in.arjsna.passcodeview.PassCodeView;

import java.util.Map;

import util.ApiClient;
import util.ToastHelper;

import app.order.AlertHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseFontActivity {

    /**
     * Created anew for each code prompt; login dismisses it once a token arrives.
     */
    BottomSheetDialog otpDialog;
    /**
     * Non-null only while a code sheet is open; login uses this to decide between opening a sheet
     * and marking the code as wrong.
     */
    PassCodeView passCodeView;
    /**
     * Created on the first login and reused afterwards; onOtpTextChanged submits only when it
     * exists and is not showing.
     */
    LoadingDialog loadingDialog;
    /**
     * Set only from the code sheet and cleared right after the next login call, so each code is
     * used for exactly one attempt.
     */
    private String otpCode;
    private TextInputEditText usernameInput, passwordInput;
    private TextInputLayout usernameLayout, passwordLayout;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the layout is set; finish() does not end onCreate, so the setup below still
        // runs.
        redirectIfLoggedIn();

        // Load UI.
        setContentView(R.layout.login_activity);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onActivityResultReceived);

        // Hide Google sign-in.
        findViewById(R.id.googleSignInLayout).setVisibility(View.GONE);

        // Fade transition.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getWindow().setNavigationBarColor(getColor(R.color.white));
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }

        // Username and password fields.
        usernameInput = findViewById(R.id.username);
        // The edit text's grandparent is cast to TextInputLayout, so the field must stay nested
        // one container below that layout or the cast fails.
        usernameLayout = (TextInputLayout) usernameInput.getParent().getParent();
        passwordInput = findViewById(R.id.password);
        passwordLayout = (TextInputLayout) passwordInput.getParent().getParent();

        // Prefill the last username.
        String username = appConfig.getUsername();

        // With a stored username, focus moves straight to the password field.
        if (!username.isEmpty()) {
            usernameInput.setText(username);
            passwordInput.requestFocus();
        }

        usernameInput.setOnFocusChangeListener(this::onUsernameFocusChanged);
        passwordInput.setOnFocusChangeListener(this::onPasswordFocusChanged);

        // Main button (login button) listener.
        findViewById(R.id.button).setOnClickListener(this::onLoginClicked);
        findViewById(R.id.pwdButton).setOnClickListener(this::onPasswordLoginClicked);
        findViewById(R.id.btn_register).setOnClickListener(this::onRegisterClicked);

        // When both credentials arrive as extras, the form is filled and a login starts without
        // user action; if either is missing, this step is skipped.
        if (getIntent().getStringExtra("username") != null && getIntent().getStringExtra("password") != null) {
            String user = getIntent().getStringExtra("username");
            String pass = getIntent().getStringExtra("password");
            usernameInput.setText(user);
            passwordInput.setText(pass);
            login(user, pass);
        }
    }

    private void showError(String msg){
        AlertHelper.showAlert(hostContext, msg, false);
    }

    /**
     * Picks one of three messages. No source gives the generic message; a source with a value puts
     * the value in place of {SOURCE}; otherwise the source itself replaces {SOURCE}.
     */
    private void showOtpDialog(String otpSource, String otpValue){
        String otpMessage;

        if(otpSource == null){
            otpMessage = getString(R.string.otp_message_1);
        }else{
            if(otpValue != null){
                otpMessage = getString(R.string.otp_message_2).replace("{SOURCE}", otpValue);
            }else{
                otpMessage = getString(R.string.otp_message_3).replace("{SOURCE}", otpSource);
            }
        }

        otpDialog = new BottomSheetDialog(hostContext);
        // The sheet cannot be cancelled, so it closes only through the close button or a
        // successful login.
        otpDialog.setCancelable(false);

        View view = View.inflate(hostContext, R.layout.otp_dialog, null);
        TextView otpLabel = view.findViewById(R.id.message);
        otpLabel.setText(otpMessage);

        passCodeView = view.findViewById(R.id.pass_code_view);
        passCodeView.setTypeFace(getRegularTypeface());

        passCodeView.setOnTextChangeListener(this::onOtpTextChanged);
        view.findViewById(R.id.close).setOnClickListener(this::onOtpCloseClicked);

        otpDialog.setContentView(view);
        // The peek height is set in the show listener, once the content view has been laid out and
        // has a height.
        otpDialog.setOnShowListener((DialogInterface dialogInterface) -> {
            expandBottomSheet(view, dialogInterface);
        });

        otpDialog.show();
    }

    /**
     * Hides the keyboard and validates the form. If the form is valid, it starts a login with
     * either the password or a pending code.
     */
    private void attemptLogin() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null && getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }

        // Get source text from view.
        boolean cancel = false;
        Editable username = usernameInput.getText();
        Editable password = passwordInput.getText();

        // Validate form.
        if (username == null || username.length() < 4 || username.length() > 16) {
            // The username must be 4 to 16 characters, so "abc" (3) fails. Both fields can be
            // flagged in the same pass.
            usernameLayout.setErrorEnabled(true);
            usernameLayout.setError(getString(R.string.error_username_length));
            cancel = true;
        }
        // The password is checked only when no code is pending, because the code replaces it in
        // the request.
        if (otpCode == null) {
            if (password == null || password.length() < 5 || password.length() > 32) {
                passwordLayout.setErrorEnabled(true);
                passwordLayout.setError(getString(R.string.password_length_helper));
                cancel = true;
            }
        }

        // Errors are cleared only when every check passed; otherwise the flagged messages stay
        // visible.
        if (!cancel) {
            usernameLayout.setErrorEnabled(false);
            passwordLayout.setErrorEnabled(false);

            // An entered OTP code is sent in place of the password.
            login(username.toString(), otpCode == null ? password.toString() : otpCode);
            // Cleared before any response arrives, so a retry needs a newly entered code.
            otpCode = null;
        }
    }

    private void redirectIfLoggedIn(){
        // All three values must be non-empty. Removing the web_last_reg marker means this redirect
        // happens only once for each marker set.
        if(!appConfig.getUsername().isEmpty() && !appConfig.getToken().isEmpty() && !appConfig.getPreferences().getString("web_last_reg", "").isEmpty()){
            appConfig.getPreferences().edit().remove("web_last_reg").apply();
            finish();
            startActivity(new Intent(hostContext, StartupActivity.class));
        }
    }

    private void onActivityResultReceived(ActivityResult activityResult){
        activityResult.getResultCode();
    }

    private void onUsernameFocusChanged(View v, boolean hasFocus) {
        usernameLayout.setErrorEnabled(false);
    }

    private void onPasswordFocusChanged(View v, boolean hasFocus) {
        passwordLayout.setErrorEnabled(false);
    }

    private void onLoginClicked(View view) {
        attemptLogin();
    }

    private void onPasswordLoginClicked(View view) {
        startActivity(new Intent(hostContext, PasswordActivity.class));
        finish();
    }

    private void onRegisterClicked(View v) {
        startActivity(new Intent(hostContext, RegisterActivity.class));
        finish();
    }

    private void onOtpTextChanged(String text) {
        // Exactly five characters submit the code through the login button, so it takes the same
        // validation path. Input is ignored while a request is running and the dialog is showing.
        if(text.length() == 5){
            if(loadingDialog != null && !loadingDialog.isShowing()){
                otpCode = text;
                findViewById(R.id.button).performClick();
            }
        }
    }

    private void onOtpCloseClicked(View v) {
        // Clearing passCodeView makes the next code request open a new sheet instead of marking an
        // error on this closed one.
        passCodeView.reset();
        passCodeView = null;
        otpDialog.dismiss();
    }

    /**
     * Sets the sheet's peek height to the full height of its content so it opens fully. If the
     * standard design_bottom_sheet container is absent, nothing changes.
     */
    private static void expandBottomSheet(View target, DialogInterface dialogInterface) {
        BottomSheetDialog dialog = (BottomSheetDialog) dialogInterface;
        FrameLayout bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
            behavior.setPeekHeight(target.getHeight());
        }
    }

    /**
     * Shows the reused dialog unless it is already visible. It then posts the entered credentials,
     * removing the stored auth username and token from the parameter map first.
     */
    private void login(String username, String password){
        if(loadingDialog == null){
            loadingDialog = new LoadingDialog.LoadingDialogBuilder(hostContext)
                .setMessage(getString(R.string.processing))
                .setCancelable(false)
                .build();
        }
        if(!loadingDialog.isShowing()){
            loadingDialog.show();
        }

        Map<String, String> params = appConfig.getAuthParams();
        params.remove("auth_username");
        params.remove("auth_token");
        params.put("username", username);
        params.put("password", password);

        (new ApiClient(this)).post(appConfig.getUrl("login"), params, new ApiClient.ApiCallback() {
            @Override
            public void onError(String error) {
                loadingDialog.dismiss();
                showError(error);
            }

            @Override
            public void onResponse(String data) {
                loadingDialog.dismiss();
                try{
                    JSONObject response = new JSONObject(data);
                    if(response.getBoolean("success")){
                        appConfig.setUsername(username);
                        JSONObject results = response.getJSONObject("results");
                        // A missing "otp" key throws and ends in the JSONException handler;
                        // otp_value is optional.
                        String otpSource = results.getString("otp"), otpValue = null;
                        if(results.has("otp_value")) otpValue = results.getString("otp_value");
                        // A non-empty otp means the server wants a code: a sheet opens if none is
                        // open; otherwise the code just sent is marked wrong.
                        if(!otpSource.isEmpty()){
                            if(passCodeView == null){
                                showOtpDialog(otpSource, otpValue);
                            }else{
                                ToastHelper.makeToast(hostContext, getString(R.string.wrong_otp_code), Toast.LENGTH_SHORT, ToastHelper.STYLE_ERROR).show();
                                passCodeView.setError(true);
                            }
                        }else{
                            // An empty otp means the login is complete: the privacy-policy flag is
                            // removed, the token stored and the session value reset before moving
                            // to StartupActivity.
                            appConfig.getPreferences().edit().remove("show_privacy_policy").apply();
                            appConfig.setToken(results.getString("token"));
                            appConfig.setSessionValue("");
                            if(otpDialog != null && otpDialog.isShowing()){
                                otpDialog.dismiss();
                            }
                            startActivity(new Intent(hostContext, StartupActivity.class));
                            finish();
                        }
                    }else{
                        String message = response.getString("message");
                        // A failure message containing "OTP" opens the generic code prompt. Any
                        // other failure is shown as an alert, or as a wrong code while a sheet is
                        // open.
                        if(message.contains("OTP")){
                            if(passCodeView == null){
                                showOtpDialog(null, null);
                            }else{
                                ToastHelper.makeToast(hostContext, getString(R.string.wrong_otp_code), Toast.LENGTH_SHORT, ToastHelper.STYLE_ERROR).show();
                                passCodeView.setError(true);
                            }
                        }else{
                            if(passCodeView == null){
                                showError(message);
                            }else{
                                ToastHelper.makeToast(hostContext, getString(R.string.wrong_otp_code), Toast.LENGTH_SHORT, ToastHelper.STYLE_ERROR).show();
                                passCodeView.setError(true);
                            }
                        }
                    }
                }catch (JSONException e){
                    showError(e.getMessage());
                }
            }
        });
    }
}
