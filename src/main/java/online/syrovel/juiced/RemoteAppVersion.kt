/*
 * Holds a release's version code, name, APK URL and changelog as an immutable value with
 * data-class equality.
 */
package online.syrovel.juiced

data class RemoteAppVersion(
    val versionCode: Long,
    val versionName: String,
    val apkUrl: String,
    val changelog: String
)
