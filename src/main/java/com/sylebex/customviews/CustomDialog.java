/*
 * Wraps a themed, non-cancelable Android dialog that has a title and two text buttons. The
 * constructor builds the dialog and looks up its views at once, so any setter can be called before
 * show. Callers pick which view to recolor or hide with the integer codes declared below, and wire
 * each button with a click listener. Closing is left to the caller through dismiss or hide.
 */
package com.sylebex.customviews;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sylebex.eqx.R;

public class CustomDialog {
    private Context context;
    private Dialog dialog;

    private LinearLayout buttonContainer;
    private TextView titleView;
    private TextView cancelBtn;
    private TextView okBtn;

    /**
     * Selector codes for setTextColor and showChildView; DIALOG_TITLE only has an effect in
     * setTextColor.
     */
    public static final int DIALOG_TITLE = 0;
    public static final int BUTTON_POSITIVE = 1;
    public static final int BUTTON_NEGATIVE = 2;

    private int themeResId;

    /**
     * Uses the library's default dialog style.
     */
    public CustomDialog(Context context) {
        this(context, R.style.SylebexCustomDialog);
    }
    public CustomDialog(Context context, int themeResId) {
        this.context = context;
        this.themeResId = themeResId;

        initDialog();
    }

    /**
     * The view lookups depend on the inflated layout holding these ids; a missing id leaves that
     * field null, and the matching setter then throws.
     */
    private void initDialog() {
        dialog = new Dialog(context, themeResId);
        dialog.setContentView(R.layout.nft_dialog_custom);

        buttonContainer = (LinearLayout) dialog.findViewById(R.id.nft_dlg_custom_button_container);
        titleView = (TextView) dialog.findViewById(R.id.nft_dlg_custom_title);
        cancelBtn = (TextView) dialog.findViewById(R.id.nft_dlg_custom_cancel);
        okBtn = (TextView) dialog.findViewById(R.id.nft_dlg_custom_ok);

        // With both flags off, neither the back key nor a touch outside closes the dialog, so a
        // button listener must call dismiss or hide.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Any code other than the three constants is ignored without error.
     */
    public void setTextColor(int button, int color) {
        switch (button) {
            case DIALOG_TITLE:
                titleView.setTextColor(color);
                break;
            case BUTTON_POSITIVE:
                okBtn.setTextColor(color);
                break;
            case BUTTON_NEGATIVE:
                cancelBtn.setTextColor(color);
                break;
        }
    }

    /**
     * Hidden views use GONE, so they leave no gap in the button row; for example
     * showChildView(BUTTON_NEGATIVE, false) leaves only the OK button. DIALOG_TITLE and unknown
     * codes do nothing here.
     */
    public void showChildView(int view, boolean isShow) {
        int show = isShow ? View.VISIBLE : View.GONE;
        switch (view) {
            case BUTTON_POSITIVE:
                okBtn.setVisibility(show);
                break;
            case BUTTON_NEGATIVE:
                cancelBtn.setVisibility(show);
                break;
        }
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setTitle(int titleResId) {
        titleView.setText(titleResId);
    }

    public void setTitle(String title, int color) {
        titleView.setText(title);
        titleView.setTextColor(color);
    }

    public void setTitle(int titleResId, int color) {
        titleView.setText(titleResId);
        titleView.setTextColor(color);
    }

    /**
     * The listener replaces any earlier one, and clicking does not close the dialog on its own.
     */
    public void setPositiveButton(String text, View.OnClickListener onClickListener) {
        okBtn.setText(text);
        okBtn.setOnClickListener(onClickListener);
    }

    public void setNegativeButton(String text, View.OnClickListener onClickListener) {
        cancelBtn.setText(text);
        cancelBtn.setOnClickListener(onClickListener);
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    /**
     * Unlike dismiss, hide keeps the dialog set up, so show can bring it back with its current
     * state.
     */
    public void hide() {
        dialog.hide();
    }
}
