/*
 * Keeps the app current from an update server. check() rate-limits and starts a background thread,
 * and checkNow() reads the latest.json manifest, prunes the cache folder, and downloads the APK to
 * a .part file that it keeps only if the SHA-256 matches. The dialog is then posted to the UI
 * thread, where ask() shows it once per versionCode. install() either opens the unknown-sources
 * settings or hands a FileProvider URI to the system installer. The running flag, the asked field,
 * and the lastCheck and skipped preferences carry state between these calls.
 */
package vn.vellavo.browser

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Updater riêng cho Android.
 *
 * Quy trình:
 * 1) Tải latest.json từ máy chủ cập nhật.
 * 2) Tải APK về bộ đệm, kiểm tra SHA-256 — sai thì bỏ, không cho cài.
 * 3) Giao cho trình cài đặt của hệ điều hành.
 */
class Updater(private val activity: Activity) {

    private val prefs = activity.getSharedPreferences("updater", Context.MODE_PRIVATE)
    private val dir = File(activity.cacheDir, "updates")
    /**
     * Stops a second background check from starting; the thread clears it even if checkNow threw.
     */
    private var running = false
    /**
     * Zero lets the dialog appear again for any version.
     */
    private var asked = 0  // versionCode của bản đã hiện hộp thoại

    private val currentVersion: Long
        get() = activity.packageManager.getPackageInfo(activity.packageName, 0).longVersionCode

    /** Kiểm tra cập nhật. Có giãn cách giữa các lần, trừ khi force. */
    fun check(force: Boolean = false) {
        val now = System.currentTimeMillis()
        if (running) return
        // With a six-hour gap, a call five hours after lastCheck returns early unless force is
        // set; a stored lastCheck of 0 always passes.
        if (!force && now - prefs.getLong("lastCheck", 0) < CHECK_EVERY_MS) return
        running = true
        thread(name = "updater") {
            try {
                checkNow()
            } catch (_: Throwable) {
                // Lỗi mạng hay dữ liệu hỏng thì bỏ qua lần này
            }
            running = false
        }
    }

    private fun checkNow() {
        val manifest = JSONObject(String(fetch("$BASE/android/latest.json")))
        // Written only after the manifest parses, so a failed fetch does not delay the next
        // attempt.
        prefs.edit().putLong("lastCheck", System.currentTimeMillis()).apply()

        val newest = manifest.getLong("versionCode")
        val installed = currentVersion

        // Dọn bản tải dở/cũ để không tốn chỗ
        dir.listFiles()?.filter { !it.name.endsWith("-$newest.apk") }?.forEach { it.delete() }

        // The cleanup above removes every file not ending in -newest.apk, including stale .part
        // files, even when no update follows.
        if (newest <= installed) return
        // For example, installed 40 with minVersionCode 42 is mandatory even without the mandatory
        // flag.
        val mandatory = manifest.optBoolean("mandatory") ||
            installed < manifest.optLong("minVersionCode", 0)
        // Đã bỏ qua bản này thì thôi — trừ khi buộc phải cập nhật
        if (!mandatory && prefs.getLong("skipped", 0) == newest) return

        val apk = File(dir, "example-browser-$newest.apk")
        val expected = manifest.getString("sha256").lowercase()
        // A cached APK whose hash still matches is reused without downloading.
        if (!apk.exists() || sha256(apk) != expected) {
            dir.mkdirs()
            // The final APK name appears only after its hash has been checked.
            val part = File(dir, apk.name + ".part")
            download("$BASE/android/${manifest.getString("file")}", part)
            if (sha256(part) != expected) {
                part.delete()  // tải hỏng hoặc bị sửa giữa đường -> bỏ, không cài
                return
            }
            part.renameTo(apk)
        }

        activity.runOnUiThread { ask(manifest, apk, mandatory) }
    }

    private fun ask(manifest: JSONObject, apk: File, mandatory: Boolean) {
        // Does nothing if the activity is closing or this version was already shown.
        if (activity.isFinishing || asked == manifest.getInt("versionCode")) return
        asked = manifest.getInt("versionCode")
        val notes = manifest.optString("notes").trim()
        val builder = AlertDialog.Builder(activity)
            .setTitle("Có bản cập nhật mới")
            .setMessage(
                "Phiên bản ${manifest.optString("versionName")} " +
                    "(bản ${manifest.getLong("versionCode")}) đã tải xong." +
                    (if (notes.isNotEmpty()) "\n\n$notes" else "") +
                    (if (mandatory) "\n\nĐây là bản cập nhật bắt buộc." else "")
            )
            .setCancelable(!mandatory)
            .setPositiveButton("Cài đặt") { _, _ -> install(apk, mandatory, manifest) }
        // Only optional updates get a Skip button, and their dialogs can be dismissed with Back.
        if (!mandatory) builder.setNegativeButton("Bỏ qua") { _, _ ->
            prefs.edit().putLong("skipped", manifest.getLong("versionCode")).apply()
        }
        builder.show()
    }

    private fun install(apk: File, mandatory: Boolean, manifest: JSONObject) {
        // Without install permission, resetting lastCheck and asked lets the next check run
        // immediately and show the dialog again.
        if (!activity.packageManager.canRequestPackageInstalls()) {
            // Đặt lại để lần kiểm tra sau chạy ngay và hỏi lại
            asked = 0
            prefs.edit().putLong("lastCheck", 0).apply()
            activity.startActivity(
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${activity.packageName}"),
                )
            )
            return
        }
        val uri = FileProvider.getUriForFile(
            activity, "${activity.packageName}.updates", apk
        )
        activity.startActivity(
            Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // The read grant lets the installer open the content URI.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        )
        // A mandatory update can prompt again on a later check if the user leaves the installer
        // without installing.
        if (mandatory) asked = 0
    }

    private fun fetch(url: String): ByteArray {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 15000
        conn.readTimeout = 30000
        conn.useCaches = false
        conn.setRequestProperty("Cache-Control", "no-cache")
        // Loads the whole body into memory, which suits the small manifest; download() streams the
        // APK to disk instead.
        return try { conn.inputStream.use { it.readBytes() } } finally { conn.disconnect() }
    }

    private fun download(url: String, to: File) {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 15000
        conn.readTimeout = 60000
        try { conn.inputStream.use { input -> FileOutputStream(to).use { input.copyTo(it, 64 * 1024) } } }
        finally { conn.disconnect() }
    }

    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { stream ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = stream.read(buf)
                if (n < 0) break
                digest.update(buf, 0, n)
            }
        }
        // Each byte becomes two lowercase hex digits, so the result can be compared with the
        // lowercased expected hash.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    companion object {
        const val BASE = "https://updates.example"
        /**
         * 6 × 60 × 60 × 1000 = 21,600,000 ms.
         */
        private const val CHECK_EVERY_MS = 6 * 60 * 60 * 1000L
    }
}
