/*
 * Robolectric tests that start LoginActivity and MainActivity through CloudTest's helpers and
 * check what lands in mmkv, the ObjectBox transmitter box, the lists read by records(path), bus
 * posts, toasts, dialogs and started intents. MainActivityCloudTest covers what the app sends and
 * fetches at start and resume: login, health thresholds, the device list, parameters,
 * registration, the push client id, updates and the notification text. MainActivityScreenTest logs
 * in and starts the activity in its @Before, then drives tabs, the pager, bus keys, share intents
 * and configuration changes through one controller. Several tests set shared singletons such as
 * ThresholdManager, UserInfoManager.shareUserEntity, ChartManager's onUpdate and
 * Constant.BASE_URL.
 */
package com.zenlator.cgms

import android.app.NotificationManager
import android.content.Intent
import android.graphics.Insets
import android.provider.Settings
import android.view.*
import android.widget.EditText
import androidx.viewpager.widget.ViewPager
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.UtilsTransActivity
import com.igexin.sdk.PushManager
import com.zenlator.cgms.activity.*
import com.zenlator.cgms.activity.main.MainTabView
import com.zenlator.cgms.activity.settings.ThresholdManager
import com.zenlator.cgms.android14.liveEventBus.MyLiveEventBus
import com.zenlator.cgms.constants.Constant
import com.zenlator.cgms.entity.*
import com.zenlator.cgms.entity.objectbox.TransmitterEntity
import com.zenlator.cgms.manager.*
import com.zenlator.cgms.service.*
import com.zenlator.cgms.util.EventUploadUtils
import com.zenlator.cgms.util.permission.PermissionListener
import java.io.*
import java.util.Locale
import org.junit.*
import org.junit.Assert.*
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.*

class MainActivityCloudTest : CloudTest() {
    // Looked up on every read; the !! throws when there is no default model, so the tests read it
    // only after a device is in the box.
    private val model get() = TransmitterManager.instance().defaultModel!!

    // Stores serial SN1 with access id A1, expiration 0 and no last reading unless a test passes
    // other values, as the registration and minutes-ago tests do.
    private fun device(accessId: String? = "A1", expirationTime: Int = 0, lastGlucoseTime: Long? = null) = TransmitterManager.box()
        .put(TransmitterEntity(deviceSn = "SN1", accessId = accessId, expirationTime = expirationTime, lastGlucoseTime = lastGlucoseTime))

    // In these tests type 0 moves the upper bound and type 1 the lower, as the bounds() checks
    // that follow each post show.
    private fun alert(type: Int, value: Float) = MyLiveEventBus.get<AlertEntity>("alertUpdateValue").post(AlertEntity(type, value))

    // Each user/health record as [glucoseUpper, glucoseLower]; comparing the whole list also
    // proves there is still exactly one record, e.g. [[11.0, 4.2]] after the upper bound is
    // raised.
    private fun bounds() = records("user/health").map { listOf(it["glucoseUpper"].asFloat, it["glucoseLower"].asFloat) }

    @Test
    fun loginOpensTheCgmTabAndLoadsTheEvents() {
        login()
        seed("event/list", """{"type":"meal"}""")
        // The token saved by login() is dropped so the screen login really runs; with a saved
        // token LoginActivity finishes during setup, as the next test shows.
        mmkv.removeValueForKey("token")
        loginOnScreen("13800138000", "secret")
        // Peeks without consuming, so nextStarted can still take the MainActivity intent and start
        // the activity from it.
        await { shadowOf(app).peekNextStartedActivity() != null }
        val intent = nextStarted(MainActivity::class.java.name)!!
        val main = startMain(intent).get()
        assertTrue(main.findViewById<MainTabView>(R.id.main_tab_view).getChildAt(MainActivity.HOME).isSelected)
        // Only the next queued service is read, so MainService must be the first service still
        // queued after the start.
        assertEquals(MainService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        // One event was seeded at event/list, so a size of exactly 1 shows the list was loaded and
        // not doubled.
        await { EventManager.instance().events.size == 1 }
    }

    @Test
    fun emptyFieldsAreRefusedAndASavedTokenSkipsTheLogin() {
        // An empty password alone is refused with the login_empty toast and no token is stored.
        loginOnScreen("13800138000", "")
        assertEquals(app.getString(R.string.login_empty), ShadowToast.getTextOfLatestToast())
        assertNull(mmkv.decodeString("token", null))
        login()
        assertTrue(Robolectric.buildActivity(LoginActivity::class.java).setup().get().isFinishing)
    }

    @Test
    fun anUnknownTokenLogsOut() {
        // CloudServer never issued this token, so every call answers 401 with the message checked
        // below.
        mmkv.encode("token", "stale")
        mmkv.encode("mobile_num", "13800138000")
        startMain()
        await { shadowOf(app).peekNextStartedActivity()?.component?.className == LoginActivity::class.java.name }
        // Both flags together put LoginActivity into a new task with the old activities cleared.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK, shadowOf(app).nextStartedActivity.flags)
        // The toast is the msg of the server's 401 answer, shown as received.
        assertEquals("Your login has expired, please log in again", ShadowToast.getTextOfLatestToast())
        // The elvis gives null only when both the token and the mobile number are gone.
        assertNull(mmkv.decodeString("token", null) ?: mmkv.decodeString("mobile_num", null))
    }

    @Test
    fun theHealthRecordGivesNamesAndThresholdsAndTakesAlertChanges() {
        login()
        // name, surname, middleName and givenName go to the mmkv keys name, surname, middle_name
        // and given_name checked below; the bounds are 12.5 and 4.2.
        seed("user/health", """{"name":"Ann","surname":"Lee","middleName":"M","givenName":"A","glucoseUpper":12.5,"glucoseLower":4.2}""")
        TransmitterManager.box().put(TransmitterEntity(deviceSn = "SN1"))
        var chartUpdates = 0
        ChartManager.instance().onUpdate = { chartUpdates++ }
        startMain()
        await { chartUpdates == 3 && mmkv.decodeString("given_name", null) == "A" } // at start, then once a bound
        // Cleared so the counter is no longer called once the check is done.
        ChartManager.instance().onUpdate = null
        assertEquals(listOf(12.5f, 4.2f), listOf(ThresholdManager.hyperThreshold, ThresholdManager.hypoThreshold))
        assertEquals(listOf("Ann", "Lee", "M", "A"), listOf("name", "surname", "middle_name", "given_name").map { mmkv.decodeString(it, null) })
        alert(0, 11f)
        // Still one record, now [11, 4.2]: the change updates the stored record, since any POST to
        // CloudServer would add a second one.
        await { bounds() == listOf(listOf(11f, 4.2f)) }
        alert(1, 3.5f)
        await { bounds() == listOf(listOf(11f, 3.5f)) }
    }

    @Test
    fun withoutARecordTheDefaultsArePostedAndAlertsWait() {
        login()
        // Set to 0 first so the await below proves the app writes 10 itself rather than finding it
        // left over.
        ThresholdManager.hyperThreshold = 0f
        startMain()
        // With no user/health record the app posts the defaults 10 and 3.9 and takes 10 as its
        // upper threshold.
        await { bounds() == listOf(listOf(10f, 3.9f)) && ThresholdManager.hyperThreshold == 10f }
        assertNull(mmkv.decodeString("name", null))
        // Even after the defaults were posted, this alert leaves the record at [10, 3.9].
        alert(0, 11f)
        settle()
        assertEquals(listOf(listOf(10f, 3.9f)), bounds())
    }

    @Test
    fun theMobileIsStoredOnlyWhenLongerThanTenCharacters() {
        login()
        startMain()
        // "13800138000" has eleven characters, so it is stored.
        await { mmkv.decodeString("mobile_num", null) == "13800138000" }
        // "1380013" has only seven, so this run must leave mobile_num unset.
        login("1380013")
        // Removes the value saved by the first run, so the null below is this run's own result.
        mmkv.removeValueForKey("mobile_num")
        val main = startMain().get()
        // Waits until the user data has arrived, so the null is not just a check made too early.
        await { main.vm.meData.value != null }
        assertNull(mmkv.decodeString("mobile_num", null))
    }

    @Test
    fun thePushClientIdIsPosted() {
        login()
        startMain()
        // Drains started services up to the client id intent; the ones before it are dropped, and
        // first throws if none has that action.
        val push = generateSequence { shadowOf(app).nextStartedService }.first { it.action == PushManager.ACTION_CLIENT_ID }
        // Robolectric only records started services, so the app's push service is built and run by
        // hand with that intent.
        Robolectric.buildService(PushIntentService::class.java, push).create().startCommand(0, 1)
        await { records("push/cid").isNotEmpty() }
        val cid = records("push/cid").single()
        // The posted cid carries the id from the intent, the app name and unit "0".
        assertEquals(listOf(push.getStringExtra("clientid"), AppUtils.getAppName(), "0"), listOf("cid", "app", "unit").map { cid[it].asString })
        // This intent has the action but no clientid extra, so onReceiveClientId gets null, and
        // the count below shows nothing is posted for it.
        Robolectric.buildService(PushIntentService::class.java, Intent(PushManager.ACTION_CLIENT_ID)).create().startCommand(0, 2)
        settle()
        assertEquals(1, records("push/cid").size)
    }

    @Test
    fun theDeviceListFillsAnEmptyBoxOnly() {
        login()
        seed("device/list", """{"deviceSn":"SN1"}""")
        seed("device/list", """{"deviceSn":"SN2"}""")
        startMain()
        await { TransmitterManager.box().count() == 2L }
        // The first device in the server list becomes the default model.
        assertEquals("SN1", model.entity.deviceSn)
        // A third device seeded before a second start is not fetched into a box that already holds
        // two.
        seed("device/list", """{"deviceSn":"SN3"}""")
        startMain()
        settle()
        assertEquals(2L, TransmitterManager.box().count())
    }

    @Test
    fun resumeFetchesTheParametersAtMostOnceASecondThenRegisters() {
        login()
        device()
        // The server holds expirationTime 1800 for SN1 while the stored entity starts at 0.
        seed("device/param", """{"deviceSn":"SN1","expirationTime":1800}""")
        val main = startMain()
        await { model.entity.expirationTime == 1800 }
        // Reset to 0 in the box so the next fetch shows up as a change.
        TransmitterManager.box().put(model.entity.apply { expirationTime = 0 })
        // A resume right after the first must not fetch again, so the value stays 0.
        main.pause().resume()
        settle()
        assertEquals(0, model.entity.expirationTime)
        // After later(1000) the next resume fetches again and brings back 1800.
        later(1000)
        main.pause().resume()
        await { model.entity.expirationTime == 1800 }
        assertTrue(records("device/register").isEmpty())
        // This resume registers: not_register becomes false and the one registration carries et
        // 1800.
        main.pause().resume()
        await { !mmkv.decodeBool("not_register", true) }
        assertEquals(1800, records("device/register").single()["et"].asInt)
        // Once registered, a further resume sends no second registration.
        main.pause().resume()
        settle()
        assertEquals(1, records("device/register").size)
    }

    @Test
    fun aFailedRegistrationIsTriedAgainOnTheBus() {
        device(accessId = null, expirationTime = 1800)
        // With a token the server never issued, every call gets 401, so this registration cannot
        // go through.
        mmkv.encode("token", "stale")
        startMain()
        settle()
        // true is also the default passed, so this holds whether the flag was written or never
        // set.
        assertTrue(mmkv.decodeBool("not_register", true))
        login()
        // After login() this bus post retries the registration, which now succeeds for SN1.
        MyLiveEventBus.get<Boolean>("RE_REGISTER_DEVICE").post(true)
        await { !mmkv.decodeBool("not_register", true) }
        assertEquals("SN1", records("device/register")[0]["deviceSn"].asString)
    }

    @Test
    fun aSecondAfterResumeTheScanStarts() {
        login()
        device()
        startMain()
        // Nothing is scanned right at start; one scan follows later(1000).
        assertTrue(scans().isEmpty())
        later(1000)
        assertEquals(1, scans().size)
    }

    @Test
    fun aNewerAppIsOfferedOnceAMinuteAndAFirmwareUpdateIsTold() {
        login()
        device()
        seed("app/version", """{"versionCode":2,"url":"http://localhost/cgm.apk"}""")
        seed("device/ota", """{"deviceSn":"SN1"}""")
        val main = startMain()
        // The first start shows both the firmware toast and the update dialog.
        await { ShadowToast.getTextOfLatestToast() == app.getString(R.string.ota_available) && ShadowDialog.getLatestDialog() != null }
        // A resume this soon shows no second update dialog.
        main.pause().resume()
        settle()
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        // Accepting opens the apk url from app/version in an ACTION_VIEW intent.
        answer(true)
        assertEquals("http://localhost/cgm.apk", nextStarted(Intent.ACTION_VIEW)?.dataString)
    }

    @Test
    fun minutesAgoFollowsTheLastReadingIntoTheNotification() {
        login()
        // 330 000 ms is 5.5 minutes, shown as "5 min ago", so the minutes are rounded down.
        device(lastGlucoseTime = System.currentTimeMillis() - 330_000)
        val main = startMain()
        assertEquals(listOf("Now", "5 min ago"), listOf(Constant.strNow, Constant.strMinutesAgo))
        // 450 000 ms is 7.5 minutes, so after the refresh post the notification must read "7 min
        // ago".
        TransmitterManager.box().put(model.entity.apply { lastGlucoseTime = System.currentTimeMillis() - 450_000 })
        MyLiveEventBus.get<Boolean>("REFRESH_REMOTEVIEW").post(true)
        idle()
        main.pause()
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("7 min ago", shadowOf(notification).contentText)
    }

    @Test
    fun theUnitFollowsTheAppLanguage() {
        login()
        startMain()
        // With the default qualifiers the unit is MMOL_L; after switching to fr-rFR a new start
        // gives MG_DL.
        assertEquals(UnitManager.MMOL_L, UnitManager.glucoseUnit)
        RuntimeEnvironment.setQualifiers("fr-rFR")
        startMain()
        assertEquals(UnitManager.MG_DL, UnitManager.glucoseUnit)
    }
}

/**
 * Drives one MainActivity at a time through controller; main, pager and tabs read through it, so
 * they follow whichever start ran last.
 */
class MainActivityScreenTest : CloudTest() {
    private lateinit var controller: ActivityController<MainActivity>
    private val main get() = controller.get()
    private val pager get() = main.findViewById<ViewPager>(R.id.viewpager)
    private val tabs get() = main.findViewById<ViewGroup>(R.id.main_tab_view)
    /**
     * Collects every value posted on the share key, observed with the lifecycle of the activity
     * started in start().
     */
    private val shared = mutableListOf<Any>()
    private val toast get() = ShadowToast.getTextOfLatestToast()
    /**
     * Message of the latest AlertDialog; the loading, calibration and battery prompts are all read
     * here.
     */
    private val dialogText get() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message

    private fun tap(tab: Int) = tabs.getChildAt(tab).performClick()

    /**
     * Each post is followed by idle() so the observers have run before the test asserts.
     */
    private fun post(key: String, value: Any) = MyLiveEventBus.get<Any>(key).post(value).also { idle() }

    private fun startMain(extras: Intent.() -> Unit) {
        controller = startMain(Intent(app, MainActivity::class.java).apply(extras))
    }

    @Before
    fun start() {
        login()
        startMain {}
        MyLiveEventBus.get<Any>("share").observe(main) { shared += it }
    }

    @Test
    fun tabsShowTheirPagesUnlessRefused() {
        val changes = mutableListOf<Any>()
        for (key in listOf("ON_HISTORY_TAB_CHANGE", "ON_EVENT_TAB_CHANGE")) MyLiveEventBus.get<Any>(key).observe(main) { changes += key }
        tap(MainActivity.HISTORY)
        // Falls within 800 ms of the previous tap, so it is ignored and HISTORY stays selected.
        tap(MainActivity.TRENDS) // within 800 ms
        idle()
        assertTrue(tabs.getChildAt(MainActivity.HISTORY).isSelected)
        // Waits out the 800 ms so the next tap counts.
        Thread.sleep(800)
        tap(MainActivity.EVENT)
        idle()
        // The pager is on EVENT and two tab-change posts were seen over the HISTORY and EVENT
        // taps.
        assertEquals(listOf(MainActivity.EVENT, 2), listOf(pager.currentItem, changes.size))
        // With this share user set, the BG tap is refused with the denied toast and the pager
        // stays on EVENT.
        UserInfoManager.shareUserEntity = ShareUserEntity(0)
        Thread.sleep(800)
        tap(MainActivity.BG)
        assertEquals(listOf(MainActivity.EVENT, main.getString(R.string.denied)), listOf(pager.currentItem, toast))
    }

    @Test
    fun leavingTheEventPageWithANoteAsksFirst() {
        pager.currentItem = MainActivity.EVENT
        val note = main.findViewById<EditText>(R.id.event_note).apply { setText("lunch") }
        tap(MainActivity.HISTORY)
        // Declining keeps the event page and its note.
        answer(false)
        assertEquals(listOf(MainActivity.EVENT, "lunch"), listOf(pager.currentItem, note.text.toString()))
        Thread.sleep(800)
        tap(MainActivity.HISTORY)
        // Accepting moves to HISTORY and clears the note.
        answer(true)
        assertEquals(listOf(MainActivity.HISTORY, ""), listOf(pager.currentItem, note.text.toString()))
        // With the note now empty the change goes through without a dialog.
        pager.currentItem = MainActivity.EVENT
        Thread.sleep(800)
        tap(MainActivity.TRENDS)
        assertEquals(MainActivity.TRENDS, pager.currentItem)
    }

    @Test
    fun busPostsMoveThePager() {
        post("JUMP_TO_TAB", MainActivity.TRENDS)
        // 5 is not a tab, so the pager stays on TRENDS.
        post("JUMP_TO_TAB", 5)
        assertEquals(MainActivity.TRENDS, pager.currentItem)
        post("GO_TO_HISTORY", true)
        assertEquals(MainActivity.HISTORY, pager.currentItem)
        // Despite its key, eventGoHistory moves the pager to HOME.
        post("eventGoHistory", "")
        assertEquals(MainActivity.HOME, pager.currentItem)
    }

    @Test
    fun aShareIntentDownloadsTheSharedUsersData() {
        seed("share/data", """{"userId":"u7"}""")
        val share = ShareUserEntity(1).apply { id = "u7" }
        // from_begin false, sharing true and the share user as extras make the start fetch that
        // user's data.
        val extras: Intent.() -> Unit = { putExtra("from_begin", false).putExtra("sharing", true).putExtra("shareUserEntity", share) }
        startMain(extras)
        // At 1400 ms the share user is not set yet; by 1500 ms the loading dialog is shown.
        later(1400)
        assertNull(UserInfoManager.shareUserEntity)
        later(100)
        assertEquals(main.getString(R.string.loading), dialogText)
        // The share user is posted once on the share key and one shared record arrives, after
        // which the loading dialog is closed.
        await { shared == listOf(share) && EventUploadUtils.shareData.size == 1 }
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        // With the base URL at port 1 of this machine the second start is expected to end in the
        // download_fail toast.
        Constant.BASE_URL = "http://localhost:1/"
        startMain(extras)
        later(1500)
        await { toast == main.getString(R.string.download_fail) }
    }

    @Test
    fun aPushPayloadStartsShareMode() {
        // Wraps the given fields in the authorization object of a push payload.
        fun payload(authorization: String) = """{"authorization":{$authorization}}"""
        startMain { putExtra("payload", payload(""""id":"u7","userAlias":"Mum"""")) }
        later(1500)
        assertEquals("Mum", (shared.single() as ShareUserEntity).userAlias)
        pager.currentItem = MainActivity.HISTORY
        controller.newIntent(Intent().putExtra("payload", payload(""""id":"u8","userAlias":"Dad"""")))
        // A new payload sends the pager back to HOME at once, and 500 ms later the share user is
        // u8.
        assertEquals(MainActivity.HOME, pager.currentItem)
        later(500)
        assertEquals("u8", UserInfoManager.shareUserEntity?.id)
        // A payload without an alias; after 1500 ms the share key has seen two posts in all.
        controller.newIntent(Intent().putExtra("payload", payload(""""id":"u9"""")))
        later(1500)
        assertEquals(2, shared.size)
    }

    @Test
    fun calibrationShowsItsResult() {
        post("calibration", Calibration(true))
        assertEquals(main.getString(R.string.calibration_success), dialogText)
        post("calibration", Calibration(false))
        assertEquals(main.getString(R.string.calibration_fail), dialogText)
    }

    @Test
    fun permissionsAreAskedAndBatteryOptimisationIsOffered() {
        // Drains all started activities and keeps only the permission requests made through
        // UtilsTransActivity.
        val asks = generateSequence { shadowOf(app).nextStartedActivity }.filter { it.component?.className == UtilsTransActivity::class.java.name }.toList()
        assertEquals(2, asks.size) // notifications, then Bluetooth
        shadowOf(app).grantPermissions(*PermissionListener.BLUETOOTH)
        val ask = Robolectric.buildActivity(UtilsTransActivity::class.java, asks[1]).setup().get()
        val request = shadowOf(ask).lastRequestedPermission
        // IntArray(2) is two zeros, and 0 is PackageManager.PERMISSION_GRANTED, so both requested
        // permissions count as granted and the scan starts.
        ask.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(2))
        assertEquals(1, scans().size)
        // Three minutes later the battery optimisation prompt shows; accepting opens the settings
        // page for this package.
        later(180_000)
        assertEquals(main.getString(R.string.content_ignore_battery), dialogText)
        answer(true)
        assertEquals("package:com.zenlator.cgms", nextStarted(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)?.dataString)
    }

    @Test
    fun landscapeHidesTheTabRowAndBackGoesHome() {
        val space = main.findViewById<View>(R.id.main_bottom_space)
        // Landscape hides the tab row and its spacer; portrait shows them again.
        for ((qualifier, shown) in listOf("+land" to View.GONE, "+port" to View.VISIBLE)) {
            RuntimeEnvironment.setQualifiers(qualifier)
            controller.configurationChange(app.resources.configuration)
            assertEquals(listOf(shown, shown), listOf(tabs.visibility, space.visibility))
        }
        // Back starts the home intent.
        main.onBackPressed()
        assertTrue(nextStarted(Intent.ACTION_MAIN)!!.hasCategory(Intent.CATEGORY_HOME))
        val container = main.findViewById<View>(R.id.container)
        // A 48 px navigation bar inset at the bottom becomes the container's bottom padding.
        container.dispatchApplyWindowInsets(WindowInsets.Builder().setInsets(WindowInsets.Type.navigationBars(), Insets.of(0, 0, 0, 48)).build())
        assertEquals(48, container.paddingBottom)
    }

    @Test
    fun publicHelpers() {
        // Standard output is captured for the print call and restored before the asserts, so a
        // failure still prints to the console.
        val out = ByteArrayOutputStream()
        val console = System.out
        System.setOut(PrintStream(out))
        main.printWeekDaysInOneLine(Locale.FRENCH)
        System.setOut(console)
        // French short day names, Sunday first.
        assertTrue(out.toString().startsWith("""<string name="sun">dim.</string> <string name="mon">lun.</string>"""))
        // 1 to 7 give sun to sat; 0 and 8 fall outside and give an empty string.
        assertEquals(listOf("", "sun", "sat", ""), listOf(0, 1, 7, 8).map(main::getDayName))
        Settings.Secure.putInt(main.contentResolver, Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF)
        assertFalse(main.isLocationEnabled)
    }
}
