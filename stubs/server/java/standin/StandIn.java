package standin;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Launcher of the stand-in server (see Server) for the tests and the start: runs it once per JVM
 * as its own process on loopback and routes the app's fixed URLs for its hosts to it (Routing).
 * System properties: standin.dir (certificate and log, default target/standin), standin.data
 * (default stubs/server/data), standin.store (optional file keeping accounts between runs). The
 * JVM must trust DIR/truststore.p12 (password "standin") through javax.net.ssl.trustStore.
 */
public final class StandIn {
    private StandIn() {}

    private static Path dir() {
        return Path.of(System.getProperty("standin.dir", "target/standin"));
    }

    /** The server's log: one line per request and one "SMS phone purpose code nnnnnn" per code. */
    public static Path log() {
        return dir().resolve("server.log");
    }

    /**
     * Makes the certificate if missing and returns its folder: truststore.p12 for the JVM, and
     * cert.pem and key.pem for another local HTTPS server (e.g. rclone's WebDAV) on localhost.
     */
    public static Path keys() throws Exception {
        Server.keys(dir());
        return dir();
    }

    /** Starts the server unless this JVM already runs one, installs the routing, returns the port. */
    public static synchronized int start() throws Exception {
        String running = System.getProperty("standin.port");
        if (running == null) {
            keys();
            List<String> command = new ArrayList<>(List.of(
                    Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "-cp", System.getProperty("java.class.path"), Server.class.getName(),
                    "--dir", dir().toString(),
                    "--data", System.getProperty("standin.data", "stubs/server/data")));
            if (System.getProperty("standin.store") != null) {
                command.addAll(List.of("--store", System.getProperty("standin.store")));
            }
            File log = log().toFile();
            Process server = new ProcessBuilder(command).redirectErrorStream(true)
                    .redirectOutput(log).start();
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            for (long deadline = System.currentTimeMillis() + 30_000; running == null; Thread.sleep(100)) {
                Matcher port = Pattern.compile("(?m)^PORT ([0-9]+)$")
                        .matcher(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));
                if (port.find()) running = port.group(1);
                if (running == null && (!server.isAlive() || System.currentTimeMillis() > deadline)) {
                    server.destroy();
                    throw new IllegalStateException("stand-in server did not start, see " + log);
                }
            }
            System.setProperty("standin.port", running);
        }
        Routing.install();
        return Integer.parseInt(running);
    }

    /** The last SMS code the server logged for this phone, "" when none. */
    public static String lastSmsCode(String phone) throws Exception {
        Matcher code = Pattern.compile(" SMS " + Pattern.quote(phone) + " \\w+ code ([0-9]{6})")
                .matcher(new String(Files.readAllBytes(log()), StandardCharsets.UTF_8));
        String last = "";
        while (code.find()) last = code.group(1);
        return last;
    }
}
