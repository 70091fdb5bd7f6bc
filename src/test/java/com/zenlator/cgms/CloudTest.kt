package com.zenlator.cgms

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.google.gson.JsonObject
import com.tencent.mmkv.MMKV
import com.zenlator.cgms.activity.MainActivity
import com.zenlator.cgms.constants.Constant
import com.zenlator.cgms.manager.UserInfoManager
import com.zenlator.cgms.service.MainService
import com.zenlator.cgms.util.HttpUtils
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import server.CloudServer

/** Runs the app against the cloud server stand-in on a free port. */
@RunWith(RobolectricTestRunner::class)
abstract class CloudTest {
    lateinit var server: CloudServer
    open val port = 0
    val app get() = RuntimeEnvironment.getApplication() as CgmsApplication

    @Before
    fun startServer() {
        server = CloudServer(port)
        Constant.BASE_URL = "http://localhost:${server.port()}/"
    }

    @After
    fun stopServer() {
        server.stop()
        UserInfoManager.shareUserEntity = null
    }

    /** Logs in as the account, the way tests seed data. */
    fun login(mobile: String = "13800138000") = runBlocking {
        val answer = HttpUtils.post("login", """{"mobile":"$mobile","password":"secret"}""")
        MMKV.defaultMMKV().encode("token", JSONObject(answer).getString("token"))
    }

    fun seed(path: String, json: String) = runBlocking { HttpUtils.post(path, json) }

    fun records(path: String): List<JsonObject> = runBlocking { HttpUtils.get(path, JsonObject::class.java).records }

    /** Runs the main looper while the IO threads answer, until [done] holds (or 5 s pass). */
    fun idleUntil(done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(10)
        }
        return false
    }

    /** Starts MainActivity as the system would, with MainService there to bind. */
    fun startMain(intent: Intent = Intent(app, MainActivity::class.java)): ActivityController<MainActivity> {
        val service = Robolectric.buildService(MainService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, MainService::class.java), service.onBind(null))
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }
}
