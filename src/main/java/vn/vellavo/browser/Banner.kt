/*
 * A small bar that shows a notice at the bottom of the screen and hides itself again. show()
 * reports a blocked URL and offers one or two open buttons, and info() shows a message with no
 * buttons. Both go through present(), which sets the text, makes the bar visible and restarts the
 * hideLater timer. The url field is shared by show(), info() and the button listeners. A tap reads
 * url, hides the bar and passes url to onOpen with that button's newTab flag. hide() cancels the
 * pending timer, so an old timer cannot end a later message early.
 */
package vn.vellavo.browser

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Thanh thông báo ở đáy màn hình: báo điều vừa bị chặn, kèm nút mở nó trong tab này hoặc tab mới,
 * hoặc chỉ một dòng tin. Tự ẩn sau một lúc, và khi bấm nút.
 */
class Banner(
    context: Context,
    dark: Boolean,
    private val onOpen: (Uri, Boolean) -> Unit,
) : LinearLayout(context) {

    private val message = TextView(context)
    /**
     * Both buttons are built while the properties are set up, before init runs. Their listeners
     * read url only when tapped, so url still being null at this point does no harm.
     */
    private val open = button("Mở", newTab = false)
    private val openNew = button("Mở tab mới", newTab = true)
    private var url: Uri? = null
    /**
     * One Runnable instance is reused, so removeCallbacks cancels exactly the auto-hide that is
     * pending.
     */
    private val hideLater = Runnable { hide() }

    init {
        gravity = Gravity.CENTER_VERTICAL
        visibility = GONE
        elevation = dp(12).toFloat()
        setPadding(dp(16), dp(4), dp(4), dp(4))
        // Màu ngược với nền trang để nổi lên trên.
        background = GradientDrawable().apply {
            cornerRadius = dp(12).toFloat()
            setColor(Color.parseColor(if (dark) "#E8EAED" else "#303134"))
        }
        message.setTextColor(if (dark) Color.parseColor("#202124") else Color.WHITE)
        message.textSize = 14f
        message.setPadding(0, dp(10), 0, dp(10))
        // A width of 0 with weight 1 gives the message all the space the buttons leave. -2 is
        // WRAP_CONTENT height.
        addView(message, LayoutParams(0, -2, 1f))
        listOf(open, openNew).forEach {
            it.setTextColor(Color.parseColor(if (dark) "#1A73E8" else "#8AB4F8"))
            addView(it)
        }
    }

    /**
     * Converts density-independent pixels to whole pixels, dropping any fraction. At a scale of 3,
     * dp(12) gives 36.
     */
    private fun dp(v: Int) =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics).toInt()

    private fun button(label: String, newTab: Boolean) = TextView(context).apply {
        text = label
        textSize = 14f
        typeface = Typeface.DEFAULT_BOLD
        setPadding(dp(12), dp(10), dp(12), dp(10))
        setOnClickListener {
            // Ignores the tap when no url is set, as is the case after info().
            val u = url ?: return@setOnClickListener
            hide()
            onOpen(u, newTab)
        }
    }

    /** Báo [url] vừa bị chặn, với nút mở nó ở tab này và, khi [offerNewTab], ở tab mới. */
    fun show(message: String, url: Uri, offerNewTab: Boolean) {
        this.url = url
        open.visibility = VISIBLE
        openNew.visibility = if (offerNewTab) VISIBLE else GONE
        // Blocked-URL notices stay for 6 seconds, against the 2.5-second default of info().
        present(message, 6000)
    }

    /** Một dòng tin, không có nút. */
    fun info(text: String, durationMs: Long = 2500) {
        // Clearing url means a later tap cannot open the link from an earlier notice.
        url = null
        open.visibility = GONE
        openNew.visibility = GONE
        present(text, durationMs)
    }

    fun hide() {
        removeCallbacks(hideLater)
        visibility = GONE
    }

    private fun present(text: String, durationMs: Long) {
        message.text = text
        visibility = VISIBLE
        // Cancelling first restarts the timer. A message shown while another is up therefore stays
        // for its own full duration.
        removeCallbacks(hideLater)
        postDelayed(hideLater, durationMs)
    }
}
