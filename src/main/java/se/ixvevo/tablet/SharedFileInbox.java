package se.ixvevo.tablet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * The app's own copies of imported files. Each item is a data file named by its id and a
 * "<id>.name" file holding its type and display name; ids start with the arrival time, so sorting
 * them gives the arrival order.
 */
final class SharedFileInbox {
    private static final long LIMIT = 20L * 1024 * 1024;
    private final File dir;

    static final class Item {
        final String id, name, type;
        final long size;
        final File file;
        Item(String id, String name, String type, long size, File file) { this.id = id; this.name = name; this.type = type; this.size = size; this.file = file; }
    }

    SharedFileInbox(File dir) throws IOException {
        this.dir = dir;
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("storage");
    }

    List<Item> list() throws IOException {
        String[] names = dir.list();
        if (names == null) throw new IOException("storage");
        Arrays.sort(names);
        List<Item> items = new ArrayList<>();
        for (String id : names) {
            File file = new File(dir, id), label = new File(dir, id + ".name");
            // Files with a dot are labels or unfinished copies; an item counts once both files exist.
            if (id.indexOf('.') >= 0 || !label.isFile()) continue;
            String[] parts = new String(read(label), StandardCharsets.UTF_8).split("\n", 2);
            items.add(new Item(id, parts[1], parts[0], file.length(), file));
        }
        return items;
    }

    Item receive(String name, InputStream input) throws IOException {
        List<Item> items = list();
        if (items.size() >= 12) throw new IOException("too_many_files");
        long stamp = System.currentTimeMillis();
        for (Item item : items) stamp = Math.max(stamp, Long.parseLong(item.id.substring(0, 13)) + 1);
        String id = String.format(Locale.ROOT, "%013d-%s", stamp, UUID.randomUUID());
        File file = new File(dir, id), part = new File(dir, id + ".part"), label = new File(dir, id + ".name");
        boolean done = false;
        try {
            byte[] buffer = new byte[8192];
            int head = 0;
            for (int count; head < 12 && (count = input.read(buffer, head, 12 - head)) > 0; ) head += count;
            String type = type(new String(buffer, 0, head, StandardCharsets.ISO_8859_1));
            if (type == null) throw new IOException("file_type");
            long size = head;
            try (OutputStream output = new FileOutputStream(part)) {
                output.write(buffer, 0, head);
                // At most one byte past the limit is read, enough to tell that the file is too large.
                for (int count; size <= LIMIT && (count = input.read(buffer, 0, (int) Math.min(buffer.length, LIMIT + 1 - size))) > 0; size += count)
                    output.write(buffer, 0, count);
            }
            if (size > LIMIT) throw new IOException("too_large");
            try (OutputStream output = new FileOutputStream(label)) { output.write((type + "\n" + name).getBytes(StandardCharsets.UTF_8)); }
            if (!part.renameTo(file)) throw new IOException("storage");
            done = true;
            return new Item(id, name, type, size, file);
        } finally {
            if (!done) { part.delete(); label.delete(); }
        }
    }

    void remove(Item item) throws IOException {
        if (!item.file.delete() && item.file.exists()) throw new IOException("remove_failed");
        new File(dir, item.id + ".name").delete();
    }

    /** The kind shown to the user, told by the file's first bytes; null for any other kind. */
    private static String type(String head) {
        if (head.startsWith("%PDF")) return "PDF";
        if (head.startsWith("\u00ff\u00d8\u00ff")) return "JPG";
        if (head.startsWith("\u0089PNG\r\n\u001a\n")) return "PNG";
        if (head.startsWith("RIFF") && head.startsWith("WEBP", 8)) return "WebP";
        return null;
    }

    private static byte[] read(File file) throws IOException {
        byte[] data = new byte[(int) file.length()];
        try (InputStream input = new FileInputStream(file)) {
            for (int done = 0, count; done < data.length && (count = input.read(data, done, data.length - done)) > 0; ) done += count;
        }
        return data;
    }
}
