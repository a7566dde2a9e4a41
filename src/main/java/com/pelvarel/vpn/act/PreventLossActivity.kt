/*
 * Shows a screen with a back button, an image that Glide loads from a fixed address, and a save
 * button that copies the displayed image into the shared image collection. Tapping save starts
 * saveImage, which does its storage work on the IO dispatcher and posts toasts back to the main
 * thread. The image view is the state the two paths share: saving reads whatever drawable Glide
 * has placed in it by then.
 */
package com.pelvarel.vpn.act

import android.content.ContentValues
import android.graphics.Bitmap
import android.os.Bundle
import android.provider.MediaStore
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.graphics.drawable.toBitmap
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.pelvarel.vpn.R
import com.galdalio.clash.base.BaseActivity
import com.galdalio.clash.util.Utils
import com.galdalio.clash.util.Utils.setLayoutMargins
import android.widget.TextView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PreventLossActivity : BaseActivity() {

    private lateinit var IVBack: AppCompatImageView
    private lateinit var ivGif: AppCompatImageView
    private lateinit var tvSave: TextView
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.prevent_loss_layout)
        // initView must run first, because initData loads into ivGif, a lateinit field that only
        // initView assigns.
        initView()
        initData()
    }

    private fun initData() {
        Glide.with(this).load("https://www.app-assets.example/assets/galdalio.jpg").fitCenter()
            .into(ivGif)
    }

    private fun initView() {
        findViewById<ConstraintLayout>(R.id.clTitle).run {
            // Passes the status bar height as the title bar's top margin.
            setLayoutMargins(this, 0, Utils.getStatusBarHeight(this@PreventLossActivity), 0, 0)
        }
        IVBack = findViewById(R.id.IVBack)
        ivGif = findViewById(R.id.ivGif)
        tvSave = findViewById(R.id.tvSave)
        IVBack.setOnClickListener {
            finish()
        }
        tvSave.setOnClickListener {
            // lifecycleScope cancels the save when the activity is destroyed; each tap starts its
            // own save, so repeated taps write separate entries.
            lifecycleScope.launch {
                saveImage()
            }
        }
    }

    suspend fun saveImage() {
        withContext(Dispatchers.IO) {
            // Left empty, so this code gives the new entry no name or type.
            val contentValues = ContentValues()
            // Without a target entry there is nothing to write into
            val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
                ?: run {
                    // Toasts are shown from the main thread, so each result is posted through
                    // MainScope.
                    MainScope().launch {
                        Toast.makeText(
                            this@PreventLossActivity,
                            resources.getString(R.string.SaveFileError),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    // Leaves only the withContext block, so saveImage returns normally with
                    // nothing written.
                    return@withContext
                }
            contentResolver.openOutputStream(uri).use {
                // Saves the image as currently displayed; with no image shown yet nothing is saved.
                // PNG is lossless, so the quality value 90 is ignored.
                if (it != null && ivGif.drawable?.toBitmap()?.compress(Bitmap.CompressFormat.PNG, 90, it) == true) {
                    MainScope().launch {
                        Toast.makeText(
                            this@PreventLossActivity,
                            resources.getString(R.string.StorageSuccessful),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                } else {
                    // Removes the entry inserted above so a failed save leaves no blank image
                    // behind.
                    contentResolver.delete(uri, null, null)
                    MainScope().launch {
                        Toast.makeText(
                            this@PreventLossActivity,
                            resources.getString(R.string.SaveFileError),
                            Toast.LENGTH_SHORT
                        ).show()
                    }

                }
            }
        }
    }
}
