/*
 * Handles a tap on a row of the language bottom sheet. If the row is not already chosen and its id
 * is 1, 2 or 3, it is marked chosen. Its locale is then written into the shared Configuration and
 * passed, with a language key, to updateActivity, and a toast confirms the switch. The sheet is
 * dismissed after every tap, so tapping the chosen row only closes it.
 */
package com.galdalio.clash.act

import android.content.Context
import android.content.res.Configuration
import android.widget.Toast
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.galdalio.clash.entity.LanguageInfoEntity
import com.galdalio.clash.view.adapter.LanguageAdapter
import java.util.Locale

/**
 * Row click of the language bottom sheet: the anonymous listener of the old set-up screen
 * (pelvarel SetUpActivity), as a class for SettingActivity and that screen.
 */
class LanguageClickListener(
    private val configuration: Configuration,
    private val activity: Context,
    private val dialog: BottomSheetDialog,
    private val updateActivity: (String, Locale) -> Unit
) : LanguageAdapter.onItemClickListener {

    /**
     * Lets SettingActivity pass itself once, as the toast context and, through its updateActivity
     * method, as the callback.
     */
    constructor(configuration: Configuration, activity: SettingActivity, dialog: BottomSheetDialog) :
        this(configuration, activity, dialog, activity::updateActivity)

    override fun onItemClick(languageInfoList: List<LanguageInfoEntity>, isPosition: Int) {
        val languageInfoEntity = languageInfoList[isPosition]
        if (!languageInfoEntity.isChoose) {
            // An id outside 1 to 3 changes nothing, and this listener never clears the isChoose
            // flag of the other rows.
            when (languageInfoEntity.id) {
                1 -> {
                    languageInfoEntity.isChoose = true
                    configuration.locale = Locale.CHINA
                    updateActivity("Chinese-CN", Locale.CHINA)
                    Toast.makeText(activity, "切换为简体中文！", Toast.LENGTH_SHORT).show()
                }
                2 -> {
                    languageInfoEntity.isChoose = true
                    configuration.locale = Locale("zh", "HK")
                    updateActivity("Chinese-HK", Locale("zh", "HK"))
                    Toast.makeText(activity, "切換爲中文繁體！", Toast.LENGTH_SHORT).show()
                }
                3 -> {
                    languageInfoEntity.isChoose = true
                    configuration.locale = Locale.ENGLISH
                    updateActivity("English", Locale.ENGLISH)
                    Toast.makeText(activity, "Switch to English！", Toast.LENGTH_SHORT).show()
                }
            }
        }
        dialog.dismiss()
    }
}
