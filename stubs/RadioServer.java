/*
 * Stand-in for the app's station-data servers (host-one.example, host-two.example), which can't be had here.
 * It serves the files of one folder by the request's path and answers 404 for a file it lacks, on 127.0.0.1.
 * The app's URLs stay: the JVM's proxy settings http.proxyHost=127.0.0.1 and http.proxyPort=PORT lead its HTTP here.
 * On its own: java stubs/RadioServer.java PORT [FOLDER]   (FOLDER defaults to stubs)
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class RadioServer {

    public static HttpServer start(int port, Path folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1));
            if (Files.isRegularFile(file)) {
                byte[] body = Files.readAllBytes(file);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        Path folder = Path.of(args.length > 1 ? args[1] : "stubs");
        int port = start(Integer.parseInt(args[0]), folder).getAddress().getPort();
        System.out.println("serving " + folder.toAbsolutePath() + " on 127.0.0.1:" + port);
    }
}
