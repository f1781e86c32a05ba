package dev.valledex.launcher;

import android.content.Context;

import dev.valledex.shell.GameCode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Give back the space the game files and the build's working copy take, once the game
 * is built.
 */
public final class FreeSpace {

    private FreeSpace() {
    }

    private static File ext(Context context) {
        return context.getExternalFilesDir(null);
    }

    /** What the last build read. An empty note means nothing. */
    private static File note(Context context) {
        // Holds the absolute path of the folder the last build read.
        return new File(ext(context), "build/built-from");
    }

    /** The build's working copy of the game's data. */
    static File image(Context context) {
        return new File(ext(context), "build/image/data.unity3d");
    }

    /** Call after every build: notes the folder the build read. A null folder is ignored. */
    public static void recordBuilt(Context context, File source) {
        // A null source leaves any earlier note in place.
        if (source == null) {
            return;
        }
        try {
            File note = note(context);
            note.getParentFile().mkdirs();
            // Written as an absolute path, because notNeeded compares absolute path strings.
            Files.write(note.toPath(), source.getAbsolutePath().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            LauncherLog.log("could not note what the game was built from", e);
        }
    }

    /**
     * The folder the game was built from, or null when the built game is incomplete or
     * nothing was noted.
     */
    public static File builtFrom(Context context) {
        // While the built game is incomplete the source files are still needed, so nothing counts
        // as built.
        if (GameCode.missing(context) != null || GameCode.missingData(context) != null) {
            return null;
        }
        try {
            String path = new String(Files.readAllBytes(note(context).toPath()),
                    StandardCharsets.UTF_8).trim();
            return path.isEmpty() ? null : new File(path);
        } catch (Exception e) {
            return null;
        }
    }

    /** Is {@code source} the folder the complete build was made from? */
    static boolean notNeeded(Context context, File source) {
        File built = builtFrom(context);
        // Plain string comparison: two different spellings of one folder, such as a path through a
        // link, do not match.
        return built != null && source != null
                && built.getAbsolutePath().equals(source.getAbsolutePath());
    }

    /** Is any of it there to give back? */
    public static boolean mayFree(Context context) {
        if (builtFrom(context) == null) {
            return false;
        }
        // list() gives null when the download folder does not exist.
        String[] download = GameFiles.downloadDir(context).list();
        return (download != null && download.length > 0)
                || image(context).isFile()
                || notNeeded(context, GameFiles.chosen(context));
    }

    /**
     * What freeing space would win: the downloaded game files and the build's working
     * copy, which this app deletes, and the chosen folder, which it only names.
     */
    public static final class Offer {
        /** The copy of the game downloaded from Steam, or null. */
        public final File download;
        public final long downloadBytes;
        /** What the user pointed at. Never deleted. Or null when nothing was chosen. */
        public final File chosen;
        public final long chosenBytes;

        /** The size of the build's working copy of the game's data. */
        public final long imageBytes;

        Offer(File download, long downloadBytes, File chosen, long chosenBytes, long imageBytes) {
            this.download = download;
            this.downloadBytes = downloadBytes;
            this.chosen = chosen;
            this.chosenBytes = chosenBytes;
            this.imageBytes = imageBytes;
        }

        /** What deleting the owned files frees, ignoring the chosen folder. */
        public long freeable() {
            // The chosen folder is left out because this app never deletes it.
            return downloadBytes + imageBytes;
        }

        public String amount() {
            return megabytes(freeable());
        }

        public static String megabytes(long bytes) {
            return SteamDepot.megabytes(bytes);
        }

        /** Worth a prompt: more than 64 MB to free, or a chosen folder to mention. */
        public boolean worthAsking() {
            // A chosen folder alone is enough, even with nothing to free; title() then handles the
            // zero case.
            return freeable() > 64L * 1024 * 1024 || chosen != null;
        }

        /** The dialog's title, naming the exact amount. */
        public String title() {
            // Reached when only the chosen folder is being mentioned.
            if (freeable() <= 0) {
                return "The game folder is not needed to play";
            }
            return "Free up " + SteamDepot.megabytes(freeable()) + "?";
        }

        /** The dialog's text: what goes, what stays, and the one reason to keep a copy. */
        public String message() {
            StringBuilder text = new StringBuilder(
                    "The game is built, and it plays without the files it was built from.");
            if (freeable() > 0) {
                text.append(" These can be deleted:\n");
                if (download != null) {
                    text.append("\n• The game files downloaded from Steam (")
                            .append(SteamDepot.megabytes(downloadBytes)).append(")");
                }
                if (imageBytes > 0) {
                    text.append("\n• The build's working copy of the game's data (")
                            .append(SteamDepot.megabytes(imageBytes)).append(")");
                }
                text.append("\n");
            }
            if (chosen != null) {
                // A size of 0 is left out of the text.
                text.append("\nThe folder you chose (").append(GameFiles.shown(chosen))
                        .append(chosenBytes > 0 ? ", " + SteamDepot.megabytes(chosenBytes) : "")
                        .append(") is yours, so this app does not delete it. Delete it with a "
                                + "file manager if you want the space.\n");
            }
            text.append("\nYou need the game files again only to build again, after an update "
                    + "of MOUSE or of this app. Saves are not touched.");
            if (download != null) {
                text.append(" A new download carries on where it stops.");
            }
            return text.toString();
        }
    }

    /**
     * What freeing space would win now, or null when there is no complete build or too
     * little to ask about.
     */
    public static Offer measure(Context context) {
        if (builtFrom(context) == null) {
            return null;
        }
        File download = GameFiles.downloadDir(context);
        String[] listing = download.list();
        boolean hasDownload = listing != null && listing.length > 0;
        File chosen = GameFiles.chosen(context);
        // Only a chosen folder that the complete build was actually made from is mentioned.
        boolean hasChosen = chosen != null && chosen.isDirectory()
                && notNeeded(context, chosen);
        File image = image(context);
        Offer offer = new Offer(
                hasDownload ? download : null,
                hasDownload ? GameFiles.sizeOf(download) : 0,
                hasChosen ? chosen : null,
                hasChosen ? GameFiles.sizeOf(chosen) : 0,
                image.isFile() ? image.length() : 0);
        // A build with under 64 MB to free and no chosen folder gets no prompt.
        return offer.worthAsking() ? offer : null;
    }

    /** Give back the downloaded game files and the build's working copy; returns bytes. */
    public static long free(Context context) {
        // Does not check builtFrom itself. measure and mayFree are where that check is made.
        long freed = 0;
        File dl = GameFiles.downloadDir(context);
        if (dl.exists()) {
            // Sized before deleting, so the total is what was there, not a count of what the
            // delete removed.
            freed += GameFiles.sizeOf(dl);
            GameFiles.deleteTree(dl);
        }
        File image = image(context);
        if (image.isFile()) {
            freed += image.length();
            image.delete();
        }
        // The working copy's stamp goes with it.
        new File(image.getParentFile(), image.getName() + ".from").delete();
        LauncherLog.log("Free space: " + SteamDepot.megabytes(freed)
                + " freed (game files and the build's working copy)");
        return freed;
    }
}
