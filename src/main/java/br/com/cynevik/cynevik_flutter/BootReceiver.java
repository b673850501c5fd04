/*
 * Starts the app after the device boots or after this app's package is replaced. A boot start
 * happens only when the kiosk preferences have auto_start_enabled (default true) set and
 * maintenance_mode (default false) unset. A package replacement starts the app with no such check.
 * A null intent, a null action or any other action does nothing.
 */
package br.com.cynevik.cynevik_flutter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import app.kiosk.DeviceSupport;

import kotlin.jvm.internal.Intrinsics;

public final class BootReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        String action = null;
        if (intent != null) {
            action = intent.getAction();
        }
        if (action != null) {
            // Switching on the string's hash picks a candidate action, and equals confirms it,
            // since different strings can share a hash.
            switch (action.hashCode()) {
                case 798292259:
                    if (action.equals("android.intent.action.BOOT_COMPLETED")) {
                        SharedPreferences prefs = context.getSharedPreferences("cynevik_kiosk", 0);
                        boolean autoStartEnabled = prefs.getBoolean("auto_start_enabled", true);
                        boolean maintenanceMode = prefs.getBoolean("maintenance_mode", false);
                        if (autoStartEnabled && !maintenanceMode) {
                            DeviceSupport.startApp(context, "boot");
                            return;
                        }
                        return;
                    }
                    break;
                case 1737074039:
                    if (action.equals("android.intent.action.MY_PACKAGE_REPLACED")) {
                        DeviceSupport.startApp(context, "package_replaced");
                        return;
                    }
                    break;
            }
        }
    }
}
