/*
 * Shows an image loaded from the network and lets the user save it to the device gallery. Glide
 * puts the image into ivLossPrevention with a placeholder, and tapping save launches saveImage.
 * saveImage creates a media store row on the IO dispatcher and reads the bitmap from the view on
 * the main thread. It then writes the bitmap as a PNG, deletes the row on failure and reports the
 * result with toasts.
 */
package com.galdalio.clash.act

import android.content.ContentValues
import android.graphics.Bitmap
import android.os.Bundle
import android.provider.MediaStore
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.graphics.drawable.toBitmap
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.galdalio.clash.R
import com.galdalio.clash.base.BaseActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LossPreventionActivity : BaseActivity() {
    private lateinit var aiBack: AppCompatImageView
    private lateinit var tvSave: TextView
    /**
     * saveImage reads this view, so the saved bitmap is whatever drawable shows at tap time. That
     * includes the placeholder if loading has not finished.
     */
    lateinit var ivLossPrevention:ImageView
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_activity_losspre)
        initView()
    }

    private fun initView() {
        aiBack = findViewById(R.id.aiBack)
        aiBack.setOnClickListener { finish() }
        
        tvSave = findViewById(R.id.tv_save)
        ivLossPrevention = findViewById(R.id.iv_gif)
        tvSave.setOnClickListener { 
            // Because this runs in lifecycleScope, the save is cancelled at its next suspension
            // point if the activity is destroyed.
            lifecycleScope.launch { 
                saveImage()
            }
        }
        
        Glide.with(this).load("https://cdn.example/fds/fds_image.jpg")
            .placeholder(R.drawable.spinner200px200px)
            .fitCenter()
            .into(ivLossPrevention)
        
    }
    
    // Writes the displayed image into the media store as a PNG
    suspend fun saveImage() {
        withContext(Dispatchers.IO){
            // The empty ContentValues gives the row no name or MIME type. A null uri means the
            // insert failed.
            val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues())
            if (uri == null) {
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@LossPreventionActivity,"存储失败,请使用屏幕截屏功能保存",Toast.LENGTH_SHORT).show()
                    Toast.makeText(
                        this@LossPreventionActivity,
                        this@LossPreventionActivity.resources.getString(R.string.SaveFileError),
                        Toast.LENGTH_SHORT
                    ).show()
                }
                return@withContext null
            
            }
            // If no stream opens, the inserted row is deleted and no message appears. use closes
            // the stream even when compress throws.
            contentResolver.openOutputStream(uri)?.use {
                // The drawable belongs to a View, so it is read on the main thread. toBitmap
                // returns a BitmapDrawable's own bitmap or draws any other drawable into a new
                // one.
                val bitmap = withContext(Dispatchers.Main) { ivLossPrevention.drawable.toBitmap() }
                // PNG is lossless, so the quality value 90 does not change the output.
                if (bitmap.compress(Bitmap.CompressFormat.PNG, 90, it)) {
                    // MainScope is not tied to this activity, so the toast is still posted if the
                    // screen has closed.
                    MainScope().launch {
                        Toast.makeText(this@LossPreventionActivity, "保存成功", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    contentResolver.delete(uri, null, null)
                    MainScope().launch {
                        Toast.makeText(
                            this@LossPreventionActivity,
                            this@LossPreventionActivity.resources.getString(R.string.SaveFileError),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            } ?: contentResolver.delete(uri, null, null)
        }
    }
}
