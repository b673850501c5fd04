/*
 * A snapshot of one install attempt as kept in preferences: the installer session and deployment
 * it belongs to, the version it targets, when it was committed, and the last result reported for
 * it. MobileUpdatePrefs.loadRecord builds it from per-attempt keys. MobileUpdateInstallReceiver
 * compares its attemptId, sessionId, deploymentId and targetVersionCode against an incoming
 * install callback. toMap exposes it under partly different key names, and equals and hashCode
 * cover all nine fields.
 */
package app.kiosk;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.Map;

public final class InstallAttemptRecord {
    public final String attemptId;
    public final long committedAtMillis;
    public final String deploymentId;
    /**
     * True only while a confirmation intent URI is still stored for the attempt; loadRecord
     * derives it from whether the key exists, not from its value.
     */
    public final boolean hasConfirmIntent;
    public final String resultMessage;
    /**
     * 0 when no result has been recorded yet, since loadRecord defaults missing longs to 0;
     * resultStatus and resultMessage are then null.
     */
    public final long resultAtMillis;
    public final String resultStatus;
    /**
     * The installer session the attempt was committed in; a session maps back to at most one
     * attempt through the single session_<n>_attempt key.
     */
    public final int sessionId;
    public final long targetVersionCode;

    public InstallAttemptRecord(String attemptId, int sessionId, String deploymentId, long targetVersionCode, long committedAtMillis, String resultStatus, String resultMessage, long resultAtMillis, boolean hasConfirmIntent) {
        // attemptId is the only field that may not be null, and hashCode relies on that;
        // deploymentId, resultStatus and resultMessage may be null.
        Intrinsics.checkNotNullParameter(attemptId, "attemptId");
        this.attemptId = attemptId;
        this.sessionId = sessionId;
        this.deploymentId = deploymentId;
        this.targetVersionCode = targetVersionCode;
        this.committedAtMillis = committedAtMillis;
        this.resultStatus = resultStatus;
        this.resultMessage = resultMessage;
        this.resultAtMillis = resultAtMillis;
        this.hasConfirmIntent = hasConfirmIntent;
    }

    /**
     * Four keys differ from the field names: attemptId becomes installAttemptId, resultStatus
     * becomes status, resultMessage becomes message and resultAtMillis becomes recordedAtMillis.
     * Consumers of the map depend on these exact strings.
     */
    public final Map toMap() {
        return MapsKt.mapOf(
                new Pair("installAttemptId", this.attemptId),
                new Pair("sessionId", this.sessionId),
                new Pair("deploymentId", this.deploymentId),
                new Pair("targetVersionCode", this.targetVersionCode),
                new Pair("committedAtMillis", this.committedAtMillis),
                new Pair("status", this.resultStatus),
                new Pair("message", this.resultMessage),
                new Pair("recordedAtMillis", this.resultAtMillis),
                new Pair("hasConfirmIntent", this.hasConfirmIntent));
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof InstallAttemptRecord)) {
            return false;
        }
        InstallAttemptRecord installAttemptRecord = (InstallAttemptRecord) other;
        if (Intrinsics.areEqual(this.attemptId, installAttemptRecord.attemptId) && this.sessionId == installAttemptRecord.sessionId && Intrinsics.areEqual(this.deploymentId, installAttemptRecord.deploymentId) && this.targetVersionCode == installAttemptRecord.targetVersionCode && this.committedAtMillis == installAttemptRecord.committedAtMillis && Intrinsics.areEqual(this.resultStatus, installAttemptRecord.resultStatus) && Intrinsics.areEqual(this.resultMessage, installAttemptRecord.resultMessage) && this.resultAtMillis == installAttemptRecord.resultAtMillis && this.hasConfirmIntent == installAttemptRecord.hasConfirmIntent) {
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        int hashCode2;
        int hashCode3;
        String str = this.deploymentId;
        int i = 0;
        int hashCode$1 = (Integer.hashCode(this.sessionId) + (this.attemptId.hashCode() * 31)) * 31;
        if (str == null) {
            hashCode2 = 0;
        } else {
            hashCode2 = str.hashCode();
        }
        // Nullable strings contribute 0 when null; the fold follows the constructor's parameter
        // order with multiplier 31.
        int intValue = (Long.hashCode(this.committedAtMillis) + (Long.hashCode(this.targetVersionCode) + ((hashCode$1 + hashCode2) * 31)) * 31) * 31;
        String str2 = this.resultStatus;
        if (str2 == null) {
            hashCode3 = 0;
        } else {
            hashCode3 = str2.hashCode();
        }
        int i2 = (intValue + hashCode3) * 31;
        String str3 = this.resultMessage;
        if (str3 != null) {
            i = str3.hashCode();
        }
        return Boolean.hashCode(this.hasConfirmIntent) + ((Long.hashCode(this.resultAtMillis) + ((i2 + i) * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "InstallAttemptRecord(attemptId=" + this.attemptId + ", sessionId=" + this.sessionId + ", deploymentId=" + this.deploymentId + ", targetVersionCode=" + this.targetVersionCode + ", committedAtMillis=" + this.committedAtMillis + ", resultStatus=" + this.resultStatus + ", resultMessage=" + this.resultMessage + ", resultAtMillis=" + this.resultAtMillis + ", hasConfirmIntent=" + this.hasConfirmIntent + ")";
    }
}
