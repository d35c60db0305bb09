// Replacement for the network library that the app calls (not served by any registry): a form
// POST over HttpURLConnection on a background thread, answered on the main thread as a JSON object.
package networking

import android.content.Context
import android.os.Handler
import android.os.Looper
import common.Priority
import error.ApiError
import listener.ResponseListener
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors

class HttpRequest private constructor(private val url: String) {
    private val params = LinkedHashMap<String, String>()

    fun addParam(key: String, value: String?): HttpRequest {
        params[key] = value ?: ""
        return this
    }

    // Requests are neither cancelled by tag nor queued by priority here: each one starts at once.
    fun setTag(tag: Any): HttpRequest = this

    fun setPriority(priority: Priority): HttpRequest = this

    fun build(): HttpRequest = this

    fun getAsJSONObject(listener: ResponseListener) {
        val main = Handler(Looper.getMainLooper())
        executor.execute {
            val result: Any = try {
                JSONObject(send())
            } catch (e: ApiError) {
                e
            } catch (e: IOException) {
                ApiError("connection failed: ${e.message}", 0, e)
            } catch (e: JSONException) {
                ApiError("the answer is not a JSON object", 0, e)
            }
            main.post {
                if (result is JSONObject) listener.onSuccess(result) else listener.onError(result as ApiError)
            }
        }
    }

    private fun send(): String {
        val body = params.entries.joinToString("&") {
            URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8")
        }.toByteArray()
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.connectTimeout = 15000
            connection.readTimeout = 15000
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            connection.outputStream.use { it.write(body) }
            val code = connection.responseCode
            if (code >= 400) throw ApiError("HTTP $code", code)
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        private val executor = Executors.newCachedThreadPool()
        private var appContext: Context? = null

        @JvmStatic
        fun initialize(context: Context) {
            appContext = context.applicationContext
        }

        @JvmStatic
        fun post(url: String): HttpRequest = HttpRequest(url)
    }
}
