/*
 * Runs AppUpdater's check when the screen is created, and again with manual = true from the single
 * menu entry, whichever item is picked. It hands the result of the install-permission settings
 * screen back through a launcher held as a field.
 */
package online.syrovel.juiced

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {

    /**
     * Registered in a field initializer because Android requires result launchers to be registered
     * before the activity reaches STARTED. The result code is ignored here.
     */
    private val installPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            AppUpdater.onInstallPermissionResult(this)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppUpdater.checkForUpdate(this, installPermissionLauncher)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add("Skontrolovať aktualizácie")
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        AppUpdater.checkForUpdate(this, installPermissionLauncher, manual = true)
        return true
    }
}
