/*
 * start is synchronized and sets RequestAddress before anything else, so the app points at the
 * host even when an already running server is reused. The process is kept in a static field and
 * destroyed by a shutdown hook. Readiness is checked by polling with TCP connects. A server that
 * never accepts, or exits early, ends in an IllegalStateException that carries the log's contents.
 */
package com.ralvirix;

import com.ralvirix.connection.RequestAddress;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Starts the backend stand-in (stubs/server/server.py) for tests: if nothing listens on
 * System property request.host (default 127.0.0.1) port 8041, runs it as a subprocess that ends
 * with the JVM, waits until it accepts, and points RequestAddress at it. Its output goes to
 * target/stand-in-server.log.
 */
public final class StandIn {
    public static final int PORT = 8041;
    private static Process process;

    private StandIn() {
    }

    public static synchronized void start() {
        String host = System.getProperty("request.host", "127.0.0.1");
        // Set before the check below, so a reused server is addressed the same way as a newly
        // started one.
        RequestAddress.url = host;
        RequestAddress.urlPath = "http://" + host + ":" + PORT;
        // A second call in the same JVM, or a server started outside the tests, returns here
        // without starting a process.
        if (accepts(host)) {
            return;
        }
        // Uses basedir when the build sets it, otherwise the working directory.
        File base = new File(System.getProperty("basedir", System.getProperty("user.dir")));
        File log = new File(base, "target/stand-in-server.log");
        log.getParentFile().mkdirs();
        try {
            // stderr is merged into stdout and both go to the log file, which the error message
            // below reads back.
            process = new ProcessBuilder("python3", new File(base, "stubs/server/server.py").getPath(), "--host", host)
                    .directory(base).redirectErrorStream(true).redirectOutput(log).start();
        } catch (IOException e) {
            throw new IllegalStateException("cannot start the stand-in server", e);
        }
        final Process started = process;
        // A shutdown hook stops the server when the JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(started::destroy));
        // At most 200 rounds of one connect (up to 200 ms) and a 50 ms sleep. Refused connects
        // return at once, so this is about 10 s.
        for (int i = 0; i < 200; i++) {
            if (accepts(host)) {
                return;
            }
            // The process has already ended, so waiting longer cannot help; the log is reported.
            if (!started.isAlive()) {
                break;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and stops waiting.
                Thread.currentThread().interrupt();
                break;
            }
        }
        // The message carries an empty log when the file cannot be read.
        String out = "";
        try {
            out = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        } catch (IOException ignored) {
        }
        throw new IllegalStateException("the stand-in server did not start on " + host + ":" + PORT + "\n" + out);
    }

    private static boolean accepts(String host) {
        try (Socket s = new Socket()) {
            // Any failure to connect within 200 ms, refused or timed out, counts as not listening.
            s.connect(new InetSocketAddress(host, PORT), 200);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
