/*
 * Every cloud call goes through request, which builds the URL from Constant.BASE_URL, sends the
 * stored token, writes an optional JSON body and returns the reply text on the IO dispatcher. get
 * then parses that text into a RecordsEntity of the requested type.
 */
package com.zenlator.cgms.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.tencent.mmkv.MMKV
import com.zenlator.cgms.android14.liveEventBus.MyLiveEventBus
import com.zenlator.cgms.constants.Constant
import com.zenlator.cgms.entity.RecordsEntity
import com.zenlator.cgms.entity.TokenExpired
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

object HttpUtils {
    /**
     * getParameterized builds RecordsEntity<type>, so Gson fills records with real objects of that
     * type instead of generic maps.
     */
    suspend fun <T> get(path: String, type: Class<T>): RecordsEntity<T> =
        Gson().fromJson(request("GET", path, null), TypeToken.getParameterized(RecordsEntity::class.java, type).type)

    suspend fun post(path: String, json: String) = request("POST", path, json)

    suspend fun put(path: String, json: String) = request("PUT", path, json)

    /** An unknown token posts [TokenExpired] on "Token_expired"; any HTTP error fails the call. */
    private suspend fun request(method: String, path: String, body: String?): String = withContext(Dispatchers.IO) {
        // path is appended as is, so BASE_URL must end with a slash.
        val connection = URL(Constant.BASE_URL + path).openConnection() as HttpURLConnection
        connection.requestMethod = method
        // Without a stored token the request goes out without one, as login does.
        MMKV.defaultMMKV().decodeString("token", null)?.let { connection.setRequestProperty("token", it) }
        if (body != null) {
            connection.doOutput = true
            // The body is encoded as UTF-8, Kotlin's default for toByteArray.
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
        // Reading the code sends the request and waits for the reply.
        val code = connection.responseCode
        // Error replies come on errorStream; reading inputStream for them would throw.
        val text = (if (code < 400) connection.inputStream else connection.errorStream).bufferedReader().use { it.readText() }
        // Example: a 401 reply with {"msg":"expired"} posts TokenExpired("expired"), and the next
        // check still throws IOException, so the caller fails too.
        if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
            MyLiveEventBus.get<TokenExpired>("Token_expired").post(TokenExpired(JSONObject(text).optString("msg")))
        }
        // The message carries the method, path, code and body, and LoginActivity shows it as a
        // toast.
        if (code >= 400) throw IOException("$method $path: HTTP $code $text")
        text
    }
}
