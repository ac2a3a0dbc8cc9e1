package vn.vellavo.browser

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.webkit.ScriptHandler
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import java.io.ByteArrayInputStream

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** One browser tab: a WebView and the state shown for it. */
class Tab(context: Context, private val host: TabHost) {

  companion object {
    /** Maps the `window.webkit.messageHandlers` API onto the VellavoBridge interface. */
    private const val SHIM =
      "if (!window.webkit) { window.webkit = { messageHandlers: " +
      "{ popup: { postMessage: function (m) { VellavoBridge.post('popup', JSON.stringify(m)); } }, " +
      "zap: { postMessage: function (m) { VellavoBridge.post('zap', JSON.stringify(m)); } } } }; }\n"
  }

  private var scripts: List<ScriptHandler> = emptyList()
  private var userChain = false   // does the current navigation follow a user gesture?

  val webView = WebView(context)
  var title = ""; private set
  var favicon: Bitmap? = null; private set
  /** Progress of the page load, 0-100. */
  var progress = 100; private set
  /** A scaled-down copy of the page, for the tab card. */
  var snapshot: Bitmap? = null; private set

  init {
    webView.settings.apply {
      javaScriptEnabled = true
      domStorageEnabled = true
      mediaPlaybackRequiresUserGesture = false
      javaScriptCanOpenWindowsAutomatically = false
      // Needed for onCreateWindow to be called; automatic window opening stays off above.
      setSupportMultipleWindows(true)
      loadWithOverviewMode = true
      useWideViewPort = true
      builtInZoomControls = true
      displayZoomControls = false
      // Drop the "; wv" marker and the "Version/x.y" token that identify a WebView.
      userAgentString = userAgentString.replace("; wv)", ")")
                                       .replace(Regex(" Version/\\d+(\\.\\d+)*"), "")
    }

    // Bridge for the page scripts: messages from the shim, zapped selectors,
    // threat overrides and per-site CSS.
    webView.addJavascriptInterface(object {
      @JavascriptInterface fun post(name: String, json: String) {
        // JavaScript-interface methods are called on a background thread, so the WebView and the
        // host are touched only inside this post to the UI thread.
        webView.post {
          when (name) {
            "popup" -> {
              // The address arrives JSON-encoded.
              val raw = runCatching { JSONObject("""{"u":$json}""").getString("u") }
                .getOrNull() ?: return@post
              // The shim sends JSON.stringify(m), so wrapping it as the value of "u" parses a
              // quoted address back to a plain string; anything that is not a JSON string is
              // dropped.
              popup(Uri.parse(raw))
            }
            "zap" -> runCatching {
              val j = JSONObject(json)
              host.tabZapped(this@Tab, j.getString("host"), j.getString("selector"))
            }
          }
        }
      }
      /** The selectors zapped on this host, as a JSON object keyed by the host. */
      @Throws(JSONException::class)
      @JavascriptInterface fun zapped(h: String): String =
        JSONObject().put(h, JSONArray(host.zappedSelectors(h))).toString()
      /** The user chooses to proceed to a page flagged as a threat. */
      @JavascriptInterface fun allowThreat(url: String) {
        val u = Uri.parse(url)
        // This first check runs off the UI thread and looks only at the passed address; the shown
        // page is checked after the post.
        if (Lists.verdict(u) != Lists.Verdict.THREAT) return
        webView.post {
          // Accepted only from the block page shown in place of that same address.
          val shown = webView.url?.let(Uri::parse) ?: return@post
          if (shown.host == null || !shown.host.equals(u.host, ignoreCase = true)) return@post
          if (Lists.verdict(shown) != Lists.Verdict.THREAT) return@post
          // Stored lowercased, as the comparison above ignores case.
          u.host?.lowercase()?.let(Lists.allowedThreats::add)
          open(url)
        }
      }
      @JavascriptInterface fun siteCss(h: String): String = host.blocker.siteCss(h)
    }, "VellavoBridge")
    webView.webViewClient = Client()
    webView.webChromeClient = Chrome()
    installScripts()

    // Reports the vertical scroll delta and whether the page is near its top.
    webView.setOnScrollChangeListener { _, _, y, _, old ->
      host.tabScrolled(this, y - old, y < 40)
    }
  }

  val url: String? get() = webView.url
  val pageHost: String? get() = webView.url?.let(Uri::parse)?.host

  /**
   * Marking the chain lets redirects from this load pass the gesture check in
   * shouldOverrideUrlLoading.
   */
  fun open(url: String) { userChain = true; webView.loadUrl(url) }

  /** Draws the visible part of the page into a small bitmap for the tab card. */
  fun captureSnapshot() {
    val w = webView.width; val h = webView.height
    if (w == 0 || h == 0) return   // not laid out yet: the old snapshot is kept

    val factor = 0.4f
    // With a 1080x2000 view this gives a 432x800 bitmap; RGB_565 stores 2 bytes per pixel and has
    // no alpha.
    val bmp = Bitmap.createBitmap((w * factor).toInt(), (h * factor).toInt(), Bitmap.Config.RGB_565)

    webView.draw(Canvas(bmp).apply {
      scale(factor, factor)
      // Draw the scrolled region rather than the page origin.
      translate(-webView.scrollX.toFloat(), -webView.scrollY.toFloat())
    })

    // A frame whose sampled pixels all match the corner is blank and is not kept.
    val bg = bmp.getPixel(0, 0)
    // Samples 24 points of a 5x5 grid at sixths of each side; i=7 on a 400x300 bitmap reads (200,
    // 100). The point at (1/6, 1/6) is never sampled, since i starts at 1.
    if (!(1..24).any { i ->
      bmp.getPixel(bmp.width * (i % 5 + 1) / 6, bmp.height * (i / 5 + 1) / 6) != bg
    }) return

    snapshot = bmp
  }

  /**
   * Loading is stopped before the WebView is destroyed.
   */
  fun destroy() { webView.stopLoading(); webView.destroy() }

  /**
   * Replaces this tab's document-start scripts with the current set from [Blocker].
   * Each script is prefixed with the message-handler shim.
   */
  fun installScripts() {
    // Without document-start support, no scripts are installed at all.
    if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) return
    // Earlier handlers are removed first so repeated calls do not stack duplicate scripts.
    scripts.forEach { it.remove() }
    val blocker = host.blocker
    val bodies = mutableListOf(topOnly(blocker.guardJs), blocker.mediaJs)
    if (host.blockAds) {
      bodies += topOnly(css(blocker.genericCss))
      bodies += blocker.playersJs
    }
    bodies += topOnly(
      "window.__fbConfig = {clean: ${host.blockAds}, zapped: (function () {try { return JSON.parse(VellavoBridge.zapped(location.hostname)); } catch (e) { return {}; } })()};\n" +
      (if (host.blockAds) "try { var __c = VellavoBridge.siteCss(location.hostname); if (__c) {var __s = document.createElement('style'); __s.textContent = __c; document.documentElement.appendChild(__s); } } catch (e) {}\n" else "") +
      blocker.cleanerJs)
    // Each body is registered on its own with the shim in front; the shim's window.webkit check
    // makes the repeats harmless. "*" matches every origin.
    scripts = bodies.map { body ->
      WebViewCompat.addDocumentStartJavaScript(webView, SHIM + body, setOf("*"))
    }
  }

  /** A script that adds [text] as a stylesheet to the document. */
  private fun css(text: String) =
    "(function(){var s=document.createElement('style');s.textContent="+
    JSONObject.quote(text)+
      ";(document.head||document.documentElement).appendChild(s);})();"

  /** Wraps [js] so that it runs only in the top frame. */
  private fun topOnly(js: String) =
    "if (window.top === window) {\n$js\n}"

  /**
   * Handles a request to open a new window: an address on the same site is
   * opened in this tab, anything else is blocked.
   */
  fun popup(url: Uri) {
    val from = webView.url?.let(Uri::parse)
    // A same-site address that is already shown is not reloaded.
    if (Blocker.site(url.host) == Blocker.site(from?.host))
      { if (url.toString() != from.toString()) open(url.toString()) }
    else
      host.tabBlocked(this, url, "Đã chặn mở cửa sổ mới", offerNewTab = true)
  }

  private inner class Client : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
      // Sub-frame navigations are not checked here; shouldInterceptRequest still filters their
      // requests.
      if (!request.isForMainFrame) return false
      val u = request.url
      // Blocked addresses get the block page in place of the navigation.
      Lists.verdict(u).let { why ->
        if (why != Lists.Verdict.OK) {
          view.loadDataWithBaseURL(null, Lists.blockedPage(u, why),
            "text/html", "utf-8", u.toString())
          return true
        }
      }
      // A missing scheme becomes "" and takes the blocking branch.
      return when (u.scheme?.lowercase() ?: "") {
        "http", "https", "about", "data", "blob", "javascript", "file" -> {
          when {
            // A gesture starts a new chain, so redirects that follow it are allowed.
            request.hasGesture() -> userChain = true
            // Redirects following a user gesture are allowed.
            request.isRedirect && userChain -> {}
            // Same-site navigations pass without a gesture; with no current address, the host
            // compared is null.
            Blocker.site(u.host) == Blocker.site(Uri.parse(view.url ?: "").host) -> {}
            else -> { host.tabBlocked(this@Tab, u, "Đã chặn tự chuyển hướng", false); return true }
          }
          false
        }
        // Other schemes would open another app; never loaded, reported only after a gesture.
        else -> {
          if (request.hasGesture()) host.tabBlocked(this@Tab,
            u, "Trang muốn mở ứng dụng khác", false)
          true
        }
      }
    }

    /**
     * Serves the block page for blocked main-frame requests and an empty
     * response for blocked sub-resources.
     */
    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
      val verdict = Lists.verdict(request.url)
      if (verdict != Lists.Verdict.OK) {
        if (request.isForMainFrame) {
          val body = Lists.blockedPage(request.url, verdict).toByteArray()
          // Blocked main-frame loads get the block page with status 200; sub-resources get an
          // empty response.
          return WebResourceResponse("text/html", "utf-8", 200, "OK",
            emptyMap(), ByteArrayInputStream(body))
        }
        return host.blocker.emptyResponse()
      }
      // Ad blocking applies to sub-resources only.
      if (host.blockAds && !request.isForMainFrame && host.blocker.shouldBlock(request.url))
        return host.blocker.emptyResponse()
      return null
    }

    override fun onPageStarted(view: WebView, url: String?, icon: Bitmap?) {
      favicon = icon
      host.tabChanged(this@Tab)
    }

    /** The gesture chain ends once the new page is visible. */
    override fun onPageCommitVisible(view: WebView, url: String?) {
      // After this, a redirect without a gesture must stay on the same site.
      userChain = false
    }

    override fun onPageFinished(view: WebView, url: String?) = host.tabChanged(this@Tab)

    // Covers in-page navigations that load no new page.
    override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) =
      host.tabChanged(this@Tab)
  }

  private inner class Chrome : WebChromeClient() {
    override fun onProgressChanged(view: WebView, p: Int) { progress = p; host.tabChanged(this@Tab) }
    override fun onReceivedTitle(view: WebView, t: String?) { title = t ?: ""; host.tabChanged(this@Tab) }
    override fun onShowCustomView(v: View, cb: CustomViewCallback) =
      host.tabEnterFullscreen(this@Tab, v, cb)
    override fun onHideCustomView() =
      host.tabExitFullscreen(this@Tab)
    override fun onReceivedIcon(view: WebView, icon: Bitmap?) { favicon = icon; host.tabChanged(this@Tab) }

    /**
     * Gives the new window a throwaway WebView; its first navigation is passed
     * to [popup] and the WebView is destroyed.
     */
    override fun onCreateWindow(
      view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message,
    ): Boolean {
      // This WebView is never attached to a view; only its first navigation reaches popup.
      val popup = WebView(view.context)
      popup.webViewClient = object : WebViewClient() {
        override fun shouldOverrideUrlLoading(v: WebView, request: WebResourceRequest): Boolean {
          this@Tab.popup(request.url)
          // Destroyed in a later post to the main thread, not inside its own callback. The view is
          // never attached, so its own post would wait for ever.
          Handler(Looper.getMainLooper()).post(v::destroy)
          return true
        }
      }
      (resultMsg.obj as WebView.WebViewTransport).webView = popup
      // Hands the throwaway WebView to the opener; returning true reports the window as created.
      resultMsg.sendToTarget()
      return true
    }
  }
}
