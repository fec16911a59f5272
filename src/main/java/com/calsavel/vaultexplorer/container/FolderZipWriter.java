package com.calsavel.vaultexplorer.container;

import com.calsavel.vaultexplorer.DirEntryWire;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kotlin.collections.ArraysKt;
import kotlin.collections.SetsKt;
import kotlin.jdk7.AutoCloseableKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.text.StringsKt;

/**
 * Builds a ZIP of a vault directory and streams it to an output.
 *
 * Entries of already-compressed types are deflated at level 0; everything else at level 1.
 */
public final class FolderZipWriter {
public static final long UNKNOWN_SIZE = -1L;
public static final Companion Companion = new Companion();
private static final int CHUNK_BYTES = 256 * 1024;
private static final int MAX_DEPTH = 128;
private static final String TRUNCATED_SENTINEL = "System:TRUNCATED";
private static final Set<String> ALREADY_COMPRESSED = ArraysKt.toSet(new String[]{"jpg", "jpeg", "png", "webp", "heic", "heif", "avif", "gif", "mp4", "m4v", "mov", "mkv", "webm", "avi", "3gp", "mp3", "m4a", "aac", "ogg", "oga", "opus", "flac", "zip", "7z", "rar", "gz", "xz", "bz2", "zst", "pdf", "docx", "xlsx", "pptx", "odt", "ods", "odp", "apk", "jar"});
private final Source source;
private final Set<String> skipExtensions;
private final Function0<Boolean> shouldAbort;

/**
 * @param source the vault container being archived.
 * @param skipExtensions lowercase extensions (no dot) to omit entirely; defaults to an empty set.
 * @param shouldAbort polled during the write; returning true aborts the whole write. Defaults to never aborting.
 */
public FolderZipWriter(Source source, Set<String> skipExtensions, Function0<Boolean> shouldAbort) {
    this.source = source;
    this.skipExtensions = skipExtensions;
    this.shouldAbort = shouldAbort;
}

public /* synthetic */ FolderZipWriter(Source source, Set skipExtensions, Function0 shouldAbort, int mask, DefaultConstructorMarker defaults) {
    // Bit 2 of mask substitutes an empty skip set and bit 4 a default abort check; source is
    // always taken as passed.
    this(source, (mask & 2) != 0 ? SetsKt.emptySet() : skipExtensions, (mask & 4) != 0 ? FolderZipWriter::neverAbort : shouldAbort);
}

public FolderZipWriter(Source source) {
    this(source, null, null, 6, null);
}

public static boolean neverAbort() {
    return false;
}

private final void checkAbort() throws AbortedException {
    if (this.shouldAbort.invoke()) {
        throw new AbortedException("Folder share aborted");
    }
}

private final void writeDirectory(ZipOutputStream zip, String sourcePath, String zipPath, int depth, long mtime, byte[] buffer) throws IOException, InterruptedException {
    // The root is depth 0, so at most 128 folder levels below it are archived; deeper trees fail
    // the share rather than being cut off.
    if (depth > MAX_DEPTH) {
        throw new IllegalStateException("Folder nesting is too deep to share");
    }
    checkAbort();
    // The folder's own entry is written before its listing is read, so empty folders still appear
    // in the archive. zipPath always ends in '/', which marks the entry as a directory.
    ZipEntry dirEntry = new ZipEntry(zipPath);
    // mtime is in Unix seconds and ZipEntry takes milliseconds: 1700000000 becomes 1700000000000.
    // A value of 0 or less keeps the entry's default time.
    if (mtime > 0) { dirEntry.setTime(mtime * 1000); }
    zip.putNextEntry(dirEntry);
    zip.closeEntry();

    String[] listing = this.source.list(sourcePath);
    if (listing == null) {
        throw new IllegalStateException("Could not list a folder to share");
    }
    // Every listing entry is vetted before any child is written, so a truncated or unsafe listing
    // fails before this folder's contents are emitted.
    ArrayList<DirEntryWire.Entry> children = new ArrayList<>(listing.length);
    for (String encoded : listing) {
        // This check must come before the general "System:" skip below, or a truncated listing
        // would be silently archived as if complete.
        if (encoded.equals(TRUNCATED_SENTINEL)) {
            throw new IllegalStateException("Folder is too large to list completely; refusing to share a partial archive");
        }
        if (StringsKt.startsWith(encoded, "System:", false)) {
            // other system entries; never part of a share
        } else {
            DirEntryWire.Entry entry = DirEntryWire.INSTANCE.parse(encoded);
            if (entry == null) {
                // unparseable entry; skip
            } else if (entry.getName().equals(".") || entry.getName().equals("..")) {
                // never descend into parent/self links
            } else if (entry.getName().length() == 0 || StringsKt.contains(entry.getName(), '/', false) || StringsKt.contains(entry.getName(), (char) 0, false)) {
                // an entry name that could escape or break the zip structure; refuse the whole share
                throw new IllegalStateException("Folder contains an entry name that can't be archived safely");
            } else {
                children.add(entry);
            }
        }
    }
    for (DirEntryWire.Entry entry : children) {
        // The vault path is joined with '/', but the zip path is not, because zipPath already ends
        // with '/'.
        String childVaultPath = sourcePath + "/" + entry.getName();
        if (entry.isDir()) {
            writeDirectory(zip, childVaultPath, zipPath + entry.getName() + "/", depth + 1, entry.getMtimeUnixSecs(), buffer);
        } else {
            // Everything after the last '.' is lowercased with Locale.ROOT, so "PHOTO.JPG" matches
            // "jpg" whatever the default locale is.
            String extension = StringsKt.substringAfterLast(entry.getName(), '.', "").toLowerCase(Locale.ROOT);
            if (this.skipExtensions.contains(extension)) {
                // extension is configured to be skipped
            } else {
                writeFile(zip, childVaultPath, zipPath + entry.getName(), extension, entry.getMtimeUnixSecs(), buffer);
            }
        }
    }
}

private final void writeFile(ZipOutputStream zip, String sourcePath, String zipPath, String extension, long mtime, byte[] buffer) throws IOException {
    checkAbort();
    Throwable failure = null;
    FileReader file = this.source.openFile(sourcePath);
    try {
        long expectedSize = file.getSize();
        // UNKNOWN_SIZE is the only negative size accepted; it selects the read-until-zero loop
        // below.
        if (expectedSize < 0 && expectedSize != UNKNOWN_SIZE) {
            throw new IOException("Could not determine a file's size");
        }
        // The level must be set before putNextEntry to apply to this entry. It is reset for every
        // file because directory entries do not set it.
        zip.setLevel(ALREADY_COMPRESSED.contains(extension) ? 0 : 1);
        ZipEntry entry = new ZipEntry(zipPath);
        if (mtime > 0) { entry.setTime(mtime * 1000); }
        zip.putNextEntry(entry);

        long bytesWritten = 0;
        if (expectedSize == UNKNOWN_SIZE) {
            while (true) {
                checkAbort();
                int read = file.read(bytesWritten, buffer, buffer.length);
                if (read < 0) {
                    throw new IOException("Read error while archiving a file");
                }
                if (read == 0) {
                    break;
                }
                zip.write(buffer, 0, read);
                bytesWritten += read;
            }
        } else {
            while (bytesWritten < expectedSize) {
                checkAbort();
                // Reads are capped at the declared size. A 307200-byte file with the 262144-byte
                // buffer is read as 262144 bytes and then 45056.
                int want = (int) Math.min(buffer.length, expectedSize - bytesWritten);
                int read = file.read(bytesWritten, buffer, want);
                if (read < 0) {
                    throw new IOException("Read error while archiving a file");
                }
                // Zero before the declared size is reached means the file came up short; failing
                // avoids a silently truncated entry.
                if (read == 0) {
                    throw new IOException("Unexpected end of file while archiving");
                }
                zip.write(buffer, 0, read);
                bytesWritten += read;
            }
        }
        zip.closeEntry();
    } catch (Throwable t) {
        failure = t;
        throw t;
    } finally {
        AutoCloseableKt.closeFinally(file, failure);
    }
}

/**
 * Build the ZIP of the directory at [path] into [out]. The ZIP's root folder entry is named after the
 * directory's own last segment; the vault root has no segment and cannot be archived.
 *
 * [out] is wrapped so that once the write fails, nothing more reaches it: otherwise closing the
 * [ZipOutputStream] would still write its central directory and leave a structurally complete,
 * silently truncated zip.
 */
public final void write(String path, OutputStream out) throws IOException, InterruptedException {
    String normalized = StringsKt.trimEnd(path, new char[]{'/'});
    // "docs/photos/" trims to "docs/photos" and names the root "photos". A path with no '/' is
    // used whole. "/" trims to empty and is rejected.
    String topLevelName = StringsKt.substringAfterLast(normalized, '/', normalized);
    if (topLevelName.length() == 0) {
        throw new IllegalStateException("Cannot archive the vault root");
    }
    DiscardableOutput sink = new DiscardableOutput(out);
    ZipOutputStream zip = new ZipOutputStream(sink);
    try {
        // One buffer is shared by the whole recursion, so each file is copied through the same 256
        // KiB.
        byte[] buffer = new byte[CHUNK_BYTES];
        // The root entry gets mtime 0, so it keeps the default entry time.
        writeDirectory(zip, normalized, topLevelName + "/", 0, 0L, buffer);
        zip.finish();
        zip.flush();
    } catch (Throwable th) {
        sink.discard();
        // Best-effort close; the original error [th] is what gets rethrown.
        try {
            // After discard() the central directory written by close goes nowhere, and the
            // caller's stream is not closed.
            zip.close();
        } catch (Exception e) {
        }
        throw th;
    }
    // Closing the zip closes only the wrapper, whose close does nothing, so out stays open for the
    // caller.
    zip.close();
}

/**
 * Random-access reader over one file being archived.
 */
public interface FileReader extends AutoCloseable {
    /** Reads up to [length] bytes at [pos] into [buf]; returns the count, `0` at end of file, negative on error. */
    int read(long pos, byte[] buf, int length) throws IOException;

    long getSize();
}

/**
 * Source of directory listings and file contents to archive.
 */
public interface Source {
    FileReader openFile(String path) throws IOException;

    /**
     * Encoded entry list (see DirEntryWire) of the directory at [path], or null if the directory
     * itself couldn't be read; null fails the whole share.
     */
    String[] list(String path) throws IOException, InterruptedException;
}

public static final class AbortedException extends IOException {
    public AbortedException(String message) {
        super(message);
    }
}

public static final class DiscardableOutput extends OutputStream {
    private final OutputStream target;
    private boolean discarding;

    public DiscardableOutput(OutputStream target) {
        this.target = target;
    }

    @Override
    public void close() {
    }

    /**
     * Discarding cannot be undone; every later write and flush is dropped.
     */
    public final void discard() {
        this.discarding = true;
    }

    @Override
    public void flush() throws IOException {
        if (!this.discarding) {
            this.target.flush();
        }
    }

    @Override
    public void write(byte[] buffer, int offset, int length) throws IOException {
        if (!this.discarding) {
            this.target.write(buffer, offset, length);
        }
    }

    @Override
    public void write(int b) throws IOException {
        if (!this.discarding) {
            this.target.write(b);
        }
    }
}

public static final class Companion {
    private Companion() {
    }
}
}
