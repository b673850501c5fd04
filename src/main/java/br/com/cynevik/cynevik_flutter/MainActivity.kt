/*
 * Hosts the kiosk screen and switches between kiosk and maintenance behavior, based on the
 * "maintenance_mode" flag in the "cynevik_kiosk" preferences. The activity reads this flag again
 * at each lifecycle step instead of caching it. When kiosk mode is on, it applies policies, hides
 * the system bars, excludes its task from recents and starts lock task. When the app is paused or
 * left, it posts relaunchTask to bring itself back. That relaunch is suppressed in maintenance
 * mode, while an OTA hold is active, or while launchExternalApp has just opened another app.
 * MobileUpdatePrefs.activeSessionId is the shared OTA hold: processPendingActions raises it, and
 * lock task and relaunching both stay off while it is above zero.
 */
package br.com.cynevik.cynevik_flutter

import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import app.kiosk.DeviceSupport
import app.ota.tone.ToneHolder
import app.kiosk.LockScreenFlags
import app.kiosk.MobileUpdatePrefs
import app.kiosk.SystemUiVisibilityListener
import app.ota.install.BaseActivity
import app.ota.install.WindowAttributesHelper
import app.ota.install.WindowInsetsHelper

class MainActivity : BaseActivity() {

    /**
     * True only after enterKioskMode has fully run and until a maintenance branch clears it;
     * back-press handling, relaunching and UI hiding all depend on it.
     */
    var kioskActive = false
    /**
     * Set by launchExternalApp so that the pause it triggers does not schedule a relaunch;
     * onResume clears it.
     */
    var launchingExternal = false
    var toneHolder: ToneHolder? = null
    val handler = Handler(Looper.getMainLooper())
    /**
     * Kept as a single instance so that removeCallbacks can cancel exactly the pending relaunch.
     */
    val relaunchTask = Runnable { relaunchSelf() }

    companion object {
        const val DEFAULT_FLAGS = 0
    }

    /**
     * The reorder and single-top flags bring an existing instance forward instead of stacking a
     * new one. Any failure is swallowed.
     */
    fun relaunchSelf() {
        try {
            val intent = Intent(this, MainActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        } catch (_: Exception) {
            // Ignore
        }
    }

    /**
     * Undoes the recents, lock-screen and keep-awake changes made by enterKioskMode. It does not
     * stop lock task, so callers do that themselves.
     */
    fun exitKioskMode() {
        setExcludeFromRecents(false)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            LockScreenFlags.clearShowWhenLocked(this)
            LockScreenFlags.clearTurnScreenOn(this)
        } else {
            @Suppress("DEPRECATION")
            window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        }
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * Returns false and changes nothing in maintenance mode; otherwise it returns true after the
     * full setup.
     */
    fun enterKioskMode(): Boolean {
        val prefs = getSharedPreferences("cynevik_kiosk", Context.MODE_PRIVATE)
        val maintenanceMode = prefs.getBoolean("maintenance_mode", false)
        if (maintenanceMode) {
            return false
        }

        DeviceSupport.applyKioskPolicies(this)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val params = window.attributes
            WindowAttributesHelper.configure(params)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            LockScreenFlags.setShowWhenLocked(this)
            LockScreenFlags.setTurnScreenOn(this)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        }
        hideSystemUi()
        // kioskActive is set before lock task starts, so any pause from this point on already
        // counts as a kiosk pause.
        kioskActive = true
        setExcludeFromRecents(true)
        startLockTaskIfAllowed()
        return true
    }

    /**
     * Starts lock task only if the app is device owner, is allowed to use lock task, and has no
     * OTA hold. Otherwise it does nothing, and startLockTask errors are ignored.
     */
    fun startLockTaskIfAllowed() {
        val dpm = getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        val isDeviceOwner = dpm.isDeviceOwnerApp(packageName)
        val isPermitted = dpm.isLockTaskPermitted(packageName)

        if (isDeviceOwner && isPermitted && MobileUpdatePrefs.activeSessionId <= 0) {
            try {
                startLockTask()
            } catch (_: Exception) {
                // Ignore
            }
        }
    }

    override fun onBackPressed() {
        val prefs = getSharedPreferences("cynevik_kiosk", Context.MODE_PRIVATE)
        val maintenanceMode = prefs.getBoolean("maintenance_mode", false)

        // Ignora o botão 'Voltar' se o modo kiosk estiver ativo e o app não estiver em modo manutenção
        if (!kioskActive || maintenanceMode) {
            super.onBackPressed()
        }
    }

    /**
     * processPendingActions runs first so that a pending OTA hold is already in place before
     * enterKioskMode tries to start lock task.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        processPendingActions()

        val prefs = getSharedPreferences("cynevik_kiosk", Context.MODE_PRIVATE)
        val maintenanceMode = prefs.getBoolean("maintenance_mode", false)

        if (maintenanceMode) {
            kioskActive = false
            DeviceSupport.clearKioskPolicies(this)
            try {
                stopLockTask()
            } catch (_: Exception) {
                // Ignore
            }
            exitKioskMode()
            showSystemUi()
            return
        }

        enterKioskMode()
    }

    /**
     * Cancels any posted relaunch so it cannot fire after destruction, then releases the tone held
     * by toneHolder.
     */
    override fun onDestroy() {
        handler.removeCallbacks(relaunchTask)
        toneHolder?.let {
            try {
                it.tone?.release()
            } catch (_: Exception) {
                // Ignore
            }
            it.tone = null
        }
        toneHolder = null
        super.onDestroy()
    }

    /**
     * Every pause asks for a relaunch; scheduleRelaunch decides whether one is actually posted.
     */
    override fun onPause() {
        super.onPause()
        scheduleRelaunch()
    }

   /**
    * Maintenance mode fully tears down kiosk state and cancels any pending relaunch, because it
    * can be switched on while the activity sits in the background.
    */
   override fun onResume() {
    super.onResume()
    processPendingActions()

    val prefs = getSharedPreferences("cynevik_kiosk", Context.MODE_PRIVATE)
    val maintenanceMode = prefs.getBoolean("maintenance_mode", false)

    if (maintenanceMode) {
        kioskActive = false

        DeviceSupport.clearKioskPolicies(this)

        try {
            stopLockTask()
        } catch (_: Exception) {
            // Ignore
        }

        exitKioskMode()
        showSystemUi()

        handler.removeCallbacks(relaunchTask)
        return
    }

    // Coming back from an external app closes that window, so later pauses trigger relaunches
    // again.
    if (launchingExternal) {
        launchingExternal = false
    }

    if (kioskActive) {
        val dpm = getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        if (dpm.isDeviceOwnerApp(packageName)) {
            // Resets the lock-task allowlist to this app alone, removing the settings package that
            // launchExternalApp may have added.
            dpm.setLockTaskPackages(
                ComponentName(this, KioskDeviceAdminReceiver::class.java),
                arrayOf(packageName)
            )
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            LockScreenFlags.setShowWhenLocked(this)
            LockScreenFlags.setTurnScreenOn(this)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        }
        hideSystemUi()
        startLockTaskIfAllowed()
    }
}

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        scheduleRelaunch()
    }

    /**
     * Regaining focus re-hides the bars, which can reappear after dialogs or swipe gestures.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            val prefs = getSharedPreferences("cynevik_kiosk", Context.MODE_PRIVATE)
            val maintenanceMode = prefs.getBoolean("maintenance_mode", false)
            if (kioskActive && !maintenanceMode) {
                hideSystemUi()
            }
        }
    }

    /**
     * On Android R and newer it hides the bars through the insets controller. The deprecated
     * visibility flags below are still applied on every version. A new visibility listener is
     * registered on each call.
     */
    fun hideSystemUi() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsHelper.prepareInsets(window)
            val controller = window.insetsController
            controller?.let {
                it.hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                WindowInsetsHelper.applyInsets(it)
            }
        }
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LOW_PROFILE)

        @Suppress("DEPRECATION")
        window.decorView.setOnSystemUiVisibilityChangeListener(SystemUiVisibilityListener(this))
    }

    /**
     * Returns false if the intent cannot be started, and also clears launchingExternal in that
     * case.
     */
    fun launchExternalApp(action: String): Boolean {
        return try {
            val prefs = getSharedPreferences("cynevik_kiosk", Context.MODE_PRIVATE)
            val maintenanceMode = prefs.getBoolean("maintenance_mode", false)
            if (!maintenanceMode && kioskActive) {
                val dpm = getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
                if (dpm.isDeviceOwnerApp(packageName)) {
                    // During kiosk mode the settings package is added to the lock-task allowlist
                    // so the launched screen can open; onResume removes it again.
                    dpm.setLockTaskPackages(
                        ComponentName(this, KioskDeviceAdminReceiver::class.java),
                        arrayOf(packageName, "com.android.settings")
                    )
                }
            }

            // The flag is set and the pending relaunch is cancelled before startActivity, so the
            // pause that follows does not pull this activity back over the external app.
            launchingExternal = true
            handler.removeCallbacks(relaunchTask)

            val intent = Intent(action)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
            true
        } catch (_: Exception) {
            launchingExternal = false
            false
        }
    }

    /**
     * Posts at most one relaunch: removing the previous one first means that, for example,
     * onUserLeaveHint followed by onPause still produces a single run 450 ms after the later call.
     */
    fun scheduleRelaunch() {
        val prefs = getSharedPreferences("cynevik_kiosk", Context.MODE_PRIVATE)
        val maintenanceMode = prefs.getBoolean("maintenance_mode", false)
        val otaHeld = MobileUpdatePrefs.activeSessionId > 0
        if (kioskActive && !maintenanceMode && !otaHeld && !launchingExternal) {
            handler.removeCallbacks(relaunchTask)
            handler.postDelayed(relaunchTask, 450L)
        }
    }

    /**
     * Changes only the first entry of appTasks. With no tasks it does nothing, and errors are
     * ignored.
     */
    fun setExcludeFromRecents(exclude: Boolean) {
        try {
            val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val tasks = am.appTasks
            val task = if (tasks.isEmpty()) null else tasks[0]
            task?.setExcludeFromRecents(exclude)
        } catch (_: Exception) {
            // Ignore
        }
    }

    /**
     * Removes the visibility listener first, so showing the bars does not set off the listener
     * registered by hideSystemUi.
     */
    fun showSystemUi() {
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        @Suppress("DEPRECATION")
        window.decorView.setOnSystemUiVisibilityChangeListener(null)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsHelper.restoreInsets(window)
            val controller = window.insetsController
            controller?.show(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
        }
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
    }

    /**
     * Builds a status snapshot from live system state and stored preferences. "started" simply
     * echoes the caller's argument, and adminComponent is built as a text string rather than read
     * from the system.
     */
    fun buildDiagnostics(recovered: Boolean?): Map<String, Any?> {
        val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val lockTaskMode = am.lockTaskModeState
        val inLockTask = lockTaskMode != ActivityManager.LOCK_TASK_MODE_NONE
        val dpm = DeviceSupport.devicePolicyManager(this)
        val isDeviceOwner = dpm.isDeviceOwnerApp(packageName)
        val isAdminActive = dpm.isAdminActive(ComponentName(this, KioskDeviceAdminReceiver::class.java))
        val isWhitelisted = dpm.isLockTaskPermitted(packageName)
        val prefs = getSharedPreferences("cynevik_kiosk", Context.MODE_PRIVATE)
        val isMaintenance = prefs.getBoolean("maintenance_mode", false)
        val isAutoStart = prefs.getBoolean("auto_start_enabled", true)
        val hiddenApps = prefs.getStringSet("hidden_packages", emptySet())?.toSet() ?: emptySet()

        // Any lock-task state other than locked or pinned is reported as "none".
        val mode = when (lockTaskMode) {
            ActivityManager.LOCK_TASK_MODE_LOCKED -> "locked"
            ActivityManager.LOCK_TASK_MODE_PINNED -> "pinned"
            else -> "none"
        }

        val otaHeld = MobileUpdatePrefs.activeSessionId > 0
        return mapOf(
            "isDeviceOwner" to isDeviceOwner,
            "isAdminActive" to isAdminActive,
            "isWhitelisted" to isWhitelisted,
            "isMaintenance" to isMaintenance,
            "isAutoStartEnabled" to isAutoStart,
            "hiddenAppsCount" to hiddenApps.size,
            "lockTaskMode" to mode,
            "isInLockTask" to inLockTask,
            "isKioskUiActive" to kioskActive,
            "otaHold" to otaHeld,
            "started" to recovered,
            "packageName" to packageName,
            "adminComponent" to "$packageName/.KioskDeviceAdminReceiver"
        )
    }

    /**
     * Looks for the first stored attempt whose status is "pending_user_action" and raises the OTA
     * hold by one under LOCK. If a hold is already active it returns unchanged, so repeated calls
     * from onCreate and onResume do not keep raising it.
     */
    fun processPendingActions() {
        val attemptIds = MobileUpdatePrefs.getAttemptIds(this)
        for (attemptId in attemptIds) {
            val record = MobileUpdatePrefs.loadRecord(this, attemptId)
            if (record != null && record.resultStatus == "pending_user_action") {
                if (MobileUpdatePrefs.activeSessionId > 0) {
                    return
                }
                synchronized(MobileUpdatePrefs.LOCK) {
                    MobileUpdatePrefs.activeSessionId += 1
                }
                break
            }
        }
    }
}
