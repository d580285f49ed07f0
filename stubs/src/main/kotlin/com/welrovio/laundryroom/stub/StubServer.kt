/*
 * Stand-in for the laundry room's HTTP server, which is not in this repository: a small working
 * replacement written from what the app sends and reads (the paths, bodies and reply keys of
 * `data/ApiClient.kt` and the model parsers). It keeps its state in memory and computes every
 * answer from what it stored: accounts with salted password hashes, the `laundry_token` session
 * cookie, demo rooms with their own clock, and the room itself (`Room`); passkeys (WebAuthn, ES256)
 * checked with java.security, the re-auth window of a session, and a plain stand-in for the login
 * security check (`/turnstile-login` hands out single-use tokens). It binds 127.0.0.1 on the
 * port given as the first argument; tests start it in-process on a free port (`StubServer()`).
 */
package com.welrovio.laundryroom.stub

import com.google.gson.GsonBuilder
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

typealias Obj = Map<String, Any?>

/** One request: the decoded query, the JSON body (empty for a GET), the session token, the host it was sent to and the floor it views (`X-Floor`). */
class Call(val method: String, val path: String, val query: Map<String, String>, val body: Obj, val token: String?, val host: String = "127.0.0.1", val floor: String? = null, val actAs: Boolean = false)

/** [html]: the body is the text of a page rather than JSON; a ByteArray body is sent as it is (the APK). */
class Reply(val status: Int, val body: Any?, val cookie: String? = null, val html: Boolean = false)

/** An Android release the room offers: the APK's bytes and the SHA-256 it publishes for them (by default theirs). */
class Release(val versionCode: Int, val versionName: String, val apk: ByteArray, val sha256: String = sha256(apk))

/** A picture of the stock art: its version, its type (svg, png, webp or jpeg) and its bytes; a [pattern] is served under `/pattern/`. */
class Art(val v: String, val type: String, val bytes: ByteArray, val pattern: Boolean = false) {
    fun path(name: String) = (if (pattern) "/pattern/" else "/icons/") + name + "." + type
}

fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

class StubServer(port: Int = 0, val settings: Settings = Settings()) {
    /** The room the server stands for; demo sessions get rooms of their own. */
    val room = Room(settings)

    /** The app release `/api/app/android` offers and `/app/Laundry.apk` serves; null: none. */
    var release: Release? = null

    /** The stock art every app syncs, by name: listed by `/api/icons`, its bytes under `/icons/` (`/pattern/` for a pattern). */
    val art = LinkedHashMap<String, Art>()

    /** The language catalogs by code, as `/i18n/<code>.json` serves them: `version`, `exact` sentences and `pats`. */
    val catalogs = HashMap<String, Obj>()

    private class Session(val room: Room, val uid: String) {
        /** Until when a re-auth lets this session do the [REAUTH] actions. */
        var reauthUntil = 0L
    }

    /** A WebAuthn challenge handed out: single use, of one [kind], for [uid] or for the sign-up fields [signup]. */
    private class Challenge(val value: String, val kind: String, val untilMs: Long, val uid: String?, val signup: Obj?)

    private val sessions = HashMap<String, Session>()
    private val challenges = HashMap<String, Challenge>()
    /** Failed logins by name, and the security-check tokens handed out and not yet used. */
    private val failures = HashMap<String, Int>()
    private val checks = HashSet<String>()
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
        val host = ex.requestHeaders.getFirst("Host")?.substringBeforeLast(':') ?: "127.0.0.1"
        val reply = synchronized(this) {
            route(Call(ex.requestMethod, ex.requestURI.path, query, body, token, host, ex.requestHeaders.getFirst("X-Floor"), ex.requestHeaders.getFirst("X-Act-As") == "resident"))
        }
        val raw = reply.body as? ByteArray
        val bytes = raw ?: (if (reply.html) reply.body as String else gson.toJson(reply.body)).toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", when {
            raw != null && ex.requestURI.path.endsWith(".apk") -> "application/vnd.android.package-archive"
            raw != null -> "image/jpeg"
            reply.html -> "text/html; charset=utf-8"
            else -> "application/json; charset=utf-8"
        })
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
                    q.isEmpty() || listOf("name", "address", "postal", "city", "operator").any { (p[it] as? String)?.lowercase()?.contains(q) == true }
                }
                return Reply(200, mapOf("properties" to found))
            }
            "POST /api/login" -> return login(c.body)
            "POST /api/register" -> return register(c.body)
            "GET /turnstile-login" -> {
                val t = fresh()
                checks += t
                return Reply(
                    200, "<!doctype html><title>Security check</title>" +
                        "<button onclick=\"location.href='/turnstile-complete#$t'\">I'm not a robot</button>", html = true,
                )
            }
            "GET /turnstile-complete" -> return Reply(200, "<!doctype html>", html = true)
            "POST /api/passkey/login-options" -> return options(c, "login")
            "POST /api/passkey/signup-options" -> return refusal(c.body)?.let { Reply(400, it) } ?: options(c, "signup", signup = c.body)
            "POST /api/passkey/login" -> {
                val (user, key) = take(c.body, "login")?.let { signed(it, c.body, room.users.values) }
                    ?: return Reply(401, failure("passkey", "That passkey couldn't be checked. Try again."))
                key.usedMs = room.now()
                return signIn(room, user, "")
            }
            "POST /api/passkey/register" -> if (c.body["kind"] == "signup") {
                val ch = take(c.body, "signup")
                val key = passkey(ch, c.body, room.now()) ?: return Reply(400, failure("passkey", "That passkey couldn't be checked. Try again."))
                refusal(ch!!.signup!!)?.let { return Reply(400, it) }
                return signIn(room, join(ch.signup!!).also { it.passkeys += key }, "")
            }
            "POST /api/demo/start" -> {
                if (!settings.demo) return Reply(404, failure("demo", "The demo isn't available right now."))
                val demo = Room(Settings(title = "Demo laundry room"), demo = true)
                return signIn(demo, demo.seedDemo("busy"), "demo.")
            }
            "GET /api/app/android" -> return release?.let {
                Reply(200, mapOf("available" to true, "versionCode" to it.versionCode, "versionName" to it.versionName, "size" to it.apk.size, "sha256" to it.sha256))
            } ?: Reply(404, failure("none", "This laundry room offers no app updates."))
            "GET /app/Laundry.apk" -> return release?.let { Reply(200, it.apk) } ?: Reply(404, failure("none", "There's no app to download."))
            // The tips and the life hacks are fetched without a session.
            "GET /api/tips" -> return Reply(200, room.tipsDoc())
            "GET /api/hacks" -> return if (room.hacks.isEmpty()) Reply(404, failure("none", "There are no life hacks here yet."))
                else Reply(200, room.hacksList())
            "GET /api/public/safety" -> return Reply(200, room.safety.card(null))
            "GET /api/public/surrounding" -> return if (settings.observers && room.surroundings.on) Reply(200, room.surroundings.json())
                else Reply(404, failure("off", "Surrounding is turned off here."))
            "GET /api/icons" -> return Reply(200, mapOf(
                "version" to sha256(art.entries.joinToString(",") { "${it.key}@${it.value.v}" }.toByteArray()).take(12),
                "icons" to art.mapValues { (name, a) -> mapOf("url" to a.path(name), "v" to a.v, "type" to a.type, "custom" to false, "builtin" to true) },
            ))
            "GET /api/public/state" -> {
                if (!settings.observers) return Reply(403, failure("observers", "Looking without logging in is turned off."))
                return Reply(200, room.state(null, c.query["day"], c.floor))
            }
        }
        if (c.method == "GET" && (c.path.startsWith("/icons/") || c.path.startsWith("/pattern/"))) {
            return art.entries.firstOrNull { (name, a) -> a.path(name) == c.path }?.let { Reply(200, it.value.bytes) }
                ?: Reply(404, failure("missing", "There's no such picture."))
        }
        if (c.method == "GET" && c.path.startsWith("/i18n/") && c.path.endsWith(".json")) {
            return catalogs[c.path.removePrefix("/i18n/").removeSuffix(".json")]?.let { Reply(200, it) }
                ?: Reply(404, failure("missing", "There's no such language."))
        }
        val session = c.token?.let { sessions[it] } ?: return Reply(401, failure("auth", "Log in again."))
        val r = session.room
        val user = r.users.getValue(session.uid)
        user.actingAs = c.actAs
        if (r !== room) r.tick()
        // A broadcast's preview only counts its recipients: the send asks for the re-auth.
        val sensitive = c.path in REAUTH || c.path == "/api/broadcast" && c.body["preview"] != true
        if (c.method == "POST" && sensitive && System.currentTimeMillis() >= session.reauthUntil) {
            return Reply(403, failure("reauth", "Confirm it's you first."))
        }
        if (c.method == "GET" && c.path.startsWith("/api/media/")) {
            return r.media[c.path.removePrefix("/api/media/")]?.let { Reply(200, it) } ?: Reply(404, failure("missing", "That picture is gone."))
        }
        r.housing.route(c, user)?.let { return it }
        return when ("${c.method} ${c.path}") {
            "GET /api/state" -> Reply(200, r.state(user, c.query["day"], c.floor))
            "GET /api/profile" -> Reply(200, r.profile(user))
            "GET /api/building/home" -> Reply(200, r.buildingHome(user))
            "GET /api/members" -> Reply(200, r.members(user))
            "GET /api/feedback" -> Reply(200, r.feedbackOf(user))
            "GET /api/updates" -> Reply(200, r.updatesOf(user))
            "GET /api/inbox" -> Reply(200, mapOf("items" to r.unpushed(user)))
            "GET /api/board" -> if (r.settings.messageBoard) Reply(200, r.boardOf(user)) else Reply(404, failure("missing", "This floor has no board."))
            "GET /api/events" -> if (r.settings.events) Reply(200, r.eventsOf(user, c.query["when"] == "past")) else Reply(404, failure("missing", "This floor has no event board."))
            "GET /api/cleaning" -> Reply(200, r.cleaningTeam.json(user))
            "GET /api/safety" -> Reply(200, r.safety.card(user))
            "GET /api/broadcasts" -> Reply(200, r.safety.history(user))
            "GET /api/safety/ras" -> if (user.admin) Reply(200, r.safety.picker()) else Reply(403, failure("admin", "Only an admin can choose the RAs."))
            "GET /api/surrounding" -> if (r.surroundings.on) Reply(200, r.surroundings.json()) else Reply(404, failure("off", "Surrounding is turned off here."))
            "GET /api/admin/overview" -> adminOnly(user) { r.adminOverview(user) }
            "GET /api/admin/usage" -> adminOnly(user) { r.usage(c.query["days"]?.toIntOrNull()?.coerceIn(1, 90) ?: 30) }
            "GET /api/admin/feedback" -> adminOnly(user) { r.adminFeedback() }
            "GET /api/admin/roles" -> adminOnly(user) { r.roles(user) }
            "GET /api/admin/moderation" -> adminOnly(user) { r.moderation() }
            "GET /api/admin/safety" -> adminOnly(user) { r.safety.admin(user) }
            "GET /admin" -> if (user.admin) {
                Reply(200, "<!doctype html><title>${r.settings.title}: admin</title><h1>${r.settings.title}</h1><p>Signed in as ${user.name}.</p>", html = true)
            } else Reply(403, "<!doctype html><title>Admins only</title><p>Only admins can open this page.</p>", html = true)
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
            "POST /api/passkey/add-options" -> options(c, "add", user)
            "POST /api/passkey/register" -> {
                val key = passkey(take(c.body, "add")?.takeIf { it.uid == user.uid }, c.body, r.now())
                    ?: return result(failure("passkey", "That passkey couldn't be checked. Try again."))
                user.passkeys += key
                result(mapOf("ok" to true, "message" to "Passkey added."))
            }
            "POST /api/passkey/remove" -> result(
                if (user.passkeys.removeIf { it.id == c.body["id"] }) mapOf("ok" to true, "message" to "Passkey removed.")
                else failure("missing", "That passkey is gone."),
            )
            "POST /api/reauth/options" ->
                if (user.passkeys.isEmpty()) Reply(404, failure("none", "You have no passkeys.")) else options(c, "reauth", user)
            "POST /api/reauth" -> {
                val byPasskey = c.body["challengeId"] != null
                val passed = if (!byPasskey) user.checks(c.body["password"] as? String)
                else take(c.body, "reauth")?.takeIf { it.uid == user.uid }?.let { signed(it, c.body, listOf(user)) }?.also { it.second.usedMs = r.now() } != null
                if (passed) session.reauthUntil = System.currentTimeMillis() + REAUTH_MS
                result(
                    if (passed) mapOf("ok" to true)
                    else if (byPasskey) failure("passkey", "That passkey couldn't be checked. Try again.")
                    else failure("password", "That password isn't right."),
                )
            }
            "POST /api/fcm" -> {
                (c.body["token"] as? String)?.takeIf { it.isNotBlank() } ?: return result(failure("token", "There's no push token."))
                user.pushTokens += c.body["token"] as String
                result(mapOf("ok" to true))
            }
            "POST /api/unfcm" -> {
                user.pushTokens.remove(c.body["token"])
                result(mapOf("ok" to true))
            }
            "POST /api/demo" -> if (!r.demo) Reply(403, failure("demo", "Only the demo can do that.")) else result(r.demoAct(user, c.body))
            else -> (r.act(user, c.path, c.body) ?: r.cleaningTeam.act(user, c.path, c.body) ?: r.safety.act(user, c.path, c.body))?.let { result(it) }
                ?: Reply(404, failure("missing", "This server doesn't know ${c.path}."))
        }
    }

    /** After [CHECK_AFTER] failures for a name, a login passes only with an unused security-check token. */
    private fun login(body: Obj): Reply {
        val name = (body["name"] as? String).orEmpty().trim()
        val failed = failures[name.lowercase()] ?: 0
        if (failed >= CHECK_AFTER && !checks.remove(body["turnstileToken"] as? String)) {
            return Reply(401, failure("turnstile", "Complete the security check, then log in again."))
        }
        val user = room.users.values.firstOrNull { it.name.equals(name, ignoreCase = true) }
        if (user == null || !user.checks(body["password"] as? String)) {
            failures[name.lowercase()] = failed + 1
            return Reply(401, failure("password", "Wrong name or password."))
        }
        failures.remove(name.lowercase())
        return signIn(room, user, "")
    }

    private fun register(body: Obj): Reply {
        refusal(body)?.let { return Reply(400, it) }
        return signIn(room, join(body), "")
    }

    /** Why the sign-up fields in [body] make no account; null when they do. */
    private fun refusal(body: Obj): Obj? {
        val name = text(body, "name").orEmpty()
        val roomNo = text(body, "room")
        return when {
            name.isEmpty() -> failure("name", "Write your name.")
            (body["password"] as? String).orEmpty().length < MIN_PASSWORD -> failure("short", "Use at least $MIN_PASSWORD characters for your password.")
            settings.code.isNotEmpty() && text(body, "code") != settings.code ->
                failure("code", "That code isn't right. Ask your admin for the room's code.")
            settings.roomRequired && roomNo == null -> failure("room", "Write your room number, like 0912.")
            roomNo != null && !Room.ROOM_NUMBER.matches(roomNo) -> failure("room", "Write your room number, like 0912.")
            room.users.values.any { it.name.equals(name, ignoreCase = true) } -> failure("taken", "That name is taken. Try another.")
            else -> null
        }
    }

    /** The account the sign-up fields in [body] make. */
    private fun join(body: Obj) = room.addUser(text(body, "name")!!, body["password"] as String, text(body, "room"), text(body, "email"))

    private fun text(body: Obj, key: String) = (body[key] as? String)?.trim()?.ifEmpty { null }

    /** A fresh challenge of [kind] and the WebAuthn options around it: creation options for a new passkey, else request options. */
    private fun options(c: Call, kind: String, user: User? = null, signup: Obj? = null): Reply {
        val id = fresh()
        val value = b64(ByteArray(32).also(random::nextBytes))
        challenges[id] = Challenge(value, kind, System.currentTimeMillis() + CHALLENGE_MS, user?.uid, signup)
        val known = user?.passkeys.orEmpty().map { mapOf("type" to "public-key", "id" to it.id) }
        val publicKey = if (kind == "signup" || kind == "add") mapOf(
            "challenge" to value, "rp" to mapOf("id" to c.host, "name" to settings.title),
            "user" to (user?.name ?: text(signup!!, "name")).let { mapOf("id" to b64((user?.uid ?: id).toByteArray()), "name" to it, "displayName" to it) },
            "pubKeyCredParams" to listOf(mapOf("type" to "public-key", "alg" to -7)), "timeout" to CHALLENGE_MS, "attestation" to "none",
            "authenticatorSelection" to mapOf("residentKey" to "required", "userVerification" to "preferred"), "excludeCredentials" to known,
        ) else mapOf("challenge" to value, "rpId" to c.host, "timeout" to CHALLENGE_MS, "userVerification" to "preferred", "allowCredentials" to known)
        return Reply(200, mapOf("challengeId" to id, "publicKey" to publicKey))
    }

    /** The challenge of [kind] that [body] answers, used up; null when unknown, used, expired or of another kind. */
    private fun take(body: Obj, kind: String) =
        challenges.remove(body["challengeId"] as? String)?.takeIf { it.kind == kind && System.currentTimeMillis() < it.untilMs }

    /** Whether the client data of [cred] is of [type] and carries the challenge of [ch]. */
    private fun answers(ch: Challenge, cred: Obj, type: String): Boolean {
        val data = runCatching { gson.fromJson(String(unb64(cred["clientDataJSON"] as String)), Map::class.java) }.getOrNull()
        return data != null && data["type"] == type && data["challenge"] == ch.value
    }

    /** The new ES256 passkey [body] registers in answer to [ch]; null when it doesn't. The credential id is under the key the app sends. */
    private fun passkey(ch: Challenge?, body: Obj, now: Long): Passkey? {
        @Suppress("UNCHECKED_CAST")
        val cred = body["credential"] as? Obj ?: return null
        if (ch == null || !answers(ch, cred, "webauthn.create") || (cred["publicKeyAlgorithm"] as? Number)?.toInt() != -7) return null
        val key = runCatching { KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(unb64(cred["publicKey"] as String))) }
            .getOrNull() ?: return null
        return Passkey(cred[""] as? String ?: return null, key, text(body, "label") ?: "Passkey", now)
    }

    /** Which of [users]' passkeys signed the assertion in [body] in answer to [ch]: its ES256 signature over authenticatorData ‖ SHA-256(clientDataJSON). */
    private fun signed(ch: Challenge, body: Obj, users: Collection<User>): Pair<User, Passkey>? {
        @Suppress("UNCHECKED_CAST")
        val cred = body["credential"] as? Obj ?: return null
        if (!answers(ch, cred, "webauthn.get")) return null
        val found = users.firstNotNullOfOrNull { u -> u.passkeys.firstOrNull { it.id == cred[""] }?.let { u to it } } ?: return null
        val ok = runCatching {
            Signature.getInstance("SHA256withECDSA").run {
                initVerify(found.second.key)
                update(unb64(cred["authenticatorData"] as String) + MessageDigest.getInstance("SHA-256").digest(unb64(cred["clientDataJSON"] as String)))
                verify(unb64(cred["signature"] as String))
            }
        }.getOrDefault(false)
        return found.takeIf { ok }
    }

    private fun fresh() = b64(ByteArray(18).also(random::nextBytes))
    private fun b64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    private fun unb64(text: String) = Base64.getUrlDecoder().decode(text.trimEnd('='))

    private fun signIn(r: Room, user: User, prefix: String): Reply {
        val token = prefix + ByteArray(18).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        sessions[token] = Session(r, user.uid)
        return Reply(200, mapOf("ok" to true, "name" to user.name), "laundry_token=$token; Path=/; HttpOnly")
    }

    /** Action replies: a refusal (an `error` key) answers 409, the app reads the body either way. */
    /** What only an admin may load; anyone else is refused. */
    private fun adminOnly(user: User, body: () -> Obj) =
        if (user.admin) Reply(200, body()) else Reply(403, failure("admin", "Only admins can open this page."))

    private fun result(body: Obj) = Reply(if (body["error"] != null) 409 else 200, body)

    companion object {
        const val MIN_PASSWORD = 6
        const val CHECK_AFTER = 3
        const val CHALLENGE_MS = 120_000L
        const val REAUTH_MS = 5 * 60_000L
        /** The actions a re-auth protects: role grants and removals, removing a passkey (the app adds one without it); sending a broadcast too. */
        val REAUTH = setOf("/api/admin/roles", "/api/passkey/remove")
    }
}

fun failure(error: String, message: String): Obj = mapOf("ok" to false, "error" to error, "message" to message)

fun main(args: Array<String>) {
    val server = StubServer(args.firstOrNull()?.toInt() ?: 8080).start()
    println("Stub server on ${server.url}")
}
