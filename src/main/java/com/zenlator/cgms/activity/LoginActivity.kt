/*
 * Login screen: a stored token skips the form and opens the main screen at once. Otherwise the
 * entered mobile and password are posted to the login endpoint, and the returned token is saved in
 * MMKV, where HttpUtils reads it for every later request.
 */
package com.zenlator.cgms.activity

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.rxLifeScope
import com.google.gson.Gson
import com.tencent.mmkv.MMKV
import com.zenlator.cgms.R
import com.zenlator.cgms.util.HttpUtils
import com.zenlator.cgms.util.ToastUtil
import org.json.JSONObject

class LoginActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Any non-empty token counts as logged in; the server does not check it here.
        if (!MMKV.defaultMMKV().decodeString("token", null).isNullOrEmpty()) {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
            return
        }
        setContentView(R.layout.activity_login)
        findViewById<Button>(R.id.btn_login).setOnClickListener {
            // Only the mobile is trimmed; the password is sent as typed.
            val mobile = findViewById<EditText>(R.id.et_mobile).text.toString().trim()
            val password = findViewById<EditText>(R.id.et_password).text.toString()
            if (mobile.isEmpty() || password.isEmpty()) {
                ToastUtil.show(getString(R.string.login_empty))
                return@setOnClickListener
            }
            // Any failure, whether an HTTP error or a reply without a token field, lands in the
            // second block, which shows its message; nothing is stored then.
            rxLifeScope.launch({
                val answer = HttpUtils.post("login", Gson().toJson(mapOf("mobile" to mobile, "password" to password)))
                MMKV.defaultMMKV().encode("token", JSONObject(answer).getString("token"))
                // The extra marks a start that came through this form; the stored-token path above
                // starts the main screen without it.
                startActivity(Intent(this@LoginActivity, MainActivity::class.java).putExtra("from_begin_login", "from_login_page"))
                finish()
            }, { ToastUtil.show(it.message) })
        }
    }
}
