/*
 * Base class and helpers for Robolectric tests of MainActivity and AppUpdater. A MockWebServer
 * answers each request with the next enqueued response, in order. Its URL reaches the updater
 * through the juiced.updates.url system property. AppUpdater's static fields are reset by
 * reflection before each test. Helpers pump the main looper while network work runs on other
 * threads, and read the latest dialog and toast. Subclasses enqueue responses, then call start()
 * or checkFromMenu().
 */
package online.syrovel.juiced

import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Callers read and write with a null receiver, which works only because these fields are static.
 */
fun state(name: String) = AppUpdater::class.java.getDeclaredField(name).apply { isAccessible = true }

/** Runs the main looper until [done] holds, while the network answers on other threads. */
fun idleUntil(done: () -> Boolean) {
    // 1000 rounds with a 20 ms sleep allow roughly 20 seconds before the test fails.
    repeat(1000) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(20)
    }
    fail("timed out, last toast: ${toast()}")
}

/** Waits until AppUpdater's check has ended. */
fun awaitCheck() = idleUntil { !state("isChecking").getBoolean(null) }

fun toast(): String? = ShadowToast.getTextOfLatestToast()

/** Runs MainActivity under Robolectric against a MockWebServer named by juiced.updates.url. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    val server = MockWebServer()
    val app get() = RuntimeEnvironment.getApplication()
    lateinit var screen: ActivityController<MainActivity>
    val activity get() = screen.get()

    @Before
    fun startServer() {
        server.start()
        // Set before start() so the updater fetches from this test's server; the tests expect
        // requests under /juiced/.
        System.setProperty("juiced.updates.url", server.url("/juiced").toString())
        resetUpdater()
        // No install permission by default; tests that need the download path grant it themselves.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
    }

    @After
    fun stopServer() = server.shutdown()

    /** AppUpdater keeps its state per process, and Robolectric keeps its class between tests. */
    fun resetUpdater(checkedThisLaunch: Boolean = false) {
        // True makes start() skip the automatic check, as DownloadTest relies on. -1L marks no
        // dismissed version.
        state("checkedThisLaunch").set(null, checkedThisLaunch)
        state("isChecking").set(null, false)
        state("pendingInstallInfo").set(null, null)
        state("dismissedVersionCode").set(null, -1L)
    }

    // Code 2 is newer than the installed build, which the tests treat as code 1 named 1.0.0. The
    // body is a template, so changelog must not contain quotes.
    fun version(code: Long = 2, apkUrl: String = server.url("/juiced/juiced.apk").toString(), changelog: String = "Rýchlejší štart") =
        MockResponse().setBody("""{"versionCode":$code,"versionName":"1.1.0","apkUrl":"$apkUrl","changelog":"$changelog"}""")

    fun start() {
        screen = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    // Index 0 is the only menu item MainActivity adds.
    fun checkFromMenu() = shadowOf(activity).clickMenuItem(0)

    fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog?

    fun awaitDialog(title: String): AlertDialog {
        // Matching the title keeps an older dialog, which is still the latest one, from satisfying
        // the wait.
        idleUntil { dialog()?.isShowing == true && dialog()?.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text == title }
        return dialog()!!
    }

    fun message(dialog: AlertDialog) = dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()

    // Idling after the click runs work the button handler posts to the main thread.
    fun click(dialog: AlertDialog, button: Int) {
        dialog.getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
