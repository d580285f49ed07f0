package com.welrovio.laundryroom.services

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.ConnectivityManager
import android.os.Build
import com.welrovio.laundryroom.data.ApiClient
import com.welrovio.laundryroom.data.ApiException
import com.welrovio.laundryroom.data.AppRelease
import com.welrovio.laundryroom.store.Prefs
import java.io.File
import java.io.FileInputStream

/**
 * APK self-update: download, verify against the AppRelease's SHA-256, then hand
 * to PackageInstaller. Downloads live in cacheDir/updates and are named by
 * version code.
 */
object Updater {

  private fun folder(context: Context): File =
    File(context.cacheDir, "updates").apply { mkdirs() }

  private fun apk(context: Context, release: AppRelease): File =
    File(folder(context), "Laundry-${release.versionCode}.apk")

  /** The verified download, if one is already sitting on disk. SHA-checked —
   *  never hands back a stale file from a different release. */
  fun readyFile(context: Context, release: AppRelease): File? {
    val file = apk(context, release)
    val prefs = com.welrovio.laundryroom.store.Prefs.get(context)
    // The stored SHA must equal the release's and the file must exist. A size of zero or less
    // skips the length check.
    return if (prefs.downloadedUpdateSha == release.sha256 &&
               file.isFile && (release.size <= 0 || file.length() == release.size)) file else null
  }

  /**
   * Download into place, returning the verified file.
   * [onProgress] gets 0.0..1.0 in steps of 1/50, only when the step changes.
   */
  fun download(context: Context, api: ApiClient, release: AppRelease, onProgress: (Float) -> Unit): File {
    // Bytes land under a fixed temp name first, so a partial download never carries a release's
    // file name.
    val temp = File(folder(context), "download.tmp")
    var lastStep = -1
    val shaActual = try {
      api.download("/app/Laundry.apk", temp, release.size) { done, total ->
        val step = if (total > 0) (done * 50 / total).toInt() else 0
        if (step != lastStep) {
          lastStep = step
          onProgress(step / 50f)
        }
      }
    } catch (e: ApiException) {
      temp.delete()
      throw e
    }

    // A mismatch deletes the temp file, so unverified bytes never reach the release's file name.
    if (shaActual != release.sha256) {
      temp.delete()
      throw ApiException.server("The download doesn't match what the laundry room published. Try again in a few minutes.")
    }

    // Only one version is ever kept: a fresh download supersedes anything older.
    folder(context).listFiles()?.forEach { if (it != temp) it.delete() }
    val file = apk(context, release)
    if (!temp.renameTo(file)) {
      temp.delete()
      throw ApiException.server("Couldn't save the update. Is the phone's storage full?")
    }
    // This is recorded only after the rename succeeds. readyFile needs this SHA to accept the
    // file.
    com.welrovio.laundryroom.store.Prefs.get(context).downloadedUpdateSha = shaActual
    return file
  }

  /** Anything downloaded with a version code above 47. */
  fun hasDownload(context: Context): Boolean =
    folder(context).listFiles()?.any { file ->
      val code = Regex("""Laundry-(\d+)\.apk""").matchEntire(file.name)
        ?.groupValues?.get(1)?.toIntOrNull()
      code != null && code > 47
    } == true

  /** Drop every file that isn't a download with a version code above 47. */
  fun cleanUp(context: Context) {
    folder(context).listFiles()?.forEach { file ->
      val code = Regex("""Laundry-(\d+)\.apk""").matchEntire(file.name)
        ?.groupValues?.get(1)?.toIntOrNull()
      if (code == null || code <= 47) file.delete()
    }
  }

  fun isMetered(context: Context): Boolean {
    return try {
      // No connectivity service, no answer, or any error counts as metered.
      context.getSystemService(ConnectivityManager::class.java)?.isActiveNetworkMetered ?: true
    } catch (_: Exception) { true }
  }

  /**
   * Hand the verified download to PackageInstaller. The system shows the real
   * confirmation dialog. Returns an error string, or null if the install was
   * handed off. The download is checked first via [readyFile].
   */
  fun install(context: Context, release: AppRelease): String? {
    val file = readyFile(context, release)
      ?: return "The downloaded update is missing. Check for updates again."
    return try {
      val installer = context.packageManager.packageInstaller
      val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
        setAppPackageName(context.packageName)
        setSize(file.length())
      }
      val sessionId = installer.createSession(params)
      try {
        installer.openSession(sessionId).use { session ->
          session.openWrite("Laundry.apk", 0, file.length()).use { out ->
            FileInputStream(file).use { it.copyTo(out) }
            // Flush to disk before commit so the installer reads the complete APK.
            session.fsync(out)
          }
          val flags = PendingIntent.FLAG_UPDATE_CURRENT or
            // Android 12 and later require a mutability flag. Mutable lets the installer add its
            // status extras.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
          // Using sessionId as the request code keeps each session's broadcast intent separate.
          val pending = PendingIntent.getBroadcast(context, sessionId,
            Intent(context, InstallReceiver::class.java).setAction("com.welrovio.laundryroom.INSTALL_STATUS"), flags)
          session.commit(pending.intentSender)
        }
      } catch (e: Exception) {
        try { installer.abandonSession(sessionId) } catch (_: Exception) {}
        throw e
      }
      null
    } catch (e: Exception) {
      "Couldn't start the installation. Try again."
    }
  }
}
