/*
 * Provides a screen for changing the account password. Input is checked locally, then
 * ChangePwdViewModel.changePwd is called and the activity reacts to the HttpStatus values its
 * statusData LiveData emits. A check box next to each password field switches that field between
 * plain and masked text. A loading dialog is shown while the request runs and is cancelled on
 * failure or success. A response code of 1000 clears the stored remembered password and restarts
 * the app at LoginActivity in a fresh task.
 */
package com.galdalio.clash.act

import android.content.Context
import android.os.Bundle
import android.text.method.HideReturnsTransformationMethod
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.orhanobut.logger.Logger
import com.tencent.mmkv.MMKV
import com.galdalio.clash.R
import com.galdalio.clash.base.BaseActivity
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.HttpStatus
import com.galdalio.clash.net.http.entity.NormalRspChangePsw
import com.galdalio.clash.util.CommonUtils
import com.galdalio.clash.view.PasswordTransformationMethodBigDot
import com.galdalio.clash.view.RxToast
import com.galdalio.clash.view.dialog.RxDialogShapeLoading
import android.content.Intent

class ChangePwdActivity : BaseActivity() {
    /**
     * Each instance is bound to one field: checked shows the text plainly, unchecked masks it with
     * the big-dot transformation.
     */
    private inner class IOnCheckedChangeListener(val mEditText: EditText) : CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
            if (isChecked) {
                mEditText.transformationMethod = HideReturnsTransformationMethod.getInstance()
            } else {
                mEditText.transformationMethod = PasswordTransformationMethodBigDot()
            }
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_pwd)
        // The first child of the android.R.id.content frame is the root view inflated from
        // activity_change_pwd, and it is passed to setupUI.
        val contentView = (this.findViewById(android.R.id.content) as ViewGroup).getChildAt(0)
        setupUI(contentView)
    }

    private fun getFocusAndShowSoftInput(editText: EditText) {
        // Focus is requested first so the keyboard attaches to this field.
        editText.requestFocus()
        // The system service is cast straight to InputMethodManager; SHOW_IMPLICIT makes this an
        // implicit request to show the keyboard.
        editText.context
            .getSystemService(Context.INPUT_METHOD_SERVICE)
            .let {
                (it as InputMethodManager).showSoftInput(
                    editText,
                    InputMethodManager.SHOW_IMPLICIT
                )
            }
    }

    /**
     * Created lazily on the first Loading event and reused for later requests, so clicking again
     * does not build a second dialog.
     */
    var rxDialogShapeLoading: RxDialogShapeLoading? = null
    override fun onResume() {
        super.onResume()
        // Views are looked up and listeners attached in onResume, so every resume replaces the
        // earlier listeners with new ones.
        val etOriginalPassword = findViewById<EditText>(R.id.et_original_password)
        val tvOriginalPasswordError = findViewById<TextView>(R.id.tv_original_password_error)

        val etNewPassword = findViewById<EditText>(R.id.et_new_password)
        val tvNewPasswordError = findViewById<TextView>(R.id.tv_new_password_error)
        val tvChange = findViewById<TextView>(R.id.tv_change)
        //原密码可见
        val cbOriginalPasswordHide = findViewById<CheckBox>(R.id.cb_original_password_hide)
        cbOriginalPasswordHide.setOnCheckedChangeListener(IOnCheckedChangeListener(etOriginalPassword))
        //新密码可见
        val cbNewPasswordHide = findViewById<CheckBox>(R.id.cb_new_password_hide)
        cbNewPasswordHide.setOnCheckedChangeListener(IOnCheckedChangeListener(etNewPassword))

        // ViewModelProvider(this) returns the same ChangePwdViewModel on every resume, so
        // statusData is the same LiveData each time.
        var changePwdViewModel = ViewModelProvider(this).get(ChangePwdViewModel::class.java)

        tvChange.setOnClickListener {
            val tempOriginalPassword = etOriginalPassword.text.toString().trim()
            // Both error labels are hidden first, so after a click only the first failing check
            // shows a message.
            tvOriginalPasswordError.visibility = View.GONE
            tvNewPasswordError.visibility = View.GONE
            if (tempOriginalPassword.isBlank()) {
                tvOriginalPasswordError.visibility = View.VISIBLE
                tvOriginalPasswordError.text = getString(R.string.please_input_original_password)
                //获取焦点并且显示软件盘
                getFocusAndShowSoftInput(etOriginalPassword)
                return@setOnClickListener
            }

            val tempNewPassword = etNewPassword.text.toString().trim()
            if (tempNewPassword.isBlank()) {
                tvNewPasswordError.visibility = View.VISIBLE
                tvNewPasswordError.text = getString(R.string.please_input_new_password)
                //获取焦点并且显示软件盘
                getFocusAndShowSoftInput(etNewPassword)
                return@setOnClickListener
            }

            // The checks run in this order: blank original, blank new, same as original, shorter
            // than 6. For example, an original of "secret1" and a new value of " secret1 " are
            // equal after trimming, so the "same" error wins. A new password of "abc" fails only
            // the length check.
            if (tempNewPassword == tempOriginalPassword) {
                val mString = resources.getString(R.string.PasswordSame)
                RxToast.error(mString)
                return@setOnClickListener
            }
            if (tempNewPassword.length < 6) {
                val mString = resources.getString(R.string.PasswordLength)
                RxToast.error(mString)
                return@setOnClickListener
            }
            val kv = MMKV.defaultMMKV()
            // The account identifier is the stored "remember_username" value, with "" as the
            // default.
            val email = kv.decodeString("remember_username", "")!!

            // The request starts before the observer is attached. Because LiveData delivers its
            // current value to a newly active observer, a status that is already set still reaches
            // the handler below.
            changePwdViewModel.changePwd(email, tempNewPassword, tempOriginalPassword)

            val statusData = changePwdViewModel.statusData
            // Earlier observers are dropped first. Otherwise each click would add another
            // observer, and a single status would produce repeated toasts.
            statusData.removeObservers(this)
            statusData.observe(this, Observer { event: HttpStatus? ->
                when (event) {

                    is HttpStatus.Loading -> {
                        if (rxDialogShapeLoading == null){
                            rxDialogShapeLoading = RxDialogShapeLoading(this@ChangePwdActivity)
                        }
                        rxDialogShapeLoading!!.setLoadingText(resources.getString(R.string.submitIng))
                        // The dialog is shown only if it is not already visible, so repeated
                        // Loading events do not try to show it twice.
                        if (!rxDialogShapeLoading!!.isShowing) {
                            rxDialogShapeLoading!!.show()
                        }
                    }
                    is HttpStatus.Failure -> {
                        // On failure the detail goes only to the log; the user sees a generic
                        // error toast.
                        rxDialogShapeLoading?.cancel()
                        Logger.d("修改密码异常:"+ event.msg)
                        val mString = resources.getString(R.string.AbnormalPasswordModification)
                        RxToast.error(mString)
                    }
                    is HttpStatus.Success -> {
                        rxDialogShapeLoading?.cancel()
                        // Success results for other request types only dismiss the dialog.
                        if (event.reqType == HttpReqType.CHANGE_PWD) {
                            val rsp = event.rsp as NormalRspChangePsw

                            when (rsp.code) {
                                1000 -> {
                                    val mString =
                                        resources.getString(R.string.PasswordChangedSuccessfully)
                                    RxToast.success(mString)
                                    // The remembered password is cleared because it no longer
                                    // matches the account.
                                    MMKV.defaultMMKV()
                                        .removeValueForKey("remember_password")

                                    val loginIntent =
                                        Intent(CommonUtils.getApp(), LoginActivity::class.java)

                                    // NEW_TASK together with CLEAR_TASK empties the back stack, so
                                    // Back cannot return here after logging out.
                                    loginIntent.flags =
                                        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                    startActivity(loginIntent)
                                    finish()
                                }
                                else -> {

                                    val mString =
                                        resources.getString(R.string.PasswordModificationFailed)
                                    val message = rsp.message
                                    // The server's message is appended directly after the fixed
                                    // failure text, with no separator.
                                    RxToast.error("$mString$message")
                                }
                            }
                        }
                    }
                }
            })

        }

    }

}
