package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Starts the content server stand-in as the README says (java stubs/server/ContentServer.java 0),
 * once per class loader, and points the JVM's HTTP proxy at it.
 */
public final class StandInServer {
    private static int port;

    public static synchronized int start() throws IOException {
        if (port == 0) {
            String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            final Process process = new ProcessBuilder(java, "stubs/server/ContentServer.java", "0")
                    .redirectError(ProcessBuilder.Redirect.INHERIT).start();
            // "ContentServer listening on 127.0.0.1:<port>"
            String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
            port = Integer.parseInt(line.substring(line.lastIndexOf(':') + 1));
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        return port;
    }
}
