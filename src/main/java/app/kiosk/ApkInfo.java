/*
 * Holds a package's identity as four values: package name, version code, version name and a
 * certificate SHA-256 string. equals and hashCode compare all four. toMap hands the same values
 * out as a string-keyed map whose keys match the field names. packageName must be non-null because
 * hashCode calls its hashCode directly. versionName and certificateSha256 may be null, and a null
 * one hashes as 0.
 */
package app.kiosk;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.Map;

public final class ApkInfo {
    public final String certificateSha256;
    public final String packageName;
    public final String versionName;
    public final long versionCode;

    public ApkInfo(String packageName, long versionCode, String versionName, String certificateSha256) {
        this.packageName = packageName;
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.certificateSha256 = certificateSha256;
    }

    /**
     * versionCode goes in as a boxed Long, so readers of the map get a Long, not an int.
     */
    public final Map toMap() {
        return MapsKt.mapOf(
                new Pair("packageName", this.packageName),
                new Pair("versionCode", this.versionCode),
                new Pair("versionName", this.versionName),
                new Pair("certificateSha256", this.certificateSha256));
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ApkInfo)) {
            return false;
        }
        ApkInfo apkInfo = (ApkInfo) other;
        if (Intrinsics.areEqual(this.packageName, apkInfo.packageName) && this.versionCode == apkInfo.versionCode && Intrinsics.areEqual(this.versionName, apkInfo.versionName) && Intrinsics.areEqual(this.certificateSha256, apkInfo.certificateSha256)) {
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        int hashCode2;
        String str = this.versionName;
        // Fields are folded with multiplier 31 in constructor-argument order: packageName,
        // versionCode, versionName, then certificateSha256. Reordering changes every hash but not
        // equality.
        int hashCode = (Long.hashCode(this.versionCode) + (this.packageName.hashCode() * 31)) * 31;
        int i = 0;
        if (str == null) {
            hashCode2 = 0;
        } else {
            hashCode2 = str.hashCode();
        }
        int i2 = (hashCode + hashCode2) * 31;
        String str2 = this.certificateSha256;
        if (str2 != null) {
            i = str2.hashCode();
        }
        return i2 + i;
    }

    @Override
    public final String toString() {
        return "ApkInfo(packageName=" + this.packageName + ", versionCode=" + this.versionCode + ", versionName=" + this.versionName + ", certificateSha256=" + this.certificateSha256 + ")";
    }
}
