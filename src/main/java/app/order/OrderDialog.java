/*
 * Runs a product order as a series of screens inside one bottom sheet, and in a nested class shows
 * a follow-up choice list. show() looks at the state collected so far and opens the first step
 * still missing: adding a shipping address, choosing a quantity, entering a customer id and phone,
 * picking a saved address and then a courier, or, once everything is present, the order summary.
 * Each step stores its value and calls reopenWithState, which builds a fresh OrderDialog carrying
 * that state and runs show() again. The summary's buy button posts the order. An inquiry-type
 * result then polls the transaction and renders its details so the order can be confirmed. Results
 * go to an OrderListener when one is set; otherwise the transaction screen opens and the host
 * activity finishes. ProductChoiceDialog lists items from a JSON config, posts the picked one, and
 * re-posts every five seconds until the server answers with a transaction, a redirect or a
 * message.
 */
package app.order;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.signaltronik.R;
import com.w38s.ShippingAddressActivity;
import com.w38s.TransactionDetailsActivity;

import dialog.LoadingDialog;
import dialogs.DialogBuilder;
import data.AppSession;
import models.Category;
import models.CourierInfo;
import models.PaymentMethod;
import models.Product;
import models.ShippingAddress;
import keyboard.KeyboardWatcher;
import resources.ColorResources;
import util.ApiClient;
import util.DatabaseHelper;
import util.ToastHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderDialog extends BottomSheetDialog
{
    /**
     * Readable handle opened in the constructor. show() uses it to count rows in the
     * shipping_address table, and the address list reads those rows newest first.
     */
    private final SQLiteDatabase database;
    private final Activity activity;
    private final AppSession session;
    /**
     * Holds whichever courier or payment picker was created last, so that a tap on a row in its
     * list can dismiss the picker.
     */
    private AlertDialog alertDialog;
    private Product productInfo;
    private Category productConfig;
    /**
     * Background timer that adds one to elapsedSeconds each second while a customer check runs. A
     * new timer is created on every checker click.
     */
    private Timer pollTimer;
    private LoadingDialog loadingDialog;
    private Drawable productImage, endIcon;
    private OrderListener orderListener;
    private CourierInfo selectedCourier;
    private ShippingAddress shippingAddress;
    /**
     * Root view of the inquiry screen. It stays null until showInquiryDialog inflates it, and
     * postOrder resets it to null before polling so that pollInquiry inflates a new one.
     */
    private View inquiryView;
    /**
     * Transaction results that carry both ppob_product and content_details. When this is non-null,
     * show() goes to the inquiry screen instead of the summary.
     */
    private JSONObject inquiryResult;
    /**
     * Non-null only while registered with the activity for the token action; postOrder registers
     * it at most once per dialog instance.
     */
    private BroadcastReceiver tokenReceiver;

    /**
     * Never null after a setter call: setCustomerId turns null into an empty string, and an empty
     * value counts as not entered in show().
     */
    private String customerId = "";
    private String presetCustomerId;
    private String phone = "";
    private String presetPhone;
    private String paymentMethod;
    /**
     * A value of 0 means no quantity has been chosen yet; the order and shipping-cost requests
     * send 0 as "1".
     */
    private int quantity;
    /**
     * Counter for the running customer check, read on the UI thread and written by the timer
     * thread, hence volatile. It is set to 1 when a check starts and to 0 on dismiss, and 0 tells
     * pollCustomerInfo to stop.
     */
    private volatile int elapsedSeconds = 0;
    /**
     * Becomes true when the 30-second countdown started after an inquiry order finishes;
     * pollInquiry then opens the transaction instead of asking the server again.
     */
    private boolean inquiryReady;

    /**
     * Callbacks used instead of the built-in behaviour: the end-icon clicks let the host fill the
     * fields, and results and errors replace opening the transaction screen or showing an alert.
     */
    public interface OrderListener
    {
        void onCustomerIdIconClick(TextInputEditText editText);
        void onPhoneIconClick(TextInputEditText editText);
        void onTransactionCreated(int id);
        void onErrorMessage(String message);
    }

    /**
     * setProductInfo must be called before show(), because show() dereferences productInfo and
     * productConfig without null checks.
     */
    public OrderDialog(Activity activity)
    {
        super(activity);

        this.activity = activity;
        session = AppSession.getInstance(activity);

        // Starting at 0 puts the quantity below any positive minimum, so products whose maximum is
        // above 1 open on the quantity step first.
        quantity = 0;
        database = new DatabaseHelper(activity).getReadableDatabase();
    }

    /**
     * Stores null as an empty string, so the customerId.isEmpty() checks in show() and submitOrder
     * never see null.
     */
    public void setCustomerId(String customerId)
    {
        this.customerId = customerId != null ? customerId : "";
    }

    /**
     * Only used to prefill the customer id field on the phone screen. reopenWithState does not
     * carry it, so it lasts for this instance only.
     */
    public void setPresetCustomerId(String customerId)
    {
        this.presetCustomerId = customerId;
    }

    public void setEndIcon(Drawable endIcon)
    {
        this.endIcon = endIcon;
    }

    public void setProductImage(Drawable image)
    {
        productImage = image;
    }

    public void setOrderListener(OrderListener listener)
    {
        this.orderListener = listener;
    }

    /**
     * Normalises the number before storing it. A null value becomes empty, and input shorter than
     * three characters is kept unchanged.
     */
    public void setPhone(String phone)
    {
        if (phone != null && phone.length() >= 3)
        {
            // Strips every non-digit character, then rewrites a leading "628" as "08". Example:
            // "+62 812" becomes "62812" and then "0812".
            phone = phone.replaceAll("[\\D]", "");
            if (phone.startsWith("628"))
                phone = "08" + phone.substring(3);
        }
        else if (phone == null)
        {
            phone = "";
        }

        this.phone = phone;
    }

    public void setPresetPhone(String phone)
    {
        presetPhone = phone;
    }

    /**
     * Also looks up the category settings for the product type. These settings decide whether a
     * customer id or phone is needed and supply the labels on the summary.
     */
    public void setProductInfo(Product productInfo)
    {
        this.productInfo = productInfo;
        productConfig = session.getCategory(productInfo.getType());
    }

    private void setQuantity(int quantity)
    {
        this.quantity = quantity;
    }

    private void setShippingAddress(ShippingAddress address)
    {
        shippingAddress = address;
    }

    private void setSelectedCourier(CourierInfo courier)
    {
        selectedCourier = courier;
    }

    /**
     * Tries the steps in a fixed order and shows the first one that applies. Each screen leads
     * back here through reopenWithState until the summary is reached.
     */
    @Override
    public void show()
    {
        // A nonzero mode marks a shipped product. Such a product cannot go on without at least one
        // saved address row. The quantity step is skipped whenever the maximum is 1 or less, even
        // if the quantity is 0.
        if (productInfo.getMode() != 0 && DatabaseUtils.queryNumEntries(database, "shipping_address") == 0)
            showEmptyShippingDialog();
        else if ((productInfo.getMinQuantity() > quantity || quantity > productInfo.getMaxQuantity()) && productInfo.getMaxQuantity() > 1)
            showQuantityDialog();
        else if (((phone.isEmpty() && productConfig.isPhoneRequired()) || (productConfig.getCustomerIdLabel() != null && customerId.isEmpty())) && productInfo.getMode() == 0)
            showPhoneDialog();
        else if (productInfo.getMode() != 0 && shippingAddress == null)
            showShippingListDialog();
        else if (inquiryResult != null)
        {
            // the inquiry dialog shows itself
            showInquiryDialog();
            // showInquiryDialog already calls super.show(), so returning here avoids showing the
            // sheet a second time.
            return;
        }
        else
            showOrderDetailsDialog();
        // Reached by every branch except the inquiry one, after that branch has set the content
        // view.
        super.show();
    }

    /**
     * Shown when a shipped product has no saved addresses. Its button dismisses this dialog and
     * opens the address screen in add mode.
     */
    private void showEmptyShippingDialog()
    {
        final View view = View.inflate(getContext(), R.layout.order_empty_shipping_dialog, null);
        view.findViewById(R.id.close).setOnClickListener(this::onCloseClicked);
        view.findViewById(R.id.button).setOnClickListener(this::onEmptyAddAddressClicked);

        super.setContentView(view);
        // The peek height is set from the laid-out view height once the sheet shows, so the whole
        // content is visible without dragging. Every screen here uses the same pattern.
        super.setOnShowListener(dialog ->
        {
            final FrameLayout bottomSheet = ((BottomSheetDialog)dialog).findViewById(R.id.design_bottom_sheet);
            if (bottomSheet != null) BottomSheetBehavior.from(bottomSheet).setPeekHeight(view.getHeight());
        });
    }

    /**
     * Lists saved addresses, newest id first. Choosing one stores it, closes this sheet and
     * fetches shipping costs, which leads to the courier picker.
     */
    private void showShippingListDialog()
    {
        final View view = View.inflate(getContext(), R.layout.order_shipping_dialog, null);
        final RecyclerView recyclerView = view.findViewById(R.id.recyclerView);

        final ArrayList<ShippingAddress> addresses = new ArrayList<>();
        final Cursor cursor = database.rawQuery("select * from shipping_address order by id desc", null);
        int size = cursor.getCount();

        // The loop runs getCount() times, stepping the cursor forward after each row is read into
        // a model.
        cursor.moveToFirst();
        for (int i=0; i<size; i++)
        {
            addresses.add(ShippingAddress.fromCursor(cursor));
            cursor.moveToNext();
        }
        cursor.close();

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(new RecyclerView.Adapter<AddressHolder>()
        {
            @Override
            public void onBindViewHolder(AddressHolder holder, int position)
            {
                final ShippingAddress address = addresses.get(position);
                // Only the first row shows its divider.
                holder.divider.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
                holder.nameView.setText(address.getName());
                holder.phoneView.setText(address.getPhone());
                holder.addressView.setText(address.getAddress() + ", " + address.getCity() + ", " + address.getProvince() + " " + address.getPostalCode());
                holder.itemView.setOnClickListener(v ->
                {
                    shippingAddress = address;

                    // Dismisses before the cost request. The next screen is created later by
                    // reopenWithState after a courier is picked, and that call copies this
                    // shippingAddress.
                    dismiss();
                    fetchShippingCosts();
                });
            }

            @Override
            public AddressHolder onCreateViewHolder(ViewGroup parent, int viewType)
            {
                final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.shipping_address_list, parent,false);
                return new AddressHolder(view);
            }

            @Override
            public int getItemCount()
            {
                return addresses.size();
            }
        });

        view.findViewById(R.id.close).setOnClickListener(this::onShippingCloseClicked);
        view.findViewById(R.id.button).setOnClickListener(this::onListAddAddressClicked);

        super.setContentView(view);
        super.setOnShowListener(dialog ->
        {
            final FrameLayout bottomSheet = ((BottomSheetDialog)dialog).findViewById(R.id.design_bottom_sheet);
            if (bottomSheet != null) BottomSheetBehavior.from(bottomSheet).setPeekHeight(view.getHeight());
        });
    }

    /**
     * Builds the order summary from the product, the category labels, the shipping choice and the
     * collected ids. It also starts the customer check and sets up payment selection and the buy
     * button.
     */
    private void showOrderDetailsDialog()
    {
        final View view = View.inflate(getContext(), R.layout.order_details_dialog, null);
        final ImageView imageView = view.findViewById(R.id.imageView);

        if (productImage != null)
            imageView.setImageDrawable(productImage);
        else
            imageView.setVisibility(View.GONE);

        ((TextView)view.findViewById(R.id.productName)).setText(productConfig.getProductName());
        ((TextView)view.findViewById(R.id.providerName)).setText(productInfo.getProviderName());
        ((TextView)view.findViewById(R.id.labelProviderName)).setText(productConfig.getProviderLabel());
        ((TextView)view.findViewById(R.id.voucher)).setText(productInfo.getVoucherName());
        ((TextView)view.findViewById(R.id.labelVoucher)).setText(productConfig.getVoucherLabel());

        // An optional HTML description for this product type and voucher is shown in a WebView. It
        // is hidden when the description is null or empty.
        final String description = session.getDescription(productInfo.getType(), productInfo.getVoucherId());
        if (description != null && !description.isEmpty())
        {
            final WebView webView = view.findViewById(R.id.webView);

            webView.getSettings().setUserAgentString("WebView");
            // Any link tapped in the description closes the sheet and is passed to the session to
            // open, instead of loading inside the WebView.
            webView.setWebViewClient(new WebViewClient()
            {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url)
                {
                    dismiss();
                    session.openUrl(url);
                    return true;
                }
            });
            // Wraps the description in a full HTML page that adds a stylesheet and a bundled font.
            // The asset base URL lets the font's file path resolve.
            webView.loadDataWithBaseURL("file:///android_asset/", "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\"/><link rel=\"stylesheet\" href=\"https://stackpath.bootstrapcdn.com/bootstrap/3.4.1/css/bootstrap.min.css\" integrity=\"sha384-HSMxcRTRxnN+Bdg0JdbxYKrThecOKuH5zCYotlSAcp1+c8xmyTe9GYg1l9a69psu\" crossorigin=\"anonymous\"><style type=\"text/css\">@font-face{font-family: 'OpenSans-Regular'; src: url('file:///android_asset/fonts/OpenSans-Regular.ttf');}body{font-family: 'OpenSans-Regular';}</style></head><body>" + description + "</body></html>", "text/html", "UTF-8", null);

            view.findViewById(R.id.descriptionLayout).setVisibility(View.VISIBLE);
        }

        // A non-null address means the courier step has run, because the courier picker is reached
        // only after an address is chosen. The amount shown is then the courier's payment total,
        // not the product price.
        if (shippingAddress != null)
        {
            ((TextView)view.findViewById(R.id.shippingReceiver)).setText(shippingAddress.getName());
            ((TextView)view.findViewById(R.id.shippingPhone)).setText(shippingAddress.getPhone());
            ((TextView)view.findViewById(R.id.shippingAddress)).setText(shippingAddress.getAddress() + " " + shippingAddress.getCity() + " - " + shippingAddress.getProvince() + " " + shippingAddress.getPostalCode());
            ((TextView)view.findViewById(R.id.courierName)).setText(selectedCourier.getName());
            ((TextView)view.findViewById(R.id.courierCost)).setText(selectedCourier.getCostText());
            ((TextView)view.findViewById(R.id.etd)).setText(selectedCourier.getEstimation().substring(5));
            ((TextView)view.findViewById(R.id.paymentAmount)).setText(selectedCourier.getPaymentAmountText());
        }
        else
        {
            view.findViewById(R.id.shipment).setVisibility(View.GONE);
            ((TextView)view.findViewById(R.id.paymentAmount)).setText(productInfo.getPriceText());
        }

        // Customer id and phone rows appear only for mode 0 products, and each one only when its
        // category setting asks for it.
        if (productInfo.getMode() == 0)
        {
            if (productConfig.getCustomerIdLabel() != null)
            {
                ((TextView)view.findViewById(R.id.customerId)).setText(customerId);
                ((TextView)view.findViewById(R.id.labelCustomerId)).setText(productConfig.getCustomerIdLabel());

                // A checker button exists only when the product supplies its text. The check then
                // starts at once through performClick.
                if (productInfo.getCheckerButtonText() != null)
                {
                    final MaterialButton button = view.findViewById(R.id.checkerButton);

                    final ProgressBar progressBar = view.findViewById(R.id.progressBar);
                    final TextView resultView = view.findViewById(R.id.checkerResult);

                    button.setVisibility(View.VISIBLE);
                    button.setText(productInfo.getCheckerButtonText());
                    button.setOnClickListener(v ->
                    {
                        // Restarts the counter at 1 so that it is not 0, the stop value. The timer
                        // then raises it every second until it passes the timeout in
                        // pollCustomerInfo.
                        elapsedSeconds = 1;
                        pollTimer = new Timer();
                        pollTimer.schedule(new TimerTask()
                        {
                            @Override
                            public void run()
                            {
                                ++elapsedSeconds;
                            }
                        }, 0, 1000);
                        pollCustomerInfo(button, progressBar, resultView);
                    });

                    button.performClick();
                }
            }
            else
            {
                view.findViewById(R.id.layoutCustomerId).setVisibility(View.GONE);
                view.findViewById(R.id.customerIdDivider).setVisibility(View.GONE);
            }

            if (productConfig.isPhoneRequired())
                ((TextView)view.findViewById(R.id.phoneNumber)).setText(phone);
            else
            {
                view.findViewById(R.id.layoutPhone).setVisibility(View.GONE);
                view.findViewById(R.id.phoneDivider).setVisibility(View.GONE);
            }
        }
        else
        {
            view.findViewById(R.id.layoutCustomerId).setVisibility(View.GONE);
            view.findViewById(R.id.customerIdDivider).setVisibility(View.GONE);
            view.findViewById(R.id.layoutPhone).setVisibility(View.GONE);
            view.findViewById(R.id.phoneDivider).setVisibility(View.GONE);
        }

        // Example: a price of 5000 with quantity 3 shows the formatted unit price " x 3 = " and
        // the formatted total of 15000.
        if (quantity > 1)
            ((TextView)view.findViewById(R.id.price)).setText(session.formatPrice(productInfo.getPrice()) + " x " + quantity + " = " + session.formatPrice(productInfo.getPrice() * quantity));
        else
            ((TextView)view.findViewById(R.id.price)).setText(productInfo.getPriceText());

        view.findViewById(R.id.close).setOnClickListener(this::onDismissClicked);

        // With no configured methods, payment is fixed to the "balance" code and the selector row
        // is hidden.
        final ArrayList<PaymentMethod> paymentMethods = session.getPaymentMethods();
        if (paymentMethods.size() == 0)
        {
            paymentMethod = "balance";

            view.findViewById(R.id.selectedPaymentLayout).setVisibility(View.GONE);
            view.findViewById(R.id.selectedPaymentDivider).setVisibility(View.GONE);
        }
        else
        {
            // One map holds both directions, code to label and label to code, so a single lookup
            // works either way. Disabled methods are mapped but not counted as choices.
            final Map<String, String> paymentMap = new HashMap<>();
            final ArrayList<String> methods = new ArrayList<>();

            for (int i=0; i<paymentMethods.size(); i++)
            {
                final PaymentMethod method = paymentMethods.get(i);
                paymentMap.put(method.getCode(), method.getLabel());
                paymentMap.put(method.getLabel(), method.getCode());

                if (!method.isDisabled()) methods.add(method.getLabel());
            }
            // Each summary starts on the "balance" code, whatever the user picked in an earlier
            // screen.
            paymentMethod = "balance";

            final TextView selectedPaymentName = view.findViewById(R.id.selectedPaymentName);
            selectedPaymentName.setText(paymentMap.get("balance"));

            // The selector is hidden when the only enabled method has the balance label, since
            // there is nothing else to pick.
            if (methods.size() == 1 && methods.get(0).equals(paymentMap.get("balance")))
            {
                view.findViewById(R.id.selectedPaymentLayout).setVisibility(View.GONE);
                view.findViewById(R.id.selectedPaymentDivider).setVisibility(View.GONE);
            }
            else
            {
                view.findViewById(R.id.selectedPaymentLayout).setOnClickListener(v -> onPaymentSelectClicked(paymentMethods, selectedPaymentName, v));
            }
        }

        // Button text depends on prefixes of the product type and, failing those, of the
        // lowercased voucher name. Otherwise the layout's own text stays.
        final MaterialButton button = view.findViewById(R.id.buttonBuy);
        if (productInfo.getType().startsWith("rental") || productInfo.getType().startsWith("sewa"))
            button.setText(R.string.rent_now);
        else if (productInfo.getType().startsWith("donasi"))
            button.setText(R.string.donation_now);
        else if (productInfo.getVoucherName().toLowerCase().startsWith("cek"))
            button.setText(R.string.cek_now);
        else if (productInfo.getVoucherName().toLowerCase().startsWith("bayar"))
            button.setText(R.string.bayar_now);
        button.setOnClickListener(this::onBuyClicked);

        super.setContentView(view);
        // Setting elapsedSeconds to 0 on dismiss, with the timer stopped so it stays 0, is what
        // stops a running customer check (see pollCustomerInfo).
        super.setOnDismissListener(dialog -> { if (pollTimer != null) pollTimer.cancel(); elapsedSeconds = 0; });
        // The dismiss listener above belongs to this screen. showInquiryDialog removes it.
        super.setOnShowListener(dialog ->
        {
            final FrameLayout bottomSheet = ((BottomSheetDialog)dialog).findViewById(R.id.design_bottom_sheet);
            if (bottomSheet != null) BottomSheetBehavior.from(bottomSheet).setPeekHeight(view.getHeight());
        });
    }

    /**
     * Asks for a quantity within the product's limits, prefilled with the minimum. The Done key
     * and the next button use the same validation.
     */
    private void showQuantityDialog()
    {
        final View view = View.inflate(getContext(), R.layout.order_quantity_dialog, null);

        final TextInputEditText quantityInput = view.findViewById(R.id.quantity);
        quantityInput.setText(String.valueOf(productInfo.getMinQuantity()));
        // Puts the cursor after the first character. It assumes the prefilled minimum has at least
        // one digit.
        quantityInput.setSelection(1);

        // The edit text sits two levels below its TextInputLayout in the layout tree, so error
        // text is set on that grandparent.
        final TextInputLayout quantityLayout = (TextInputLayout)quantityInput.getParent().getParent();
        // Example: with min 1 and max 10, the {MIN} and {MAX} placeholders become 1 and 10 in the
        // helper string shown as the error.
        final String errorText = activity.getString(R.string.quantity_helper).replace("{MIN}", String.valueOf(productInfo.getMinQuantity())).replace("{MAX}", String.valueOf(productInfo.getMaxQuantity()));
        quantityInput.setOnEditorActionListener((v, actionId, event) ->
        {
            if (actionId == EditorInfo.IME_ACTION_DONE)
            {
                final Editable editable = quantityInput.getText();

                int quantity;
                // The input is parsed only when it is non-empty. The short-circuit also stores the
                // parsed value in the local for the range check.
                if (editable == null || editable.length() == 0 || (quantity = Integer.parseInt(editable.toString())) < productInfo.getMinQuantity() || quantity > productInfo.getMaxQuantity())
                {
                    quantityLayout.setError(errorText);
                    quantityLayout.setErrorEnabled(true);
                }
                else
                {
                    this.quantity = quantity;

                    reopenWithState();
                }
            }
            return false;
        });

        final FloatingActionButton fab = view.findViewById(R.id.next);
        fab.setColorFilter(Color.WHITE);
        // The next button is hidden while the soft keyboard is visible and shown again when it
        // closes.
        KeyboardWatcher.observe(activity, visible -> fab.setVisibility((visible ? View.GONE : View.VISIBLE)));
        fab.setOnClickListener(v -> onQuantityNextClicked(quantityInput, quantityLayout, errorText, v));

        if (getWindow() != null)
        {
            // Keeps the keyboard open and resizes the window so the input stays above it.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        super.setContentView(view);
        super.setOnShowListener(dialog ->
        {
            final FrameLayout bottomSheet = ((BottomSheetDialog)dialog).findViewById(R.id.design_bottom_sheet);
            if (bottomSheet != null) BottomSheetBehavior.from(bottomSheet).setPeekHeight(view.getHeight());
        });
    }

    /**
     * Collects the customer id and/or phone that the category needs. Fields the category does not
     * use are hidden, and focus goes to the first visible field.
     */
    private void showPhoneDialog()
    {
        final View view = View.inflate(getContext(), R.layout.order_phone_number_dialog, null);

        final TextInputEditText customerIdInput = view.findViewById(R.id.customerId);
        final TextInputLayout customerIdLayout = (TextInputLayout)customerIdInput.getParent().getParent();
        if (productConfig.getCustomerIdLabel() != null)
        {
            customerIdLayout.setHint(productConfig.getCustomerIdLabel());
            customerIdLayout.setVisibility(View.VISIBLE);

            if (endIcon != null) customerIdLayout.setEndIconDrawable(endIcon);
            customerIdLayout.setEndIconTintList(ColorResources.getColorStateList(activity, R.color.colorPrimary));
            customerIdInput.requestFocus();
        }

        final TextInputEditText phoneInput = view.findViewById(R.id.phoneNumber);
        final TextInputLayout phoneLayout = (TextInputLayout)phoneInput.getParent().getParent();
        // If phone is not needed, the customer id field gets the Done action. Note that only the
        // phone field handles Done, in the listener further down.
        if (!productConfig.isPhoneRequired())
        {
            phoneLayout.setVisibility(View.GONE);
            if (productConfig.getCustomerIdLabel() != null) customerIdInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        }
        else if (!customerIdInput.isFocused())
            phoneInput.requestFocus();

        if (orderListener != null)
        {
            customerIdLayout.setEndIconOnClickListener(v -> orderListener.onCustomerIdIconClick(customerIdInput));
            phoneLayout.setEndIconOnClickListener(v -> orderListener.onPhoneIconClick(phoneInput));
        }

        // The phone prefill uses the preset number if one was set, otherwise the last number saved
        // in preferences. A preset also becomes the local value used for the cursor position.
        String phoneNumber = session.getPreferences().getString("last_phone", null);
        if (presetCustomerId != null)
        {
            customerIdInput.setText(presetCustomerId);
            customerIdInput.setSelection(presetCustomerId.length());
        }
        if (presetPhone != null)
        {
            phoneInput.setText(phoneNumber = presetPhone);
            phoneInput.setSelection(phoneNumber.length());
        }
        else if (phoneNumber != null)
        {
            phoneInput.setText(phoneNumber);
            phoneInput.setSelection(phoneNumber.length());
        }

        // Done on the phone field validates like the next button: an empty customer id is reported
        // first, then an empty required phone. Only when both pass are the values stored and the
        // flow reopened.
        phoneInput.setOnEditorActionListener((v, actionId, event) ->
        {
            if (actionId == EditorInfo.IME_ACTION_DONE)
            {
                final Editable customerIdEditable = customerIdInput.getText();
                final Editable phoneEditable = phoneInput.getText();

                // The typed phone is saved as last_phone before validation, so even a rejected
                // attempt updates the prefill for next time.
                if (phoneEditable != null) session.getPreferences().edit().putString("last_phone", phoneEditable.toString()).apply();

                if (productConfig.getCustomerIdLabel() != null && (customerIdEditable == null || customerIdEditable.length() == 0))
                {
                    customerIdLayout.setError(getContext().getString(R.string.error_field_empty).replace("{FIELD}", productConfig.getCustomerIdLabel()));
                }
                else if (productConfig.isPhoneRequired() && (phoneEditable == null || phoneEditable.length() == 0))
                {
                    phoneLayout.setError(getContext().getString(R.string.error_field_empty).replace("{FIELD}", getContext().getString(R.string.phone_number)));
                    phoneLayout.setErrorEnabled(true);
                }
                else
                {
                    // The phone is kept only when the category needs it. The customer id is copied
                    // whenever the field has text, even if no label asks for it.
                    if (productConfig.isPhoneRequired()) phone = phoneEditable != null ? phoneEditable.toString() : "";
                    if (customerIdEditable != null) customerId = customerIdEditable.toString();

                    reopenWithState();
                }
            }
            return false;
        });

        final FloatingActionButton fab = view.findViewById(R.id.next);
        fab.setColorFilter(Color.WHITE);
        KeyboardWatcher.observe(activity, visible -> fab.setVisibility((visible ? View.GONE : View.VISIBLE)));
        // Same checks and state changes as the Done handler above.
        fab.setOnClickListener(v ->
        {
            final Editable customerIdEditable = customerIdInput.getText();
            final Editable phoneEditable = phoneInput.getText();

            if (phoneEditable != null) session.getPreferences().edit().putString("last_phone", phoneEditable.toString()).apply();

            if (productConfig.getCustomerIdLabel() != null && (customerIdEditable == null || customerIdEditable.length() == 0))
            {
                customerIdLayout.setError(getContext().getString(R.string.error_field_empty).replace("{FIELD}", productConfig.getCustomerIdLabel()));
            }
            else if (productConfig.isPhoneRequired() && (phoneEditable == null || phoneEditable.length() == 0))
            {
                phoneLayout.setError(getContext().getString(R.string.error_field_empty).replace("{FIELD}", getContext().getString(R.string.phone_number)));
                phoneLayout.setErrorEnabled(true);
            }
            else
            {
                if (productConfig.isPhoneRequired()) phone = phoneEditable != null ? phoneEditable.toString() : "";
                if (customerIdEditable != null) customerId = customerIdEditable.toString();

                reopenWithState();
            }
        });

        if (getWindow() != null)
        {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        super.setContentView(view);
        super.setOnShowListener(dialog ->
        {
            final FrameLayout bottomSheet = ((BottomSheetDialog)dialog).findViewById(R.id.design_bottom_sheet);
            if (bottomSheet != null) BottomSheetBehavior.from(bottomSheet).setPeekHeight(view.getHeight());
        });
    }

    /**
     * Turns the shipping_costs results into couriers and shows them in a cancellable dialog.
     * Picking one stores it and reopens the flow, which then reaches the summary.
     */
    private void showCourierOptions(JSONArray results)
    {
        final String estimationFormat = getContext().getResources().getString(R.string._estimation_);
        final ArrayList<CourierInfo> couriers = new ArrayList<>();
        // If any entry lacks a field, the exception ends the loop. Couriers parsed before that
        // entry are still listed.
        try
        {
            for (int i=0; i<results.length(); i++)
            {
                final JSONObject object = results.getJSONObject(i);

                final CourierInfo courier = new CourierInfo();
                courier.setId(object.getString("id"));
                courier.setName(object.getString("name"));
                courier.setCost(object.getInt("cost"));
                courier.setCostText(object.getString("cost_str"));
                // The estimation text comes from a resource template with {EST} replaced by the
                // server's etd value.
                courier.setEstimation(estimationFormat.replace("{EST}", object.getString("etd")));
                courier.setPaymentAmount(object.getInt("payment_amount"));
                courier.setPaymentAmountText(object.getString("payment_amount_str"));

                couriers.add(courier);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        final View view = View.inflate(getContext(), R.layout.order_courier_dialog, null);

        final RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(new RecyclerView.Adapter<CourierHolder>()
        {
            @Override
            public void onBindViewHolder(CourierHolder holder, int position)
            {
                holder.divider.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
                holder.nameView.setText(couriers.get(position).getName());
                holder.estimationView.setText(couriers.get(position).getEstimation());
                holder.costView.setText(couriers.get(position).getCostText());
                holder.itemView.setOnClickListener(v ->
                {
                    // alertDialog still points at this picker because it was assigned when the
                    // picker was created.
                    alertDialog.dismiss();

                    selectedCourier = couriers.get(position);

                    reopenWithState();
                });
            }

            @Override
            public CourierHolder onCreateViewHolder(ViewGroup parent, int viewType)
            {
                final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.order_courier_list, parent,false);
                return new CourierHolder(view);
            }

            @Override
            public int getItemCount()
            {
                return couriers.size();
            }
        });

        // The picker is built through the app's DialogBuilder rather than as a bottom sheet, so it
        // shows on top of the order sheet.
        final DialogBuilder dialogBuilder = new DialogBuilder(getContext());
        dialogBuilder.setCancelable(true);
        dialogBuilder.setView(view);
        alertDialog = dialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Switches this same instance to the inquiry screen and shows it. The price reads "---" until
     * details are rendered.
     */
    private void showInquiryDialog()
    {
        inquiryView = View.inflate(getContext(), R.layout.inquiry_details_dialog, null);
        ((TextView)inquiryView.findViewById(R.id.price)).setText("---");

        super.setContentView(inquiryView);
        // The sheet cannot be cancelled, so it leaves only through its buttons or a dismiss()
        // call.
        super.setCancelable(false);
        // Clears the summary's dismiss listener, so closing this screen leaves elapsedSeconds and
        // the timer untouched.
        super.setOnDismissListener(null);
        super.setOnShowListener(dialog ->
        {
            final FrameLayout bottomSheet = ((BottomSheetDialog)dialog).findViewById(R.id.design_bottom_sheet);
            if (bottomSheet != null) BottomSheetBehavior.from(bottomSheet).setPeekHeight(inquiryView.getHeight());

            // Results that are already stored are drawn once the sheet is visible, which is the
            // path show() takes when inquiryResult is set.
            if (inquiryResult != null)
            {
                try { renderInquiryDetails(inquiryResult, ""); }
                catch (JSONException e) { e.printStackTrace(); }
            }
        });
        super.show();
    }

    /**
     * Fills the inquiry screen from a transaction result and enables its buttons. Confirming
     * resubmits the order for the voucher in ppob_product. Throws if required keys are missing.
     */
    private void renderInquiryDetails(JSONObject details, String progressMessage) throws JSONException
    {
        // If no inquiry view exists there is nothing to draw into, so the sheet is closed instead.
        if (inquiryView == null)
        {
            dismiss();
            return;
        }

        // The result's phone goes through setPhone's normalisation. The customer id is replaced
        // only when one is already set.
        setPhone(details.getString("phone"));
        if (customerId != null && !customerId.isEmpty()) setCustomerId(details.getString("customer_id"));

        if (progressMessage != null && !progressMessage.isEmpty())
        {
            final TextView textView = inquiryView.findViewById(R.id.message);
            textView.setText(progressMessage);
        }

        // Old rows are removed first so that rendering again does not duplicate the sections.
        final LinearLayout contentView = inquiryView.findViewById(R.id.content);
        contentView.removeAllViews();

        final JSONObject ppobProduct = details.getJSONObject("ppob_product");
        // body maps each section title to an array of two-element rows, label then value. Each key
        // gives a card, and each row gives a line inside it.
        final JSONObject body = details.getJSONObject("content_details").getJSONObject("body");

        for (Iterator<String> it = body.keys(); it.hasNext();)
        {
            final String key = it.next();

            final View listView = View.inflate(activity, R.layout.transaction_details_content_body, null);
            ((TextView)listView.findViewById(R.id.text)).setText(key);

            final LinearLayout listContentView = listView.findViewById(R.id.content);

            final MaterialCardView listCardView = (MaterialCardView)listContentView.getParent();
            listCardView.setCardElevation(0.0f);
            listCardView.setRadius(0.0f);

            final JSONArray rows = body.getJSONArray(key);

            for (int i=0; i<rows.length(); i++)
            {
                final View view = View.inflate(activity, R.layout.transaction_details_content_list, null);
                ((TextView)view.findViewById(R.id.text)).setText(rows.getJSONArray(i).getString(0));
                ((TextView)view.findViewById(R.id.text2)).setText(rows.getJSONArray(i).getString(1));

                // The last row of each section gets zero margins on both its cells.
                if (i == rows.length() - 1)
                {
                    ((LinearLayout.LayoutParams)((RelativeLayout)view.findViewById(R.id.text).getParent()).getLayoutParams()).setMargins(0, 0, 0, 0);
                    ((LinearLayout.LayoutParams)((RelativeLayout)view.findViewById(R.id.text2).getParent()).getLayoutParams()).setMargins(0, 0, 0, 0);
                }

                listContentView.addView(view);
            }

            contentView.addView(listView);
        }

        ((TextView)inquiryView.findViewById(R.id.price)).setText(ppobProduct.getString("price_str").replace("Rp ", "Rp"));

        // The buttons are turned on here, and their colours are changed, only once details exist.
        final MaterialButton closeButton = inquiryView.findViewById(R.id.close);
        closeButton.setEnabled(true);
        closeButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#d5e7e7")));
        closeButton.setTextColor(activity.getResources().getColor(R.color.colorPrimary));
        closeButton.setOnClickListener(this::onInquiryCloseClicked);

        final MaterialButton checkButton = inquiryView.findViewById(R.id.button);
        checkButton.setEnabled(true);
        checkButton.setBackgroundTintList(ColorStateList.valueOf(activity.getResources().getColor(R.color.colorPrimary)));
        checkButton.setTextColor(activity.getResources().getColor(R.color.white));
        // The check button sends the ppob_product id as the voucher id. submitOrder then posts a
        // new order with the current state.
        checkButton.setOnClickListener(v -> onInquiryCheckClicked(ppobProduct, v));
    }

    /**
     * Asks the server for the status of an inquiry transaction. While it is in process, asks again
     * every five seconds; once the 30-second flag is set, opens the transaction instead.
     */
    private void pollInquiry(JSONObject inquiry, String progressMessage) throws JSONException
    {
        // postOrder leaves the loading dialog up for inquiries, so it is closed here on the first
        // pass.
        if (loadingDialog.isShowing()) loadingDialog.dismiss();
        if (inquiryView == null) showInquiryDialog();

        // Opening the transaction means starting the details screen and finishing the activity
        // when no listener is set, or reporting the id to the listener.
        if (inquiryReady)
        {
            dismiss();

            if (orderListener == null)
            {
                final Intent intent = new Intent(getContext(), TransactionDetailsActivity.class);
                intent.putExtra("id", inquiry.getInt("id"));
                getContext().startActivity(intent);

                activity.finish();
            }
            else
                orderListener.onTransactionCreated(inquiry.getInt("id"));
            return;
        }

        // The flag is_inquiry_check is sent with the transaction id so that the request returns
        // the inquiry fields.
        final Map<String, String> params = session.getParams();
        params.put("requests[transaction_details][id]", String.valueOf(inquiry.getInt("id")));
        params.put("requests[transaction_details][is_inquiry_check]", "1");

        new ApiClient(activity).request(session.getUrl("get"), params, new ApiClient.ApiCallback()
        {
            @Override
            public void onSuccess(String response)
            {
                try
                {
                    JSONObject object = new JSONObject(response);
                    if (object.getBoolean("success"))
                    {
                        object = object.getJSONObject("transaction_details");
                        if (object.getBoolean("success"))
                        {
                            object = object.getJSONObject("results");

                            if (object.getBoolean("is_success"))
                            {
                                // A successful result with inquiry content is stored and drawn,
                                // and polling stops. A successful result without it goes straight
                                // to the transaction.
                                if (object.has("ppob_product") && object.has("content_details"))
                                {
                                    inquiryResult = object;
                                    renderInquiryDetails(object, progressMessage);
                                }
                                else
                                {
                                    dismiss();

                                    if (orderListener == null)
                                    {
                                        final Intent intent = new Intent(getContext(), TransactionDetailsActivity.class);
                                        intent.putExtra("id", inquiry.getInt("id"));
                                        getContext().startActivity(intent);

                                        activity.finish();
                                    }
                                    else
                                        orderListener.onTransactionCreated(inquiry.getInt("id"));
                                }
                            }
                            else if (object.getBoolean("is_in_process"))
                                new Handler(Looper.getMainLooper()).postDelayed(() ->
                                {
                                    // Retried on the main looper after 5000 ms with the same
                                    // inquiry and message. Any later call sees inquiryReady, so
                                    // polling ends within about 30 seconds of the order.
                                    try { pollInquiry(inquiry, progressMessage); }
                                    catch (JSONException e) { e.printStackTrace(); }
                                }, 5000);
                            else
                            {
                                // Neither success nor in process: the transaction is opened so its
                                // final state can be seen.
                                dismiss();

                                if (orderListener == null)
                                {
                                    final Intent intent = new Intent(getContext(), TransactionDetailsActivity.class);
                                    intent.putExtra("id", inquiry.getInt("id"));
                                    getContext().startActivity(intent);

                                    activity.finish();
                                }
                                else
                                    orderListener.onTransactionCreated(inquiry.getInt("id"));
                            }
                        }
                        else
                        {
                            dismiss();
                            showError(activity.getString(R.string.transaction_not_found));
                        }
                    }
                    else
                    {
                        dismiss();
                        showError(object.getString("message"));
                    }
                }
                catch (JSONException e)
                {
                    dismiss();
                    showError(e.getMessage());
                }
            }

            @Override
            public void onError(String message)
            {
                dismiss();
                showError(message);
            }
        });
    }

    /**
     * Requests customer info for the current provider, voucher, customer id and phone, and shows
     * the HTML result. Empty results are requested again at once until elapsedSeconds reaches the
     * timeout.
     */
    private void pollCustomerInfo(MaterialButton button, ProgressBar progressBar, TextView resultView)
    {
        // The button is swapped for a spinner for the whole check. Every exit path below hides the
        // spinner again.
        button.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        final Map<String, String> params = session.getParams();
        params.put("requests[customer_info][provider_id]", String.valueOf(productInfo.getProviderId()));
        params.put("requests[customer_info][voucher_id]", String.valueOf(productInfo.getVoucherId()));
        params.put("requests[customer_info][customer_id]", (customerId != null ? customerId : ""));
        params.put("requests[customer_info][phone_number]", phone);

        new ApiClient(activity).request(session.getUrl("get"), params, new ApiClient.ApiCallback()
        {
            @Override
            public void onSuccess(String response)
            {
                // A counter of 0 means the summary was dismissed, so the response is dropped and
                // the button is restored.
                if (elapsedSeconds != 0)
                {
                    try
                    {
                        JSONObject object = new JSONObject(response);
                        if (object.getBoolean("success"))
                        {
                            object = object.getJSONObject("customer_info");
                            if (object.getBoolean("success"))
                            {
                                // A non-empty result ends the check. It is rendered as HTML, using
                                // the legacy flag on API 24 and above.
                                if (!object.getString("result").isEmpty())
                                {
                                    progressBar.setVisibility(View.GONE);
                                    resultView.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(object.getString("result"), Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(object.getString("result")));
                                    resultView.setVisibility(View.VISIBLE);
                                    if (pollTimer != null) pollTimer.cancel();

                                    return;
                                }

                                // The server may set the timeout in seconds, otherwise 60.
                                // Example: with timeout 60 the check keeps re-requesting until
                                // about 59 timer ticks have raised elapsedSeconds from 1 to 60.
                                final int timeoutSeconds = object.has("timeout") ? object.getInt("timeout") : 60;
                                if (elapsedSeconds < timeoutSeconds)
                                {
                                    // The next request starts straight from this callback, with no
                                    // delay between attempts.
                                    pollCustomerInfo(button, progressBar, resultView);
                                    return;
                                }
                                // Timed out: the button comes back so the user can start a new
                                // check.
                                progressBar.setVisibility(View.GONE);
                                button.setVisibility(View.VISIBLE);

                                if (pollTimer != null)
                                {
                                    pollTimer.cancel();
                                    pollTimer.purge();
                                    pollTimer = null;
                                }
                                return;
                            }
                            else progressBar.setVisibility(View.GONE);
                        }
                        else progressBar.setVisibility(View.GONE);
                    }
                    catch (JSONException e)
                    {
                        progressBar.setVisibility(View.GONE);
                    }
                    // Reached after a failed response or bad JSON. The timer is stopped, but the
                    // field keeps the timer object.
                    button.setVisibility(View.VISIBLE);
                    if (pollTimer != null) pollTimer.cancel();
                }
                else
                {
                    // This branch handles a check cancelled by dismissal, after the summary's
                    // dismiss listener set the counter to 0.
                    progressBar.setVisibility(View.GONE);
                    button.setVisibility(View.VISIBLE);

                    if (pollTimer != null)
                    {
                        pollTimer.cancel();
                        pollTimer.purge();
                        pollTimer = null;
                    }
                }
            }

            @Override
            public void onError(String message)
            {
                // On a network error, either branch restores the button and stops the timer. Only
                // the dismissed branch also clears the field.
                if (elapsedSeconds != 0)
                {
                    progressBar.setVisibility(View.GONE);
                    button.setVisibility(View.VISIBLE);
                    if (pollTimer != null) pollTimer.cancel();
                }
                else
                {
                    progressBar.setVisibility(View.GONE);
                    button.setVisibility(View.VISIBLE);

                    if (pollTimer != null)
                    {
                        pollTimer.cancel();
                        pollTimer.purge();
                        pollTimer = null;
                    }
                }
            }
        });
    }

    /**
     * Makes sure the shared loading dialog exists and is showing, then posts. postOrder repeats
     * the same check, which by then finds the dialog already showing.
     */
    @SuppressLint("MissingPermission")
    private void postOrderWithLoading(Map<String, String> params)
    {
        if (loadingDialog == null)
            loadingDialog = new LoadingDialog.LoadingDialogBuilder(getContext()).setMessage(getContext().getString(R.string.processing)).setCancelable(false).build();
        if (!loadingDialog.isShowing()) loadingDialog.show();

        postOrder(params);
    }

    /**
     * Posts the order. A token broadcast received while waiting resends the same params with the
     * token added, and this receiver is only registered while it is null.
     */
    private void postOrder(Map<String, String> params)
    {
        // An empty phone is replaced with the account's user_phone preference. A missing key is
        // left alone.
        final String phoneNumber = params.get("phone");
        if (phoneNumber != null && phoneNumber.isEmpty()) params.put("phone", session.getUserPreferences().getString("user_phone", ""));

        if (loadingDialog == null)
            loadingDialog = new LoadingDialog.LoadingDialogBuilder(getContext()).setMessage(getContext().getString(R.string.processing)).setCancelable(false).build();
        if (!loadingDialog.isShowing()) loadingDialog.show();

        // Entered again from the receiver with tokenReceiver already set, so the receiver is
        // registered only once.
        if (tokenReceiver == null)
        {
            // a broadcast token re-sends the order; a broadcast without one cancels it
            tokenReceiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    if (intent.getStringExtra("token") != null)
                    {
                        params.put("token", intent.getStringExtra("token"));
                        postOrder(params);
                    }
                    else
                    {
                        // The receiver unregisters itself, so a later order call registers a new
                        // one.
                        activity.unregisterReceiver(tokenReceiver);
                        tokenReceiver = null;

                        loadingDialog.dismiss();
                    }
                }
            };

            final IntentFilter tokenFilter = new IntentFilter();
            tokenFilter.addAction("com.w38s.TOKEN_RECEIVER");
            // From API 33 the receiver is registered with the not-exported flag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) activity.registerReceiver(tokenReceiver, tokenFilter, Context.RECEIVER_NOT_EXPORTED);
            else activity.registerReceiver(tokenReceiver, tokenFilter);
        }

        // The nested success and status flags are both checked. The status-false and JSON-error
        // paths dismiss the loading dialog but leave the receiver registered.
        new ApiClient(activity).request(session.getUrl("order"), params, new ApiClient.ApiCallback()
        {
            @Override
            public void onSuccess(String response)
            {
                try
                {
                    JSONObject object = new JSONObject(response);
                    if (object.getBoolean("success"))
                    {
                        if (object.getBoolean("status"))
                        {
                            // The phone used for this order becomes the saved prefill for the next
                            // order.
                            session.getPreferences().edit().putString("last_phone", phone != null ? phone : "").apply();
                            activity.unregisterReceiver(tokenReceiver);
                            tokenReceiver = null;

                            object = object.getJSONObject("results");
                            final int id = object.getInt("id");

                            // The sheet closes before the next step. For inquiries, pollInquiry
                            // re-shows this same instance with the inquiry screen.
                            dismiss();

                            if (object.has("is_inquiry") && object.getBoolean("is_inquiry"))
                            {
                                // after 30 seconds the next inquiry check opens the transaction instead of polling again
                                inquiryReady = false;
                                new CountDownTimer(30 * 1000, 1000)
                                {
                                    @Override
                                    public void onTick(long millisUntilFinished) {}

                                    @Override
                                    public void onFinish() { inquiryReady = true; }
                                }.start();

                                inquiryView = null;
                                // The loading dialog stays up until pollInquiry's first call
                                // closes it. The server's progress_message, or an empty string, is
                                // shown on each render.
                                pollInquiry(object, object.has("progress_message") ? object.getString("progress_message") : "");
                            }
                            else
                            {
                                // Non-inquiry orders are finished here. A listener gets the new
                                // id; otherwise the details screen opens for it.
                                loadingDialog.dismiss();

                                if (orderListener == null)
                                {
                                    final Intent intent = new Intent(getContext(), TransactionDetailsActivity.class);
                                    intent.putExtra("id", id);
                                    getContext().startActivity(intent);

                                    activity.finish();
                                }
                                else
                                    orderListener.onTransactionCreated(id);
                            }
                        }
                        else
                        {
                            loadingDialog.dismiss();
                            showError(object.getString("message"));
                        }
                    }
                    else
                    {
                        loadingDialog.dismiss();
                        showError(object.getString("message"));
                    }
                }
                catch (JSONException e)
                {
                    loadingDialog.dismiss();
                    showError(e.getMessage());
                }
            }

            @Override
            public void onError(String message)
            {
                // On a network error the receiver is unregistered before the error is reported.
                activity.unregisterReceiver(tokenReceiver);
                tokenReceiver = null;

                loadingDialog.dismiss();
                showError(message);
            }
        });
    }

    /**
     * Lists every payment method. Disabled ones are greyed, show an icon and cannot be tapped.
     * Picking an enabled one sets paymentMethod to its code and updates the summary label.
     */
    private void showPaymentOptions(ArrayList<PaymentMethod> paymentMethods, TextView selectedPaymentName)
    {
        final View view = View.inflate(getContext(), R.layout.order_payment_dialog, null);

        final RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(new RecyclerView.Adapter<PaymentHolder>()
        {
            @Override
            public void onBindViewHolder(PaymentHolder holder, int position)
            {
                holder.divider.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
                holder.nameView.setText(paymentMethods.get(position).getLabel());

                // Disabled rows get no click listener, and the row itself is also disabled.
                if (paymentMethods.get(position).isDisabled())
                {
                    holder.nameView.setTextColor(holder.nameView.getContext().getResources().getColor(R.color.gray));
                    holder.iconView.setVisibility(View.VISIBLE);
                    holder.itemView.setEnabled(false);
                }
                else
                {
                    holder.nameView.setTextColor(holder.nameView.getContext().getResources().getColor(R.color.black));
                    holder.iconView.setVisibility(View.GONE);
                    holder.itemView.setOnClickListener(v ->
                    {
                        alertDialog.dismiss();

                        paymentMethod = paymentMethods.get(position).getCode();
                        selectedPaymentName.setText(paymentMethods.get(position).getLabel());
                    });
                }
            }

            @Override
            public PaymentHolder onCreateViewHolder(ViewGroup parent, int viewType)
            {
                final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.order_payment_list, parent,false);
                return new PaymentHolder(view);
            }

            @Override
            public int getItemCount()
            {
                return paymentMethods.size();
            }
        });

        final DialogBuilder dialogBuilder = new DialogBuilder(getContext());
        dialogBuilder.setCancelable(true);
        dialogBuilder.setView(view);
        alertDialog = dialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Asks the server for courier prices to the chosen address. This needs shippingAddress to be
     * set, and a non-null address is only used after a list row was tapped.
     */
    private void fetchShippingCosts()
    {
        final LoadingDialog progressDialog = new LoadingDialog.LoadingDialogBuilder(getContext()).setMessage(getContext().getString(R.string.processing)).setCancelable(false).build();
        progressDialog.show();

        final Map<String, String> params = session.getParams();
        params.put("requests[shipping_costs][voucher_id]", String.valueOf(productInfo.getVoucherId()));
        params.put("requests[shipping_costs][province_id]", String.valueOf(shippingAddress.getProvinceId()));
        params.put("requests[shipping_costs][city_id]", String.valueOf(shippingAddress.getCityId()));
        params.put("requests[shipping_costs][postal_code]", shippingAddress.getPostalCode());
        // A quantity of 0, meaning none chosen, is sent as 1, matching submitOrder.
        params.put("requests[shipping_costs][quantity]", quantity != 0 ? String.valueOf(quantity) : "1");

        // The progress dialog belongs to this request and closes on both outcomes before any
        // result or error is handled.
        new ApiClient(activity).request(session.getUrl("get"), params, new ApiClient.ApiCallback()
        {
            @Override
            public void onSuccess(String response)
            {
                progressDialog.dismiss();
                try
                {
                    JSONObject object = new JSONObject(response);
                    if (object.getBoolean("success"))
                    {
                        object = object.getJSONObject("shipping_costs");
                        if (object.getBoolean("success"))
                        {
                            showCourierOptions(object.getJSONArray("results"));
                        }
                        else showError(object.getString("message"));
                    }
                    else showError(object.getString("message"));

                }
                catch (JSONException e)
                {
                    showError(e.getMessage());
                }
            }

            @Override
            public void onError(String message)
            {
                progressDialog.dismiss();
                showError(message);
            }
        });
    }

    /**
     * Builds the order parameters from the collected state and posts them. A voucherId of 0 means
     * the product's own voucher, and a nonzero value comes from the inquiry's ppob_product.
     */
    private void submitOrder(int voucherId)
    {
        final Map<String, String> postMap = session.getParams();
        postMap.put("voucher_id", String.valueOf(voucherId != 0 ? voucherId : productInfo.getVoucherId()));
        postMap.put("id_plgn", customerId != null && !customerId.isEmpty() ? customerId : "");
        postMap.put("phone", phone != null ? phone : "");
        postMap.put("quantity", quantity != 0 ? String.valueOf(quantity) : "1");

        // For shipped orders the main phone is replaced by the address phone, and the full address
        // is added.
        if (shippingAddress != null)
        {
            postMap.put("phone", shippingAddress.getPhone());
            postMap.put("shipping[name]", shippingAddress.getName());
            postMap.put("shipping[phone]", shippingAddress.getPhone());
            postMap.put("shipping[province_id]", String.valueOf(shippingAddress.getProvinceId()));
            postMap.put("shipping[city_id]", String.valueOf(shippingAddress.getCityId()));
            postMap.put("shipping[postal_code]", shippingAddress.getPostalCode());
            postMap.put("shipping[address]", shippingAddress.getAddress());
        }

        if (selectedCourier != null) postMap.put("shipping[courier_id]", selectedCourier.getId());
        postMap.put("payment", paymentMethod != null ? paymentMethod : "");

        // Both branches end in postOrder with a loading dialog shown. The only difference is
        // whether postOrderWithLoading runs first, depending on location permission or an API
        // level below 23.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            postOrderWithLoading(postMap);
        else
            postOrder(postMap);
    }

    /**
     * Errors go to the listener when one is set, otherwise to an alert in this dialog's context.
     */
    private void showError(String message)
    {
        if (orderListener == null)
            AlertHelper.showAlert(getContext(), message, false);
        else
            orderListener.onErrorMessage(message);
    }

    /**
     * Closes this sheet and opens a new OrderDialog with the state collected so far. End icon,
     * presets and inquiry state are not copied, so the new instance starts without them.
     */
    private void reopenWithState()
    {
        if (super.isShowing()) super.dismiss();

        final OrderDialog dialog = new OrderDialog(activity);
        dialog.setQuantity(quantity);
        dialog.setProductInfo(productInfo);
        dialog.setCustomerId(customerId);
        dialog.setPhone(phone);
        dialog.setProductImage(productImage);
        dialog.setSelectedCourier(selectedCourier);
        dialog.setShippingAddress(shippingAddress);
        dialog.setOrderListener(orderListener);
        // The new instance's show() reruns the step selection with the updated fields.
        dialog.show();
    }

    private void onCloseClicked(View v) { super.dismiss(); }
    private void onDismissClicked(View v) { super.dismiss(); }
    private void onInquiryCloseClicked(View v) { dismiss(); }
    /**
     * Confirms an inquiry by ordering the ppob_product id as the voucher. If the id is missing,
     * the sheet closes and a toast shows the JSON error.
     */
    private void onInquiryCheckClicked(JSONObject ppobProduct, View v)
    {
        try { submitOrder(ppobProduct.getInt("id")); }
        catch (JSONException e)
        {
            dismiss();
            ToastHelper.makeToast(activity, e.getMessage(), Toast.LENGTH_SHORT, ToastHelper.DEFAULT_DURATION).show();
        }
    }
    private void onShippingCloseClicked(View v) { dismiss(); }
    /**
     * Both add-address buttons close the flow and open the address screen in add mode. The order
     * is not resumed from here.
     */
    private void onListAddAddressClicked(View v)
    {
        dismiss();
        activity.startActivity(new Intent(activity, ShippingAddressActivity.class).putExtra("add", true));
    }
    private void onEmptyAddAddressClicked(View v)
    {
        dismiss();
        activity.startActivity(new Intent(activity, ShippingAddressActivity.class).putExtra("add", true));
    }
    /**
     * Next-button version of the quantity Done handler, with the same range check.
     */
    private void onQuantityNextClicked(TextInputEditText quantityInput, TextInputLayout quantityLayout, String errorText, View v)
    {
        final Editable editable = quantityInput.getText();

        int quantity;
        if (editable == null || editable.length() == 0 || (quantity = Integer.parseInt(editable.toString())) < productInfo.getMinQuantity() || quantity > productInfo.getMaxQuantity())
        {
            quantityLayout.setError(errorText);
            quantityLayout.setErrorEnabled(true);
        }
        else
        {
            this.quantity = quantity;

            reopenWithState();
        }
    }
    private void onPaymentSelectClicked(ArrayList<PaymentMethod> paymentMethods, TextView selectedPaymentName, View v) { showPaymentOptions(paymentMethods, selectedPaymentName); }
    /**
     * Passes 0 so submitOrder uses the product's own voucher id.
     */
    private void onBuyClicked(View v) { submitOrder(0); }

    /**
     * Holds the divider, name, estimation and cost views of one courier row.
     */
    static class CourierHolder extends RecyclerView.ViewHolder
    {
        private final View divider;
        private final TextView nameView, estimationView, costView;

        CourierHolder(View view)
        {
            super(view);

            divider = view.findViewById(R.id.divider);
            nameView = view.findViewById(R.id.name);
            estimationView = view.findViewById(R.id.estimation);
            costView = view.findViewById(R.id.cost);
        }
    }

    /**
     * Holds one payment row's views, including the icon shown for disabled methods.
     */
    static class PaymentHolder extends RecyclerView.ViewHolder
    {
        private final View divider;
        private final TextView nameView;
        private final ImageView iconView;

        PaymentHolder(View view)
        {
            super(view);

            divider = view.findViewById(R.id.divider);
            nameView = view.findViewById(R.id.name);
            iconView = view.findViewById(R.id.icon);
        }
    }

    /**
     * Holds one address row's views, read from the same ids the summary uses for the address.
     */
    static class AddressHolder extends RecyclerView.ViewHolder
    {
        private final View divider;
        private final TextView nameView, phoneView, addressView;

        AddressHolder(View view)
        {
            super(view);

            divider = view.findViewById(R.id.divider);
            nameView = view.findViewById(R.id.shippingReceiver);
            phoneView = view.findViewById(R.id.shippingPhone);
            addressView = view.findViewById(R.id.shippingAddress);
        }
    }

    /**
     * Offers a list of items from a JSON config for an existing transaction and posts the picked
     * item's id. The host can check isLoadingVisible and call dismissLoading to stop a pending
     * submission.
     */
    public static class ProductChoiceDialog
    {
        private final Activity activity;
        private final int transactionId;
        /**
         * Expected keys: items, each with id, name, description and price; title; optional
         * message; button with order_negative, order_positive and show_list; and url, the endpoint
         * for the post.
         */
        private final JSONObject config;
        private BottomSheetDialog dialog;
        /**
         * Non-null only while a submission is pending. Callbacks return early once dismissLoading
         * has cleared it.
         */
        private LoadingDialog loadingDialog;

        public ProductChoiceDialog(Activity activity, int transactionId, JSONObject config)
        {
            this.activity = activity;
            this.transactionId = transactionId;
            this.config = config;
        }

        /**
         * Closing and clearing the dialog also cancels pending results and the five-second
         * resubmit, because those paths check for null first.
         */
        public void dismissLoading()
        {
            if (loadingDialog != null)
            {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
        }

        /**
         * Fills the adapter from config, sets the title, message and button texts, and shows the
         * sheet. Throws if a required key is missing, before anything is shown.
         */
        public ProductChoiceDialog buildAndShow() throws JSONException
        {
            final View view = View.inflate(activity, R.layout.product_choices_dialog, null);

            final RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
            final ChoiceAdapter choiceAdapter = new ChoiceAdapter();
            recyclerView.setLayoutManager(new LinearLayoutManager(activity));
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setAdapter(choiceAdapter);
            // Row taps go straight to selectItem, so tapping toggles the selection.
            choiceAdapter.setClickListener(choiceAdapter::selectItem);

            final JSONArray items = config.getJSONArray("items");
            for (int i=0; i<items.length(); i++)
            {
                final JSONObject itemObject = items.getJSONObject(i);

                ChoiceAdapter.ChoiceItem item = new ChoiceAdapter.ChoiceItem();
                item.setId(itemObject.getString("id"));
                item.setName(itemObject.getString("name"));
                item.setDescription(itemObject.getString("description"));
                item.setPrice(itemObject.getString("price"));

                choiceAdapter.addItem(item);
            }

            ((TextView)view.findViewById(R.id.title)).setText(config.getString("title"));
            // The message is optional. When present and non-empty it is rendered as HTML.
            if (config.has("message") && !config.getString("message").isEmpty())
            {
                final TextView messageView = view.findViewById(R.id.message);
                messageView.setText((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(config.getString("message"), Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(config.getString("message"))));
                messageView.setVisibility(View.VISIBLE);
            }

            final MaterialButton negativeButton = view.findViewById(R.id.sButton2);
            negativeButton.setText(config.getJSONObject("button").getString("order_negative"));

            final MaterialButton positiveButton = view.findViewById(R.id.sButton1);
            positiveButton.setText(config.getJSONObject("button").getString("order_positive"));

            dialog = new BottomSheetDialog(activity);
            dialog.setContentView(view);
            // Button listeners are attached only once the sheet is shown.
            dialog.setOnShowListener(d ->
            {
                final FrameLayout bottomSheet = ((BottomSheetDialog)d).findViewById(R.id.design_bottom_sheet);
                if (bottomSheet != null) BottomSheetBehavior.from(bottomSheet).setPeekHeight(view.getHeight());

                negativeButton.setOnClickListener(v -> dialog.dismiss());
                try
                {
                    // If url is missing, the positive button gets no listener and a toast shows
                    // the JSON error.
                    final String url = config.getString("url");

                    // Nothing is sent until an item is selected; otherwise a short toast is shown.
                    positiveButton.setOnClickListener(v ->
                    {
                        final ChoiceAdapter.ChoiceItem item = choiceAdapter.getSelectedItem();
                        if (item == null)
                            ToastHelper.makeToast(activity, "Silakan pilih item terlebih dahulu!", Toast.LENGTH_SHORT, ToastHelper.DEFAULT_DURATION).show();
                        else
                            submitChoice(url, item);
                    });
                }
                catch (JSONException e) { ToastHelper.makeToast(activity, e.getMessage(), Toast.LENGTH_SHORT, ToastHelper.DEFAULT_DURATION).show(); }
            });
            dialog.show();
            return this;
        }

        /**
         * Returns the config's show_list label, or a fixed fallback text when the key is missing.
         */
        public String getShowListText()
        {
            try { return config.getJSONObject("button").getString("show_list"); }
            catch (JSONException e) { return "TAMPILKAN DAFTAR"; }
        }

        public boolean isLoadingVisible()
        {
            return loadingDialog != null;
        }

        /**
         * Posts the transaction id and chosen item id to the config url while a loading dialog
         * shows. A success without any outcome field is resent after five seconds.
         */
        private void submitChoice(String url, ChoiceAdapter.ChoiceItem item)
        {
            // The loading dialog is created once and reused for the retries.
            if (loadingDialog == null)
                loadingDialog = new LoadingDialog.LoadingDialogBuilder(activity).setMessage(activity.getString(R.string.processing)).setCancelable(false).build();
            if (!loadingDialog.isShowing()) loadingDialog.show();

            final AppSession session = AppSession.getInstance(activity);

            final Map<String, String> params = session.getParams();
            params.put("transaction_id", String.valueOf(transactionId));
            params.put("id", item.getId());

            new ApiClient(activity).request(url, params, new ApiClient.ApiCallback()
            {
                @Override
                public void onSuccess(String response)
                {
                    try
                    {
                        JSONObject object = new JSONObject(response);
                        if (object.getBoolean("success"))
                        {
                            final String redirectUrl = object.has("redirect_url") ? object.getString("redirect_url") : "";
                            final JSONArray choiceMessage = object.has("message") ? object.getJSONArray("message") : null;
                            final int createdTransactionId = object.has("transaction_id") ? object.getInt("transaction_id") : 0;

                            // A null loading dialog means dismissLoading ran while the request was
                            // in flight, so the result is ignored.
                            if (loadingDialog == null) return;

                            // Outcomes are checked in order: a new transaction id opens its
                            // details, then a redirect URL, then a message pair. With none of
                            // them, the same request is scheduled again after 5000 ms.
                            if (createdTransactionId != 0)
                            {
                                loadingDialog.dismiss();
                                dialog.dismiss();

                                Intent intent = new Intent(activity, TransactionDetailsActivity.class);
                                intent.putExtra("id", createdTransactionId);
                                activity.startActivity(intent);
                            }
                            else if (!redirectUrl.isEmpty())
                            {
                                loadingDialog.dismiss();
                                dialog.dismiss();

                                session.openUrl(redirectUrl);
                            }
                            else if (choiceMessage != null)
                            {
                                loadingDialog.dismiss();
                                dialog.dismiss();

                                // The message array holds the text at index 0 and the toast
                                // duration at index 1.
                                ToastHelper.makeToast(activity, choiceMessage.getString(0), Toast.LENGTH_SHORT, choiceMessage.getInt(1)).show();
                            }
                            else
                                new Handler(Looper.getMainLooper()).postDelayed(() -> activity.runOnUiThread(() -> submitChoice(url, item)), 5000);
                        }
                        else
                        {
                            // Failures keep the choice sheet open and only close the loading
                            // dialog, so the user can try again.
                            if (loadingDialog == null) return;

                            loadingDialog.dismiss();
                            ToastHelper.makeToast(activity, object.getString("message"), Toast.LENGTH_SHORT, ToastHelper.DEFAULT_DURATION).show();
                        }
                    }
                    catch (JSONException e)
                    {
                        // Bad JSON is reported only if the submission was not already cancelled.
                        if (loadingDialog != null)
                        {
                            loadingDialog.dismiss();
                            ToastHelper.makeToast(activity, e.getMessage(), Toast.LENGTH_SHORT, ToastHelper.DEFAULT_DURATION).show();
                        }
                    }
                }

                @Override
                public void onError(String message)
                {
                    // Network errors after a cancellation are dropped silently.
                    if (loadingDialog == null) return;

                    loadingDialog.dismiss();
                    ToastHelper.makeToast(activity, message, Toast.LENGTH_SHORT, ToastHelper.DEFAULT_DURATION).show();
                }
            });
        }

        /**
         * Single-selection list of ChoiceItems. The selected flag lives on each item, and
         * rebinding a row redraws its highlight.
         */
        static class ChoiceAdapter extends RecyclerView.Adapter<ChoiceAdapter.ChoiceHolder>
        {
            ItemClickListener clickListener;
            ArrayList<ChoiceItem> items = new ArrayList<>();

            @Override
            public void onBindViewHolder(ChoiceHolder holder, int position)
            {
                final ChoiceItem item = items.get(position);

                holder.nameView.setText(item.getName());
                holder.priceView.setText(item.getPrice());

                // The same colour is reused for the card stroke, icon tint and divider, so
                // selected rows read as one accent.
                int strokeColor;
                final MaterialCardView cardView = (MaterialCardView)holder.itemView;
                // Selected cards also show the HTML description, or collapse the body when it is
                // empty.
                if (item.isSelected())
                {
                    strokeColor = Color.parseColor("#2196f3");
                    cardView.setStrokeColor(strokeColor);
                    cardView.setCardBackgroundColor(Color.parseColor("#c5e5ff"));

                    if (item.getDescription() != null && !item.getDescription().isEmpty())
                    {
                        holder.descriptionView.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(item.getDescription(), Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(item.getDescription()));
                        holder.bodyLayout.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        holder.descriptionView.setText("");
                        holder.bodyLayout.setVisibility(View.GONE);
                    }
                }
                else
                {
                    strokeColor = holder.itemView.getContext().getResources().getColor(R.color.gray);
                    cardView.setStrokeColor(strokeColor);
                    cardView.setCardBackgroundColor(Color.WHITE);
                    holder.descriptionView.setText("");
                    holder.bodyLayout.setVisibility(View.GONE);
                }
                holder.iconView.setImageTintList(ColorStateList.valueOf(strokeColor));
                holder.divider.setBackgroundColor(strokeColor);

                // The click reports the bound position. selectItem then decides whether this
                // toggles the item off or moves the selection.
                if (clickListener != null) holder.itemView.setOnClickListener(v -> clickListener.onItemClick(position));
            }

            @Override
            public ChoiceHolder onCreateViewHolder(ViewGroup parent, int viewType)
            {
                final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.product_choices_list_item, parent,false);
                return new ChoiceHolder(view);
            }

            @Override
            public int getItemCount()
            {
                return items.size();
            }

            /**
             * Each add notifies only the new last position.
             */
            public void addItem(ChoiceItem item)
            {
                items.add(item);
                notifyItemInserted(items.size() - 1);
            }

            public void setClickListener(ItemClickListener listener)
            {
                clickListener = listener;
            }

            /**
             * Clears every selected item, then selects position unless it was the one just
             * cleared. Example: with item 2 selected, tapping 2 leaves nothing selected, and
             * tapping 3 moves the selection to 3.
             */
            public void selectItem(int position)
            {
                // MAX_VALUE never equals a valid index, so with nothing selected any tapped
                // position gets selected.
                int currentPosition = Integer.MAX_VALUE;
                for (int i=0; i<items.size(); i++)
                {
                    final ChoiceItem item = items.get(i);

                    if (item.isSelected())
                    {
                        item.setSelected(false);
                        items.set(i, item);

                        notifyItemChanged(i);
                        currentPosition = i;
                    }
                }

                if (currentPosition != position)
                {
                    ChoiceItem item = items.get(position);
                    item.setSelected(true);
                    items.set(position, item);

                    notifyItemChanged(position);
                }
            }

            /**
             * Returns the first selected item, or null when nothing is selected; the positive
             * button tests for null.
             */
            public ChoiceItem getSelectedItem()
            {
                ChoiceItem item;

                for (int i=0; i<items.size(); i++)
                {
                    if ((item = items.get(i)).isSelected())
                    {
                        return item;
                    }
                }
                return null;
            }

            /**
             * Receives the adapter position of a tapped row.
             */
            interface ItemClickListener
            {
                void onItemClick(int position);
            }

            /**
             * Holds a choice card's views. The body layout wraps the description and is shown only
             * for the selected item.
             */
            static class ChoiceHolder extends RecyclerView.ViewHolder
            {
                private final ImageView iconView;
                private final View divider;
                private final TextView nameView, priceView, descriptionView;
                private final LinearLayout bodyLayout;

                ChoiceHolder(View view)
                {
                    super(view);

                    nameView = view.findViewById(R.id.name);
                    priceView = view.findViewById(R.id.price);
                    iconView = view.findViewById(R.id.icon);
                    bodyLayout = view.findViewById(R.id.body);
                    divider = view.findViewById(R.id.divider);
                    descriptionView = view.findViewById(R.id.description);
                }
            }

            /**
             * Plain holder for one config entry plus its selection flag. The price is kept as the
             * server's string.
             */
            static class ChoiceItem
            {
                private String id, name, description, price;
                private boolean selected;

                public void setDescription(String description)
                {
                    this.description = description;
                }

                public String getDescription()
                {
                    return description;
                }

                public void setId(String id)
                {
                    this.id = id;
                }

                public String getId()
                {
                    return id;
                }

                public void setName(String name)
                {
                    this.name = name;
                }

                public String getName()
                {
                    return name;
                }

                public void setPrice(String price)
                {
                    this.price = price;
                }

                public String getPrice()
                {
                    return price;
                }

                public void setSelected(boolean selected)
                {
                    this.selected = selected;
                }

                public boolean isSelected()
                {
                    return selected;
                }
            }
        }
    }
}
