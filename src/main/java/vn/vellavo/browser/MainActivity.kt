/*
 * The single activity of a tabbed browser. It builds its whole interface in code: a
 * swipe-to-refresh content frame sits under a bottom bar that holds back and forward buttons, an
 * address pill, a tab counter and a menu. Of the Tab objects it keeps, one at a time has its
 * WebView attached to the content frame. Tabs report back through the TabHost callbacks (page
 * changes, blocked navigations, scrolling, fullscreen, zapped elements), and those callbacks
 * update the bar and a Banner overlay. The http(s) tab URLs and the selected index are written to
 * private preferences on each tab change and on pause, and read back in onCreate. Per-host
 * selectors picked in zap mode live in the same preferences as JSON.
 */
package vn.vellavo.browser

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewDatabase
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.min

/**
 * Serves as the TabHost of every Tab it creates, passing itself to each Tab as both context and
 * host.
 */
class MainActivity : AppCompatActivity(), TabHost {

    /**
     * Created on first use, which is normally the check in onResume.
     */
    private val updater by lazy { Updater(this) }

    /**
     * One private preferences file holds the ad-block switch, the saved session under "tabs" and
     * "current", and the zapped selectors under "zapped".
     */
    private val prefs by lazy { getSharedPreferences("browser", MODE_PRIVATE) }

    private lateinit var root: FrameLayout
    private lateinit var content: FrameLayout
    private lateinit var welcome: View
    private lateinit var bar: LinearLayout
    private lateinit var address: EditText
    private lateinit var siteBox: LinearLayout
    private lateinit var siteIcon: ImageView
    private lateinit var siteName: TextView
    private lateinit var progress: ProgressBar
    private lateinit var tabsCount: TextView
    private lateinit var back: ImageButton
    private lateinit var forward: ImageButton
    private lateinit var pillView: FrameLayout
    private lateinit var cancel: TextView
    private lateinit var menu: ImageButton
    private lateinit var refresh: SwipeRefreshLayout
    private lateinit var banner: Banner
    /**
     * Set in onCreate before any tab is built, and exposed through TabHost.
     */
    override lateinit var blocker: Blocker

    /**
     * Kept in creation order, which is also the saved session order; current is null while the
     * welcome screen shows.
     */
    private val tabs = mutableListOf<Tab>()
    private var current: Tab? = null
    /**
     * Non-null only while the tab grid overlay is attached to root; both back handling and the tab
     * counter test it.
     */
    private var grid: TabGrid? = null
    /**
     * Set while a page shows a custom fullscreen view; a second request arriving while one is set
     * is refused at once.
     */
    private var fullscreenView: View? = null
    private var fullscreenCallback: WebChromeClient.CustomViewCallback? = null

    /** Thanh địa chỉ và nút của nó đang ẩn đi vì cuộn xuống. */
    private var barHidden = false
    /**
     * The larger of the system-bar and keyboard bottom insets, set by the insets listener;
     * layoutBar uses it as the bottom margin while the bar is hidden.
     */
    private var bottomInset = 0

    /**
     * Read from preferences on every access, defaulting to true, so the setting survives restarts.
     */
    override var blockAds: Boolean
        get() = prefs.getBoolean("blockAds", true)
        set(v) = prefs.edit().putBoolean("blockAds", v).apply()

    /**
     * Follows the system night mode at the moment of each read; views take their colors when they
     * are built and do not recolor later.
     */
    private val dark: Boolean get() = (resources.configuration.uiMode and
        Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
    private val fg get() = if (dark) Color.WHITE else Color.parseColor("#202124")
    private val bg get() = if (dark) Color.parseColor("#202124") else Color.WHITE
    private val pill get() = if (dark) Color.parseColor("#3C4043") else Color.parseColor("#F1F3F4")
    private val accent = Color.parseColor("#1A73E8")
    /**
     * Built once and reused for every editing session, with the pill color of the mode at its
     * first use.
     */
    private val pillBackground by lazy {
        GradientDrawable().apply {
            cornerRadius = dp(12).toFloat()
            setColor(pill)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Tự xử lý insets để nội dung vẽ xuống dưới thanh hệ thống.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // Lists and the blocker are set up before buildUi and restoreTabs, so both exist before
        // any Tab is created.
        Lists.init(this)
        blocker = Blocker(this)
        // On each list update the blocker reloads first, and only then does every open tab
        // reinstall its scripts.
        Lists.onUpdate = {
            blocker.reload()
            // Cài lại script cho các tab đang mở.
            tabs.forEach { it.installScripts() }
        }

        // The UI has to exist before restoreTabs, because newTab and select add WebViews to
        // content and touch the lateinit bar views.
        buildUi()
        restoreTabs()
        // A link from the launching intent opens as an extra tab after the saved ones are
        // restored. On a recreation it was saved among them already.
        if (savedInstanceState == null) intent?.data?.let { newTab(it.toString()) }

        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                // Checks run in priority order: fullscreen, open grid, address editing, WebView
                // history. Only then is the task sent to the background, without finishing the
                // activity, so the open tabs stay alive.
                override fun handleOnBackPressed() {
                    when {
                        // Đang xem toàn màn hình: báo trang thoát, không có callback thì tự thoát.
                        fullscreenView != null -> fullscreenCallback?.onCustomViewHidden() ?: exitFullscreen()
                        grid != null -> closeGrid()
                        address.hasFocus() -> address.clearFocus()
                        current?.webView?.canGoBack() == true -> current?.webView?.goBack()
                        else -> moveTaskToBack(true)
                    }
                }
            }
        )
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Each link delivered to the running activity opens in a new selected tab, and the current
        // tab is left untouched.
        intent.data?.let { newTab(it.toString()) }
    }

    override fun onResume() {
        super.onResume()
        // Runs an update check and a background list refresh every time the activity comes to the
        // front.
        updater.check()
        Lists.refreshInBackground()
    }

    override fun onPause() {
        super.onPause()
        // Saving here keeps the session even if the process is later killed while in the
        // background.
        saveTabs()
    }

    /**
     * Converts density-independent pixels to whole pixels, truncating the result; for example, 44
     * dp at density 2.5 gives 110 px.
     */
    private fun dp(v: Int) =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics).toInt()

    /**
     * Builds a 44 dp square button with no background, tinted in the foreground color, that runs
     * the action on each click.
     */
    private fun iconButton(icon: Int, label: String, action: () -> Unit) =
        ImageButton(this).apply {
            setImageResource(icon)
            setColorFilter(fg)
            background = null
            contentDescription = label
            setOnClickListener { action() }
            layoutParams = LinearLayout.LayoutParams(dp(44), dp(44))
        }

    private fun buildUi() {
        // Children are added to root in this order: the refresh layout wrapping the content frame,
        // the bottom bar, then the banner. The grid and fullscreen views are added on top later.
        root = FrameLayout(this).apply { setBackgroundColor(bg) }

        content = FrameLayout(this)
        refresh = SwipeRefreshLayout(this).apply {
            addView(content)
            setColorSchemeColors(accent)
            // Pull-to-refresh reloads the current WebView; updateChrome stops the spinner once
            // progress reaches 100.
            setOnRefreshListener { current?.webView?.reload() }
            // Chỉ kéo làm mới khi đang ở đầu trang.
            setOnChildScrollUpCallback { _, _ -> (current?.webView?.scrollY ?: 0) > 0 }
        }
        // In these layout params -1 means MATCH_PARENT and -2 means WRAP_CONTENT.
        root.addView(refresh, FrameLayout.LayoutParams(-1, -1))

        welcome = buildWelcome()
        // The welcome view is the first child of content; tab WebViews are added over it, and it
        // is hidden while a tab is selected.
        content.addView(welcome, FrameLayout.LayoutParams(-1, -1))

        // Both buttons act on whichever tab is current at click time; updateChrome disables and
        // dims them when there is no history in that direction.
        back = iconButton(R.drawable.ic_back, "Quay lại") { current?.webView?.goBack() }
        forward = iconButton(R.drawable.ic_forward, "Tiến tới") { current?.webView?.goForward() }

        siteIcon = ImageView(this).apply {
            layoutParams = LinearLayout.LayoutParams(dp(18), dp(18)).apply { marginEnd = dp(6) }
        }
        siteName = TextView(this).apply {
            setTextColor(fg)
            textSize = 15f
            typeface = Typeface.DEFAULT_BOLD
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        }
        // Chế độ hiển thị là một dòng: icon + tên miền, căn giữa.
        // Chạm là mở ô nhập để gõ địa chỉ mới, giữ lâu là mở menu trang.
        siteBox = LinearLayout(this).apply {
            gravity = Gravity.CENTER
            addView(siteIcon)
            addView(siteName)
            setOnClickListener { beginEditing() }
            setOnLongClickListener { pageActions(); true }
        }

        // Ô nhập chỉ hiện khi đang gõ địa chỉ, lúc đó hai chế độ đổi chỗ nhau.
        address = EditText(this).apply {
            setTextColor(fg)
            textSize = 15f
            background = null
            setSingleLine()
            hint = "Tìm kiếm hoặc nhập địa chỉ"
            imeOptions = EditorInfo.IME_ACTION_GO
            inputType = InputType.TYPE_TEXT_VARIATION_URI
            setSelectAllOnFocus(true)
            visibility = View.GONE
            // Accepts either the Go action or a hardware Enter key. Input that urlFrom turns into
            // null (blank text) only drops focus.
            setOnEditorActionListener { _, action, event ->
                if (action == EditorInfo.IME_ACTION_GO ||
                    (event?.keyCode == KeyEvent.KEYCODE_ENTER)
                ) {
                    // With no tab selected the URL opens in a new tab; otherwise it replaces the
                    // current page.
                    urlFrom(text.toString())?.let { url -> current?.open(url) ?: newTab(url) }
                    // Clearing focus fires the focus listener below, which leaves editing mode and
                    // hides the keyboard.
                    clearFocus()
                    true
                } else false
            }
            // Every loss of focus, whether from Cancel, Back or a submit, ends editing mode.
            setOnFocusChangeListener { _, focused -> if (!focused) setEditing(false) }
        }
        // siteBox and address are stacked in one frame, and setEditing decides which of them
        // shows; the weight of 1 gives the pill all the spare width in the row.
        pillView = FrameLayout(this).apply {
            addView(siteBox, FrameLayout.LayoutParams(-1, -1))
            addView(
                address,
                FrameLayout.LayoutParams(-1, -1).apply {
                    marginStart = dp(12)
                    marginEnd = dp(8)
                }
            )
            layoutParams = LinearLayout.LayoutParams(0, dp(40), 1f).apply {
                marginStart = dp(4)
                marginEnd = dp(4)
            }
        }

        // A 24 dp outlined box showing the tab count. A tap toggles the grid, and a long press
        // opens a new tab on HOME.
        tabsCount = TextView(this).apply {
            setTextColor(fg)
            textSize = 12f
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            background = GradientDrawable().apply {
                cornerRadius = dp(5).toFloat()
                setStroke(dp(2), fg)
            }
            contentDescription = "Danh sách tab"
            layoutParams = LinearLayout.LayoutParams(dp(24), dp(24)).apply {
                marginStart = dp(10)
                marginEnd = dp(10)
            }
            setOnClickListener { if (grid == null) openGrid() else closeGrid() }
            setOnLongClickListener { newTab(); true }
        }
        menu = iconButton(R.drawable.ic_more, "Cài đặt") { showSettings() }
        // Chỉ hiện khi đang gõ địa chỉ.
        cancel = TextView(this).apply {
            text = "Huỷ"
            setTextColor(accent)
            textSize = 16f
            visibility = View.GONE
            setPadding(dp(12), dp(8), dp(12), dp(8))
            setOnClickListener { address.clearFocus() }
        }

        // A 0–100 horizontal bar drawn as a 3 dp line above the button row.
        progress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100
            progressTintList = ColorStateList.valueOf(accent)
        }

        // Trình tự cố định: Back, Tiến tới, tên miền, số tab, menu, Huỷ.
        val row = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(4), dp(4), dp(4), dp(4))
            listOf<View>(back, forward, pillView, tabsCount, menu, cancel).forEach { addView(it) }
        }

        // The bar stacks the progress line over the button row; the insets listener pads its
        // bottom so the buttons sit above the navigation bar or keyboard.
        bar = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(bg)
            elevation = dp(8).toFloat()
            addView(progress, LinearLayout.LayoutParams(-1, dp(3)))
            addView(row)
        }
        root.addView(bar, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))

        // The callback receives a blocked link that the user chose to open, together with whether
        // a new tab was requested.
        banner = Banner(this, dark) { url, newTab -> openBlocked(url, newTab) }
        root.addView(
            banner,
            FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM).apply {
                leftMargin = dp(10)
                rightMargin = dp(10)
            }
        )

        // Chừa chỗ cho thanh hệ thống và bàn phím.
        ViewCompat.setOnApplyWindowInsetsListener(root) { _, insets ->
            val system = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val ime = insets.getInsets(WindowInsetsCompat.Type.ime())
            // A 48 px navigation bar together with an open keyboard whose inset is 900 px gives
            // 900, so the bar rides above the keyboard.
            bottomInset = maxOf(system.bottom, ime.bottom)
            // The top padding keeps pages below the status bar; the bottom edge is handled by the
            // margins set in layoutBar.
            refresh.setPadding(0, system.top, 0, 0)
            bar.setPadding(0, 0, 0, bottomInset)
            layoutBar()
            insets
        }

        setContentView(root)
    }

    /**
     * Thanh dưới trượt khuất khi ẩn và trượt về khi hiện. [refresh] và [banner]
     * dời mép dưới theo thanh.
     */
    private fun layoutBar() {
        // Posting waits for layout, so bar.height already includes the new bottom padding. When
        // hidden, the bar slides down by its full height, and the refresh and banner bottom
        // margins drop to bottomInset. For example, a 120 px bar with a 48 px inset gives margins
        // of 120 when shown and 48 when hidden, with the banner 10 dp higher in each case.
        bar.post {
            val shown = bar.height.toFloat()
            bar.animate()
                .translationY(if (barHidden) shown else 0f)
                .setDuration(200)
                .start()
            (refresh.layoutParams as FrameLayout.LayoutParams).apply {
                bottomMargin = if (barHidden) bottomInset else shown.toInt()
                refresh.requestLayout()
            }
            (banner.layoutParams as FrameLayout.LayoutParams).apply {
                bottomMargin = (if (barHidden) bottomInset else shown.toInt()) + dp(10)
                banner.requestLayout()
            }
        }
    }

    /**
     * Returns early when the state is unchanged, so a steady stream of scroll events does not
     * restart the animation.
     */
    private fun setBarHidden(hidden: Boolean) {
        // Đang gõ địa chỉ thì giữ thanh lại, không thì ô nhập biến mất giữa lúc gõ.
        if (hidden == barHidden || (hidden && address.hasFocus())) return
        barHidden = hidden
        layoutBar()
    }

    /** Chế độ gõ địa chỉ, dạng ô nhập bo tròn. */
    private fun beginEditing() {
        // Prefills the current URL, or empty text with no tab. Selecting it all lets typing
        // replace it, and the keyboard is requested explicitly.
        address.setText(current?.url ?: "")
        setEditing(true)
        address.requestFocus()
        address.selectAll()
        getSystemService(InputMethodManager::class.java)
            .showSoftInput(address, 0)
    }

    private fun setEditing(on: Boolean) {
        // Called with true only from beginEditing, and with false from the focus listener.
        pillView.background = if (on) pillBackground else null
        address.visibility = if (on) View.VISIBLE else View.GONE
        // Tên miền vẫn chiếm chỗ khi ẩn, chỉ vô hình, để ô bo tròn không co lại.
        siteBox.visibility = if (on) View.INVISIBLE else View.VISIBLE
        // Khi gõ, các nút bên hông dồn chỗ cho ô nhập và nút Huỷ.
        listOf(back, forward, tabsCount, menu).forEach { it.visibility = if (on) View.GONE else View.VISIBLE }
        cancel.visibility = if (on) View.VISIBLE else View.GONE
        // The keyboard is hidden only when leaving editing mode; when entering, beginEditing shows
        // it.
        if (!on) {
            getSystemService(InputMethodManager::class.java)
                .hideSoftInputFromWindow(address.windowToken, 0)
        }
    }

    /**
     * Brings the bar in line with the current tab: button states, tab count, progress and site
     * label. With no tab, progress counts as 100, so the bar stays hidden and any refresh spinner
     * stops.
     */
    private fun updateChrome() {
        val t = current
        val wv = t?.webView
        back.isEnabled = wv?.canGoBack() == true
        back.alpha = if (back.isEnabled) 1f else 0.35f
        forward.isEnabled = wv?.canGoForward() == true
        forward.alpha = if (forward.isEnabled) 1f else 0.35f

        // More than 99 tabs shows ":)" so the text fits the 24 dp box; 100 tabs is the first count
        // to do so.
        tabsCount.text = if (tabs.size > 99) ":)" else tabs.size.toString()

        val p = t?.progress ?: 100
        // Shown only for values 1 to 99, so both 0 and 100 hide it; INVISIBLE keeps its 3 dp of
        // height, so the row never shifts.
        progress.visibility = if (p in 1..99) View.VISIBLE else View.INVISIBLE
        progress.progress = p
        if (refresh.isRefreshing && p >= 100) refresh.isRefreshing = false

        val u = t?.url?.let { Uri.parse(it) }
        if (u?.host != null && u.scheme?.startsWith("http") == true) {
            siteName.text = u.host!!.removePrefix("www.")
            siteName.setTextColor(fg)
            // A favicon is drawn untinted; without one, a globe tinted in the foreground color is
            // shown.
            t?.favicon?.let {
                siteIcon.setImageBitmap(it)
                siteIcon.clearColorFilter()
            } ?: run {
                siteIcon.setImageResource(R.drawable.ic_globe)
                siteIcon.setColorFilter(fg)
            }
        } else {
            siteName.text = "Tìm kiếm hoặc nhập địa chỉ"
            siteName.setTextColor(Color.GRAY)
            siteIcon.setImageResource(R.drawable.ic_search)
            siteIcon.setColorFilter(Color.GRAY)
        }
    }

    // ---------- Tab ----------

    fun newTab(url: String? = null, select: Boolean = true): Tab {
        // Every tab gets a long-press listener for links, and a null URL opens HOME. With select
        // false only the bar is refreshed, for the new count. The session is saved each time.
        val tab = Tab(this, this)
        // linkMenu returns false for anything but a link, leaving the long press to the WebView
        // itself.
        tab.webView.setOnLongClickListener { linkMenu(tab) }
        tabs.add(tab)
        tab.open(url ?: HOME)
        if (select) select(tab) else updateChrome()
        saveTabs()
        return tab
    }

    fun select(tab: Tab) {
        // The outgoing tab gets captureSnapshot before its WebView is detached, so only one
        // WebView is attached to content at a time.
        current?.let {
            it.captureSnapshot()
            content.removeView(it.webView)
        }
        current = tab
        welcome.visibility = View.GONE
        content.addView(tab.webView, FrameLayout.LayoutParams(-1, -1))
        // The banner only ever shows for the current tab's blocked navigations, so it is hidden on
        // every switch, and the bar is shown again.
        banner.hide()
        setBarHidden(false)
        updateChrome()
        saveTabs()
    }

    fun close(tab: Tab) {
        // A tab not in the list is ignored. Its WebView is removed from the view tree before the
        // tab is destroyed.
        val index = tabs.indexOf(tab)
        if (index < 0) return
        tabs.removeAt(index)
        content.removeView(tab.webView)
        tab.destroy()
        if (tab == current) {
            current = null
            if (tabs.isEmpty()) showWelcome() else {
                // The next selection is the tab that moved into the closed index, or the new last
                // tab. Closing index 0 of 3 selects the old second tab; closing index 2 of 3
                // selects new index 1.
                select(tabs[min(index, tabs.size - 1)])
            }
        }
        updateChrome()
        saveTabs()
    }

    /**
     * Returns the same mutable list typed as List, so later newTab and close calls are visible
     * through it.
     */
    val allTabs: List<Tab> get() = tabs
    val currentTab: Tab? get() = current

    private fun openGrid() {
        // The grid stops at the visible part of the bar: height minus translation. A shown 120 px
        // bar gives a margin of 120, and a hidden one gives 0. Insets are then requested for the
        // grid.
        current?.captureSnapshot()
        val g = TabGrid(this, dark)
        grid = g
        root.addView(
            g,
            FrameLayout.LayoutParams(-1, -1).apply {
                bottomMargin = bar.height - bar.translationY.toInt()
            }
        )
        ViewCompat.requestApplyInsets(g)
    }

    private fun showWelcome() {
        // Both callers have already removed the WebView of any closed tab, so only the state and
        // the bar need resetting.
        current = null
        welcome.visibility = View.VISIBLE
        setBarHidden(false)
        updateChrome()
        saveTabs()
    }

    /** Màn chào, hiện khi không còn tab nào. */
    private fun buildWelcome(): View = LinearLayout(this).apply {
        // Starts hidden, and showWelcome reveals it. Its button opens a HOME tab, and the red text
        // asks before clearing all browsing data.
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        setPadding(dp(32), dp(32), dp(32), dp(32))
        setBackgroundColor(bg)
        visibility = View.GONE

        addView(
            ImageView(context).apply {
                setImageResource(R.mipmap.ic_launcher)
                // Clipping to the rounded background's outline gives the launcher icon rounded
                // corners.
                clipToOutline = true
                background = GradientDrawable().apply { cornerRadius = dp(18).toFloat() }
            },
            LinearLayout.LayoutParams(dp(80), dp(80)).apply { bottomMargin = dp(16) }
        )
        addView(
            TextView(context).apply {
                text = "Vellavo Browser"
                textSize = 24f
                typeface = Typeface.DEFAULT_BOLD
                setTextColor(fg)
                gravity = Gravity.CENTER
            }
        )
        addView(
            TextView(context).apply {
                text = "Trình duyệt chặn quảng cáo, gọn và yên tĩnh."
                textSize = 15f
                setTextColor(Color.GRAY)
                gravity = Gravity.CENTER
                setPadding(0, dp(6), 0, dp(20))
            }
        )
        listOf(
            "🛡  Chặn quảng cáo và popup che màn hình",
            "🚫  Trang không tự chuyển hướng, không tự mở tab",
            "📺  Không cast lên TV, không cửa sổ nổi"
        ).forEach { point ->
            addView(
                TextView(context).apply {
                    text = point
                    textSize = 15f
                    setTextColor(fg)
                    setPadding(0, dp(4), 0, dp(4))
                }
            )
        }
        addView(
            TextView(context).apply {
                text = "Mở tab mới"
                textSize = 16f
                typeface = Typeface.DEFAULT_BOLD
                setTextColor(Color.WHITE)
                gravity = Gravity.CENTER
                background = GradientDrawable().apply {
                    cornerRadius = dp(24).toFloat()
                    setColor(accent)
                }
                setPadding(dp(28), dp(14), dp(28), dp(14))
                setOnClickListener { newTab() }
            },
            LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(28) }
        )
        addView(
            TextView(context).apply {
                text = "Xoá sạch dữ liệu"
                textSize = 15f
                setTextColor(Color.parseColor("#D93025"))
                gravity = Gravity.CENTER
                setPadding(dp(20), dp(12), dp(20), dp(12))
                setOnClickListener { clearData() }
            },
            LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(8) }
        )
    }

    fun closeGrid() {
        // With no grid open this only resets the field.
        grid?.let { root.removeView(it) }
        grid = null
    }

    // ---------- Lưu phiên ----------

    private fun saveTabs() {
        // Only tabs whose URL starts with "http" are stored, and the current index counts within
        // that filtered list, falling to 0 when current is null or unsaved. For example, tabs
        // [https a, about:blank, https b] with b current store [a, b] and index 1.
        val array = JSONArray()
        val saved = tabs.filter { it.url?.startsWith("http") == true }
        saved.forEach { array.put(it.url) }
        prefs.edit()
            .putString("tabs", array.toString())
            .putInt("current", saved.indexOf(current).coerceAtLeast(0))
            .apply()
    }

    private fun restoreTabs() {
        // Unreadable or empty JSON falls back to the welcome screen. Each saved URL is opened
        // unselected, and only the last step selects one.
        val array = runCatching { JSONArray(prefs.getString("tabs", "[]")) }.getOrNull()
        if (array == null || array.length() == 0) {
            showWelcome()
            return
        }
        // Read before newTab's saveTabs writes over it.
        val saved = prefs.getInt("current", 0)
        for (i in 0 until array.length()) {
            newTab(array.getString(i), select = false)
        }
        // The saved index is clamped to the restored tabs; a stored 5 with 3 tabs selects index 2.
        select(tabs[saved.coerceIn(0, tabs.size - 1)])
    }

    // ---------- URL ----------

    private fun urlFrom(text: String): String? {
        val t = text.trim()
        if (t.isEmpty()) return null
        if (t.startsWith("http://") || t.startsWith("https://")) return t
        if (!t.contains(' ') && t.contains('.')) return "https://$t"
        return "https://www.google.com/search?q=" + Uri.encode(t)
    }

    // ---------- Link bị chặn ----------

    private fun openBlocked(url: Uri, newTab: Boolean) {
        // The scheme is compared in lowercase. Web links open in a new tab or in the current one,
        // as requested. Other schemes go to an outside app through ACTION_VIEW, and a toast
        // appears when startActivity throws.
        when (url.scheme?.lowercase()) {
            "http", "https" -> if (newTab) newTab(url.toString())
                else current?.open(url.toString())
            else -> runCatching { startActivity(Intent(Intent.ACTION_VIEW, url)) }
                .onFailure { toast("Không có ứng dụng để mở") }
        }
    }

    // ---------- Menu giữ lâu ----------

    private fun linkMenu(tab: Tab): Boolean {
        // A plain link carries its URL in hit.extra. An image link needs requestFocusNodeHref,
        // which later delivers a message whose bundle holds "url" to the main-looper handler; a
        // missing or empty value shows no menu. Returning true consumes the long press.
        val hit = tab.webView.hitTestResult
        val handler = Handler(Looper.getMainLooper()) { msg ->
            msg.data.getString("url")?.takeIf { it.isNotEmpty() }?.let { showLinkMenu(it) }
            true
        }
        when (hit.type) {
            WebView.HitTestResult.SRC_ANCHOR_TYPE -> hit.extra?.let(::showLinkMenu)
            WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE -> tab.webView.requestFocusNodeHref(handler.obtainMessage())
            else -> return false
        }
        return true
    }

    private fun showLinkMenu(link: String) {
        // Item indexes map as follows: 0 opens in the current tab, 1 opens in a background tab
        // with a banner note, and 2 copies the link.
        AlertDialog.Builder(this)
            .setTitle(link)
            .setItems(arrayOf("Mở", "Mở trong tab mới", "Sao chép liên kết")) { _, which ->
                when (which) {
                    0 -> current?.open(link)
                    1 -> {
                        newTab(link, select = false)
                        banner.info("Đã mở trong tab mới")
                    }
                    2 -> copy(link)
                }
            }
            .show()
    }

    private fun copy(text: String) {
        // Replaces the clipboard's primary clip with the text and confirms with a toast.
        getSystemService(ClipboardManager::class.java)
            .setPrimaryClip(ClipData.newPlainText("url", text))
        toast("Đã sao chép")
    }

    private fun share() {
        // Does nothing without a current URL; otherwise it offers the URL as plain text through
        // the system chooser.
        val url = current?.url ?: return
        startActivity(
            Intent.createChooser(
                Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url),
                null
            )
        )
    }

    private fun pageActions() {
        // Reached by long-pressing the site label; index 0 copies the page URL and anything else
        // shares it.
        AlertDialog.Builder(this)
            .setItems(arrayOf("Sao chép liên kết", "Chia sẻ")) { _, which ->
                if (which == 0) current?.url?.let(::copy) else share()
            }
            .show()
    }

    // ---------- Cài đặt ----------

    private fun showSettings() {
        // The dialog is rebuilt on each opening. The current page's host becomes the title and
        // enables the page rows; without a host those rows are gray and ignore taps, while
        // clearing data and checking for updates stay active.
        val host = current?.pageHost

        val body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(8), dp(8), dp(8), dp(8))
        }

        // Declared before the rows because their click handlers dismiss it, but it is only
        // assigned after they are built; taps can only arrive once it is shown.
        lateinit var dialog: AlertDialog
        fun row(title: String, subtitle: String?, color: Int, enabled: Boolean, action: () -> Unit) {
            body.addView(
                LinearLayout(this).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(dp(16), dp(12), dp(16), dp(12))
                    addView(
                        TextView(context).apply {
                            text = title
                            textSize = 16f
                            setTextColor(if (enabled) color else Color.GRAY)
                        }
                    )
                    subtitle?.let {
                        addView(
                            TextView(context).apply {
                                text = it
                                textSize = 13f
                                setTextColor(Color.GRAY)
                            }
                        )
                    }
                    if (enabled) {
                        setOnClickListener {
                            // Each row closes the dialog before running its action, so actions
                            // that open their own dialog or banner do so with the settings closed.
                            dialog.dismiss()
                            action()
                        }
                    }
                }
            )
        }

        // Công tắc chặn quảng cáo ở trên cùng.
        body.addView(
            LinearLayout(this).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(16), dp(8), dp(16), dp(4))
                addView(
                    TextView(context).apply {
                        text = "Chặn quảng cáo & popup"
                        textSize = 16f
                        setTextColor(fg)
                        layoutParams = LinearLayout.LayoutParams(0,-2, 1f)
                    }
                )
                addView(SwitchCompat(context).apply {
                    isChecked = blockAds
                    // Takes effect at once, without waiting for the Done button.
                    setOnCheckedChangeListener { _, on -> applyBlockAds(on) }
                })
            }
        )
        body.addView(
            TextView(this).apply {
                text = "Luôn bật: chặn trang tự chuyển hướng, tự mở tab hoặc cửa sổ mới."
                textSize = 12f
                setTextColor(Color.GRAY)
                setPadding(dp(16), 0, dp(16), dp(8))
            }
        )

        val enabled = host != null
        row("Gỡ phần tử trên trang", "Chạm vào thứ muốn ẩn", fg, enabled) { startZap() }
        row("Hiện lại phần tử đã gỡ", null, fg, enabled) { clearZapped() }
        row("Chia sẻ", null, fg, enabled) { share() }
        row("Sao chép liên kết", null, fg, enabled) { current?.url?.let(::copy) }
        row("Xoá cookie & dữ liệu duyệt web", null, Color.parseColor("#D93025"), true) { clearData() }
        row("Kiểm tra cập nhật", null, fg, true) {
            banner.info("Đang kiểm tra bản mới…")
            updater.check(force = true)
        }

        val version = packageManager.getPackageInfo(packageName, 0)
        body.addView(
            TextView(this).apply {
                text = "Vellavo Browser ${version.versionName} (${version.longVersionCode})"
                textSize = 12f
                setTextColor(Color.GRAY)
                setPadding(dp(16), dp(8), dp(16), dp(4))
            }
        )

        dialog = AlertDialog.Builder(this)
            .setTitle(host ?: "Cài đặt")
            .setView(body)
            .setPositiveButton("Xong", null)
            .create()
        dialog.show()
    }

    private fun applyBlockAds(on: Boolean) {
        // Stores the choice first, then reinstalls scripts and reloads every tab, in the
        // background ones as well.
        blockAds = on
        // Nạp lại các tab đang mở để script mới có hiệu lực ngay.
        tabs.forEach { it.installScripts(); it.webView.reload() }
    }

    private fun clearData() {
        // Runs only after confirmation. Cookies are removed and then flushed to storage, web
        // storage and saved HTTP auth credentials are cleared, the cache is cleared, and then each
        // tab drops its history and reloads.
        AlertDialog.Builder(this)
            .setTitle("Xoá sạch dữ liệu duyệt web?")
            .setMessage("Cookie, đăng nhập, bộ nhớ đệm và dữ liệu lưu của mọi trang sẽ bị xoá.")
            .setPositiveButton("Xoá sạch") { _, _ ->
                CookieManager.getInstance().removeAllCookies(null)
                CookieManager.getInstance().flush()
                WebStorage.getInstance().deleteAllData()
                WebViewDatabase.getInstance(this).clearHttpAuthUsernamePassword()
                // WebView cache is shared by the whole app, so clearing it through any one WebView
                // is enough. A throwaway WebView is used, and destroyed, when no tab is open.
                val wv = tabs.firstOrNull()?.webView ?: WebView(this)
                wv.clearCache(true)
                if (tabs.isEmpty()) wv.destroy()
                tabs.forEach { it.webView.clearHistory(); it.webView.reload() }
                banner.info("Đã xoá sạch dữ liệu")
            }
            .setNegativeButton("Huỷ", null)
            .show()
    }

    // ---------- Chế độ chọn phần tử ----------

    override fun zappedSelectors(host: String): List<String> {
        // "zapped" is a JSON object that maps each host to an array of selectors; unreadable JSON
        // counts as empty, and an unknown host gives an empty list.
        val root = runCatching { JSONObject(prefs.getString("zapped", "{}")) }.getOrNull() ?: JSONObject()
        val forHost = root.optJSONArray(host) ?: return emptyList()
        return (0 until forHost.length()).map { forHost.getString(it) }
    }

    private fun startZap() {
        // The script is evaluated only when the page defines that function; the hint stays on
        // screen for 4 seconds.
        current?.webView?.evaluateJavascript("window.__fbZap && window.__fbZap()", null)
        banner.info("Chạm vào phần tử muốn gỡ", durationMs = 4000)
    }

    private fun clearZapped() {
        // Without a current host nothing happens. Otherwise the host's entry is removed and the
        // page reloads, so the hidden elements come back.
        val host = current?.pageHost ?: return
        val root = runCatching { JSONObject(prefs.getString("zapped", "{}")) }.getOrNull() ?: JSONObject()
        root.remove(host)
        prefs.edit().putString("zapped", root.toString()).apply()
        current?.webView?.reload()
    }

    // ---------- TabHost ----------

    override fun tabZapped(tab: Tab, host: String, selector: String) {
        // An empty selector is ignored. Otherwise the selector is appended to the host's array,
        // which is created on first use, and the whole object is written back.
        if (selector.isEmpty()) return
        val root = runCatching { JSONObject(prefs.getString("zapped", "{}")) }.getOrNull() ?: JSONObject()
        val forHost = root.optJSONArray(host) ?: JSONArray().also { root.put(host, it) }
        forHost.put(selector)
        prefs.edit().putString("zapped", root.toString()).apply()
        banner.info("Đã gỡ, sẽ ẩn mỗi lần vào $host")
    }

    override fun tabChanged(tab: Tab) {
        // Only the current tab refreshes the bar, but any change refreshes an open grid.
        if (tab == current) updateChrome()
        grid?.refresh()
    }

    override fun tabBlocked(tab: Tab, url: Uri, message: String, offerNewTab: Boolean) {
        // A blocked navigation in a background tab shows nothing.
        if (tab == current) banner.show(message, url, offerNewTab)
    }

    override fun tabOpenInNewTab(tab: Tab, url: Uri) {
        // Opened in the background; the current tab stays selected.
        newTab(url.toString(), select = false)
    }

    override fun tabEnterFullscreen(tab: Tab, view: View, callback: WebChromeClient.CustomViewCallback) {
        // Only one fullscreen view is allowed, so a second one is dismissed through its own
        // callback.
        if (fullscreenView != null) {
            callback.onCustomViewHidden()
            return
        }
        fullscreenView = view
        fullscreenCallback = callback

        // Phủ đen cả màn.
        view.setBackgroundColor(Color.BLACK)
        // The 100 dp elevation lifts the view above the bar and the banner. System bars are hidden
        // and come back briefly on a swipe, and rotation follows the user's choice.
        view.elevation = dp(100).toFloat()
        root.addView(view, FrameLayout.LayoutParams(-1, -1))
        bar.visibility = View.GONE
        banner.hide()

        WindowInsetsControllerCompat(window, root).apply {
            hide(WindowInsetsCompat.Type.systemBars())
            systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_USER
    }

    override fun tabExitFullscreen(tab: Tab) {
        exitFullscreen()
    }

    private fun exitFullscreen() {
        // Reverses tabEnterFullscreen without calling the page's callback; the back handler calls
        // that callback first when one is held.
        fullscreenView?.let { root.removeView(it) }
        bar.visibility = View.VISIBLE
        fullscreenView = null
        fullscreenCallback = null
        WindowInsetsControllerCompat(window, root).show(WindowInsetsCompat.Type.systemBars())
        // UNSPECIFIED hands orientation back to the system default.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }

    override fun tabScrolled(tab: Tab, dy: Int, nearTop: Boolean) {
        // Background tabs are ignored. The 4 dp threshold at density 3 is 12 px: dy 20 hides the
        // bar, dy -20 shows it, and dy 5 leaves it as it is unless the page is near the top.
        if (tab != current) return
        val threshold = dp(4)
        when {
            // Gần đầu trang hoặc cuộn lên thì hiện, cuộn xuống thì ẩn.
            nearTop || dy < -threshold -> setBarHidden(false)
            dy > threshold -> setBarHidden(true)
        }
    }

    /**
     * Shows a short toast with the given text.
     */
    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

    companion object {
        // Trang mở khi tab mới không có địa chỉ.
        const val HOME = "https://www.google.com"
    }
}
