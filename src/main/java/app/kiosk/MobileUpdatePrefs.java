/*
 * Keeps install attempts in a private SharedPreferences file. Each field has its own key under the
 * prefix a_<attemptId>_. A reverse index, session_<sessionId>_attempt, names the attempt a session
 * belongs to, and the string set attempt_ids lists every attempt. recordAttempt writes an attempt,
 * storeConfirmIntent and the install receiver add to it, loadRecord reads it back and clearAttempt
 * removes it, each in a single commit. The class also caches one InstallationIdStore and holds
 * activeSessionId, which the install receiver resets to 0 under LOCK on any result other than
 * pending_user_action.
 */
package app.kiosk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.LinkedHashSet;
import java.util.Set;

public final class MobileUpdatePrefs {
    public static final MobileUpdatePrefs INSTANCE = new MobileUpdatePrefs();
    public static volatile InstallationIdStore cachedStore;
    public static final Object LOCK = new Object();
    /**
     * 0 means no active session; volatile makes a write done inside synchronized(LOCK) visible to
     * readers that do not lock.
     */
    public static volatile int activeSessionId = 0;

    public static String committedAtKey(String attemptId) {
        return "a_" + attemptId + "_committed_at";
    }

    public static String confirmIntentKey(String attemptId) {
        return "a_" + attemptId + "_confirm_intent";
    }

    public static String deploymentIdKey(String attemptId) {
        return "a_" + attemptId + "_deployment_id";
    }

    public static SharedPreferences getPreferences(Context context) {
        // Mode 0 is MODE_PRIVATE; going through the application context makes any Context passed
        // in reach the same file.
        SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("cynevik_mobile_update", 0);
        Intrinsics.checkNotNullExpressionValue(sharedPreferences, "getSharedPreferences(...)");
        return sharedPreferences;
    }

    public static InstallAttemptRecord loadRecord(Context context, String attemptId) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(attemptId, "attemptId");
        SharedPreferences preferences = getPreferences(context);
        // The session id key marks an attempt as known. Without it the attempt was cleared or
        // never recorded, and null is returned instead of a record built from defaults.
        if (!preferences.contains(sessionIdKey(attemptId))) {
            return null;
        }
        return new InstallAttemptRecord(attemptId, preferences.getInt(sessionIdKey(attemptId), -1), preferences.getString(deploymentIdKey(attemptId), null), preferences.getLong(targetVersionKey(attemptId), 0), preferences.getLong(committedAtKey(attemptId), 0), preferences.getString(resultStatusKey(attemptId), null), preferences.getString(resultMessageKey(attemptId), null), preferences.getLong(resultAtKey(attemptId), 0), preferences.contains(confirmIntentKey(attemptId)));
    }

    public static String resultAtKey(String attemptId) {
        return "a_" + attemptId + "_result_at";
    }

    public static String resultMessageKey(String attemptId) {
        return "a_" + attemptId + "_result_message";
    }

    public static String resultStatusKey(String attemptId) {
        return "a_" + attemptId + "_result_status";
    }

    public static boolean storeConfirmIntent(Context context, String attemptId, String intentUri) {
        Intrinsics.checkNotNullParameter(context, "context");
        SharedPreferences preferences = getPreferences(context);
        // Refuses to attach a confirmation to an unknown attempt, so no orphan key is recreated
        // for an attempt already cleared. False also comes back when the commit fails.
        if (!preferences.contains(sessionIdKey(attemptId))) {
            Log.w("CynevikMobileUpdate", "Confirmação de tentativa desconhecida; descartada.");
            return false;
        }
        return preferences.edit().putString(confirmIntentKey(attemptId), intentUri).commit();
    }

    public static String sessionAttemptKey(int sessionId) {
        return "session_" + sessionId + "_attempt";
    }

    public static String sessionIdKey(String attemptId) {
        return "a_" + attemptId + "_session_id";
    }

    public static String targetVersionKey(String attemptId) {
        return "a_" + attemptId + "_target_version";
    }

    /**
     * Double-checked lazy creation: the volatile read skips locking once the store exists, and the
     * second read inside synchronized stops two threads from each creating one.
     */
    public final InstallationIdStore getStore(Context context) {
        InstallationIdStore installationIdStore = cachedStore;
        if (installationIdStore != null) {
            return installationIdStore;
        }
        synchronized (this) {
            installationIdStore = cachedStore;
            if (installationIdStore == null) {
                installationIdStore = new InstallationIdStore(context);
                cachedStore = installationIdStore;
            }
        }
        return installationIdStore;
    }

    public static Set<String> getAttemptIds(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // Callers get a set separate from the one SharedPreferences returns, which must not be
        // modified; writers build a new set and put it back.
        Set stringSet = getPreferences(context).getStringSet("attempt_ids", SetsKt.emptySet());
        if (stringSet == null) {
            stringSet = SetsKt.emptySet();
        }
        return CollectionsKt.toSet(stringSet);
    }

    public static void clearAttempt(Context context, String attemptId) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(attemptId, "attemptId");
        SharedPreferences preferences = getPreferences(context);
        int key = preferences.getInt(sessionIdKey(attemptId), -1);
        SharedPreferences.Editor editor = preferences.edit();
        Intrinsics.checkNotNull(editor);
        removeAttemptKeys(editor, attemptId);
        // Session ids are positive, so the -1 default for a missing key skips the index. The index
        // entry is removed only while it still names this attempt, because recordAttempt may have
        // given the session to a newer attempt.
        if (key > 0) {
            String string = preferences.getString(sessionAttemptKey(key), null);
            if (string != null && string.equals(attemptId)) {
                editor.remove(sessionAttemptKey(key));
            }
        }
        editor.putStringSet("attempt_ids", SetsKt.minus(getAttemptIds(context), attemptId));
        editor.commit();
    }

    public static void removeAttemptKeys(SharedPreferences.Editor editor, String attemptId) {
        editor.remove(confirmIntentKey(attemptId));
        editor.remove(resultStatusKey(attemptId));
        editor.remove(resultMessageKey(attemptId));
        editor.remove(resultAtKey(attemptId));
        editor.remove(deploymentIdKey(attemptId));
        editor.remove(targetVersionKey(attemptId));
        editor.remove(committedAtKey(attemptId));
        editor.remove(sessionIdKey(attemptId));
    }

    public static boolean recordAttempt(Context context, String attemptId, int sessionId, String deploymentId, long targetVersionCode) {
        Set attemptIds;
        String priorAttempt;
        final long committedAt = System.currentTimeMillis();
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(attemptId, "attemptId");
        Intrinsics.checkNotNullParameter(deploymentId, "deploymentId");
        SharedPreferences preferences = getPreferences(context);
        attemptIds = getAttemptIds(context);
        priorAttempt = preferences.getString(sessionAttemptKey(sessionId), null);
        SharedPreferences.Editor edit = preferences.edit();
        // A reused session id can still point at an older attempt. That attempt's keys and set
        // entry are dropped so the session keeps one owner. Example: session 42 maps to attempt
        // a1; recording a2 on 42 removes a1 and remaps 42 to a2.
        if (priorAttempt != null && !priorAttempt.equals(attemptId)) {
            Log.i("CynevikMobileUpdate", "Sessão " + sessionId + " reutilizada; descartando tentativa anterior.");
            Intrinsics.checkNotNull(edit);
            removeAttemptKeys(edit, priorAttempt);
            attemptIds = SetsKt.minus(attemptIds, priorAttempt);
        }
        Intrinsics.checkNotNull(edit);
        // Clears any earlier result, message or confirm intent stored under the same attempt id,
        // so recording it again starts from a blank attempt.
        removeAttemptKeys(edit, attemptId);
        edit.putInt(sessionIdKey(attemptId), sessionId);
        edit.putString(deploymentIdKey(attemptId), deploymentId);
        edit.putLong(targetVersionKey(attemptId), targetVersionCode);
        edit.putLong(committedAtKey(attemptId), committedAt);
        edit.putString(sessionAttemptKey(sessionId), attemptId);
        // A new set sized for one more entry is built rather than modifying the set read back.
        // Every change above is then committed in one write, and the commit result is returned.
        LinkedHashSet updatedIds = new LinkedHashSet(MapsKt.mapCapacity(attemptIds.size() + 1));
        updatedIds.addAll(attemptIds);
        updatedIds.add(attemptId);
        edit.putStringSet("attempt_ids", updatedIds);
        return edit.commit();
    }
}
