package com.galdalio.clash.view.popwindow

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.widget.PopupWindow

/**
 * A focusable popup of the given layout that closes on an outside touch. The subclass binds its
 * views in initView/initEvent, called once just before the first show: a subclass's own
 * constructor properties are not set yet while this constructor runs.
 */
abstract class CommonPopupWindow(context: Activity, layoutRes: Int, width: Int, height: Int) :
    PopupWindow(LayoutInflater.from(context).inflate(layoutRes, null), width, height, true) {

    private var bound = false

    init {
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        isOutsideTouchable = true
    }

    abstract fun initView()

    abstract fun initEvent()

    override fun showAsDropDown(anchor: View?, xoff: Int, yoff: Int, gravity: Int) {
        bind()
        super.showAsDropDown(anchor, xoff, yoff, gravity)
    }

    override fun showAtLocation(parent: View?, gravity: Int, x: Int, y: Int) {
        bind()
        super.showAtLocation(parent, gravity, x, y)
    }

    private fun bind() {
        if (bound) return
        bound = true
        initView()
        initEvent()
    }

    /** Where the popup sits against its anchor (a Gravity value). */
    class LayoutGravity(val layoutGravity: Int)
}
