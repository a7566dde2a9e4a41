/*
 * Lets the user pick between two routing modes and shows which one is active. onCreate binds the
 * views and wires the back and mode-card clicks. It then reads the "global_model" flag from the
 * default MMKV store and applies the matching mode, so the lateinit views must be bound before
 * applyProxyMode first runs. applyProxyMode restyles both cards, passes the choice to
 * NewAccFragment.setGlo and broadcasts ACTION_Glo_Mode with a boolean "mode" extra.
 */
package com.galdalio.clash.act

import android.content.Intent
import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout

import com.pelvarel.vpn.common.constants.Intents
import com.pelvarel.vpn.common.log.Log
import com.tencent.mmkv.MMKV
import com.galdalio.clash.R
import com.galdalio.clash.base.BaseActivity
import com.galdalio.clash.fragment.NewAccFragment

class RoutingModeActivity : BaseActivity() {

    companion object{
        const val DEFAULT_CODE = 0
    }
    /**
     * These are all assigned in onCreate; reading any of them before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var smartModeLayout: ConstraintLayout
    lateinit var smartModeTitle: TextView
    lateinit var smartModeSubtitle: TextView
    lateinit var globalModeLayout: ConstraintLayout
    lateinit var globalModeTitle: TextView
    lateinit var globalModeSubtitle: TextView
    lateinit var smartModeIcon: AppCompatImageView
    lateinit var globalModeIcon: AppCompatImageView
    lateinit var backIcon: AppCompatImageView


    // Highlights the selected mode and broadcasts the switch to the VPN side
    fun applyProxyMode(mode: ProxyMode) {
        // Declared without a value; each handled branch assigns it exactly once before sending.
        val intent: Intent
        when (mode) {
            // Smart (PAC) is selected: its card gets the selected background, white text and
            // selected icon, while the global card is reset to the plain look. The "mode" extra is
            // false.
            ProxyMode.PAC -> {
                NewAccFragment.setGlo(false)
                smartModeLayout.setBackgroundResource(R.drawable.routing_model_select_bg)
                smartModeTitle.setTextColor(resources.getColor(R.color.white))
                smartModeSubtitle.setTextColor(resources.getColor(R.color.white))
                smartModeIcon.setImageResource(R.drawable.yinmao_model_select)

                globalModeLayout.setBackgroundResource(R.drawable.routing_model_bg)
                globalModeTitle.setTextColor(resources.getColor(R.color.black_242426))
                globalModeSubtitle.setTextColor(resources.getColor(R.color.black_242426))
                globalModeIcon.setImageResource(R.drawable.yinmao_model)
                intent = Intent(Intents.ACTION_Glo_Mode)
                intent.putExtra("mode", false)
                // setPackage limits delivery to receivers inside this app's own package.
                sendBroadcast(intent.setPackage(packageName))
            }

            // Mirrors the PAC branch with the cards' roles swapped. The icon calls appear in a
            // different order, but both cards end in the opposite state, and the extra is true.
            ProxyMode.GLOBAL -> {
                NewAccFragment.setGlo(true)
                smartModeLayout.setBackgroundResource(R.drawable.routing_model_bg)
                smartModeTitle.setTextColor(resources.getColor(R.color.black_242426))
                smartModeSubtitle.setTextColor(resources.getColor(R.color.black_242426))
                globalModeIcon.setImageResource(R.drawable.yinmao_model_select)

                globalModeLayout.setBackgroundResource(R.drawable.routing_model_select_bg)
                globalModeTitle.setTextColor(resources.getColor(R.color.white))
                globalModeSubtitle.setTextColor(resources.getColor(R.color.white))
                smartModeIcon.setImageResource(R.drawable.yinmao_model)
                intent = Intent(Intents.ACTION_Glo_Mode)
                intent.putExtra("mode", true)
                sendBroadcast(intent.setPackage(packageName))
            }

            else -> {

            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.routing_mode_layout)
        smartModeLayout = findViewById(R.id.clSmartMode)
        globalModeLayout = findViewById(R.id.clGlobalMode)
        smartModeIcon = findViewById(R.id.avSmartMode)
        globalModeIcon = findViewById(R.id.avGlobalMode)
        backIcon = findViewById(R.id.aiBack)
        smartModeTitle = findViewById(R.id.tvSmartMode)
        smartModeSubtitle = findViewById(R.id.tvSmartModeStr)
        globalModeTitle = findViewById(R.id.tvGlobalMode)
        globalModeSubtitle = findViewById(R.id.tvGlobalModeStr)
        backIcon.setOnClickListener { finish() }
        smartModeLayout.setOnClickListener { applyProxyMode(ProxyMode.PAC) }
        globalModeLayout.setOnClickListener { applyProxyMode(ProxyMode.GLOBAL) }
        val mv = MMKV.defaultMMKV()
        // A missing key yields false, so a fresh install starts in PAC mode.
        val isGlobal = mv.decodeBool("global_model", false)
        Log.d("initView isGlobal==>$isGlobal")
        // Because this goes through applyProxyMode, opening the screen also calls setGlo and
        // re-sends the broadcast for the stored mode.
        applyProxyMode(if (isGlobal) ProxyMode.GLOBAL else ProxyMode.PAC)
    }

    /**
     * applyProxyMode has branches only for PAC and GLOBAL; PACKAGE falls into its empty else
     * branch.
     */
    enum class ProxyMode {
        PAC,
        GLOBAL,
        PACKAGE,
    }

}
