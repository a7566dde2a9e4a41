/*
 * Shows the proxy-mode screen. onCreate binds the views, restores the saved mode from the
 * "global_model" flag in the default MMKV instance and applies it through setProxyMode, then
 * labels the access-control row from the stored "ApplicationMode" string. setProxyMode keeps three
 * things in step: the flag set through NewAccFragment.setGlo, the selected state of the two mode
 * icons, and an ACTION_Glo_Mode broadcast carrying a boolean "mode" extra. Every click target gets
 * a ModeClickListener built with this activity and an integer code, and that code alone tells the
 * targets apart.
 */
package com.galdalio.clash.act

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.pelvarel.vpn.common.constants.Intents
import com.tencent.mmkv.MMKV
import com.galdalio.clash.R
import com.galdalio.clash.base.BaseActivity
import com.galdalio.clash.fragment.NewAccFragment
import com.galdalio.clash.view.popwindow.CommonPopupWindow
import listener.ModeClickListener

class ConnectionModeActivity : BaseActivity() {

    companion object {
        @JvmField
        val defaultValue = 0
    }

    lateinit var cardIntelligentModeSelect: ConstraintLayout
    lateinit var clGlobalMode: ConstraintLayout
    lateinit var clApplicationMode: ConstraintLayout
    lateinit var clAccessControlApplication: ConstraintLayout
    lateinit var tbApplicationMode: TextView
    lateinit var accessPopup: AccessPopupWindow
    lateinit var layoutGravity: CommonPopupWindow.LayoutGravity
    lateinit var aiIntelligentModeSelect: AppCompatImageView
    lateinit var aiGlobalMode: AppCompatImageView
    /**
     * The two mode icons must be bound before this runs, because reading an unset lateinit
     * property throws. PAC and GLOBAL mirror each other and differ only in which icon is selected
     * and in the boolean sent to setGlo and to the broadcast.
     */
    fun setProxyMode(mode: ProxyMode) {
        when (mode) {
            ProxyMode.PAC -> {
                NewAccFragment.setGlo(false)
                aiIntelligentModeSelect.isSelected = true
                aiGlobalMode.isSelected = false
                val intent = Intent(Intents.ACTION_Glo_Mode)
                intent.putExtra("mode", false)
                // setPackage returns the same Intent, so the broadcast is limited to receivers in
                // this app's own package.
                sendBroadcast(intent.setPackage(packageName))
            }
            ProxyMode.GLOBAL -> {
                NewAccFragment.setGlo(true)
                aiIntelligentModeSelect.isSelected = false
                aiGlobalMode.isSelected = true
                val intent = Intent(Intents.ACTION_Glo_Mode)
                intent.putExtra("mode", true)
                sendBroadcast(intent.setPackage(packageName))
            }

            ProxyMode.PACKAGE -> {

            }
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
            setContentView(R.layout.connection_mode_layout)
            cardIntelligentModeSelect = findViewById(R.id.cardIntelligentModeSelect)
            clGlobalMode = findViewById(R.id.clGlobalMode)
            aiIntelligentModeSelect = findViewById(R.id.aiIntelligentModeSelect)
            aiGlobalMode = findViewById(R.id.aiGlobalMode)
            clApplicationMode = findViewById(R.id.clApplicationMode)
        clAccessControlApplication = findViewById(R.id.clAccessControlApplication)
        tbApplicationMode = findViewById(R.id.tbApplicationMode)
        val aiBack: AppCompatImageView = findViewById(R.id.aiBack)
        val listener = ModeClickListener(this, defaultValue)
        aiBack.setOnClickListener(listener)
        // When the flag is false or absent the mode is PAC, so a first launch selects the
        // intelligent icon and broadcasts mode=false. Both possible modes here broadcast, so every
        // opening of this screen re-announces the saved mode.
        val isGlobalModel = MMKV.defaultMMKV().decodeBool("global_model", false)
        val globalMode = if (isGlobalModel) {
            ProxyMode.GLOBAL
        } else {
            ProxyMode.PAC
        }
        setProxyMode(globalMode)

        // Codes 1 to 4 stand for the global row, the intelligent card, the application-mode row
        // and the access-control row. Code 0 is the back button.
        val globalListener = ModeClickListener(this, 1)
        clGlobalMode.setOnClickListener(globalListener)
        val intelligentListener = ModeClickListener(this, 2)
        cardIntelligentModeSelect.setOnClickListener(intelligentListener)
        val applicationModeListener = ModeClickListener(this, 3)
        clApplicationMode.setOnClickListener(applicationModeListener)
        val accessControlApplicationListener = ModeClickListener(this, 4)
        clAccessControlApplication.setOnClickListener(accessControlApplicationListener)
        // Because the default is empty, the early return fires when nothing is stored, and
        // tbApplicationMode keeps whatever text the layout gave it. Strings other than the three
        // known ones also leave the label unchanged.
        val applicationMode = MMKV.defaultMMKV().decodeString("ApplicationMode","")
        if (applicationMode.isNullOrEmpty()){
            return
        }
        when (applicationMode) {
            "" -> {
                tbApplicationMode.setText(R.string.allow_all_apps)
            }
            "AllApp" -> {
                tbApplicationMode.setText(R.string.allow_all_apps)
            }
            "ChooseApp" -> {
                tbApplicationMode.setText(R.string.allow_selected_apps)
            }
            "noChooseApp" -> {
                tbApplicationMode.setText(R.string.deny_selected_apps)
            }
        }
    }

     enum class ProxyMode {
        PAC,      // 智能模式
        GLOBAL,   // 全局模式
        PACKAGE   // 按包名代理
    }
}
