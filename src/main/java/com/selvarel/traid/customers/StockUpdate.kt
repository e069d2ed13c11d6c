/*
 * Checks a JSON release description from the update host, downloads a newer APK into the app
 * cache, verifies it and hands it to the Android package installer. start asks for confirmation
 * and then calls check, which runs network and file work on a background thread and posts dialog
 * changes back to the UI thread. After a successful check, pending points to the verified file,
 * and install opens the system installer for it. If the app may not yet install packages, install
 * sends the user to settings, and resume retries on return. The busy, pending and
 * waitingPermission fields are shared across these calls, and status holds the progress and
 * outcome messages.
 */
package com.selvarel.traid.customers

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.URI
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

object StockUpdate {
    /**
     * Base of the update host. check reads the release JSON from it and accepts downloads only
     * from its host.
     */
    internal const val origin = "https://updates.example"

    /**
     * Verified APK left by the last successful check, and install does nothing while it is null.
     * It is not cleared after installing, so a later install call reopens the same file.
     */
    internal var pending: File? = null
    // Progress and outcome messages, for the cloud updates dialog.
    internal val status = MutableStateFlow("SELVAREL ${BuildConfig.VERSION_NAME}")
    /**
     * Set by check and cleared on the UI thread when its progress dialog closes. While it is set,
     * start returns at once, so taps cannot open a second check.
     */
    private var busy = false
    /**
     * Set when the user is sent to the install-sources settings screen, so that resume knows to
     * retry install once on return.
     */
    private var waitingPermission = false

    /**
     * Only the positive button of this confirmation dialog starts check.
     */
    fun start(a: Activity) {
        if (busy) return
        AlertDialog.Builder(a)
            .setTitle("تحديث التطبيق")
            .setMessage("نفحص الإصدار وننزّل التحديث داخل SELVAREL. سيطلب Android موافقتك على التثبيت؛ لن تتغيّر بيانات حسابك.")
            .setNegativeButton("إلغاء", null)
            .setPositiveButton("فحص التحديث") { _, _ -> check(a) }
            .show()
    }

    /**
     * Blocking work runs on a new thread. Each of the three exit paths (already latest, ready,
     * failure) dismisses the progress dialog and clears busy on the UI thread.
     */
    internal fun check(a: Activity) {
        busy = true
        val checking = "جارٍ فحص الإصدار…"
        val progress = AlertDialog.Builder(a)
            .setTitle("تحديث SELVAREL")
            .setMessage(checking)
            .setCancelable(false)
            .create()
        progress.show()
        status.value = checking
        Thread {
            var temp: File? = null
            try {
                // Redirects are disabled, so a 3xx answer is not followed; it counts as
                // unsuccessful and fails the require checks below.
                val client = OkHttpClient.Builder()
                    .followRedirects(false).followSslRedirects(false)
                    .connectTimeout(20, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .callTimeout(120, TimeUnit.SECONDS)
                    .build()
                val meta = client.newCall(
                    Request.Builder().url("$origin/stocks/releases/client.json")
                        .header("Cache-Control", "no-cache")
                        .build()
                ).execute().use { response ->
                    require(response.isSuccessful) { "تعذّر فحص الإصدار. جرّب مجددًا." }
                    val body = response.body
                    // An unknown length is -1 and passes, so this refuses only a body that
                    // declares more than 32 KiB.
                    require((body?.contentLength() ?: 0L) <= 32 * 1024)
                    JSONObject(body!!.string())
                }
                // Signing data is requested with these flags so that the signers of the installed
                // app and the downloaded archive can be compared later.
                val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
                val current = a.packageManager.getPackageInfo(a.packageName, flags)
                val currentCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) current.longVersionCode else @Suppress("DEPRECATION") current.versionCode.toLong()
                val latestCode = meta.getLong("versionCode")
                require(meta.getString("packageName") == a.packageName)
                // An equal or lower announced version code ends the check with a message and no
                // download.
                if (latestCode <= currentCode) {
                    a.runOnUiThread {
                        progress.dismiss(); busy = false
                        show(a, "أنت تستخدم أحدث إصدار: ${current.versionName}")
                    }
                    return@Thread
                }
                val urlString = meta.getString("url")
                // Parsed only for the checks below; the download request still uses the original
                // string.
                val url = URI(urlString)
                // Only HTTPS downloads of an .apk under the update host's download path are accepted.
                require(
                    url.scheme == "https" &&
                        url.host == URI(origin).host &&
                        url.port in listOf(-1, 443) &&
                        url.userInfo == null && url.query == null && url.fragment == null &&
                        url.path.startsWith("/stocks/download/") && url.path.endsWith(".apk")
                )
                val expectedSha = meta.getString("sha256")
                // Exactly 64 hex digits in either case, the length of a SHA-256 digest written in
                // hex.
                require(expectedSha.matches(Regex("[a-fA-F0-9]{64}")))

                val updates = File(a.cacheDir, "updates").apply { mkdirs() }
                // Every check reuses this name, and FileOutputStream truncates it, so a new
                // download overwrites any leftover.
                temp = File(updates, "download.tmp")
                val finalApk = File(updates, "selvarel-update.apk")
                // The download has no call timeout, so a slow link may take as long as it needs;
                // the read timeout still ends a stalled one.
                client.newCall(Request.Builder().url(urlString).build())
                    .apply { timeout().clearTimeout() }
                    .execute().use { response ->
                        require(response.isSuccessful)
                        val body = response.body ?: error("Empty update")
                        val total = body.contentLength()
                        // An unknown length (-1), an empty body or one above 40 MiB is refused
                        // before anything is written.
                        require(total in 1..40L * 1024 * 1024)
                        body.byteStream().use { input ->
                            var downloaded = 0L; var last = -1
                            FileOutputStream(temp).use { output ->
                                val buffer = ByteArray(32 * 1024)
                                while (true) {
                                    val read = input.read(buffer); if (read < 0) break
                                    downloaded += read
                                    // Stops a server that sends more bytes than it declared,
                                    // before the extra bytes reach the file.
                                    require(downloaded <= total && downloaded <= 40L * 1024 * 1024)
                                    output.write(buffer, 0, read)
                                    // Example: with total 2,000,000 and 1,000,000 bytes read,
                                    // percent is 50. The dialog and status update only when this
                                    // whole number changes, so at most 101 times.
                                    val percent = (downloaded * 100 / total).toInt()
                                    if (percent != last) {
                                        last = percent
                                        val message = "جارٍ تنزيل التحديث… $percent%"
                                        // Skipped once the activity is destroyed, because the
                                        // dialog then belongs to a dead window.
                                        a.runOnUiThread { if (!a.isDestroyed) progress.setMessage(message) }
                                        status.value = message
                                    }
                                }
                            }
                            // A stream that ends early leaves a short file, which is refused here.
                            require(downloaded == total)
                        }
                    }
                val digest = MessageDigest.getInstance("SHA-256")
                FileInputStream(temp).use { input ->
                    val buffer = ByteArray(32 * 1024)
                    while (true) { val read = input.read(buffer); if (read < 0) break; digest.update(buffer, 0, read) }
                }
                // Lowercase hex of the digest, compared ignoring case with the announced value.
                val actualSha = digest.digest().joinToString("") { "%02x".format(it) }
                require(actualSha.equals(expectedSha, ignoreCase = true)) { "تعذّر التحقق من سلامة التحديث." }
                // Parses the archive without installing it, to read its package name, version code
                // and signers.
                val downloaded = a.packageManager.getPackageArchiveInfo(temp.absolutePath, flags) ?: error("Invalid APK")
                val downloadedCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) downloaded.longVersionCode else @Suppress("DEPRECATION") downloaded.versionCode.toLong()
                val downloadedSignatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) downloaded.signingInfo!!.apkContentsSigners else @Suppress("DEPRECATION") downloaded.signatures
                val currentSignatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) current.signingInfo!!.apkContentsSigners else @Suppress("DEPRECATION") current.signatures
                // The APK must be this app, at the announced version, signed by the installed app's signers.
                require(downloaded.packageName == a.packageName && downloadedCode == latestCode &&
                    downloadedSignatures.map { it.toCharsString() }.toSet() ==
                    currentSignatures.map { it.toCharsString() }.toSet()) { "توقيع التحديث أو هوية التطبيق غير متطابقين." }
                // The rename happens only after every check passes, so selvarel-update.apk only ever
                // holds a verified download.
                require(temp.renameTo(finalApk))
                // Set on the worker thread before the UI post, so install can already find the
                // file when the ready dialog appears.
                pending = finalApk
                a.runOnUiThread {
                    progress.dismiss(); busy = false
                    val ready = "تم تنزيل الإصدار ${meta.getString("versionName")} والتحقق من سلامته وتوقيعه."
                    status.value = ready
                    // If the activity closed during the download, no dialog is shown, and the
                    // result is kept only in status and pending.
                    if (!a.isFinishing && !a.isDestroyed) {
                        AlertDialog.Builder(a)
                            .setTitle("التحديث جاهز")
                            .setMessage(ready)
                            .setNegativeButton("لاحقًا", null)
                            .setPositiveButton("تثبيت") { _, _ -> install(a) }
                            .show()
                    }
                }
            } catch (e: Exception) {
                // Removes a partial or rejected download. Any earlier verified selvarel-update.apk is
                // left in place.
                temp?.delete()
                // Every failure in the try block, including the require checks and a missing body,
                // ends with this one message.
                a.runOnUiThread {
                    progress.dismiss(); busy = false
                    show(a, "تعذّر تنزيل التحديث أو التحقق منه. تأكّد من الإنترنت وحاول مجددًا؛ لم يتم تثبيت أي ملف.")
                }
            }
        }.start()
    }

    internal fun install(a: Activity) {
        // Without a verified file there is nothing to install.
        val file = pending ?: return
        try {
            // Until install permission is granted, a settings dialog is shown instead, and resume
            // handles the return from settings.
            if (!a.packageManager.canRequestPackageInstalls()) {
                AlertDialog.Builder(a)
                    .setTitle("إذن تثبيت تحديث SELVAREL")
                    .setMessage("اسمح لهذا التطبيق بتثبيت تحديثه في إعدادات Android، ثم ارجع إلى SELVAREL. لا تحتاج لتعطيل Play Protect.")
                    .setNegativeButton("إلغاء", null)
                    .setPositiveButton("فتح الإعدادات") { _, _ ->
                        waitingPermission = true
                        a.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${a.packageName}")))
                    }
                    .show()
                return
            }
            // The installer reads the APK through this content URI from the FileProvider with
            // authority packageName.files, using the read grant added below.
            val uri = FileProvider.getUriForFile(a, "${a.packageName}.files", file)
            a.startActivity(Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        } catch (e: Exception) {
            // A failure to open the installer or to build the URI is reported in a dialog instead
            // of crashing.
            show(a, "تعذّر فتح مثبّت Android. يمكنك إعادة المحاولة من زر التحديث.")
        }
    }

    /**
     * Meant to run when the activity resumes. The flag is cleared before the permission check, so
     * a refusal is not retried on later resumes.
     */
    fun resume(a: Activity) {
        if (waitingPermission) {
            waitingPermission = false
            if (a.packageManager.canRequestPackageInstalls()) install(a)
        }
    }

    /**
     * Updates status even when the activity can no longer show a dialog.
     */
    private fun show(a: Activity, message: String) {
        status.value = message
        if (!a.isFinishing && !a.isDestroyed) AlertDialog.Builder(a)
            .setTitle("تحديث SELVAREL")
            .setMessage(message)
            .setPositiveButton("حسنًا", null)
            .show()
    }
}
