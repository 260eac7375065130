/*
 * Gathers the file URIs that a share or view intent hands to the app and copies each one into a
 * SharedFileInbox. collect merges and caps URIs from the stream extra, the ClipData and the intent
 * data, keeping only content and file schemes. needsLegacyPermission reports whether file URIs
 * need a storage permission on the running release. receive reads one URI and turns every failure
 * into an IOException with one of a small set of messages.
 */
package se.ixvevo.tablet;

import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

final class SharedFileSource {
    private SharedFileSource() { }

    static List<Uri> collect(Intent intent) {
        // The LinkedHashSet keeps first-seen order and drops a URI that appears in both the stream
        // extra and the ClipData.
        Set<Uri> uris = new LinkedHashSet<>();
        try {
            // The extra may be one Uri, a String, or an ArrayList of either. A runtime failure
            // while reading it is swallowed, so ClipData and the data URI are still tried.
            Object extra = intent.getExtras() == null ? null : intent.getExtras().get(Intent.EXTRA_STREAM);
            if (extra instanceof ArrayList) {
                for (Object value : (ArrayList<?>) extra) add(uris, value);
            } else {
                add(uris, extra);
            }
        } catch (RuntimeException ignored) { }
        try {
            ClipData clip = intent.getClipData();
            if (clip != null) {
                // The size check stops the loop once 12 URIs are held, and add enforces the same
                // cap.
                for (int i = 0; i < clip.getItemCount() && uris.size() < 12; i++) {
                    add(uris, clip.getItemAt(i).getUri());
                }
            }
        } catch (RuntimeException ignored) { }
        add(uris, intent.getData());
        return new ArrayList<>(uris);
    }

    private static void add(Set<Uri> uris, Object value) {
        // At most 12 URIs are kept, so a 13th or later value is dropped without notice.
        if (uris.size() >= 12) return;
        Uri uri = null;
        if (value instanceof Uri) {
            uri = (Uri) value;
        } else if (value instanceof String) {
            String text = (String) value;
            // Strings of 4096 characters or more are ignored. An absolute path becomes a file URI,
            // and anything else is parsed and must then pass the scheme check.
            if (text.length() < 4096) uri = text.startsWith("/") ? Uri.fromFile(new File(text)) : Uri.parse(text);
        }
        if (uri != null && (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()) || "file".equals(uri.getScheme())))
            uris.add(uri);
    }

    static boolean needsLegacyPermission(List<Uri> uris) {
        // Only releases M through P report a need; receive rejects file URIs above P anyway.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            for (Uri uri : uris) if ("file".equals(uri.getScheme())) return true;
        }
        return false;
    }

    static SharedFileInbox.Item receive(Context context, SharedFileInbox inbox, Uri uri) throws IOException {
        try {
            if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                // This is the fallback when the provider returns no display name or the query
                // throws.
                String name = "Delad fil";
                try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) name = cursor.getString(0);
                } catch (RuntimeException ignored) { }
                try (InputStream input = context.getContentResolver().openInputStream(uri)) {
                    if (input == null) throw new IOException("read_failed");
                    return inbox.receive(name, input);
                }
            }
            // File URIs are read only up to P, and only with an empty, missing or localhost
            // authority.
            if ("file".equals(uri.getScheme()) && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && uri.getPath() != null &&
                    (uri.getAuthority() == null || uri.getAuthority().length() == 0 || "localhost".equals(uri.getAuthority()))) {
                // The canonical form resolves ".." and symlinks before the root check, so
                // "/sdcard/../data/x" is compared as its real path.
                File file = new File(uri.getPath()).getCanonicalFile();
                if (!isExternalFile(context, file) || !file.isFile()) throw new IOException("read_failed");
                try (InputStream input = new FileInputStream(file)) { return inbox.receive(file.getName(), input); }
            }
            throw new IOException("read_failed");
        } catch (SecurityException exception) {
            throw new IOException("share_permission", exception);
        } catch (IOException exception) {
            String message = exception.getMessage();
            // These four messages pass through unchanged; any other IOException becomes
            // read_failed, so callers see a fixed set of codes plus share_permission.
            if ("file_type".equals(message) || "too_large".equals(message) || "too_many_files".equals(message) || "read_failed".equals(message)) throw exception;
            throw new IOException("read_failed", exception);
        } catch (RuntimeException exception) {
            throw new IOException("read_failed", exception);
        }
    }

    private static boolean isExternalFile(Context context, File file) throws IOException {
        List<File> roots = new ArrayList<>();
        roots.add(Environment.getExternalStorageDirectory().getCanonicalFile());
        for (File dir : context.getExternalFilesDirs(null)) {
            if (dir == null) continue;
            File actual = dir.getCanonicalFile();
            // Strip the app-specific suffix to get the storage volume root
            String suffix = "/Android/data/" + context.getPackageName() + "/files";
            // For example, "/storage/sd/Android/data/pkg/files" yields the volume root
            // "/storage/sd".
            if (actual.getPath().endsWith(suffix)) roots.add(new File(actual.getPath().substring(0, actual.getPath().length() - suffix.length())));
        }
        for (File root : roots) {
            // Appending the separator stops "/storage/emulated/0" from matching
            // "/storage/emulated/01", and it also means the root directory itself never matches.
            if (file.getPath().startsWith(root.getPath() + File.separator)) return true;
        }
        return false;
    }
}
