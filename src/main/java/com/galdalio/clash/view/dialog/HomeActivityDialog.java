/*
 * Shows a dialog holding an image carousel built from BannerImgBean items, reporting image taps by
 * position and the close icon through OnHADialogClickListener. The constructor only stores the
 * context and the list. The views, window layout and adapter are created in onCreate, which Dialog
 * runs when the dialog is first shown, so the list must be ready by then.
 */
package com.galdalio.clash.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.galdalio.clash.R;
import com.galdalio.clash.entity.BannerImgBean;
import com.youth.banner.Banner;
import com.youth.banner.adapter.BannerImageAdapter;
import com.youth.banner.holder.BannerImageHolder;
import com.youth.banner.indicator.RoundLinesIndicator;
import com.youth.banner.util.BannerUtils;

import java.util.List;

public class HomeActivityDialog extends Dialog {

    private final Context context;
    /**
     * Package-private and read only in onCreate, so replacing it after the first show has no
     * effect on the carousel.
     */
    List<BannerImgBean> bannerImgBeans;

    private OnHADialogClickListener onDialogClickListener;

    public HomeActivityDialog(Context mContext, List<BannerImgBean> bannerImgBeans) {
        super(mContext);
        this.context = mContext;
        this.bannerImgBeans = bannerImgBeans;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_activity_dialog_view_layout);
        Window window = getWindow();
        window.setWindowAnimations(R.style.style_dialog);
        window.setBackgroundDrawableResource(R.color.colorTransparent);
        WindowManager.LayoutParams lp = window.getAttributes();
        // Only the width and gravity change here; the height keeps the window's existing setting.
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.gravity = Gravity.CENTER;
        window.setAttributes(lp);

        Banner bannerHome = findViewById(R.id.Home_banner);
        BannerImageAdapter<BannerImgBean> bannerImgBeanBannerAdapter = new BannerImageAdapter<BannerImgBean>(bannerImgBeans) {
            @Override
            public void onBindView(BannerImageHolder holder, BannerImgBean data, final int position, int size) {
                holder.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // Each image loads from data.content with corners rounded to 30 pixels, and the
                // loading_page drawable shows as a thumbnail until the full image arrives.
                // FIT_CENTER keeps the whole picture visible.
                Glide.with(holder.itemView)
                        .load(data.content)
                        .thumbnail(Glide.with(holder.itemView).load(R.drawable.loading_page))
                        .apply(RequestOptions.bitmapTransform(new RoundedCorners(30)))
                        .into(holder.imageView);
                holder.imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (onDialogClickListener != null){
                            // The index passed is the position the adapter receives in onBindView
                            // for this item.
                            onDialogClickListener.onClickImgType(position);
                        }
                    }
                });
            }
        };


        bannerHome.setAdapter(bannerImgBeanBannerAdapter).setIndicator(new RoundLinesIndicator(context));
        // Sets the selected indicator line to 15 dp, converted to pixels.
        bannerHome.setIndicatorSelectedWidth(BannerUtils.dp2px(15f));

        findViewById(R.id.icActivityClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close only notifies the listener, and dismissing the dialog is up to the
                // callback.
                if (onDialogClickListener != null) {
                    onDialogClickListener.onCancelClickListener();
                }
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public void setOnDialogClickListener(OnHADialogClickListener onDialogClickListener) {
        this.onDialogClickListener = onDialogClickListener;
    }

    public interface OnHADialogClickListener {
        void onCancelClickListener();
        void onRechargeClickListener();
        void onClickImgType(int position);

    }
}
