/*
 * Keeps one token as a UTF-8 file under the APPDATA directory, or under the user home when APPDATA
 * is unset.
 */
package com.fenbelix.client;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class TokenStore {

    private final Path file;

    public TokenStore() {
        // The path is fixed when the store is built, so later changes to the environment do not
        // move it.
        Path dir = Path.of(
                System.getenv().getOrDefault("APPDATA", System.getProperty("user.home")),
                "XianyuAssistant"
        );
        this.file = dir.resolve("token.txt");
    }

    public void save(String token) {
        try {
            Files.createDirectories(file.getParent());
            // A null token is written as an empty file, and I/O failures are swallowed.
            Files.writeString(file, token == null ? "" : token, StandardCharsets.UTF_8);
        } catch (Exception ignored) {
        }
    }

    public String load() {
        try {
            if (!Files.exists(file)) return null;
            String t = Files.readString(file, StandardCharsets.UTF_8).trim();
            // A missing, blank or unreadable file reads as null.
            return t.isEmpty() ? null : t;
        } catch (Exception e) {
            return null;
        }
    }

    public void clear() {
        // Writes an empty file rather than deleting it, which load then reports as null.
        save("");
    }
}
