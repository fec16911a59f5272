package com.calsavel.vaultexplorer.share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.calsavel.vaultexplorer.DirEntryWire;
import com.calsavel.vaultexplorer.container.FolderZipWriter;

import kotlin.collections.SetsKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** FolderZipWriter's rules over an in-memory source, and the provider's URIs. */
@RunWith(RobolectricTestRunner.class)
public class FolderZipRulesTest {
    /** Listings and files by path; a file's declared size and read results can be made to lie. */
    static final class Source implements FolderZipWriter.Source {
        final Map<String, String[]> listings = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        final Map<String, Long> sizes = new HashMap<>();
        int readResult = 1; // > 0: real reads; otherwise returned as is

        Source dir(String path, String... lines) {
            listings.put(path, lines);
            return this;
        }

        @Override
        public FolderZipWriter.FileReader openFile(String path) {
            byte[] data = files.get(path);
            return new FolderZipWriter.FileReader() {
                @Override
                public int read(long pos, byte[] buf, int length) {
                    if (readResult <= 0) return readResult;
                    int n = (int) Math.min(length, data.length - pos);
                    System.arraycopy(data, (int) pos, buf, 0, n);
                    return n;
                }

                @Override
                public long getSize() {
                    return sizes.getOrDefault(path, (long) data.length);
                }

                @Override
                public void close() {
                }
            };
        }

        @Override
        public String[] list(String path) {
            return listings.get(path);
        }
    }

    /** Records whether the writer closed it. */
    static final class Out extends ByteArrayOutputStream {
        boolean closed;

        @Override
        public void close() {
            closed = true;
        }
    }

    static String f(String name) {
        return DirEntryWire.INSTANCE.encode(name, false, 0, 1_700_000_000L);
    }

    static String d(String name) {
        return DirEntryWire.INSTANCE.encode(name, true, 0, 0);
    }

    static Source oneFile(byte[] data) {
        Source s = new Source().dir("docs/top", f("a.bin"));
        s.files.put("docs/top/a.bin", data);
        return s;
    }

    /** Writes [source]'s "docs/top" and returns the zip's entries (name -> bytes, null for folders). */
    static Map<String, byte[]> zip(Source source) throws Exception {
        Out out = new Out();
        new FolderZipWriter(source).write("docs/top/", out);
        assertFalse(out.closed);
        Map<String, byte[]> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(out.toByteArray()))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) entries.put(e.getName(), e.isDirectory() ? null : in.readAllBytes());
        }
        return entries;
    }

    /** Writing [source] fails with [message], and what reached the output has no central directory. */
    static void fails(Source source, FolderZipWriter writer, String message) {
        Out out = new Out();
        try {
            (writer != null ? writer : new FolderZipWriter(source)).write("docs/top", out);
            fail("no failure: " + message);
        } catch (Exception e) {
            assertEquals(message, e.getMessage());
        }
        assertFalse(new String(out.toByteArray(), StandardCharsets.ISO_8859_1).contains("PK\u0005\u0006"));
        assertFalse(out.closed);
    }

    @Test
    public void abortAndDiscardOnFailure() throws Exception {
        int[] polls = {0};
        byte[] big = new byte[600_000];
        // Polled for the folder, the file and each 256 KiB chunk: the 4th poll is the file's second chunk.
        fails(null, new FolderZipWriter(oneFile(big), SetsKt.emptySet(), () -> ++polls[0] > 3), "Folder share aborted");
        assertEquals(4, polls[0]);
        fails(new Source(), null, "Could not list a folder to share");
        try {
            new FolderZipWriter(oneFile(big)).write("/", new Out());
            fail();
        } catch (IllegalStateException e) {
            assertEquals("Cannot archive the vault root", e.getMessage());
        }
    }

    @Test
    public void depthLimit() throws Exception {
        assertEquals(130, zip(nested(128)).size()); // root + 128 levels + the file at the bottom
        fails(nested(129), null, "Folder nesting is too deep to share");
    }

    static Source nested(int levels) {
        Source s = new Source();
        String path = "docs/top";
        for (int i = 0; i < levels; i++, path += "/d") s.dir(path, d("d"));
        s.dir(path, f("x"));
        s.files.put(path + "/x", new byte[1]);
        return s;
    }

    @Test
    public void listingRules() throws Exception {
        Source s = new Source().dir("docs/top", "System:FREE 12", "not an entry", f("."), d(".."), f("ok.txt"), d("empty"));
        s.dir("docs/top/empty");
        s.files.put("docs/top/ok.txt", "ok".getBytes(StandardCharsets.UTF_8));
        Map<String, byte[]> entries = zip(s);
        assertEquals(3, entries.size());
        assertTrue(entries.containsKey("top/empty/"));
        assertArrayEquals("ok".getBytes(StandardCharsets.UTF_8), entries.get("top/ok.txt"));

        s.dir("docs/top", f("ok.txt"), "System:TRUNCATED");
        fails(s, null, "Folder is too large to list completely; refusing to share a partial archive");
        s.dir("docs/top", f("ok.txt"), f("a/b"));
        fails(s, null, "Folder contains an entry name that can't be archived safely");
    }

    @Test
    public void sizeChecks() throws Exception {
        byte[] data = new byte[300_000];
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        Source s = oneFile(data);
        s.sizes.put("docs/top/a.bin", FolderZipWriter.UNKNOWN_SIZE); // read until a read gives 0
        assertArrayEquals(data, zip(s).get("top/a.bin"));
        s.sizes.put("docs/top/a.bin", 1000L); // reads stop at the declared size
        assertArrayEquals(java.util.Arrays.copyOf(data, 1000), zip(s).get("top/a.bin"));
        s.sizes.put("docs/top/a.bin", data.length + 1L);
        fails(s, null, "Unexpected end of file while archiving");
        s.sizes.put("docs/top/a.bin", -2L);
        fails(s, null, "Could not determine a file's size");
        s.sizes.remove("docs/top/a.bin");
        s.readResult = -1;
        fails(s, null, "Read error while archiving a file");
    }

    @Test
    public void uriParsing() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ContentResolver resolver = context.getContentResolver();
        assertNull(StorageFolderShareProvider.Companion.buildLocalUri(context, "/"));
        assertNull(StorageFolderShareProvider.Companion.buildSafUri(context, Uri.parse("content://x/tree/a"), "a", "//"));
        assertEquals("My Folder.zip", displayName(resolver,
                StorageFolderShareProvider.Companion.buildLocalUri(context, "/a/My Folder/")));
        Uri tree = Uri.parse("content://com.example.docs/tree/primary%3APics");
        Uri saf = StorageFolderShareProvider.Companion.buildSafUri(context, tree, "primary:Pics", "/Trip/2024/");
        assertEquals("2024.zip", displayName(resolver, saf));
        List<String> segments = new ArrayList<>(saf.getPathSegments());
        assertEquals(tree.toString(), segments.get(1));
        segments.set(3, "/");
        assertOpenFails(resolver, withSegments(segments), "Cannot archive a storage root");
        segments.set(0, "other");
        assertOpenFails(resolver, withSegments(segments), "Malformed folder share URI");
    }

    static Uri withSegments(List<String> segments) {
        Uri.Builder b = new Uri.Builder().scheme("content").authority("com.calsavel.vaultexplorer.foldershare");
        for (String segment : segments) b.appendPath(segment);
        return b.build();
    }

    static String displayName(ContentResolver resolver, Uri uri) {
        try (Cursor c = resolver.query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            return c.getString(0);
        }
    }

    static void assertOpenFails(ContentResolver resolver, Uri uri, String message) throws IOException {
        try {
            resolver.openInputStream(uri).close();
            fail();
        } catch (IllegalStateException e) {
            assertEquals(message, e.getMessage());
        }
    }
}
