package com.galdalio.clash.fragment

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.galdalio.clash.R
import com.galdalio.clash.base.BaseViewMode
import com.galdalio.clash.net.http.HttpStatus
import com.galdalio.clash.view.dialog.RxDialogShapeLoading

/**
 * The fragments' counterpart of BaseActivity: the same title bar frame (activity_base), whose
 * views init hands to the subclass to fill, the request-status hooks and one loading dialog.
 */
abstract class BaseFragment : Fragment() {
    private var baseLoading: RxDialogShapeLoading? = null

    abstract fun init(
        titleBarRl: RelativeLayout,
        backIv: ImageView,
        moreIv: TextView,
        titleTv: TextView,
        container: FrameLayout
    )

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.activity_base, container, false)
        init(
            view.findViewById(R.id.rl_title_bar),
            view.findViewById(R.id.iv_back),
            view.findViewById(R.id.tv_more),
            view.findViewById(R.id.tv_title),
            view.findViewById(R.id.fl_container)
        )
        return view
    }

    fun observe(fragment: BaseFragment, viewMode: BaseViewMode) {
        viewMode.statusData.observe(fragment) {
            when (it) {
                is HttpStatus.Loading -> fragment.httpLoading(it)
                is HttpStatus.Success -> fragment.httpSuccess(it)
                is HttpStatus.Failure -> fragment.httpFailure(it)
                else -> {}
            }
        }
    }

    open fun httpLoading(httpStatus: HttpStatus.Loading) {}

    open fun httpSuccess(httpStatus: HttpStatus.Success) {}

    open fun httpFailure(httpStatus: HttpStatus.Failure) {}

    /** An empty text shows the default; one dialog is reused, made with the first context given. */
    fun showLoading(str: String, context: Context) {
        if (baseLoading == null) baseLoading = RxDialogShapeLoading(context)
        baseLoading?.setMessage(if (TextUtils.isEmpty(str)) getString(R.string.loading) else str)
        if (baseLoading?.isShowing == false) baseLoading?.show()
    }

    /** Safe off the main thread: Dialog.cancel posts itself to the dialog's thread. */
    fun hideLoading() {
        if (baseLoading?.isShowing == true) baseLoading?.cancel()
    }
}
