/*
 * Drives MainActivity through Robolectric's activity controller and a fresh Device per test,
 * covering several behaviours: when the app brings itself back, how kiosk mode is torn down or
 * re-applied, how hidden system bars return, how the tone channel plays beeps, and what the boot
 * and device-admin receivers do. Relaunch decisions read state that tests set directly: the static
 * MobileUpdatePrefs.activeSessionId and the maintenance_mode flag in the kiosk preferences file.
 * Delayed behaviour is checked by advancing the clock with device.advance.
 */
package br.com.cynevik.cynevik_flutter

import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.view.View
import android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN
import app.kiosk.MobileUpdatePrefs
import app.start.Device
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToneGenerator

/** MainActivity's life cycle, the tone channel, and the boot and device-admin receivers. */
@RunWith(RobolectricTestRunner::class)
class LifecycleToneAndReceiversTest {
    private lateinit var device: Device
    /**
     * A getter, so each use reads the preferences of the Device created in launch().
     */
    private val prefs get() = device.app.getSharedPreferences("cynevik_kiosk", 0)

    @Before
    fun launch() {
        device = Device.launch()
    }

    private fun started() = device.startedActivities().map { it.component?.className }

    /**
     * commit() writes synchronously, so the next lifecycle call already sees the flag.
     */
    private fun maintenance(on: Boolean) = prefs.edit().putBoolean("maintenance_mode", on).commit()

    @Test
    fun pauseAndLeaveHintBringTheAppBackOnceAfter450Ms() {
        device.controller.userLeaving().pause()
        // At 449 ms nothing has started. The 450th millisecond triggers exactly one MainActivity
        // start.
        device.advance(449)
        assertEquals(emptyList<String>(), started())
        device.advance(1)
        assertEquals(listOf(MainActivity::class.java.name), started())
    }

    @Test
    fun noRelaunchWhileAnUpdateIsHeldOrInMaintenance() {
        // A nonzero active session id counts as an update in progress and suppresses the relaunch.
        MobileUpdatePrefs.activeSessionId = 1
        device.controller.pause()
        device.advance(500)
        assertEquals(emptyList<String>(), started())
        MobileUpdatePrefs.activeSessionId = 0
        // Resumes first so the next pause is a real transition, with maintenance as the only
        // reason left to stay away.
        device.controller.resume()
        maintenance(true)
        device.controller.pause()
        device.advance(500)
        assertEquals(emptyList<String>(), started())
    }

    @Test
    fun launchInMaintenanceTearsKioskModeDown() {
        device.makeOwner()
        device.call("kiosk", "startKiosk")
        maintenance(true)
        // A second launch reads maintenance mode on create: the kiosk flag goes off, lock task
        // ends and the fullscreen flag is cleared.
        val relaunched = Device.launch()
        assertFalse(relaunched.activity.kioskActive)
        assertEquals("none", relaunched.lockTaskMode())
        assertEquals(0, relaunched.activity.window.attributes.flags and FLAG_FULLSCREEN)
    }

    @Test
    fun resumeReappliesKioskMode() {
        device.makeOwner()
        device.call("kiosk", "startKiosk")
        // Lock task is ended from outside the app, and the next resume must start it again.
        device.activity.stopLockTask()
        device.controller.pause().resume()
        assertEquals("locked", device.lockTaskMode())
    }

    @Test
    fun backIsIgnoredOnlyInKioskMode() {
        // A fresh launch is in kiosk mode, so back is swallowed. After showSystemUi, back finishes
        // the activity as usual.
        device.activity.onBackPressed()
        assertFalse(device.activity.isFinishing)
        device.call("kiosk", "showSystemUi")
        device.activity.onBackPressed()
        assertTrue(device.activity.isFinishing)
    }

    @Test
    fun barsAreHiddenAgainOnFocusAndWhenTheNavigationBarShows() {
        val decor = device.activity.window.decorView
        // Clearing visibility simulates the bars returning. Both focus gain and the visibility
        // listener must restore HIDE_NAVIGATION.
        decor.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
        device.controller.windowFocusChanged(true)
        assertTrue(decor.systemUiVisibility and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION != 0)
        decor.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
        decor.dispatchSystemUiVisibilityChanged(View.SYSTEM_UI_FLAG_VISIBLE)
        assertTrue(decor.systemUiVisibility and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION != 0)
    }

    @Test
    fun beepClampsItsDurationAndReusesOneGenerator() {
        device.call("tone", "beep", mapOf("durationMs" to 1000))
        val generator = device.activity.toneHolder!!.tone
        device.call("tone", "beep", mapOf("durationMs" to 10))
        device.call("tone", "beep")
        // Durations clamp into 40..400 ms with a default of 120: 1000 plays 400, 10 plays 40, and
        // no argument plays 120.
        assertEquals(listOf(400L, 40L, 120L), ShadowToneGenerator.getPlayedTones().map { it.duration().toMillis() })
        assertSame(generator, device.activity.toneHolder!!.tone)
    }

    @Test
    fun stopBeforeAnyBeepDoesNothing() {
        // stop answers as implemented without a generator and does not create one.
        assertTrue(device.call("tone", "stop").implemented)
        assertNull(device.activity.toneHolder)
    }

    @Test
    fun bootStartsTheAppUnlessAutostartIsOffOrInMaintenanceButAnUpdateAlwaysDoes() {
        val main = listOf(MainActivity::class.java.name)
        // Boot starts MainActivity only while autostart is on and maintenance is off. A package
        // replacement starts it even in maintenance.
        device.broadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(main, started())
        device.call("kiosk", "setAutoStart", mapOf("enabled" to false))
        device.broadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(emptyList<String>(), started())
        device.call("kiosk", "setAutoStart", mapOf("enabled" to true))
        maintenance(true)
        device.broadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(emptyList<String>(), started())
        device.broadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        assertEquals(main, started())
    }

    @Test
    fun enablingTheAdminAppliesTheKioskPolicies() {
        device.makeOwner()
        val dpm = device.app.getSystemService(DevicePolicyManager::class.java)!!
        // After makeOwner, the app's own package is the only lock-task package set for the admin.
        assertEquals(listOf(device.app.packageName), dpm.getLockTaskPackages(device.admin).toList())
    }
}
