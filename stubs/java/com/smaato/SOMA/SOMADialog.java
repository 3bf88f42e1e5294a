/*
 * Stand-in for Smaato's SOMA profile dialog (an ad service that is not rebuilt here): a plain
 * dialog saying there are no ads or profile here.
 */
package com.smaato.SOMA;

import android.app.AlertDialog;
import android.content.Context;

public class SOMADialog extends AlertDialog {
	public SOMADialog(Context context) {
		super(context);
		setMessage("No ads or profile here.");
	}
}
