/*
 * Shows a determinate progress bar with a title in a themed dialog. The constructor builds the
 * dialog, sets its cancel handling and inflates the layout, so callers only set the title, the
 * maximum and the progress, then show and dismiss. Touching outside does not close it, but the
 * back key cancels it, which dismisses it.
 */
package com.sylebex.customviews;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sylebex.eqx.R;

public class ProgressbarDialog {
    private Context context;
    private Dialog dialog;

    private ProgressBar bar;
    private TextView titleView;

    public ProgressbarDialog(Context context) {
        this.context = context;
        dialog = new Dialog(context, R.style.CustomProgressDialog);
        // The field initializer for onCancelListener runs before this constructor body, so the
        // listener is already set here.
        dialog.setOnCancelListener(onCancelListener);
        initDialog();
    }

    private void initDialog() {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.nft_dialog_progress, null);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(false);

        bar = (ProgressBar)dialog.findViewById(R.id.dialog_progressbar);
        // Starts at 0 against the ProgressBar default maximum of 100 until setMaxProgress changes
        // it.
        bar.setIndeterminate(false);
        bar.setProgress(0);
        titleView = (TextView)dialog.findViewById(R.id.dialog_progressbar_title);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setProgress(int progressValue) {
        bar.setProgress(progressValue);
    }

    /**
     * Progress is measured against this value; with max 200, setProgress(50) fills a quarter of
     * the bar.
     */
    public void setMaxProgress(int max) {
        bar.setMax(max);
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    /**
     * Runs when the back key cancels the dialog and dismisses it through the interface it is
     * given.
     */
    DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            dialog.dismiss();
        }
    };
}
