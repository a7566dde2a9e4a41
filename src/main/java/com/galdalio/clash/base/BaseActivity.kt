/*
 * Provides a shared base for screens. It fixes portrait orientation and status bar styling, wraps
 * each layout in a common title-bar frame, and keeps the activity in ActivityCollector from
 * creation to destruction. While started, it observes remote service broadcasts and turns each
 * callback into an Event on an unbounded channel that subclasses can read. It also routes
 * HttpStatus values from a BaseViewMode to overridable hooks, manages one loading dialog, and
 * rotates the API host stored in MMKV using two different switching strategies.
 */
package com.galdalio.clash.base

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import com.galdalio.clash.R
import com.galdalio.clash.conf.Conf
import com.galdalio.clash.net.http.HttpStatus
import com.pelvarel.vpn.remote.Broadcasts
import com.pelvarel.vpn.remote.Remote
import com.pelvarel.vpn.service.store.ServiceStore
import com.galdalio.clash.util.ActivityCollector
import com.galdalio.clash.util.StatusBarUtils
import com.galdalio.clash.util.UiStore
import com.galdalio.clash.view.dialog.RxDialogShapeLoading
import com.tencent.mmkv.MMKV
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel

open class BaseActivity :  AppCompatActivity(), CoroutineScope by MainScope(), Broadcasts.Observer {
    var baseLoading: RxDialogShapeLoading?=null
    protected val uiStore by lazy { UiStore(this) }
    /**
     * Unlimited capacity means trySend from lifecycle and broadcast callbacks never fails for lack
     * of space, so events queue until a subclass consumes them.
     */
    protected val events = Channel<Event>(Channel.UNLIMITED)
    val serStore by lazy { ServiceStore(this) }

    lateinit var titleBar:RelativeLayout
    lateinit var backIv:AppCompatImageView
    lateinit var title:TextView
    lateinit var more_tv:TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        StatusBarUtils.with(this).init()
        // Layout-fullscreen lets content draw under the status bar, and the light-status-bar flag
        // asks for dark status icons.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        ActivityCollector.addActivity(this)
    }

    /**
     * Inflates activity_base and adds the subclass layout to fl_container at full width and
     * height. The four title-bar views are bound here, so calling showTitleBar, setMoreBar or
     * updateMoreBar before setContentView throws UninitializedPropertyAccessException.
     */
    override fun setContentView(layoutResID: Int) {
        val vg = View.inflate(this, R.layout.activity_base,null)
        titleBar= vg.findViewById(R.id.rl_title_bar)
        backIv= vg.findViewById(R.id.iv_back)
        title= vg.findViewById(R.id.tv_title)
        more_tv= vg.findViewById(R.id.tv_more)

        val rootView:FrameLayout= vg.findViewById(R.id.fl_container)
        val lp= FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        rootView.addView(View.inflate(this, layoutResID,null),lp)
        super.setContentView(vg)
    }

    override fun onStart() {
        super.onStart()
        // The observer is registered only between onStart and onStop, so broadcasts that arrive
        // while the screen is stopped produce no events.
        Remote.broadcasts.addObserver(this)
        events.trySend(Event.ActivityStart)
    }

    override fun onStop() {
        super.onStop()
        Remote.broadcasts.removeObserver(this)
        events.trySend(Event.ActivityStop)
    }

    override fun onDestroy() {
        super.onDestroy()
        ActivityCollector.removeActivity(this)
        // Cancels the MainScope this class delegates to, which stops coroutines launched from the
        // activity.
        cancel()
    }

    fun showTitleBar(titleText:String){
        titleBar.visibility= View.VISIBLE
        title.text=titleText
        backIv.setOnClickListener { onBackPressed() }

    }

     fun setMoreBar(moreInfo:String,listener: View.OnClickListener){
        more_tv.visibility= View.VISIBLE
        more_tv.text=moreInfo
        more_tv.setOnClickListener(listener)
    }

    fun updateMoreBar(moreInfo: String){
        more_tv.text=moreInfo
    }

     open fun observe(activity: BaseActivity, viewMode:BaseViewMode){
        // Statuses that are not Loading, Success or Failure are ignored.
        viewMode.statusData.observe(activity)
        {
            if(it is HttpStatus.Loading){
                activity.httpLoading(it)
            }else if(it is HttpStatus.Success){
                activity.httpSuccess(it)
            }else if(it is HttpStatus.Failure){
                activity.httpFailure(it)
            }
        }
    }


    /**
     * These hooks are empty, so subclasses override only the ones they need.
     */
    open fun httpFailure(httpStatus: HttpStatus.Failure) {

    }
    open fun httpLoading(httpStatus: HttpStatus.Loading) {

    }
    open fun httpSuccess(httpStatus: HttpStatus.Success) {

    }

     // Hides the soft keyboard when any view except an EditText is touched
     open fun setupUI(view: View) {
        if (view !is EditText) {
            // Returning false leaves the touch unconsumed, so the view still handles it after the
            // keyboard is hidden.
            view.setOnTouchListener { _, _ ->
                hideSoftKeyboard(this)
                false
            }
        }
        if (view is ViewGroup) {
            for (i in 0 until view. childCount) {
                val innerView = view.getChildAt(i)
                setupUI(innerView)
            }
        }
    }

     open fun hideSoftKeyboard(activity: Activity) {
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Without a focused view there is no window token to pass, so nothing is hidden.
        if (activity.currentFocus !=null ){
            imm.hideSoftInputFromWindow(activity.currentFocus!!.windowToken, 0)
        }

    }

    override fun onProfileChanged() {
        events.trySend(Event.ProfileChanged)
    }

    /**
     * The uuid and reason are dropped, so observers only learn that an update finished or failed.
     */
    override fun onProfileUpdateCompleted(uuid: UUID?) {
        events.trySend(Event.ProfileUpdateCompleted)
    }

    override fun onProfileUpdateFailed(uuid: UUID?, reason: String?) {
        events.trySend(Event.ProfileUpdateFailed)
    }

    override fun onProfileLoaded() {
        events.trySend(Event.ProfileLoaded)
    }

    override fun onServiceRecreated() {
        events.trySend(Event.ServiceRecreated)
    }

    override fun onStarted() {
        events.trySend(Event.ClashStart)
    }

    override fun onStopped(cause: String?) {
        events.trySend(Event.ClashStop)
    }

    enum class Event{
        ServiceRecreated,
        ActivityStart,
        ActivityStop,
        ClashStop,
        ClashStart,
        ProfileLoaded,
        ProfileChanged,
        ProfileUpdateCompleted,
        ProfileUpdateFailed
    }

    fun showLoading(str:String, context: Context){
        val s :String
        // An empty message falls back to a fixed default text.
        if(TextUtils.isEmpty(str)){
            s= "进行中..."
        }else{
            s=str
        }
        // The dialog is created once, with the context of the first call. Later calls reuse it and
        // only change its message, and show is skipped while it is already visible.
        if (baseLoading == null){
            baseLoading=RxDialogShapeLoading(context)
           }
        baseLoading?.setMessage(s)
        if (baseLoading!=null&&!baseLoading!!.isShowing){
            baseLoading?.show()
               }

    }

    fun hideLoading(){
        if (baseLoading!=null&&baseLoading!!.isShowing){
            baseLoading?.cancel()
           }
    }

    /**
     * 判断当前使用的域名是否在域名数组中
     * 如果存在把当前使用的域名从域名数组中移除
     * 如果当前数组中没有，就在数组中取第一个作为当前使用域名，同时把当前数字的第一个从数组中移除
     */
    @Synchronized
    fun switchServer():Boolean{
        // Walks the saved host set in iteration order. The current host is removed when met, and
        // the first other host becomes current; it is also removed, and the previous host is saved
        // under old_current_host. Example: set {A, B} with current A. If A comes first, it is
        // removed and B is taken, leaving an empty set. If B comes first, the set keeps A. The
        // method returns true only when a different host was chosen.
        var mmkv= MMKV.defaultMMKV()
        var currenthost= mmkv.decodeString("current_host","https://api.service.example")

        val hostSet = mmkv.decodeStringSet("router_host",java.util.HashSet<String>())
        var isChange=false
        if(hostSet == null){
            return false
        }else{
            if(hostSet.isEmpty()){
                Log.d(Conf.TAG,"routerHost isEmpty")
                return false
            }else{
                var iter = hostSet.iterator()
                Log.d(Conf.TAG,"routerHost not empty")
                // 如果原来的是当前使用的domain,就删除，当然保存的旧的domain
                while (iter.hasNext()){
                    var host = iter.next()
                    // 如果是当前使用的，就把iterator指向下一个值
                    if (host==currenthost){
                        //删除在数组中已经存在的
                        iter.remove()
                    }else{
                        // 如果不是当前使用的，就取该值作为当前使用的
                        mmkv.encode("old_current_host",currenthost)
                        // 删除之前的值
                        iter.remove()
                        currenthost = host
                        isChange=true
                        break
                    }
                }
                // 同步存本地
                mmkv.encode("router_host",hostSet)
                // Both keys are written even when nothing changed, so a set that held only the
                // current host is stored empty.
                mmkv.encode("current_host",currenthost)
                return isChange
            }
        }
    }

    open fun switchServer2():Boolean{
        val routerHost = MMKV.defaultMMKV().decodeStringSet("router_host", HashSet<String>())
        var switchFinishSet = MMKV.defaultMMKV().decodeStringSet("MMKV_KEY_Switch_Finsh_Set", HashSet<String>())
        var currentDomain = MMKV.defaultMMKV().decodeString("current_host", "https://api.service.example/")

        var find = false
        if (routerHost != null) {
            if(routerHost.isNotEmpty()) {
                Log.d(Conf.TAG, "switchFinishSet.size==>"+switchFinishSet?.size!!+" , routerHost.size==>"+routerHost.size)
                // The tried set is kept in MMKV and is only cleared by the restart dialogs, so
                // once every host is used, this stays false.
                if(switchFinishSet!!.size>=routerHost.size){
                    return false
                }
                // The current host counts as tried wherever it comes in the set's order.
                if (routerHost.contains(currentDomain)) switchFinishSet.add(currentDomain)
                // Example: hosts {A, B, C}, nothing tried yet, and current A. A is marked as
                // tried, and if B is the next untried host in order, B becomes current and the
                // tried set is {A, B}. The next call reaches C, and the call after that returns
                // false at the size check.
                for (element in routerHost) {
                    if (element == currentDomain) {
                        switchFinishSet.add(element)
                        MMKV.defaultMMKV().encode("MMKV_KEY_Switch_Finsh_Set",switchFinishSet)
                        continue
                    }
                    if (switchFinishSet.contains(element)) {
                        continue
                    }
                    Log.e("Retry", "切换到新url:$element")
                    switchFinishSet.add(element)
                    MMKV.defaultMMKV().encode("MMKV_KEY_Switch_Finsh_Set",switchFinishSet)
                    currentDomain = element
                    find = true
                    break
                }
                //切换默认域名
                MMKV.defaultMMKV().encode("current_host",currentDomain)
            }else{
                Log.d(Conf.TAG, "routerHost isEmpty")
                return false
            }
        }
        // find is true only when an untried host was picked. current_host is rewritten either way,
        // with its old value if no host was found, and a null host set returns false without
        // writing anything.
        return find
    }

}
