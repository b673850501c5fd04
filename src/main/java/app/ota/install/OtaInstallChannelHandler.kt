/*
 * Answers Flutter method-channel calls for an over-the-air self-update. It reports device and
 * package facts, keeps an installation id, tracks install attempts stored in shared preferences,
 * launches a saved user-confirmation intent, prunes old attempts, inspects APK files and starts
 * installs. onMethodCall dispatches each call by method name, and each branch replies through
 * result once, using invalid_args when a required argument is missing. Attempt records, their
 * confirm intents and the in-flight session counter live in MobileUpdatePrefs and are shared with
 * DeviceSupport. launchUserConfirmation only launches once the attempt's record reports
 * pending_user_action and its intent is still stored.
 */
package app.ota.install

import android.content.Context
import android.content.Intent
import app.kiosk.DeviceSupport
import app.kiosk.ApkInfo
import app.kiosk.InstallationIdStore
import app.kiosk.InstallException
import app.kiosk.MobileUpdatePrefs
import java.io.File
import java.util.UUID

/**
 * Holds only the Context; everything that persists between calls is read and written through
 * MobileUpdatePrefs and DeviceSupport.
 */
class OtaInstallChannelHandler(private val context: Context) :
    io.flutter.plugin.common.MethodChannel.MethodCallHandler {

    override fun onMethodCall(call: io.flutter.plugin.common.MethodCall, result: io.flutter.plugin.common.MethodChannel.Result) {
        when (call.method) {
            "getDeviceInfo" -> {
                // Info may be null, and then versionCode falls back to 0 while the version name
                // and certificate digest are sent as null.
                val info = DeviceSupport.installedApkInfo(context, context.packageName)
                result.success(
                    mapOf(
                        "packageName" to context.packageName,
                        "versionCode" to (info?.versionCode ?: 0L),
                        "versionName" to info?.versionName,
                        "certificateSha256" to info?.certificateSha256,
                        "androidVersion" to android.os.Build.VERSION.RELEASE,
                        "sdkInt" to android.os.Build.VERSION.SDK_INT,
                        "deviceModel" to "${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL}".trim(),
                        "isDeviceOwner" to (
                            try {
                                (context.getSystemService(android.content.Context.DEVICE_POLICY_SERVICE) as android.app.admin.DevicePolicyManager)
                                    .isDeviceOwnerApp(context.packageName)
                            } catch (e: Exception) {
                                // Any failure while asking the policy service is reported as not
                                // device owner instead of failing the whole call.
                                false
                            }
                            ),
                        "supportsAssistedInstall" to true,
                        "deviceFingerprintSha256" to (
                            try {
                                // The ANDROID_ID is combined with the package name;
                                // Settings.Secure.getString can return null, and that value is
                                // handed on unchanged.
                                val androidId = android.provider.Settings.Secure.getString(
                                    context.contentResolver,
                                    android.provider.Settings.Secure.ANDROID_ID,
                                )
                                DeviceSupport.deviceFingerprint(context.packageName, androidId)
                            } catch (e: Exception) {
                                // An exception while reading the id or hashing leaves only the
                                // fingerprint null; the rest of the map is still sent.
                                null
                            }
                            ),
                    )
                )
            }
            "getOrCreateInstallationId" -> {
                val store = MobileUpdatePrefs.INSTANCE.getStore(context)
                // The id is read straight from the ota_installation_id file in the store
                // directory; a missing path or a directory gives null here.
                val idFile = File(store.directory, "ota_installation_id").takeIf { it.isFile }
                val stored = idFile?.readText(Charsets.UTF_8)?.trim() ?: ""
                // Content that fails ID_PATTERN, including a missing file, counts as absent, so an
                // unreadable id is replaced by a fresh UUID.
                var id = stored.takeIf { InstallationIdStore.ID_PATTERN.matches(it) }
                if (id == null) {
                    id = UUID.randomUUID().toString()
                    // The new id is persisted before replying, so later calls return the same
                    // value while the file stays valid.
                    store.writeInstallationId(id)
                }
                result.success(id)
            }
            "rotateInstallationId" -> {
                // Unlike getOrCreateInstallationId, this replaces the stored id unconditionally,
                // even a valid one.
                val id = java.util.UUID.randomUUID().toString()
                MobileUpdatePrefs.INSTANCE.getStore(context).writeInstallationId(id)
                result.success(id)
            }
            "getInstallAttempt" -> {
                val attemptId = call.argument<String?>("installAttemptId")
                if (attemptId.isNullOrBlank()) {
                    result.error("invalid_args", "installAttemptId ausente.", null)
                    return
                }
                // An unknown attempt id is not an error; the reply is null, so Dart can tell a
                // missing record from bad arguments.
                val record = MobileUpdatePrefs.loadRecord(context, attemptId)
                if (record == null) {
                    result.success(null)
                    return
                }
                // The state DeviceSupport reports for the record's session is added under key
                // session; with Map plus, the right-hand map wins, so it overrides any record
                // field of that name.
                val session = DeviceSupport.sessionState(context, record.sessionId)
                result.success(record.toMap() + mapOf("session" to session))
            }
            "readInstallResult" -> {
                val attemptId = call.argument<String?>("installAttemptId")
                if (attemptId.isNullOrBlank()) {
                    result.error("invalid_args", "installAttemptId ausente.", null)
                    return
                }
                val record = MobileUpdatePrefs.loadRecord(context, attemptId)
                // Null means either no record or a record without resultStatus yet; this reply
                // does not tell the two apart.
                result.success(record?.takeIf { it.resultStatus != null }?.toMap())
            }
            "launchUserConfirmation" -> {
                val attemptId = call.argument<String?>("installAttemptId")
                if (attemptId.isNullOrBlank()) {
                    result.error("invalid_args", "installAttemptId ausente.", null)
                    return
                }
                val record = MobileUpdatePrefs.loadRecord(context, attemptId)
                // A missing record also fails this check, since null is not pending_user_action;
                // in both cases any stale confirm intent is dropped and false returned.
                if (record?.resultStatus != "pending_user_action") {
                    MobileUpdatePrefs.getPreferences(context)
                        .edit()
                        .remove(MobileUpdatePrefs.confirmIntentKey(attemptId))
                        .commit()
                    result.success(false)
                    return
                }

                // The stored URI string is read before it is removed, so the exact value can be
                // written back if launching fails.
                val serializedIntent = MobileUpdatePrefs.getPreferences(context)
                    .getString(MobileUpdatePrefs.confirmIntentKey(attemptId), null)
                if (serializedIntent == null) {
                    result.success(false)
                    return
                }
                val intent = serializedIntent
                    .takeIf { !it.isBlank() }
                    ?.let { raw ->
                        try {
                            // URI_INTENT_SCHEME parsing rebuilds the intent from the stored
                            // string. The mask ORs the four grant bits, inverts them and ANDs with
                            // flags, so flags 0x10000001 with the read grant 0x1 become
                            // 0x10000000.
                            Intent.parseUri(raw, Intent.URI_INTENT_SCHEME).apply {
                                // Strip any URI permission grants carried by the stored intent.
                                flags = flags and (
                                    Intent.FLAG_GRANT_READ_URI_PERMISSION or
                                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                                        Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
                                        Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
                                    ).inv()
                                // With no selector, the intent resolves only through its own
                                // fields.
                                selector = null
                            }
                        } catch (e: Exception) {
                            android.util.Log.w(
                                "AcmeMobileUpdate",
                                "Intent de confirmação ilegível; descartado.",
                            )
                            null
                        }
                    }
                // A blank or unparsable intent is deleted from the named preferences file under
                // a_<id>_confirm_intent, so later calls do not try it again.
                if (intent == null) {
                    context.applicationContext
                        .getSharedPreferences("cynevik_mobile_update", Context.MODE_PRIVATE)
                        .edit()
                        .remove("a_${attemptId}_confirm_intent")
                        .commit()
                    result.success(false)
                    return
                }

                // The intent is removed and committed before launching, so a second call finds
                // nothing to launch; commit reports whether the write succeeded.
                val removed = context.applicationContext
                    .getSharedPreferences("cynevik_mobile_update", Context.MODE_PRIVATE)
                    .edit()
                    .remove("a_${attemptId}_confirm_intent")
                    .commit()
                // If the removal did not persist, nothing is launched.
                if (!removed) {
                    result.success(false)
                    return
                }
                // Any exception from starting the confirmation counts as a failed launch.
                val launched = try {
                    DeviceSupport.launchConfirmation(context, intent)
                } catch (e: Exception) {
                    false
                }
                // The original serialized string, not the flag-stripped intent, is written back,
                // so a retry sees exactly what was stored.
                if (!launched) {
                    // Falha: não consumir — restaura o intent salvo.
                    MobileUpdatePrefs.storeConfirmIntent(context, attemptId, serializedIntent)
                }
                result.success(launched)
            }
            "clearInstallAttempt" -> {
                val attemptId = call.argument<String?>("installAttemptId")
                if (attemptId.isNullOrBlank()) {
                    result.error("invalid_args", "installAttemptId ausente.", null)
                    return
                }
                // Replies true once clearAttempt returns, whether or not the attempt existed.
                MobileUpdatePrefs.clearAttempt(context, attemptId)
                result.success(true)
            }
            "pruneInstallAttempts" -> {
                // Drops stale attempt records; the one named by
                // `keepInstallAttemptId` is always kept.
                val keep = call.argument<String?>("keepInstallAttemptId")
                // Default is 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms, seven days; an Int or Long
                // from Dart is accepted through toLong.
                val maxAgeMillis =
                    call.argument<Number?>("maxAgeMillis")?.toLong()
                        ?: 7L * 24L * 60L * 60L * 1000L
                val prefs = MobileUpdatePrefs.getPreferences(context)
                val now = System.currentTimeMillis()
                MobileUpdatePrefs.getAttemptIds(context).forEach { attemptId ->
                    if (attemptId == keep) return@forEach
                    // Age counts from the later of the commit and result timestamps: committed at
                    // 1,000 and resulted at 5,000 gives 5,000, so with the default the record is
                    // cleared once now exceeds 604,805,000.
                    val referenceAt = maxOf(
                        prefs.getLong(MobileUpdatePrefs.committedAtKey(attemptId), 0L),
                        prefs.getLong(MobileUpdatePrefs.resultAtKey(attemptId), 0L),
                    )
                    // A record with neither timestamp (both 0) is cleared however recent it is.
                    if (referenceAt == 0L || now - referenceAt > maxAgeMillis) {
                        MobileUpdatePrefs.clearAttempt(context, attemptId)
                    }
                }
                result.success(true)
            }
            "inspectApk" -> {
                val path = call.argument<String?>("path")
                if (path.isNullOrBlank()) {
                    result.error("invalid_args", "Caminho do APK ausente.", null)
                    return
                }
                // A file that is missing, empty or not readable as an APK gives a null reply
                // instead of an error.
                result.success(inspectArchive(context, File(path))?.toMap())
            }
            "inspectInstalled" -> {
                // Without packageName, the app inspects its own installed package.
                val packageName = call.argument<String?>("packageName") ?: context.packageName
                val info = DeviceSupport.installedApkInfo(context, packageName)
                result.success(info?.toMap())
            }
            "installApk" -> {
                val path = call.argument<String?>("path")
                val expectedPackage = call.argument<String?>("packageName")
                val deploymentId = call.argument<String?>("deploymentId")
                val installAttemptId = call.argument<String?>("installAttemptId")
                val targetVersionCode = call.argument<Number?>("targetVersionCode")?.toLong()
                val silent = call.argument<Boolean?>("silent")
                // All six arguments are required; silent must be sent explicitly because it
                // selects the install path and the owner check.
                if (
                    path.isNullOrBlank() ||
                    expectedPackage.isNullOrBlank() ||
                    deploymentId.isNullOrBlank() ||
                    installAttemptId.isNullOrBlank() ||
                    targetVersionCode == null ||
                    silent == null
                ) {
                    result.error("invalid_args", "Parâmetros de instalação incompletos.", null)
                    return
                }
                // Silent installs are allowed only for the device owner; any policy-service
                // failure counts as not owner.
                if (silent) {
                    val isDeviceOwner = try {
                        (context.getSystemService(android.content.Context.DEVICE_POLICY_SERVICE) as android.app.admin.DevicePolicyManager)
                            .isDeviceOwnerApp(context.packageName)
                    } catch (e: Exception) {
                        false
                    }
                    if (!isDeviceOwner) {
                        result.error("not_device_owner", "O aparelho não está provisionado como Device Owner.", null)
                        return
                    }
                }
                try {
                    // Count the session as in flight before it is created.
                    if (!silent) {
                        // The counter is raised under LOCK before DeviceSupport.installApk runs;
                        // this handler lowers it again only when that call throws.
                        synchronized(MobileUpdatePrefs.LOCK) {
                            MobileUpdatePrefs.activeSessionId += 1
                        }
                    }
                    // Returns the session id that getSessionState later takes; installAttemptId is
                    // echoed back so Dart can pair the reply with its record.
                    val sessionId = DeviceSupport.installApk(
                        context,
                        path,
                        expectedPackage,
                        deploymentId,
                        targetVersionCode,
                        installAttemptId,
                        silent,
                    )
                    result.success(
                        mapOf(
                            "sessionId" to sessionId,
                            "installAttemptId" to installAttemptId,
                        )
                    )
                } catch (e: InstallException) {
                    // Undoes the increment above, guarded so these decrements cannot take the
                    // counter below zero.
                    if (!silent) {
                        synchronized(MobileUpdatePrefs.LOCK) {
                            if (MobileUpdatePrefs.activeSessionId > 0) {
                                MobileUpdatePrefs.activeSessionId -= 1
                            }
                        }
                    }
                    // The InstallException's own code becomes the channel error code.
                    result.error(e.code, e.message, null)
                } catch (e: Exception) {
                    if (!silent) {
                        synchronized(MobileUpdatePrefs.LOCK) {
                            if (MobileUpdatePrefs.activeSessionId > 0) {
                                MobileUpdatePrefs.activeSessionId -= 1
                            }
                        }
                    }
                    // Only the exception's class name is sent, not its message.
                    result.error("install_failed", "Falha inesperada ao instalar: ${e.javaClass.simpleName}", null)
                }
            }
            "getSessionState" -> {
                // Dart may send an Int or a Long; both are narrowed with toInt.
                val sessionId = (call.argument<Number?>("sessionId"))?.toInt()
                if (sessionId == null) {
                    result.error("invalid_args", "sessionId ausente.", null)
                    return
                }
                result.success(DeviceSupport.sessionState(context, sessionId))
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Reads package name, version and signing digest from an APK file without installing it,
     * returning null when the file is absent, empty or cannot be parsed.
     */
    @Suppress("DEPRECATION")
    private fun inspectArchive(context: Context, file: File): ApkInfo? {
        if (!file.isFile || file.length() <= 0L) return null
        // API 28 and later request signing certificates; older releases use the deprecated
        // signatures flag, hence the Suppress annotation.
        val flags = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            android.content.pm.PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            android.content.pm.PackageManager.GET_SIGNATURES
        }
        val packageInfo = try {
            context.packageManager.getPackageArchiveInfo(file.absolutePath, flags)
        } catch (e: Exception) {
            null
        } ?: return null
        val packageName = packageInfo.packageName ?: return null
        // On API 28+ longVersionCode includes versionCodeMajor; below that the Int versionCode is
        // widened to Long.
        val versionCode = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            packageInfo.longVersionCode
        } else {
            packageInfo.versionCode.toLong()
        }
        return ApkInfo(
            packageName,
            versionCode,
            packageInfo.versionName,
            DeviceSupport.certificateSha256(packageInfo),
        )
    }
}
