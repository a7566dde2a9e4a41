/*
 * Screen where the user types the old password and the new one twice, then submits the change. The
 * confirm click validates the inputs locally and passes them to ChangePwdViewModel.changePwd along
 * with the username remembered in MMKV. Results come back on the view model's statusData: Loading
 * shows one reused loading dialog, and Success or Failure closes it and shows a toast. A confirmed
 * change also removes the "remember_password" entry from MMKV.
 */
package com.pelvarel.vpn.act

import com.galdalio.clash.act.ChangePwdViewModel
import android.content.Context
import android.os.Bundle
import android.text.method.HideReturnsTransformationMethod
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.ViewModelProvider
import com.pelvarel.vpn.R
import com.galdalio.clash.base.BaseActivity
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.HttpStatus
import com.galdalio.clash.net.http.entity.NormalRspChangePsw
import com.galdalio.clash.view.PasswordTransformationMethodBigDot
import com.galdalio.clash.view.RxToast
import com.galdalio.clash.view.dialog.RxDialogShapeLoading
import com.orhanobut.logger.Logger
import com.tencent.mmkv.MMKV

// 修改密码
class ChangePwdActivity : BaseActivity() {

    private lateinit var aiBack: AppCompatImageView
    private lateinit var TVChangeConfirm: TextView

    private lateinit var etOldPsw: AppCompatEditText
    private lateinit var cbOldPsw: CheckBox

    private lateinit var EtNewPsw: AppCompatEditText
    private lateinit var cbNewPsw: CheckBox

    private lateinit var EtNewPswAny: AppCompatEditText

    private lateinit var cpModel: ChangePwdViewModel

    internal var rxDialogShapeLoading: RxDialogShapeLoading? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_pwd_layout)

        // The first child of the content frame is the root of the inflated layout, and that root
        // is what setupUI receives.
        val content: ViewGroup = this.findViewById(android.R.id.content)
        val view: View = content.getChildAt(0)
        setupUI(view)

        // initView runs before initData, but the confirm listener reads cpModel, which initData
        // assigns. This works because a click can only be handled after onCreate has returned.
        initView()
        initData()
    }

    private fun initData() {
        cpModel = ViewModelProvider(this).get(ChangePwdViewModel::class.java)
        observe(this, cpModel)
        cpModel.statusData.observe(this) {
            when (it) {
                is HttpStatus.Loading -> {
                    // The dialog is created once and reused. The isShowing check keeps repeated
                    // Loading events from calling show again on a dialog that is already visible.
                    if (rxDialogShapeLoading == null) {
                        rxDialogShapeLoading = RxDialogShapeLoading(this)
                    }
                    rxDialogShapeLoading!!.setLoadingText("正在提交，请稍后...")
                    if (!rxDialogShapeLoading!!.isShowing) {
                        rxDialogShapeLoading!!.show()
                    }
                }
                is HttpStatus.Success -> {
                    rxDialogShapeLoading?.cancel()
                    // Other request types can also report Success here. Only CHANGE_PWD responses
                    // are cast to NormalRspChangePsw; any other type just closes the dialog.
                    if (it.reqType == HttpReqType.CHANGE_PWD) {
                        val data = it.rsp as NormalRspChangePsw
                        // A delivered response can still report a refusal. Only code 1000 counts
                        // as a changed password, and any other code shows the server's message.
                        if (data.code != 1000) {
                            RxToast.error("密码修改失败:${data.message}")
                        } else {
                            Log.i("ChangePwdActivity", "data:$data")
                            RxToast.success("修改密码成功")
                            MMKV.defaultMMKV().removeValueForKey("remember_password")
                        }
                    }
                }
                is HttpStatus.Failure -> {
                    // The failure detail goes only to the log, while the user sees a generic error
                    // toast.
                    rxDialogShapeLoading?.cancel()
                    Logger.d("修改密码异常:" + it.msg)
                    RxToast.error("修改密码异常")
                }
                else -> {

                }
            }
        }
    }

    private fun initView() {
        aiBack = findViewById(R.id.AIBack)
        etOldPsw = findViewById(R.id.etOldPsw)
        cbOldPsw = findViewById(R.id.cbOldPsw)

        EtNewPsw = findViewById(R.id.EtNewPsw)
        cbNewPsw = findViewById(R.id.cbNewPsw)
        EtNewPswAny = findViewById(R.id.EtNewPswAny)
        TVChangeConfirm = findViewById(R.id.TVChangeConfirm)

        aiBack.setOnClickListener {
            finish()
        }

        // Each checkbox toggles visibility for its own field only, and the repeat field
        // EtNewPswAny has no toggle.
        cbOldPsw.setOnCheckedChangeListener(IOnCheckedChangeListener(etOldPsw))
        cbNewPsw.setOnCheckedChangeListener(IOnCheckedChangeListener(EtNewPsw))

        // Checks run in order, and the first one that fails stops the submit. A blank field gets
        // focus and the keyboard, then come the old-equals-new check, the mismatch check and the
        // length check. All values are trimmed first, so "abc123 " and "abc123" compare equal.
        TVChangeConfirm.setOnClickListener {
            val oldPwd = etOldPsw.text.toString().trim()
            if (oldPwd.isBlank()) {
                getFocusAndShowSoftInput(etOldPsw)
                return@setOnClickListener
            }
            val newPwd = EtNewPsw.text.toString().trim()
            if (newPwd.isBlank()) {
                getFocusAndShowSoftInput(EtNewPsw)
                return@setOnClickListener
            }
            val newPwdAny = EtNewPswAny.text.toString().trim()
            if (newPwdAny.isBlank()) {
                getFocusAndShowSoftInput(EtNewPswAny)
                return@setOnClickListener
            }
            // Comparing against both new entries rejects reuse of the old password even when the
            // two new entries differ from each other.
            if (oldPwd == newPwd || oldPwd == newPwdAny) {
                RxToast.error("新密码与原始密码一样，请重新输入")
                return@setOnClickListener
            }
            if (newPwd != newPwdAny) {
                RxToast.error("两次输入的密码不一致")
                return@setOnClickListener
            }
            // Both entries are equal at this point, so one length check covers both. For example,
            // "12345" (5 characters) is rejected and "123456" is accepted.
            if (newPwdAny.length < 6) {
                RxToast.error("新密码不能小于 6 位")
                return@setOnClickListener
            }

            // The remembered username is sent as the phoneNumber request parameter.
            val userName = MMKV.defaultMMKV().decodeString("remember_username", "")!!
            cpModel.changePwd(userName, newPwd, oldPwd)
        }
    }

    /**
     * Focuses the given field and asks for the soft keyboard, pointing the user at the empty
     * input.
     */
    private fun getFocusAndShowSoftInput(editText: EditText) {
        editText.requestFocus()
        val imm = editText.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
    }

    private fun showLoadingDialog(msg: String) {
        rxDialogShapeLoading = RxDialogShapeLoading(this@ChangePwdActivity)
        rxDialogShapeLoading!!.setMessage(msg)
        rxDialogShapeLoading!!.show()
    }


    /**
     * Bound to one EditText. Checked shows the text in plain form, unchecked masks it with big
     * dots, and either way the cursor ends after the last character.
     */
    private inner class IOnCheckedChangeListener(private val mEditText: EditText) :
        CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
            if (isChecked) {
                mEditText.transformationMethod = HideReturnsTransformationMethod.getInstance() //密码可见
                mEditText.setSelection(mEditText.text.length) //光标移动到文本末尾
            } else {
                mEditText.transformationMethod = PasswordTransformationMethodBigDot() //密码不可见
            }
            mEditText.setSelection(mEditText.text.length) //光标移动到文本末尾
        }

        fun getMEditText(): EditText {
            return mEditText
        }


    }

}
