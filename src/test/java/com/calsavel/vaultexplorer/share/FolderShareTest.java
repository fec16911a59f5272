package com.calsavel.vaultexplorer.share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;
import android.provider.OpenableColumns;
import android.util.Log;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** A receiving app opens the provider's URIs through the ContentResolver. */
@RunWith(RobolectricTestRunner.class)
public class FolderShareTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    /** The folder every test shares: nested folders, an empty one, a .jpg and a .txt. */
    private File makeFolder(File parent, String name) throws Exception {
        File root = new File(parent, name);
        new File(root, "empty").mkdirs();
        new File(root, "sub/deeper").mkdirs();
        byte[] same = new byte[40_000]; // compressible, so deflate level 1 shrinks it and level 0 does not
        Files.write(new File(root, "photo.jpg").toPath(), same);
        Files.write(new File(root, "sub/deeper/notes.txt").toPath(), same);
        Files.write(new File(root, "sub/b.txt").toPath(), "b".getBytes(StandardCharsets.UTF_8));
        return root;
    }

    @Test
    public void localFolderOpensAsZip() throws Exception {
        File folder = makeFolder(tmp.getRoot(), "Trip #1 %20");
        Uri uri = StorageFolderShareProvider.Companion.buildLocalUri(context, folder.getAbsolutePath());

        try (Cursor c = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME, "mime_type"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Trip #1 %20.zip", c.getString(0));
            assertEquals("application/zip", c.getString(1));
        }
        assertEquals("application/zip", resolver.getType(uri));
        assertArrayEquals(new String[]{"application/zip"}, resolver.getStreamTypes(uri, "application/*"));
        assertNull(resolver.getStreamTypes(uri, "image/*"));
        try {
            resolver.openFileDescriptor(uri, "w");
            fail();
        } catch (SecurityException expected) {
        }

        assertZipOfFolder(folder, read(uri));

        expectFailure(StorageFolderShareProvider.Companion.buildLocalUri(context, tmp.getRoot() + "/gone"),
                "Folder no longer exists");
        Uri malformed = uri.buildUpon().appendPath("extra").build();
        try (Cursor c = resolver.query(malformed, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void safFolderOpensAsZip() throws Exception {
        File storage = tmp.newFolder("storage");
        File folder = makeFolder(new File(storage, "Pictures"), "Trip");
        ProviderInfo info = new ProviderInfo();
        info.authority = Docs.AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(Docs.class).create(info).get().root = storage;
        Uri tree = DocumentsContract.buildTreeDocumentUri(Docs.AUTHORITY, "primary:");

        Uri uri = StorageFolderShareProvider.Companion.buildSafUri(context, tree, "primary:", "/Pictures/Trip");
        try (Cursor c = resolver.query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Trip.zip", c.getString(0));
        }
        assertZipOfFolder(folder, read(uri));

        expectFailure(StorageFolderShareProvider.Companion.buildSafUri(context, tree, "primary:", "Pictures/None"),
                "Could not list a folder to share");
        new File(folder, "sub/loading").mkdir();
        expectFailure(uri, "Folder is too large to list completely; refusing to share a partial archive");
    }

    /** The stream a receiving app reads. Robolectric's pipe is a file that never blocks, so the archive is let finish first. */
    private byte[] read(Uri uri) throws Exception {
        try (InputStream in = resolver.openInputStream(uri)) {
            for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().startsWith("ve_share_zip_")) t.join();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }

    /** Opening [uri] fails with [message], or its stream ends before the zip is complete, closed with [message]. */
    private void expectFailure(Uri uri, String message) throws Exception {
        ShadowLog.clear();
        ShadowLog.setLoggable("VaultExplorer", Log.DEBUG);
        byte[] zip;
        try {
            zip = read(uri);
        } catch (IllegalStateException e) {
            assertEquals(message, e.getMessage());
            return;
        }
        String bytes = new String(zip, StandardCharsets.ISO_8859_1);
        assertFalse(bytes.contains("PK\u0005\u0006")); // no end of central directory
        assertEquals("Folder archive failed: " + message, ShadowLog.getLogsForTag("FolderZipPipe").get(0).msg);
    }

    /** The zip holds [folder]'s tree under its own name, byte for byte, .jpg stored and .txt deflated. */
    private void assertZipOfFolder(File folder, byte[] zip) throws Exception {
        File zipFile = tmp.newFile();
        Files.write(zipFile.toPath(), zip);
        Map<String, byte[]> expected = new TreeMap<>();
        collect(folder, folder.getName() + "/", expected);
        Map<String, byte[]> actual = new TreeMap<>();
        try (ZipFile z = new ZipFile(zipFile)) {
            for (Enumeration<? extends ZipEntry> e = z.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                try (InputStream in = z.getInputStream(entry)) {
                    actual.put(entry.getName(), entry.isDirectory() ? null : in.readAllBytes());
                }
                if (entry.getName().endsWith(".jpg")) assertTrue(entry.getCompressedSize() >= entry.getSize());
                if (entry.getName().endsWith("notes.txt")) assertTrue(entry.getCompressedSize() < entry.getSize() / 10);
            }
        }
        assertEquals(expected.keySet(), actual.keySet());
        for (String name : expected.keySet()) assertArrayEquals(name, expected.get(name), actual.get(name));
        assertTrue(actual.containsKey(folder.getName() + "/empty/"));
    }

    private static void collect(File dir, String prefix, Map<String, byte[]> out) throws Exception {
        out.put(prefix, null);
        for (File f : dir.listFiles()) {
            if (f.isDirectory()) collect(f, prefix + f.getName() + "/", out);
            else out.put(prefix + f.getName(), Files.readAllBytes(f.toPath()));
        }
    }

    /**
     * The host's documents provider, as the system's external storage one: document IDs are
     * "primary:" + the path below [root]. A folder named "loading" makes its parent's listing
     * report that more is still loading.
     */
    public static class Docs extends DocumentsProvider {
        static final String AUTHORITY = "com.example.docs";
        File root;

        @Override
        public boolean onCreate() {
            return true;
        }

        private File file(String docId) {
            return new File(root, docId.substring("primary:".length()));
        }

        @Override
        public Cursor queryRoots(String[] projection) {
            return new MatrixCursor(new String[]{DocumentsContract.Root.COLUMN_ROOT_ID});
        }

        @Override
        public Cursor queryDocument(String documentId, String[] projection) {
            return queryChildDocuments(documentId, projection, (String) null);
        }

        @Override
        public Cursor queryChildDocuments(String parentId, String[] projection, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            String prefix = parentId.endsWith(":") ? parentId : parentId + "/";
            for (File f : file(parentId).listFiles()) {
                MatrixCursor.RowBuilder row = cursor.newRow();
                row.add(Document.COLUMN_DOCUMENT_ID, prefix + f.getName());
                row.add(Document.COLUMN_DISPLAY_NAME, f.getName());
                row.add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream");
                row.add(Document.COLUMN_SIZE, f.length());
                row.add(Document.COLUMN_LAST_MODIFIED, f.lastModified());
                if (f.getName().equals("loading")) {
                    Bundle extras = new Bundle();
                    extras.putBoolean(DocumentsContract.EXTRA_LOADING, true);
                    cursor.setExtras(extras);
                }
            }
            return cursor;
        }

        @Override
        public boolean isChildDocument(String parentId, String documentId) {
            return documentId.startsWith(parentId);
        }

        @Override
        public ParcelFileDescriptor openDocument(String documentId, String mode, android.os.CancellationSignal signal)
                throws FileNotFoundException {
            return ParcelFileDescriptor.open(file(documentId), ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }
}
