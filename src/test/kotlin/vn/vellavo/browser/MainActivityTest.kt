/*
 * Robolectric tests that drive MainActivity through its real views. They find views by their shown
 * text or content description, tap them with the Support helpers, and check the tab list, the
 * saved preferences and the shadow WebView state. Every test begins with freshStart, so Lists and
 * the update host start over. settle follows each action that may post work to the main looper or
 * start background checks. Saved sessions are read as the "tabs" JSON string and the "current"
 * index in the "browser" preferences.
 */
package vn.vellavo.browser

import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.view.View
import android.view.inputmethod.EditorInfo
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Read on every use, so each test gets its own application's copy of the file the activity
     * saves into.
     */
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("browser", Context.MODE_PRIVATE)

    @Before
    fun setUp() = freshStart()

    /**
     * Uses commit, not apply, so the values are written before the activity that launches next
     * reads them.
     */
    private fun saved(tabs: String, current: Int) = prefs.edit().putString("tabs", tabs).putInt("current", current).commit()

    @Test
    fun firstRunShowsWelcomeAndALaunchingLinkOpensInATab() {
        val first = launch()
        // A first run with nothing saved shows the welcome screen and no tabs.
        assertTrue(first.allTabs.isEmpty())
        assertNotNull(first.screen.text("Mở tab mới"))

        val linked = launch(view("https://example.com/a"))
        // A launching VIEW intent skips the welcome screen and loads its URL into a new tab.
        assertEquals("https://example.com/a", linked.currentTab!!.lastLoaded)
        assertNull(linked.screen.text("Mở tab mới"))
    }

    @Test
    fun savedTabsComeBackOnTheSavedCurrentTabAndANewIntentAddsOne() {
        // Three tabs are saved with index 2, so the third one must come back as current.
        saved("""["https://a.example/","https://b.example/","https://c.example/"]""", 2)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val a = controller.get()
        assertEquals(listOf("https://a.example/", "https://b.example/", "https://c.example/"), a.allTabs.map { it.url })
        assertSame(a.allTabs[2], a.currentTab)

        // A new intent on the running activity appends a tab and selects it.
        controller.newIntent(view("https://d.example/"))
        assertEquals(4, a.allTabs.size)
        assertEquals("https://d.example/", a.currentTab!!.url)
    }

    @Test
    fun aCorruptSavedListShowsTheWelcomeScreen() {
        // A saved value that does not parse is treated like having no saved session at all.
        saved("not json", 0)
        val a = launch()
        assertTrue(a.allTabs.isEmpty())
        assertNotNull(a.screen.text("Mở tab mới"))
    }

    @Test
    fun addressBarOpensAUrlAsIsADomainOverHttpsAndWordsAsASearch() {
        val a = launch()
        val address = a.screen.all<EditText>().single()
        /** Taps the site name that is shown, types [text] and presses Go; the page then loads. */
        fun go(shown: String, text: String) {
            a.screen.tap(shown)
            assertEquals(View.VISIBLE, address.visibility)
            address.setText(text)
            address.onEditorAction(EditorInfo.IME_ACTION_GO)
            // Reports the page as finished, so the shown site name is updated before the next call
            // to go taps it.
            a.currentTab?.let { it.client.onPageFinished(it.webView, it.url) }
            settle()
            assertEquals(View.GONE, address.visibility)
        }
        go("Tìm kiếm hoặc nhập địa chỉ", "example.com")   // no tab open: a new one
        assertEquals("https://example.com", a.currentTab!!.lastLoaded)
        go("example.com", "http://example.org/a")
        assertEquals("http://example.org/a", a.currentTab!!.lastLoaded)
        go("example.org", "mèo con")
        // Words become a search URL with UTF-8 percent-encoding, and each space becomes %20.
        assertEquals("https://www.google.com/search?q=m%C3%A8o%20con", a.currentTab!!.lastLoaded)
        // Text with a space counts as a search even when it contains a dot.
        go("google.com", "a b.com")
        assertEquals("https://www.google.com/search?q=a%20b.com", a.currentTab!!.lastLoaded)
        // Blank input loads nothing, so the last loaded URL is still the earlier search.
        go("google.com", "   ")
        assertEquals("https://www.google.com/search?q=a%20b.com", a.currentTab!!.lastLoaded)
        // Every load after the first went into the one tab that the first call opened.
        assertEquals(1, a.allTabs.size)
    }

    @Test
    fun tabsCounterGridAndCloseAll() {
        val a = launch()
        a.screen.tap("Mở tab mới")
        val counter = a.screen.all<TextView>().single { it.contentDescription == "Danh sách tab" }
        // A long press on the counter also opens a tab. With the earlier tap on "Mở tab mới", that
        // makes two tabs.
        counter.performLongClick()
        assertEquals("2", counter.text)

        counter.performClick()
        settle()
        val grid = a.screen.all<TabGrid>().single()
        assertNotNull(grid.text("2 tab"))
        // The grid's "+" adds a tab, selects it and closes the grid.
        grid.tap("+")
        assertTrue(a.screen.all<TabGrid>().isEmpty())
        assertEquals(3, a.allTabs.size)
        assertSame(a.allTabs[2], a.currentTab)

        counter.performClick()
        settle()
        // Cards: the first one's ✕ closes that tab, a tap on a card selects its tab.
        a.screen.all<TextView>().first { it.text == "✕" }.performClick()
        settle()
        assertEquals(2, a.allTabs.size)
        assertNotNull(a.screen.text("2 tab"))
        // The view two levels above the ✕ is taken as the card. Tapping it selects the first tab
        // and closes the grid.
        a.screen.all<TextView>().first { it.text == "✕" }.let { (it.parent.parent as View).performClick() }
        settle()
        assertSame(a.allTabs[0], a.currentTab)
        assertTrue(a.screen.all<TabGrid>().isEmpty())

        counter.performClick()
        settle()
        // "Xong" closes the grid without changing any tab.
        a.screen.tap("Xong")
        assertTrue(a.screen.all<TabGrid>().isEmpty())
        counter.performClick()
        settle()
        // "Đóng tất cả" closes every tab and returns to the welcome screen with a count of "0".
        a.screen.tap("Đóng tất cả")
        assertTrue(a.allTabs.isEmpty())
        assertTrue(a.screen.all<TabGrid>().isEmpty())
        assertNotNull(a.screen.text("Mở tab mới"))
        assertEquals("0", counter.text)

        // With 100 tabs, the counter shows ":)" instead of a number.
        repeat(100) { a.newTab("https://example.com/$it", select = false) }
        assertEquals(":)", counter.text)
    }

    @Test
    fun closingTheCurrentTabSelectsTheOneInItsPlaceOrTheNewLast() {
        val a = launch()
        // Each newTab selects its tab by default, so t2 is current after this line.
        val (t0, t1, t2) = List(3) { a.newTab("https://example.com/$it") }
        a.select(t1)
        // Closing the selected middle tab selects t2, the tab that takes over its index.
        a.close(t1)
        assertSame(t2, a.currentTab)
        // Closing the last tab selects the new last tab, t0.
        a.close(t2)
        assertSame(t0, a.currentTab)
        a.close(t2)   // already closed: nothing happens
        assertEquals(listOf(t0), a.allTabs)
    }

    @Test
    fun sessionKeepsOnlyWebTabsAndIsSavedOnPause() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val a = controller.get()
        a.newTab("https://a.example/")
        // A file: URL is left out of the saved list, so only one entry is saved.
        a.newTab("file:///sdcard/page.html")
        a.select(a.allTabs[0])
        // The saved JSON escapes each "/" as "\/".
        assertEquals("""["https:\/\/a.example\/"]""", prefs.getString("tabs", null))
        assertEquals(0, prefs.getInt("current", -1))
        // Once the activity pauses, the saved list holds the URL this tab moved to.
        a.currentTab!!.open("http://b.example/")
        controller.pause()
        assertEquals("""["http:\/\/b.example\/"]""", prefs.getString("tabs", null))
        // The unsaved tab now stands before the current one; relaunch selects the same tab.
        a.newTab("https://c.example/")
        // d is added without being selected, so c stays current, and the relaunch must bring back
        // c.
        a.newTab("https://d.example/", select = false)
        assertEquals("https://c.example/", launch().currentTab!!.url)
    }

    @Test
    fun navigationBarFollowsThePage() {
        val a = launch()
        val tab = a.newTab("https://www.example.com/")
        val web = shadowOf(tab.webView)
        // Two history entries give the shadow a page to go back to, which enables the back button.
        web.pushEntryToHistory("https://www.example.com/")
        web.pushEntryToHistory("https://www.example.com/next")
        val back = a.screen.all<View>().single { it.contentDescription == "Quay lại" }
        val forward = a.screen.all<View>().single { it.contentDescription == "Tiến tới" }
        val progress = a.screen.all<ProgressBar>().single()

        // Progress below 100 shows the bar with that value.
        tab.chrome.onProgressChanged(tab.webView, 40)
        assertEquals(View.VISIBLE, progress.visibility)
        assertEquals(40, progress.progress)
        assertTrue(back.isEnabled)
        assertFalse(forward.isEnabled)
        back.performClick()
        // At 100 the bar becomes INVISIBLE, so it keeps its space. After going back, the forward
        // button is enabled and the back button is not.
        tab.chrome.onProgressChanged(tab.webView, 100)
        assertEquals(View.INVISIBLE, progress.visibility)
        assertNotNull(a.screen.text("example.com"))
        assertFalse(back.isEnabled)
        assertTrue(forward.isEnabled)
        forward.performClick()
        assertEquals(1, web.goForwardInvocations)

        val refresh = a.screen.all<SwipeRefreshLayout>().single()
        // The refresh listener is a private field, so reflection reads it and fires it the way a
        // pull-to-refresh would.
        SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .let { (it.get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh() }
        assertEquals(1, web.reloadInvocations)

        // The parent of the progress bar is the bar that slides away while scrolling.
        val bar = progress.parent as View
        // Scrolling down moves the bar down by its full height. Scrolling back up to 300 returns
        // it to 0. Idling the looper for a second lets the delayed work run first.
        tab.webView.scrollTo(0, 600)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals(bar.height.toFloat(), bar.translationY)
        assertTrue(bar.translationY > 0)
        tab.webView.scrollTo(0, 300)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals(0f, bar.translationY)
    }

    @Test
    fun systemBackClosesTheGridThenEditingThenGoesBackElseSendsTheTaskBack() {
        val a = launch()
        val tab = a.newTab("https://example.com/")
        // Each back press is settled, so its effects are visible before the next assertion.
        fun back() = a.onBackPressedDispatcher.onBackPressed().also { settle() }

        a.screen.all<TextView>().single { it.contentDescription == "Danh sách tab" }.performClick()
        settle()
        // The first back press closes the open grid.
        back()
        assertTrue(a.screen.all<TabGrid>().isEmpty())

        val address = a.screen.all<EditText>().single()
        a.screen.tap("example.com")
        assertTrue(address.hasFocus())
        // The next back press takes focus away from the address field.
        back()
        assertFalse(address.hasFocus())

        shadowOf(tab.webView).pushEntryToHistory("https://example.com/")
        shadowOf(tab.webView).pushEntryToHistory("https://example.com/next")
        // With a history entry to go back to, back goes back in the page and the task stays in
        // front.
        back()
        assertEquals(1, shadowOf(tab.webView).goBackInvocations)
        assertFalse(shadowOf(a).isTaskMovedToBack)
        // With nothing left to go back to, back moves the task behind instead of going on in the
        // page.
        back()
        assertTrue(shadowOf(a).isTaskMovedToBack)
    }

    @Test
    fun longPressMenusOnALinkAndOnTheSiteName() {
        val a = launch()
        val tab = a.newTab("https://example.com/")
        val clipboard = a.getSystemService(ClipboardManager::class.java)!!
        // A hit test that reports a link makes the long press open the link menu.
        shadowOf(tab.webView).setHitTestResult(
            ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://link.example/"))
        tab.webView.longPress()
        dialog().item(1)   // Mở trong tab mới
        assertEquals(2, a.allTabs.size)
        // Opening a link in a new tab does not switch tabs, and a notice says the link was opened.
        assertSame(tab, a.currentTab)
        assertEquals("https://link.example/", a.allTabs[1].lastLoaded)
        assertNotNull(a.screen.text("Đã mở trong tab mới"))
        tab.webView.longPress()
        dialog().item(2)   // Sao chép liên kết
        assertEquals("https://link.example/", clipboard.primaryClip!!.getItemAt(0).text)
        tab.webView.longPress()
        dialog().item(0)   // Mở
        assertEquals("https://link.example/", tab.lastLoaded)

        shadowOf(tab.webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.UNKNOWN_TYPE, null))
        // With an unknown hit type, the long press is either not handled or shows no menu.
        assertFalse(tab.webView.longPress() && dialog().isShowing)

        // Reports the page as finished, so the site name shows the host of the link the tab last
        // opened.
        tab.client.onPageFinished(tab.webView, tab.url)
        (a.screen.text("link.example")!!.parent as View).performLongClick()
        dialog().item(0)   // Sao chép liên kết
        assertEquals("https://link.example/", clipboard.primaryClip!!.getItemAt(0).text)
        (a.screen.text("link.example")!!.parent as View).performLongClick()
        dialog().item(1)   // Chia sẻ
        // The share row starts an activity whose EXTRA_INTENT holds the share intent with the URL
        // as its text.
        val share = shadowOf(a).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("https://link.example/", share.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun settingsDisablePageRowsWithoutAPageAndSwitchAdBlocking() {
        val a = launch()
        val menu = a.screen.all<View>().single { it.contentDescription == "Cài đặt" }
        menu.performClick()
        val noPage = dialog().window!!.decorView
        assertNotNull(noPage.text("Vellavo Browser 1.0 (1)"))
        // With no tab open, page rows are not clickable, while rows about the app stay clickable.
        assertFalse((noPage.text("Gỡ phần tử trên trang")!!.parent as View).isClickable)
        assertTrue((noPage.text("Kiểm tra cập nhật")!!.parent as View).isClickable)
        dialog().dismiss()

        val tab = a.newTab("https://example.com/")
        menu.performClick()
        // Switching ad blocking off saves blockAds=false and reloads the open tab.
        dialog().window!!.decorView.all<SwitchCompat>().single().performClick()
        assertFalse(prefs.getBoolean("blockAds", true))
        assertEquals(1, shadowOf(tab.webView).reloadInvocations)
        dialog().window!!.decorView.tap("Gỡ phần tử trên trang")
        // The remove-element row calls the page's __fbZap function, if there is one.
        assertEquals("window.__fbZap && window.__fbZap()", shadowOf(tab.webView).lastEvaluatedJavascript)
        menu.performClick()
        dialog().window!!.decorView.tap("Sao chép liên kết")
        assertEquals("https://example.com/", a.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun clearDataAsksThenClearsCookiesCacheAndHistory() {
        val a = launch()
        val tab = a.newTab("https://example.com/")
        CookieManager.getInstance().setCookie("https://example.com", "id=1")
        a.screen.all<View>().single { it.contentDescription == "Cài đặt" }.performClick()
        dialog().window!!.decorView.tap("Xoá cookie & dữ liệu duyệt web")
        // The cookie is kept until the confirmation's positive button is pressed.
        assertEquals("id=1", CookieManager.getInstance().getCookie("https://example.com"))
        dialog().press(DialogInterface.BUTTON_POSITIVE)
        assertNull(CookieManager.getInstance().getCookie("https://example.com"))
        assertTrue(shadowOf(tab.webView).wasClearCacheCalled())
        assertTrue(shadowOf(tab.webView).wasClearHistoryCalled())
        assertNotNull(a.screen.text("Đã xoá sạch dữ liệu"))
    }

    /**
     * Records whether the activity told the page to leave fullscreen.
     */
    private class Callback : WebChromeClient.CustomViewCallback {
        var hidden = false
        override fun onCustomViewHidden() { hidden = true }
    }

    @Test
    fun fullscreenVideoHidesTheBarsOneAtATimeAndBackEndsIt() {
        val a = launch()
        val tab = a.newTab("https://example.com/")
        val bar = a.screen.all<ProgressBar>().single().parent as View
        val video = View(a)
        val first = Callback()
        // Showing a custom view hides the bar, attaches the video view and lets the screen follow
        // any orientation.
        tab.chrome.onShowCustomView(video, first)
        assertEquals(View.GONE, bar.visibility)
        assertNotNull(video.parent)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_USER, a.requestedOrientation)

        val second = Callback()
        // A second request while one is showing is turned down at once through its own callback,
        // and the first stays.
        tab.chrome.onShowCustomView(View(a), second)
        assertTrue(second.hidden)
        assertFalse(first.hidden)

        a.onBackPressedDispatcher.onBackPressed()
        assertTrue(first.hidden)   // the page is told, and answers:
        // The page's onHideCustomView is what removes the video and restores the bar and the
        // orientation.
        tab.chrome.onHideCustomView()
        assertNull(video.parent)
        assertEquals(View.VISIBLE, bar.visibility)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, a.requestedOrientation)
    }
}
