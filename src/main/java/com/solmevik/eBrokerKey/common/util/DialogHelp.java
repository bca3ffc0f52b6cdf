/*
 * Builds alert dialogs without showing them: a message whose confirm button only closes it, or a
 * prompt whose confirm button runs the given listener and whose cancel button only closes it.
 * Callers call show() themselves.
 */
package com.solmevik.eBrokerKey.common.util;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.solmevik.eBrokerKey.R;

public class DialogHelp {
    public static AlertDialog.Builder getMessageDialog(Context context, String message) {
        return new AlertDialog.Builder(context).setMessage(message)
                .setPositiveButton(R.string.bn_confirm, null);
    }

    public static AlertDialog.Builder getConfirmDialog(Context context, String message, DialogInterface.OnClickListener onOkClickListener) {
        return new AlertDialog.Builder(context).setMessage(message)
                .setPositiveButton(R.string.bn_confirm, onOkClickListener)
                .setNegativeButton(R.string.cancel, null);
    }
}
