/*
 * Writes one receipt for the fragment's selected transaction to the connected printer socket, on
 * its own thread, as byte writes interleaved with printer control codes. The top line comes from
 * the dialog header or the session display name. The title and body rows come from the fetched
 * receipt JSON when present, or from the transaction fields otherwise. The printed fee is the
 * transaction fee plus any extra fee typed in the dialog, and that extra is saved as the new
 * default. Any IO, JSON or number failure stops the writing and is reported on the UI thread,
 * where the printer is restarted.
 */
package app.sendmoney.history;

import android.widget.Toast;

import com.google.android.material.textfield.TextInputEditText;
import com.signaltronik.R;

import java.io.IOException;
import java.io.OutputStream;

import util.BluetoothPrinter;
import util.ToastHelper;

import org.json.JSONArray;
import org.json.JSONException;

class PrintTask extends Thread {
    final PrintDialogShowListener dialogListener;
    final String header;
    final TextInputEditText feeInput;
    final String footer;

    PrintTask(PrintDialogShowListener listener, String header, TextInputEditText feeInput,
              String footer) {
        this.dialogListener = listener;
        this.header = header;
        this.feeInput = feeInput;
        this.footer = footer;
    }

    /**
     * Drops the current connection, releases the printer and starts it again, so the next print
     * goes through a new connection; the toast shows the exception message.
     */
    private void reportPrintError(Exception e) {
        this.dialogListener.fragment.bluetoothPrinter.disconnect();
        this.dialogListener.fragment.bluetoothPrinter.release();
        this.dialogListener.fragment.bluetoothPrinter.start();

        ToastHelper.make(this.dialogListener.fragment.activity, e.getMessage(), Toast.LENGTH_SHORT, ToastHelper.TYPE_ERROR).show();
    }

    public void run() {
        try {
            // The socket is read from the fragment once, at the start; it was non-null when this
            // task was created.
            OutputStream outputStream = this.dialogListener.fragment.printerSocket.getOutputStream();
            // A leading newline and a reset put the printer into its default mode before any
            // styled text. Strings become bytes in the platform default charset.
            outputStream.write("\n".getBytes());
            outputStream.write(BluetoothPrinter.PrinterCodes.RESET);
            outputStream.write(BluetoothPrinter.PrinterCodes.TEXT_BOLD);

            // An empty header, which is what a blank dialog field produces, prints the display
            // name in upper case instead.
            if (this.header.isEmpty()) {
                outputStream.write(this.dialogListener.fragment.session.getDisplayName().toUpperCase().getBytes());
            } else {
                outputStream.write(this.header.getBytes());
            }

            outputStream.write("\n".getBytes());
            outputStream.write(BluetoothPrinter.PrinterCodes.TEXT_BOLD);
            // The date line is bold, and normal text is restored right after it.
            outputStream.write(this.dialogListener.fragment.selectedTransaction.getDate().getBytes());
            outputStream.write(BluetoothPrinter.PrinterCodes.TEXT_NORMAL);
            outputStream.write("\n\n".getBytes());
            // The title is centred and large. Normal text and a reset follow before the body rows.
            outputStream.write(BluetoothPrinter.PrinterCodes.ALIGN_CENTER);
            outputStream.write(BluetoothPrinter.PrinterCodes.TEXT_LARGE);

            // receiptJson holds the server's receipt layout when one was fetched; without it, a
            // fixed title is printed.
            if (this.dialogListener.fragment.receiptJson != null) {
                outputStream.write(this.dialogListener.fragment.receiptJson.getString("header").getBytes());
            } else {
                outputStream.write("BUKTI KIRIM UANG".getBytes());
            }

            outputStream.write(BluetoothPrinter.PrinterCodes.TEXT_NORMAL);
            outputStream.write("\n\n".getBytes());
            outputStream.write(BluetoothPrinter.PrinterCodes.RESET);
            // The fee used in the body is the transaction fee plus the extra fee from the dialog;
            // for example, a fee of 6500 with 2.500 typed gives 9000.
            long fee;

            // A blank fee field prints the transaction fee alone and leaves the saved extra fee
            // unchanged.
            if (this.feeInput.getText() == null || this.feeInput.getText().toString().isEmpty()) {
                fee = this.dialogListener.fragment.selectedTransaction.getFee();
            } else {
                // Every non-digit is stripped before parsing, so the watcher's grouping dots do
                // not matter: 2.500 becomes 2500. A field with no digits, or with more than a long
                // holds, throws NumberFormatException and ends the print.
                long extraFee = Long.parseLong(this.feeInput.getText().toString().
                        replaceAll("[^\\d]", ""));
                fee = this.dialogListener.fragment.selectedTransaction.
                        getFee() + extraFee;

                // The extra fee is saved rather than the sum, so the next dialog starts with it.
                this.dialogListener.fragment.session.getPreferences().edit().
                        putLong("send_money_fee", extraFee).apply();
            }
            // With receipt JSON, each body entry is a two-string array of label and value. It is
            // written as a padded label, a separator and a wrapped value, ending with a newline.
            if (this.dialogListener.fragment.receiptJson != null) {
                JSONArray body = this.dialogListener.fragment.receiptJson.getJSONArray("body");

                for (int i = 0; i < body.length(); i++) {
                    outputStream.write(this.dialogListener.fragment.
                            formatReceiptLabel(body.getJSONArray(i).getString(0)).getBytes());
                    outputStream.write(" : ".getBytes());

                    // Three placeholder values are filled from the transaction and the computed
                    // fee. With an amount of 100000 and a fee of 9000, the total row shows 109000
                    // formatted; any other value is printed as given.
                    switch (body.getJSONArray(i).getString(1)) {
                        case "{AMOUNT}":
                            outputStream.write(this.dialogListener.fragment.wrapReceiptText(this.
                                    dialogListener.fragment.session.formatCurrency(this.dialogListener.
                                            fragment.selectedTransaction.getAmount())).getBytes());
                            break;
                        case "{FEE}":
                            outputStream.write(this.dialogListener.fragment.wrapReceiptText(this.
                                    dialogListener.fragment.session.formatCurrency(fee)).getBytes());
                            break;
                        case "{TOTAL_AMOUNT}":
                            outputStream.write(this.dialogListener.fragment.wrapReceiptText(this.
                                    dialogListener.fragment.session.formatCurrency(this.
                                            dialogListener.fragment.selectedTransaction.getAmount() + fee)).getBytes());
                            break;
                        default:
                            outputStream.write(this.dialogListener.fragment.wrapReceiptText(body.getJSONArray(i)
                                    .getString(1)).getBytes());
                            break;
                    }
                    outputStream.write("\n".getBytes());
                }
            } else {
                // Without receipt JSON, the body falls back to fixed rows built from the
                // transaction: id, bank, account number, account name, amount, fee and total.
                outputStream.write(this.dialogListener.fragment.formatReceiptLabel(dialogListener.fragment
                        .getString(R.string.id)).getBytes());
                outputStream.write(" : ".getBytes());
                outputStream.write(this.dialogListener.fragment.wrapReceiptText(String.valueOf(this.
                        dialogListener.fragment.selectedTransaction.getId())).getBytes());
                outputStream.write("\n".getBytes());
                outputStream.write(this.dialogListener.fragment.formatReceiptLabel(this.dialogListener.
                        fragment.getString(R.string.destination_bank)).getBytes());
                outputStream.write(" : ".getBytes());
                outputStream.write(this.dialogListener.fragment.wrapReceiptText(this.dialogListener.fragment.
                        selectedTransaction.getBankName()).getBytes());
                outputStream.write("\n".getBytes());
                outputStream.write(this.dialogListener.fragment.formatReceiptLabel("No. Rekening").getBytes());
                outputStream.write(" : ".getBytes());
                outputStream.write(this.dialogListener.fragment.wrapReceiptText(this.dialogListener
                        .fragment.selectedTransaction.getAccountNumber()).getBytes());
                outputStream.write("\n".getBytes());
                outputStream.write(this.dialogListener.fragment.formatReceiptLabel(this.dialogListener
                        .fragment.getString(R.string.account_name2)).getBytes());
                outputStream.write(" : ".getBytes());
                outputStream.write(this.dialogListener.fragment.wrapReceiptText(this.dialogListener
                        .fragment.selectedTransaction.getAccountName()).getBytes());
                outputStream.write("\n".getBytes());
                outputStream.write(this.dialogListener.fragment.formatReceiptLabel("Jumlah TRF").getBytes());
                outputStream.write(" : ".getBytes());
                outputStream.write(this.dialogListener.fragment.wrapReceiptText(this.dialogListener.fragment
                        .selectedTransaction.getAmountStr().replace(" ", "")).getBytes());
                outputStream.write("\n".getBytes());
                outputStream.write(this.dialogListener.fragment.formatReceiptLabel(this.dialogListener.
                        fragment.getString(R.string.fee_service)).getBytes());
                outputStream.write(" : ".getBytes());
                outputStream.write(this.dialogListener.fragment.wrapReceiptText(this.dialogListener.fragment.
                        session.formatCurrency(fee)).getBytes());
                outputStream.write("\n".getBytes());
                outputStream.write(this.dialogListener.fragment.formatReceiptLabel("Total Biaya").getBytes());
                outputStream.write(" : ".getBytes());
                // The total uses the same fee as the fee row, so the printed rows add up.
                outputStream.write(this.dialogListener.fragment.wrapReceiptText(this.dialogListener.fragment.
                        session.formatCurrency(this.dialogListener.fragment.selectedTransaction.getAmount() + fee)).getBytes());
                outputStream.write("\n".getBytes());
            }
            outputStream.write("\n".getBytes());
            outputStream.write(BluetoothPrinter.PrinterCodes.ALIGN_CENTER);

            // The dialog footer is printed only when one was entered, bold and centred, above the
            // receipt's own footer.
            if (!this.footer.isEmpty()) {
                outputStream.write(BluetoothPrinter.PrinterCodes.TEXT_BOLD);
                outputStream.write(this.footer.getBytes());
                outputStream.write(BluetoothPrinter.PrinterCodes.TEXT_NORMAL);
                outputStream.write("\n\n".getBytes());
            }

            outputStream.write(BluetoothPrinter.PrinterCodes.ALIGN_CENTER);
            outputStream.write(BluetoothPrinter.PrinterCodes.TEXT_BOLD);

            // The closing footer comes from the receipt JSON when present, otherwise from a string
            // resource.
            if (this.dialogListener.fragment.receiptJson != null) {
                outputStream.write(this.dialogListener.fragment.receiptJson.getString("footer").getBytes());
            } else {
                outputStream.write(this.dialogListener.fragment.getString(R.string.print_footer).getBytes());
            }
            outputStream.write("\n\n".getBytes());
            outputStream.write(BluetoothPrinter.PrinterCodes.ALIGN_CENTER);
            // A short dashed line and blank lines end the receipt, and the final reset returns the
            // printer to its default mode.
            outputStream.write("-----".getBytes());
            outputStream.write("\n\n".getBytes());
            outputStream.write(BluetoothPrinter.PrinterCodes.RESET);
        } catch (IOException | JSONException | NumberFormatException ex) {
            // IO, JSON and fee-number failures are reported on the UI thread, because the toast
            // and the printer reset touch views and callbacks there.
            this.dialogListener.fragment.activity.runOnUiThread((() -> this.reportPrintError(ex)));
        }
    }
}
