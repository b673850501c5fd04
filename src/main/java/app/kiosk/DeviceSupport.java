package app.kiosk;

import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.util.Log;

import br.com.cynevik.cynevik_flutter.KioskDeviceAdminReceiver;
import br.com.cynevik.cynevik_flutter.MainActivity;
import br.com.cynevik.cynevik_flutter.MobileUpdateInstallReceiver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;

/**
 * The app's own device-policy, launch and package-installer helpers, shared by the channel handlers
 * and the receivers.
 */
public final class DeviceSupport {
    /**
     * The device policy manager.
     */
    public static DevicePolicyManager devicePolicyManager(Context context) {
        // Callers use the manager without a null check, so the device policy service must exist on
        // the device.
        return (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    /**
     * Applies the kiosk policies: as device owner, this package alone may run in lock task. Answers
     * false, changing nothing, without device owner.
     */
    public static boolean applyKioskPolicies(Context context) {
        DevicePolicyManager dpm = devicePolicyManager(context);
        // The platform lets only the owner set lock task packages, so a non-owner gets false here
        // instead of a SecurityException.
        if (!dpm.isDeviceOwnerApp(context.getPackageName())) {
            return false;
        }
        // The whole allow-list is replaced by this one package, so anything allowed before is
        // dropped.
        dpm.setLockTaskPackages(new ComponentName(context, KioskDeviceAdminReceiver.class), new String[]{context.getPackageName()});
        return true;
    }

    /**
     * Clears what applyKioskPolicies applied: no package stays allowed in lock task.
     */
    public static void clearKioskPolicies(Context context) {
        DevicePolicyManager dpm = devicePolicyManager(context);
        if (dpm.isDeviceOwnerApp(context.getPackageName())) {
            // An empty array empties the allow-list. Without device owner nothing changes and no
            // error is raised.
            dpm.setLockTaskPackages(new ComponentName(context, KioskDeviceAdminReceiver.class), new String[0]);
        }
    }

    /**
     * Starts MainActivity in a new task; reason only goes to the log.
     */
    public static void startApp(Context context, String reason) {
        Log.i("KioskApp", "Starting app: " + reason);
        Intent intent = new Intent(context, MainActivity.class);
        // NEW_TASK is needed because the context may be a receiver's or the application's rather
        // than an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Starts the installer's confirmation in a new task; false when no activity takes it.
     */
    public static boolean launchConfirmation(Context context, Intent intent) {
        // The flag is added to the caller's own intent object, which changes it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * The installed package's version and certificate; null when it is not installed.
     */
    @SuppressWarnings("deprecation")
    public static ApkInfo installedApkInfo(Context context, String packageName) {
        // API 28 replaced GET_SIGNATURES with GET_SIGNING_CERTIFICATES. certificateSha256 reads
        // the matching field by the same version test.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo info;
        try {
            info = context.getPackageManager().getPackageInfo(packageName, flags);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        return new ApkInfo(info.packageName, versionCode(info), info.versionName, certificateSha256(info));
    }

    /**
     * Lower-case hex SHA-256 of the package's first signing certificate; null when it has none.
     */
    @SuppressWarnings("deprecation")
    public static String certificateSha256(PackageInfo info) {
        Signature[] signers;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // signingInfo is null when no signing flag was asked for. That case falls into the
            // null answer below.
            signers = info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners();
        } else {
            signers = info.signatures;
        }
        if (signers == null || signers.length == 0) {
            return null;
        }
        // Only the first signer counts, so an APK signed with several keys is fingerprinted by
        // signers[0] alone.
        return sha256Hex(signers[0].toByteArray());
    }

    /**
     * Hex SHA-256 fingerprint of this device for the package; null without an Android id.
     */
    public static String deviceFingerprint(String packageName, String androidId) {
        if (androidId == null) {
            return null;
        }
        // Example: package "p" and id "abc" hash the UTF-8 bytes of "p:abc". The same pair always
        // gives the same fingerprint.
        return sha256Hex((packageName + ":" + androidId).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The installer session's state; null when there is no such session.
     */
    public static Map sessionState(Context context, int sessionId) {
        // The answer is also null for an id whose session was already finished or abandoned.
        PackageInstaller.SessionInfo info = context.getPackageManager().getPackageInstaller().getSessionInfo(sessionId);
        if (info == null) {
            return null;
        }
        // These keys are what the channel answers. progress is a float from 0 to 1.
        return MapsKt.mapOf(
                new Pair("sessionId", info.getSessionId()),
                new Pair("packageName", info.getAppPackageName()),
                new Pair("active", info.isActive()),
                new Pair("progress", info.getProgress()));
    }

    /**
     * Checks the APK against the expected package and version, writes it into a new full-install
     * session, records the attempt and commits the session, its result going to
     * MobileUpdateInstallReceiver. A failure after the session is created abandons it.
     */
    public static int installApk(Context context, String path, String expectedPackage, String deploymentId, long targetVersionCode, String installAttemptId, boolean silent) throws InstallException, IOException {
        File file = new File(path);
        // Every check runs before a session exists, so a rejected APK leaves nothing to abandon.
        if (!file.isFile()) {
            throw new InstallException("apk_not_found", "Arquivo do APK não encontrado.");
        }
        PackageManager pm = context.getPackageManager();
        // The answer is null when the file cannot be parsed as a package.
        PackageInfo info = pm.getPackageArchiveInfo(path, 0);
        if (info == null) {
            throw new InstallException("invalid_apk", "O arquivo não é um APK válido.");
        }
        if (!expectedPackage.equals(info.packageName)) {
            throw new InstallException("package_mismatch", "O pacote do APK (" + info.packageName + ") difere do esperado.");
        }
        long versionCode = versionCode(info);
        // The version must match exactly: neither an older nor a newer build passes.
        if (versionCode != targetVersionCode) {
            throw new InstallException("version_mismatch", "A versão do APK (" + versionCode + ") difere da esperada.");
        }
        PackageInstaller installer = pm.getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // Naming the package makes the installer fail a payload that declares a different one.
        params.setAppPackageName(expectedPackage);
        // USER_ACTION_NOT_REQUIRED exists only from API 31. Below that, or when not silent, the
        // installer may still come back with pending user action.
        if (silent && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
        }
        // From here on, an IOException or RuntimeException abandons this session before being
        // rethrown.
        int sessionId = installer.createSession(params);
        try (PackageInstaller.Session session = installer.openSession(sessionId)) {
            try (InputStream in = new FileInputStream(file); OutputStream out = session.openWrite("base.apk", 0, file.length())) {
                byte[] buffer = new byte[65536];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
                // fsync runs before the stream closes, so the bytes are on disk before commit.
                session.fsync(out);
            }
            // The attempt is recorded before commit, so it already exists whenever the installer's
            // result comes back.
            MobileUpdatePrefs.recordAttempt(context, installAttemptId, sessionId, deploymentId, targetVersionCode);
            Intent intent = new Intent("br.com.cynevik.cynevik_flutter.ACTION_MOBILE_UPDATE_INSTALL_RESULT");
            // The explicit component means only MobileUpdateInstallReceiver receives the result.
            intent.setClass(context, MobileUpdateInstallReceiver.class);
            intent.putExtra("br.com.cynevik.cynevik_flutter.EXTRA_CYNEVIK_SESSION_ID", sessionId);
            intent.putExtra("br.com.cynevik.cynevik_flutter.EXTRA_INSTALL_ATTEMPT_ID", installAttemptId);
            intent.putExtra("br.com.cynevik.cynevik_flutter.EXTRA_DEPLOYMENT_ID", deploymentId);
            intent.putExtra("br.com.cynevik.cynevik_flutter.EXTRA_TARGET_VERSION_CODE", targetVersionCode);
            // Mutable, so the installer can add the session's status and confirmation extras.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
            // Using sessionId as the request code keeps one PendingIntent per session.
            // FLAG_UPDATE_CURRENT replaces the extras of an earlier one with the same id.
            session.commit(PendingIntent.getBroadcast(context, sessionId, intent, flags).getIntentSender());
            return sessionId;
        } catch (IOException | RuntimeException e) {
            installer.abandonSession(sessionId);
            throw e;
        }
    }

    /**
     * getLongVersionCode puts versionCodeMajor in the high 32 bits. Example: major 1 with code 5
     * gives 4294967301. Before API 28 only the int code exists.
     */
    @SuppressWarnings("deprecation")
    private static long versionCode(PackageInfo info) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }

    /**
     * SHA-256 is required on every Java platform, so the catch is not expected to run.
     */
    private static String sha256Hex(byte[] bytes) {
        byte[] digest;
        try {
            digest = MessageDigest.getInstance("SHA-256").digest(bytes);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        ByteHexMapper mapper = new ByteHexMapper(0);
        StringBuilder hex = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            hex.append(mapper.invoke(b));
        }
        return hex.toString();
    }
}
