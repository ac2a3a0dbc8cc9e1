/*
 * Shows a full-screen tab switcher: a header with a close-all button, a tab count and a done
 * button, above a grid with one card per tab plus a trailing new-tab card. The adapter keeps no
 * copy of the tabs and reads activity.allTabs on every call, so any change to that list must be
 * followed by an adapter notification, either through refresh or as closeTab does. Cards and
 * buttons act through the activity's select, newTab, close and closeGrid, and a swipe on a tab
 * card closes that tab.
 */
package vn.vellavo.browser

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.abs

class TabGrid(private val activity: MainActivity, dark: Boolean) : LinearLayout(activity) {
    
    private val fg = if (dark) Color.WHITE else Color.parseColor("#202124")
    private val cardBg = if (dark) Color.parseColor("#303134") else Color.WHITE
    private val accent = Color.parseColor("#1A73E8")
    private val title = TextView(activity)
    private val list = RecyclerView(activity)
    private val adapter = Adapter()

    init {
        orientation = VERTICAL
        setBackgroundColor(Color.parseColor(if (dark) "#171717" else "#EFF1F3"))
        // Being clickable lets the overlay consume taps on empty areas, so they are not delivered
        // to views behind it.
        isClickable = true

        // header: [Đóng tất cả] ........ [n tab] ........ [Xong]
        val header = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(8), dp(8), dp(8), dp(8))
            addView(TextView(context).apply {
                text = "Đóng tất cả"; setTextColor(Color.parseColor("#D93025")); textSize = 15f
                setPadding(dp(12), dp(8), dp(12), dp(8))
                setOnClickListener {
                    // Iterates over a copy from toList, so closing tabs cannot disturb the loop
                    // over allTabs.
                    activity.allTabs.toList().forEach { activity.close(it) }
                    activity.closeGrid()
                }
            })
            title.setTextColor(fg); title.textSize = 17f; title.typeface = Typeface.DEFAULT_BOLD
            title.gravity = Gravity.CENTER
            // Zero width with weight 1 lets the count take all the space between the two buttons,
            // which keeps it centred.
            addView(title, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            addView(TextView(context).apply {
                text = "Xong"; setTextColor(accent); textSize = 15f; typeface = Typeface.DEFAULT_BOLD
                setPadding(dp(12), dp(8), dp(12), dp(8))
                setOnClickListener { activity.closeGrid() }
            })
        }
        addView(header, LayoutParams(-1, -2))

        // grid 2 cột; tablet (>600dp) 4 cột
        val cols = if (resources.configuration.screenWidthDp > 600) 4 else 2
        list.layoutManager = object : GridLayoutManager(activity, cols) {
            // chỉ cho cuộn khi nội dung vượt quá khung (tính cả thẻ tab mới ở cuối)
            override fun canScrollVertically(): Boolean {
                // Ceiling division that counts the extra new-tab card, so 3 tabs in 2 columns give
                // (3+1+1)/2 = 2 rows.
                val rows = (activity.allTabs.size + 1 + cols - 1) / cols
                // Mirrors the card height from onCreateViewHolder, plus 12dp for the 6dp top and
                // bottom margins. A 720px wide list with 2 columns gives 360*1.45 = 522px plus
                // dp(12).
                val cardH = (list.width / cols) * 1.45 + dp(12)
                // When this is false the list cannot scroll, and the swipe callback then also
                // allows vertical swipes.
                return rows * cardH > list.height
            }
        }
        list.adapter = adapter
        list.setPadding(dp(6), 0, dp(6), dp(6)); list.clipToPadding = false
        addView(list, LayoutParams(-1, 0, 1f))

        // vuốt = đóng tab
        ItemTouchHelper(object : ItemTouchHelper.Callback() {
            override fun getMovementFlags(rv: RecyclerView, vh: RecyclerView.ViewHolder): Int {
                // The new-tab card gets no movement flags, so it cannot be swiped away.
                if (vh.itemView !is TabCard) return 0
                // vuốt ngang luôn được; vuốt dọc chỉ khi danh sách không cuộn được
                val atEdge = !rv.canScrollVertically(1) && !rv.canScrollVertically(-1)
                return makeMovementFlags(0, (if (atEdge) ItemTouchHelper.UP or ItemTouchHelper.DOWN else 0) or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT)
            }
            // Reordering is off, and the drag flags above are always 0.
            override fun onMove(rv: RecyclerView, a: RecyclerView.ViewHolder, b: RecyclerView.ViewHolder) = false
            override fun onSwiped(vh: RecyclerView.ViewHolder, dir: Int) {
                (vh.itemView as TabCard).tab?.let { closeTab(it) }
            }
            override fun onChildDraw(c: Canvas, rv: RecyclerView, vh: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, active: Boolean) {
                // Uses whichever share of the card's width or height has been travelled, whichever
                // is larger. Moving 150px on a 300px wide card fades it to alpha 0.5, and moves
                // past the full size clamp it to 0.
                val frac = maxOf(abs(dX) / vh.itemView.width, abs(dY) / vh.itemView.height)
                vh.itemView.alpha = 1f - minOf(1f, frac)
                super.onChildDraw(c, rv, vh, dX, dY, actionState, active)
            }
            override fun clearView(rv: RecyclerView, vh: RecyclerView.ViewHolder) {
                // Holders are recycled, so a card faded by a cancelled swipe would otherwise stay
                // transparent when it is reused.
                super.clearView(rv, vh); vh.itemView.alpha = 1f
            }
        }).attachToRecyclerView(list)

        // chừa chỗ cho status bar
        ViewCompat.setOnApplyWindowInsetsListener(this) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Pads only the top by the system-bar inset and returns the insets unchanged.
            v.setPadding(0, bars.top, 0, 0)
            insets
        }

        refresh()
        activity.currentTab?.let { list.scrollToPosition(activity.allTabs.indexOf(it)) }
    }

    private fun dp(v: Int) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics).toInt()

    private fun closeTab(tab: Tab) {
        // The index has to be read before close, because the tab is looked up in allTabs only by
        // that value.
        val pos = activity.allTabs.indexOf(tab)
        activity.close(tab)
        // When the last tab is closed, the grid is dismissed instead of being updated.
        if (activity.allTabs.isEmpty()) { activity.closeGrid(); return }
        title.text = "${activity.allTabs.size} tab"
        if (pos >= 0) adapter.notifyItemRemoved(pos) else adapter.notifyDataSetChanged()
        // Rebinding every remaining card refreshes the active-tab stroke, since bind compares each
        // card against activity.currentTab.
        adapter.notifyItemRangeChanged(0, adapter.itemCount)   // cập nhật lại các thẻ còn lại
    }

    /**
     * Performs a full rebind plus a count update. Call it after allTabs changes outside this grid.
     */
    fun refresh() {
        title.text = "${activity.allTabs.size} tab"
        adapter.notifyDataSetChanged()
    }

    inner class Adapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = activity.allTabs.size + 1
        /**
         * Positions below the tab count are tab cards (type 0), and the single last position is
         * the new-tab card (type 1).
         */
        override fun getItemViewType(p: Int) = if (p < activity.allTabs.size) 0 else 1
        override fun onCreateViewHolder(parent: ViewGroup, vt: Int): RecyclerView.ViewHolder {
            // This must match the column rule in init. The height is taken from parent.width once,
            // when the card is created, and then stays fixed for the life of the holder.
            val cols = if (resources.configuration.screenWidthDp > 600) 4 else 2
            val h = (parent.width / cols * 1.45).toInt()
            val v: View = if (vt == 0) TabCard(h) else NewCard(h)
            return object : RecyclerView.ViewHolder(v) {}
        }
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, pos: Int) {
            val cardView = holder.itemView
            // The new-tab card has nothing to bind.
            if (cardView is TabCard) cardView.bind(activity.allTabs[pos])
        }
    }

    private inner class NewCard(h: Int) : LinearLayout(activity) {
        init {
            orientation = VERTICAL; gravity = Gravity.CENTER
            layoutParams = RecyclerView.LayoutParams(-1, h).apply { setMargins(dp(6), dp(6), dp(6), dp(6)) }
            background = GradientDrawable().apply { cornerRadius = dp(12).toFloat(); setStroke(dp(2), Color.GRAY) }
            addView(TextView(context).apply { text = "+"; textSize = 40f; setTextColor(Color.GRAY); gravity = Gravity.CENTER })
            addView(TextView(context).apply { text = "Tab mới"; textSize = 13f; setTextColor(Color.GRAY); gravity = Gravity.CENTER })
            setOnClickListener { activity.newTab(); activity.closeGrid() }
        }
    }

    private inner class TabCard(h: Int) : LinearLayout(activity) {
        /**
         * This stays null until bind runs, which is why every click handler goes through tab?.let.
         */
        var tab: Tab? = null; private set
        private val name = TextView(activity)
        private val preview = TopCropImageView(activity)
        init {
            orientation = VERTICAL
            layoutParams = RecyclerView.LayoutParams(-1, h).apply { setMargins(dp(6), dp(6), dp(6), dp(6)) }
            // Clipping to the outline keeps the preview inside the rounded background that bind
            // sets.
            clipToOutline = true; elevation = dp(3).toFloat()
            // thanh trên
            val bar = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL; setPadding(dp(10), 0, 0, 0) }
            name.setTextColor(this@TabGrid.fg); name.textSize = 13f; name.maxLines = 1; name.ellipsize = TextUtils.TruncateAt.END
            bar.addView(name, LayoutParams(0, -2, 1f))
            bar.addView(TextView(context).apply {
                text = "✕"; textSize = 14f; setTextColor(Color.GRAY); gravity = Gravity.CENTER
                // Closes the tab without selecting it or leaving the grid.
                setOnClickListener { tab?.let { closeTab(it) } }
            }, LayoutParams(dp(36), dp(34)))
            addView(bar, LayoutParams(-1, dp(34)))
            // preview (neo phần đầu trang)
            preview.setBackgroundColor(Color.WHITE)
            addView(preview, LayoutParams(-1, 0, 1f))
            // If the card was never bound, this only dismisses the grid.
            setOnClickListener { tab?.let { activity.select(it) }; activity.closeGrid() }
        }
        fun bind(t: Tab) {
            this.tab = t
            // Falls back to the host and then to a fixed label when the title is empty.
            name.text = t.title.ifEmpty { t.pageHost ?: "Tab mới" }
            preview.setImageBitmap(t.snapshot)
            // Identity comparison against currentTab. A new drawable is built on each bind, so a
            // stroke from a previously bound tab never carries over.
            val active = t === activity.currentTab
            background = GradientDrawable().apply {
                cornerRadius = dp(12).toFloat(); setColor(cardBg)
                if (active) setStroke(dp(3), accent)
            }
        }
    }
}
