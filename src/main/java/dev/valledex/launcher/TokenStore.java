package dev.valledex.launcher;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The Steam sign-in kept between starts: account name and refresh token, in the app's private files. */
final class TokenStore {

    static final class Credentials {
        final String accountName;
        final String refreshToken;

        Credentials(String accountName, String refreshToken) {
            this.accountName = accountName;
            this.refreshToken = refreshToken;
        }
    }

    private final File file;

    TokenStore(Context context) {
        file = new File(context.getFilesDir(), "steam_token");
    }

    /** The saved sign-in, or null when signed out (or the file is unreadable). */
    Credentials read() {
        try {
            String[] lines = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).split("\n");
            return lines.length < 2 ? null : new Credentials(lines[0], lines[1]);
        } catch (IOException e) {
            return null;
        }
    }

    void write(Credentials credentials) {
        // Written under a .part name and renamed, so a half-written file is never read back.
        File part = new File(file.getPath() + ".part");
        try {
            Files.write(part.toPath(), (credentials.accountName + "\n" + credentials.refreshToken + "\n")
                    .getBytes(StandardCharsets.UTF_8));
            if (!part.renameTo(file)) throw new IOException("Could not save " + file);
        } catch (IOException e) {
            LauncherLog.log("Could not save the Steam sign-in", e);
        }
    }

    void clear() {
        file.delete();
    }
}
