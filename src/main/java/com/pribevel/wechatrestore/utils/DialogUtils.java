/*
 * Offers static helpers that build and show loading, alert, confirm and text-input dialogs.
 * Loading dialogs are tracked in one shared stack, so hideLoading dismisses the most recently
 * shown one. Each loading dialog also removes itself from the stack when it is dismissed by any
 * route. The confirm overloads all lead into one builder that cannot be cancelled and adds a
 * cancel button only when its text is non-empty.
 */
package com.pribevel.wechatrestore.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.pribevel.wechatrestore.R;

import java.util.Stack;

public class DialogUtils {

    /**
     * Holds open loading dialogs across calls in last-in, first-out order.
     */
    private static Stack<AlertDialog> loadingStacks = new Stack<>();

    public static void showLoading(Context context, String title, String tip,
                                   boolean cancelable) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setTitle(title);
        dialog.setMessage(tip);
        dialog.setCancelable(cancelable);
        // Removing the dialog on dismiss keeps the stack from holding dialogs closed by back press
        // or by other code. Without it, a later hideLoading could pop an already closed dialog and
        // leave a visible one open.
        dialog.setOnDismissListener(dlg -> loadingStacks.remove(dialog));
        loadingStacks.push(dialog);
        dialog.show();
    }

    public static void showLoading(Context context, boolean cancelable) {
        showLoading(context, "提示", "正在加载数据,请稍候...", cancelable);
    }

    /**
     * Does nothing when no loading dialog is open. The pop happens before dismiss, so the dismiss
     * listener's remove then finds nothing left to remove.
     */
    public static void hideLoading() {
        if (!loadingStacks.isEmpty()) {
            AlertDialog dialog = loadingStacks.pop();
            dialog.dismiss();
        }
    }

    /**
     * Shows a cancelable dialog with an empty title and a single button that only dismisses it.
     */
    public static void showAlert(Context context, String message) {
        new AlertDialog.Builder(context)
                .setTitle("")
                .setMessage(message)
                .setNegativeButton("知道了", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setCancelable(true).show();
    }

    /**
     * Uses a default title and the default OK and cancel texts, with no cancel listener.
     */
    public static void showConfirm(Context context, String message,
                                   DialogInterface.OnClickListener okClickListener) {
        showConfirm(context, "提示", message, okClickListener);
    }

    public static void showConfirm(Context context, String title, String message,
                                   DialogInterface.OnClickListener okClickListener) {
        showConfirm(context, title, message, okClickListener, null);
    }

    public static void showConfirm(Context context, String title, String message,
                                   DialogInterface.OnClickListener okClickListener, DialogInterface.OnClickListener cancelClickListener) {
        showConfirm(context, title, message, "确定", okClickListener, "取消", cancelClickListener);
    }

    public static void showConfirm(Context context, String title, String message, String okText,
                                   DialogInterface.OnClickListener okClickListener, String cancelText,
                                   DialogInterface.OnClickListener cancelClickListener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        // Back press and outside taps do not close it, so one of the buttons must be used.
        builder.setCancelable(false);
        builder.setPositiveButton(okText, okClickListener);
        // A null or empty cancel text leaves only the OK button.
        if (!TextUtils.isEmpty(cancelText)) {
            if (cancelClickListener == null) {
                // Without a caller listener, cancel just dismisses the dialog.
                builder.setNegativeButton(cancelText, (dlg, which) ->
                {
                    dlg.dismiss();
                });
            } else {
                builder.setNegativeButton(cancelText, cancelClickListener);
            }
        }

        builder.show();
    }

    /**
     * The EditText is looked up by the tvTitle id inside dlg_edit_text and prefilled with
     * defaultText. The text is trimmed before it reaches okListener, so "  a b " is delivered as
     * "a b".
     */
    public static void showEditTextDialog(Context context, String title, String defaultText, String okText,
                                          EditTextDialogListener okListener) {
        View rootView = LayoutInflater.from(context).inflate(R.layout.dlg_edit_text, null, false);
        EditText etText = rootView.findViewById(R.id.tvTitle);
        etText.setText(defaultText);

        new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(rootView)
                .setNegativeButton("取消", (dlg, which) -> {
                    dlg.dismiss();
                }).setPositiveButton("确定", (dlg, which)->{
                    okListener.onOkClick(dlg, etText.getText().toString().trim());
                }).show();

    }

    /**
     * Receives the dialog and the trimmed text when the positive button is pressed.
     */
    public interface EditTextDialogListener {
        void onOkClick(DialogInterface dialog, String text);
    }
}
