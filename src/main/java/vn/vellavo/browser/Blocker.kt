/*
 * Holds the ad rules taken from Lists and answers the checks that Tab makes for each request and
 * each page. reload() copies Lists.adFiles into files and builds adHosts from hosts.txt. Each
 * volatile field is replaced with a new collection and never changed in place. Both site CSS and
 * host blocking test the names that Lists.hosts gives for a host, against the file keys or the
 * host set.
 */
package vn.vellavo.browser

import android.content.Context
import android.net.Uri
import android.webkit.WebResourceResponse
import com.google.common.net.InternetDomainName
import java.io.ByteArrayInputStream

/**
 * Ad and popup rules from the list pack's android-ads.zip ([Lists.adFiles]): the page scripts and
 * styles that Tab installs, per-site CSS and the ad hosts whose requests get an empty answer.
 *
 * Entries: guard.js, media.js, players.js, cleaner.js, generic.css, hosts.txt (one ad host a line,
 * "#" comments; its subdomains are blocked too) and site.HOST.css, the CSS for HOST and its
 * subdomains.
 */
class Blocker(context: Context) {

    @Volatile private var files: Map<String, String> = emptyMap()
    @Volatile private var adHosts: Set<String> = emptySet()

    init {
        // Lists has to be initialised before reload() reads Lists.adFiles.
        Lists.init(context)
        reload()
    }

    /**
     * Each script is looked up in the current snapshot on every access. A missing entry gives an
     * empty string.
     */
    val guardJs: String get() = files["guard.js"] ?: ""
    val mediaJs: String get() = files["media.js"] ?: ""
    val genericCss: String get() = files["generic.css"] ?: ""
    val playersJs: String get() = files["players.js"] ?: ""
    val cleanerJs: String get() = files["cleaner.js"] ?: ""

    /** Takes the rules of the pack that Lists has loaded now. */
    fun reload() {
        files = Lists.adFiles
        // Example: the text "  Ads.Example \n#note\n\n" gives the set {"ads.example"}. Blank lines
        // and "#" lines are dropped, and duplicates merge.
        adHosts = (files["hosts.txt"] ?: "").lines()
            .map { it.trim().lowercase() }
            .filter { it.isNotEmpty() && !it.startsWith("#") }
            .toSet()
    }

    /** The CSS of the host or of its nearest parent domain that has some, else "". */
    fun siteCss(host: String): String =
        Lists.hosts(host.lowercase()).firstNotNullOfOrNull { files["site.$it.css"] } ?: ""

    fun shouldBlock(uri: Uri): Boolean {
        // A URI with no host is never blocked.
        val host = uri.host?.lowercase() ?: return false
        // Blocks when any name that Lists.hosts yields for the lowercased host is in adHosts.
        return Lists.hosts(host).any(adHosts::contains)
    }

    /**
     * Builds a new empty stream on each call, because a stream is used up once it has been read.
     */
    fun emptyResponse() = WebResourceResponse("text/plain", "utf-8", ByteArrayInputStream(ByteArray(0)))

    companion object {
        /**
         * The registrable domain (one label under the public suffix), which tells same-site from
         * cross-site: "m.example.com" and "a.b.example.com.vn" give "example.com" and
         * "example.com.vn". A host with no public suffix (an IP address, "localhost") is its own
         * site.
         */
        fun site(host: String?): String? {
            // Dropping a trailing dot makes "example.com." and "example.com" the same site.
            val h = host?.lowercase()?.trimEnd('.') ?: return null
            // Guava throws for a name it cannot parse and for one with no part under a public
            // suffix. runCatching turns either failure into the host itself.
            return runCatching { InternetDomainName.from(h).topPrivateDomain().toString() }.getOrDefault(h)
        }
    }
}
