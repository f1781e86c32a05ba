package dev.valledex.launcher;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.tukaani.xz.XZInputStream;

/**
 * Imports the Wwise native libraries the game needs, either as loose files or
 * from inside an Android build {@code .tar.xz}, keeping only copies whose
 * SHA-256 is one of the known values.
 */
final class WwiseFiles {

    static final String VERSION = "2024.1.13";

    static final String ENGINE   = "libAkUnitySoundEngine.so";
    static final String MASTERING = "libMasteringSuite.so";
    static final String MOTION   = "libAkMotion.so";

    static final String[] NAMES = { ENGINE, MASTERING, MOTION };

    /** Accepted SHA-256 values for each file; more than one copy may be accepted. */
    private static final Map<String, String[]> KNOWN = new LinkedHashMap<>();
    static {
        // Keys must be exactly the names in NAMES. scan() and the archive loop match file names
        // against these keys, and take() looks its name up here.
        KNOWN.put(ENGINE, new String[] {
                "21103a9315d8c308289c81cd499cb194c5ca9310190d22b5953d7dfb1704b0e9",
                "246f3d02210bc9c725689364be6010c44c5d176fcafc2d9bfc7930910cb67b18"
        });
        KNOWN.put(MASTERING, new String[] {
                "25da64b56ce2876c88c79dfad97b8d1ad0a4ba2ffd852870f25c791676149f2f",
                "edb7bfeada582e5bfaac8c1505ce7d8833a081f31cf6fc0a40191af045183027"
        });
        KNOWN.put(MOTION, new String[] {
                "97305db31ddea28f799b9c8dab27bb51632d89fb7db5cf3bc1d61857fe73c60e"
        });
    }

    private WwiseFiles() {}

    static File dir(Context context) {
        return new File(context.getFilesDir(), "wwise");
    }

    /** Those we do not have. */
    static List<String> missing(Context context) {
        List<String> out = new ArrayList<>();
        for (String name : NAMES) {
            // Only presence is checked: a file already under its final name counts as had, and its
            // hash is not checked again.
            if (!new File(dir(context), name).isFile()) out.add(name);
        }
        return out;
    }

    static boolean ready(Context context) {
        return missing(context).isEmpty();
    }

    static void remove(Context context) {
        for (String name : NAMES) new File(dir(context), name).delete();
    }

    /** What one import took and what it refused. */
    static final class Result {
        final List<String> imported = new ArrayList<>();
        /** Where a file with a known name but an unknown hash was found. */
        final List<String> wrongVersion = new ArrayList<>();
    }

    interface Progress { void status(String message); }

    /**
     * MAX_FILES counts every directory entry visited, directories included. MAX_ARCHIVE is 400
     * MiB, or 419,430,400 bytes.
     */
    private static final int MAX_DEPTH = 9;
    private static final int MAX_FILES = 60000;
    private static final long MAX_ARCHIVE = 400L * 1024 * 1024;

    /** Looks under {@code source} for the files by name and for Android build
     *  {@code .tar.xz} archives, reads the arm64-v8a entries of the archives
     *  until nothing is missing, and keeps every file whose hash is known.
     *
     *  @throws IOException on failure to read a loose file or to save a file. */
    static Result importFrom(Context context, File source, Progress progress)
            throws IOException {
        Result result = new Result();
        File target = dir(context);
        // The result is ignored; if the directory cannot be made, take() fails when it opens the
        // part file.
        target.mkdirs();

        List<File> direct = new ArrayList<>();
        List<File> archives = new ArrayList<>();
        // The counter is a one-element array so that the recursive calls share a single count over
        // the whole walk.
        scan(source, 0, direct, archives, new int[] { 0 });

        for (File file : direct) {
            // The first accepted copy wins. Later files with the same name are not even hashed.
            if (new File(target, file.getName()).isFile()) continue;
            progress.status("Checking " + file.getName() + "…");
            try (InputStream in = new FileInputStream(file)) {
                // An IOException here propagates and ends the whole import. Archive errors are
                // only logged.
                take(in, file.getName(), target, result, file.getPath());
            }
        }

        for (File archive : archives) {
            // Stops opening archives once all three files exist, because decompressing an archive
            // is the costly step.
            if (missing(context).isEmpty()) break;
            progress.status("Looking inside " + archive.getName() + "…");
            try (TarArchiveInputStream tar = new TarArchiveInputStream(new XZInputStream(
                    new BufferedInputStream(new FileInputStream(archive), 65536)))) {
                TarArchiveEntry entry;
                while ((entry = tar.getNextEntry()) != null) {
                    if (!entry.isFile()) continue;
                    // Backslashes are turned into slashes so that the base name below is also
                    // found in paths written with Windows separators.
                    String name = entry.getName().replace('\\', '/');
                    // With no slash, lastIndexOf gives -1 and the whole name is kept.
                    String base = name.substring(name.lastIndexOf('/') + 1);
                    // arm64 by path only: the hash then has to admit them.
                    if (!KNOWN.containsKey(base)) continue;
                    if (!name.contains("arm64-v8a")) continue;
                    if (new File(target, base).isFile()) continue;
                    // The tar stream is passed as is. Its read() returns only the current entry's
                    // bytes, and take() does not close it, so the loop can go on to the next
                    // entry.
                    take(tar, base, target, result, archive.getName() + ": " + name);
                }
            } catch (IOException e) {
                LauncherLog.log("Could not read " + archive.getName(), e);
            }
        }
        return result;
    }

    /** Collects files with a known name (skipping armeabi and x86 paths) and
     *  Android {@code .tar.xz} archives below the size limit.  Depth and file
     *  count bound the walk. */
    private static void scan(File dir, int depth, List<File> direct, List<File> archives,
                             int[] seen) {
        File[] children = dir.listFiles();
        if (children == null) return;
        for (File child : children) {
            // Once the shared count passes the limit, every level of the recursion returns, so the
            // whole walk stops.
            if (++seen[0] > MAX_FILES) return;
            if (child.isDirectory()) {
                // Source is depth 0, so directories are listed down to depth 9, ten levels in all.
                if (depth < MAX_DEPTH) scan(child, depth + 1, direct, archives, seen);
                continue;
            }
            String name = child.getName();
            if (KNOWN.containsKey(name)) {
                String path = child.getPath();
                // Matches anywhere in the full path, so a directory such as x86_64 also excludes
                // the file.
                if (path.contains("armeabi") || path.contains("x86")) continue;
                direct.add(child);
            } else if (name.toLowerCase(Locale.ROOT).endsWith(".tar.xz")
                    && name.contains("Android") && child.length() < MAX_ARCHIVE) {
                archives.add(child);
            }
        }
    }

    /** Writes the stream to a {@code .part} file while hashing it, and keeps it
     *  under its real name only if the hash is one of the known values;
     *  otherwise the part file is deleted and {@code where} is reported. */
    private static void take(InputStream in, String name, File dir, Result result,
                             String where) throws IOException {
        // Writing under a .part name means a half-written file never sits under the real name that
        // missing() looks for.
        File part = new File(dir, name + ".part");
        MessageDigest sha;
        try {
            sha = MessageDigest.getInstance("SHA-256");
        } catch (Exception e) {
            // Wrapped so that callers deal with a single exception type.
            throw new IOException(e);
        }
        try (FileOutputStream out = new FileOutputStream(part)) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) {
                sha.update(buf, 0, n);
                out.write(buf, 0, n);
            }
            // Flushed to disk before the rename, so a file under the final name has all its bytes
            // stored.
            out.getFD().sync();
        }
        String got = hex(sha.digest());
        boolean ok = false;
        // The lookup is never null, because callers pass only names that are keys of KNOWN.
        for (String want : KNOWN.get(name)) if (want.equals(got)) { ok = true; break; }
        if (!ok) {
            part.delete();
            result.wrongVersion.add(where);
            return;
        }
        File dest = new File(dir, name);
        // Deleted first because the behaviour of File.renameTo onto an existing file depends on
        // the platform.
        dest.delete();
        if (!part.renameTo(dest)) {
            part.delete();
            throw new IOException("Could not save " + name);
        }
        // A name appears only once, even if several accepted copies were saved.
        if (!result.imported.contains(name)) result.imported.add(name);
        LauncherLog.log("Wwise: " + name + " taken from " + where);
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        // A Byte is formatted unsigned, so -1 gives "ff" and every byte gives two digits: 32 bytes
        // make 64 characters.
        for (byte b : bytes) out.append(String.format(Locale.ROOT, "%02x", b));
        return out.toString();
    }
}
