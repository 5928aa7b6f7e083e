/*
 * Checks a JSON version descriptor over HTTP and compares its versionCode with the installed
 * package. When the remote version is newer, it offers a dialog that downloads the APK into the
 * cache directory, verifies it and hands it to the system installer. Control runs checkForUpdate →
 * fetchRemoteVersion on the IO dispatcher → showUpdatePrompt → requestUnknownSourcesPermission or
 * startDownloadAndInstall → downloadApk → launchApkInstaller. If install permission is missing,
 * the accepted version is parked in pendingInstallInfo, and the host must call
 * onInstallPermissionResult when the settings screen returns through the launcher it passed in.
 * State lives in the singleton, so it outlives any one activity, which is held only weakly.
 */
package online.syrovel.juiced

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.TypedValue
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Vlastný updater appky: pri štarte skontroluje verziu na webe,
 * ponúkne aktualizáciu, stiahne APK a otvorí systémový inštalátor.
 */
object AppUpdater {

    /**
     * A system property "juiced.updates.url" overrides this base in checkForUpdate, and the
     * descriptor is fetched from "<base>/app-version.json".
     */
    private const val BASE_URL = "https://updates.example/juiced"
    /**
     * A fixed name, so each download replaces the previous file in the cache updates folder.
     */
    private const val APK_FILE_NAME = "juiced-update.apk"

    // Menší súbor sa nepovažuje za platné APK.
    private const val MIN_VALID_APK_BYTES = 100_000L

    /**
     * Shared client for the version check; downloadApk derives a client with a longer read timeout
     * via newBuilder, which reuses this client's connection pool.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()

    /**
     * SupervisorJob keeps one failed coroutine from cancelling the others, and Main makes launched
     * bodies run on the UI thread. The scope is never cancelled, so it lives as long as the
     * process.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Weak so the singleton does not keep a finished activity alive; the check coroutine re-reads
     * it after the network call.
     */
    private var activityRef: WeakReference<Activity>? = null
    /**
     * Set by the first automatic check, so later automatic calls in the same process return at
     * once; manual checks ignore it.
     */
    private var checkedThisLaunch = false
    /**
     * Stops a second manual check while one is running; it is cleared in the finally block of the
     * launched coroutine.
     */
    private var isChecking = false
    /**
     * Version the user accepted while install permission was missing; it is consumed by
     * onInstallPermissionResult or cleared by Cancel in the permission dialog.
     */
    private var pendingInstallInfo: RemoteAppVersion? = null
    /**
     * -1 never matches, because fetchRemoteVersion only accepts versionCode > 0. "Later" sets it,
     * and it hides only automatic prompts for that exact code: dismissing 42 still lets 43 prompt.
     */
    private var dismissedVersionCode: Long = -1L

    /**
     * Refreshes the weak reference and does nothing if no version is pending. Otherwise it clears
     * the pending version on both branches, so a repeated result cannot restart an old download.
     */
    fun onInstallPermissionResult(activity: Activity) {
        activityRef = WeakReference(activity)
        val pending = pendingInstallInfo ?: return
        // Re-read here because the user may have just changed the toggle on the settings screen.
        if (activity.packageManager.canRequestPackageInstalls()) {
            pendingInstallInfo = null
            startDownloadAndInstall(activity, pending)
        } else {
            pendingInstallInfo = null
            Toast.makeText(
                activity,
                "Na inštaláciu aktualizácie je potrebné povoliť inštaláciu z tohto zdroja.",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    // ------------------------------------------------------------
    // Verejné API
    // ------------------------------------------------------------

    /**
     * Skontroluje aktualizáciu.
     * @param manual true = ručná kontrola; zobrazí aj hlásenie o priebehu a výsledku.
     */
    fun checkForUpdate(
        activity: Activity,
        installPermissionLauncher: ActivityResultLauncher<Intent>,
        manual: Boolean = false
    ) {
        // Refreshed on every call so the coroutine reports to the newest activity.
        activityRef = WeakReference(activity)

        // Automatic checks run once per process; manual ones are only refused while another is
        // still in flight.
        if (!manual) {
            if (checkedThisLaunch) return
            checkedThisLaunch = true
        } else if (isChecking) {
            return
        }

        isChecking = true
        if (manual) {
            Toast.makeText(activity, "Kontrolujem aktualizácie…", Toast.LENGTH_SHORT).show()
        }

        // The timestamp makes every URL unique; together with the no-cache header, this keeps
        // intermediate caches from serving an old descriptor.
        val url = "${System.getProperty("juiced.updates.url", BASE_URL)}/app-version.json?t=${System.currentTimeMillis()}"
        // Read before launching, while the caller's activity is known to be usable.
        val installedCode = getInstalledVersionCode(activity)
        val installedName = getInstalledVersionName(activity)

        scope.launch {
            try {
                // The network call runs on IO, and execution resumes on Main for the UI work
                // below.
                val remote = withContext(Dispatchers.IO) { fetchRemoteVersion(url) }
                val act = activityRef?.get() ?: return@launch
                // A gone or finishing activity ends the check silently; the finally block still
                // clears isChecking.
                if (act.isFinishing || act.isDestroyed) return@launch

                if (remote == null) {
                    if (manual) {
                        Toast.makeText(
                            act,
                            "Nepodarilo sa skontrolovať aktualizácie. Skontroluj pripojenie.",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                    return@launch
                }

                // Only codes are compared, not names: installed 41 and remote 41 count as up to
                // date.
                if (remote.versionCode <= installedCode) {
                    if (manual) {
                        Toast.makeText(
                            act,
                            "Máš najnovšiu verziu Juiced $installedName",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    return@launch
                }

                // Manual checks deliberately show even a dismissed version again.
                if (!manual && remote.versionCode == dismissedVersionCode) {
                    return@launch
                }

                showUpdatePrompt(act, remote, installPermissionLauncher)
            } finally {
                isChecking = false
            }
        }
    }

    // ------------------------------------------------------------
    // Akcie
    // ------------------------------------------------------------

    private fun showUpdatePrompt(
        activity: Activity,
        remote: RemoteAppVersion,
        installPermissionLauncher: ActivityResultLauncher<Intent>
    ) {
        val message = buildString {
            append("Je dostupná nová verzia aplikácie Juiced (${remote.versionName}).\n")
            // The changelog is added after a blank line, and only when it has visible text.
            if (remote.changelog.isNotBlank()) {
                append("\n")
                append(remote.changelog)
            }
        }

        AlertDialog.Builder(activity)
            .setTitle("Aktualizácia ${remote.versionName}")
            .setMessage(message)
            .setPositiveButton("Aktualizovať") { _, _ ->
                if (!activity.packageManager.canRequestPackageInstalls()) {
                    // Stored before leaving for settings so onInstallPermissionResult can resume
                    // this exact version.
                    pendingInstallInfo = remote
                    requestUnknownSourcesPermission(activity, installPermissionLauncher)
                } else {
                    startDownloadAndInstall(activity, remote)
                }
            }
            .setNegativeButton("Neskôr") { _, _ ->
                dismissedVersionCode = remote.versionCode
            }
            .setCancelable(true)
            .show()
    }

    private fun requestUnknownSourcesPermission(
        activity: Activity,
        installPermissionLauncher: ActivityResultLauncher<Intent>
    ) {
        AlertDialog.Builder(activity)
            .setTitle("Povoliť inštaláciu")
            .setMessage(
                "Android vyžaduje jednorazové povolenie inštalovať aktualizácie priamo z appky Juiced."
            )
            .setPositiveButton("Otvoriť nastavenia") { _, _ ->
                val intent = Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${activity.packageName}")
                )
                // The result goes to the host's launcher callback; this object learns the outcome
                // only when the host calls onInstallPermissionResult.
                installPermissionLauncher.launch(intent)
            }
            .setNegativeButton("Zrušiť") { _, _ ->
                pendingInstallInfo = null
            }
            .show()
    }

    /**
     * Builds the progress dialog in code, makes it non-cancelable, downloads on IO, then closes
     * the dialog and either shows an error toast or starts the installer.
     */
    private fun startDownloadAndInstall(activity: Activity, remote: RemoteAppVersion) {
        val container = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            // Padding is given in dp and converted to pixels for the current screen density.
            val pad = dp(activity, 24)
            setPadding(pad, dp(activity, 20), pad, dp(activity, 20))
            setBackgroundColor(Color.parseColor("#141923"))
        }

        val label = TextView(activity).apply {
            text = "Sťahujem Juiced ${remote.versionName}…"
            setTextColor(Color.parseColor("#F8FAFC"))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
        }

        val progressBar = ProgressBar(
            activity,
            null,
            android.R.attr.progressBarStyleHorizontal
        ).apply {
            // Determinate 0–100 until downloadApk reports an unknown length and switches it to
            // indeterminate.
            isIndeterminate = false
            max = 100
            progress = 0
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = dp(activity, 14)
            }
        }

        container.addView(label)
        container.addView(progressBar)

        val dialog = AlertDialog.Builder(activity)
            .setView(container)
            .setCancelable(false)
            .create()

        dialog.show()

        scope.launch {
            // Progress callbacks fire on the IO thread, so each one posts its UI update to Main
            // through scope.launch.
            val apkFile = withContext(Dispatchers.IO) {
                downloadApk(
                    activity = activity,
                    apkUrl = remote.apkUrl,
                    onProgress = { percent, indeterminate ->
                        scope.launch {
                            // Posted updates can arrive after the dialog closed or the activity
                            // died, so they are dropped then.
                            if (activity.isFinishing || activity.isDestroyed || !dialog.isShowing) return@launch
                            progressBar.isIndeterminate = indeterminate
                            if (!indeterminate) {
                                progressBar.progress = percent
                                label.text = "Sťahujem Juiced ${remote.versionName}… $percent %"
                            }
                        }
                    }
                )
            }

            // The dialog cannot be cancelled by the user, so it is closed here on both success and
            // failure. A destroyed activity has already closed its window.
            if (dialog.isShowing && !activity.isDestroyed) dialog.dismiss()

            // Null covers network and HTTP failures, an undersized file and a signature or package
            // mismatch.
            if (apkFile == null) {
                Toast.makeText(
                    activity,
                    "Nepodarilo sa stiahnuť aktualizáciu. Skús znova neskôr.",
                    Toast.LENGTH_LONG
                ).show()
                return@launch
            }

            launchApkInstaller(activity, apkFile)
        }
    }

    // ------------------------------------------------------------
    // Stiahnutie a inštalácia APK
    // ------------------------------------------------------------

    private fun launchApkInstaller(activity: Activity, apkFile: File) {
        try {
            // Converts the cache file into a content URI; if the authority or paths do not match a
            // declared provider, getUriForFile throws, and the catch below reports it.
            val uri = FileProvider.getUriForFile(
                activity,
                "${activity.packageName}.fileprovider",
                apkFile
            )
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // Lets the installer read the content URI, which it could not open otherwise.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            activity.startActivity(intent)
        } catch (e: Exception) {
            // Any failure, including no app able to handle the intent, is shown with the exception
            // message.
            Toast.makeText(
                activity,
                "Nepodarilo sa spustiť inštalátor: ${e.message}",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Returns null on a non-2xx status, an empty body, invalid JSON or any exception. The return
     * inside use leaves the function, and use still closes the response.
     */
    private fun fetchRemoteVersion(url: String): RemoteAppVersion? {
        return try {
            val request = Request.Builder()
                .url(url)
                .header("Cache-Control", "no-cache")
                .get()
                .build()
            httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return null
                val body = response.body?.string() ?: return null
                val json = JSONObject(body)
                // Missing fields fall back to 0 or "", which takeIf then rejects, so a result
                // always has a positive code and a non-blank APK URL.
                RemoteAppVersion(
                    versionCode = json.optLong("versionCode", 0L),
                    versionName = json.optString("versionName", ""),
                    apkUrl = json.optString("apkUrl", ""),
                    changelog = json.optString("changelog", "")
                ).takeIf { it.versionCode > 0L && it.apkUrl.isNotBlank() }
            }
        } catch (_: Exception) {
            null
        }
    }

    private fun downloadApk(
        activity: Activity,
        apkUrl: String,
        onProgress: (percent: Int, indeterminate: Boolean) -> Unit
    ): File? {
        return try {
            // The mkdirs result is ignored; if the folder cannot be made, FileOutputStream throws
            // and the catch returns null.
            val updatesDir = File(activity.cacheDir, "updates").apply { mkdirs() }
            val target = File(updatesDir, APK_FILE_NAME)
            // Removed up front so a failed request leaves no earlier APK behind.
            if (target.exists()) target.delete()

            // 120 s read timeout for the large body.
            val downloadClient = httpClient.newBuilder()
                .readTimeout(120, TimeUnit.SECONDS)
                .build()

            // Appends the cache-busting parameter correctly: ".../a.apk?v=2" becomes
            // ".../a.apk?v=2&t=…", while ".../a.apk" gets "?t=…".
            val separator = if (apkUrl.contains("?")) "&" else "?"
            val requestUrl = "$apkUrl${separator}t=${System.currentTimeMillis()}"

            val response = downloadClient.newCall(
                Request.Builder()
                    .url(requestUrl)
                    .header("Cache-Control", "no-cache")
                    .get()
                    .build()
            ).execute()

            response.use { resp ->
                if (!resp.isSuccessful) return null
                val body = resp.body ?: return null
                val contentLength = body.contentLength()
                var downloaded = 0L
                var lastPercent = -1

                body.byteStream().use { input ->
                    FileOutputStream(target).use { output ->
                        val buffer = ByteArray(16 * 1024)
                        while (true) {
                            val read = input.read(buffer)
                            if (read == -1) break
                            output.write(buffer, 0, read)
                            downloaded += read

                            // Only changes are reported: 5,000,000 of 20,000,000 bytes gives 25.
                            // coerceIn caps the value at 100 if the server sends more bytes than
                            // it declared.
                            if (contentLength > 0) {
                                val percent = ((downloaded * 100) / contentLength).toInt().coerceIn(0, 100)
                                if (percent != lastPercent) {
                                    lastPercent = percent
                                    onProgress(percent, false)
                                }
                            } else if (lastPercent == -1) {
                                // With an unknown length (contentLength -1), indeterminate is
                                // reported once, and lastPercent 0 stops it repeating.
                                lastPercent = 0
                                onProgress(0, true)
                            }
                        }
                    }
                }

                // The file is kept only if it is at least MIN_VALID_APK_BYTES and carries this
                // app's package name and signature.
                if (target.length() >= MIN_VALID_APK_BYTES && isSignedAsInstalledApp(activity, target)) target else {
                    target.delete()
                    null
                }
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Any exception counts as a mismatch. From API 28, every current signer of the installed app
     * must appear among the archive's signers or its rotation history. An update signed with a
     * rotated key passes if its history still lists the installed key. Older releases require the
     * two signature sets to be equal.
     */
    @Suppress("DEPRECATION")
    private fun isSignedAsInstalledApp(activity: Activity, apkFile: File): Boolean {
        val pm = activity.packageManager
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val flags = PackageManager.GET_SIGNING_CERTIFICATES
                val archive = pm.getPackageArchiveInfo(apkFile.absolutePath, flags) ?: return false
                if (archive.packageName != activity.packageName) return false
                val archiveSigning = archive.signingInfo ?: return false
                val installedSigning = pm.getPackageInfo(activity.packageName, flags).signingInfo ?: return false
                val archiveCerts = (archiveSigning.apkContentsSigners.orEmpty().asList() +
                    archiveSigning.signingCertificateHistory.orEmpty()).toSet()
                val installedCurrent = installedSigning.apkContentsSigners.orEmpty()
                installedCurrent.isNotEmpty() && installedCurrent.all { it in archiveCerts }
            } else {
                val flags = PackageManager.GET_SIGNATURES
                val archive = pm.getPackageArchiveInfo(apkFile.absolutePath, flags) ?: return false
                if (archive.packageName != activity.packageName) return false
                val archiveSigs = archive.signatures ?: return false
                val installedSigs = pm.getPackageInfo(activity.packageName, flags).signatures ?: return false
                installedSigs.isNotEmpty() && archiveSigs.toSet() == installedSigs.toSet()
            }
        } catch (_: Exception) {
            false
        }
    }

    /**
     * From API 28, longVersionCode holds the full 64-bit code; older releases expose only the int
     * versionCode.
     */
    @Suppress("DEPRECATION")
    private fun getInstalledVersionCode(activity: Activity): Long {
        val packageInfo = activity.packageManager.getPackageInfo(activity.packageName, 0)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) packageInfo.longVersionCode else packageInfo.versionCode.toLong()
    }

    private fun getInstalledVersionName(activity: Activity): String {
        val packageInfo = activity.packageManager.getPackageInfo(activity.packageName, 0)
        // Fallback for a manifest without versionName; the value only appears in the up-to-date
        // toast.
        return packageInfo.versionName ?: "1.0.0"
    }

    /**
     * Truncates toward zero: 20 dp at density 2.625 gives 52.5, returned as 52 px.
     */
    private fun dp(activity: Activity, value: Int): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            value.toFloat(),
            activity.resources.displayMetrics
        ).toInt()
    }
}
