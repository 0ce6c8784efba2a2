package org.telmerel.verify.id;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The progress dialog JsonWebService shows while a server call runs.
 */
public class CustomProgressDialog extends ProgressDialog {

    public CustomProgressDialog(Context context) {
        super(context);
        setMessage("Please wait...");
    }
}
