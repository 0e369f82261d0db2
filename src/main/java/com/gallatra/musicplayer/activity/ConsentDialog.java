/*
 * Builds a full-screen consent dialog entirely in code, with no layout resource: a transparent
 * root holds a centered white rounded card with a title, the agreement text and a row of two
 * buttons. onCreate assembles the views, converting dp sizes through dip2px, then makes the window
 * transparent and full size. Each button dismisses the dialog and then reports the choice to the
 * DialogListener given through setListener, which has to be set before either button is tapped.
 * Back presses and touches do not cancel the dialog, so the user leaves it through the buttons.
 */
package com.gallatra.musicplayer.activity;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ConsentDialog extends Dialog {


    /**
     * Kept from the constructor and used in onCreate to create every view and to read the display
     * density.
     */
    private final Context context;
    /**
     * Package-private and empty until setListener is called; both button handlers call it right
     * after dismiss().
     */
    DialogListener listener;

    public ConsentDialog(@NonNull Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Multiplies by screen density and rounds to nearest by adding 0.5 before the int cast
     * truncates; at density 2.0, 10dp gives 20.5 and then 20 px, and at density 1.5, 35dp gives
     * 53.0 and then 53 px.
     */
    public int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RelativeLayout root = new RelativeLayout(context);
        root.setBackgroundColor(Color.TRANSPARENT);
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable cardBackground = new GradientDrawable();
        cardBackground.setColor(Color.WHITE);
        cardBackground.setCornerRadius(dip2px(context, 10));
        card.setBackgroundDrawable(cardBackground);
        // The card is full width minus 35dp on each side and only as tall as its contents,
        // centered in the full-screen root so it floats mid-screen.
        RelativeLayout.LayoutParams cardParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        cardParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        cardParams.leftMargin = dip2px(context, 35);
        cardParams.rightMargin = dip2px(context, 35);
        root.addView(card, cardParams);
        TextView title = new TextView(context);//title
        // The title and message are fixed Chinese strings asking the user to read and accept the
        // user agreement and privacy policy.
        title.setText("用户协议和隐私政策");
        title.setTextSize(16);
        // This padding is in raw pixels, not passed through dip2px like the margins.
        title.setPadding(0, 10, 0, 10);
        title.setTextColor(Color.BLACK);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setGravity(Gravity.CENTER);
        title.setBackgroundColor(Color.WHITE);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        titleParams.gravity = Gravity.CENTER;
        titleParams.topMargin = dip2px(context, 15);
        titleParams.bottomMargin = dip2px(context, 15);

        card.addView(title, titleParams);
        TextView text = new TextView(context);
        text.setText("请您务必审慎阅读，并充分理解\"用户协议\"和\"隐私政策\"各条款，包括但不限于：未来为您提供及时通讯、内容分享等服务，我们需要您的手机设备信息、操作日志等个人信息。您可阅读《用户协议》和《隐私政策》了解详细信息。如您同意，请点击\"同意\"开始接受我们的服务。");

        text.setTextSize(16);
        text.setPadding(0, 10, 0, 10);
        text.setTextColor(Color.BLACK);
        text.setGravity(Gravity.LEFT);
        text.setBackgroundColor(Color.WHITE);
        LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        messageParams.leftMargin = dip2px(context, 15);
        messageParams.rightMargin = dip2px(context, 15);
        card.addView(text, messageParams);


        LinearLayout buttonRow = new LinearLayout(context);
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);
        buttonRow.setBackgroundColor(Color.WHITE);
        // The row is fixed at 40dp tall, while each button inside it is 35dp tall.
        LinearLayout.LayoutParams buttonRowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dip2px(context, 40));
        buttonRowParams.bottomMargin = dip2px(context, 30);
        buttonRowParams.topMargin = dip2px(context, 25);
        buttonRowParams.leftMargin = dip2px(context, 15);
        buttonRowParams.rightMargin = dip2px(context, 15);
        card.addView(buttonRow, buttonRowParams);

        final Button exitButton = new Button(context);
        // 退出按钮
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissing before the callback means the listener runs with the dialog already
                // closing, so it can move on to other screens.
                dismiss();
                listener.onExit();
            }
        });
        exitButton.setText("退出");
        exitButton.setTextSize(12);
        exitButton.setGravity(Gravity.CENTER);
        exitButton.setTextColor(Color.WHITE);
        GradientDrawable buttonBackground = new GradientDrawable();
        buttonBackground.setColor(Color.rgb(23, 203, 160));
        buttonBackground.setCornerRadius(dip2px(context, 20));
        exitButton.setBackgroundDrawable(buttonBackground);
        // Width 0 with weight 1 on both buttons splits the row evenly, and the two inner 25dp
        // margins leave 50dp between them.
        LinearLayout.LayoutParams exitParams = new LinearLayout.LayoutParams(0, dip2px(context, 35));

        exitParams.weight = 1;
        exitParams.rightMargin = dip2px(context, 25);
        buttonRow.addView(exitButton, exitParams);

        final Button agreeButton = new Button(context);
        // 同意按钮
        agreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                listener.onAgree();
            }
        });
        agreeButton.setText("同意");
        agreeButton.setTextSize(12);
        agreeButton.setGravity(Gravity.CENTER);
        agreeButton.setTextColor(Color.WHITE);
        GradientDrawable agreeBackground = new GradientDrawable();
        agreeBackground.setColor(Color.rgb(23, 203, 160));
        agreeBackground.setCornerRadius(dip2px(context, 20));
        // Both buttons share buttonBackground, so agreeBackground is set up but never shown.
        agreeButton.setBackgroundDrawable(buttonBackground);
        LinearLayout.LayoutParams agreeParams = new LinearLayout.LayoutParams(0, dip2px(context, 35));
        agreeParams.weight = 1;
        agreeParams.leftMargin = dip2px(context, 25);
        buttonRow.addView(agreeButton, agreeParams);

        setContentView(root);
        setCanceledOnTouchOutside(true);
        // setCancelable(false) runs after setCanceledOnTouchOutside(true), and Dialog checks the
        // cancelable flag before closing on a touch, so neither the back key nor a touch cancels
        // the dialog.
        setCancelable(false);
        // The transparent window background and full-screen size remove the default dialog frame,
        // so only the rounded card shows.
        getWindow().setBackgroundDrawable(new ColorDrawable(this.getContext().getResources().getColor(android.R.color.transparent)));
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    }

    /**
     * Call this before the dialog is shown, because the button handlers call the listener without
     * a null check.
     */
    public void setListener(DialogListener listener) {
        this.listener = listener;
    }

    /**
     * Callbacks for the two buttons; each one fires once per tap, after dismiss().
     */
    interface DialogListener {
        void onExit();
        void onAgree();
    }

}
