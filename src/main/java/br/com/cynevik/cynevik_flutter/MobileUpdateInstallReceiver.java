/*
 * Handles the package installer's result broadcast for an update attempt recorded by
 * MobileUpdatePrefs. It resolves the attempt from the broadcast's extras or from the session
 * index. The attempt, session, deployment and target version must all match the stored record, or
 * the callback is dropped. A matching result is stored with its time. A pending_user_action result
 * then stores and launches the installer's confirmation intent. Any other result resets
 * activeSessionId and, on success, starts the app again.
 */
package br.com.cynevik.cynevik_flutter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.os.Parcelable;
import android.util.Log;

import app.kiosk.DeviceSupport;

import app.kiosk.InstallAttemptRecord;
import app.kiosk.MobileUpdatePrefs;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class MobileUpdateInstallReceiver extends BroadcastReceiver {
	@Override
	public final void onReceive(Context context, Intent intent) {
		String status;
		Intrinsics.checkNotNullParameter(context, "context");
		Intrinsics.checkNotNullParameter(intent, "intent");
		if (!Intrinsics.areEqual(intent.getAction(), "br.com.cynevik.cynevik_flutter.ACTION_MOBILE_UPDATE_INSTALL_RESULT")) {
			return;
		}
		int sessionId = intent.getIntExtra("android.content.pm.extra.SESSION_ID", -1);
		int sessionExtra = intent.getIntExtra("br.com.cynevik.cynevik_flutter.EXTRA_CYNEVIK_SESSION_ID", -1);
		// The platform session extra wins. When it is missing (-1) or 0, the app's own session
		// extra is used; for example, platform -1 and own 42 gives 42.
		if (sessionId <= 0) {
			sessionId = sessionExtra;
		}
		String attemptId = intent.getStringExtra("br.com.cynevik.cynevik_flutter.EXTRA_INSTALL_ATTEMPT_ID");
		String resolvedAttemptId = null;
		// Without an attempt id extra, the attempt is looked up through the session_<n>_attempt
		// index that recordAttempt writes. With no positive session it stays null and the callback
		// is dropped.
		if (attemptId == null || StringsKt.isBlank(attemptId)) {
			if (sessionId > 0) {
				SharedPreferences sessionPrefs = context.getApplicationContext().getSharedPreferences("cynevik_mobile_update", 0);
				Intrinsics.checkNotNullExpressionValue(sessionPrefs, "getSharedPreferences(...)");
				resolvedAttemptId = sessionPrefs.getString("session_" + sessionId + "_attempt", null);
			}
			attemptId = resolvedAttemptId;
		}
		if (attemptId == null) {
			Log.w("CynevikMobileUpdate", "Callback de instalação sem tentativa resolvível; descartado.");
			return;
		}
		// A missing status extra counts as STATUS_FAILURE and is recorded as failure; any code not
		// listed below becomes unknown.
		int statusCode = intent.getIntExtra("android.content.pm.extra.STATUS", PackageInstaller.STATUS_FAILURE);
		String message = intent.getStringExtra("android.content.pm.extra.STATUS_MESSAGE");
		switch (statusCode) {
			case PackageInstaller.STATUS_PENDING_USER_ACTION:
				status = "pending_user_action";
				break;
			case PackageInstaller.STATUS_FAILURE:
				status = "failure";
				break;
			case PackageInstaller.STATUS_FAILURE_BLOCKED:
				status = "blocked";
				break;
			case PackageInstaller.STATUS_FAILURE_ABORTED:
				status = "aborted";
				break;
			case PackageInstaller.STATUS_FAILURE_INVALID:
				status = "invalid";
				break;
			case PackageInstaller.STATUS_FAILURE_CONFLICT:
				status = "conflict";
				break;
			case PackageInstaller.STATUS_FAILURE_STORAGE:
				status = "storage";
				break;
			case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
				status = "incompatible";
				break;
			case PackageInstaller.STATUS_SUCCESS:
				status = "success";
				break;
			default:
				status = "unknown";
				break;
		}
		InstallAttemptRecord record = MobileUpdatePrefs.loadRecord(context, attemptId);
		String deploymentId = intent.getStringExtra("br.com.cynevik.cynevik_flutter.EXTRA_DEPLOYMENT_ID");
		long targetVersionExtra = intent.getLongExtra("br.com.cynevik.cynevik_flutter.EXTRA_TARGET_VERSION_CODE", -1L);
		Long targetVersionCode = targetVersionExtra;
		// A target version of 0 or less, including the -1 default for a missing extra, counts as
		// absent and fails the match below.
		if (targetVersionExtra <= 0) {
			targetVersionCode = null;
		}
		// All four identifiers must equal the stored ones, so a callback from a reused session or
		// from another deployment is not written into the current attempt.
		if (record == null || !Intrinsics.areEqual(record.attemptId, attemptId) || record.sessionId != sessionId || deploymentId == null || !Intrinsics.areEqual(record.deploymentId, deploymentId) || targetVersionCode == null || record.targetVersionCode != targetVersionCode.longValue()) {
			Log.w("CynevikMobileUpdate", "Callback de instalação não corresponde à tentativa registrada; descartado.");
			return;
		}
		Log.i("CynevikMobileUpdate", "Resultado de instalação: " + status + " (tentativa " + attemptId + ", sessão " + sessionId + ")");
		long now = System.currentTimeMillis();
		SharedPreferences prefs = MobileUpdatePrefs.getPreferences(context);
		// Rechecked just before writing, so result keys are not written back for an attempt
		// cleared after the record was loaded.
		if (!prefs.contains(MobileUpdatePrefs.sessionIdKey(attemptId))) {
			Log.w("CynevikMobileUpdate", "Resultado de tentativa desconhecida; descartado.");
			return;
		} else {
			SharedPreferences.Editor editor = prefs.edit().putString(MobileUpdatePrefs.resultStatusKey(attemptId), status).putString(MobileUpdatePrefs.resultMessageKey(attemptId), message).putLong(MobileUpdatePrefs.resultAtKey(attemptId), now);
			// A result other than pending_user_action discards any stored confirmation. A pending
			// result leaves it until the new one is stored below.
			if (!status.equals("pending_user_action")) {
				editor.remove(MobileUpdatePrefs.confirmIntentKey(attemptId));
			}
			editor.commit();
		}
		if (status.equals("pending_user_action")) {
			Intent confirmIntent = null;
			// API 34 and up use the typed getParcelableExtra. Older versions read an untyped
			// Parcelable and accept it only if it is an Intent.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
				confirmIntent = intent.getParcelableExtra("android.intent.extra.INTENT", Intent.class);
			} else {
				Parcelable parcelableExtra = intent.getParcelableExtra("android.intent.extra.INTENT");
				if (parcelableExtra instanceof Intent) {
					confirmIntent = (Intent) parcelableExtra;
				}
			}
			if (confirmIntent == null) {
				Log.w("CynevikMobileUpdate", "Confirmação pedida sem EXTRA_INTENT; nada a abrir.");
				return;
			} else {
				String confirmIntentUri = confirmIntent.toUri(Intent.URI_INTENT_SCHEME);
				Intrinsics.checkNotNullExpressionValue(confirmIntentUri, "toUri(...)");
				// storeConfirmIntent returns false for an unknown attempt or a failed commit; the
				// confirmation is then launched without being stored.
				if (!MobileUpdatePrefs.storeConfirmIntent(context, attemptId, confirmIntentUri)) {
					DeviceSupport.launchConfirmation(context, confirmIntent);
					return;
				}
				SharedPreferences slotPrefs = context.getApplicationContext().getSharedPreferences("cynevik_mobile_update", 0);
				Intrinsics.checkNotNullExpressionValue(slotPrefs, "getSharedPreferences(...)");
				// Clear the stored confirmation before launching it; store it again if the launch fails.
				// Dropped when the remove cannot be committed, so the confirmation is never launched
				// while still stored.
				if (!slotPrefs.edit().remove("a_" + attemptId + "_confirm_intent").commit()) {
					return;
				}
				try {
					// A false return or an exception stores the URI again, so the confirmation
					// stays available to open later.
					if (!DeviceSupport.launchConfirmation(context, confirmIntent)) {
						MobileUpdatePrefs.storeConfirmIntent(context, attemptId, confirmIntentUri);
					}
				} catch (Exception e) {
					MobileUpdatePrefs.storeConfirmIntent(context, attemptId, confirmIntentUri);
				}
			}
		} else {
			// Resets the active session marker for every result other than pending_user_action,
			// failures as well as success.
			synchronized (MobileUpdatePrefs.LOCK) {
				MobileUpdatePrefs.activeSessionId = 0;
			}
			if (status.equals("success")) {
				DeviceSupport.startApp(context, "install_success");
			}
		}
	}
}
