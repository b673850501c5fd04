/*
 * Persists an installation id as a text file in the app's no-backup files directory, which Android
 * leaves out of backups. writeInstallationId first writes a temporary file and then renames it
 * onto the id file, so when the rename works the id file is replaced whole rather than written in
 * place.
 */
package app.kiosk;

import android.content.Context;

import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class InstallationIdStore {
    public static final Object LOCK = new Object();
    /**
     * A stored installation id is reused only while it is a UUID in its text form.
     */
    public static final Regex ID_PATTERN = new Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");
    public final File directory;

    public InstallationIdStore(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        File noBackupFilesDir = context.getNoBackupFilesDir();
        Intrinsics.checkNotNullExpressionValue(noBackupFilesDir, "getNoBackupFilesDir(...)");
        this.directory = noBackupFilesDir;
    }

    /**
     * If an existing id file cannot be deleted, or the rename fails, the id is written straight
     * into the id file and the temp file is deleted. I/O errors from these writes propagate as
     * IOException.
     */
    public final void writeInstallationId(String newInstallationId) throws IOException {
        File directory = this.directory;
        directory.mkdirs();
        File idFile = new File(directory, "ota_installation_id");
        File tempFile = new File(directory, "ota_installation_id.tmp");
        FilesKt.writeText(tempFile, newInstallationId, StandardCharsets.UTF_8);
        if (idFile.exists() && !idFile.delete()) {
            FilesKt.writeText(idFile, newInstallationId, StandardCharsets.UTF_8);
            tempFile.delete();
        } else {
            if (!tempFile.renameTo(idFile)) {
                FilesKt.writeText(idFile, newInstallationId, StandardCharsets.UTF_8);
                tempFile.delete();
            }
        }
    }
}
