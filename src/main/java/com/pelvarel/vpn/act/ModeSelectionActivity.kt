/*
 * Lets the user pick one of two modes, stored as the boolean "global_model" in the default MMKV
 * instance, and returns to the caller. On open it reads the stored flag and passes it to
 * setBackground. setBackground tells NewAccFragment the mode, broadcasts it to this app only, and
 * restyles both rows so exactly one looks selected. Each of the four clickable views stores its
 * mode, re-applies it through setBackground and closes through goFinish; the back arrow closes
 * without storing anything.
 */
package com.pelvarel.vpn.act

import com.galdalio.clash.act.NewMainActivity
import com.galdalio.clash.fragment.NewAccFragment
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.CheckBox
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout

import com.pelvarel.vpn.R
import com.galdalio.clash.base.BaseActivity
import com.pelvarel.vpn.common.constants.Intents
import com.galdalio.clash.util.Utils
import com.tencent.mmkv.MMKV

//模式切换
class ModeSelectionActivity : BaseActivity() {

    private lateinit var AIBack: AppCompatImageView
    private lateinit var CLGlobalMode: ConstraintLayout
    private lateinit var intMode: ConstraintLayout

    private lateinit var intModeCheckBox: CheckBox
    private lateinit var CBGlobalModes: CheckBox
    private lateinit var TVIntelligentMode: TextView
    private lateinit var TVIntelligentModeCont: TextView
    private lateinit var TVGlobalMode: TextView
    private lateinit var TVGlobalModeContent: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.mode_selection_layout)

        initView()
    }

    private fun initView() {
        //状态栏
        val clTitle = findViewById<ConstraintLayout>(R.id.clTitle)
        val statusBarHeight = Utils.getStatusBarHeight(this)
        Utils.setLayoutMargins(clTitle, 0, statusBarHeight, 0, 0)

        AIBack = findViewById(R.id.AIBack)
        intMode = findViewById(R.id.intMode)
        CLGlobalMode = findViewById(R.id.CLGlobalMode)

        intModeCheckBox = findViewById(R.id.intModeCheckBox)
        CBGlobalModes = findViewById(R.id.CBGlobalMode)

        TVIntelligentMode = findViewById(R.id.TVIntelligentMode)
        TVIntelligentModeCont = findViewById(R.id.TVIntelligentModeCont)

        TVGlobalMode = findViewById(R.id.TVGlobalMode)
        TVGlobalModeContent = findViewById(R.id.TVGlobalModeContent)

        // A missing key reads as false, so a fresh install opens in non-global mode.
        val isGlobal = MMKV.defaultMMKV().decodeBool("global_model", false)
        Log.d("ModeSelectionActivity", "initView isGlobal==>" + isGlobal)
        // Applying the stored value on open also resets NewAccFragment's flag and rebroadcasts the
        // mode, even if the user picks nothing.
        setBackground(isGlobal)

        AIBack.setOnClickListener { goFinish() }

        // This listener restyles before it stores, while the others store first; the order has no
        // effect, since setBackground takes the mode as a parameter and never reads MMKV.
        intMode.setOnClickListener {  //普通模式
            setBackground(false)
            MMKV.defaultMMKV().encode("global_model", false)
            goFinish()
        }

        CLGlobalMode.setOnClickListener {
            MMKV.defaultMMKV().encode("global_model", true)
            setBackground(true)
            goFinish()
        }

        // A CheckBox toggles itself before this listener runs, so tapping an already-checked box
        // briefly unchecks it; setBackground then sets both boxes explicitly, so they always end
        // up matching the chosen mode.
        intModeCheckBox.setOnClickListener {
            MMKV.defaultMMKV().encode("global_model", false)
            setBackground(false)
            goFinish()
        }

        CBGlobalModes.setOnClickListener {
            MMKV.defaultMMKV().encode("global_model", true)
            setBackground(true)
            goFinish()
        }
    }

    /**
     * The selected row always gets intelligent_mode_bg with white text, and the other row gets
     * global_mode_bg with dark text, whichever mode is chosen; the drawable names describe the
     * selection state, not the mode.
     */
    private fun setBackground(isGlobal: Boolean) {
        if (isGlobal) {
            NewAccFragment.setGlo(isGlobal)
            // setPackage limits delivery to receivers inside this app, and the "mode" extra
            // carries the same boolean that was passed in.
            sendBroadcast(
                Intent(Intents.ACTION_Glo_Mode)
                    .putExtra("mode", isGlobal).setPackage(packageName)
            )
            intMode.setBackgroundResource(R.drawable.global_mode_bg)
            intModeCheckBox.setChecked(false)
            TVIntelligentMode.setTextColor(resources.getColor(R.color.black_242426))
            TVIntelligentModeCont.setTextColor(resources.getColor(R.color.black_636366))

            CLGlobalMode.setBackgroundResource(R.drawable.intelligent_mode_bg)
            CBGlobalModes.setChecked(true)
            TVGlobalMode.setTextColor(resources.getColor(R.color.white))
            TVGlobalModeContent.setTextColor(resources.getColor(R.color.white))
        } else {
            NewAccFragment.setGlo(isGlobal)
            sendBroadcast(
                Intent(Intents.ACTION_Glo_Mode)
                    .putExtra("mode", isGlobal).setPackage(packageName)
            )
            intMode.setBackgroundResource(R.drawable.intelligent_mode_bg)
            intModeCheckBox.setChecked(true)
            TVIntelligentMode.setTextColor(resources.getColor(R.color.white))
            TVIntelligentModeCont.setTextColor(resources.getColor(R.color.white))

            CLGlobalMode.setBackgroundResource(R.drawable.global_mode_bg)
            CBGlobalModes.setChecked(false)
            TVGlobalMode.setTextColor(resources.getColor(R.color.black_242426))
            TVGlobalModeContent.setTextColor(resources.getColor(R.color.black_636366))
        }
    }


    /**
     * The caller gets RESULT_OK with an empty Intent on every exit, including the back arrow, so
     * it cannot tell from the result whether the mode changed and must re-read MMKV.
     */
    private fun goFinish() {
        setResult(Activity.RESULT_OK, Intent())
        finish()
    }

}
