/*
 * When this app is enabled as a device admin, applies the kiosk policies through DeviceSupport,
 * passing the application context rather than the receiver's. Disabling only checks its arguments
 * and changes nothing.
 */
package br.com.cynevik.cynevik_flutter;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

import app.kiosk.DeviceSupport;

import kotlin.jvm.internal.Intrinsics;

public final class KioskDeviceAdminReceiver extends DeviceAdminReceiver {
    @Override
    public final void onEnabled(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        Context app = context.getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(app, "getApplicationContext(...)");
        DeviceSupport.applyKioskPolicies(app);
    }

    @Override // android.app.admin.DeviceAdminReceiver
    public final void onDisabled(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
    }
}
