/*
 * Talks to the room's server over HTTP with `java.net` and turns its answers into model objects or
 * `ApiException`s. Most calls go through the private `send`, which joins `baseUrl`, path and
 * query, adds the session cookie and the companion's header settings, posts a JSON body when one
 * is given, and returns status, text and every Set-Cookie header. The public methods then check
 * the status and hand the parsed JSON to each model's `from`. Downloads, tag redirects, picture
 * bytes and miss reports open their own connections, because they stream bytes or must see a
 * redirect. The companion's volatile fields are shared by every instance and read each time a
 * request is built, and tokens are taken from Set-Cookie by `tokenIn`.
 */
package com.welrovio.laundryroom.data

import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest

/**
 * Client for the Laundry Room server's HTTP API, built on `java.net`.
 *
 * The server decides everything about the room; this class only asks it and
 * turns its answers into model objects.
 */
class ApiClient(
    val baseUrl: String,
    val token: String?,
    private val timeoutMs: Int = 15_000,
) {
    // ---- auth ------------------------------------------------------------------------

    /**
     * Sign in or sign up, and hand back the token.
     *
     * @param email an optional contact address given at sign-up; an empty string is omitted.
     * @param turnstileToken the challenge token, sent only on sign-in and only when there is one.
     */
    fun authenticate(
        newAccount: Boolean,
        name: String,
        password: String,
        code: String,
        room: String = "",
        invite: String? = null,
        email: String = "",
        turnstileToken: String? = null,
    ): String {
        // Optional fields are added only when given.
        val body = buildMap {
            put("name", name)
            put("password", password)
            // A sign-in body holds only name, password and perhaps the challenge token, while
            // code, invite, room and email go only with a sign-up; for example a sign-up with room
            // "  A1 " and email "" sends name, password, code and room "A1", with no email key.
            if (!newAccount && turnstileToken != null) put("turnstileToken", turnstileToken)
            if (newAccount) put("code", code)
            if (newAccount && invite != null) put("invite", invite)
            if (newAccount && room.isNotBlank()) put("room", room.trim())
            if (newAccount && email.isNotBlank()) put("email", email.trim())
        }
        // `sessionCheck` is off so that a 401 from a wrong password reaches the status check below
        // instead of being turned into an unauthorized error inside `send`.
        val response = send(if (newAccount) "/api/register" else "/api/login", body = body, sessionCheck = false)
        // This is parsed before the status is looked at; when it is null, every test below is
        // false and the code is 0.
        val payload = Json.parseObject(response.text)

        if (response.status != 200) {
            // 2: the sign-in was challenged, 1: the challenge gate is involved, 0: a plain failure.
            val suspicious = payload?.str("error") == "challenge"
            // For example `{"error":"turnstile"}` gives suspicious false and gate true, so the
            // code is 1; `{"error":"challenge"}` gives 2 whatever else is present.
            val gate = suspicious || payload?.bool("challenge") == true || payload?.str("error") == "turnstile"
            throw ApiException(
                ApiException.Kind.Server,
                response.message() ?: "That didn't work. Try again.",
                if (suspicious) 2 else if (gate) 1 else 0,
            )
        }

        // The token comes from the cookies, not the body, so a 200 without a non-empty cookie
        // value still throws.
        return tokenIn(response.cookies)
            ?: throw ApiException.server("The server didn't return a sign-in token.")
    }

    // ---- the room --------------------------------------------------------------------

    fun state(day: String?): LaundryState {
        // Both null and an empty day send the bare path; any other day is URL-encoded into a `day`
        // query.
        val response = send("/api/state", query = day?.takeIf { it.isNotEmpty() }?.let { "day=${encode(it)}" })
        if (response.status != 200) {
            throw ApiException.server(
                response.message() ?: "Something went wrong on the server. Try again.",
            )
        }
        // `json()` throws `notUnderstood` when the text isn't a JSON object, and a null from
        // `LaundryState.from` gets the same error.
        return LaundryState.from(response.json()) ?: throw notUnderstood()
    }

    /** The publicly shared view of the room; a refusal is reported as unauthorized. */
    fun publicState(day: String?): LaundryState {
        val response = send(
            "/api/public/state",
            query = day?.takeIf { it.isNotEmpty() }?.let { "day=${encode(it)}" },
            sessionCheck = false,
        )
        // With the session check off, these statuses all reach this line and are reported alike as
        // unauthorized rather than as server errors.
        if (response.status == 401 || response.status == 403 || response.status == 404) {
            throw ApiException.unauthorized()
        }
        if (response.status != 200) {
            throw ApiException.server(
                response.message() ?: "Something went wrong on the server. Try again.",
            )
        }
        return LaundryState.from(response.json()) ?: throw notUnderstood()
    }

    /** Starts a demo session and returns its token. */
    fun demoStart(): String {
        // An empty map still counts as a body, so `send` makes this a JSON POST.
        val response = send("/api/demo/start", body = emptyMap(), sessionCheck = false)
        if (response.status != 200) {
            throw ApiException.server(response.message() ?: "The demo isn't available right now.")
        }
        // As with sign-in, the demo token is read from Set-Cookie.
        return tokenIn(response.cookies)
            ?: throw ApiException.server("The server didn't return a sign-in token.")
    }

    // ---- doing things ----------------------------------------------------------------

    /** Posts an action; only server errors (5xx) throw, other refusals come back in the result. */
    fun action(path: String, body: Map<String, Any?> = emptyMap()): ActionResult {
        // The session check is on, so a 401 with error `auth` or no error has already thrown
        // inside `send`.
        val response = send(path, body = body)
        // Any status under 500, including other 4xx refusals, is parsed and handed back for the
        // caller to read.
        if (response.status >= 500) {
            throw ApiException.server(
                response.message() ?: "Something went wrong on the server. Try again.",
            )
        }
        return ActionResult.from(response.json())
    }

    /**
     * Any non-200 throws, with the server's message or a fallback that assumes a missing admin
     * right.
     */
    fun adminOverview(): AdminOverview {
        val response = send("/api/admin/overview")
        if (response.status != 200) {
            throw ApiException.server(
                response.message() ?: "Only admins can open this page.",
            )
        }
        // Unlike `state`, a parse result is returned as is, with no null check.
        return AdminOverview.from(response.json())
    }

    /** Inbox items the server holds for this account; empty on any non-200. */
    fun unpushedInbox(): List<InboxItem> {
        val response = send("/api/inbox")
        // A 401 that ends the session still throws inside `send`; only other non-200 answers
        // become an empty list.
        if (response.status != 200) return emptyList()
        // Entries that `InboxItem.from` can't turn into an item are dropped.
        return response.json().objects("items").mapNotNull { InboxItem.from(it) }
    }

    // ---- passkeys ---------------------------------------------------------------------

    /** The `publicKey` options are handed on as a JSON string together with the challenge id. */
    fun passkeyLoginOptions(): PasskeyChallenge =
        challenge(send("/api/passkey/login-options", body = emptyMap(), sessionCheck = false))

    /**
     * Room and email are always sent, trimmed and possibly empty, unlike `authenticate`, which
     * leaves blank ones out.
     */
    fun passkeySignupOptions(name: String, code: String, password: String, room: String = "", email: String = ""): PasskeyChallenge =
        challenge(
            send(
                "/api/passkey/signup-options",
                body = mapOf(
                    "name" to name, "code" to code, "password" to password, "room" to room.trim(),
                    "email" to email.trim(),
                ),
                sessionCheck = false,
            ),
        )

    /** A further passkey, for an account already signed in. */
    fun passkeyAddOptions(): PasskeyChallenge = challenge(send("/api/passkey/add-options", body = emptyMap()))

    /**
     * On success the token is read from Set-Cookie by `session`, as with a password sign-in.
     */
    fun passkeyLogin(challengeId: String, credential: Map<String, Any?>): String =
        session(
            send(
                "/api/passkey/login",
                body = mapOf("challengeId" to challengeId, "credential" to credential),
                sessionCheck = false,
            ),
        )

    /**
     * Sign-up and adding a passkey share one endpoint and are told apart by `kind`.
     */
    fun passkeySignup(challengeId: String, credential: Map<String, Any?>, label: String): String =
        session(
            send(
                "/api/passkey/register",
                body = mapOf(
                    "challengeId" to challengeId, "kind" to "signup", "credential" to credential, "label" to label,
                ),
                sessionCheck = false,
            ),
        )

    /**
     * This goes through `action`, so the signed-in cookie is sent and refusals come back in the
     * result instead of being thrown.
     */
    fun passkeyAdd(challengeId: String, credential: Map<String, Any?>, label: String): ActionResult =
        action(
            "/api/passkey/register",
            mapOf("challengeId" to challengeId, "kind" to "add", "credential" to credential, "label" to label),
        )

    /** Options for re-authenticating with a passkey; null rather than an error when unavailable. */
    fun reauthOptions(): PasskeyChallenge? {
        // A body is sent, so this is a POST, and the session check is on.
        val response = send("/api/reauth/options", body = emptyMap())
        if (response.status != 200) return null
        val root = response.json()
        // A missing id or options object gives null rather than the `notUnderstood` error that
        // `challenge` throws.
        val id = root.str("challengeId") ?: return null
        val options = root.obj("publicKey") ?: return null
        // The options object is written back out as text so it can be handed on whole.
        return PasskeyChallenge(id, Json.stringify(options))
    }

    /**
     * This is shared by the sign-in, sign-up and add option calls; a non-200 throws with the
     * server's message.
     */
    private fun challenge(response: Response): PasskeyChallenge {
        if (response.status != 200) {
            throw ApiException.server(response.message() ?: "That didn't work. Try again.")
        }
        val root = response.json()
        val id = root.str("challengeId")
        val options = root.obj("publicKey")
        // Both parts are needed; either one missing counts as an answer the app can't read.
        if (id == null || options == null) throw notUnderstood()
        return PasskeyChallenge(id, Json.stringify(options))
    }

    /** A passkey sign-in that worked hands back the same token a password does. */
    private fun session(response: Response): String {
        // Only a 200 is read for a token; anything else throws with the server's message or a
        // passkey fallback.
        if (response.status != 200) {
            throw ApiException.server(response.message() ?: "That passkey couldn't be checked. Try again.")
        }
        return tokenIn(response.cookies)
            ?: throw ApiException.server("The server didn't return a sign-in token.")
    }

    /**
     * Parsing the text directly instead of through `json()` makes a malformed body give null
     * rather than an error.
     */
    fun tips(): Tips? {
        val response = send("/api/tips", sessionCheck = false)
        if (response.status != 200) return null
        return Tips.from(Json.parseObject(response.text) ?: return null)
    }

    /** Null on a 404. */
    fun usage(days: Int): UsageReport? {
        // The query is written into the path here, so `send` gets no separate query.
        val response = send("/api/admin/usage?days=$days")
        // A 404 gives null, any other non-200 throws, and a 401 that ends the session has already
        // thrown inside `send`.
        if (response.status == 404) return null
        if (response.status != 200) {
            throw ApiException.server(response.message() ?: "Couldn't load the usage.")
        }
        return UsageReport.from(response.json())
    }

    /** Any JSON object from the server; null on a 404, and a 401 still ends the session. */
    fun getJson(path: String, query: String? = null): Map<String, Any?>? {
        // The session check stays on, so a 401 with error `auth` or no error throws unauthorized
        // before the 404 test.
        val response = send(path, query = query)
        if (response.status == 404) return null
        if (response.status != 200) {
            throw ApiException.server(response.message() ?: "Couldn't load this. Try again.")
        }
        return response.json()
    }

    /**
     * Only 404 and 403 give null; other failures throw.
     */
    fun invoices(): InvoiceList? {
        val response = send("/api/invoices")
        // 404 and 403 mean the page is not available here, not a failure.
        if (response.status == 404 || response.status == 403) return null
        if (response.status != 200) {
            throw ApiException.server(response.message() ?: "Couldn't load your invoices.")
        }
        return InvoiceList.from(response.json())
    }

    /** Null when the page is not available; a `disabled` refusal comes back as an empty, disabled list. */
    fun housingInvoices(): HousingInvoiceList? {
        val response = send("/api/housing/invoices")
        if (response.status == 404) return null
        // The body is parsed before the 403 checks, because the disabled case is told apart by its
        // `error` field.
        val body = response.json()
        if (response.status == 403 && body.str("error") == "disabled") {
            // A 403 with error `disabled` gives a fixed, empty value, while any other 403 gives
            // null.
            return HousingInvoiceList(true, true, 0, emptyList())
        }
        if (response.status == 403) return null
        if (response.status != 200) {
            throw ApiException.server(response.message() ?: "Couldn't load the invoices.")
        }
        return HousingInvoiceList.from(body)
    }

    /** Download the file at [path] to [dest]. */
    fun fetchFile(path: String, dest: File) {
        // `baseUrl` and the path are joined as given, and an unparsable result becomes a
        // bad-address error.
        val url = try {
            URL(baseUrl + path)
        } catch (e: Exception) {
            throw ApiException.badAddress()
        }
        var http: HttpURLConnection? = null
        try {
            http = (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = timeoutMs
                // The read timeout is fixed at 30 seconds, while the connect timeout follows
                // `timeoutMs`.
                readTimeout = 30_000
                useCaches = false
                // Only the cookie, client and act-as headers are sent; this request sets no
                // Accept, language, floor or preview header.
                token?.let { setRequestProperty("Cookie", "$COOKIE_NAME=$it") }
                clientHeader?.let { setRequestProperty("X-Laundry-Client", it) }
                if (actAs) setRequestProperty("X-Act-As", "resident")
            }
            // Only a 200 is written to disk; any other status throws before `dest` is opened.
            if (http.responseCode != HttpURLConnection.HTTP_OK) {
                throw ApiException.server("The original couldn't be opened. Try again.")
            }
            // The body is copied as it comes into a fresh output stream on `dest`, which replaces
            // what the file held before.
            http.inputStream.use { input ->
                dest.outputStream().use { output ->
                    input.copyTo(output)
                }
            }
        } catch (e: ApiException) {
            // This is rethrown so that the generic catch below doesn't turn the server error into
            // an offline error.
            throw e
        } catch (e: Exception) {
            throw ApiException.offline()
        } finally {
            // The connection is disconnected on every path, including failures.
            http?.disconnect()
        }
    }

    /**
     * Where a tag points.
     *
     * Redirects are not followed; the path is read from the `Location` of the
     * redirect the server answers with.
     */
    fun tagTarget(id: String, via: String?): String? {
        // The id must be 4 to 40 letters, digits, dots or hyphens; for example "ab" or "a/b" gives
        // null without any request.
        if (!Regex("""^[A-Za-z0-9.-]{4,40}$""").matches(id)) return null
        // Only `qr` and `nfc` are passed on, and any other value sends no `via`.
        val mark = if (via == "qr" || via == "nfc") "?via=$via" else ""
        val url = try {
            URL("$baseUrl/t/$id$mark")
        } catch (e: Exception) {
            throw ApiException.badAddress()
        }
        var http: HttpURLConnection? = null
        return try {
            http = (url.openConnection() as HttpURLConnection).apply {
                // Redirects are switched off so that the 3xx status and its Location header stay
                // visible here.
                instanceFollowRedirects = false
                connectTimeout = timeoutMs
                readTimeout = timeoutMs
                useCaches = false
                // No session cookie is sent, so the answer doesn't depend on who is signed in.
                clientHeader?.let { setRequestProperty("X-Laundry-Client", it) }
            }
            // Any status outside 300 to 399, including a 200, means the tag doesn't point
            // anywhere.
            if (http.responseCode !in 300..399) return null
            val location = http.getHeaderField("Location") ?: return null
            // Only a path on this server is accepted, and never another tag.
            val path = runCatching { URI("$baseUrl/").resolve(location).path }.getOrNull()
            // A path that would lead back to another tag gives null instead.
            if (path == null || !path.startsWith("/") || path.startsWith("/t/")) null else path
        } catch (e: ApiException) {
            throw e
        } catch (e: Exception) {
            throw ApiException.offline()
        } finally {
            http?.disconnect()
        }
    }

    /**
     * This follows the same rule as `messageBoard`: 404 gives null, any other non-200 throws.
     */
    fun buildingHome(): BuildingHome? {
        val response = send("/api/building/home")
        if (response.status == 404) return null
        if (response.status != 200) {
            throw ApiException.server(response.message() ?: "Couldn't load the building.")
        }
        return BuildingHome.from(response.json())
    }

    /**
     * A 401 that ends the session has already thrown inside `send`, before the 404 test.
     */
    fun messageBoard(): MessageBoard? {
        val response = send("/api/board")
        if (response.status == 404) return null
        if (response.status != 200) {
            throw ApiException.server(response.message() ?: "Couldn't load the message board.")
        }
        return MessageBoard.from(response.json())
    }

    /** The area around the building, from the public or the signed-in endpoint. */
    fun surrounding(public: Boolean): Surrounding? {
        // The public endpoint is asked without the session check, so its 401 reaches the null case
        // below.
        val response = send(
            if (public) "/api/public/surrounding" else "/api/surrounding",
            sessionCheck = !public,
        )
        // A page that is switched off or missing is not an error.
        if (response.status == 403 || response.status == 404 || (public && response.status == 401)) return null
        if (response.status != 200) {
            throw ApiException.server(response.message() ?: "Couldn't load Surrounding.")
        }
        return Surrounding.from(response.json())
    }

    // ---- what the server speaks --------------------------------------------------------

    fun icons(): IconList? {
        // Fetched without the session check; any non-200, or a body that isn't a JSON object,
        // gives null.
        val response = send("/api/icons", sessionCheck = false)
        if (response.status != 200) return null
        return IconList.from(Json.parseObject(response.text) ?: return null)
    }

    /** The raw text of a catalog under `/i18n/`; null for any other path or on a non-200. */
    fun i18nCatalog(path: String): String? {
        // This keeps the call from being used to fetch any other path on the server.
        if (!path.startsWith("/i18n/")) return null
        // The raw text is returned without parsing, and a non-200 gives null.
        return send(path, sessionCheck = false).takeIf { it.status == 200 }?.text
    }

    /** Best effort: a failure to save the language is ignored. */
    fun saveLanguage(choice: String?, lang: String) {
        try {
            // Every exception, including an unauthorized one from `send`, is swallowed here.
            send("/api/lang", body = mapOf("choice" to choice, "lang" to lang))
        } catch (_: Exception) {
        }
    }

    // ---- anyone at all, before anyone is logged in ------------------------------------

    fun config(): ServerConfig {
        val response = send("/api/config")
        if (response.status != 200) {
            throw ApiException.server(
                response.message() ?: "Something went wrong on the server. Try again.",
            )
        }
        return ServerConfig.from(response.json())
    }

    fun properties(q: String): List<Property> {
        // A blank search sends no query; otherwise the trimmed text is encoded, so "  north wing "
        // becomes `q=north+wing`.
        val query = q.takeIf { it.isNotBlank() }?.let { "q=${encode(it.trim())}" }
        val response = send("/api/properties", query = query, sessionCheck = false)
        if (response.status != 200) {
            throw ApiException.server(response.message() ?: "Couldn't load the list.")
        }
        // Entries that `Property.from` rejects are dropped.
        return response.json().objects("properties").mapNotNull { Property.from(it) }
    }

    /** The latest Android release; null when there is none. */
    fun appRelease(): AppRelease? {
        // Fetched without the session check; any non-200 gives null.
        val response = send("/api/app/android", sessionCheck = false)
        if (response.status != 200) return null
        // A body that isn't a JSON object also gives null rather than an error.
        val root = Json.parseObject(response.text) ?: return null
        return AppRelease.from(root)
    }

    /**
     * Fetch the update to a file, and return the SHA-256 of what came down as hex.
     */
    @Throws(ApiException::class)
    fun download(
        path: String,
        dest: File,
        expectedSize: Long,
        onProgress: (downloaded: Long, total: Long) -> Unit,
    ): String {
        // An unparsable address becomes a bad-address error before any connection is opened.
        val url = try {
            URL(baseUrl + path)
        } catch (e: Exception) {
            throw ApiException.badAddress()
        }
        var http: HttpURLConnection? = null
        return try {
            http = (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = timeoutMs
                readTimeout = 30_000
                useCaches = false
                token?.let { setRequestProperty("Cookie", "$COOKIE_NAME=$it") }
                clientHeader?.let { setRequestProperty("X-Laundry-Client", it) }
                // Unlike `fetchFile`, this sends the language, floor and preview headers as well
                // as the cookie.
                setRequestProperty("X-Lang", I18n.lang)
                viewFloor?.let { setRequestProperty("X-Floor", it) }
                if (actAs) setRequestProperty("X-Act-As", "resident")
                previewAs?.let { setRequestProperty("X-Preview-As", it) }
            }
            val status = http.responseCode
            if (status != HttpURLConnection.HTTP_OK) {
                // A short plain-text reason is shown as is; anything else gets the generic message.
                var body = ""
                // The error body may be missing, in which case it stays empty.
                http.errorStream?.use { body = String(it.readBytes(), Charsets.UTF_8) }
                // For example "Not published yet" is shown as it is, while an empty body, a JSON
                // body or any text of 200 characters or more falls back to the generic message.
                val message = body.takeIf { it.isNotBlank() && it.length < 200 && !it.startsWith("{") }
                throw ApiException.server(message ?: "The update couldn't be downloaded. Try again in a minute.")
            }
            // The server's length is used when positive; a missing length (-1) or zero falls back
            // to `expectedSize`, so `done` can pass `total` when that guess is too small.
            val total = http.contentLengthLong.takeIf { it > 0 } ?: expectedSize
            val sha = MessageDigest.getInstance("SHA-256")
            var done = 0L
            http.inputStream.use { input ->
                dest.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    // Each chunk is written and hashed from the same buffer range, so the digest
                    // covers exactly the bytes that reached `dest`.
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        sha.update(buffer, 0, read)
                        done += read
                        // Progress is reported after every chunk of up to 64 KiB, on the calling
                        // thread.
                        onProgress(done, total)
                    }
                }
            }
            // Each of the 32 digest bytes becomes two lowercase hex digits, for 64 characters.
            sha.digest().joinToString("") { "%02x".format(it) }
        } catch (e: ApiException) {
            throw e
        } catch (e: Exception) {
            throw ApiException.offline()
        } finally {
            http?.disconnect()
        }
    }

    /**
     * Report missing translation keys, in batches of 40.
     *
     * Best effort: the first batch that fails stops the rest without an error.
     */
    fun reportMisses(lang: String, list: List<String>) {
        // For example 95 keys go out as batches of 40, 40 and 15.
        for (batch in list.chunked(40)) {
            var http: HttpURLConnection? = null
            try {
                // Each batch gets its own POST connection with the session cookie and client
                // header.
                http = (URL(baseUrl + "/i18n/miss?lang=$lang").openConnection() as HttpURLConnection).apply {
                    connectTimeout = timeoutMs
                    readTimeout = timeoutMs
                    token?.let { setRequestProperty("Cookie", "$COOKIE_NAME=$it") }
                    clientHeader?.let { setRequestProperty("X-Laundry-Client", it) }
                    requestMethod = "POST"
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                }
                // The batch is sent as a JSON array of the missing keys.
                http.outputStream.use { it.write(Json.stringify(batch).toByteArray(Charsets.UTF_8)) }
                // Reading the status finishes the exchange; its value isn't used.
                http.responseCode
            } catch (_: Exception) {
                // Leaving here skips every later batch, and the caller never sees the failure.
                return
            } finally {
                http?.disconnect()
            }
        }
    }

    /**
     * A picture under `/api/media/`, as bytes; null on failure or when larger than [maxBytes].
     */
    fun mediaBytes(urlOrPath: String, maxBytes: Int = 2_097_152): ByteArray? {
        // Strip any origin so the request always goes to this server.
        val path = urlOrPath.replace(Regex("""^https?://[^/]+"""), "")
        // Anything outside `/api/media/` gives null without a request.
        if (!path.startsWith("/api/media/")) return null
        var http: HttpURLConnection? = null
        return try {
            // The cookie and view headers are sent, as for API calls.
            http = (URL(baseUrl + path).openConnection() as HttpURLConnection).apply {
                connectTimeout = timeoutMs; readTimeout = timeoutMs
                token?.let { setRequestProperty("Cookie", "$COOKIE_NAME=$it") }
                clientHeader?.let { setRequestProperty("X-Laundry-Client", it) }
                setRequestProperty("X-Lang", I18n.lang)
                viewFloor?.let { setRequestProperty("X-Floor", it) }
                if (actAs) setRequestProperty("X-Act-As", "resident")
                previewAs?.let { setRequestProperty("X-Preview-As", it) }
            }
            // Any non-200 gives null, not an error.
            if (http.responseCode != 200) return null
            http.inputStream.use { input ->
                val out = ByteArrayOutputStream()
                val buf = ByteArray(16 * 1024)
                while (true) {
                    val n = input.read(buf); if (n < 0) break
                    out.write(buf, 0, n)
                    // The size is checked after each chunk, so a body of exactly `maxBytes` (2 MiB
                    // by default) is kept and one byte more gives null.
                    if (out.size() > maxBytes) return null
                }
                out.toByteArray()
            }
        } catch (e: Exception) { null } finally { http?.disconnect() }
    }

    /** An icon under `/icons/` or `/pattern/`, fetched without the session cookie. */
    fun iconBytes(urlOrPath: String, maxBytes: Int = 600 * 1024): ByteArray? {
        // Strip any origin so the request always goes to this server.
        val path = urlOrPath.replace(Regex("""^https?://[^/]+"""), "")
        // Only icon and pattern paths are fetched; anything else gives null.
        if (!path.startsWith("/icons/") && !path.startsWith("/pattern/")) return null
        var http: HttpURLConnection? = null
        return try {
            // No cookie is set here, so icons are asked for the same way whoever is signed in.
            http = (URL(baseUrl + path).openConnection() as HttpURLConnection).apply {
                connectTimeout = timeoutMs; readTimeout = timeoutMs
                clientHeader?.let { setRequestProperty("X-Laundry-Client", it) }
                setRequestProperty("X-Lang", I18n.lang)
                viewFloor?.let { setRequestProperty("X-Floor", it) }
                if (actAs) setRequestProperty("X-Act-As", "resident")
                previewAs?.let { setRequestProperty("X-Preview-As", it) }
            }
            if (http.responseCode != 200) return null
            http.inputStream.use { input ->
                val out = ByteArrayOutputStream()
                val buf = ByteArray(16 * 1024)
                while (true) {
                    val n = input.read(buf); if (n < 0) break
                    out.write(buf, 0, n)
                    // As in `mediaBytes`, going past `maxBytes` (600 KiB by default) abandons the
                    // partial bytes and gives null.
                    if (out.size() > maxBytes) return null
                }
                out.toByteArray()
            }
        } catch (e: Exception) { null } finally { http?.disconnect() }
    }

    /**
     * One request to the API. A body makes it a JSON POST.
     *
     * With [sessionCheck], a 401 whose error is `auth` or missing ends the session.
     */
    private fun send(
        path: String,
        query: String? = null,
        body: Map<String, Any?>? = null,
        sessionCheck: Boolean = true,
    ): Response {
        // The query is appended as it is, so callers must encode it first, as `encode` does for
        // `state` and `properties`.
        val full = if (query == null) path else "$path?$query"
        val url = try {
            URL(baseUrl + full)
        } catch (e: Exception) {
            throw ApiException.badAddress()
        }
        var http: HttpURLConnection? = null
        return try {
            // The settings are applied in this order: timeouts, then cache off, then headers, and
            // finally the body, all of which must be in place before the body is written.
            http = (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = timeoutMs
                readTimeout = timeoutMs
                useCaches = false
                setRequestProperty("Accept", "application/json")
                token?.let { setRequestProperty("Cookie", "$COOKIE_NAME=$it") }
                clientHeader?.let { setRequestProperty("X-Laundry-Client", it) }
                setRequestProperty("X-Lang", I18n.lang)
                viewFloor?.let { setRequestProperty("X-Floor", it) }
                if (actAs) setRequestProperty("X-Act-As", "resident")
                previewAs?.let { setRequestProperty("X-Preview-As", it) }
                // A body turns the request into a POST and is written out inside this block,
                // before the status is read.
                if (body != null) {
                    requestMethod = "POST"
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                    outputStream.use { it.write(Json.stringify(body).toByteArray(Charsets.UTF_8)) }
                }
            }
            // Reading the status sends the request and waits for the answer.
            val status = http.responseCode
            // Error responses carry a JSON body too, so it is read either way.
            val stream = if (status >= 400) http.errorStream else http.inputStream
            // A missing stream leaves the text empty.
            val text = stream?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""
            // Every Set-Cookie header, not just the first.
            val setCookies = http.headerFields.entries
                .filter { it.key.equals("Set-Cookie", ignoreCase = true) }
                .flatMap { it.value }
            // The cookies are kept as a list of full header values for `tokenIn` to scan.
            val response = Response(status, text, setCookies)

            // For example, a 401 with `{"error":"turnstile"}` is returned to the caller, while
            // `{}` or a body that isn't JSON throws unauthorized.
            if (sessionCheck && status == 401) {
                val error = Json.parseObject(response.text)?.str("error")
                if (error == null || error == "auth") throw ApiException.unauthorized()
            }
            response
        } catch (e: ApiException) {
            throw e
        } catch (e: Exception) {
            throw ApiException.offline()
        } finally {
            http?.disconnect()
        }
    }

    /**
     * Used where a 200 must carry a JSON object; anything else throws `notUnderstood`.
     */
    private fun Response.json(): Map<String, Any?> =
        Json.parseObject(text) ?: throw notUnderstood()

    /**
     * A fresh exception is built on each call, and callers throw it themselves.
     */
    private fun notUnderstood() =
        ApiException.server("The server sent something this app doesn't understand. Is the address right?")

    /** The server's own words for why it said no. */
    private fun Response.message(): String? = Json.parseObject(text)?.str("message")

    /** One HTTP response: status, body text and every Set-Cookie header. */
    private class Response(val status: Int, val text: String, val cookies: List<String>)

    /**
     * The constants and process-wide request settings here are shared by every `ApiClient`.
     */
    companion object {
        /** Token prefix of demo sessions. */
        const val DEMO_PREFIX = "demo."

        // This is the cookie sent with requests and the one searched for in Set-Cookie.
        const val COOKIE_NAME = "laundry_token"

        /** True for a demo session's token. */
        fun isDemoToken(token: String?): Boolean =
            token != null && token.startsWith(DEMO_PREFIX)

        // These are read on every request build, so a change affects the next request from any
        // instance; `@Volatile` makes a write on one thread visible to the others.
        @Volatile var viewFloor: String? = null
        @Volatile var actAs: Boolean = false
        @Volatile var previewAs: String? = null

        // When null, no client header is sent.
        @Volatile var clientHeader: String? = null

        /**
         * Reduces what was typed to `scheme://host[:port]`.
         *
         * Without a scheme, https is assumed. Only http and https are accepted,
         * and the host must contain a dot.
         */
        fun normalizedBaseUrl(input: String): String? {
            // Leading and trailing spaces are removed first, so input that is only spaces gives
            // null.
            val trimmed = input.trim()
            if (trimmed.isEmpty()) return null
            val candidate = if ("://" in trimmed) trimmed else "https://$trimmed"
            return try {
                val uri = URI(candidate)
                val scheme = uri.scheme?.lowercase()
                // A host `URI` can't read, such as one with an underscore, gives null.
                val host = uri.host ?: return null
                // A host without a dot, such as "localhost", is rejected, and so is any scheme
                // other than http and https, such as ftp.
                if ("." !in host || (scheme != "https" && scheme != "http")) return null
                "$scheme://$host" + if (uri.port > 0) ":${uri.port}" else ""
            } catch (_: Exception) {
                // Syntax errors from `URI` give null rather than an exception.
                null
            }
        }

        // This uses form encoding, so a space becomes "+".
        private fun encode(s: String): String =
            URLEncoder.encode(s, "UTF-8")

        /**
         * The session token from Set-Cookie headers; an empty value (an expired cookie) is skipped.
         */
        fun tokenIn(cookies: List<String>): String? {
            // Cookies are checked in header order, and the first non-empty value wins.
            for (cookie in cookies) {
                // Splitting on both separators also catches several cookies folded into one
                // header; date pieces of Expires don't start with the name and are skipped.
                for (part in cookie.split(';', ',')) {
                    val trimmed = part.trim()
                    if (!trimmed.startsWith("$COOKIE_NAME=")) continue
                    val value = trimmed.substring("$COOKIE_NAME=".length)
                    // For example "laundry_token=; Max-Age=0" is passed over, while
                    // "laundry_token=abc; Path=/" gives "abc".
                    if (value.isNotEmpty()) return value
                }
            }
            // Null when no header holds a non-empty value for this cookie.
            return null
        }
    }
}
