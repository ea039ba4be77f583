/*
 * Reads one payment option from JSON. The server's "id" becomes the code and "name" becomes the
 * label, and getString throws JSONException when either key is missing. A method counts as enabled
 * unless the JSON says otherwise.
 */
package models;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/** A way to pay for an order (the server's "payments" answer): its code, label and availability. */
public class PaymentMethod implements Serializable {
    private String code = "";
    private String label = "";
    private boolean enabled = true;

    public static PaymentMethod fromJson(JSONObject json) throws JSONException {
        PaymentMethod method = new PaymentMethod();
        method.code = json.getString("id");
        method.label = json.getString("name");
        // optBoolean falls back to true when "enabled" is missing or cannot be read as a boolean.
        method.enabled = json.optBoolean("enabled", true);
        return method;
    }

    public String getCode() {
        return code;
    }

    public String getLabel() {
        return label;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isDisabled() {
        return !isEnabled();
    }
}
