package uk.co.quarator.cbbcgocbbc.feeds;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import uk.co.quarator.cbbcgocbbc.Constants;

/**
 * STAND-IN for the feed servers (configuration, Newsround, clips, iPlayer and their images): a small
 * HTTP server on localhost that answers GET requests with the files under a folder, by their path
 * (by default the sample files in stubs/feeds/files), and 404 for anything else. It listens on the
 * port of the configuration URL in Constants, the one setting through which the app reaches it;
 * the configurations (served and bundled) name the same server. It keeps the paths it was asked
 * for, so a test can see what reached the network.
 *
 * Run on its own (until stopped): java -cp target/test-classes:target/classes uk.co.quarator.cbbcgocbbc.feeds.FeedServer [folder]
 */
public class FeedServer {

    public static final File SAMPLE_FILES = new File("stubs/feeds/files");

    private final HttpServer m_Server;
    private final List<String> m_Requests = new ArrayList<String>();

    public FeedServer(final File folder) throws IOException {
        int port = new URL(Constants.GetAppConfigUrl()).getPort();
        m_Server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("localhost"), port), 0);
        m_Server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                synchronized (m_Requests) {
                    m_Requests.add(path);
                }
                Path root = folder.toPath().toAbsolutePath().normalize();
                Path file = root.resolve(path.substring(1)).normalize();
                if (exchange.getRequestMethod().equals("GET") && file.startsWith(root) && Files.isRegularFile(file)) {
                    byte[] body = Files.readAllBytes(file);
                    exchange.sendResponseHeaders(200, body.length);
                    OutputStream out = exchange.getResponseBody();
                    out.write(body);
                    out.close();
                } else {
                    exchange.sendResponseHeaders(404, -1);
                }
                exchange.close();
            }
        });
    }

    /**
     * Starts serving the files under folder.
     */
    public static FeedServer start(File folder) throws IOException {
        FeedServer server = new FeedServer(folder);
        server.m_Server.start();
        return server;
    }

    public void stop() {
        m_Server.stop(0);
    }

    /**
     * The paths asked for so far, oldest first.
     */
    public List<String> getRequests() {
        synchronized (m_Requests) {
            return new ArrayList<String>(m_Requests);
        }
    }

    public static void main(String[] args) throws IOException {
        File folder = (args.length > 0) ? new File(args[0]) : SAMPLE_FILES;
        start(folder);
        System.out.println("Serving " + folder + " at " + Constants.GetAppConfigUrl().replace("config.json", ""));
    }
}
