/*
 * Helpers shared by the Robolectric tests: starting and settling the app, finding and tapping
 * views by their shown text, driving dialogs and building WebView requests. settle is the point
 * where a test catches up with the app. It joins the named background threads and then drains the
 * main looper. tap, item, press and bridge all call it after acting, so the assertions that follow
 * see the results.
 */
package vn.vellavo.browser

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import java.nio.file.Files
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The sample update host that the build makes from stubs/updates. */
val sampleUpdates = File("target/updates")

/**
 * Waits for the update checks that earlier activities started, points the update host stand-in at
 * [updates] (an empty folder by default: every request gets 404), and lets Lists start again from
 * this test's application, as Lists.init keeps the first context of the process.
 */
fun freshStart(updates: File = Files.createTempDirectory("updates").toFile()) {
    settle()
    UpdateHost.serve(updates)
    // The field is static, which is why set is given a null receiver.
    Lists::class.java.getDeclaredField("app").apply { isAccessible = true }.set(null, null)
    // Otherwise threat exceptions allowed in an earlier test would carry over into this one.
    Lists.allowedThreats.clear()
}

/** Lets the background checks (lists, updater) end, then runs what they posted to the main thread. */
fun settle() {
    // Threads are found by name, and each join waits up to 20 seconds. A thread still running
    // after that is left running.
    Thread.getAllStackTraces().keys.filter { it.name == "lists-refresh" || it.name == "updater" }
        .forEach { it.join(20_000) }
    // Idling after the joins runs whatever the finished threads posted to the main thread.
    shadowOf(Looper.getMainLooper()).idle()
}

fun launch(intent: Intent? = null): MainActivity =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().also { settle() }

fun view(url: String) = Intent(Intent.ACTION_VIEW, Uri.parse(url))

/**
 * Depth-first, with each view listed before its children, starting with the view itself.
 */
fun View.tree(): List<View> =
    listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).tree() } else emptyList()

inline fun <reified T : View> View.all(): List<T> = tree().filterIsInstance<T>()

val MainActivity.screen: View get() = window.decorView

/** The TextView on screen that shows exactly [text], or null. */
fun View.text(text: String): TextView? = all<TextView>().firstOrNull { it.text.toString() == text && it.isShown }

/** Taps [text], or the nearest clickable view around it, as a person would. */
fun View.tap(text: String) {
    var v: View = text(text) ?: error("\"$text\" is not on screen")
    // Climbs through the parents until it reaches a clickable view.
    while (!v.isClickable) v = v.parent as View
    v.performClick()
    settle()
}

/** A long press as the system delivers it: WebView hands performLongClick to its engine. */
fun View.longPress() = View::class.java
    .getDeclaredMethod("performLongClickInternal", Float::class.javaPrimitiveType, Float::class.javaPrimitiveType)
    .apply { isAccessible = true }.invoke(this, Float.NaN, Float.NaN) as Boolean

/**
 * The dialog shown most recently by any action, cast to the AppCompat AlertDialog type.
 */
fun dialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

fun AlertDialog.item(position: Int) {
    // Clicks the list row at position as if the user had chosen it, and the dialog's item listener
    // handles it.
    listView.performItemClick(null, position, 0)
    settle()
}

fun AlertDialog.press(button: Int) {
    getButton(button).performClick()
    settle()
}

/**
 * A minimal request. By default it is a main-frame GET with no gesture and no redirect.
 */
fun request(url: String, mainFrame: Boolean = true, gesture: Boolean = false, redirect: Boolean = false) =
    object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = redirect
        override fun hasGesture() = gesture
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

/**
 * The client that the tab set on its WebView, read back from the shadow.
 */
val Tab.client get() = shadowOf(webView).webViewClient
val Tab.chrome get() = shadowOf(webView).webChromeClient
val Tab.lastLoaded: String? get() = shadowOf(webView).lastLoadedUrl

/** Calls the VellavoBridge object as the page's script would, then runs what it posted. */
fun Tab.bridge(method: String, vararg args: String): Any? {
    val bridge = shadowOf(webView).getJavascriptInterface("VellavoBridge")
    // The method is found by name alone, so the first method with that name is called. Every
    // argument is passed as a string.
    val result = bridge.javaClass.methods.first { it.name == method }.apply { isAccessible = true }.invoke(bridge, *args)
    settle()
    return result
}
