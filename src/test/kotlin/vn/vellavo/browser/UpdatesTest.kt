/*
 * Checks the list-pack update job (ListsJob) and the app's self-update (Updater) under
 * Robolectric, against a local copy of the sample update host. Each test copies the sample host
 * into its own temporary folder and may edit one manifest there. It hands that folder to
 * UpdateHost, then drives either ListsJob through runJob or Updater through the settings dialog.
 * It then asserts on Lists.version, URL verdicts, the blocker's rules, the activities started or
 * the dialog shown. Every asynchronous step is followed by settle() before anything is asserted.
 */
package vn.vellavo.browser

import android.app.job.JobParameters
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.widget.TextView
import java.io.File
import java.nio.file.Files
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowJobService

/** List updates (ListsJob) and the self-update (Updater), against the update host stand-in. */
@RunWith(RobolectricTestRunner::class)
class UpdatesTest {

    @Before
    fun setUp() = freshStart()

    /** A copy of the sample host in a folder of this test's own, with its manifest [edited]. */
    private fun host(manifest: String = "lists/manifest.json", edited: (JSONObject) -> Unit = {}): File {
        // A new temporary folder on every call means an edit never reaches sampleUpdates or
        // another call's copy.
        val folder = Files.createTempDirectory("host").toFile()
        sampleUpdates.copyRecursively(folder, overwrite = true)
        val file = File(folder, manifest)
        // The manifest is parsed, passed to edited and written back, so the default edit only
        // rewrites the same JSON.
        file.writeText(JSONObject(file.readText()).also(edited).toString())
        // The folder root is returned, not the manifest, because UpdateHost serves the whole
        // folder.
        return folder
    }

    /**
     * Runs one pass of ListsJob and asserts that it reported finishing. Callers read
     * isRescheduleNeeded on the returned shadow: the tests expect true when a downloaded pack is
     * rejected and false when the job succeeds or has nothing to do.
     */
    private fun runJob(): ShadowJobService {
        val job = Robolectric.buildService(ListsJob::class.java).create().get()
        // The system's parameters; none of their values is read.
        val make = JobParameters::class.java.declaredConstructors.maxBy { it.parameterCount }.apply { isAccessible = true }
        val params = make.parameterTypes.map<Class<*>, Any?> { t ->
            when (t) { Int::class.javaPrimitiveType -> 0; Boolean::class.javaPrimitiveType -> false; Long::class.javaPrimitiveType -> 0L; else -> null }
        }
        // The return value of onStartJob is ignored; the job's finish is checked on the shadow
        // only after settle().
        job.onStartJob(make.newInstance(*params.toTypedArray()) as JobParameters)
        settle()
        return shadowOf(job).also { assertTrue(it.isJobFinished) }
    }

    private fun verdict(url: String) = Lists.verdict(Uri.parse(url))

    @Test
    fun theDailyJobSwapsInANewerPackAndTheBlockerTakesItsRules() {
        // The same activity is used before and after the update, so the blocker must pick up the
        // swapped pack's rules without a relaunch.
        val a = launch()
        val newAd = Uri.parse("https://cdn.ads-new.example/a.js")
        assertFalse(a.blocker.shouldBlock(newAd))
        UpdateHost.serve(host())
        assertFalse(runJob().isRescheduleNeeded)
        assertEquals("2026121700", Lists.version)
        assertEquals(Lists.Verdict.THREAT, verdict("https://new-threat.example/"))
        assertEquals(Lists.Verdict.GAMBLING, verdict("https://quay-thuong.example/"))   // not in the update: bundled
        assertTrue(a.blocker.shouldBlock(newAd))
        assertTrue(a.blocker.guardJs.contains("window.open"))

        // Within 20 h of that check nothing is asked; a forced check is.
        UpdateHost.serve(host { it.put("version", "2026121800") })
        // The host now offers a newer version, yet an ordinary job run keeps the old one; only the
        // forced refresh below fetches it.
        assertFalse(runJob().isRescheduleNeeded)
        assertEquals("2026121700", Lists.version)
        Lists.refreshInBackground(force = true)
        settle()
        assertEquals("2026121800", Lists.version)
    }

    @Test
    fun aFileThatFailsItsCheckOrNamesAnotherFolderLeavesTheOldPack() {
        launch()
        // Two ways to corrupt a pack: replace the recorded sha256 of threats.bin, or add an entry
        // whose name climbs out of the folder with "../". For either one, the pack must be
        // rejected, the version must stay the same, and the new threat must still get the verdict
        // OK.
        val edits = listOf<(JSONObject) -> Unit>(
            { it.getJSONObject("files").getJSONObject("threats.bin").put("sha256", "0".repeat(64)) },
            { it.getJSONObject("files").put("../threats.bin", it.getJSONObject("files").getJSONObject("threats.bin")) },
        )
        for (edit in edits) {
            UpdateHost.serve(host(edited = edit))
            assertTrue(runJob().isRescheduleNeeded)
            assertEquals("2026121600", Lists.version)
            assertEquals(Lists.Verdict.OK, verdict("https://new-threat.example/"))
        }
    }

    @Test
    fun theSameVersionDownloadsNothing() {
        launch()
        // The version equals the installed one, and the manifest also names missing.bin, which the
        // host does not have. Any download would therefore fail and request a reschedule. A false
        // result shows that nothing was fetched.
        UpdateHost.serve(host { it.put("version", "2026121600").getJSONObject("files").put("missing.bin", JSONObject().put("sha256", "0")) })
        assertFalse(runJob().isRescheduleNeeded)
        assertEquals(Lists.Verdict.OK, verdict("https://new-threat.example/"))
    }

    private fun checkFromSettings(a: MainActivity) {
        // The settings button is found by its content description, and then the check item is
        // tapped in the dialog that opens.
        a.screen.all<View>().single { it.contentDescription == "Cài đặt" }.performClick()
        dialog().window!!.decorView.tap("Kiểm tra cập nhật")
    }

    @Test
    fun settingsCheckOffersTheUpdateAndInstallsItThroughTheSystem() {
        val a = launch()
        UpdateHost.serve(host())
        checkFromSettings(a)
        val message = dialog().findViewById<TextView>(android.R.id.message)!!.text.toString()
        assertTrue(message, message.contains("Phiên bản 1.1") && message.contains("Sửa lỗi và chặn thêm quảng cáo."))
        dialog().press(DialogInterface.BUTTON_POSITIVE)
        val settings = shadowOf(a).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:vn.vellavo.browser", settings.dataString)

        // Only after this grant does the positive button lead to the installer intent rather than
        // to the system's unknown-sources screen.
        shadowOf(a.packageManager).setCanRequestPackageInstalls(true)
        checkFromSettings(a)
        dialog().press(DialogInterface.BUTTON_POSITIVE)
        val install = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertTrue(install.dataString!!.startsWith("content://vn.vellavo.browser.updates/"))
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun anApkThatFailsItsCheckIsDiscarded() {
        val a = launch()
        // Only the APK's recorded sha256 is edited. The test expects no offer dialog, and expects
        // the updates cache folder to exist and be empty. list()!! would throw if the folder were
        // missing.
        UpdateHost.serve(host("android/latest.json") { it.put("sha256", "0".repeat(64)) })
        checkFromSettings(a)
        assertFalse(dialog().isShowing)
        assertEquals(emptyList<String>(), File(a.cacheDir, "updates").list()!!.toList())
    }

    @Test
    fun skippedStaysSkippedUnlessMandatoryAndChecksWaitSixHours() {
        // The host is served before launch so that the start-up check finds the offer.
        UpdateHost.serve(host())
        val a = launch()   // the start-up check offers it
        val offer = dialog()
        // The negative button skips the offer; even a forced check afterwards shows nothing.
        offer.press(DialogInterface.BUTTON_NEGATIVE)
        Updater(a).check(force = true)
        settle()
        assertFalse(dialog().isShowing)

        UpdateHost.serve(host("android/latest.json") { it.put("mandatory", true) })
        // Once the offer is mandatory, an unforced check still shows nothing, while a forced one
        // shows a new dialog.
        Updater(a).check()
        settle()
        assertFalse(dialog().isShowing)
        Updater(a).check(force = true)
        settle()
        assertNotSame(offer, dialog())
        assertTrue(dialog().isShowing)
        // The mandatory offer has no visible negative button, so it cannot be skipped.
        assertFalse(dialog().getButton(DialogInterface.BUTTON_NEGATIVE).isShown)
    }
}
