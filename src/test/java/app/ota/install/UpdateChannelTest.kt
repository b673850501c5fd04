/*
 * Exercises the ota_install method channel under Robolectric. Each test starts a fresh Device,
 * sends calls through ota() and checks three things: the replies, the attempt records kept in
 * MobileUpdatePrefs, and the otaHold flag that the kiosk channel's getStatus reports. install()
 * sends a complete installApk request that matches the update APK, and a test overrides single
 * arguments, so each failure points at one changed field. Installer outcomes come in through
 * device.finishSession or raw broadcasts, and readInstallResult then shows what the receiver
 * stored for the attempt. Expected certificate hashes come from the certificate under alias update
 * in target/apk/key.jks.
 */
package app.ota.install

import android.content.Intent
import android.content.pm.PackageInstaller
import android.provider.Settings
import app.kiosk.MobileUpdatePrefs
import app.start.Device
import br.com.cynevik.cynevik_flutter.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.security.KeyStore
import java.security.MessageDigest

/** The update channel and the install-result receiver, as the Flutter UI and the installer use them. */
@RunWith(RobolectricTestRunner::class)
class UpdateChannelTest {
    private lateinit var device: Device
    private val pkg = "br.com.cynevik.cynevik_flutter"
    /**
     * Absolute path of the update APK, which inspectApk reports as package pkg, version 2, signed
     * with the keystore's update certificate.
     */
    private val apk = File(Device.UPDATE_APK).absolutePath
    /**
     * Arguments naming the attempt id that install() records by default.
     */
    private val a1 = mapOf("installAttemptId" to "a1")

    @Before
    fun launch() {
        device = Device.launch()
    }

    /**
     * Tests read the reply as value, map or error code, depending on what the method answers.
     */
    private fun ota(method: String, args: Map<String, Any?>? = null) = device.call("ota_install", method, args)

    /**
     * Every default argument agrees with the APK: package pkg and target version 2. Adding pairs
     * to the map replaces entries with the same key, so install("silent" to true) changes only
     * that one field.
     */
    private fun install(vararg changes: Pair<String, Any?>) = ota(
        "installApk",
        mapOf("path" to apk, "packageName" to pkg, "deploymentId" to "d1", "installAttemptId" to "a1", "targetVersionCode" to 2, "silent" to false) + changes,
    )

    /**
     * Null means the receiver has stored no result for the attempt yet. Otherwise the map carries
     * status, message and hasConfirmIntent.
     */
    private fun result(attemptId: String = "a1") = ota("readInstallResult", mapOf("installAttemptId" to attemptId)).value as Map<*, *>?

    private fun otaHold() = device.call("kiosk", "getStatus").map["otaHold"]

    /**
     * Lower-case hex with two digits per byte, so a SHA-256 digest becomes 64 characters and byte
     * 0x0a becomes "0a".
     */
    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    private fun buildKeySha256(): String {
        // Keystore path and password are resolved from the test's working directory.
        val keys = KeyStore.getInstance(File("target/apk/key.jks"), "android".toCharArray())
        return sha256(keys.getCertificate("update").encoded)
    }

    @Test
    fun deviceInfoDescribesTheInstalledAppAndTheDevice() {
        val info = ota("getDeviceInfo").map
        val androidId = Settings.Secure.getString(device.app.contentResolver, Settings.Secure.ANDROID_ID)
        assertEquals(pkg, info["packageName"])
        // The installed build is version 1, one below the APK's version 2 that installs use as
        // targetVersionCode.
        assertEquals(1L, info["versionCode"])
        assertEquals(buildKeySha256(), info["certificateSha256"])
        assertEquals(false, info["isDeviceOwner"])
        // The fingerprint hashes the package name and ANDROID_ID joined by a colon, not the
        // installation id.
        assertEquals(sha256("$pkg:$androidId".toByteArray()), info["deviceFingerprintSha256"])
    }

    @Test
    fun installationIdIsKeptUntilSpoiledOrRotated() {
        val id = ota("getOrCreateInstallationId").value as String
        assertEquals(id, ota("getOrCreateInstallationId").value)
        // Spoils the stored id file in noBackupFilesDir. The next call must replace it rather than
        // return it.
        File(device.app.noBackupFilesDir, "ota_installation_id").writeText("not-an-id")
        val fresh = ota("getOrCreateInstallationId").value as String
        assertNotEquals(id, fresh)
        // Rotation yields a new id, and later get calls keep returning that one.
        val rotated = ota("rotateInstallationId").value
        assertNotEquals(fresh, rotated)
        assertEquals(rotated, ota("getOrCreateInstallationId").value)
    }

    @Test
    fun inspectReadsAnApkOrAnInstalledPackage() {
        val signed = mapOf("packageName" to pkg, "versionCode" to 2L, "versionName" to "2.0", "certificateSha256" to buildKeySha256())
        assertEquals(signed, ota("inspectApk", mapOf("path" to apk)).value)
        val empty = File.createTempFile("empty", ".apk")
        // A zero-byte file is not a readable APK, so inspection answers null rather than an error.
        assertNull(ota("inspectApk", mapOf("path" to empty.path)).value)
        assertEquals(1L, ota("inspectInstalled").map["versionCode"])
        assertNull(ota("inspectInstalled", mapOf("packageName" to "com.absent")).value)
    }

    @Test
    fun missingArgumentsAreInvalid() {
        // Each method is called with no arguments map at all. Every one must answer invalid_args,
        // and the method name serves as the assertion message.
        for (method in listOf("inspectApk", "installApk", "getInstallAttempt", "readInstallResult", "launchUserConfirmation", "clearInstallAttempt", "getSessionState")) {
            assertEquals(method, "invalid_args", ota(method).error)
        }
    }

    @Test
    fun installApkCommitsASessionRecordsTheAttemptAndHoldsTheKiosk() {
        // The first committed session has id 1, the id later tests pass to finishSession.
        assertEquals(mapOf("sessionId" to 1, "installAttemptId" to "a1"), install().value)
        val attempt = ota("getInstallAttempt", a1).map
        assertEquals("d1", attempt["deploymentId"])
        assertEquals(2L, attempt["targetVersionCode"])
        // Active with progress 0 means committed, but the installer has reported nothing yet.
        val session = mapOf("sessionId" to 1, "packageName" to pkg, "active" to true, "progress" to 0f)
        assertEquals(session, attempt["session"])
        assertEquals(session, ota("getSessionState", mapOf("sessionId" to 1)).value)
        assertNull(result())
        // A non-silent install holds the kiosk while its session is outstanding.
        assertEquals(true, otaHold())
    }

    @Test
    fun silentInstallNeedsDeviceOwnerAndHoldsNothing() {
        // A silent install is refused before any session is created while the app is not device
        // owner.
        assertEquals("not_device_owner", install("silent" to true).error)
        device.makeOwner()
        assertEquals(1, install("silent" to true).map["sessionId"])
        // A silent install by the device owner leaves otaHold false even with a committed session.
        assertEquals(false, otaHold())
    }

    @Test
    fun installApkRefusesMissingAndMismatchedApksAndReleasesTheHold() {
        val empty = File.createTempFile("empty", ".apk")
        // The four cases each break one argument: a path with no file, a file that is not an APK,
        // a package other than the APK's, and a target version other than its 2.
        assertEquals("apk_not_found", install("path" to "/absent.apk").error)
        assertEquals("invalid_apk", install("path" to empty.path).error)
        assertEquals("package_mismatch", install("packageName" to "com.other").error)
        assertEquals("version_mismatch", install("targetVersionCode" to 3).error)
        // After all four refusals no hold remains and no installer session is left open.
        assertEquals(false, otaHold())
        assertTrue(device.app.packageManager.packageInstaller.allSessions.isEmpty())
    }

    @Test
    fun pendingUserActionOpensTheConfirmationAndSuccessFreesTheHoldAndRelaunches() {
        install()
        // The receiver answers PENDING_USER_ACTION by starting the system install-confirmation
        // activity and stores pending_user_action while the hold stays on.
        device.finishSession(1, PackageInstaller.STATUS_PENDING_USER_ACTION)
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", device.startedActivities().single().action)
        assertEquals("pending_user_action", result()!!["status"])
        assertEquals(true, otaHold())
        // A second report for the same session then records success and releases the hold.
        device.finishSession(1, PackageInstaller.STATUS_SUCCESS)
        assertEquals("success", result()!!["status"])
        assertEquals(false, otaHold())
        assertEquals(MainActivity::class.java.name, device.startedActivities().single().component!!.className)
        // A finished session is gone from the installer, so its state reads null.
        assertNull(ota("getSessionState", mapOf("sessionId" to 1)).value)
    }

    @Test
    fun aFailedInstallFreesTheHoldWithoutRelaunching() {
        install()
        // An aborted status maps to aborted, and the installer's message is kept alongside it.
        device.finishSession(1, PackageInstaller.STATUS_FAILURE_ABORTED, "cancelled")
        assertEquals(listOf("aborted", "cancelled"), listOf(result()!!["status"], result()!!["message"]))
        assertEquals(false, otaHold())
        assertTrue(device.startedActivities().isEmpty())
    }

    @Test
    fun aConfirmationThatFailedToOpenIsKeptUntilItOpensOnce() {
        install()
        // With checkActivities on, Robolectric throws when no activity resolves an intent, so
        // opening the confirmation fails.
        shadowOf(device.app).checkActivities(true)
        device.finishSession(1, PackageInstaller.STATUS_PENDING_USER_ACTION)
        // After the failed start, the confirmation intent stays stored with the result.
        assertEquals(true, result()!!["hasConfirmIntent"])
        assertEquals(false, ota("launchUserConfirmation", a1).value)
        assertEquals(true, result()!!["hasConfirmIntent"])
        shadowOf(device.app).checkActivities(false)
        // Once activities resolve, the retry opens the confirmation. The intent is then dropped,
        // so the next call returns false.
        assertEquals(true, ota("launchUserConfirmation", a1).value)
        assertEquals(false, ota("launchUserConfirmation", a1).value)
    }

    @Test
    fun resultsThatDoNotMatchTheAttemptAreDropped() {
        install()
        val action = "br.com.cynevik.cynevik_flutter.ACTION_MOBILE_UPDATE_INSTALL_RESULT"
        val extras = "br.com.cynevik.cynevik_flutter.EXTRA_"
        // The report is status 0 (STATUS_SUCCESS) for session 1 and carries the deployment id and
        // target version that install() recorded.
        fun report() = Intent(action).putExtra(PackageInstaller.EXTRA_SESSION_ID, 1).putExtra(PackageInstaller.EXTRA_STATUS, 0)
            .putExtra(extras + "DEPLOYMENT_ID", "d1").putExtra(extras + "TARGET_VERSION_CODE", 2L)
        // Each broadcast changes one field: deployment id, target version, session id, or an
        // attempt id other than a1. All four are dropped.
        device.broadcast(report().putExtra(extras + "DEPLOYMENT_ID", "d2"))
        device.broadcast(report().putExtra(extras + "TARGET_VERSION_CODE", 3L))
        device.broadcast(report().putExtra(PackageInstaller.EXTRA_SESSION_ID, 7))
        device.broadcast(report().putExtra(extras + "INSTALL_ATTEMPT_ID", "a9"))
        assertNull(result())
        // The report without any attempt id is accepted, so a missing attempt id passes while a
        // wrong one does not.
        device.broadcast(report())
        assertEquals("success", result()!!["status"])
    }

    @Test
    fun clearAndPruneForgetAttempts() {
        install()
        install("installAttemptId" to "a2")
        install("installAttemptId" to "a3")
        // Backdates the commit times of a1 and a2 by eight days. a3 keeps its fresh commit time.
        val eightDaysAgo = System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000
        MobileUpdatePrefs.getPreferences(device.app).edit()
            .putLong(MobileUpdatePrefs.committedAtKey("a1"), eightDaysAgo)
            .putLong(MobileUpdatePrefs.committedAtKey("a2"), eightDaysAgo).commit()
        // a1 is old and gets pruned. a2 is just as old but is named as the one to keep. a3 is
        // recent, survives pruning, and is then cleared explicitly.
        ota("pruneInstallAttempts", mapOf("keepInstallAttemptId" to "a2"))
        assertNull(ota("getInstallAttempt", a1).value)
        assertNotNull(ota("getInstallAttempt", mapOf("installAttemptId" to "a2")).value)
        assertEquals(true, ota("clearInstallAttempt", mapOf("installAttemptId" to "a3")).value)
        assertEquals(setOf("a2"), MobileUpdatePrefs.getAttemptIds(device.app))
    }
}
