package standin;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.Arrays;

/**
 * Part of the stand-in server's launcher: sends the app's fixed https URLs for the stand-in's
 * hosts (Server.HOSTS) to https://localhost:PORT/HOST/PATH, PORT being the system property
 * standin.port, and leaves every other URL to the JDK's own https handler.
 */
final class Routing extends URLStreamHandler implements URLStreamHandlerFactory {
    /** Made before the factory is installed, so it carries the JDK's https handler on to others. */
    private final URL jdk;

    Routing() throws MalformedURLException {
        jdk = new URL("https://localhost");
    }

    /** Installs the routing once per JVM; an earlier install (by another class loader) stays. */
    static void install() throws MalformedURLException {
        try {
            URL.setURLStreamHandlerFactory(new Routing());
        } catch (Error alreadyInstalled) {
            // Only one factory per JVM: the first one reads the same port property.
        }
    }

    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
        return protocol.equals("https") ? this : null;
    }

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        return target(url).openConnection();
    }

    @Override
    protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
        return target(url).openConnection(proxy);
    }

    @Override
    protected int getDefaultPort() {
        return 443;
    }

    private URL target(URL url) throws MalformedURLException {
        String port = System.getProperty("standin.port");
        boolean routed = port != null && Arrays.asList(Server.HOSTS).contains(url.getHost());
        return new URL(jdk, routed ? "https://localhost:" + port + "/" + url.getHost() + url.getFile()
                : url.toExternalForm());
    }
}
