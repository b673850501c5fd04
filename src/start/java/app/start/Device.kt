// The start's host: the device and the Flutter side around the app, under Robolectric. It launches
// MainActivity as the launcher does, calls the app's channels as the Flutter UI does, and plays what
// the system, the package installer and the user do. The tests drive the app through it too.
package app.start

import android.app.ActivityManager
import android.app.Application
import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.IntentSender
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import android.provider.Settings
import app.kiosk.MobileUpdatePrefs
import br.com.cynevik.cynevik_flutter.KioskDeviceAdminReceiver
import br.com.cynevik.cynevik_flutter.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowApplicationPackageManager
import org.robolectric.shadows.ShadowDevicePolicyManager
import org.robolectric.shadows.ShadowPackageInstaller
import org.robolectric.shadows.ShadowToneGenerator
import org.robolectric.util.ReflectionHelpers
import java.security.cert.X509Certificate
import java.time.Duration
import java.util.UUID
import java.util.jar.JarFile

/**
 * The constructor is private, so a Device only comes from launch(), which resets the app's static
 * state first.
 */
class Device private constructor(val controller: ActivityController<MainActivity>) {
    val app: Application = RuntimeEnvironment.getApplication()
    val activity: MainActivity get() = controller.get()
    val admin = ComponentName(app, KioskDeviceAdminReceiver::class.java)
    /**
     * The played-tone list is static and shared across devices, so play() prints only the tones
     * after this count.
     */
    private var tonesHeard = ShadowToneGenerator.getPlayedTones().size

    companion object {
        /** The update APK that the build makes and signs. */
        const val UPDATE_APK = "target/apk/update.apk"

        /**
         * A device with an Android id and the app installed, signed with the build's key; the app
         * launched from the launcher (create, start, resume, visible) in a fresh process.
         */
        fun launch(): Device {
            val app = RuntimeEnvironment.getApplication()
            // MobileUpdatePrefs keeps static state that would outlive a launch. Clearing it stands
            // for a fresh process.
            MobileUpdatePrefs.activeSessionId = 0
            MobileUpdatePrefs.cachedStore = null
            // Each launch gets 16 characters of a random UUID, hyphen included, so fingerprints
            // differ between runs.
            Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, UUID.randomUUID().toString().take(16))
            // The installed app takes the update APK's signer, so both certificates match. This is
            // null when the APK is missing or unsigned.
            shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo =
                app.packageManager.getPackageArchiveInfo(UPDATE_APK, PackageManager.GET_SIGNING_CERTIFICATES)?.signingInfo
            val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
            // setup() runs create, start, post-create, resume and visible.
            return Device(Robolectric.buildActivity(MainActivity::class.java, launch).setup())
        }

        /** JSON as the Flutter codec decodes it: objects as maps, arrays as lists. */
        fun decode(value: Any?): Any? = when (value) {
            // NULL is matched first, so a JSON null becomes null rather than the sentinel object.
            JSONObject.NULL -> null
            is JSONObject -> value.keys().asSequence().associateWith { decode(value.get(it)) }
            is JSONArray -> (0 until value.length()).map { decode(value.get(it)) }
            else -> value
        }

        /**
         * Backslashes and quotes inside strings are escaped, and maps keep their entry order.
         * Example: mapOf("a" to 1) renders as {"a": 1}.
         */
        fun render(value: Any?): String = when (value) {
            null -> "null"
            is String -> "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
            is Map<*, *> -> value.entries.joinToString(", ", "{", "}") { "${render(it.key)}: ${render(it.value)}" }
            is Collection<*> -> value.joinToString(", ", "[", "]") { render(it) }
            else -> value.toString()
        }
    }

    /** What the Flutter side gets back from one call. */
    class Answer : MethodChannel.Result {
        var value: Any? = null
        var error: String? = null
        var message: String? = null
        var implemented = true

        @Suppress("UNCHECKED_CAST")
        val map: Map<String, Any?> get() = value as Map<String, Any?>

        override fun success(result: Any?) { value = result }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            error = errorCode
            message = errorMessage
        }
        /**
         * Value and error stay null, and toString reports notImplemented before anything else.
         */
        override fun notImplemented() { implemented = false }
        override fun toString() = when {
            !implemented -> "notImplemented"
            error != null -> "error $error: $message"
            else -> render(value)
        }
    }

    /** One call on a channel, as the Flutter UI sends it. */
    fun call(channel: String, method: String, args: Map<String, Any?>? = null): Answer {
        val answer = Answer()
        // idle() runs anything the handler posted to the main looper before the answer is
        // returned.
        activity.flutterEngine!!.dartExecutor.binaryMessenger.send(channel, MethodCall(method, args), answer)
        idle()
        return answer
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The paused main looper's clock moves forward, running messages that fall due within millis.
     */
    fun advance(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Provisions the app as device owner, as `dpm set-device-owner` does. */
    fun makeOwner() {
        val dpm = shadowOf(app.getSystemService(DevicePolicyManager::class.java)!!)
        dpm.setDeviceOwner(admin)
        // The enabled broadcast is sent too, so the app's admin receiver reacts as it would after
        // real provisioning.
        app.sendBroadcast(Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setComponent(admin))
        idle()
    }

    /** Installs a package with a launcher activity, or a home activity. */
    fun installApp(packageName: String, home: Boolean) {
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply {
            this.packageName = packageName
            applicationInfo = ApplicationInfo().apply { this.packageName = packageName }
        })
        val component = ComponentName(packageName, "$packageName.MainActivity")
        // Without the intent filter below, the package would count neither as launchable nor as
        // home.
        pm.addActivityIfNotPresent(component)
        pm.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply {
            addCategory(if (home) Intent.CATEGORY_HOME else Intent.CATEGORY_LAUNCHER)
        })
    }

    fun broadcast(intent: Intent) {
        app.sendBroadcast(intent)
        idle()
    }

    /**
     * The package installer's report on a committed session, through the result intent the app
     * gave it; pending user action (-1) carries the installer's confirmation. A session that
     * ends is gone afterwards. False when the app committed no such session.
     */
    fun finishSession(sessionId: Int, status: Int, message: String? = null): Boolean {
        val installer = app.packageManager.packageInstaller
        // An ended session was abandoned, so a second report for it answers false.
        if (installer.getSessionInfo(sessionId) == null) return false
        // receiver stays null until the app commits, so an open but uncommitted session also
        // answers false.
        val receiver = Shadow.extract<CommittedSession>(installer.openSession(sessionId)).receiver ?: return false
        val fillIn = Intent()
            .putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId)
            .putExtra(PackageInstaller.EXTRA_STATUS, status)
            .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message)
        // Pending user action keeps the session, so it can be reported again after the
        // confirmation.
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            fillIn.putExtra(Intent.EXTRA_INTENT, Intent("android.content.pm.action.CONFIRM_INSTALL")
                .setPackage("com.android.packageinstaller")
                .putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId))
        } else {
            // The session is abandoned before the send, so the receiver already finds it gone, as
            // after a real install.
            installer.abandonSession(sessionId)
        }
        // These extras fill into the app's PendingIntent. An immutable one would drop them.
        receiver.sendIntent(app, 0, fillIn, null, null)
        idle()
        return true
    }

    /** The activities the app started since the last look. */
    fun startedActivities(): List<Intent> = generateSequence { shadowOf(app).nextStartedActivity }.toList()

    /**
     * Any other state, LOCK_TASK_MODE_NONE included, prints as none.
     */
    fun lockTaskMode(): String = when (app.getSystemService(ActivityManager::class.java)!!.lockTaskModeState) {
        ActivityManager.LOCK_TASK_MODE_LOCKED -> "locked"
        ActivityManager.LOCK_TASK_MODE_PINNED -> "pinned"
        else -> "none"
    }

    /** Plays one line of a start script and answers what it printed. */
    fun play(line: String): List<String> {
        // words keeps the JSON argument whole as its third field, and parts splits once more.
        // Example: "session 7 0 done fast" gives parts [session, 7, 0, done fast].
        val words = line.trim().split(Regex("\\s+"), limit = 3)
        val parts = line.trim().split(Regex("\\s+"), limit = 4)
        val out = ArrayList<String>()
        fun json(index: Int): Map<String, Any?>? =
            words.getOrNull(index)?.let { @Suppress("UNCHECKED_CAST") (decode(JSONObject(it)) as Map<String, Any?>) }
        when (words[0]) {
            "device" -> if (words[1] == "owner") makeOwner() else installApp(parts[2], parts.getOrNull(3) == "home")
            "broadcast" -> broadcast(Intent(words[1]).apply {
                json(2)?.forEach { (key, value) ->
                    when {
                        // JSON numbers decode as Int when they fit, so a string such as "7L" is
                        // how a script asks for a long extra of 7.
                        value is String && value.matches(Regex("-?\\d+L")) -> putExtra(key, value.dropLast(1).toLong())
                        value is Int -> putExtra(key, value)
                        value is Long -> putExtra(key, value)
                        value is Boolean -> putExtra(key, value)
                        else -> putExtra(key, value?.toString())
                    }
                }
            })
            "session" -> {
                // The fields are the session id, the status and an optional message that may
                // contain spaces.
                if (!finishSession(parts[1].toInt(), parts[2].toInt(), parts.getOrNull(3))) out += "no committed session ${parts[1]}"
            }
            "activity" -> when (words[1]) {
                "pause" -> controller.pause()
                "resume" -> controller.resume()
                "leave" -> controller.userLeaving()
                "back" -> { activity.onBackPressed(); out += "finishing: ${activity.isFinishing}" }
                "focus" -> controller.windowFocusChanged(true)
                else -> out += "unknown activity event ${words[1]}"
            }
            "wait" -> advance(words[1].toLong())
            else -> out += call(words[0], words[1], json(2)).toString()
        }
        // Every line ends with the same report: started activities, new tones, lock task state
        // and, for the owner, the allow-list.
        startedActivities().forEach { out += "started: $it" }
        val tones = ShadowToneGenerator.getPlayedTones()
        tones.drop(tonesHeard).forEach { out += "tone: type ${it.type()} for ${it.duration().toMillis()} ms" }
        tonesHeard = tones.size
        val dpm = app.getSystemService(DevicePolicyManager::class.java)!!
        // The allow-list is read only for the owner. For anyone else it is left out.
        val allowed = if (dpm.isDeviceOwnerApp(app.packageName)) ", allowed ${dpm.getLockTaskPackages(admin).toList()}" else ""
        out += "lock task: ${lockTaskMode()}$allowed"
        return out
    }
}

/**
 * The package installer's session as a device has it: a commit keeps the app's result intent for
 * the installer's report (Device.finishSession) instead of reporting success at once.
 */
@Implements(PackageInstaller.Session::class)
class CommittedSession : ShadowPackageInstaller.ShadowSession() {
    /**
     * This stays null until commit, and Device.finishSession answers false while it is.
     */
    var receiver: IntentSender? = null

    @Implementation
    override fun commit(statusReceiver: IntentSender) {
        // No report is sent here, so the session stays open until finishSession ends it.
        receiver = statusReceiver
    }
}

/** Device policy as a device has it: giving up device ownership clears the owner and its admin. */
@Implements(DevicePolicyManager::class)
class OwnedDevicePolicy : ShadowDevicePolicyManager() {
    @Implementation
    fun clearDeviceOwnerApp(packageName: String) {
        // As on the platform, a call from a non-owner throws a SecurityException.
        if (!isDeviceOwnerApp(packageName)) throw SecurityException("$packageName is not the device owner")
        removeActiveAdmin(deviceOwnerComponentOnAnyUser)
        // The owner lives in a static field of ShadowDevicePolicyManager. Nulling it makes
        // isDeviceOwnerApp false afterwards.
        ReflectionHelpers.setStaticField(ShadowDevicePolicyManager::class.java, "deviceOwner", null)
    }
}

/**
 * Android's check of an APK's signature, which Robolectric's parser cannot make on the JVM: the
 * package is parsed as usual, the JDK verifies the jar signature, and the signer's certificate goes
 * into the package info. An APK without a valid signature gives null, as on a device.
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
class SignedArchives : ShadowApplicationPackageManager() {
    @Implementation
    override fun getPackageArchiveInfo(archiveFilePath: String, flags: Int): PackageInfo? {
        val signingFlags = PackageManager.GET_SIGNATURES or PackageManager.GET_SIGNING_CERTIFICATES
        // The base parse never sees the signing flags. Those are served below.
        val info = super.getPackageArchiveInfo(archiveFilePath, flags and signingFlags.inv())
        // Without a signing flag the parse is returned as it is, even for an unsigned APK.
        if (info == null || flags and signingFlags == 0) return info
        val signer = try {
            JarFile(archiveFilePath, true).use { jar ->
                val entry = jar.getJarEntry("AndroidManifest.xml")
                // The entry must be read to the end before codeSigners is set. With verification
                // on, reading also throws on an altered entry.
                jar.getInputStream(entry).use { it.readBytes() }
                // Only the manifest entry's first signer and the first certificate of its path are
                // used.
                entry.codeSigners?.firstOrNull()?.signerCertPath?.certificates?.firstOrNull() as X509Certificate?
            }
        } catch (e: Exception) {
            // Any failure, whether unsigned or unreadable, ends in null, like an invalid
            // signature.
            null
        } ?: return null
        val signatures = arrayOf(Signature(signer.encoded))
        // signingInfo is filled for either signing flag, but signatures only for GET_SIGNATURES.
        info.signingInfo = SigningInfo().also { shadowOf(it).setSignatures(signatures) }
        if (flags and PackageManager.GET_SIGNATURES != 0) info.signatures = signatures
        return info
    }
}
