/*
 * Answers whether a web URL is gambling, a threat or fine, using host-hash lists, label regexes
 * and an ad-file zip that are read from downloaded files or else the bundled assets. init loads
 * the lists once and schedules a periodic job. That job calls refreshInBackground.
 * refreshInBackground fetches a manifest, verifies each file's SHA-256 into a staging directory
 * and swaps the directory in before reloading. The list fields are volatile and are replaced
 * whole, so verdict reads whichever complete array was published last.
 */
package vn.vellavo.browser

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.Collections
import java.util.zip.ZipInputStream
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * URL safety verdicts from the list pack: gambling.bin, threats.bin,
 * gambling-patterns.txt and android-ads.zip.
 *
 * Bundled in the APK as assets; a daily background job pulls the pack from
 * BASE with SHA-256 verification and only swaps it in once every file checks out.
 *
 * List entries are 64-bit host hashes. A collision costs at most one false
 * block for gambling or one false warning for threats — the warning page's
 * "proceed" choice covers it.
 */
object Lists {
    private const val BASE = "https://updates.example/lists/"
    private const val JOB_ID = 4201

    enum class Verdict { OK, GAMBLING, THREAT }

    private lateinit var app: Context
    /**
     * Runs on the main looper, and only after a refresh has swapped in a newer pack and reloaded
     * it.
     */
    var onUpdate: (() -> Unit)? = null
    /**
     * Stops a second refresh thread from starting while one is still running; it is cleared when
     * the thread ends, whatever the outcome.
     */
    private var refreshing = false

    /**
     * Must be sorted ascending as unsigned 64-bit values, because inSet binary-searches them with
     * an unsigned comparison.
     */
    @Volatile private var gambling = LongArray(0)
    @Volatile private var threats = LongArray(0)
    @Volatile private var patterns = listOf<Regex>()
    @Volatile var adFiles: Map<String, String> = emptyMap()
        private set
    @Volatile var version = ""
        private set
    // Hosts the user chose to proceed past despite a threat warning,
    // for this process run only. Synchronized: written from the JS bridge,
    // read while matching.
    val allowedThreats: MutableSet<String> = Collections.synchronizedSet(mutableSetOf())

    /** 64-bit FNV-1a of the string's UTF-8 bytes. */
    private fun fnv(host: String): Long {
        // The start value and multiplier are the 64-bit FNV-1a offset basis and prime, written as
        // signed Kotlin literals; the multiply wraps modulo 2^64.
        var h = -0x340d631b7bdddcdbL
        for (b in host.toByteArray()) {
            h = (h xor (b.toLong() and 0xff)) * 0x100000001b3L
        }
        return h
    }

    /** The host and each parent domain that still contains a dot. */
    fun hosts(host: String): Sequence<String> = sequence {
        var h = host
        // A bare label with no dot is never yielded, so "a.b.example.com" gives "a.b.example.com",
        // "b.example.com" and "example.com", but not "com".
        while (h.contains('.')) {
            yield(h)
            h = h.substringAfter('.')
        }
    }

    /**
     * Hashes each suffix from hosts and binary-searches for it, so listing "example.com" also
     * matches every subdomain of it; an empty set finds nothing.
     */
    private fun inSet(set: LongArray, host: String): Boolean = hosts(host).any { h ->
        val needle = fnv(h)
        var lo = 0
        var hi = set.size - 1
        while (lo <= hi) {
            val mid = (lo + hi) ushr 1
            val cmp = java.lang.Long.compareUnsigned(set[mid], needle)
            if (cmp == 0) return@any true
            if (cmp < 0) lo = mid + 1 else hi = mid - 1
        }
        false
    }

    fun verdict(url: Uri?): Verdict {
        val scheme = url?.scheme?.lowercase()
        val host = url?.host?.lowercase()
        // A null URL, a missing host, or any scheme other than http/https is always OK.
        if (host.isNullOrEmpty() || (scheme != "http" && scheme != "https")) return Verdict.OK
        if (inSet(gambling, host)) return Verdict.GAMBLING
        // Patterns are matched per dot-separated label, so "bet88.example.com" tests "bet88",
        // "example" and "com" separately.
        if (host.split('.').any { label -> patterns.any { it.containsMatchIn(label) } }) {
            return Verdict.GAMBLING
        }
        // The allow set is checked for the exact host only, even when the hash match came from a
        // parent domain.
        if (inSet(threats, host) && host !in allowedThreats) return Verdict.THREAT
        return Verdict.OK
    }

    fun init(context: Context) {
        // Repeat calls, such as each ListsJob run, return here without reloading or rescheduling.
        if (::app.isInitialized) return
        app = context.applicationContext
        load()
        scheduleDaily(app)
    }

    /** Downloaded files win over the bundled assets (the updater path). */
    private val dir: File get() = File(app.filesDir, "lists")

    private fun open(name: String): InputStream {
        val downloaded = File(dir, name)
        return if (downloaded.exists()) downloaded.inputStream() else app.assets.open("lists/$name")
    }

    private fun bytes(name: String): ByteArray = open(name).use { it.readBytes() }

    /** Hash lists are a packed little-endian uint64 array. */
    private fun hashes(name: String): LongArray {
        // asLongBuffer covers whole 8-byte groups only, so any trailing partial bytes are ignored.
        val buf = ByteBuffer.wrap(bytes(name)).order(ByteOrder.LITTLE_ENDIAN).asLongBuffer()
        return LongArray(buf.remaining()).also { buf.get(it) }
    }

    @Synchronized
    private fun load() {
        // Each file falls back on its own: a missing or malformed file leaves only that field
        // empty ("" for version).
        version = runCatching {
            JSONObject(String(bytes("manifest.json")))
                .getString("version")
        }.getOrDefault("")
        gambling = runCatching { hashes("gambling.bin") }.getOrDefault(LongArray(0))
        threats = runCatching { hashes("threats.bin") }.getOrDefault(LongArray(0))
        patterns = runCatching {
            String(bytes("gambling-patterns.txt")).lines()
                .map(String::trim)
                .filter { it.isNotEmpty() && !it.startsWith("#") }
                .map(::Regex)
        }.getOrDefault(emptyList())
        adFiles = runCatching {
            val files = mutableMapOf<String, String>()
            ZipInputStream(open("android-ads.zip")).use { zip ->
                while (true) {
                    val entry = zip.nextEntry ?: break
                    // Maps each zip entry name to its contents as text.
                    files[entry.name] = String(zip.readBytes())
                }
            }
            files
        }.getOrDefault(emptyMap())
    }

    /** Freshness check; skips the network when not due or already running. */
    fun refreshInBackground(force: Boolean = false, done: ((Boolean) -> Unit)? = null) {
        val prefs = app.getSharedPreferences("lists", Context.MODE_PRIVATE)
        // 20 hours is less than the 24-hour job period, so a periodic run that fires up to four
        // hours early still finds the check due.
        val due = System.currentTimeMillis() - prefs.getLong("checked", 0) >= 20 * 3600_000L
        // A skipped check reports success to the callback, so the job does not ask to be
        // rescheduled.
        if (refreshing || (!force && !due)) return done?.invoke(true) ?: Unit
        refreshing = true
        thread(name = "lists-refresh", priority = Thread.MIN_PRIORITY) {
            val ok = runCatching { refresh() }.getOrDefault(false)
            // Only a successful run stamps the time, so a failure is retried on the next call.
            if (ok) prefs.edit().putLong("checked", System.currentTimeMillis()).apply()
            refreshing = false
            done?.invoke(ok)
        }
    }

    private fun refresh(): Boolean {
        val manifestBytes = fetch(BASE + "manifest.json")
        val manifest = JSONObject(String(manifestBytes))
        // Versions compare as plain strings; an equal or lower-sorting version counts as up to
        // date and downloads nothing.
        if (manifest.getString("version") <= version) return true
        val files = manifest.getJSONObject("files")
        val staging = File(app.filesDir, "lists-new").apply { deleteRecursively(); mkdirs() }
        for (name in files.keys()) {
            if (name.endsWith(".json") && name.startsWith("ads-")) continue
            val target = File(staging, name).canonicalFile
            // Any name that does not resolve directly inside staging, such as one with a slash or
            // "..", aborts the whole refresh.
            if (target.parentFile != staging.canonicalFile) return false
            val sha = files.getJSONObject(name).getString("sha256")
            // A current copy, downloaded or bundled, is reused when its hash already matches; only
            // otherwise is the file fetched.
            val data = runCatching { bytes(name) }.getOrNull()
                ?.takeIf { digest(it) == sha }
                ?: fetch(BASE + name)
            // The fetched bytes are checked again; a mismatch returns false, leaving the live
            // directory untouched.
            if (digest(data) != sha) return false
            target.writeBytes(data)
        }
        // The manifest is written last, so load reads the new version only alongside files that
        // all passed verification.
        File(staging, "manifest.json").writeBytes(manifestBytes)
        val old = File(app.filesDir, "lists-old").apply { deleteRecursively() }
        // The live directory is moved aside before staging takes its name, and the old copy is
        // deleted afterwards.
        dir.renameTo(old)
        staging.renameTo(dir)
        old.deleteRecursively()
        load()
        Handler(Looper.getMainLooper()).post { onUpdate?.invoke() }
        return true
    }

    private fun fetch(url: String): ByteArray {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 15_000
        conn.readTimeout = 60_000
        conn.useCaches = false
        return try { conn.inputStream.use { it.readBytes() } } finally { conn.disconnect() }
    }

    /**
     * Lowercase hex compared as an exact string, so manifest hashes must be lowercase too.
     */
    private fun digest(data: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(data).joinToString("") { "%02x".format(it) }

    private fun scheduleDaily(context: Context) {
        val scheduler = context.getSystemService(JobScheduler::class.java)
        // An already pending job is left as is; setPersisted(false) means the schedule does not
        // survive a reboot until init runs again.
        if (scheduler.getPendingJob(JOB_ID) != null) return
        scheduler.schedule(
            JobInfo.Builder(JOB_ID, ComponentName(context, ListsJob::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(24 * 3600_000L)
                .setPersisted(false)
                .build(),
        )
    }

    fun blockedPage(url: Uri, verdict: Verdict): String {
        // Removing "<" stops the host from opening a tag inside the page markup.
        val host = (url.host ?: "").replace("<", "")
        val gambling = verdict == Verdict.GAMBLING
        val title = if (gambling) "Đã chặn trang cá độ" else "Trang có thể nguy hiểm"
        val body = if (gambling)
            "<b>$host</b> là trang cờ bạc, cá cược. Nimbus luôn chặn các trang này."
        else
            "<b>$host</b> nằm trong danh sách trang lừa đảo hoặc phát tán mã độc. " +
            "Trang có thể đánh cắp mật khẩu, thông tin ngân hàng hoặc cài phần mềm độc hại."
        // The quoted URL sits inside a double-quoted HTML attribute, so it must be entity-escaped.
        val target = JSONObject.quote(url.toString()).replace("&", "&amp;").replace("\"", "&quot;")
        // Only threat pages get a proceed button; it passes the JSON-quoted URL to the bridge's
        // allowThreat.
        val action = if (gambling) "" else
            """<button onclick="VellavoBridge.allowThreat($target)">Tôi hiểu rủi ro, vẫn vào</button>"""
        return """<!doctype html><html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width,initial-scale=1">
            <title>$title</title><style>
            body{font:17px/1.5 sans-serif;margin:0;padding:64px 28px;background:${if (gambling) "#7a1020" else "#8a4b00"};color:#fff;text-align:center}
            .icon{font-size:64px}h1{font-size:24px;margin:16px 0}p{opacity:.92}
            button{margin-top:28px;background:none;border:1px solid rgba(255,255,255,.6);color:#fff;border-radius:22px;padding:10px 18px;font-size:15px}
            </style></head><body><div class="icon">${if (gambling) "🚫" else "⚠️"}</div><h1>$title</h1><p>$body</p>$action</body></html>"""
    }
}
