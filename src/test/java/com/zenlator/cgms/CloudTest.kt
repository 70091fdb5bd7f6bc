/*
 * Base for Robolectric tests that drive the real app against a local HTTP server started for each
 * test. Each test points Constant.BASE_URL at that server, seeds or reads data through HttpUtils,
 * starts screens, and waits with settle while network work runs on real IO threads and the main
 * looper is advanced by hand. Teardown stops the started activities and the server, and restores
 * the shared statics the app keeps between tests.
 */
package com.zenlator.cgms

import android.app.AlertDialog
import android.bluetooth.BluetoothManager
import android.content.*
import android.os.Looper
import android.widget.*
import com.google.gson.JsonObject
import com.tencent.mmkv.MMKV
import com.zenlator.cgms.activity.*
import com.zenlator.cgms.constants.Constant
import com.zenlator.cgms.manager.UserInfoManager
import com.zenlator.cgms.service.MainService
import com.zenlator.cgms.util.*
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.*
import org.junit.Assert.assertTrue
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import server.CloudServer
import java.time.Duration

/** Runs the app against the cloud server stand-in. */
@RunWith(RobolectricTestRunner::class)
abstract class CloudTest {
    lateinit var server: CloudServer
    /**
     * Subclasses may override this to choose the server's port.
     */
    open val port = 0
    val app get() = RuntimeEnvironment.getApplication()
    val mmkv get() = MMKV.defaultMMKV()
    /**
     * Every MainActivity from startMain, so teardown can take each one through pause, stop and
     * destroy.
     */
    private val started = mutableListOf<ActivityController<MainActivity>>()

    @Before
    fun startServer() {
        server = CloudServer(port)
        // Read on every request, so calls made from here on reach this test's server.
        Constant.BASE_URL = "http://localhost:${server.port()}/"
        // Robolectric's clock starts anew in each test, the JVM's statics do not.
        ClickUtils::class.java.getDeclaredField("lastResume").apply { isAccessible = true }.set(null, null)
    }

    @After
    fun stopServer() {
        started.forEach { it.pause().stop().destroy() }
        server.stop()
        // These statics outlive a test, so each is put back to its starting value for the next
        // one.
        UserInfoManager.shareUserEntity = null
        Constant.hyper_value = 10f
        Constant.hypo_value = 3.9f
    }

    /**
     * Logs in over HTTP without a screen and stores the token where HttpUtils and LoginActivity
     * look for it.
     */
    fun login(mobile: String = "13800138000") = runBlocking {
        mmkv.encode("token", JSONObject(HttpUtils.post("login", """{"mobile":"$mobile","password":"pw"}""")).getString("token"))
    }

    /**
     * Blocks until the server has accepted the post; an HTTP error fails the test through the
     * thrown IOException.
     */
    fun seed(path: String, json: String) = runBlocking { HttpUtils.post(path, json) }

    fun records(path: String): List<JsonObject> = runBlocking { HttpUtils.get(path, JsonObject::class.java).records }

    /**
     * setup brings the activity to resumed before the fields are filled. The click's request then
     * runs asynchronously, so callers settle afterwards.
     */
    fun loginOnScreen(mobile: String, password: String) = Robolectric.buildActivity(LoginActivity::class.java).setup().get().apply {
        findViewById<EditText>(R.id.et_mobile).setText(mobile)
        findViewById<EditText>(R.id.et_password).setText(password)
        findViewById<Button>(R.id.btn_login).performClick()
    }

    /** The next activity started with this action or class. */
    fun nextStarted(action: String): Intent? =
        generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.action == action || it.component?.className == action }

    /**
     * Needs a dialog to be showing; the idle runs what the click posted to the main looper.
     */
    fun answer(yes: Boolean) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(if (yes) AlertDialog.BUTTON_POSITIVE else AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
    }

    /**
     * Lists the callbacks of registered scans, which shows whether ScanUtils started one.
     */
    fun scans() = shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter.bluetoothLeScanner).scanCallbacks

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Advances the main looper's clock, for example past ClickUtils's one-second window.
     */
    fun later(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Fails the test if done doesn't hold within settle's five seconds.
     */
    fun await(done: () -> Boolean) = assertTrue(settle(done))

    /** Runs the main looper while the IO threads answer, until [done] holds or 5 s pass. */
    fun settle(done: () -> Boolean = { false }): Boolean {
        // This is wall-clock time, not the looper's, because the HTTP calls run on real threads
        // whose replies must be waited for.
        val end = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < end) {
            idle()
            if (done()) return true
            // Sleeping gives time to the IO threads before idling again.
            Thread.sleep(10)
        }
        return false
    }

    fun startMain(intent: Intent = Intent(app, MainActivity::class.java)): ActivityController<MainActivity> {
        val service = Robolectric.buildService(MainService::class.java).create().get()
        // Registers the service's binder, so a bindService call for MainService connects to this
        // instance.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, MainService::class.java), service.onBind(null))
        // setup brings the activity to resumed; the controller is kept for teardown.
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { started += it }
    }
}
