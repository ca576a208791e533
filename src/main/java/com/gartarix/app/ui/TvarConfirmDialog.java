package com.gartarix.app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.gartarix.app.R;

/**
 * Two-button confirmation in the app's own style; each button closes the dialog before running
 * its action.
 */
public final class TvarConfirmDialog {
    private TvarConfirmDialog() {
    }

    /**
     * Back does not close it, so the user has to pick a button. focusPositive picks which button
     * has focus first.
     */
    public static void show(Activity activity,
                            String title,
                            String message,
                            String negativeText,
                            String positiveText,
                            Runnable onNegative,
                            Runnable onPositive,
                            boolean focusPositive) {
        Dialog dialog = create(activity, R.layout.dialog_tvar_confirm);
        dialog.setCancelable(false);

        ((TextView) dialog.findViewById(R.id.dialogTitle)).setText(title);
        ((TextView) dialog.findViewById(R.id.dialogMessage)).setText(message);
        Button cancel = dialog.findViewById(R.id.dialogCancel);
        Button ok = dialog.findViewById(R.id.dialogOk);
        cancel.setText(negativeText);
        ok.setText(positiveText);
        cancel.setOnClickListener(v -> close(dialog, onNegative));
        ok.setOnClickListener(v -> close(dialog, onPositive));

        dialog.show();
        // Posted so the request runs once the dialog window is attached and laid out.
        View first = focusPositive ? ok : cancel;
        first.post(first::requestFocus);
    }

    /**
     * A title-less dialog on the given layout, whose own background draws the frame.
     */
    public static Dialog create(Activity activity, int layout) {
        Dialog dialog = new Dialog(activity);
        // Must come before setContentView, since a window feature cannot be requested once content
        // is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        Window window = dialog.getWindow();
        if (window != null) window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    /**
     * A null action only closes the dialog.
     */
    private static void close(Dialog dialog, Runnable action) {
        dialog.dismiss();
        if (action != null) action.run();
    }
}
