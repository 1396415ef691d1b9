package voiceserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

/*
 * Stand-in for the game's voice server, on loopback over a folder. POST stores the body under a new
 * key; GET <path>/<key> answers that file, GET <path>/<key>/text the transcript in <key>.txt: it
 * recognises no speech. 404 for what the folder lacks, 400 for a malformed key.
 */
public class VoiceServer {

    private final HttpServer server;

    public VoiceServer(File folder) throws IOException {
        folder.mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            int status = 200;
            byte[] body = new byte[0];
            if ("POST".equals(exchange.getRequestMethod())) {
                String key = UUID.randomUUID().toString();
                Files.copy(exchange.getRequestBody(), new File(folder, key).toPath());
                body = key.getBytes(StandardCharsets.UTF_8);
            } else {
                String[] parts = exchange.getRequestURI().getPath().split("/");
                boolean text = parts.length > 2 && "text".equals(parts[parts.length - 1]);
                String key = parts[parts.length - (text ? 2 : 1)];
                File file = new File(folder, text ? key + ".txt" : key);
                if (!key.matches("[A-Za-z0-9_-]+")) {
                    status = 400;
                } else if (!file.isFile()) {
                    status = 404;
                } else {
                    body = Files.readAllBytes(file.toPath());
                }
            }
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** The URL to give the channel as SERVER_PATH. */
    public String url() {
        return "http://localhost:" + server.getAddress().getPort() + "/voice";
    }

    public void stop() {
        server.stop(0);
    }
}
