package com.welrovio.laundryroom.store

import android.content.Context
import com.welrovio.laundryroom.data.ActionResult
import com.welrovio.laundryroom.data.ApiException
import com.welrovio.laundryroom.services.Updater

class AppStore(private val app: Context, private val prefs: Prefs) {

    // -- usage / admin -----------------------------------------------------

    /** Loads the usage report for the last [days] days (admins only). */
    suspend fun loadUsage(days: Int = usageDays) {
        val api = this.api ?: return
        if (!isAdmin) return
        usageDays = days
        try {
            val report = io { api.usage(days) }
            usageMissing = report == null
            // A null report keeps the previous usage and only sets usageMissing.
            if (report != null) usage = report
            usageError = null
        } catch (e: ApiException) {
            if (e.kind == ApiException.Kind.Unauthorized) leave()
            else usageError = e.message ?: "Couldn't load the usage."
        }
    }

    suspend fun loadAdmin() {
        val api = this.api ?: return
        if (!isAdmin) return
        try {
            adminOverview = io { api.adminOverview() }
            adminError = null
        } catch (e: ApiException) {
            if (e.kind == ApiException.Kind.Unauthorized) leave()
            else adminError = e.message ?: "Couldn't load the admin page."
        }
    }

    suspend fun adminAct(path: String, body: Map<String, Any?>): Boolean {
        val result = perform(path, body, quiet = emptySet(), successFallback = null)
        // Reloads even when perform returned null, such as when busy or with no api.
        loadAdmin()
        return result?.ok == true
    }

    private suspend fun perform(
        path: String,
        body: Map<String, Any?> = emptyMap(),
        quiet: Set<String> = emptySet(),
        successFallback: String? = null,
    ): ActionResult? {
        val api = this.api ?: return null
        if (isBusy) return null
        // A second action while one is running returns null without calling the API. The finally
        // block clears the flag on every exit, including the early return after a failed reauth.
        isBusy = true
        return try {
            var result = io { api.action(path, body) }
            // A "reauth" error retries once after reauthenticating. If reauthentication fails,
            // this returns null with no message and no refresh.
            if (result.error == "reauth") {
                if (!reauthenticate(api)) return null
                result = io { api.action(path, body) }
            }
            val error = result.error
            if (error != null) {
                if (error !in quiet) {
                    show(result.message ?: "That didn't work. Try again.", true)
                }
            } else {
                (result.message ?: successFallback)?.let { show(it) }
                result.warning?.let { showLater(it) }
            }
            // Runs after a returned error too. It is skipped only when an ApiException is thrown.
            refresh()
            result
        } catch (e: ApiException) {
            if (e.kind == ApiException.Kind.Unauthorized) leave()
            else show(e.message ?: "That didn't work. Try again.", true)
            null
        } finally {
            isBusy = false
        }
    }

    // -- app updates ------------------------------------------------------

    /** Background check: at most every six hours, unless a download is waiting. */
    private suspend fun checkForUpdateIfDue() {
        // 6 h = 21,600,000 ms.
        val due = now() - prefs.lastUpdateCheck >= 6 * 60 * 60 * 1000
        if (due || Updater.hasDownload(app)) checkForUpdate(manual = false)
    }

    /**
     * Looks for a newer version. Unlike [perform], this does not refresh the
     * whole store.
     */
    suspend fun checkForUpdate(manual: Boolean) {
        val api = openApi ?: return
        // Captured before it becomes Checking, so a failed manual check can put back an offered
        // update.
        val state = update
        when (state) {
            is UpdateState.Checking, is UpdateState.Downloading,
            is UpdateState.Installing -> return  // already working
            else -> Unit
        }
        if (manual) update = UpdateState.Checking

        val release = try {
            io { api.appRelease() }
        } catch (e: ApiException) {
            if (manual) {
                // Keep an update that is already on offer.
                val keep = state is UpdateState.Ready || state is UpdateState.Available
                update = if (keep) state else UpdateState.Failed(e.message ?: "Couldn't check for updates.", null)
                show(e.message ?: "Couldn't check for updates.", true)
            }
            return
        }
        // Set only after a successful request, so a failed background check is due again next
        // time.
        prefs.lastUpdateCheck = now()

        if (release == null) {
            update = UpdateState.Unavailable
            if (manual) show("This laundry room doesn't offer app updates yet.", true)
            return
        }
        // 47 is this build's version code.
        if (release.versionCode <= 47) {
            Updater.cleanUp(app)
            update = UpdateState.UpToDate
            if (manual) show("You have the latest version.")
            return
        }
        // Already downloaded, so this skips the download and leaves the banner's dismissed flag as
        // it was.
        if (Updater.readyFile(app, release) != null) {
            update = UpdateState.Ready(release)
            return
        }
        update = UpdateState.Available(release)
        updateBannerDismissed = false
        if (autoUpdateOn && !Updater.isMetered(app)) downloadUpdate()
    }

}
