/*
 * Hides apps from the device through device-owner policy and decides which package names must
 * never be hidden. hidePackages is the core routine: it drops protected names and home-screen
 * apps, checks that each remaining package is installed, asks DevicePolicyManager to hide it, and
 * sorts every name into hidden, skipped or failed. It also keeps a growing set of hidden names in
 * the "cynevik_kiosk" preferences. hideLaunchers builds a larger target list from ALLOWED_PACKAGES
 * plus every app with a launcher entry, then hands it to hidePackages. Both filters rely on
 * isProtectedPackage and getLauncherPackages.
 */
package app.kiosk

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Log
import br.com.cynevik.cynevik_flutter.KioskDeviceAdminReceiver

class KioskPackages {
    companion object {
        /**
         * Names that isProtectedPackage refuses to hide. A name matches if it equals an entry or
         * starts with an entry followed by a dot.
         */
        val SYSTEM_PACKAGES = listOf(
            "android",
            "com.android.systemui",
            "com.android.settings",
            "com.android.providers",
            "com.android.phone",
            "com.android.server",
            "com.android.networkstack",
            "com.android.wifi",
            "com.android.bluetooth",
            "com.android.nfc",
            "com.android.keychain",
            "com.android.inputmethod",
            "com.android.packageinstaller",
            "com.google.android.packageinstaller",
            "com.android.permissioncontroller",
            "com.google.android.permissioncontroller",
            "com.android.webview",
            "com.google.android.webview",
            "com.google.android.inputmethod",
            "com.google.android.ext",
            "com.google.android.gms",
            "com.google.android.gsf",
            "com.google.android.tts",
            "com.android.launcher",
            "com.android.launcher3",
            "com.google.android.apps.nexuslauncher",
            "com.miui.home",
            "com.huawei.android.launcher"
        )

        /**
         * Default targets for hidePackages when the caller passes null or an empty list.
         * hideLaunchers also adds all of them to its target list.
         */
        val ALLOWED_PACKAGES = listOf(
            "com.google.android.youtube",
            "com.android.chrome",
            "com.chrome.beta",
            "com.chrome.dev",
            "com.android.browser",
            "com.google.android.apps.maps",
            "com.google.android.gm",
            "com.android.vending",
            "com.google.android.apps.photos",
            "com.google.android.apps.docs",
            "com.google.android.apps.messaging",
            "com.google.android.calendar",
            "com.google.android.contacts",
            "com.google.android.deskclock",
            "com.google.android.calculator",
            "com.android.calculator2",
            "com.android.camera2",
            "com.android.camera",
            "com.google.android.GoogleCamera",
            "com.mediatek.camera",
            "com.sec.android.app.camera",
            "com.facebook.katana",
            "com.facebook.lite",
            "com.instagram.android",
            "com.whatsapp",
            "com.spotify.music",
            "com.netflix.mediaclient",
            "com.android.gallery3d",
            "com.google.android.apps.photosgo",
            "com.android.music",
            "com.google.android.music",
            "com.android.email",
            "br.com.multilaser.lsitec.uai",
            "br.com.multilaser.multifeedback",
            "penseavanti.com.br.app2shop_multilaser"
        )

        /**
         * Works only when this app is the device owner; otherwise it changes nothing and returns
         * three empty lists. Each distinct target ends up in exactly one of hidden, skipped or
         * failed.
         */
        fun hidePackages(context: Context, packages: List<String>?): HideResult {
            val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
            if (!dpm.isDeviceOwnerApp(context.packageName)) {
                val empty = emptyList<String>()
                return HideResult(empty, empty, empty)
            }

            val admin = ComponentName(context, KioskDeviceAdminReceiver::class.java)
            val pm = context.packageManager
            val selfPackage = context.packageName
            val launchers = getLauncherPackages(pm)
            // Null and empty input both fall back to ALLOWED_PACKAGES, so an empty list can never
            // mean "hide nothing".
            val targets = packages?.takeIf { it.isNotEmpty() } ?: ALLOWED_PACKAGES

            val hidden = ArrayList<String>()
            val skipped = ArrayList<String>()
            val failed = ArrayList<String>()

            val prefs = context.getSharedPreferences("cynevik_kiosk", Context.MODE_PRIVATE)
            // Starts from the names already stored, so the saved set builds up across calls; this
            // routine only adds names and never removes one.
            val stored = prefs.getStringSet("hidden_packages", emptySet())?.toSet() ?: emptySet()
            val updatedHidden = LinkedHashSet(stored)

            // Removes duplicates but keeps their order, so ["a", "b", "a"] is handled as a, then
            // b, each once.
            for (pkg in LinkedHashSet(targets)) {
                if (isProtectedPackage(pkg, selfPackage) || launchers.contains(pkg)) {
                    skipped.add(pkg)
                    continue
                }

                try {
                    // An uninstalled name throws NameNotFoundException and is counted as skipped,
                    // not failed.
                    pm.getPackageInfo(pkg, 0)
                } catch (_: PackageManager.NameNotFoundException) {
                    skipped.add(pkg)
                    continue
                }

                Log.i("KioskApp", "Hiding package: $pkg")

                try {
                    // A false return and a thrown exception both count as failed, and neither name
                    // is added to the stored set.
                    if (dpm.setApplicationHidden(admin, pkg, true)) {
                        hidden.add(pkg)
                        updatedHidden.add(pkg)
                    } else {
                        failed.add(pkg)
                    }
                } catch (e: Exception) {
                    Log.w("KioskApp", "Failed to hide package: $pkg (${e.javaClass.simpleName})")
                    failed.add(pkg)
                }
            }

            // The set is rewritten even when nothing new was hidden, and apply() saves it in the
            // background.
            prefs.edit().putStringSet("hidden_packages", updatedHidden.toSet()).apply()
            return HideResult(hidden, skipped, failed)
        }

        /**
         * Targets every app that has a launcher entry plus ALLOWED_PACKAGES, minus protected names
         * and home-screen apps. If that leaves nothing, hidePackages receives an empty list and
         * falls back to ALLOWED_PACKAGES.
         */
        fun hideLaunchers(context: Context): HideResult {
            val pm = context.packageManager
            val selfPackage = context.packageName
            val launchers = getLauncherPackages(pm)
            val launcherIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            val launcherActivities = pm.queryIntentActivities(launcherIntent, 0)
            val launcherPackages = launcherActivities.map { it.activityInfo.packageName }.toSet()

            val targets = LinkedHashSet<String>()
            targets.addAll(ALLOWED_PACKAGES)
            targets.addAll(launcherPackages)

            val filtered = ArrayList<String>()
            for (pkg in targets) {
                if (pkg == selfPackage) continue
                if (isProtectedPackage(pkg, selfPackage)) continue
                if (launchers.contains(pkg)) continue
                filtered.add(pkg)
            }

            return hidePackages(context, filtered)
        }

        /**
         * A blank name or the app's own package counts as protected. For example,
         * "com.android.providers.media" matches the entry "com.android.providers".
         * "com.android.launcher3" does not match "com.android.launcher" because the next character
         * is not a dot, which is why it has its own entry.
         */
        fun isProtectedPackage(packageName: String, selfPackage: String): Boolean {
            if (packageName == selfPackage || packageName.isBlank()) return true
            for (systemPkg in SYSTEM_PACKAGES) {
                if (packageName == systemPkg || packageName.startsWith("$systemPkg.")) {
                    return true
                }
            }
            return false
        }

        /**
         * Collects the packages of every activity that answers the HOME intent, meaning the
         * installed home screens.
         */
        fun getLauncherPackages(pm: PackageManager): Set<String> {
            val launcherIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
            val launchers = pm.queryIntentActivities(launcherIntent, 0)
            val pkgSet = HashSet<String>()
            for (info in launchers) {
                pkgSet.add(info.activityInfo.packageName)
            }
            return pkgSet
        }
    }
}
