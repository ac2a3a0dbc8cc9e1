/*
 * Declares the callbacks a Tab uses to report to its owner and to read shared blocking settings.
 * These cover page changes, per-host zapped selectors (the JSON-backed ones may throw
 * JSONException), blocked loads, scrolling, fullscreen and open-in-new-tab requests.
 */
package vn.vellavo.browser

import android.net.Uri
import android.view.View
import android.webkit.WebChromeClient
import org.json.JSONException

interface TabHost {
    fun tabChanged(tab: Tab)
    @Throws(JSONException::class)
    fun tabZapped(tab: Tab, host: String, selector: String)
    fun tabBlocked(tab: Tab, url: Uri, message: String, offerNewTab: Boolean)
    @Throws(JSONException::class)
    fun zappedSelectors(host: String): List<String>
    val blocker: Blocker
    val blockAds: Boolean
    fun tabScrolled(tab: Tab, dy: Int, nearTop: Boolean)
    fun tabEnterFullscreen(tab: Tab, view: View, callback: WebChromeClient.CustomViewCallback)
    fun tabExitFullscreen(tab: Tab)
    fun tabOpenInNewTab(tab: Tab, url: Uri)
}
