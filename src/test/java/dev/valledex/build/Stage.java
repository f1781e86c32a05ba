package dev.valledex.build;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import dev.valledex.http.FileServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.apache.commons.compress.archivers.ar.ArArchiveEntry;
import org.apache.commons.compress.archivers.ar.ArArchiveOutputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowProcess;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.XZOutputStream;

/**
 * What the build tests run against: a loopback server with a Termux-like repository and Unity's
 * archives (programs that run on this machine), the game's files, and the builders bound.
 */
final class Stage implements AutoCloseable {
    static final String VERSION = "2022.3.9f1";
    static final String REVISION = "0123456789ab";
    static final String EDITOR = "/" + REVISION + "/LinuxEditorInstaller/Unity-" + VERSION + ".tar.xz";

    final Application app = RuntimeEnvironment.getApplication();
    final File served;
    final File game;
    final FileServer server;
    private final String python;

    Stage() throws Exception {
        served = Files.createTempDirectory("served").toFile();
        python = run("python3", "-c", "import sys; print(sys.executable)").trim();
        // Python wrappers drop PYTHONHOME, which names the toolchain's own (empty) library.
        String py = "#!/bin/sh\nunset PYTHONHOME\nexec '" + python + "' \"$@\"\n";
        String clang = "#!/bin/sh\nif [ \"$1\" = --version ]; then echo 'clang version 0 (the machine cc)'; exit 0; fi\n"
                + "case \" $* \" in *' -c '*) exec cc -x c \"$@\";; esac\nexec cc \"$@\"\n";
        // dx, like the real one, refuses an output that is not a .jar, .zip, .apk or .dex.
        String dx = "#!/bin/sh\nexec python3 -c 'import sys, zipfile\nout = sys.argv[1].split(\"=\", 1)[1]\n"
                + "out.endswith((\".jar\", \".zip\", \".apk\", \".dex\")) or sys.exit(\"dx: unknown output extension: \" + out)\n"
                + "z = zipfile.ZipFile(out, \"w\"); z.writestr(\"classes.dex\", open(sys.argv[2], \"rb\").read()); z.close()' \"$2\" \"$3\"\n";
        StringBuilder index = new StringBuilder();
        for (List<String> list : List.of(ToolchainFetcher.INSTANCE.getPYTHON_PACKAGES(),
                ToolchainFetcher.INSTANCE.getCOMPILER_PACKAGES())) {
            for (String name : list) {
                Map<String, String> files = new LinkedHashMap<>();
                String usr = "./data/data/com.termux/files/usr/";
                files.put(usr + "share/doc/" + name + "/copyright", name);
                if (name.equals("python")) files.put(usr + "bin/python3", py);
                if (name.equals("clang")) files.put(usr + "bin/clang", clang);
                if (name.equals("dx")) files.put(usr + "bin/dx", dx);
                byte[] deb = deb(tarXz(files));
                String path = "pool/main/" + name + "_1.0_aarch64.deb";
                write(new File(served, path), deb);
                index.append("Package: ").append(name).append("\nVersion: 1.0\nFilename: ").append(path)
                        .append("\nSize: ").append(deb.length).append("\nSHA256: ").append(sha256(deb)).append("\n\n");
            }
        }
        write(new File(served, "dists/stable/main/binary-aarch64/Packages"), index.toString().getBytes());
        write(new File(served, "releases"), ("{\"results\":[{\"version\":\"" + VERSION
                + "\",\"shortRevision\":\"" + REVISION + "\"}]}").getBytes());
        // il2cpp: writes one C file per run from the assemblies it is given, and the Metadata.
        String il2cpp = "#!/bin/sh\nfor a; do case \"$a\" in --directory=*) src=${a#*=};; --generatedcppdir=*) cpp=${a#*=};;"
                + " --data-folder=*) data=${a#*=};; esac; done\n"
                + "if [ -f \"$src/Broken.dll\" ]; then echo 'converting...'; echo 'error: Broken.dll is not an assembly'; exit 3; fi\n"
                + "n=$(ls \"$src\" | wc -l); mkdir -p \"$data/Metadata\" \"$data/Resources\"\n"
                + "echo \"int il2cpp_assemblies(void) { return $n; }\" > \"$cpp/Il2CppAssemblies.cpp\"\n"
                + "ls \"$src\" > \"$data/Metadata/global-metadata.dat\"; echo r > \"$data/Resources/mscorlib.dll-resources.dat\"\n"
                + "echo \"converted $n assemblies\"\n";
        Map<String, String> editor = new LinkedHashMap<>();
        editor.put("Editor/Data/il2cpp/build/deploy/il2cpp.exe", il2cpp);
        editor.put("Editor/Data/MonoBleedingEdge/lib/mono/4.5/mscorlib.dll", "bcl");
        editor.put("Editor/Data/MonoBleedingEdge/etc/mono/config", "config");
        editor.put("Editor/Unity", "the editor, not kept");
        write(new File(served, EDITOR.substring(1)), tarXz(editor));
        Map<String, String> android = new LinkedHashMap<>();
        String player = "Editor/Data/PlaybackEngines/AndroidPlayer/";
        android.put(player + "Variations/il2cpp/Release/Libs/arm64-v8a/libunity.so", "unity");
        android.put(player + "Variations/il2cpp/Release/Libs/arm64-v8a/libmain.so", "main");
        android.put(player + "Variations/il2cpp/Release/Classes/classes.jar", "classes");
        android.put(player + "Data/Resources/unity default resources", "resources");
        android.put(player + "Variations/mono/Release/Libs/arm64-v8a/libmonobdwgc-2.0.so", "not kept");
        write(new File(served, REVISION + "/LinuxEditorTargetInstaller/UnitySetup-Android-Support-for-Editor-"
                + VERSION + ".tar.xz"), tarXz(android));
        server = new FileServer(served);
        System.setProperty("valledex.termux.repo", server.url());
        System.setProperty("valledex.unity.download", server.url());
        System.setProperty("valledex.unity.releases", server.url() + "/releases");

        // The game, downloaded: data.unity3d is sparse past its Unity header.
        game = new File(app.getExternalFilesDir(null), "depot");
        File data = new File(game, "MOUSE_Data");
        write(new File(game, "UnityPlayer.dll"), "player".getBytes());
        write(new File(data, "Managed/Assembly-CSharp.dll"), "game code".getBytes());
        write(new File(data, "Managed/UnityEngine.dll"), "engine code".getBytes());
        for (String f : new String[] {"a.bundle", "b.bundle", "catalog.json"})
            write(new File(data, "StreamingAssets/aa/StandaloneWindows64/" + f), f.getBytes());
        write(new File(data, "StreamingAssets/Audio/Init.bnk"), "bank".getBytes());
        try (RandomAccessFile image = new RandomAccessFile(new File(data, "data.unity3d"), "rw")) {
            image.write(("UnityFS\0\0\0\0\u00085.x.x\0" + VERSION + "\0").getBytes(StandardCharsets.US_ASCII));
            image.setLength(1L << 30);
        }
        write(new File(game, ".download-complete"), new byte[0]);

        // The data tools' libraries, from the native stand-ins; the builders bound to their services.
        app.getApplicationInfo().nativeLibraryDir = new File(System.getProperty("java.library.path")).getAbsolutePath();
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
        for (MonoRuntime.Slot slot : MonoRuntime.Slot.values()) {
            MonoBuilder builder = Robolectric.buildService(slot.getService()).create().get();
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, slot.getService()),
                    new ComponentName(app, slot.getService()), builder.onBind(null));
        }
    }

    /** Clicks Start on [a] and waits until the run has ended. */
    static void build(Activity a) {
        button(a, "Start").performClick();
        waitUntil(() -> !BuildRun.INSTANCE.getRunning());
    }

    static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 120_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out; log: " + BuildRun.INSTANCE.getLines());
    }

    /** The shown TextView of [a] whose text starts with [text], or null. */
    static TextView shown(Activity a, String text) {
        return find(a.findViewById(android.R.id.content), text);
    }

    private static TextView find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(text)
                && v.isShown()) return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }

    static Button button(Activity a, String text) {
        TextView v = shown(a, text);
        if (v == null) fail("no button shows " + text);
        return (Button) v;
    }

    static String log() {
        return String.join("\n", BuildRun.INSTANCE.getLines());
    }

    static void write(File f, byte[] bytes) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), bytes);
    }

    private static byte[] tarXz(Map<String, String> files) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new XZOutputStream(bytes, new LZMA2Options(0)))) {
            tar.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
            for (Map.Entry<String, String> e : files.entrySet()) {
                byte[] body = e.getValue().getBytes(StandardCharsets.UTF_8);
                TarArchiveEntry entry = new TarArchiveEntry(e.getKey());
                entry.setSize(body.length);
                entry.setMode(e.getValue().startsWith("#!") ? 0100755 : 0100644);
                tar.putArchiveEntry(entry);
                tar.write(body);
                tar.closeArchiveEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static byte[] deb(byte[] data) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ArArchiveOutputStream ar = new ArArchiveOutputStream(bytes)) {
            byte[][] parts = {"2.0\n".getBytes(), tarXz(Map.of("./control", "Package: x\n")), data};
            String[] names = {"debian-binary", "control.tar.xz", "data.tar.xz"};
            for (int i = 0; i < 3; i++) {
                ar.putArchiveEntry(new ArArchiveEntry(names[i], parts[i].length));
                ar.write(parts[i]);
                ar.closeArchiveEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static String sha256(byte[] b) throws Exception {
        StringBuilder s = new StringBuilder();
        for (byte x : MessageDigest.getInstance("SHA-256").digest(b)) s.append(String.format("%02x", x));
        return s.toString();
    }

    private static String run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        p.waitFor();
        return out;
    }

    @Override
    public void close() {
        server.close();
    }
}
