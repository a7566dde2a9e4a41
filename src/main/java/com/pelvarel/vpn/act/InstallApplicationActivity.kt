/*
 * Shows the device's launchable apps with their icons, lets the user mark apps, and keeps the
 * marked ones as a Gson JSON list of AppInfo under the MMKV key "appSettingInfo". initView shows a
 * loading dialog and wires the row and header listeners; onResume then builds the list off the
 * main thread, marks the entries found in storage, hands the list to the adapter and hides the
 * dialog. A row tap flips one entry and rewrites the stored list, while the header tap marks or
 * clears every entry. The counters index and indexBase and the flag isSelectAll are shared by all
 * three paths and decide the header text and icon.
 */
package com.pelvarel.vpn.act

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelvarel.vpn.R
import com.galdalio.clash.base.BaseActivity
import com.galdalio.clash.entity.AppInfo
import com.galdalio.clash.util.Utils
import com.pelvarel.vpn.view.adapter.InstallApplicationAdapter
import com.galdalio.clash.view.dialog.RxDialogShapeLoading
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.tencent.mmkv.MMKV
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class InstallApplicationActivity: BaseActivity() {
    /**
     * Holds the list that every path works on: onResume fills it, the row listener is given it,
     * and selectAllMain reads it through getChoose.
     */
    val iAAdapter = InstallApplicationAdapter()
    private lateinit var RvIcon: RecyclerView
    private lateinit var AIVBack: AppCompatImageView
    private lateinit var TVChooseName: TextView
    private lateinit var tableTitle: ConstraintLayout
    private lateinit var tableTitleCB: AppCompatImageView
    /**
     * Both counters go up on a choose tap and down on an unchoose tap, and selectAllMain sets both
     * to the list size or to zero; onResume sets indexBase from stored matches but changes index
     * only when every listed app is matched.
     */
    private var index=0
    private var indexBase=0
    /**
     * Decides which branch selectAllMain takes: true clears all entries, false marks all entries.
     */
    private var isSelectAll = false
    /**
     * Mirrors the stored list; each write first replaces it with a fresh parse of the stored JSON,
     * so the stored data and not this field is the source of truth.
     */
    private var saveAppInfo: MutableList<AppInfo> = ArrayList()
    private lateinit var rxDialogShapeLoading: RxDialogShapeLoading
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_install_application)
        // The dialog shown here stays up until the coroutine started in onResume hides it.
        initView()
    }

    override fun  onResume() {
        super.onResume()
        // A new scope is made on each resume, so the list is rebuilt and matched against storage
        // every time the screen comes back.
        val coroutineScope = MainScope()
        // MainScope runs on the main thread; the package query and icon encoding run on the IO
        // dispatcher while the loading dialog is up.
        coroutineScope.launch {
            // The empty default means that a missing key and an empty value both take the else
            // branch, where nothing is marked.
            val savedJson = MMKV.defaultMMKV().decodeString("appSettingInfo", "")
            if (savedJson!= null && savedJson.isNotEmpty()) {

                // The stored JSON is read a second time here rather than reusing savedJson, and it
                // parses to the same list.
                saveAppInfo = Gson().fromJson(MMKV.defaultMMKV().decodeString("appSettingInfo"),
                    object : TypeToken<ArrayList<AppInfo>>() {}.type
                )

                val  allLauncherIconPackages = withContext(Dispatchers.IO) { getAllLauncherIconPackages(this@InstallApplicationActivity) }
                // Reverses the order in which the package manager returned the activities.
                allLauncherIconPackages.reverse()
                for (app in allLauncherIconPackages){
                    for (saved in saveAppInfo){
                        // An entry counts only when both package name and label match, so a stored
                        // app whose label has since changed is no longer marked.
                        if (app.packageName==saved.packageName&&app.label==saved.label){
                            app.isChoose = true
                        }
                    }
                }
                // indexBase starts from the number of listed apps the stored entries mark as chosen,
                // so later taps count on from what is already saved rather than from zero.
                indexBase=allLauncherIconPackages.count { it.isChoose }
                iAAdapter.setInstallApplicationList(allLauncherIconPackages,this@InstallApplicationActivity)

                Log.i("levelInstall","saveAppInfo:::"+saveAppInfo.size+"allLauncherIconPackages::::"+allLauncherIconPackages.size)
                // All listed apps chosen, for example 12 of 12, shows the cancel-select-all header.
                // At least one chosen shows the partial icon. With none chosen the header keeps its
                // layout state.
                if (allLauncherIconPackages.size==indexBase){
                    isSelectAll=true
                    TVChooseName.text =
                        resources.getString(R.string.cancel) + resources.getString(R.string.SelectAll)
                    tableTitleCB.setImageResource(R.drawable.ic_xianzhong)
                    index=indexBase
                }else{
                    if (indexBase>0){
                        TVChooseName.text = resources.getString(R.string.SelectAll)
                        tableTitleCB.setImageResource(R.drawable.ic_xianzhongjian)
                    }
                   
                }
               
            } else {
                // With nothing stored, every entry keeps the false flag given in
                // getAllLauncherIconPackages and the counters stay as they were.
                val  allLauncherIconPackages = withContext(Dispatchers.IO) { getAllLauncherIconPackages(this@InstallApplicationActivity) }
                allLauncherIconPackages.reverse()
                iAAdapter.setInstallApplicationList(allLauncherIconPackages,this@InstallApplicationActivity)
            }
            // The layout manager and adapter are attached only after the list is set, so the first
            // draw already shows the marked rows.
            this@InstallApplicationActivity.runOnUiThread {
                RvIcon.layoutManager = LinearLayoutManager(this@InstallApplicationActivity)
                RvIcon.adapter = iAAdapter
                hideLoadingDialog()
            }

        }

    }


    /**
     * Runs once from onCreate; it must run before onResume because the coroutine there writes to
     * TVChooseName and tableTitleCB.
     */
    private fun initView() {

        val str = resources.getString(R.string.LoadingProgress)
        showLoadingDialog(str)

        val appBarLayout = findViewById<AppBarLayout>(R.id.appBar)
        val statusBarHeight: Int = Utils.getStatusBarHeight(this)
        // Pushes the app bar down by the status bar height so it sits below the status bar.
        Utils.setLayoutMargins(appBarLayout, 0, statusBarHeight, 0, 0)

        RvIcon = findViewById(R.id.RvIcon)


        val collapsingToolbar = findViewById<CollapsingToolbarLayout>(R.id.collapsingToolbar)
        collapsingToolbar.title = resources.getString(R.string.SubApplicationProxy)
        AIVBack = findViewById(R.id.AIVBack)
        AIVBack.setOnClickListener {
            finish()
        }


        tableTitleCB = findViewById(R.id.tableTitleCB)
        tableTitle = findViewById(R.id.tableTitle)
        TVChooseName=findViewById(R.id.TVChooseName)
        iAAdapter.setListener(object : InstallApplicationAdapter.onItemClickListener {
            override fun onItemClick(
                appInfoList: List<AppInfo>,
                isPosition: Int
            ) {

                // The entry is the adapter's own object, so flipping isChoose here changes the row
                // drawn after notifyDataSetChanged at the end.
                val app = appInfoList[isPosition]
                val isSelect = app.isChoose
                // Read before any change; both branches rebuild the stored list from this value.
                val savedJson = MMKV.defaultMMKV().decodeString("appSettingInfo", "")
                Log.i("levelInstall","onItemClick::: isSelect"+isSelect)
                if (!isSelect) {
                    index++
                    app.isChoose = true
                    if (index == appInfoList.size) {
                        isSelectAll = true
                        TVChooseName.text =
                            resources.getString(R.string.cancel) + resources.getString(R.string.SelectAll)
                        tableTitleCB.setImageResource(R.drawable.ic_xianzhong)
                    }
                    Log.i("levelInstall","indexBase111:::"+indexBase+"appInfoList size"+appInfoList.size)

                    indexBase++

                    Log.i("levelInstall","indexBase222:::"+indexBase)
                    // Example with 5 listed apps and 3 stored: indexBase is 3, one choose tap
                    // makes it 4, which is below 5 and shows the partial icon, and a second tap
                    // makes it 5, which equals the size and sets isSelectAll.
                    if (indexBase == appInfoList.size) {
                        isSelectAll = true
                        TVChooseName.text =
                            resources.getString(R.string.cancel) + resources.getString(R.string.SelectAll)
                        tableTitleCB.setImageResource(R.drawable.ic_xianzhong)
                    }else{
                        if (indexBase<appInfoList.size){
                            TVChooseName.text =
                                resources.getString(R.string.cancel) + resources.getString(R.string.SelectAll)
                            tableTitleCB.setImageResource(R.drawable.ic_xianzhongjian)
                        }
                    }

                    Log.i("levelInstall","decodeString:::"+savedJson)

                    if (savedJson != null && savedJson.isNotEmpty()) {
                        saveAppInfo.clear()
                        // The tapped app is appended to a fresh parse of storage, so earlier picks
                        // stay and the whole list is written back.
                        saveAppInfo = Gson().fromJson(
                            savedJson,
                            object : TypeToken<ArrayList<AppInfo>>() {}.type
                        )

                        saveAppInfo.add(app)

                        MMKV.defaultMMKV().encode("appSettingInfo", Gson().toJson(saveAppInfo))

                    } else {
                        // Nothing stored yet, so the tapped app alone becomes the stored list.
                        saveAppInfo.clear()
                        saveAppInfo.add(app)

                        MMKV.defaultMMKV().encode("appSettingInfo", Gson().toJson(saveAppInfo))
                    }

                }else{
                    // Stays -1 when no stored entry matches, and then nothing is removed.
                    var chooseIndex=-1

                    app.isChoose=false
                    index--
                    indexBase--
                    isSelectAll=false
                    Log.i("levelccccc","indexBase"+indexBase)

                    // After unchoosing, one or more still counted shows the partial icon. Zero
                    // switches to the unselected icon and plain select-all text.
                    if (indexBase>0){
                        TVChooseName.text =
                            resources.getString(R.string.cancel) + resources.getString(R.string.SelectAll)
                        tableTitleCB.setImageResource(R.drawable.ic_xianzhongjian)
                    }else{
                        if (indexBase<1){
                            TVChooseName.text = getString(R.string.SelectAll)
                            tableTitleCB.setImageResource(R.drawable.ic_weixianzhong)
                        }
                    }

                    // When storage is empty, an unchoose tap changes only the counters, flag and
                    // header, and nothing is written.
                    if (savedJson != null && savedJson.isNotEmpty()) {
                        saveAppInfo.clear()
                        saveAppInfo = Gson().fromJson(
                            savedJson,
                            object : TypeToken<ArrayList<AppInfo>>() {}.type
                        )
                        // The loop variable shadows the index field, and a later match overwrites
                        // an earlier one, so the last matching position is removed.
                        for ((index, item) in saveAppInfo.withIndex()) {
                            if (item.packageName==app.packageName&&item.label==app.label){
                                chooseIndex=index
                            }
                        }

                        if (chooseIndex>=0) saveAppInfo.removeAt(chooseIndex)

                        Log.i("levelInstall","chooseList22222:::"+saveAppInfo.size)
                        MMKV.defaultMMKV().encode("appSettingInfo", Gson().toJson(saveAppInfo))

                    }

                }

                // Redraws every row, since both the tapped entry and the header state may have
                // changed.
                iAAdapter.notifyDataSetChanged()

            }

        }

        )

        tableTitle.setOnClickListener {
            selectAllMain()
        }

    }

    /**
     * Toggles between every listed app marked and stored, and none marked with the key removed.
     */
    private fun selectAllMain() {

        if (!isSelectAll) {

            var i = 0
            for (item in iAAdapter.getChoose()) {
                iAAdapter.getChoose()[i].isChoose = true
                i++
            }
            // Both counters equal the list size, so a later unchoose tap counts down from a full
            // list.
            index=iAAdapter.getChoose().size
            indexBase=iAAdapter.getChoose().size
            TVChooseName.text =
                resources.getString(R.string.cancel) + resources.getString(R.string.SelectAll)
            tableTitleCB.setImageResource(R.drawable.ic_xianzhong)
            isSelectAll = true

            // This is the adapter's list itself, so the stored JSON holds every listed entry with
            // its Base64 icon and isChoose true.
            val chooseAllList = iAAdapter.getChoose()
            for (value in chooseAllList){
                value.isChoose=true
            }

            // Removing first and then encoding replaces the stored list as a whole.
            MMKV.defaultMMKV().removeValueForKey("appSettingInfo")
            MMKV.defaultMMKV().encode("appSettingInfo", Gson().toJson(chooseAllList))

        } else {
            var j = 0
            for (item in iAAdapter.getChoose()) {

                iAAdapter.getChoose()[j].isChoose = false
                j++
            }
            index=0
            indexBase = 0
            TVChooseName.text =  getString(R.string.SelectAll)
            tableTitleCB.setImageResource(R.drawable.ic_weixianzhong)
            isSelectAll = false
            // Without the key, the next onResume takes the no-stored branch and lists every app
            // unmarked.
            MMKV.defaultMMKV().removeValueForKey("appSettingInfo")

        }

        iAAdapter.notifyDataSetChanged()

    }
    /**
     * Creates the dialog once, on first use, then only updates its message; a dialog that is
     * already showing is not shown again.
     */
    private fun showLoadingDialog(content:String) {
        if (!this::rxDialogShapeLoading.isInitialized) {
            rxDialogShapeLoading = RxDialogShapeLoading(this)
        }
        rxDialogShapeLoading?.let { loading ->
            loading.setMessage(content)
            if (!loading.isShowing()) {
                loading.show()
            }
        }
    }

    /**
     * Does nothing if the dialog was never created or is already closed.
     */
    private fun hideLoadingDialog() {
        if (this::rxDialogShapeLoading.isInitialized) {
            rxDialogShapeLoading?.let { loading ->
                if (loading.isShowing()) {
                    loading.cancel()
                }
            }
        }
    }

    /**
     * Queries every activity that answers ACTION_MAIN with CATEGORY_LAUNCHER, and builds one entry
     * per resolved activity, so an app with two launcher activities yields two entries. The label
     * comes from the application and the icon from the activity. onResume calls this on the IO
     * dispatcher.
     */
    fun getAllLauncherIconPackages(context: Context): MutableList<AppInfo> {
        var appInfoList = mutableListOf<AppInfo>()
        val launcherIntent = Intent()
        launcherIntent.action = Intent.ACTION_MAIN
        launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER)
        val resolveInfos: List<ResolveInfo> = context.packageManager.queryIntentActivities(launcherIntent, PackageManager.MATCH_ALL)
        for (info in resolveInfos) {

            //获取应用信息
                val appInfo:ApplicationInfo = packageManager
                        .getApplicationInfo(info.activityInfo.packageName,PackageManager.GET_META_DATA)

            // Activities whose process name equals this fixed string are left out of the list.
            if (info.activityInfo.processName=="com.pelvarel.vpn:background"){
            }else{
                val iconToString = drawableToString(info.activityInfo.loadIcon(packageManager))
                // Entries whose icon could not be turned into a string are skipped and only
                // logged.
                if (iconToString!=null){
                    val title = packageManager.getApplicationLabel(appInfo).toString()
                    val pName = info.activityInfo.packageName
                    val appInfoBean = AppInfo(title,pName,iconToString,false)
                    appInfoList.add(appInfoBean)
                }else{
                    Log.i("LevelTST","转换数据有问题！！")
                }

            }

        }
        return appInfoList
    }

    /**
     * Draws the drawable at its intrinsic size into an ARGB_8888 bitmap, compresses it as PNG, and
     * returns the bytes as Base64. It returns null only when the drawable is null.
     */
    private fun drawableToString(drawable: Drawable?): String? {
        drawable?.let {
            val bitmap = Bitmap.createBitmap(
                drawable.intrinsicWidth,
                drawable.intrinsicHeight,
                if (drawable.opacity!= PixelFormat.OPAQUE) Bitmap.Config.ARGB_8888 else Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(bitmap)
            drawable.setBounds(0,0,drawable.intrinsicWidth,drawable.intrinsicHeight)
            drawable.draw(canvas)
            // Only the starting capacity of the stream; for a 48 by 48 icon it is 48*48*4 = 9216
            // bytes, and the stream grows if the PNG is larger.
            val size = bitmap.width*bitmap.height*4
            // 创建一个字节数组输出流,流的大小为size
            val baos = ByteArrayOutputStream(size)
            // 设置位图的压缩格式，质量为100%，并放入字节数组输出流中
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos)
            // 将字节数组输出流转化为字节数组byte[]
            val imageBytes: ByteArray = baos.toByteArray()
            // Base64.DEFAULT wraps its output with line breaks, so the stored icon text contains
            // newlines.
            return Base64.encodeToString(imageBytes,Base64.DEFAULT)
        }

        return null

    }


}
