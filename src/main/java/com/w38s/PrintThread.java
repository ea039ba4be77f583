/*
 * Sends one receipt to the open Bluetooth socket on a background thread, since socket writes can
 * block. The receipt is a blank line, the receipt body with the header, the optional footer framed
 * by printer codes, a dashed rule and the finishing code. An IOException ends the write, and its
 * handling is passed to the UI thread.
 */
package com.w38s;

import android.widget.Toast;

import java.io.IOException;
import java.io.OutputStream;

import util.BluetoothPrinter.PrinterCodes;
import util.ToastHelper;

class PrintThread extends Thread
{
	final DialogShowListener dialogListener;
	final String header;
	final String footer;

	PrintThread(final DialogShowListener dialogListener, final String header, final String footer) 
	{
		this.dialogListener = dialogListener;
		this.header = header;
		this.footer = footer;
	}

	/**
	 * Runs on the UI thread: it drops the printer connection and its chosen device, resets the
	 * printer, then shows the exception message in an error toast.
	 */
	private void showPrintError(IOException e) 
	{
		dialogListener.transactionActivity.printer.disconnect();
        dialogListener.transactionActivity.printer.clearDevice();
        dialogListener.transactionActivity.printer.reset();
		ToastHelper.makeText(dialogListener.transactionActivity.hostContext, e.getMessage(), Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
	}
	
	@Override
	public void run()
	{
		try {
			OutputStream outputStream = dialogListener.transactionActivity.printSocket.getOutputStream();
			outputStream.write("\n".getBytes());
            dialogListener.transactionActivity.writeReceiptBytes(outputStream, header);
			outputStream.write("\n\n".getBytes());
			outputStream.write(PrinterCodes.SECTION_START);
			// An empty footer leaves out the whole footer block, including its codes and trailing
			// blank lines.
			if(!footer.isEmpty()) {
				outputStream.write(PrinterCodes.FOOTER_START);
				outputStream.write(footer.getBytes());
				outputStream.write(PrinterCodes.FOOTER_END);
				outputStream.write("\n\n".getBytes());
			}
			outputStream.write(PrinterCodes.SECTION_START);
			outputStream.write("-----".getBytes());
			outputStream.write("\n\n".getBytes());
			outputStream.write(PrinterCodes.FINISH);
		} catch(IOException e) {
			dialogListener.transactionActivity.runOnUiThread(() -> showPrintError(e));
		}

	}

}
