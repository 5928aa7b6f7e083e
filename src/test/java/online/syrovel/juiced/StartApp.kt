package online.syrovel.juiced

import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/**
 * Not a test: the README's way to start the app here. Launches MainActivity under Robolectric,
 * lets its automatic update check run against juiced.updates.url and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        awaitCheck()
        println("=== ${activity.title} ===")
        val dialog = ShadowDialog.getLatestDialog()
        if (dialog != null) {
            println(dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text)
            println(dialog.findViewById<TextView>(android.R.id.message)?.text)
        } else {
            println(toast() ?: "(no update offered)")
        }
    }
}
