package stubs

import com.galsavel.app.fcm.SalesFirebaseMessagingService
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.robolectric.Robolectric
import java.io.ByteArrayOutputStream
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Stand-ins for the servers around the backend that can't be had here: the release server that publishes
 * an app build (a row of `app_releases` and its APK in the public `app-releases` bucket of SupabaseStub),
 * and Firebase Cloud Messaging's token source, which hands the app's messaging service a new token.
 */
object Background {
    /** Publishes build [versionCode] for the tag android-latest, with an APK (a zip naming the build). */
    fun publishRelease(versionCode: Int, versionName: String, forced: Boolean = false) = synchronized(SupabaseStub) {
        val path = "android-latest/app-$versionCode.apk"
        val apk = ByteArrayOutputStream().also { bytes ->
            ZipOutputStream(bytes).use { zip ->
                zip.putNextEntry(ZipEntry("META-INF/MANIFEST.MF"))
                zip.write("Manifest-Version: 1.0\nVersion-Code: $versionCode\nVersion-Name: $versionName\n".toByteArray())
                zip.closeEntry()
            }
        }.toByteArray()
        SupabaseStub.objects["app-releases/$path"] = apk to "application/vnd.android.package-archive"
        SupabaseStub.insert("app_releases", buildJsonObject {
            put("tag", "android-latest"); put("version_code", versionCode); put("version_name", versionName)
            put("forced", forced); put("apk_path", path)
        })
    }

    /** Issues a new push token to the app's messaging service, as Firebase does, and returns it. */
    fun issuePushToken(): String {
        val token = "fcm-" + UUID.randomUUID()
        Robolectric.buildService(SalesFirebaseMessagingService::class.java).create().get().onNewToken(token)
        return token
    }
}
