package dev.valledex.launcher;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONObject;

/**
 * Keeps the save files on the phone and the save files in the Steam Cloud the same.
 *
 * The rule, in one line: when the two sides changed different files it just does the
 * obvious thing, and when they changed the same file it asks.
 *
 * How it decides:
 *   - every file has a sha1 of its bytes,
 *   - this app keeps, per account, the content it last knows the two sides agreed on
 *     (the "last synced" record, filled in after every sync),
 *   - for a file that is on both sides:
 *        phone == cloud            -> nothing to do
 *        no last synced record     -> conflict, never overwritten blind
 *        phone == last synced      -> only the cloud moved on -> download
 *        cloud == last synced      -> only the phone moved on -> upload
 *        everything else differs   -> conflict, ask which version wins
 *   - for a file on only one side:
 *        it equals the last synced content -> it was deleted on the other side,
 *                                             so it is deleted here too
 *        no last synced record             -> it is copied to the other side
 *        otherwise                         -> conflict
 *   - CLOUD_WINS and PHONE_WINS make one side win every difference outright.
 */
final class CloudSync {

    /** The game's Steam application id. */
    static final int APP_ID = 2416450;

    /** The cloud root directory of this game's save files (Windows path dialect). */
    static final String CLOUD_PREFIX = "%WinAppDataLocalLow%Fumi Games/MOUSE/Save/";

    /** Most snapshots kept under SaveBackups; the oldest are pruned beyond this. */
    private static final int KEEP_BACKUPS = 10;

    static File saveDir(Context context) {
        return new File(context.getExternalFilesDir(null), "Save");
    }

    static File backupRoot(Context context) {
        return new File(context.getExternalFilesDir(null), "SaveBackups");
    }

    enum Action { NONE, DOWNLOAD, UPLOAD, DELETE_CLOUD, DELETE_LOCAL, CONFLICT }

    enum Mode { SYNC, CLOUD_WINS, PHONE_WINS }

    static final class Item {
        final String name;
        final File local;            // always the Save/<name> path, even when missing
        final SteamCloud.CloudFile cloud;
        final String localSha;
        Action action;
        Item(String name, File local, SteamCloud.CloudFile cloud, String localSha) {
            this.name = name;
            this.local = local;
            this.cloud = cloud;
            this.localSha = localSha;
        }
    }

    static final class Plan {
        final List<Item> items = new ArrayList<>();
        String prefix = CLOUD_PREFIX;

        List<Item> with(Action action) {
            List<Item> out = new ArrayList<>();
            for (Item it : items)
                if (it.action == action) out.add(it);
            return out;
        }

        boolean writesPhone() {
            return !with(Action.DOWNLOAD).isEmpty() || !with(Action.DELETE_LOCAL).isEmpty();
        }

        boolean nothingToDo() {
            for (Item it : items)
                if (it.action != Action.NONE) return false;
            return true;
        }

        /** Decide every unresolved conflict: true = the cloud version wins. */
        void resolve(boolean cloudWins) {
            for (Item it : items) {
                if (it.action != Action.CONFLICT) continue;
                if (cloudWins)
                    it.action = it.cloud == null ? Action.DELETE_LOCAL : Action.DOWNLOAD;
                else
                    it.action = it.localSha == null ? Action.DELETE_CLOUD : Action.UPLOAD;
            }
        }

        String summary() {
            int dl = with(Action.DOWNLOAD).size(), up = with(Action.UPLOAD).size();
            int ld = with(Action.DELETE_LOCAL).size(), cd = with(Action.DELETE_CLOUD).size();
            int cf = with(Action.CONFLICT).size();
            List<String> parts = new ArrayList<>();
            if (dl > 0) parts.add(dl + " to download");
            if (up > 0) parts.add(up + " to upload");
            if (ld > 0) parts.add(ld + " removed on the phone (deleted in the cloud)");
            if (cd > 0) parts.add(cd + " removed from the cloud (deleted on the phone)");
            if (cf > 0) parts.add(cf + " in conflict");
            return parts.isEmpty() ? "already in sync" : String.join(", ", parts);
        }
    }

    /** What each side looks like, then the decision for every save file on the phone or in
        the cloud. Unresolved conflicts stay CONFLICT and are the caller's problem. */
    static Plan plan(Context context, SteamCloud cloud, String steamId, Mode mode) throws Exception {
        File save = saveDir(context);
        Plan plan = new Plan();

        List<SteamCloud.CloudFile> allCloud = cloud.list(APP_ID);
        plan.prefix = derivePrefix(allCloud);
        Map<String, SteamCloud.CloudFile> cloudSave = new HashMap<>();
        for (SteamCloud.CloudFile f : allCloud) {
            String path = norm(f.path);
            // The prefix comparison ignores case and accepts backslash separators.
            if (!path.startsWith(norm(plan.prefix))) continue;
            // The name keeps the listing's case, as the phone's file names do.
            String name = f.path.replace('\\', '/').substring(norm(plan.prefix).length());
            // Only .rsf files directly under the prefix count, so files in subdirectories are
            // ignored.
            if (name.contains("/") || !name.endsWith(".rsf")) continue;
            cloudSave.put(name, f);
        }
        LauncherLog.log("Cloud: " + allCloud.size() + " file(s), " + cloudSave.size()
                + " save file(s) under " + plan.prefix);

        Map<String, File> phone = new HashMap<>();
        File[] files = save.listFiles();
        if (files != null)
            for (File f : files)
                if (f.isFile() && f.getName().endsWith(".rsf") && !f.getName().startsWith("."))
                    phone.put(f.getName(), f);

        Manifest manifest = Manifest.load(context, steamId);
        boolean manifestChanged = false;

        // A sorted set gives the items and the log lines a stable order by name.
        TreeSet<String> names = new TreeSet<>(cloudSave.keySet());
        names.addAll(phone.keySet());
        for (String name : names) {
            File localFile = phone.get(name);
            SteamCloud.CloudFile cf = cloudSave.get(name);
            String phoneSha = localFile == null ? null
                    : SteamCloud.hex(SteamCloud.sha1(Files.readAllBytes(localFile.toPath())));
            Item item = new Item(name, localFile == null ? new File(save, name) : localFile,
                    cf, phoneSha);

            // Identity of the cloud side: its content sha1 when the listing has it, the
            // last sync's sha1 when the cloud timestamp is still the recorded one, and
            // otherwise "time:<timestamp>". In that last case, when the phone has the
            // file too, the cloud file is downloaded and hashed to compare real contents.
            String cloudId = cf == null ? null : cloudId(cf, manifest);
            String lastSha = manifest.sha(name);
            // The cloud file is fetched and hashed only when the phone also has it. A cloud-only
            // file keeps its "time:" id, which never equals a recorded sha, so it becomes a
            // conflict instead of a silent deletion or download.
            if (cloudId != null && cloudId.startsWith("time:") && phoneSha != null) {
                try {
                    byte[] bytes = cloud.download(APP_ID, cf.path);
                    String real = SteamCloud.hex(SteamCloud.sha1(bytes));
                    // Content that matches neither the phone nor the last sync is not recorded,
                    // because the two sides never agreed on it. Writing it to the record would
                    // make the next plan treat it as the baseline.
                    if (real.equals(phoneSha) || real.equals(lastSha)) {
                        manifest.put(name, real, cf.timestamp);
                        manifestChanged = true;
                    }
                    // This runs even when nothing was recorded, so decide compares the real
                    // content rather than the timestamp id.
                    cloudId = real;
                } catch (Exception e) {
                    LauncherLog.log("  could not read " + name + " from the cloud to compare it", e);
                }
            }
            item.action = decide(mode, phoneSha, cloudId, lastSha);
            plan.items.add(item);
            if (item.action != Action.NONE)
                LauncherLog.log("  " + name + ": " + item.action
                        + " (phone " + shortSha(phoneSha) + ", cloud " + shortSha(cloudId)
                        + ", last sync " + shortSha(lastSha) + ")");
        }
        if (manifestChanged) manifest.save();

        LauncherLog.log("Plan: " + plan.summary());
        return plan;
    }

    private static Action decide(Mode mode, String phoneSha, String cloudSha, String lastSha) {
        if (phoneSha != null && phoneSha.equals(cloudSha)) return Action.NONE;
        if (mode == Mode.CLOUD_WINS)  // "both equal" was already handled above
            return cloudSha == null ? Action.DELETE_LOCAL : Action.DOWNLOAD;
        if (mode == Mode.PHONE_WINS)
            return phoneSha == null ? Action.DELETE_CLOUD : Action.UPLOAD;

        // Differ, and exactly one side is gone: deletion if the last sync had it there
        if (phoneSha == null && cloudSha == null) return Action.NONE;
        if (phoneSha == null || cloudSha == null) {
            if (cloudSha == null)
                return lastSha != null && phoneSha.equals(lastSha) ? Action.DELETE_LOCAL
                        : lastSha == null ? Action.UPLOAD : Action.CONFLICT;
            return lastSha != null && cloudSha.equals(lastSha) ? Action.DELETE_CLOUD
                    : lastSha == null ? Action.DOWNLOAD : Action.CONFLICT;
        }
        // Differ on both sides
        if (lastSha == null) return Action.CONFLICT;         // no baseline: never overwrite blind
        if (phoneSha.equals(lastSha)) return Action.DOWNLOAD; // only the cloud moved on
        if (cloudSha.equals(lastSha)) return Action.UPLOAD;   // only the phone moved on
        return Action.CONFLICT;
    }

    /** Content identity of a cloud file: its sha when the listing shows one, else the
        last sync's when the timestamp verifies, else "time:" + timestamp, which never
        equals a phone sha: a genuine cloud change always reads as a change. */
    private static String cloudId(SteamCloud.CloudFile cf, Manifest manifest) {
        // Manifest keys are leaf names. They equal the plan names because those names contain no
        // "/".
        if (!cf.sha.isEmpty()) return cf.sha;
        String leaf = cf.path.substring(cf.path.replace('\\', '/').lastIndexOf('/') + 1);
        return manifest.cloudTime(leaf) == cf.timestamp && manifest.sha(leaf) != null
                ? manifest.sha(leaf) : "time:" + cf.timestamp;
    }

    /** Execute a resolved plan. A failed item is reported by name and the rest still run;
        returns the number of items that failed. */
    static int apply(Context context, SteamCloud cloud, String steamId, Plan plan) throws Exception {
        // Precondition: every conflict must have been resolved, for example with Plan.resolve.
        if (!plan.with(Action.CONFLICT).isEmpty()) throw new IllegalStateException("unresolved conflicts");
        File save = saveDir(context);
        save.mkdirs();

        // Anything that rewrites the local saves snapshots them first, automatically
        if (plan.writesPhone()) backup(context, "before-download");

        Manifest manifest = Manifest.load(context, steamId);
        // Names uploaded this run; their cloud timestamps are recorded once the
        // listing is re-read after the loop
        Set<String> uploadedNames = new HashSet<>();
        int failed = 0;
        for (Item item : plan.items) {
            try {
                switch (item.action) {
                    case NONE:
                        // record a baseline for files that match but were never synced
                        if (item.localSha != null && item.cloud != null)
                            manifest.put(item.name, item.localSha, item.cloud.timestamp);
                        break;
                    case DOWNLOAD: {
                        byte[] bytes = cloud.download(APP_ID, item.cloud.path);
                        String sha = SteamCloud.hex(SteamCloud.sha1(bytes));
                        // The checksum is verified only when the listing supplies a sha.
                        if (!item.cloud.sha.isEmpty() && !sha.equals(item.cloud.sha))
                            throw new Exception("checksum mismatch");
                        // Write to a temporary file first, then rename it over the save
                        File tmp = new File(save, "." + item.name + ".part");
                        try (FileOutputStream out = new FileOutputStream(tmp)) {
                            out.write(bytes);
                            // The bytes are forced to disk before the rename, so the renamed save
                            // never points at unwritten data.
                            out.getFD().sync();
                        }
                        // On failure the rename is retried once after deleting the target. Between
                        // the two attempts the old save exists only in the backup taken above.
                        if (!tmp.renameTo(item.local)) {
                            item.local.delete();
                            if (!tmp.renameTo(item.local))
                                throw new Exception("could not replace " + item.name);
                        }
                        // Cloud timestamps are in seconds and file times in milliseconds:
                        // 1,700,000,000 s becomes 1,700,000,000,000 ms.
                        item.local.setLastModified(item.cloud.timestamp * 1000L);
                        manifest.put(item.name, sha, item.cloud.timestamp);
                        LauncherLog.log("  downloaded " + item.name + " (" + bytes.length + " bytes)");
                        break;
                    }
                    case UPLOAD: {
                        byte[] bytes = Files.readAllBytes(item.local.toPath());
                        // File.lastModified returns 0 when the time is unknown, so the uploaded
                        // timestamp is clamped to at least 1.
                        long timestamp = item.local.lastModified() / 1000L;
                        String cloudPath = item.cloud != null ? item.cloud.path
                                : plan.prefix + item.name;
                        boolean written = cloud.upload(APP_ID, cloudPath, bytes, Math.max(1L, timestamp));
                        // The cloud timestamp is unknown (-1) until the listing is re-read
                        manifest.put(item.name, SteamCloud.hex(SteamCloud.sha1(bytes)), -1L);
                        uploadedNames.add(item.name);
                        LauncherLog.log(written
                                ? "  uploaded " + item.name + " (" + bytes.length + " bytes)"
                                : "  " + item.name + ": already in the cloud, identical");
                        break;
                    }
                    case DELETE_CLOUD:
                        cloud.delete(APP_ID, item.cloud.path);
                        manifest.remove(item.name);
                        LauncherLog.log("  removed " + item.name + " from the cloud");
                        break;
                    case DELETE_LOCAL:
                        // A failed delete counts only when the file is still there. A file that is
                        // already gone is treated as removed.
                        if (!item.local.delete() && item.local.exists())
                            throw new Exception("could not delete " + item.name);
                        manifest.remove(item.name);
                        LauncherLog.log("  removed " + item.name + " from the phone");
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                // A failed item leaves its record entry unchanged, so the next plan decides that
                // file again from the same baseline.
                failed++;
                LauncherLog.log("  " + item.name + " FAILED", e);
            }
        }
        // Record the cloud timestamps of the just-uploaded files, when the cloud still
        // shows the uploaded content (a concurrent write would not)
        if (!uploadedNames.isEmpty()) try {
            for (SteamCloud.CloudFile f : cloud.list(APP_ID)) {
                String leaf = f.path.substring(f.path.replace('\\', '/').lastIndexOf('/') + 1);
                String uploadedSha = manifest.sha(leaf);
                // Files are matched by leaf name in any directory, but only names uploaded in this
                // run are updated. A listing without a sha is accepted as showing the upload.
                if (uploadedSha != null && uploadedNames.contains(leaf)
                        && (f.sha.isEmpty() || uploadedSha.equals(f.sha)))
                    manifest.put(leaf, uploadedSha, f.timestamp);
            }
        } catch (Exception e) {
            LauncherLog.log("(could not re-read cloud timestamps)", e);
        }
        // The record is saved even when items failed, so the baselines of the items that succeeded
        // are kept.
        manifest.save();
        return failed;
    }

    /** Copy the current .rsf files into a new dated backup directory and keep the most
        recent KEEP_BACKUPS. Returns the directory, or null when there is nothing to keep. */
    static File backup(Context context, String label) throws Exception {
        File save = saveDir(context);
        File[] files = save.listFiles((d, n) -> n.endsWith(".rsf") && !n.startsWith("."));
        if (files == null || files.length == 0) return null;

        File root = backupRoot(context);
        // The fixed-width digits with Locale.US make the directory names sort chronologically. Two
        // backups with the same label in the same second share one directory.
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
        File snapshot = new File(root, stamp + "-" + label);
        snapshot.mkdirs();
        for (File f : files) {
            File copy = new File(snapshot, f.getName());
            Files.copy(f.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            copy.setLastModified(f.lastModified());
        }

        File[] snapshots = root.listFiles(File::isDirectory);
        if (snapshots != null && snapshots.length > KEEP_BACKUPS) {
            // Sorting by path works only because every snapshot sits under the same root and
            // starts with the stamp.
            Arrays.sort(snapshots);   // names sort chronologically
            for (int i = 0; i < snapshots.length - KEEP_BACKUPS; i++) deleteTree(snapshots[i]);
        }
        LauncherLog.log("Backed up " + files.length + " save file(s) to " + snapshot.getName());
        return snapshot;
    }

    /** The cloud root of the game's save files: the shortest directory in the listing
        that holds a profile.rsf, or CLOUD_PREFIX when there is none. */
    private static String derivePrefix(List<SteamCloud.CloudFile> all) {
        String best = null;
        for (SteamCloud.CloudFile f : all) {
            String p = f.path.replace('\\', '/');
            if (!p.endsWith("/profile.rsf")) continue;
            String base = p.substring(0, p.lastIndexOf('/') + 1);
            // Example: ".../Save/profile.rsf" beats ".../Save/old/profile.rsf". The result keeps
            // the listing's case and its trailing "/".
            if (best == null || base.length() < best.length()) best = base;
        }
        return best != null ? best : CLOUD_PREFIX;
    }

    private static String norm(String s) {
        return s.replace('\\', '/').toLowerCase(Locale.ROOT);
    }

    private static String shortSha(String sha) {
        // A "time:" id is cut to its first 8 characters like any sha.
        return sha == null ? "-" : sha.length() > 8 ? sha.substring(0, 8) : sha;
    }

    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) deleteTree(c);
        f.delete();
    }

    /** The record of the content the two sides are known to have agreed on, per account:
        for each save file its sha1 and the cloud timestamp seen at the last sync.
        A damaged record starts over: everything differing on both sides is then a
        conflict, which is the safe direction. */
    static final class Manifest {
        private final File file;
        private final JSONObject json;

        private Manifest(File file, JSONObject json) {
            this.file = file;
            this.json = json;
        }

        static Manifest load(Context context, String steamId) {
            File file = new File(context.getFilesDir(),
                    "cloud-base-" + steamId.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.-]", "_") + ".json");
            JSONObject json = new JSONObject();
            try {
                if (file.isFile())
                    json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
            } catch (Exception e) {
                LauncherLog.log("cloud sync record unreadable, starting over", e);
            }
            return new Manifest(file, json);
        }

        /** Drop every per-account record: the next plan has no last synced content for
            any file. */
        static void forget(Context context) {
            // This drops the records of every account, not just one.
            File[] files = context.getFilesDir().listFiles((d, n) -> n.startsWith("cloud-base-"));
            if (files != null) for (File f : files) f.delete();
        }

        String sha(String name) {
            JSONObject entry = json.optJSONObject(name);
            // A missing entry or a missing "sha" both read as null, meaning no baseline.
            return entry != null ? entry.optString("sha", null) : null;
        }

        /** The cloud timestamp recorded at the last sync; -1 when unknown. */
        long cloudTime(String name) {
            JSONObject entry = json.optJSONObject(name);
            return entry != null ? entry.optLong("time", -1L) : -1L;
        }

        void put(String name, String sha, long cloudTime) {
            try {
                json.put(name, new JSONObject().put("sha", sha).put("time", cloudTime));
            } catch (Exception e) {}
        }

        void remove(String name) {
            json.remove(name);
        }

        void save() throws Exception {
            File tmp = new File(file.getPath() + ".tmp");
            // The record is written to a temporary file and then renamed, so a crash leaves either
            // the old record or the new one.
            Files.write(tmp.toPath(), json.toString(1).getBytes("UTF-8"));
            if (!tmp.renameTo(file)) throw new Exception("could not save the cloud sync record");
        }
    }
}
