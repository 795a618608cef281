/* Stand-in for the app's base library (com.basecore): a plain dialog with a title, a message and two buttons. */
package com.basecore.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.basecore.util.core.ScreenUtil;

public class NiftyDialogBuilder extends Dialog {
    private final TextView titleView;
    private final TextView messageView;
    private final Button button1;
    private final Button button2;

    protected NiftyDialogBuilder(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int pad = ScreenUtil.dip2px(16);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        root.setMinimumWidth(ScreenUtil.dip2px(280));

        titleView = new TextView(context);
        titleView.setBackgroundColor(Color.parseColor("#333333"));
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(18);
        titleView.setPadding(pad, pad / 2, pad, pad / 2);
        titleView.setVisibility(View.GONE);
        root.addView(titleView);

        messageView = new TextView(context);
        messageView.setTextColor(Color.parseColor("#333333"));
        messageView.setPadding(pad, pad, pad, pad);
        root.addView(messageView);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.CENTER);
        button1 = addButton(context, buttons);
        button2 = addButton(context, buttons);
        root.addView(buttons);
        setContentView(root);
    }

    private static Button addButton(Context context, LinearLayout parent) {
        Button button = new Button(context);
        button.setVisibility(View.GONE);
        parent.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        return button;
    }

    /** A new dialog on each call. */
    public static NiftyDialogBuilder getInstance(Context context) {
        return new NiftyDialogBuilder(context);
    }

    /** The title bar is hidden when the title is null. */
    public NiftyDialogBuilder withTitle(CharSequence title) {
        titleView.setText(title);
        titleView.setVisibility(title == null ? View.GONE : View.VISIBLE);
        return this;
    }

    public NiftyDialogBuilder withTitleColor(String color) {
        titleView.setTextColor(Color.parseColor(color));
        return this;
    }

    public NiftyDialogBuilder withMessage(CharSequence message) {
        messageView.setText(message);
        return this;
    }

    /** The message text size, in sp. */
    public NiftyDialogBuilder withTextSize(float size) {
        messageView.setTextSize(size);
        return this;
    }

    public NiftyDialogBuilder isCancelableOnTouchOutside(boolean cancelable) {
        setCanceledOnTouchOutside(cancelable);
        return this;
    }

    public NiftyDialogBuilder isCancelable(boolean cancelable) {
        setCancelable(cancelable);
        return this;
    }

    /** Accepted for the effect, which is not animated here. */
    public NiftyDialogBuilder withDuration(int duration) {
        return this;
    }

    /** Accepted; the dialog simply appears. */
    public NiftyDialogBuilder withEffect(Effectstype type) {
        return this;
    }

    public NiftyDialogBuilder withButton1Text(CharSequence text) {
        button1.setText(text);
        button1.setVisibility(View.VISIBLE);
        return this;
    }

    public NiftyDialogBuilder withButton2Text(CharSequence text) {
        button2.setText(text);
        button2.setVisibility(View.VISIBLE);
        return this;
    }

    public NiftyDialogBuilder setButton1Click(View.OnClickListener listener) {
        button1.setOnClickListener(listener);
        return this;
    }

    public NiftyDialogBuilder setButton2Click(View.OnClickListener listener) {
        button2.setOnClickListener(listener);
        return this;
    }
}
