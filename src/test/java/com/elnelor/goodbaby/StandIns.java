/*
 * Starts two local servers once per test run. One is Python's http.server serving stubs/content;
 * the other is the single-file SyncServer with a fresh temp data folder and the content server's
 * address. The class then writes the app's localdata.txt settings so the app reaches both. start
 * is synchronized and guarded by the content process field, so every caller shares one pair.
 * pointApp must run before the launcher is built, since the app reads these settings when it
 * starts.
 */
package com.elnelor.goodbaby;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * The content and sync stand-ins, each started once per test run on a free port, and the app's
 * own settings (its local store, read before the shipped config) pointed at them, so tests that
 * start from the launcher reach them as the shipped 127.0.0.1:8000 and :42430 are reached.
 */
public class StandIns {
    public static int contentPort, syncPort;
    /** The sync stand-in's data folder. */
    public static Path syncData;
    static Process content, sync;

    public static synchronized void start() throws Exception {
        // A non-null content process marks both servers as already started, so later calls return
        // at once.
        if (content != null) {
            return;
        }
        contentPort = freePort();
        content = new ProcessBuilder("python3", "-m", "http.server", String.valueOf(contentPort), "--bind", "127.0.0.1", "--directory", "stubs/content")
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        syncPort = freePort();
        syncData = Files.createTempDirectory("sync-data");
        sync = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/sync/SyncServer.java", String.valueOf(syncPort),
                syncData.toString(), "http://127.0.0.1:" + contentPort).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // The sync stand-in prints one line once it listens.
        new BufferedReader(new InputStreamReader(sync.getInputStream())).readLine();
        // Polls up to 100 times at 100 ms, about 10 s, for the Python server to accept
        // connections; if it never does, start returns anyway.
        for (int i = 0; i < 100 && !listening(contentPort); i++) {
            Thread.sleep(100);
        }
        // The shutdown hook destroys both server processes when the JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            content.destroy();
            sync.destroy();
        }));
    }

    /** Call before the launcher is built: the settings the app's next start reads. */
    public static void pointApp() throws Exception {
        start();
        // The config root and the video root both point at the content server's /book path, and
        // Server/Address lists the sync server twice, comma separated.
        settings("Config/configRoot", "http://127.0.0.1:" + contentPort + "/book", "System/VideoRoot", "http://127.0.0.1:" + contentPort + "/book",
                "Server/Address", "127.0.0.1:" + syncPort + ",127.0.0.1:" + syncPort);
    }

    /** Values in the app's own settings, which it reads before the shipped config. */
    public static void settings(String... keyValues) throws IOException {
        // Existing settings are loaded first, so keys not passed here survive and passed keys
        // overwrite theirs.
        Properties settings = new Properties();
        File file = MainScreenTest.dataFile("localdata.txt");
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                settings.load(in);
            }
        }
        // keyValues is read in pairs, key then value; an odd count throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < keyValues.length; i += 2) {
            settings.setProperty(keyValues[i], keyValues[i + 1]);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            settings.store(out, null);
        }
    }

    /** A file of the sync stand-in's data folder, "" while it is missing. */
    public static String syncFile(String name) {
        try {
            return Files.readString(syncData.resolve(name));
        } catch (IOException e) {
            return "";
        }
    }

    public static int freePort() throws IOException {
        // Binding port 0 lets the OS choose an unused port, and the socket is closed again before
        // the number is returned.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static boolean listening(int port) {
        // A completed connect means something is listening, and any IOException counts as not yet
        // listening.
        try (Socket s = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
