/*
 * Drives the kiosk method channel as the Flutter UI does and checks each answered status map
 * against the device's actual state. Each test starts from a freshly launched Device, calls
 * "kiosk" (once also "tone"), and reads back lock-task packages, hidden apps and ownership from
 * DevicePolicyManager. It also checks the activity window's flags and attributes, the activities
 * the app started, and the "cynevik_kiosk" preferences. Tests expecting lock task or hidden apps
 * call makeOwner first. Maintenance is switched by writing the preference directly, not through
 * the channel.
 */
package app.kiosk

import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
import android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
import android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import app.start.Device
import br.com.cynevik.cynevik_flutter.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The kiosk channel, called as the Flutter UI calls it on the launched MainActivity. */
@RunWith(RobolectricTestRunner::class)
class KioskChannelTest {
    private lateinit var device: Device
    private val pkg = "br.com.cynevik.cynevik_flutter"
    /**
     * These are getters, not initialised vals, so they read the current device; a plain val would
     * touch the lateinit device before launch runs and throw.
     */
    private val dpm get() = device.app.getSystemService(DevicePolicyManager::class.java)!!
    /**
     * Writing maintenance_mode here changes what the next channel call sees.
     */
    private val prefs get() = device.app.getSharedPreferences("cynevik_kiosk", 0)
    private val windowFlags get() = device.activity.window.attributes.flags

    @Before
    fun launch() {
        device = Device.launch()
    }

    /**
     * Device.call idles the main looper before returning, so the Answer already holds the reply.
     */
    private fun kiosk(method: String, args: Map<String, Any?>? = null) = device.call("kiosk", method, args)

    /**
     * commit stores the flag synchronously, before the following call.
     */
    private fun maintenance(on: Boolean) = prefs.edit().putBoolean("maintenance_mode", on).commit()

    @Test
    fun startKioskClearsMaintenanceAndLocksTheTaskAsDeviceOwner() {
        // Ownership first: only a device owner gets whitelisted and locked (compare the next
        // test).
        device.makeOwner()
        // Maintenance is set before startKiosk so the answer shows starting clears it.
        maintenance(true)
        val status = kiosk("startKiosk").map
        assertEquals(false, status["isMaintenance"])
        assertEquals(true, status["started"])
        assertEquals(true, status["isWhitelisted"])
        assertEquals("locked", status["lockTaskMode"])
        // Both flags must be set: each masked value must be non-zero.
        assertTrue(windowFlags and FLAG_KEEP_SCREEN_ON != 0 && windowFlags and FLAG_FULLSCREEN != 0)
        assertEquals(LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, device.activity.window.attributes.layoutInDisplayCutoutMode)
    }

    @Test
    fun withoutDeviceOwnerKioskModeStartsWithoutLockTask() {
        // Without an owner the kiosk still reports started, but nothing is whitelisted and lock
        // task stays none.
        val status = kiosk("startKiosk").map
        assertEquals(true, status["started"])
        assertEquals(false, status["isWhitelisted"])
        assertEquals("none", status["lockTaskMode"])
    }

    @Test
    fun getStatusAnswersTheDiagnostics() {
        // A fresh launch with no owner: auto start defaults to true, the kiosk UI is already
        // active and started is null.
        assertEquals(
            mapOf(
                "isDeviceOwner" to false, "isAdminActive" to false, "isWhitelisted" to false,
                "isMaintenance" to false, "isAutoStartEnabled" to true, "hiddenAppsCount" to 0,
                "lockTaskMode" to "none", "isInLockTask" to false, "isKioskUiActive" to true,
                "otaHold" to false, "started" to null, "packageName" to pkg,
                "adminComponent" to "$pkg/.KioskDeviceAdminReceiver",
            ),
            kiosk("getStatus").value,
        )
    }

    @Test
    fun stopKioskEntersMaintenanceTearsDownAndRelaunches() {
        device.makeOwner()
        kiosk("startKiosk")
        val status = kiosk("stopKiosk").map
        assertEquals(true, status["isMaintenance"])
        assertEquals(false, status["isWhitelisted"])
        assertEquals("none", status["lockTaskMode"])
        assertEquals(false, status["isKioskUiActive"])
        assertEquals(0, windowFlags and (FLAG_KEEP_SCREEN_ON or FLAG_FULLSCREEN))
        // single() fails unless stopKiosk started exactly one activity, MainActivity.
        assertEquals(MainActivity::class.java.name, device.startedActivities().single().component!!.className)
    }

    @Test
    fun ensureKioskTearsDownInMaintenanceAndReentersOtherwise() {
        device.makeOwner()
        // stopKiosk leaves maintenance on, so this ensureKiosk tears down instead of entering
        // kiosk.
        kiosk("stopKiosk")
        val torn = kiosk("ensureKiosk").map
        assertEquals(false, torn["started"])
        assertEquals(false, torn["isKioskUiActive"])
        maintenance(false)
        val status = kiosk("ensureKiosk").map
        assertEquals(true, status["started"])
        assertEquals("locked", status["lockTaskMode"])
    }

    @Test
    fun applyPoliciesNeedsDeviceOwnerAndClearsThemInMaintenance() {
        assertEquals(false, kiosk("applyPolicies").map["started"])
        device.makeOwner()
        // Emptying the list first shows that applyPolicies itself restores [pkg].
        dpm.setLockTaskPackages(device.admin, arrayOf())
        assertEquals(true, kiosk("applyPolicies").map["started"])
        assertEquals(listOf(pkg), dpm.getLockTaskPackages(device.admin).toList())
        // In maintenance the same call clears the policies, so nothing is whitelisted.
        maintenance(true)
        assertEquals(false, kiosk("applyPolicies").map["isWhitelisted"])
    }

    @Test
    fun hideAppsHidesInstalledAppsAndSkipsProtectedHomeAndAbsentOnes() {
        device.makeOwner()
        device.installApp("com.whatsapp", false)
        device.installApp("com.example.home", true)
        device.installApp("com.example.stuck", false)
        // The shadow fails setApplicationHidden for this package, sending it to failed.
        shadowOf(dpm).failSetApplicationHiddenFor(listOf("com.example.stuck"))
        // One package per outcome: hidden, settings, home app, not installed, failing hide.
        val packages = listOf("com.whatsapp", "com.android.settings", "com.example.home", "com.absent", "com.example.stuck")
        val answer = kiosk("hideApps", mapOf("packages" to packages)).map
        assertEquals(listOf("com.whatsapp"), answer["hidden"])
        // Skipped keeps request order.
        assertEquals(listOf("com.android.settings", "com.example.home", "com.absent"), answer["skipped"])
        assertEquals(listOf("com.example.stuck"), answer["failed"])
        assertTrue(dpm.isApplicationHidden(device.admin, "com.whatsapp"))
        assertEquals(1, kiosk("getStatus").map["hiddenAppsCount"])
    }

    @Test
    fun hideAppsWithAnEmptyListHidesTheLaunchableApps() {
        device.makeOwner()
        device.installApp("com.example.notes", false)
        device.installApp("com.example.home", true)
        // An empty list means the launcher apps: notes is hidden, the home-only app is not.
        assertEquals(listOf("com.example.notes"), kiosk("hideApps", mapOf("packages" to emptyList<String>())).map["hidden"])
        // The app's own package stays visible although it is launchable.
        assertFalse(dpm.isApplicationHidden(device.admin, pkg))
    }

    @Test
    fun hideAppsWithoutDeviceOwnerHidesNothing() {
        device.installApp("com.whatsapp", false)
        val empty = emptyList<String>()
        // Without an owner all three lists come back empty, even for an installed package.
        assertEquals(mapOf("hidden" to empty, "skipped" to empty, "failed" to empty), kiosk("hideApps", mapOf("packages" to listOf("com.whatsapp"))).value)
    }

    @Test
    fun showHiddenAppsUnhidesTheRecordedAppsAndForgetsThem() {
        device.makeOwner()
        device.installApp("com.b.app", false)
        device.installApp("com.a.app", false)
        // Hidden in b-then-a order; the test expects listHiddenApps to answer a, b.
        kiosk("hideApps", mapOf("packages" to listOf("com.b.app", "com.a.app")))
        assertEquals(listOf("com.a.app", "com.b.app"), kiosk("listHiddenApps").value)
        // Compared as a set, so the order of shown is left open.
        assertEquals(setOf("com.a.app", "com.b.app"), (kiosk("showHiddenApps").map["shown"] as List<*>).toSet())
        assertFalse(dpm.isApplicationHidden(device.admin, "com.a.app"))
        assertEquals(emptyList<String>(), kiosk("listHiddenApps").value)
    }

    @Test
    fun setAutoStartStoresTheFlagDefaultingToOn() {
        // With no arguments the flag returns to true, the default.
        assertEquals(false, kiosk("setAutoStart", mapOf("enabled" to false)).map["isAutoStartEnabled"])
        assertEquals(true, kiosk("setAutoStart").map["isAutoStartEnabled"])
    }

    @Test
    fun systemUiCallsShowOrHideTheBarsAndSetTheKioskUiFlag() {
        val decor = device.activity.window.decorView
        kiosk("showSystemUi")
        assertEquals(false, kiosk("getStatus").map["isKioskUiActive"])
        // showSystemUi resets the legacy flags to SYSTEM_UI_FLAG_VISIBLE (0), drops fullscreen and
        // restores fitting system windows.
        assertEquals(View.SYSTEM_UI_FLAG_VISIBLE, decor.systemUiVisibility)
        assertEquals(0, windowFlags and FLAG_FULLSCREEN)
        assertTrue(device.activity.window.decorFitsSystemWindows())
        kiosk("hideSystemUi")
        assertEquals(true, kiosk("getStatus").map["isKioskUiActive"])
        // hideSystemUi sets both the legacy HIDE_NAVIGATION bit and the insets controller, whose
        // bars return only transiently on a swipe.
        assertTrue(decor.systemUiVisibility and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION != 0)
        assertFalse(device.activity.window.decorFitsSystemWindows())
        assertEquals(BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, device.activity.window.insetsController!!.systemBarsBehavior)
    }

    @Test
    fun openWifiSettingsAllowsTheSettingsAppUntilTheAppResumes() {
        device.makeOwner()
        kiosk("startKiosk")
        assertEquals(true, kiosk("openWifiSettings").value)
        assertEquals(Settings.ACTION_WIFI_SETTINGS, device.startedActivities().single().action)
        // Settings is appended after the app so it may run in the locked task.
        assertEquals(listOf(pkg, "com.android.settings"), dpm.getLockTaskPackages(device.admin).toList())
        device.controller.pause()
        // 500 ms paused starts nothing, so the app does not pull itself back while Settings is
        // shown.
        device.advance(500)
        assertTrue(device.startedActivities().isEmpty())
        device.controller.resume()
        // Resuming narrows the list back to the app alone.
        assertEquals(listOf(pkg), dpm.getLockTaskPackages(device.admin).toList())
    }

    @Test
    fun clearDeviceOwnerGivesUpOwnershipOnlyWhenHeld() {
        assertEquals(false, kiosk("clearDeviceOwner").value)
        device.makeOwner()
        assertEquals(true, kiosk("clearDeviceOwner").value)
        // OwnedDevicePolicy really clears the owner, so this proves the app called
        // clearDeviceOwnerApp.
        assertFalse(dpm.isDeviceOwnerApp(pkg))
    }

    @Test
    fun restartAppRelaunchesInAFreshTask() {
        assertEquals(true, kiosk("restartApp").value)
        val launch = device.startedActivities().single()
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        // Masking with the pair must give the pair: both NEW_TASK and CLEAR_TASK are set.
        val freshTask = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        assertEquals(freshTask, launch.flags and freshTask)
    }

    @Test
    fun unknownMethodsAreNotImplemented() {
        // The tone channel, a KioskCallHandler with mode 1, also answers notImplemented.
        assertFalse(kiosk("reboot").implemented)
        assertFalse(device.call("tone", "reboot").implemented)
    }
}
