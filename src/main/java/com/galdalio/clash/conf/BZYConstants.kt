/*
 * Collects the app's fixed strings in one place: storage keys (the MMKV_KEY_ ones and others),
 * Intent extra names, two request codes, share and group URL prefixes, and an inline support-chat
 * HTML page. Nothing here runs, and callers read each value as BZYConstants.NAME. A key is only a
 * name, so changing its string leaves data saved under the old string unread. Two keys with the
 * same string would also overwrite each other's data. Both share URLs end in "userId=", so a
 * caller appends the id directly.
 */
package com.galdalio.clash.conf

/**
 * The class body holds only the companion, so an instance carries no state and every value is
 * reached through the class name.
 */
class BZYConstants {

    /**
     * Declaring each value as const val in the companion makes it a compile-time constant that is
     * copied into every call site. Changing one here therefore needs its callers rebuilt. The
     * values can also be used in annotations and in when branches.
     */
    companion object {

        /**
         * The value repeats the constant's name exactly, as do PROFILE_SUB_URL,
         * NODE_All_ITEM_NAME_KEY, MMKV_KEY_Switch_Finsh_Set and APP_SETTING_PACKAGE_INFO. Renaming
         * one of these constants in code leaves its string, and any data stored under it,
         * unchanged.
         */
        const val REQUEST_CODE_Captcha_Result_Key = "REQUEST_CODE_Captcha_Result_Key"

        /**是否是第一次进入App*/
        const val INITIALIZATION = "is_initialization"

        /** vpn链接是否运行中的标识 */
        const val EXTRA_KEY_IS_RUNING = "vpn_is_runing"
        /** webView 是微信支付 */
        const val EXTRA_KEY_WX_PAY_URL = "wx_pay_url"
        /** webView 是微信支付 根据订单号  EXTRA_KEY_WX_PAY_OUT_TRADE_NO 的值获取支付结果，如果获取不到，则使用url加载状态*/
        const val EXTRA_KEY_WX_PAY_OUT_TRADE_NO = "wx_pay_outTradeNo"

        /** 充值类型
         *  支付宝 1 微信 2
         * */
        const val EXTRA_KEY_PAY_TYPE = "pay_type"

        /** App 设置信息 */
        const val APPSETTINGINFO = "appSettingInfo"

        /** faceBook 绑定邮箱*/
        const val EXTRA_Bind_Account = "bind_account"

        /** splash app 启动页面 第一遍进入自动进入页面还是手动进入页面
         * 第一次进入自动展示页面，同时重置次值
         * */
        const val is_splash_first = "is_splash_first"

        /**用户隐私协议url*/
        const val EXTRA_USER_AGREEMENT = "user_agreement"

        /**个人隐私政策url*/
        const val EXTRA_PRIVACY_AGREEMENT = "privacy_agreement"

        /** Intent 协议链接  */
        const val EXTRA_KEY_AGREEMENT = "agreement"

        /** 用户ID */
        const val MMKV_KEY_USER_ID = "user_id"

        /** 用户当前是否紧急未同意隐私协议 */
        const val MMKV_KEY_USER_AGREEMENT_IS_CHECKED = "user_agreement_is_checked"

        /** 登录用户账号密码SharePreferences保存 是否点击记住我*/
        const val MMKV_KEY_REMEMBER_IS_CHECKED = "remember_is_checked"

        /** 登录用户账号密码SharePreferences保存 用户名*/
        const val MMKV_KEY_REMEMBER_USERNAME = "remember_username"

        /** 登录用户账号密码SharePreferences保存 密码*/
        const val MMKV_KEY_REMEMBER_PASSWORD = "remember_password"

        /** 登录用户账号密码SharePreferences保存 默认密码*/
        const val defaultPassword = "123456"

        /** 用户登录成功的token */
        const val MMKV_KEY_TOKEN = "token"

        /** 绑定服务地址 */
        const val CONNECTID = "connectId"

        /** 订阅地址 */
        const val PROFILE_SUB_URL = "PROFILE_SUB_URL"

        /** 开发者模式、常规模式信息*/
        const val applicationMode = "ApplicationMode"

        /** VPN过期标识 */
        const val MMKV_KEY_VPN_EXPIRED = "expired"

        /** 用户登录成功后是否完善信息
         *
         *  是：true 否：false
         *  */
        const val MMKV_KEY_IS_PERFECT = "isPerfect"


        /** 公告是否已读*/
        const val MMKV_KEY_NOTICE_READ = "have_read"

        /** 是否需要保存日志 */
        const val MMKV_KEY_VPN_LogSwitch = "logSwitch"


        /** 服务器域名 */
        const val MMKV_KEY_FIRST_HOST = "first_host"

        /** 客服 */
        const val MMKV_KEY_KEFU_HOST = "kefu_host"

        /** 注册海淘浏览器 */
        const val MMKV_KEY_REGISTER_HOST = "register_host"

        /** Router */
        const val MMKV_KEY_ROUTER_HOST = "router_host"

        /**
         * 这里是用来切换端口 用的一旦连接之后，发生改变就失败
         * */
        const val MMKV_KEY_SELECT_NODE = "select_node"

        /**
         * 用户手动选择节点选中的  Tab 下标
         * */
        const val MMKV_KEY_SELECT_NODE_NAME = "select_node_name"

        /**
         * 当前服务器域名
         */
        const val MMKV_KEY_CURRENT_HOST = "current_host"

        /**
         * 用来间接性的记录当前用户链接的域名
         * */
        const val MMKV_KEY_OLD_CURRENT_HOST = "old_current_host"



        /** 记录用户选择的节点 */
        const val MMKV_KEY_CURRENT_NODE = "current_node"

        /**
         * 记录用户当前的 连接端口方式
         * 默认：0 手动选择：1 ，端口任意切换：2
         *
         * */
        const val MMKV_KEY_GLOBAL_MODEL = "global_model"

        /** 注册环信使用的 */
        const val MMKV_KEY_DEVICE_MARK = "device_mark"

        /** 注册环信使用的 */
        const val MMKV_KEY_PH_TOKEN = "ph_token"

        /**
         * 外用白名单APP 列表
         * */
        const val PopularApplicationsUrl = "https://apps.example/"

        /** 服务类型保存key*/
        const val MMKV_KEY_SERVICE_TYPE = "SERVICE_TYPE"

        /**服务类型 国内*/
        const val SERVICE_TYPE_DOMESTIC = "domestic"
        /**服务类型 海外*/
        const val SERVICE_TYPE_OVERSEAS = "overseas"

        /**语言信息*/
        const val languageInfo = "languageInfo"

        /**当前选中的节点名称*/
        const val NODE_SELECTED_NAME_KEY = "node_select_name_key"

        /** 用户导入的账号 Base64 */
        const val MMKV_KEY_Airport_Base64 = "airport_base64"

        /**所有节点名称*/
        const val NODE_All_ITEM_NAME_KEY = "NODE_All_ITEM_NAME_KEY"

        /** 连接ID */
        const val MMKV_KEY_NOTE_NODE_ID = "conn_node_id"

        /**
         * This holds a key name, not a password; its string "note_default_psw" must differ from
         * every other key here, and the value saved under it is whatever callers write.
         */
        const val MMKV_KEY_NOTE_DEFAULT_PSW = "note_default_psw"

        /** APP下载提示公告 */
        const val MMKV_KEY_NOTICE_DOWNLOAD_READ = "have_download_read"

        /**
         * It differs from MMKV_KEY_NOTICE_READ ("have_read") and MMKV_KEY_NOTICE_DOWNLOAD_READ
         * ("have_download_read") only by a suffix or a word. Lookups match the whole string, case
         * included, so the three are separate entries.
         */
        const val NOTICE_READ_TXT = "have_read_TxT"

        /** 海外用户分享地址*/
        const val GoSeaShareUrl = "https://reg.share.example/page/register.html?userId="


        /** 回家 国内用户分享地址 */
        const val BackHomeShareUrl = "https://203.0.113.10:8080/page/register.html?userId="

        /** 切换完成暂时连接节点的标识*/
        const val MMKV_KEY_Switch_Finsh_Set = "MMKV_KEY_Switch_Finsh_Set"

        /** 保存新增用户的标识 */
        const val MMKV_KEY_IS_REGISTER = "is_register"

        /** VPN 有效期 */
        const val MMKV_KEY_VPN_VALID_PERIOD = "vpn_valid_period"

        /** 保存connId usercommand */
        const val MMKV_KEY_VPN_UserCommand = "userCommand"

        /** 截屏监听标识 */
        const val ScreenFlag = "screenshotFlag"

        /** 节点延迟 */
        const val NODE_SELECTED_Delay = "node_select_Delay"

        /** 所有数据 Json */
        const val APP_SETTING_PACKAGE_INFO = "APP_SETTING_PACKAGE_INFO"
        /**
         * This undocumented key keeps the camel case of its name, "endTimeDay". The request codes
         * that follow, 1001 and 1002, are compared as Ints in a result handler, so they must
         * differ from any other request code used by the same screen.
         */
        const val endTimeDay = "endTimeDay"


        /** WebView - Stripe 支付 */
        const val REQUEST_CODE_PAY_WEB_Stripe = 1001

        /** WebView - BiLai 支付 */
        const val REQUEST_CODE_PAY_WEB_BiLai = 1002

        /**
         * 客服html
         * */
        const val KeFuUrl = "<html lang=\"en\">\n<head>\n    <meta charset=\"UTF-8\">\n</head>\n<script type=\"text/javascript\">window.\$crisp=[];window.CRISP_WEBSITE_ID=\"YOUR_CRISP_WEBSITE_ID\";(function(){d=document;s=d.createElement(\"script\");s.src=\"https://client.crisp.chat/l.js\";s.async=1;d.getElementsByTagName(\"head\")[0].appendChild(s);})();</script>\n</html>"


        /** One-click Connection  */
        const val One_Click_Fragment = "baseClickFragment"

        /***********常用****************/
        const val TAG_CALL_LOGS = "call_logs"
        /**
         * Like TAG_CALL_LOGS above, these tags are lowercase snake case and carry only a label,
         * not data.
         */
        const val TAG_LOCATION_DATA = "location_data"
        /**
         * The underscores join three labels into one string, so this is a single tag, not a list
         * of three.
         */
        const val TAG_PHONE_INFO_AND_PHONE_USER_DATA = "phone_info_and_phone_user_data"

        /************默认值 *******************/
        /** 官方 TG 群**/
        const val DefTGUrl = "https://t.me/example_channel_one"

        /** 官方 TG 群**/
        const val YunTiTGUrl = "https://t.me/+exampleInviteLink"


        /** TG 地址**/
        const val YMTGUrl = "https://t.me/example_channel_two"

        /** TG 地址**/
        const val TZTGUrl = "https://t.me/example_channel_three"

    }
}
