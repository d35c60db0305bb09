// Stand-in for the app's backend server (it cannot be had here): a small working server on
// loopback, on the JDK's HttpServer, for the URLs in utils.AppUtils. It keeps its data in memory
// and answers each form POST from the params it gets; a request missing a param gets success 0.
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

class StubBackend {
    class User(val mainId: Int, val type: String, val userId: String) {
        var name = ""
        var image = ""
        var appId = ""
        var coins = 0
        var bonus = 0
        var referred = false
        var token = ""
        var lastLogin = ""
        val code = "DG${1000 + mainId}"
    }

    val users = CopyOnWriteArrayList<User>()
    val received = CopyOnWriteArrayList<Pair<String, Map<String, String>>>()
    private val coinEntries = CopyOnWriteArrayList<Map<String, String>>()
    private val withdrawals = CopyOnWriteArrayList<Map<String, String>>()
    private var server: HttpServer? = null

    /** Starts on the given loopback port (0: a free one) and returns the base URL. */
    fun start(port: Int = 0): String {
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        http.createContext("/") { exchange -> answer(exchange) }
        http.start()
        server = http
        return "http://localhost:${http.address.port}/"
    }

    fun stop() {
        server?.stop(0)
    }

    private fun answer(exchange: HttpExchange) {
        val body = exchange.requestBody.bufferedReader().readText()
        val params = body.split("&").filter { it.contains("=") }.associate {
            val (key, value) = it.split("=", limit = 2)
            URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }
        val path = exchange.requestURI.path.trim('/')
        received.add(path to params)
        val reply = synchronized(this) {
            try {
                handle(path, params)
            } catch (missing: NoSuchElementException) {
                JSONObject().put("success", 0).put("message", missing.message)
            }
        }
        val bytes = reply.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(if (reply.has("unknown")) 404 else 200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun handle(path: String, params: Map<String, String>): JSONObject {
        fun param(name: String) = params[name]?.takeIf { it.isNotEmpty() } ?: throw NoSuchElementException("no $name")
        fun user(mainId: String) = users.firstOrNull { it.mainId.toString() == mainId } ?: throw NoSuchElementException("no user $mainId")
        val now = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
        val ok = JSONObject().put("success", 1)
        return when (path) {
            "login" -> {
                val type = param("type")
                val userId = param("user_id")
                var user = users.firstOrNull { it.type == type && it.userId == userId }
                val firstTime = user == null
                if (user == null) {
                    user = User(users.size + 1, type, userId)
                    users.add(user)
                }
                user.name = params["name"] ?: user.name
                user.image = params["image"] ?: user.image
                user.appId = params["app_id"] ?: user.appId
                user.lastLogin = now
                ok.put("first_time", firstTime).put("code", user.code).put("id", user.mainId.toString())
            }
            "refer" -> {
                val user = user(param("id"))
                val owner = users.firstOrNull { it.code.equals(param("code"), ignoreCase = true) }
                if (owner == null || owner === user || user.referred) return JSONObject().put("success", 0)
                user.referred = true
                user.bonus += 100
                owner.bonus += 50
                ok
            }
            "token" -> {
                user(param("id")).token = param("token")
                ok
            }
            "sync_coins" -> {
                val user = user(param("id"))
                user.coins = param("coins").toInt() + user.bonus
                user.bonus = 0
                user.appId = params["app_id"] ?: user.appId
                user.lastLogin = now
                ok.put("coins", user.coins.toString())
            }
            "add_coins" -> {
                coinEntries.add(mapOf("app_id" to param("id"), "msg" to param("msg"), "money" to param("money"),
                    "date" to now.substring(0, 10)))
                ok
            }
            "history" -> {
                val mainId = param("main_id")
                val rows = withdrawals.filter { it["main_id"] == mainId }.map { row ->
                    JSONObject(row).put("status", "Pending").put("app_id", row["user_id"]).put("ch_url", "")
                }
                if (rows.isEmpty()) JSONObject().put("success", 0) else ok.put("array", JSONArray(rows))
            }
            "leaderboard" -> ok.put("array", JSONArray(users.sortedByDescending { it.coins }.map {
                JSONObject().put("name", it.name).put("coins", it.coins.toString()).put("last_login", it.lastLogin)
                    .put("image", it.image).put("app_id", it.appId)
            }))
            "profile" -> {
                val appId = param("app_id")
                val rows = coinEntries.filter { it["app_id"] == appId }.reversed().map { JSONObject(it) }
                if (rows.isEmpty()) JSONObject().put("success", 0) else ok.put("array", JSONArray(rows))
            }
            "withdraw" -> {
                listOf("main_id", "user_id", "email", "ch_rs", "ch_name", "ch_coins").forEach { param(it) }
                withdrawals.add(params)
                ok
            }
            "feedback" -> {
                param("email"); param("message")
                ok
            }
            else -> JSONObject().put("success", 0).put("unknown", path)
        }
    }
}
