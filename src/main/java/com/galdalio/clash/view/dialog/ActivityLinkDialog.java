/*
 * Builds a centered, full-width dialog that shows one Activity_ record and reports button taps
 * through ActivityLinkListener. The constructor inflates the layout once. showDialog then styles
 * the window, shows it, fills the text views and rebinds both buttons according to activityType.
 * The listener is read at click time, so it may be set before or after showDialog, and no button
 * dismisses the dialog on its own.
 */
package com.galdalio.clash.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.galdalio.clash.R;
import com.galdalio.clash.net.http.entity.Activity_;

public class ActivityLinkDialog extends Dialog {
    /**
     * Set through setOnDialogClickListener. While it is null, taps do nothing.
     */
    private ActivityLinkListener activityLinkListener;

    public ActivityLinkDialog(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        setContentView(R.layout.act_dialog_layout);
        // Touches outside the dialog do not close it, so only code, such as a listener callback,
        // or the back key can end it.
        setCanceledOnTouchOutside(false);
    }


    public void showDialog(Activity_ act_, String command, int activityType) {
        Window window = getWindow();
        window.setWindowAnimations(R.style.style_dialog);
        window.setBackgroundDrawableResource(R.color.colorTransparent);
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.gravity = Gravity.CENTER;
        attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
        attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(attributes);

        show();

        TextView tv_pay_finish = findViewById(R.id.tv_pay_finish);
        TextView act_dia_title = findViewById(R.id.act_dia_title);
        TextView tv_act_info = findViewById(R.id.tv_act_info);
        TextView tv_act_tz = findViewById(R.id.tv_act_tz);
        TextView tv_act_com = findViewById(R.id.tv_act_com);
        TextView tv_pay_cancle = findViewById(R.id.tv_pay_cancle);

        // Type 1 fills in the redirect link and command lines, and the finish button hands the
        // shown record to onFinishClickListener.
        if (activityType == 1) {

            tv_act_tz.setText(getContext().getString(R.string.JumpLink) + act_.getRedirectLink());
            tv_act_com.setText(getContext().getString(R.string.command) + command + getContext().getString(R.string.copySend));
            tv_act_info.setText(act_.getContent());
            act_dia_title.setText(act_.getTitle());

            tv_pay_finish.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (activityLinkListener != null) {
                        activityLinkListener.onFinishClickListener(act_);
                    }
                }
            });

            tv_pay_cancle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (activityLinkListener != null) {
                        activityLinkListener.onCancelClickListener();
                    }
                }
            });
        } else {
            // Any other type hides the link and command lines. Nothing later makes them visible
            // again, so reusing this instance for type 1 keeps them hidden.
            tv_act_info.setText(act_.getContent());
            act_dia_title.setText(act_.getTitle());
            tv_act_tz.setVisibility(View.GONE);
            tv_act_com.setVisibility(View.GONE);
            // Only an exact match on this title gives the recharge label and callback; every other
            // title gets the binding ones. A null title throws here.
            if (act_.getTitle().equals("新人首充活动")){
                tv_pay_finish.setText(getContext().getString(R.string.GORecharge));
                tv_pay_finish.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (activityLinkListener != null) {
                            activityLinkListener.onGORechargeClickListener();
                        }
                    }
                });
            }else{
                tv_pay_finish.setText(getContext().getString(R.string.binding));
                tv_pay_finish.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (activityLinkListener != null) {
                            activityLinkListener.onBingClickListener();
                        }
                    }
                });
            }


            tv_pay_cancle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (activityLinkListener != null) {
                        activityLinkListener.onCancelClickListener();
                    }
                }
            });
        }


    }

    public void setOnDialogClickListener(ActivityLinkListener activityLinkListener) {
        this.activityLinkListener = activityLinkListener;
    }


    /**
     * Each callback matches a button: finish for type 1, binding or recharge for other types
     * depending on the title, and cancel for both.
     */
    public interface ActivityLinkListener {
        void onFinishClickListener(Activity_ act_);
        void onBingClickListener();
        void onCancelClickListener();
        void onGORechargeClickListener();
    }
}
