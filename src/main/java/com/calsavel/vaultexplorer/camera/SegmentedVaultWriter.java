/*
 * Saves a series of local files into a container volume as numbered part files derived from one
 * base path, such as "clip.mp4" becoming "clip_part001.mp4", "clip_part002.mp4" and so on. The
 * constructor lists the base path's directory once and records the names already there, so parts
 * skip those names. Each save call takes the next free path, streams the file through a
 * VaultChunkWriter, finishes the write, and counts the result as saved or failed. Path allocation
 * and saving run under a single lock, so concurrent callers get distinct part numbers, while the
 * volatile counters can be read from any thread.
 */
package com.calsavel.vaultexplorer.camera;

import android.util.Log;

import com.calsavel.vaultexplorer.DirEntryWire;
import com.calsavel.vaultexplorer.VeLog;
import com.calsavel.vaultexplorer.automation.VaultAutomationFolderOps;
import com.calsavel.vaultexplorer.container.ContainerFileSystem;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import kotlin.text.StringsKt;

public final class SegmentedVaultWriter {

    public static final Companion Companion = new Companion();

    private final int volId;

    private final String basePath;

    private final Object lock;

    /**
     * Names found in the directory at construction plus every name handed out since; after
     * construction it is only touched under the lock.
     */
    private final Set<String> takenNames;

    /**
     * Next part number to try, starting at 1 and only increasing, so a number is used up even when
     * its save fails.
     */
    private int nextIndex;

    private volatile int savedCount;

    private volatile int failedCount;

    public SegmentedVaultWriter(int volId, String basePath) {
        basePath.getClass();
        this.volId = volId;
        this.basePath = basePath;
        this.lock = new Object();
        this.takenNames = new HashSet<>();
        this.nextIndex = 1;
        String dir = StringsKt.substringBeforeLast(basePath, '/', "");
        try {
            String[] lines = ContainerFileSystem.INSTANCE.listDirectory(volId, dir);
            if (lines != null) {
                for (String line : lines) {
                    DirEntryWire.Entry entry = VaultAutomationFolderOps.INSTANCE.parseDirEntry(line);
                    if (entry != null) {
                        this.takenNames.add(entry.getName());
                    }
                }
            }
        } catch (Exception e) {
            if (VeLog.INSTANCE.getEnabled()) {
                Log.w("SegmentedVaultWriter", "could not list ".concat(dir).concat(" to avoid existing names"), e);
            }
        }
    }

    private final String nextFreePath() {
        String candidate;
        String name;
        do {
            candidate = Companion.partPath(this.basePath, this.nextIndex++);
            name = StringsKt.substringAfterLast(candidate, '/', candidate);
        } while (!this.takenNames.add(name));
        return candidate;
    }

    public final int getFailedCount() {
        return this.failedCount;
    }

    public final int getSavedCount() {
        return this.savedCount;
    }

    public final boolean save(File file) {
        file.getClass();
        boolean saved;
        synchronized (this.lock) {
            String path = nextFreePath();
            saved = false;
            try {
                // Short-circuit order matters: finishWrite is only called when streaming
                // succeeded, and either returning false counts as a failure.
                if (VaultVideoRecorder.Companion.streamFileToSinkAndWipe(file, new VaultChunkWriter(this.volId, path)) && ContainerFileSystem.INSTANCE.finishWrite(this.volId, path)) {
                    saved = true;
                }
            } catch (Exception e) {
                if (VeLog.INSTANCE.getEnabled()) {
                    Log.e("SegmentedVaultWriter", "saving a part failed", e);
                }
            }
            if (saved) {
                this.savedCount++;
            } else {
                // On failure the partial container file is removed, ignoring errors, and the local
                // source file is deleted as well, so a failed part is not kept anywhere.
                this.failedCount++;
                try {
                    ContainerFileSystem.INSTANCE.deleteFile(this.volId, path);
                } catch (Exception ignored) {
                }
                VaultVideoRecorder.Companion.secureDeleteFile$app_release(file);
            }
        }
        return saved;
    }

    public static final class Companion {
        private Companion() {
        }

        public final String partPath(String basePath, int partNumber) {
            basePath.getClass();
            String number = String.valueOf(partNumber);
            CharSequence padded;
            // Numbers are zero-padded to three digits, and wider numbers pass unchanged: 7 gives
            // "007", while 1234 stays "1234".
            if (3 <= number.length()) {
                padded = number;
            } else {
                // Left-pad the part number with zeros to three digits.
                StringBuilder stringBuilder = new StringBuilder(3);
                int zeros = 3 - number.length();
                for (int i = 0; i < zeros; i++) {
                    stringBuilder.append('0');
                }
                stringBuilder.append(number);
                padded = stringBuilder;
            }
            String suffix = "_part" + padded.toString();
            int lastSlash = basePath.lastIndexOf('/');
            int lastDot = basePath.lastIndexOf('.');
            // The suffix goes before the extension only when the last dot sits inside the file
            // name and is not its first character: "dir/.hidden" gives "dir/.hidden_part001", and
            // "a.b/clip" gives "a.b/clip_part001".
            if (lastDot > lastSlash + 1) {
                String stem = basePath.substring(0, lastDot);
                return stem + suffix + basePath.substring(lastDot);
            }
            return basePath.concat(suffix);
        }
    }
}
