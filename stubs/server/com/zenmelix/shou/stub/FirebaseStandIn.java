// Stand-in for the Firebase realtime database server: starts the npm firebase-server in stubs/firebase
// (node server.js <port>) for the app's firebase-client 2.5.2, and stops it when the JVM exits.
package com.zenmelix.shou.stub;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

public final class FirebaseStandIn {
    /** A system property, not a static field: Robolectric may load this class more than once. */
    private static final String STARTED = "shou.firebase.standin";

    private FirebaseStandIn() {
    }

    /** Installs the npm packages when missing, starts the server and waits until the port answers. */
    public static void start(int port) {
        synchronized (System.class) {
            if (System.getProperty(STARTED) == null) {
                launch(port);
                System.setProperty(STARTED, String.valueOf(port));
            }
        }
    }

    private static void launch(int port) {
        File dir = new File(System.getProperty("user.dir"), "stubs/firebase");
        try {
            if (!new File(dir, "node_modules").isDirectory()) {
                String install = new File(dir, "package-lock.json").isFile() ? "ci" : "install";
                Process npm = new ProcessBuilder("npm", install, "--no-audit", "--no-fund")
                        .directory(dir).inheritIO().start();
                if (npm.waitFor() != 0) {
                    throw new IllegalStateException("npm " + install + " failed in " + dir);
                }
            }
            final Process node = new ProcessBuilder("node", "server.js", String.valueOf(port))
                    .directory(dir).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                node.destroy();
                try {
                    if (!node.waitFor(5, TimeUnit.SECONDS)) node.destroyForcibly();
                } catch (InterruptedException ignored) {
                    node.destroyForcibly();
                }
            }));
            long deadline = System.currentTimeMillis() + 30000;
            while (!answers(port)) {
                if (!node.isAlive()) {
                    throw new IllegalStateException("firebase stand-in exited with " + node.exitValue());
                }
                if (System.currentTimeMillis() > deadline) {
                    throw new IllegalStateException("firebase stand-in did not answer on port " + port);
                }
                Thread.sleep(100);
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot start the firebase stand-in", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("interrupted while starting the firebase stand-in", e);
        }
    }

    private static boolean answers(int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("localhost", port), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
