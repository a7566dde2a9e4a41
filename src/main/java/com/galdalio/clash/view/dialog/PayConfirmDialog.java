/*
 * Shows a centered confirmation box with cancel and finish buttons and passes each tap to the
 * ActivityLinkListener registered through setOnDialogClickListener. The constructor loads the
 * layout; showDialog styles the window, shows it, and then wires up the buttons.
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

public class PayConfirmDialog extends Dialog {

    public PayConfirmDialog(Context context) {
        super(context);
        // Loading the layout here is what lets showDialog find both buttons by id later.
        setContentView(R.layout.pay_confirm_layout);
        // Taps outside do not close the dialog, but the back key still can, because cancelable is
        // left at its default.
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

        TextView cancelTV = findViewById(R.id.tv_pay_cancle);
        TextView finishTV = findViewById(R.id.tv_pay_finish);
        // Each handler reads the listener field when it is clicked, so the listener may be set
        // before or after this call. Neither button dismisses the dialog; with no listener set,
        // taps do nothing and the dialog stays open.
        cancelTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (activityLinkListener != null) {
                    activityLinkListener.onCancelClickListener();
                }
            }
        });
        finishTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (activityLinkListener != null) {
                    activityLinkListener.onFinishClickListener();
                }
            }
        });
    }


    private ActivityLinkListener activityLinkListener;

    public interface ActivityLinkListener{
        void onCancelClickListener();
        void onFinishClickListener();
    }

    public void setOnDialogClickListener(ActivityLinkListener activityLinkListener){
        this.activityLinkListener = activityLinkListener;
    }
}
