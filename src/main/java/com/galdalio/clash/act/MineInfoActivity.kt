/*
 * Binds the back icon, one text view and two rows of this screen, and attaches an activity-scoped
 * MainAtyVM through observe. Every tap goes to a MineInfoClickListener, and the listeners are told
 * apart only by an integer code.
 */
package com.galdalio.clash.act

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import com.galdalio.clash.R
import com.galdalio.clash.base.BaseActivity
import com.galdalio.clash.vm.MainAtyVM
import listener.MineInfoClickListener

class MineInfoActivity : BaseActivity(){

    companion object {
        @JvmField
        val defaultValue = 0
    }

    lateinit var mainAtyVM : MainAtyVM
    lateinit var aiBack : AppCompatImageView
    lateinit var clChanPsw : ConstraintLayout
    lateinit var clFowdPsw : ConstraintLayout
    lateinit var tvChange : TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.mine_layout)
        // ViewModelProvider(this) scopes MainAtyVM to this activity, so the same instance survives
        // configuration changes. observe receives it before any view is bound.
        mainAtyVM = ViewModelProvider(this)[MainAtyVM::class.java]
        observe(this,mainAtyVM)
        aiBack = findViewById(R.id.aiBack)
        clChanPsw = findViewById(R.id.clChanPsw)
        clFowdPsw = findViewById(R.id.clFowdPsw)
        tvChange = findViewById(R.id.tvChange)
        val backListener = MineInfoClickListener(this, defaultValue)
        aiBack.setOnClickListener(backListener)
        // The codes are 0 for back, 1 for tvChange, 2 for clChanPsw and 3 for clFowdPsw.
        tvChange.setOnClickListener(MineInfoClickListener(this,1))
        clChanPsw.setOnClickListener(MineInfoClickListener(this,2))
        clFowdPsw.setOnClickListener(MineInfoClickListener(this,3))
    }
}
