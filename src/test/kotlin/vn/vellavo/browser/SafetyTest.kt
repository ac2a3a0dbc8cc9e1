/*
 * Robolectric tests of the safety rules as a Tab applies them. Each test launches MainActivity,
 * opens one tab on m.example.com, and calls that tab's WebViewClient, WebChromeClient and
 * VellavoBridge directly with requests built by Support. Block and warning pages are read from the
 * shadow WebView's last loaded data or from the intercepted response. Verdicts are checked through
 * Lists, and notices through the text on screen.
 */
package vn.vellavo.browser

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Safety lists, ad blocking, the popup and redirect guard and the zapper, through a Tab as MainActivity joins it. */
@RunWith(RobolectricTestRunner::class)
class SafetyTest {

    private lateinit var a: MainActivity
    private lateinit var tab: Tab

    @Before
    fun setUp() {
        freshStart()
        a = launch()
        // Opening m.example.com makes example.com the site that the same-site rules compare
        // against.
        tab = a.newTab("https://m.example.com/")
    }

    /**
     * Returns the HTML loaded in place of url, or null when the navigation went through. gesture
     * is set so that the redirect guard does not stop a cross-site URL first.
     */
    private fun blockPage(url: String): String? {
        if (!tab.client.shouldOverrideUrlLoading(tab.webView, request(url, gesture = true))) return null
        return shadowOf(tab.webView).lastLoadDataWithBaseURL.data
    }

    @Test
    fun gamblingHostsAlwaysGetTheBlockPage() {
        // Upper-case letters and subdomains of a listed host match as well.
        for (url in listOf("https://quay-thuong.example/", "https://WWW.quay-thuong.example/x", "https://nha-cai.example.com/")) {
            val page = blockPage(url)!!
            assertTrue(url, page.contains("Đã chặn trang cá độ"))
            // The gambling page offers no way through, unlike the threat warning.
            assertFalse(page.contains("allowThreat"))
        }
        assertNull(blockPage("https://example.org/"))
        // A sub-resource of a blocked host gets an empty answer.
        val answer = tab.client.shouldInterceptRequest(tab.webView, request("https://quay-thuong.example/a.js", mainFrame = false))!!
        // A read() result of -1 means the body is empty.
        assertEquals(-1, answer.data.read())
        // A non-web scheme on the same host is judged OK.
        assertEquals(Lists.Verdict.OK, Lists.verdict(Uri.parse("ftp://quay-thuong.example/")))
    }

    @Test
    fun aThreatHostGetsAWarningThatLetsItThroughForThisRun() {
        val threat = "https://login.phishing.example/a"
        val page = tab.client.shouldInterceptRequest(tab.webView, request(threat))!!
        // The warning page puts the URL, JSON-escaped and then HTML-escaped, into its allowThreat
        // call.
        assertTrue(String(page.data.readBytes()).contains("VellavoBridge.allowThreat(&quot;https:\\/\\/login.phishing.example\\/a&quot;)"))
        tab.bridge("allowThreat", "https://phishing.example/")   // not the page shown
        assertEquals(Lists.Verdict.THREAT, Lists.verdict(Uri.parse(threat)))
        // Once the tab shows the threat URL, the same call allows it for this run and the URL
        // stays loaded.
        tab.open(threat)
        tab.bridge("allowThreat", threat)
        assertEquals(Lists.Verdict.OK, Lists.verdict(Uri.parse(threat)))
        assertEquals(threat, tab.lastLoaded)

        tab.open("https://quay-thuong.example/")
        // allowThreat does not lift a gambling verdict.
        tab.bridge("allowThreat", "https://quay-thuong.example/")
        assertEquals(Lists.Verdict.GAMBLING, Lists.verdict(Uri.parse("https://quay-thuong.example/")))
    }

    @Test
    fun adHostsGetAnEmptyAnswerWhileAdBlockingIsOn() {
        fun blocked(url: String, mainFrame: Boolean = false) =
            tab.client.shouldInterceptRequest(tab.webView, request(url, mainFrame)) != null
        // Sub-resource requests to listed ad hosts get an empty answer. A main-frame request to
        // the same host is not blocked, and neither is an ad-looking path on another host.
        assertTrue(blocked("https://pagead2.googlesyndication.com/tag.js"))
        assertTrue(blocked("https://ads.example/"))
        assertFalse(blocked("https://ads.example/", mainFrame = true))
        assertFalse(blocked("https://example.org/ads.js"))
        // The change takes effect without a reload, so the client reads blockAds at request time.
        a.getSharedPreferences("browser", Context.MODE_PRIVATE).edit().putBoolean("blockAds", false).commit()
        assertFalse(blocked("https://ads.example/"))
    }

    @Test
    fun newWindowsOpenSameSiteInTheTabAndOfferOtherSitesInANewTab() {
        tab.bridge("post", "popup", "\"https://www.example.com/next\"")
        assertEquals("https://www.example.com/next", tab.lastLoaded)
        // A popup to another site stays unloaded, and a notice offers its "Mở tab mới" button
        // instead.
        tab.bridge("post", "popup", "\"https://other.example/\"")
        assertEquals("https://www.example.com/next", tab.lastLoaded)
        assertNotNull(a.screen.text("Đã chặn mở cửa sổ mới"))
        a.screen.tap("Mở tab mới")
        assertEquals("https://other.example/", a.allTabs.last().lastLoaded)
        // Tapping the button also hides the notice.
        assertNull(a.screen.text("Đã chặn mở cửa sổ mới"))

        // A window that the page creates hands its first navigation on, and its WebView is destroyed.
        val transport = tab.webView.WebViewTransport()
        // The Message carries the transport that receives the new WebView.
        tab.chrome.onCreateWindow(tab.webView, false, false, Message.obtain(Handler(Looper.getMainLooper()), 0, transport))
        val popup = transport.webView
        // The popup's first navigation is taken over and loaded in the tab, and then the popup
        // WebView is destroyed.
        assertTrue(popup.webViewClient.shouldOverrideUrlLoading(popup, request("https://www.example.com/window")))
        settle()
        assertEquals("https://www.example.com/window", tab.lastLoaded)
        assertTrue(shadowOf(popup).wasDestroyCalled())
    }

    @Test
    fun redirectsToOtherSitesAndOtherAppsNeedAGesture() {
        val client = tab.client
        // Without a gesture, a same-site load goes through, but a cross-site one is stopped. The
        // notice then offers "Mở" in this tab only.
        assertFalse(client.shouldOverrideUrlLoading(tab.webView, request("https://example.com/same")))
        assertTrue(client.shouldOverrideUrlLoading(tab.webView, request("https://other.example/")))
        assertNotNull(a.screen.text("Đã chặn tự chuyển hướng"))
        assertNull(a.screen.text("Mở tab mới"))
        a.screen.tap("Mở")
        assertEquals("https://other.example/", tab.lastLoaded)
        // After the page commits, a navigation with a gesture and a server redirect both go
        // through to other sites.
        client.onPageCommitVisible(tab.webView, tab.url)
        assertFalse(client.shouldOverrideUrlLoading(tab.webView, request("https://third.example/", gesture = true)))
        assertFalse(client.shouldOverrideUrlLoading(tab.webView, request("https://fourth.example/", redirect = true)))

        // A market: URL is consumed either way. With no gesture there is no prompt, and with one
        // the prompt appears.
        assertTrue(client.shouldOverrideUrlLoading(tab.webView, request("market://details?id=x")))
        assertNull(a.screen.text("Trang muốn mở ứng dụng khác"))
        assertTrue(client.shouldOverrideUrlLoading(tab.webView, request("market://details?id=x", gesture = true)))
        shadowOf(a.application).checkActivities(true)   // no app here handles market:
        a.screen.tap("Mở")
        // With no app to handle the URL, tapping "Mở" shows a toast.
        assertEquals("Không có ứng dụng để mở", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aZappedElementIsSavedPerHostUntilShownAgain() {
        // A zap message stores its selector under its host.
        tab.bridge("post", "zap", """{"host":"m.example.com","selector":"#ad > div:nth-of-type(2)"}""")
        assertEquals("""{"m.example.com":["#ad > div:nth-of-type(2)"]}""", tab.bridge("zapped", "m.example.com"))
        // A host with nothing stored gets an empty list in the same JSON shape.
        assertEquals("""{"other.example":[]}""", tab.bridge("zapped", "other.example"))
        a.screen.all<View>().single { it.contentDescription == "Cài đặt" }.performClick()
        // This settings row clears the stored selectors.
        dialog().window!!.decorView.tap("Hiện lại phần tử đã gỡ")
        assertEquals("""{"m.example.com":[]}""", tab.bridge("zapped", "m.example.com"))
    }

    @Test
    fun sitesAndPerSiteCssGoByParentDomain() {
        // site() lowercases the host and takes the registrable domain.
        assertEquals("example.com", Blocker.site("M.Example.com"))
        assertEquals("example.com.vn", Blocker.site("a.b.example.com.vn"))
        assertEquals("localhost", Blocker.site("localhost"))
        assertNull(Blocker.site(null))
        // siteCss falls back to a parent domain that has a CSS entry, and gives "" when no entry
        // matches.
        assertTrue(a.blocker.siteCss("m.youtube.com").contains("ytd-ad-slot-renderer"))
        assertEquals("", a.blocker.siteCss("example.com"))
        assertTrue(a.blocker.cleanerJs.contains("__fbZap"))
    }
}
