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

/**
 * Agreement dialog built fully in code with no layout file; the caller must set a listener before
 * a button is tapped, as both buttons call it without a null check.
 */
public class HhDialog extends Dialog {


    private final Context context;
    DialogListener listener;

    public HhDialog(@NonNull Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Rounds to the nearest pixel: 10dp at density 2.75 gives 27.5 + 0.5, truncated to 28.
     */
    public int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The transparent outer layout fills the window and centers the white card, so the margins
        // set below frame the card on both sides.
        RelativeLayout rl = new RelativeLayout(context);
        rl.setBackgroundColor(Color.TRANSPARENT);
        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable localGradientDrawable = new GradientDrawable();
        localGradientDrawable.setColor(Color.WHITE);
        // Corner radius is converted from dp so the rounding looks the same on every screen
        // density.
        localGradientDrawable.setCornerRadius(dip2px(context, 10));
        ll.setBackgroundDrawable(localGradientDrawable);
        RelativeLayout.LayoutParams rll = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rll.addRule(RelativeLayout.CENTER_IN_PARENT);
        rll.leftMargin = dip2px(context, 35);
        rll.rightMargin = dip2px(context, 35);
        rl.addView(ll, rll);
        TextView title = new TextView(context);//title
        title.setText("用户协议和隐私政策");
        title.setTextSize(16);
        // Padding here is in raw pixels, unlike the dp margins around it.
        title.setPadding(0, 10, 0, 10);
        title.setTextColor(Color.BLACK);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setGravity(Gravity.CENTER);
        title.setBackgroundColor(Color.WHITE);
        LinearLayout.LayoutParams tly = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tly.gravity = Gravity.CENTER;
        tly.topMargin = dip2px(context, 15);
        tly.bottomMargin = dip2px(context, 15);

        ll.addView(title, tly);
        TextView text = new TextView(context);
        text.setText("请您务必审慎阅读，并充分理解\"用户协议\"和\"隐私政策\"各条款，包括但不限于：未来为您提供及时通讯、内容分享等服务，我们需要您的手机设备信息、操作日志等个人信息。您可阅读《用户协议》和《隐私政策》了解详细信息。如您同意，请点击\"同意\"开始接受我们的服务。");

        text.setTextSize(16);
        text.setPadding(0, 10, 0, 10);
        text.setTextColor(Color.BLACK);
        text.setGravity(Gravity.LEFT);
        text.setBackgroundColor(Color.WHITE);
        LinearLayout.LayoutParams tly3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tly3.leftMargin = dip2px(context, 15);
        tly3.rightMargin = dip2px(context, 15);
        ll.addView(text, tly3);


        // Button row: fixed 40dp height, with each button 35dp high and sharing the width equally
        // through weight 1 and zero width.
        LinearLayout view = new LinearLayout(context);
        view.setOrientation(LinearLayout.HORIZONTAL);
        view.setBackgroundColor(Color.WHITE);
        LinearLayout.LayoutParams tly20 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dip2px(context, 40));
        tly20.bottomMargin = dip2px(context, 30);
        tly20.topMargin = dip2px(context, 25);
        tly20.leftMargin = dip2px(context, 15);
        tly20.rightMargin = dip2px(context, 15);
        ll.addView(view, tly20);

        final Button button = new Button(context);
        // 退出按钮
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is dismissed before the listener runs, so the listener may open
                // another screen or close the activity.
                dismiss();
                listener.onExit();
            }
        });
        button.setText("退出");
        button.setTextSize(12);
        button.setGravity(Gravity.CENTER);
        button.setTextColor(Color.WHITE);
        GradientDrawable sd = new GradientDrawable();
        sd.setColor(Color.rgb(23, 203, 160));
        sd.setCornerRadius(dip2px(context, 20));
        button.setBackgroundDrawable(sd);
        LinearLayout.LayoutParams tly4 = new LinearLayout.LayoutParams(0, dip2px(context, 35));

        tly4.weight = 1;
        tly4.rightMargin = dip2px(context, 25);
        view.addView(button, tly4);

        final Button button2 = new Button(context);
        // 同意按钮
        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                listener.onAgree();
            }
        });
        button2.setText("同意");
        button2.setTextSize(12);
        button2.setGravity(Gravity.CENTER);
        button2.setTextColor(Color.WHITE);
        GradientDrawable sd2 = new GradientDrawable();
        sd2.setColor(Color.rgb(23, 203, 160));
        sd2.setCornerRadius(dip2px(context, 20));
        // Both buttons share the sd drawable, so sd2 is set up but never shown.
        button2.setBackgroundDrawable(sd);
        LinearLayout.LayoutParams tly5 = new LinearLayout.LayoutParams(0, dip2px(context, 35));
        tly5.weight = 1;
        tly5.leftMargin = dip2px(context, 25);
        view.addView(button2, tly5);

        setContentView(rl);
        // With setCancelable(false), the back key cannot close the dialog, but a touch outside the
        // card still can, and that path calls neither listener method.
        setCanceledOnTouchOutside(true);
        setCancelable(false);
        getWindow().setBackgroundDrawable(new ColorDrawable(this.getContext().getResources().getColor(android.R.color.transparent)));
        // The window fills the screen so the transparent outer layout can center the card.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    }

    public void setListener(DialogListener listener) {
        this.listener = listener;
    }

    interface DialogListener {
        void onExit();
        void onAgree();
    }

}
