/*
 * Shows a centered image dialog with a picture Glide loads from a URL, a close icon and a recharge
 * button, reporting taps through OnDialogClickListener. All setup happens in the constructor:
 * initDialog must set the content view before viewInit looks up the views.
 */
package com.galdalio.clash.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatButton;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.galdalio.clash.R;

public class ActivityViewDialog extends Dialog {

    private OnDialogClickListener onDialogClickListener;

    public ActivityViewDialog(final Context mContext, String imageUrl) {
        super(mContext);

        initDialog();

        viewInit(mContext, imageUrl);

    }

    public void initDialog() {
        setContentView(R.layout.activity_dialog_view_layout);
        // Touches outside the dialog dismiss it without calling onCancelClickListener.
        setCanceledOnTouchOutside(true);

        Window window = getWindow();
        window.setWindowAnimations(R.style.style_dialog);
        window.setBackgroundDrawableResource(R.color.colorTransparent);
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.gravity = Gravity.CENTER;
        window.setAttributes(attributes);
    }

    private void viewInit(Context context, String imageUrl) {
        ImageView ivActivityImg = findViewById(R.id.ivActivityImg);
        // DATA caching keeps the fetched source bytes on disk, not the resized result.
        Glide.with(context)
                .load(imageUrl)
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .into(ivActivityImg);

        ImageView icActivityClose = findViewById(R.id.icActivityClose);
        AppCompatButton abRecharge = findViewById(R.id.abRecharge);

        // Both handlers only forward to the listener, which is checked at tap time. Dismissing the
        // dialog is left to the callback.
        icActivityClose.setOnClickListener(v -> {
            if (onDialogClickListener != null) {
                onDialogClickListener.onCancelClickListener();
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
