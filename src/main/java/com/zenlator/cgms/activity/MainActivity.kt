/*
 * Hosts the app's main screen: a five-page pager with a bottom tab bar, plus a foreground service
 * that it both starts and binds. onCreate sets things up in a fixed order. initView builds the
 * pager and binds the service. initConfig creates vmSetting, which the later getUserInfo and the
 * bus observers call into. Event-bus observers then switch tabs, react to calibration results and
 * expired tokens, and push threshold or push-client-id updates to the server. The user-setting
 * observer stores recordID, and alert updates are dropped until it is set. Share mode comes either
 * from intent extras or from a notification JSON payload. Delayed prompts and notification work
 * all run on one static main-looper handler, which onDestroy clears. Orientation changes toggle
 * immersive mode and hide or show the tab bar.
 */
package com.zenlator.cgms.activity

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PersistableBundle
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import android.text.TextUtils
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.ViewModelProviders
import androidx.lifecycle.rxLifeScope
import androidx.viewpager.widget.ViewPager

import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.DeviceUtils
import com.blankj.utilcode.util.LanguageUtils
import com.blankj.utilcode.util.PermissionUtils
import com.blankj.utilcode.util.RomUtils
import com.google.gson.Gson
import com.igexin.sdk.PushManager
import com.kongzue.dialog.v3.TipDialog
import com.kongzue.dialog.v3.WaitDialog
import com.zenlator.cgms.CgmsApplication
import com.zenlator.cgms.R
import com.zenlator.cgms.activity.base.BaseActivity
import com.zenlator.cgms.activity.main.MainTabView
import com.zenlator.cgms.activity.settings.ThresholdManager
import com.zenlator.cgms.adapter.viewpager.MainViewPagerAdapter
import com.zenlator.cgms.android14.liveEventBus.MyLiveEventBus
import com.zenlator.cgms.constants.Constant
import com.zenlator.cgms.dialog.CgmConfirmDialog
import com.zenlator.cgms.dialog.ConfirmDialog
import com.zenlator.cgms.entity.AlertEntity
import com.zenlator.cgms.entity.Calibration
import com.zenlator.cgms.entity.ShareUserEntity
import com.zenlator.cgms.entity.TokenExpired
import com.zenlator.cgms.entity.objectbox.TransmitterEntity
import com.zenlator.cgms.fragment.event2.EventFragmentV2
import com.zenlator.cgms.manager.AppUpdateManager
import com.zenlator.cgms.manager.ChartManager
import com.zenlator.cgms.manager.EventManager
import com.zenlator.cgms.manager.LanguageUnitManager
import com.zenlator.cgms.manager.TransmitterManager
import com.zenlator.cgms.manager.UnitManager
import com.zenlator.cgms.manager.UserInfoManager
import com.zenlator.cgms.service.MainService
import com.zenlator.cgms.util.AppIdentifyUtil
import com.zenlator.cgms.util.ClickUtils
import com.zenlator.cgms.util.ContextUtils
import com.zenlator.cgms.util.EventUploadUtils
import com.zenlator.cgms.util.LogUtils
import com.zenlator.cgms.util.MMKVUtil
import com.zenlator.cgms.util.ScanUtils
import com.zenlator.cgms.util.ToastUtil
import com.zenlator.cgms.util.permission.PermissionListener
import com.zenlator.cgms.viewmodel.SettingsViewModel
import com.zenlator.cgms.viewmodel.UserViewModel
import com.zenlator.cgms.widget.MainViewPager
import com.rxlife.coroutine.RxLifeScope
import com.tencent.bugly.crashreport.CrashReport
import com.tencent.mmkv.MMKV

import java.text.DateFormatSymbols
import java.util.Date
import java.util.Locale

import kotlin.math.abs

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Display CGM data.
 */
class MainActivity : BaseActivity<SettingsViewModel>() {

    /**
     * Created in initConfig, so it is null before that call. getUserInfo, getCid and the alert
     * observer use safe calls and quietly do nothing while it is null.
     */
    var vmSetting: UserViewModel? = null
    /**
     * Holds the id of the first user glucose-setting record, set by the mUserBg observer. The
     * alertUpdateValue observer returns early while this is still null.
     */
    private var recordID: String? = null
    val NEW_SENSOR = 1

    /**
     * Holds the epoch milliseconds of the last update check. It starts at 0, so the first onResume
     * always checks.
     */
    var lastCheckUpdate: Long = 0L

    var lastResumeTime: Long = 0L

    /**
     * Holds the wall-clock time of the last accepted tab switch, used for the 800 ms debounce in
     * the tab listener.
     */
    private var lastTabChangeTime: Long = 0L

    /**
     * Set and cleared by serviceConn. It is null until the bind completes, so onPause only calls
     * the service once the connection exists.
     */
    private var serviceBinder: MainService.MainServiceBinder? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        LogUtils.xLog(
            "页面", "MainActivity创建 " +
                    "版本名称:${AppUtils.getAppVersionName()}  版本号:${AppUtils.getAppVersionCode()}  设备信息:${RomUtils.getRomInfo()} + ${DeviceUtils.getSDKVersionName()} + ${DeviceUtils.getModel()}"
        )

        // Notification posting needs a runtime grant only from API 33 on, so older devices skip
        // the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            PermissionUtils.permission("android.permission.POST_NOTIFICATIONS").request()
        }

        enableBluetooth()

        val mainServiceIntent = Intent(this, MainService::class.java)
        // From API 26 on, a service started from here must be started as a foreground service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(mainServiceIntent)
        } else {
            startService(mainServiceIntent)
        }

        // Order matters here. initConfig creates vmSetting, and getUserInfo below calls
        // vmSetting?.getUserHealth(); with the two calls swapped, that call and its observer would
        // silently not run.
        initView()
        initConfig()
        checkPermission()
        initLiveEvent()

        // Runs the device-list check in the activity's lifecycle scope; getDeviceList itself moves
        // to the IO dispatcher.
        rxLifeScope.launch {
            getDeviceList()
        }

        getUserInfo()

        // The app always opens on the HOME page, which is pager index 2.
        findViewById<MainViewPager>(R.id.viewpager).currentItem = HOME


        // When no mobile number is cached, the profile is requested. A number is stored only if it
        // is longer than 10 characters: an 11-character number is kept, a 10-character one is
        // ignored. The observer assigns the local variable later, so CrashReport.setUserId at the
        // end of onCreate uses whatever value mobile holds when that line runs.
        var mobile: String? = MMKV.defaultMMKV().decodeString("mobile_num", "")
        if (mobile.isNullOrBlank()) {
            vm.me()
            vm.meData.observe(this@MainActivity) { user ->
                if (!user.phoneNumber.isNullOrBlank()) {
                    if ((user.phoneNumber?.length ?: 0) > 10) {
                        mobile = user.phoneNumber
                        UserInfoManager.instance().setMobile(mobile!!)
                    }
                }
            }
        }

        rxLifeScope.launch {
            // Events are loaded only when the launching intent carries that extra with that exact
            // value.
            if ("from_login_page" == intent.getStringExtra("from_begin_login")) {
                EventManager.instance().load()
            }
        }

        rxLifeScope.launch(onCreateCoroutine())

        resetRecord()

        // Pads the root container by the navigation-bar height so content clears the bar. API 30+
        // reads the navigationBars inset type, and older versions read systemWindowInsetBottom.
        // The insets are returned unconsumed, so children still receive them.
        findViewById<ConstraintLayout>(R.id.container).setOnApplyWindowInsetsListener { _, insets ->

            val navigationBarHeight: Int

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val windowInsets =
                    insets.getInsets(WindowInsets.Type.navigationBars())
                navigationBarHeight = windowInsets.bottom
            } else {
                navigationBarHeight =
                    (insets.systemWindowInsetBottom)
            }

            findViewById<ConstraintLayout>(R.id.container)
                .setPadding(0, 0, 0, navigationBarHeight)
            insets
        }

        // Lets other components re-run registerDevice on demand, besides the call in every
        // onResume.
        MyLiveEventBus.get<Boolean>("RE_REGISTER_DEVICE")
            .observe(this) {
                registerDevice()
            }

        // Accepts only indices HISTORY (0) through EVENT (4), so a posted 5 or -1 is ignored. It
        // sets the pager directly instead of going through the tab-change listener in initView.
        MyLiveEventBus.get<Int>("JUMP_TO_TAB")
            .observe(this) { tabIndex ->
                if (tabIndex >= HISTORY && tabIndex <= EVENT) {
                    findViewById<MainViewPager>(R.id.viewpager).currentItem = tabIndex
                }
            }

        MyLiveEventBus.get<Boolean>("GO_TO_HISTORY")
            .observe(this) {
                findViewById<MainViewPager>(R.id.viewpager).currentItem = HISTORY
            }


        val defaultTransmitterModel = TransmitterManager.instance().defaultModel
        // The crash-report user id is the default transmitter's serial number, falling back to the
        // mobile number when there is no default transmitter.
        CrashReport.setUserId((defaultTransmitterModel?.entity?.deviceSn ?: mobile))
    }

    /**
     * Requests the user's health records and saves the name parts of the first record. An empty
     * record list leaves the stored name unchanged.
     */
    private fun getUserInfo() {
        vmSetting?.getUserHealth()
        vmSetting?.healthData?.observe(this@MainActivity) { dataBeans ->
            if (dataBeans.records.isNotEmpty()) {
                val userInfo = dataBeans.records[0]
                UserInfoManager.instance().saveUserName(
                    userInfo.name,
                    userInfo.surname,
                    userInfo.middleName,
                    userInfo.givenName
                )

            }
        }
    }

    /**
     * Runs only while the MMKV flag "not_register" is true; a missing flag counts as true. It also
     * needs a default transmitter whose expirationTime is non-zero. That value is copied into et
     * before the whole entity is serialized with Gson. The request runs in a newly constructed
     * RxLifeScope rather than the activity's rxLifeScope.
     */
    private fun registerDevice() {
        if (MMKVUtil.decodeBoolean("not_register", true)) {
            val transmitterModel = TransmitterManager.instance().defaultModel
            transmitterModel?.entity?.let {
                if (it.expirationTime != 0) {
                    it.et = it.expirationTime
                    val dataJ = Gson().toJson(it)
                    val registerCallBack = registerDeviceCallback()
                    RxLifeScope().launch(onRegisterSnDeviceBlock(dataJ, registerCallBack), onRegisterSnDeviceError(registerCallBack))
                }
            }
        }
    }

    private fun resetRecord() {
        rxLifeScope.launch(resetRecordCoroutine())
    }

    /**
     * A null or empty client id is ignored. Otherwise it posts JSON in insertion order, because
     * LinkedHashMap keeps order: cid, then the brand name as app, then unit fixed to "0".
     */
    private fun getCid(cid: String?) {
        if (!cid.isNullOrEmpty()) {
            val map: MutableMap<String, String?> = LinkedHashMap()
            map["cid"] = cid
            map["app"] = AppIdentifyUtil.instance().brandName
            map["unit"]= "0"
            val mapPut = Gson().toJson(map)

            vmSetting?.postCid(mapPut)
        }
    }

    companion object {

        private const val TAG = "MainActivity"

        /**
         * There is one handler on the main looper for every instance of this activity. onDestroy
         * removes every pending task on it, including tasks posted by another instance.
         */
        private val mHandler = Handler(Looper.getMainLooper())

        /**
         * These are pager positions, and the tab bar uses the same values. The JUMP_TO_TAB range
         * check relies on HISTORY..EVENT being the contiguous range 0..4.
         */
        const val HISTORY = 0// 历史
        const val TRENDS = 1 // 趋势
        const val HOME = 2 // cgm
        const val BG = 3
        const val EVENT = 4 // event

        /**
         * 声明一个静态变量用于记录上次调用 applyLanguageWithDelay 的时间
         */
        private var lastCalledTime: Long = 0
    }

    /**
     * Opens the system prompt for exempting this package from battery optimizations. The activity
     * argument only supplies the package name. Any exception, such as no activity handling the
     * intent, is logged and swallowed.
     */
    internal fun ignoreBatteryOptimization(activity: Activity) {
        try {
            val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
            intent.data = Uri.parse("package:" + activity.packageName)
            startActivity(intent)
        } catch (e: Exception) {
            LogUtils.eAiDex("跳转省电优化设置出错")
        }
    }

    private fun initView() {
        // With five pages and a limit of 4, every page stays within range of any current page, so
        // no fragment is destroyed by paging. The adapter behavior lets only the visible fragment
        // reach RESUMED.
        findViewById<MainViewPager>(R.id.viewpager).offscreenPageLimit = 4
        findViewById<MainViewPager>(R.id.viewpager).adapter =
            MainViewPagerAdapter(supportFragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT)
        findViewById<MainTabView>(R.id.main_tab_view)
            .setOnTabChange { tab ->
                if (tab == HISTORY) {
                    MyLiveEventBus.get<Boolean>("ON_HISTORY_TAB_CHANGE").post(true)
                }

                if (tab == EVENT) {
                    MyLiveEventBus.get<Boolean>("ON_EVENT_TAB_CHANGE").post(true)
                }

                // The BG and EVENT tabs are refused while viewing a shared user. The pager
                // is not moved and false is returned.
                if ((tab == BG || tab == EVENT) && UserInfoManager.shareUserEntity != null) {
                    val info = resources.getString(R.string.denied)
                    ToastUtil.show(info)
                    false
                } else {
                    val currentTime = System.currentTimeMillis()
                    // Taps closer than 800 ms to the last accepted switch are refused: accepted at
                    // t=1000, a tap at 1500 is refused and one at 1800 is accepted. abs() makes a
                    // backward clock jump count as elapsed time.
                    if (abs(currentTime - lastTabChangeTime) >= 800) {
                        lastTabChangeTime = currentTime
                        // Leaving the EVENT page asks that fragment first. If needConfirmLeave
                        // returns true, the pager is not moved here, and moving to the requested
                        // tab is left to the callback from hasConfirmCallback.
                        if (findViewById<MainViewPager>(R.id.viewpager).currentItem != EVENT) {
                            findViewById<MainViewPager>(R.id.viewpager).setCurrentItem(tab, false)
                            true
                        } else {
                            // 离开事件页前可能需要用户确认
                            val eventFragment = (findViewById<MainViewPager>(R.id.viewpager).adapter as MainViewPagerAdapter)
                                .getItem(EVENT) as EventFragmentV2
                            val hasConfirm = eventFragment.needConfirmLeave(hasConfirmCallback(this, tab))
                            if (hasConfirm) {
                                false
                            } else {
                                findViewById<MainViewPager>(R.id.viewpager).setCurrentItem(tab, false)
                                true
                            }
                        }
                    } else {
                        false
                    }
                }
            }

        // Keeps the tab bar in step with the pager when the page changes by swipe or by setting
        // currentItem in code.
        findViewById<MainViewPager>(R.id.viewpager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageSelected(position: Int) {
                    findViewById<MainTabView>(R.id.main_tab_view).check(position)
                }

                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) {
                }

                override fun onPageScrollStateChanged(state: Int) {}
            })


        // Fills shared display strings from the current resources, so they follow the active
        // language; the REFRESH_REMOTEVIEW observer recomputes the minutes-ago text.
        Constant.strNow = resources.getString(R.string.now)
        Constant.strMinutesAgo = resources.getString(
            R.string.min_ago,
            TransmitterManager.instance().defaultModel?.minutesAgo.toString()
        )

        MyLiveEventBus.get<Boolean>("REFRESH_REMOTEVIEW").observe(this) {
            Constant.strMinutesAgo = resources.getString(
                R.string.min_ago,
                TransmitterManager.instance().defaultModel?.minutesAgo.toString()
            )

        }

        UserInfoManager.instance().getUserHealth()

        ContextUtils.init(this)
        // BIND_AUTO_CREATE creates the service if it is not yet running. This bind is paired with
        // unbindService in onDestroy.
        bindService(Intent(this, MainService::class.java), serviceConn, Context.BIND_AUTO_CREATE)
    }

    /**
     * Returns early when a default transmitter with a device id already exists. Otherwise it reads
     * every TransmitterEntity from the object store on the IO dispatcher, and asks the server for
     * the device list only when the local box is empty.
     */
    private suspend fun getDeviceList() {
        withContext(Dispatchers.IO) {
            if (TransmitterManager.instance().defaultModel != null && TransmitterManager.instance().defaultModel?.deviceID != null) {
                return@withContext
            }
            val boxStore = CgmsApplication.boxStore
            //设备数据箱子
            val transmitterEntityBox = boxStore.boxFor(TransmitterEntity::class.java)

            val list = transmitterEntityBox.all
            if (list == null || list.size == 0) {
                LogUtils.data("device list 0")
                UserInfoManager.instance().getDeviceList(this@MainActivity)
            }
        }
    }

    /**
     * Loads the glucose unit for the current language and creates vmSetting. It also handles any
     * notification payload, with a 1.5 s delay. The from_begin extra defaults to true, so a plain
     * launch loads the user's glucose settings. With from_begin false and sharing true, share mode
     * is entered from the ShareUserEntity extra after 1.5 s.
     */
    private fun initConfig() {
        UnitManager.loadUnit(LanguageUnitManager.getCurrentLanguageCode())
        vmSetting = ViewModelProviders
            .of(this)[UserViewModel::class.java]

        processNotificationShare(intent, true)

        val openNormal = intent.getBooleanExtra("from_begin", true)
        if (openNormal) {
            vmSetting?.getUserBgSetting()
        } else {
            val openFromShare = intent.getBooleanExtra("sharing", false)
            if (openFromShare) {

                val shareUserEntity =
                    intent.getParcelableExtra<ShareUserEntity>("shareUserEntity")

                // The delayed task sets the shared user, shows a loading dialog and downloads all
                // of that user's data. The callback from initConfigDownloadCallback handles the
                // result.
                mHandler.postDelayed({
                    //分享模式
                    UserInfoManager.shareUserEntity = shareUserEntity

                    WaitDialog.show(this, getString(R.string.loading))
                    EventUploadUtils.downloadAllData(
                        UserInfoManager.shareUserEntity?.id,
                        initConfigDownloadCallback(shareUserEntity, this)
                    )
                }, 1500)
            }
        }

        // The first record supplies recordID and the upper and lower thresholds. Each non-null
        // bound updates ThresholdManager and Constant, then refreshes the default model and chart,
        // so both bounds present trigger two refreshes.
        vmSetting?.mUserBg?.observe(this) { dataBeans ->
            if (dataBeans.records.isNotEmpty()) {

                UserInfoManager.instance().updateHealth(dataBeans.records[0])

                recordID = dataBeans.records[0].id
                val hyperL = dataBeans.records[0].glucoseUpper
                val hypoL = dataBeans.records[0].glucoseLower
                val defaultModel = TransmitterManager.instance().defaultModel
                if (hyperL != null) {
                    ThresholdManager.hyperThreshold = hyperL
                    Constant.hyper_value = hyperL
                    if (defaultModel != null) {
                        rxLifeScope.launch {
                            TransmitterManager.instance().updateModel(defaultModel)
                            ChartManager.instance().onUpdate?.invoke()
                        }
                    }
                }
                if (hypoL != null) {
                    ThresholdManager.hypoThreshold = hypoL
                    Constant.hypo_value = hypoL
                    if (defaultModel != null) {
                        rxLifeScope.launch {
                            TransmitterManager.instance().updateModel(defaultModel)
                            ChartManager.instance().onUpdate?.invoke()
                        }
                    }
                }
            } else {
                // With no stored record, the current Constant thresholds become the local
                // thresholds and are sent to the server as a new setting, with a null id.
                val mapPut: MutableMap<String, Float> = LinkedHashMap()
                mapPut["glucoseUpper"] = Constant.hyper_value
                mapPut["glucoseLower"] = Constant.hypo_value

                val defaultModel = TransmitterManager.instance().defaultModel
                ThresholdManager.hyperThreshold = Constant.hyper_value
                ThresholdManager.hypoThreshold = Constant.hypo_value
                if (defaultModel != null) {
                    rxLifeScope.launch {
                        TransmitterManager.instance().updateModel(defaultModel)
                        ChartManager.instance().onUpdate?.invoke()
                    }
                }
                val dataJ = Gson().toJson(mapPut)
                vmSetting?.updateUserBgSetting(null, dataJ)
            }
        }
    }

    /**
     * Stores the binder on connect and clears it on an unexpected disconnect. The cast assumes
     * MainService returns its MainServiceBinder.
     */
    private val serviceConn: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            serviceBinder = binder as MainService.MainServiceBinder
        }

        override fun onServiceDisconnected(name: ComponentName) {
            serviceBinder = null
        }
    }

    /**
     * Switches back to HOME and handles any notification payload with the shorter 500 ms delay.
     * setIntent is not called, so later reads of intent still return the original launch intent.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        findViewById<MainViewPager>(R.id.viewpager).currentItem = HOME

        intent?.let {
            processNotificationShare(it, false)
        }
    }

    /**
     * Enters share mode only when the payload holds an "authorization" object with non-empty "id"
     * and "userAlias" values. For example, {"authorization":{"id":"a1","userAlias":"b"}} makes a1
     * the shared user. A payload that is not valid JSON makes JSONObject throw JSONException,
     * which is not caught here. The delay is 1500 ms from onCreate and 500 ms from onNewIntent.
     */
    private fun processNotificationShare(intent: Intent, isOnCreate: Boolean) {
        val mJsonObject: JSONObject
        val payload = intent.getStringExtra("payload")
        var id = ""
        var userAlias = ""
        if (payload != null && payload.isNotEmpty()) {
            mJsonObject = JSONObject(payload)
            if (mJsonObject.has("authorization")) {
                val jsonObject: JSONObject = mJsonObject.getJSONObject("authorization")
                id =
                    if (jsonObject.has("id")) jsonObject.getString("id") else ""
                userAlias =
                    if (jsonObject.has("userAlias")) jsonObject.getString("userAlias") else ""
                if (id.isNotEmpty() && userAlias.isNotEmpty()) {
                    mHandler.postDelayed({
                        //分享模式
                        val shareUserEntity = ShareUserEntity(0)
                        shareUserEntity.id = id
                        shareUserEntity.userAlias = userAlias
                        UserInfoManager.shareUserEntity = shareUserEntity

                        WaitDialog.show(this, getString(R.string.loading))

                        LogUtils.data("从通知进入高低血糖 ,EVENT_KEY_SHARE")
                        MyLiveEventBus.get("share", ShareUserEntity::class.java)
                            .post(shareUserEntity)
                        EventUploadUtils.downloadAllData(
                            UserInfoManager.shareUserEntity?.id,
                            processShareDownloadCallback(shareUserEntity, this)
                        )
                    }, if (isOnCreate) 1500L else 500L)
                }
            }
        }
    }

    /**
     * 检查是否开启了定位
     * @return
     * true 开启，
     * false 没开启，
     */
    val isLocationEnabled: Boolean
        get() {
            // From API 19 on, location counts as on unless LOCATION_MODE is LOCATION_MODE_OFF, and
            // a missing setting yields false. Earlier versions count it as on when the list of
            // allowed providers is non-empty.
            var locationMode = 0
            val locationProviders: String
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                locationMode = try {
                    Settings.Secure.getInt(
                        contentResolver,
                        Settings.Secure.LOCATION_MODE
                    )
                } catch (e: Settings.SettingNotFoundException) {
                    e.printStackTrace()
                    return false
                }
                return locationMode != Settings.Secure.LOCATION_MODE_OFF
            }
            locationProviders = Settings.Secure.getString(
                contentResolver,
                Settings.Secure.LOCATION_PROVIDERS_ALLOWED
            )
            return !TextUtils.isEmpty(locationProviders)
        }

    /**
     * Registers observers tied to this activity's lifecycle. eventGoHistory moves the pager to
     * HOME. Calibration results show a success or error dialog. An expired token logs the user out
     * and starts login with CLEAR_TASK and NEW_TASK, which removes this activity's task.
     */
    private fun initLiveEvent() {
        MyLiveEventBus.get("eventGoHistory", String::class.java)
            .observe(this) {
                findViewById<MainViewPager>(R.id.viewpager)
                    .currentItem = HOME
            }
        MyLiveEventBus.get("calibration", Calibration::class.java)
            .observe(this) { calibration ->
                runOnUiThread {
                    if (calibration.isSucc) {
                        WaitDialog.show(
                            this,
                            resources.getString(R.string.calibration_success),
                            TipDialog.TYPE.SUCCESS
                        )
                    } else {
                        WaitDialog.show(
                            this,
                            resources.getString(R.string.calibration_fail),
                            TipDialog.TYPE.ERROR
                        )
                    }
                }
            }
        MyLiveEventBus.get("Token_expired", TokenExpired::class.java)
            .observe(this) { tokenExpired ->
                ToastUtil.show(tokenExpired.msg)
                UserInfoManager.instance().onUserExit()
                val loginIntent = Intent(this, LoginActivity::class.java)
                loginIntent.flags =
                    Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(loginIntent)
            }
        MyLiveEventBus.get("alertUpdateValue", AlertEntity::class.java)
            .observe(this) { alert ->
                LogUtils.data("收到与高低血糖不一致type: ${alert.type},value:${alert.value}")
                // Type 0 updates the upper bound, and any other type updates the lower bound. For
                // example, type 0 with value 10.0 sends {"id":recordID,"glucoseUpper":10.0}.
                val id = recordID ?: return@observe
                val map: LinkedHashMap<String, Any?> = LinkedHashMap()
                map["id"] = id
                if (alert.type == 0) {
                    map["glucoseUpper"] = alert.value
                } else {
                    map["glucoseLower"] = alert.value
                }
                val dataJ = Gson().toJson(map)
                vmSetting?.updateUserBgSetting(recordID, dataJ)
            }

        // The push SDK is initialized before the clientIdReceive observer is registered. Any
        // received client id is converted with toString and passed to getCid.
        PushManager.getInstance().initialize(this)

        MyLiveEventBus.get<Any>("clientIdReceive").observe(this) { clientID ->
            getCid(clientID.toString())
        }
    }

    /**
     * If any permission in the BLUETOOTH group is denied, the request runs directly on API 31+.
     * Before that, it runs only after the location explanation dialog.
     */
    private fun checkPermission() {
        val permissionArr = PermissionListener.BLUETOOTH
        var permissionFlag = false
        for (permission in permissionArr) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    permission
                ) == PackageManager.PERMISSION_DENIED
            ) {
                permissionFlag = true
                break
            }
        }
        if (permissionFlag) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                checkMyPermission(checkPermissionCallback(permissionArr))
            } else {
                CgmConfirmDialog.showLocation(this) {
                    checkMyPermission(checkPermissionListener(permissionArr, this))
                }
            }
        }

        // Below API 33, storage permission is requested once after 60 s, and only if the activity
        // is still alive and the app is in the foreground.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            mHandler.postDelayed({
                if (ActivityUtils.isActivityAlive(this) && AppUtils.isAppForeground()) {
                    checkMyPermission(object :
                        PermissionListener(PermissionListener.STORAGE) {
                        override fun onPermissionClick() {}
                    })
                }
            }, 60000)
        }

        // After 3 minutes, the exemption state is logged. If the activity is still alive and the
        // app is not exempt from battery optimizations, a confirmation dialog offers the system
        // prompt.
        mHandler.postDelayed({
            val powerManager: PowerManager =
                getSystemService(Context.POWER_SERVICE) as PowerManager
            val isIgnoringBatteryOptimizations =
                powerManager.isIgnoringBatteryOptimizations(packageName)

            if (isIgnoringBatteryOptimizations) {
                LogUtils.eAiDex("省电优化已经忽略")
            } else {
                LogUtils.eAiDex("省电优化未被忽略")
            }

            if (!ActivityUtils.isActivityAlive(this)) return@postDelayed

            if (!isIgnoringBatteryOptimizations) {
                val msg = getString(R.string.content_ignore_battery)
                ConfirmDialog.show(
                    this, msg, "",
                    ignoreBatteryCallback(this)
                )
            }

        }, 180000)
    }

    override fun onResume() {
        super.onResume()

        com.blankj.utilcode.util.LogUtils.e("MainActivity onResume")
        val transmitter = TransmitterManager.instance().defaultModel

        // Update and OTA checks run at most once per minute. A resume 30 s after the last check
        // skips them, and one 61 s later runs them.
        if (Date().time - lastCheckUpdate > 1000 * 60) {
            AppUpdateManager.instance().checkUpdateApp(this)
            AppUpdateManager.instance().checkOTAVersion()
            lastCheckUpdate = Date().time
        }

        onOrientated(resources.configuration.orientation)
        LogUtils.eAiDex("MainActivity onResume")

        if (ClickUtils.isNotResume()) {
            enableLocation()

            // A transmitter that has an access id but an expirationTime of 0 fetches its default
            // parameters. registerDevice only proceeds once expirationTime is non-zero.
            if (transmitter != null && transmitter.entity.accessId != null && transmitter.entity.expirationTime == 0) {
                transmitter.controller.getDefaultParamData()
            }
        }

        // Scanning restarts 1 s after resuming, but only for a transmitter that has an access id.
        if (transmitter?.entity?.accessId != null) {
            mHandler.postDelayed({
                ScanUtils.startScan(true)
                LogUtils.eAiDex("回到前台且没有开启扫描---->开始扫描")
            }, 1000)
        }
        registerDevice()
    }

    override fun onPause() {
        // Asks the bound service to turn its notification on when the activity leaves the
        // foreground. It is skipped if the bind has not completed.
        if (serviceBinder != null) serviceBinder?.setNotificationOn()
        super.onPause()
    }

    override fun onDestroy() {
        // Clears every pending delayed task first, so none of them runs against this destroyed
        // activity.
        mHandler.removeCallbacksAndMessages(null)
        unbindService(serviceConn)
        UserInfoManager.listUser = null
        super.onDestroy()
    }

    /**
     * Back to home-screen
     */
    override fun onBackPressed() {
        val home = Intent(Intent.ACTION_MAIN)
        home.addCategory(Intent.CATEGORY_HOME)
        startActivity(home)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // fromUser is true only here. On devices where RomUtils.isOppo() is true, only a real
        // rotation back to portrait can trigger recreate(), not the call from onResume.
        onOrientated(newConfig.orientation, true)
        com.blankj.utilcode.util.LogUtils.e(" MainActivity onConfigurationChanged"+ newConfig.locale)
        setStatusBarMode()
        com.blankj.utilcode.util.LogUtils.e("当前语言 ${LanguageUtils.getAppContextLanguage()}")
    }

    /**
     * Landscape hides the status and navigation bars, with swipe to show them briefly, and hides
     * the tab bar and bottom spacer. Portrait restores all of these with a transparent status bar.
     * API 30+ uses WindowInsetsController, and older versions use systemUiVisibility flags.
     */
    private fun onOrientated(orientation: Int, fromUser: Boolean = false) {
        com.blankj.utilcode.util.LogUtils.e()
        val decorView = window.decorView

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            //横屏
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                window.insetsController?.apply {
                    hide(android.view.WindowInsets.Type.statusBars())
                    hide(android.view.WindowInsets.Type.navigationBars())
                    systemBarsBehavior =
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                }

            } else {
                decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION      // hide nav bar
                        or View.SYSTEM_UI_FLAG_FULLSCREEN           // hide status bar
                        or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
            }

            findViewById<MainTabView>(R.id.main_tab_view).visibility = View.GONE
            findViewById<View>(R.id.main_bottom_space).visibility = View.GONE
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                window.setDecorFitsSystemWindows(false)
                window.statusBarColor = Color.TRANSPARENT
                window.insetsController?.apply {
                    show(android.view.WindowInsets.Type.statusBars())
                    show(android.view.WindowInsets.Type.navigationBars())
                }
            } else {

                // View.VISIBLE is 0, the same value as SYSTEM_UI_FLAG_VISIBLE, so this clears
                // every flag before the two layout flags are added back.
                decorView.systemUiVisibility = View.VISIBLE

                window.statusBarColor = Color.TRANSPARENT
                window.decorView.systemUiVisibility =
                    window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            }

            findViewById<MainTabView>(R.id.main_tab_view).visibility = View.VISIBLE
            findViewById<View>(R.id.main_bottom_space).visibility = View.VISIBLE
            if (RomUtils.isOppo() && fromUser) {
                applyLanguageWithDelay()
            }
        }
    }

    /**
     * OPPO 设备上切回竖屏时重建页面以应用语言，5 秒内只执行一次
     */
    private fun applyLanguageWithDelay() {
        com.blankj.utilcode.util.LogUtils.e("applyLanguageWithDelay")
        // elapsedRealtime ignores wall-clock changes. With the last call at 10000 ms, a call at
        // 13000 does nothing and one at 15000 recreates the activity.
        val currentTime = SystemClock.elapsedRealtime()
        if (currentTime - lastCalledTime >= 5000) {
            lastCalledTime = currentTime
            // 执行语言应用逻辑
            com.blankj.utilcode.util.LogUtils.e("applyLanguageWithDelay")
            recreate()
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle?, persistentState: PersistableBundle?) {
        super.onRestoreInstanceState(savedInstanceState, persistentState)
        com.blankj.utilcode.util.LogUtils.d("MainActivity onRestoreInstanceState")
        // Runs the restore coroutine in the activity's lifecycle scope.
        rxLifeScope.launch(restoreInstanceCoroutine())
    }

    /**
     * Builds Android string-resource XML from the locale's short weekday names and prints it to
     * standard output. DateFormatSymbols leaves index 0 of shortWeekdays empty, so both loops
     * start at 1. For Locale.ENGLISH the first entry is <string name="sun">Sun</string>.
     */
    fun printWeekDaysInOneLine(locale: Locale) {
        val dfs = DateFormatSymbols(locale)
        val weekDays = dfs.shortWeekdays

        val stringBuilder = StringBuilder()
        for (i in 1 until weekDays.size) {
            stringBuilder.append("<string name=\"" + getDayName(i) + "\">" + weekDays[i] + "</string> ")
        }
        stringBuilder.append("<string-array name=\"week_string_array\"> ")
        for (i in 1 until weekDays.size) {
            stringBuilder.append("<item>" + weekDays[i] + "</item> ")
        }
        stringBuilder.append("</string-array>")
        print(stringBuilder.toString())
    }

    /**
     * Maps Calendar day numbers to resource keys, from 1 for Sunday to 7 for Saturday. Any other
     * number yields an empty string.
     */
    fun getDayName(dayIndex: Int): String {
        return when (dayIndex) {
            1 -> "sun"
            2 -> "mon"
            3 -> "tue"
            4 -> "wed"
            5 -> "thu"
            6 -> "fri"
            7 -> "sat"
            else -> ""
        }
    }

    /**
     * Each entry pairs a language option with its Locale. Some give only a language, others a
     * language and a country.
     */
    enum class LanguageUnit(val locale: Locale) {
        LANGUAGE_EN(Locale.ENGLISH),
        LANGUAGE_CN(Locale.SIMPLIFIED_CHINESE),
        LANGUAGE_CS(Locale("cs", "CZ")),
        LANGUAGE_SK(Locale("sk", "SK")),
        LANGUAGE_FR(Locale.FRENCH),
        LANGUAGE_AR(Locale("ar")),
        LANGUAGE_IT(Locale.ITALIAN),
        LANGUAGE_MN(Locale("mn", "MN")),
        LANGUAGE_RO(Locale("ro", "RO")),
        LANGUAGE_TR(Locale("tr", "TR")),
        LANGUAGE_ES(Locale("es", "ES")),
        LANGUAGE_RU(Locale("ru", "RU")),
        LANGUAGE_DE(Locale.GERMAN),
        LANGUAGE_SV(Locale("sv", "SE")),
        LANGUAGE_BS_BA(Locale("bs", "BA")),
        LANGUAGE_PT_BR(Locale("pt", "BR")),
        LANGUAGE_BG_BG(Locale("bg", "BG")),
        LANGUAGE_SL_SI(Locale("sl", "SI")),
        LANGUAGE_ZH_TW(Locale.TRADITIONAL_CHINESE),
        LANGUAGE_PL_PL(Locale("pl", "PL")),
        LANGUAGE_HR_HR(Locale("hr", "HR")),
        LANGUAGE_PT_PT(Locale("pt", "PT")),
        LANGUAGE_EL_GR(Locale("el", "GR")),
    }
}
