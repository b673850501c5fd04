/*
 * Routes Flutter method-channel calls either to kiosk control on the hosting MainActivity or to
 * short beeps on the alarm stream. Kiosk calls share the "cynevik_kiosk" preferences.
 * "maintenance_mode" decides whether ensureKiosk and applyPolicies lock or unlock.
 * "hidden_packages" is the record that showHiddenApps and listHiddenApps read. Several calls
 * answer with activity.buildDiagnostics, passing true or false for an attempted step, or null when
 * none was attempted. Tone calls keep one ToneGenerator in activity.toneHolder, so beep and stop
 * act on the same instance.
 */
package app.kiosk

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.ToneGenerator
import android.provider.Settings
import android.util.Log
import app.ota.tone.ToneHolder
import br.com.cynevik.cynevik_flutter.KioskDeviceAdminReceiver
import br.com.cynevik.cynevik_flutter.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Method-channel handler shared by two channels: [kind] 0 serves the
 * kiosk calls, any other value serves the tone calls. Methods it does
 * not recognise are answered with notImplemented.
 */
class KioskCallHandler(private val activity: MainActivity, private val kind: Int) :
    MethodChannel.MethodCallHandler {

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (kind) {
            0 -> when (call.method) {
                "startKiosk" -> {
                    // commit writes synchronously, so the flag is stored as false before
                    // enterKioskMode runs, and later ensureKiosk or applyPolicies calls take their
                    // locking branch.
                    activity.getSharedPreferences("cynevik_kiosk", 0).edit().putBoolean("maintenance_mode", false).commit()

                    // The Boolean from enterKioskMode goes into the same slot that other branches
                    // pass by name as recovered.
                    result.success(activity.buildDiagnostics(activity.enterKioskMode()))
                }
                "stopKiosk" -> {
                    // Removing the posted relaunchTask first keeps a relaunch already queued on
                    // activity.handler from running during the teardown below.
                    activity.handler.removeCallbacks(activity.relaunchTask)
                    // With the flag stored as true, later ensureKiosk and applyPolicies calls
                    // clear the policies instead of reapplying them.
                    activity.getSharedPreferences("cynevik_kiosk", 0).edit().putBoolean("maintenance_mode", true).commit()
                    activity.kioskActive = false
                    activity.launchingExternal = false
                    DeviceSupport.clearKioskPolicies(activity)
                    // stopOk records whether stopLockTask returned normally; an exception is
                    // swallowed so the remaining teardown still runs.
                    val stopOk = try {
                        activity.stopLockTask()
                        true
                    } catch (ignored: Exception) {
                        false
                    }
                    // The policies are cleared a second time after the lock-task attempt, whether
                    // or not stopLockTask threw.
                    DeviceSupport.clearKioskPolicies(activity)
                    activity.exitKioskMode()
                    activity.showSystemUi()
                    activity.relaunchSelf()
                    // The negation means buildDiagnostics receives true only when stopLockTask
                    // threw. For example, a normal return gives stopOk true and passes false.
                    result.success(activity.buildDiagnostics(!stopOk))
                }
                "ensureKiosk" -> {
                    // A missing key reads as false, so a fresh install takes the locking branch.
                    // In maintenance mode this repeats the unlock steps of stopKiosk, without
                    // cancelling relaunchTask or relaunching.
                    if (activity.getSharedPreferences("cynevik_kiosk", 0).getBoolean("maintenance_mode", false)) {
                        activity.kioskActive = false
                        DeviceSupport.clearKioskPolicies(activity)
                        try {
                            activity.stopLockTask()
                        } catch (ignored: Exception) {
                        }
                        activity.exitKioskMode()
                        activity.showSystemUi()
                        result.success(activity.buildDiagnostics(recovered = false))
                    } else {
                        val ok = activity.enterKioskMode()
                        result.success(activity.buildDiagnostics(recovered = ok))
                    }
                }
                "getStatus" -> result.success(activity.buildDiagnostics(recovered = null))
                "applyPolicies" -> {
                    // In maintenance mode the policies are cleared instead
                    // of applied.
                    if (activity.getSharedPreferences("cynevik_kiosk", 0).getBoolean("maintenance_mode", false)) {
                        DeviceSupport.clearKioskPolicies(activity)
                        result.success(activity.buildDiagnostics(recovered = false))
                    } else {
                        // The Boolean from applyKioskPolicies is reported as recovered.
                        val ok = DeviceSupport.applyKioskPolicies(activity)
                        result.success(activity.buildDiagnostics(recovered = ok))
                    }
                }
                "hideApps" -> {
                    val packages = call.argument<List<String>>("packages")
                    // A null or empty "packages" argument falls back to hiding launchers instead
                    // of hiding nothing.
                    val hidden = if (packages != null && packages.isNotEmpty()) {
                        KioskPackages.hidePackages(activity, packages)
                    } else {
                        KioskPackages.hideLaunchers(activity)
                    }
                    // The three fields of the returned hide result are copied into a map for the
                    // channel reply.
                    result.success(mapOf("hidden" to hidden.hidden, "skipped" to hidden.skipped, "failed" to hidden.failed))
                }
                "showHiddenApps" -> {
                    // Un-hides every package recorded as hidden and forgets
                    // the record. Needs device-owner rights; without them
                    // nothing is shown.
                    val dpm = activity.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
                    val shown = ArrayList<String>()
                    val failed = ArrayList<String>()
                    // Without device-owner rights both lists come back empty and the stored record
                    // is left as it was.
                    if (dpm.isDeviceOwnerApp(activity.packageName)) {
                        val admin = ComponentName(activity, KioskDeviceAdminReceiver::class.java)
                        // toSet copies the set returned by getStringSet, which must not be
                        // modified, and a null result becomes an empty set.
                        val hiddenPackages = activity.getSharedPreferences("cynevik_kiosk", 0)
                            .getStringSet("hidden_packages", emptySet())?.toSet() ?: emptySet()
                        for (pkg in hiddenPackages) {
                            Log.i("NovaKiosk", "Showing package: $pkg")
                            try {
                                // A false return from setApplicationHidden counts as a failure,
                                // the same as an exception.
                                if (dpm.setApplicationHidden(admin, pkg, false)) {
                                    shown.add(pkg)
                                } else {
                                    failed.add(pkg)
                                }
                            } catch (e: Exception) {
                                Log.w("NovaKiosk", "Failed to show package: $pkg (${e.javaClass.simpleName})")
                                failed.add(pkg)
                            }
                        }
                        // The record is emptied even when some packages failed, so those are no
                        // longer reported by listHiddenApps. apply writes asynchronously, unlike
                        // the commit calls elsewhere.
                        activity.getSharedPreferences("cynevik_kiosk", 0).edit()
                            .putStringSet("hidden_packages", emptySet<String>()).apply()
                    }
                    result.success(mapOf("shown" to shown, "failed" to failed))
                }
                "listHiddenApps" -> {
                    val hiddenPackages = activity.getSharedPreferences("cynevik_kiosk", 0)
                        .getStringSet("hidden_packages", emptySet())?.toSet() ?: emptySet()
                    // Sorting gives the caller a stable order. An empty record yields an empty
                    // list.
                    result.success(hiddenPackages.sorted())
                }
                "setAutoStart" -> {
                    // Persists the autostart flag; defaults to enabled.
                    val enabled = call.argument<Boolean>("enabled") ?: true
                    activity.getSharedPreferences("cynevik_kiosk", 0).edit().putBoolean("auto_start_enabled", enabled).commit()
                    result.success(activity.buildDiagnostics(recovered = null))
                }
                "hideSystemUi" -> {
                    activity.hideSystemUi()
                    // These two calls only toggle the system bars and kioskActive. They leave lock
                    // task, policies and stored preferences untouched.
                    activity.kioskActive = true
                    result.success(null)
                }
                "showSystemUi" -> {
                    activity.showSystemUi()
                    activity.kioskActive = false
                    result.success(null)
                }
                // Opens the system settings screens.
                "openAndroidSettings" -> {
                    result.success(activity.launchExternalApp(Settings.ACTION_SETTINGS))
                }
                "openWifiSettings" -> {
                    result.success(activity.launchExternalApp(Settings.ACTION_WIFI_SETTINGS))
                }
                // Gives up device-owner status if this app holds it.
                "clearDeviceOwner" -> {
                    val dpm = activity.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
                    // When this app is not the device owner, nothing is attempted and false is
                    // returned.
                    val cleared = if (dpm.isDeviceOwnerApp(activity.packageName)) {
                        dpm.clearDeviceOwnerApp(activity.packageName)
                        true
                    } else {
                        false
                    }
                    result.success(cleared)
                }
                "restartApp" -> {
                    // Relaunches the app's launch activity in a fresh task
                    // and kills the current process.
                    result.success(true)
                    // The reply is sent before this point because the process is killed below. If
                    // no launch intent exists, the caller has still received true and nothing
                    // restarts.
                    val pm = activity.packageManager
                    val launch = pm.getLaunchIntentForPackage(activity.packageName)
                    // NEW_TASK together with CLEAR_TASK starts the launch activity in a task whose
                    // earlier activities are cleared.
                    launch?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    if (launch != null) {
                        activity.startActivity(launch)
                        activity.finishAffinity()
                        android.os.Process.killProcess(android.os.Process.myPid())
                    }
                }
                else -> result.notImplemented()
            }
            else -> when (call.method) {
                "beep" -> {
                    // A missing argument gives 120 ms, and the value is clamped to 40–400. For
                    // example, 10 becomes 40 and 1000 becomes 400.
                    val durationMs = (call.argument<Int>("durationMs") ?: 120).coerceIn(40, 400)
                    // The holder is created once and stored on the activity, so later beep and
                    // stop calls reach the same generator.
                    val holder = activity.toneHolder ?: ToneHolder().also { activity.toneHolder = it }
                    try {
                        var gen = holder.tone
                        if (gen == null) {
                            // The generator is created lazily at maximum volume on the alarm
                            // stream and then reused.
                            gen = ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME)
                            holder.tone = gen
                        }
                        gen.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, durationMs)
                    } catch (ignored: Exception) {
                        // Recreate the generator once on failure.
                        try {
                            // The failed generator is released and dropped, and a new one plays a
                            // different tone. If that construction throws, holder.tone stays null
                            // and the next beep tries again.
                            holder.tone?.release()
                        } catch (ignored2: Exception) {
                        }
                        holder.tone = null
                        try {
                            val fresh = ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME)
                            holder.tone = fresh
                            fresh.startTone(ToneGenerator.TONE_PROP_BEEP, durationMs)
                        } catch (ignored3: Exception) {
                        }
                    }
                    // The reply is always null, whether or not a tone played.
                    result.success(null)
                }
                "stop" -> {
                    val holder = activity.toneHolder
                    if (holder != null) {
                        try {
                            // Only the current tone is stopped. The generator stays in the holder
                            // for the next beep, and a null holder or tone does nothing.
                            holder.tone?.stopTone()
                        } catch (ignored: Exception) {
                        }
                    }
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }
    }
}
