/*
 * Stand-in for the laundry room's HTTP server, which is not in this repository: a small working
 * replacement written from what the app sends and reads (the paths, bodies and reply keys of
 * `data/ApiClient.kt` and the model parsers). It keeps its state in memory and computes every
 * answer from what it stored: accounts with salted password hashes, the `laundry_token` session
 * cookie, demo rooms with their own clock, and the room itself (`Room`). It binds 127.0.0.1 on the
 * port given as the first argument; tests start it in-process on a free port (`StubServer()`).
 */
package com.welrovio.laundryroom.stub

import com.google.gson.GsonBuilder
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom

typealias Obj = Map<String, Any?>

/** One request: the decoded query, the JSON body (empty for a GET) and the session token. */
class Call(val method: String, val path: String, val query: Map<String, String>, val body: Obj, val token: String?)

class Reply(val status: Int, val body: Any?, val cookie: String? = null)

class StubServer(port: Int = 0, val settings: Settings = Settings()) {
    /** The room the server stands for; demo sessions get rooms of their own. */
    val room = Room(settings)

    private class Session(val room: Room, val uid: String)

    private val sessions = HashMap<String, Session>()
    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private val random = SecureRandom()
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val port: Int get() = http.address.port
    val url: String get() = "http://127.0.0.1:$port"

    init {
        http.createContext("/") { ex -> ex.use { answer(it) } }
    }

    fun start(): StubServer = apply { http.start() }

    fun stop() = http.stop(0)

    private fun answer(ex: HttpExchange) {
        val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        @Suppress("UNCHECKED_CAST")
        val body = runCatching { gson.fromJson(text, Map::class.java) as Obj? }.getOrNull() ?: emptyMap()
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        val token = ex.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }.map { it.trim() }
            .firstOrNull { it.startsWith("laundry_token=") }?.substringAfter('=')
        val reply = synchronized(this) {
            route(Call(ex.requestMethod, ex.requestURI.path, query, body, token))
        }
        val bytes = gson.toJson(reply.body).toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        reply.cookie?.let { ex.responseHeaders.add("Set-Cookie", it) }
        ex.sendResponseHeaders(reply.status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun route(c: Call): Reply {
        room.tick()
        when ("${c.method} ${c.path}") {
            "GET /api/config" -> return Reply(200, room.config())
            "GET /api/properties" -> {
                val q = c.query["q"].orEmpty().trim().lowercase()
                val found = settings.directory.filter { p ->
                    q.isEmpty() || listOf("name", "address", "city", "operator").any { (p[it] as? String)?.lowercase()?.contains(q) == true }
                }
                return Reply(200, mapOf("properties" to found))
            }
            "POST /api/login" -> return login(c.body)
            "POST /api/register" -> return register(c.body)
            "POST /api/demo/start" -> {
                if (!settings.demo) return Reply(404, failure("demo", "The demo isn't available right now."))
                val demo = Room(Settings(title = "Demo laundry room"), demo = true)
                return signIn(demo, demo.seedDemo("busy"), "demo.")
            }
            "GET /api/public/state" -> {
                if (!settings.observers) return Reply(403, failure("observers", "Looking without logging in is turned off."))
                return Reply(200, room.state(null, c.query["day"]))
            }
        }
        val session = c.token?.let { sessions[it] } ?: return Reply(401, failure("auth", "Log in again."))
        val r = session.room
        val user = r.users.getValue(session.uid)
        if (r !== room) r.tick()
        return when ("${c.method} ${c.path}") {
            "GET /api/state" -> Reply(200, r.state(user, c.query["day"]))
            "GET /api/inbox" -> Reply(200, mapOf("items" to r.unpushed(user)))
            "POST /api/logout" -> {
                sessions.remove(c.token)
                Reply(200, mapOf("ok" to true), "laundry_token=; Max-Age=0; Path=/")
            }
            "POST /api/password" -> when {
                !user.checks(c.body["current"] as? String) -> result(failure("password", "Your current password isn't right."))
                (c.body["password"] as? String).orEmpty().length < MIN_PASSWORD -> result(failure("short", "Use at least $MIN_PASSWORD characters."))
                else -> {
                    user.setPassword(c.body["password"] as String)
                    result(mapOf("ok" to true, "message" to "Password changed."))
                }
            }
            "POST /api/reauth" -> result(
                if (user.checks(c.body["password"] as? String)) mapOf("ok" to true) else failure("password", "That password isn't right."),
            )
            "POST /api/demo" -> if (!r.demo) Reply(403, failure("demo", "Only the demo can do that.")) else result(r.demoAct(user, c.body))
            else -> r.act(user, c.path, c.body)?.let { result(it) }
                ?: Reply(404, failure("missing", "This server doesn't know ${c.path}."))
        }
    }

    private fun login(body: Obj): Reply {
        val name = (body["name"] as? String).orEmpty().trim()
        val user = room.users.values.firstOrNull { it.name.equals(name, ignoreCase = true) }
        if (user == null || !user.checks(body["password"] as? String)) {
            return Reply(401, failure("password", "Wrong name or password."))
        }
        return signIn(room, user, "")
    }

    private fun register(body: Obj): Reply {
        val name = (body["name"] as? String).orEmpty().trim()
        val password = (body["password"] as? String).orEmpty()
        val roomNo = (body["room"] as? String)?.trim()
        val refusal = when {
            name.isEmpty() -> failure("name", "Write your name.")
            password.length < MIN_PASSWORD -> failure("short", "Use at least $MIN_PASSWORD characters for your password.")
            settings.code.isNotEmpty() && (body["code"] as? String)?.trim() != settings.code ->
                failure("code", "That code isn't right. Ask your admin for the room's code.")
            settings.roomRequired && roomNo.isNullOrEmpty() -> failure("room", "Write your room number, like 0912.")
            roomNo != null && !Regex("^0?\\d{3}$").matches(roomNo) -> failure("room", "Write your room number, like 0912.")
            room.users.values.any { it.name.equals(name, ignoreCase = true) } -> failure("taken", "That name is taken. Try another.")
            else -> null
        }
        if (refusal != null) return Reply(400, refusal)
        val user = room.addUser(name, password, roomNo, (body["email"] as? String)?.trim())
        return signIn(room, user, "")
    }

    private fun signIn(r: Room, user: User, prefix: String): Reply {
        val token = prefix + ByteArray(18).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        sessions[token] = Session(r, user.uid)
        return Reply(200, mapOf("ok" to true, "name" to user.name), "laundry_token=$token; Path=/; HttpOnly")
    }

    /** Action replies: a refusal (an `error` key) answers 409, the app reads the body either way. */
    private fun result(body: Obj) = Reply(if (body["error"] != null) 409 else 200, body)

    companion object {
        const val MIN_PASSWORD = 6
    }
}

fun failure(error: String, message: String): Obj = mapOf("ok" to false, "error" to error, "message" to message)

fun main(args: Array<String>) {
    val server = StubServer(args.firstOrNull()?.toInt() ?: 8080).start()
    println("Stub server on ${server.url}")
}
