/*
 * Shows a centered image dialog that picks its picture from three bundled drawables by a day
 * count, and reports close and recharge taps through OnDialogClickListener. The constructor calls
 * initDialog before viewInit, so the views exist when they are looked up.
 */
package com.galdalio.clash.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatButton;

import com.galdalio.clash.R;

public class EndTimeViewDialog extends Dialog {

    private OnDialogClickListener onDialogClickListener;

    public EndTimeViewDialog(final Context mContext, int day) {
        super(mContext);

        initDialog();

        viewInit(mContext, day);

    }

    public void initDialog() {
        setContentView(R.layout.endtime_dialog_view_layout);
        // Touches outside the dialog dismiss it without calling onCancelClickListener.
        setCanceledOnTouchOutside(true);

        Window window = getWindow();
        window.setWindowAnimations(R.style.style_dialog);
        window.setBackgroundDrawableResource(R.color.colorTransparent);
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.gravity = Gravity.CENTER;
        window.setAttributes(attributes);
    }

    private void viewInit(Context context, int day) {
        ImageView ivActivityImg = findViewById(R.id.ivActivityImg);
        // Only day 1, 2 or 3 sets an image. Zero, negative values or values above 3 leave whatever
        // image the layout itself declares.
        if(day ==1){
            ivActivityImg.setImageResource(R.drawable.endtimeversionone);
        }else if(day ==2){
            ivActivityImg.setImageResource(R.drawable.endtimeversiontwo);
        }else if(day ==3){
            ivActivityImg.setImageResource(R.drawable.endtimeversionthree);
        }


        ImageView icActivityClose = findViewById(R.id.icActivityClose);
        AppCompatButton abRecharge = findViewById(R.id.abRecharge);

        // The handlers only forward to the listener, which is read at tap time, and none of them
        // dismisses the dialog.
        icActivityClose.setOnClickListener(v -> {
            if (onDialogClickListener != null) {
                onDialogClickListener.onCancelClickListener();
            }
        });

        // Tapping the picture and tapping the button both report onRechargeClickListener, so the
        // callback cannot tell which one was used.
        ivActivityImg.setOnClickListener(v -> {
            if (onDialogClickListener != null) {
                onDialogClickListener.onRechargeClickListener();
            }
        });
        abRecharge.setOnClickListener(v -> {
            if (onDialogClickListener != null) {
                onDialogClickListener.onRechargeClickListener();
            }
        });

    }

    public void setOnDialogClickListener(OnDialogClickListener onDialogClickListener) {
        this.onDialogClickListener = onDialogClickListener;
    }

    public interface OnDialogClickListener {
        void onCancelClickListener();

        void onRechargeClickListener();

    }
}
