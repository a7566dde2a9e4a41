/*
 * Shows a centered consent dialog for the privacy policy and the user agreement. The two document
 * links open AgreementAndPrivacyActivity directly. The agree and disagree buttons only report to
 * the listener registered through setOnDialogClickListener. The constructor must run first, so
 * that showDialog can find the views after the dialog is shown.
 */
package com.galdalio.clash.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.galdalio.clash.R;
import com.galdalio.clash.act.AgreementAndPrivacyActivity;

public class SplashDialog extends Dialog {
    public SplashDialog(Context context) {
        super(context);
        setContentView(R.layout.splash_dialog_layout);
        // Tapping outside does not dismiss it, but the back key still can, because cancelable
        // stays at its default.
        setCanceledOnTouchOutside(false);
    }


    public void showDialog(Context context) {
        Window window = getWindow();
        window.setWindowAnimations(R.style.style_dialog);
        window.setBackgroundDrawableResource(R.color.colorTransparent);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.gravity = Gravity.CENTER;//设置中间
        window.setAttributes(layoutParams);
        show();

        TextView yszcTV = findViewById(R.id.tvYszc);//隐私政策
        TextView yhxyTV = findViewById(R.id.tvYHYy);//用户协议
        TextView cancelTV = findViewById(R.id.tv_pay_cancle);//不同意
        TextView finishTV = findViewById(R.id.tv_pay_finish);//同意
        yszcTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The Context passed to showDialog starts the activity, not the dialog's own
                // context. The activity receives "privacy_agreement" under the key "agreement",
                // and the dialog stays open beneath it.
                Intent intent = new Intent(context, AgreementAndPrivacyActivity.class);
                intent.putExtra("agreement","privacy_agreement");
                context.startActivity(intent);
            }
        });

        yhxyTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, AgreementAndPrivacyActivity.class);
                // This follows the same route as the privacy link and differs only in the extra's
                // value.
                intent.putExtra("agreement","user_agreement");
                context.startActivity(intent);
            }
        });

        // Neither button dismisses the dialog; closing it is left to the listener. If no listener
        // is set, taps are ignored.
        cancelTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (activityLinkListener != null) {
                    activityLinkListener.onDisagreeClickListener();
                }
            }
        });
        finishTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (activityLinkListener != null) {
                    activityLinkListener.onAgreeClickListener();
                }
            }
        });
    }


    private ActivityLinkListener activityLinkListener;

    public interface ActivityLinkListener{
        void onDisagreeClickListener();
        void onAgreeClickListener();
    }

    public void setOnDialogClickListener(ActivityLinkListener activityLinkListener){
        this.activityLinkListener = activityLinkListener;
    }
}
