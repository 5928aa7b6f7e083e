/*
 * Tests the path after a prompt's positive button. Without install permission, a settings screen
 * opens through the activity's launcher. With permission, the APK is downloaded into
 * cache/updates, checked against the installed app's package and signer, and handed to the system
 * installer as a FileProvider URI. Signing data for the installed app and the archive is faked in
 * the shadow package manager. Failing downloads are expected to leave no file and to show a toast.
 */
package online.syrovel.juiced

import android.app.Activity
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.provider.Settings
import android.view.WindowManagerGlobal
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.FileProvider
import java.io.File
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowToast

class DownloadTest : AppTest() {

    /**
     * Fixed path the updater downloads to; tests seed it with stale content and check that it gets
     * deleted.
     */
    private val apk get() = File(app.cacheDir, "updates/juiced-update.apk")

    @Before
    fun forgetFileProviderRoots() {
        // FileProvider keeps its roots in a static map, and Robolectric gives each test another cache folder.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    /**
     * Builds a SigningInfo with current signers and, if given, a past-signing history as produced
     * by key rotation.
     */
    private fun signing(vararg certs: String, history: List<String>? = null) =
        Shadow.newInstanceOf(SigningInfo::class.java).also { info ->
            shadowOf(info).setSignatures(certs.map(::Signature).toTypedArray())
            history?.let { shadowOf(info).setPastSigningCertificates(it.map(::Signature).toTypedArray()) }
        }

    /** The installed app is signed with "aa"; the download reads as [archivePackage] signed with [archive]. */
    private fun signers(archive: SigningInfo = signing("aa"), archivePackage: String = app.packageName) {
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo = signing("aa")
        shadowOf(app.packageManager).setPackageArchiveInfo(
            apk.absolutePath, PackageInfo().apply { packageName = archivePackage; signingInfo = archive }
        )
    }

    /**
     * The default 100_000 zero bytes is the size the tests accept; 99_999 below is rejected.
     */
    private fun apkBody(bytes: Int = 100_000) = MockResponse().setBody(Buffer().write(ByteArray(bytes)))

    /** Starts the app without its automatic check; updates are then offered by manual checks. */
    private fun startQuietly() {
        // Marks this launch as checked, so the first request comes from the menu rather than from
        // the start.
        resetUpdater(checkedThisLaunch = true)
        start()
    }

    /**
     * Enqueues the version response before the click, so the manual check finds it waiting.
     */
    private fun updateFromPrompt() {
        server.enqueue(version())
        checkFromMenu()
        click(awaitDialog("Aktualizácia 1.1.0"), BUTTON_POSITIVE)
    }

    /** Waits for the installer, passing over the settings screens started before it. */
    private fun awaitInstaller(): Intent {
        var started: Intent? = null
        idleUntil {
            started = shadowOf(activity).nextStartedActivity
            started?.action == Intent.ACTION_VIEW
        }
        return started!!
    }

    @Test
    fun updateWithPermissionDownloadsAndStartsInstaller() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // The archive's current signer is "bb", but its history runs "aa" to "bb", a rotation from
        // the installed key; the test expects this to be accepted.
        signers(archive = signing("bb", history = listOf("aa", "bb")))
        // The URL already has a query, so the download request is expected to append &t= instead
        // of ?t=, as asserted below.
        server.enqueue(version(apkUrl = server.url("/juiced/juiced.apk?v=2").toString()))
        server.enqueue(apkBody())
        start()
        click(awaitDialog("Aktualizácia 1.1.0"), BUTTON_POSITIVE)
        // After the click, the latest dialog is the download progress dialog, not the prompt.
        val download = dialog()!!
        val installer = awaitInstaller()

        // The custom frame holds a LinearLayout whose children are the status text, then the
        // progress bar.
        val box = download.findViewById<FrameLayout>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as LinearLayout
        assertEquals("Sťahujem Juiced 1.1.0… 100 %", (box.getChildAt(0) as TextView).text)
        assertEquals(100, (box.getChildAt(1) as ProgressBar).progress)
        assertFalse(download.isShowing)
        // Discards the version request so the next one taken is the download.
        server.takeRequest()
        assertTrue(server.takeRequest().path!!.startsWith("/juiced/juiced.apk?v=2&t="))
        assertEquals(100_000L, apk.length())
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("content://online.syrovel.juiced.fileprovider/updates/juiced-update.apk", installer.data.toString())
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun rejectedDownloadIsDeletedAndReported() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        startQuietly()
        // The four rejected downloads: an HTTP 404, a body one byte short, a signer "cc" with no
        // history linking it to "aa", and another package name.
        for ((archive, body) in listOf(
            { signers() } to apkBody().setResponseCode(404),
            { signers() } to apkBody(99_999),
            { signers(archive = signing("cc")) } to apkBody(),
            { signers(archivePackage = "online.other") } to apkBody()
        )) {
            archive()
            // A stale file is written first, so each case also proves that the old file is
            // removed.
            apk.parentFile!!.mkdirs()
            apk.writeText("old")
            val toasts = ShadowToast.shownToastCount()
            updateFromPrompt()
            server.enqueue(body)
            // Waits for two new toasts, the manual check's "checking" toast and then the failure
            // toast.
            idleUntil { ShadowToast.shownToastCount() > toasts + 1 }
            assertEquals("Nepodarilo sa stiahnuť aktualizáciu. Skús znova neskôr.", toast())
            assertFalse(apk.exists())
        }
        assertNull(shadowOf(activity).nextStartedActivity)
        server.takeRequest()
        // Only the first round's requests are taken. Its URL has no query, so the cache-busting
        // parameter starts with ?t=.
        assertTrue(server.takeRequest().path!!.startsWith("/juiced/juiced.apk?t="))
    }

    @Test
    fun installerThatCannotStartIsReported() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Makes startActivity fail when no activity resolves the intent, so launching the
        // installer throws and must be reported.
        shadowOf(app).checkActivities(true)
        signers()
        startQuietly()
        updateFromPrompt()
        server.enqueue(apkBody())
        idleUntil { toast()?.startsWith("Nepodarilo sa spustiť inštalátor: ") == true }
    }

    @Test
    fun screenClosedDuringDownloadStillReportsIt() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        startQuietly()
        updateFromPrompt()
        // The window token is captured before destroy, while the window still exists.
        val windows = activity.window.attributes.token
        screen.pause().stop().destroy()
        // Android closes the screen's windows, the download dialog among them; Robolectric leaves them open.
        WindowManagerGlobal.getInstance().closeAll(windows, "MainActivity", "Activity")
        // The failure arrives only after the activity is gone, yet a toast is still expected.
        server.enqueue(apkBody().setResponseCode(404))
        idleUntil { toast() == "Nepodarilo sa stiahnuť aktualizáciu. Skús znova neskôr." }
    }

    @Test
    fun updateWithoutPermissionOpensSettingsThroughLauncher() {
        startQuietly()
        updateFromPrompt()
        click(awaitDialog("Povoliť inštaláciu"), BUTTON_POSITIVE)
        // Read from the for-result queue, proving the settings screen went through the registered
        // launcher.
        val settings = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:online.syrovel.juiced", settings.dataString)
    }

    /**
     * Three phases. First, cancelling with the permission still off gives a toast. Second, after
     * the prompt was declined, a result finds no pending update and does nothing. Third, with the
     * permission granted in settings, the pending download resumes even though the result is
     * RESULT_CANCELED.
     */
    @Test
    fun resultFromSettingsResumesOnlyAPendingUpdate() {
        signers()
        startQuietly()
        updateFromPrompt()
        click(awaitDialog("Povoliť inštaláciu"), BUTTON_POSITIVE)
        val settings = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null)
        assertEquals("Na inštaláciu aktualizácie je potrebné povoliť inštaláciu z tohto zdroja.", toast())

        updateFromPrompt()
        click(awaitDialog("Povoliť inštaláciu"), BUTTON_NEGATIVE)
        // The permission is granted here, but no toast follows because nothing is pending.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val toasts = ShadowToast.shownToastCount()
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null)
        assertEquals(toasts, ShadowToast.shownToastCount())
        assertFalse(dialog()!!.isShowing)

        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        updateFromPrompt()
        click(awaitDialog("Povoliť inštaláciu"), BUTTON_POSITIVE)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Enqueued before the result, so the resumed download gets its body.
        server.enqueue(apkBody())
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(Intent.ACTION_VIEW, awaitInstaller().action)
    }
}
