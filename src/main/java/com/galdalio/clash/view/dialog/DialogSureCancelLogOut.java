/*
 * Asks the user to confirm or decline, with a checkbox that must be ticked before the confirm
 * button takes effect. The constructor loads the layout, and showDialog styles the window, shows
 * it and wires both buttons to report through ActivityLinkListener.
 */
package com.galdalio.clash.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.galdalio.clash.R;
import com.galdalio.clash.view.RxToast;

public class DialogSureCancelLogOut extends Dialog {
    private ActivityLinkListener activityLinkListener;

    public DialogSureCancelLogOut(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        setContentView(R.layout.dialog_log_out_false);
        // Touches outside the dialog are ignored, so only the buttons, code or the back key close
        // it.
        setCanceledOnTouchOutside(false);
    }


    /**
     * The context argument is used only to read the toast text.
     */
    public void showDialog(Context context) {
        Window window = getWindow();
        window.setWindowAnimations(R.style.style_dialog);
        window.setBackgroundDrawableResource(R.color.colorTransparent);
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.gravity = Gravity.CENTER;
        window.setAttributes(attributes);

        show();

        CheckBox cbXhe = findViewById(R.id.cbXhe);
        TextView tv_cancel = findViewById(R.id.tv_cancel);
        TextView tv_sure = findViewById(R.id.tv_sure);

        // Cancel reports onDisagreeClickListener whatever the state of the checkbox.
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activityLinkListener != null) {
                    activityLinkListener.onDisagreeClickListener();
                }
            }
        });

        tv_sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener, neither the callback nor the toast happens. With one, an
                // unticked box shows a toast instead of calling onAgreeClickListener.
                if (activityLinkListener != null) {
                    if (cbXhe.isChecked()) {
                        activityLinkListener.onAgreeClickListener();
                    }else{

                        RxToast.info(context.getString(R.string.checkStr));
                    }
                }
            }
        });
    }

    public void setOnDialogClickListener(ActivityLinkListener activityLinkListener) {
        this.activityLinkListener = activityLinkListener;
    }


    public interface ActivityLinkListener {
        void onDisagreeClickListener();

        void onAgreeClickListener();
    }
}
