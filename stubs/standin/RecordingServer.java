// Stand-in for the maker's recording server, which can't be had: a small HTTP server on a loopback port that
// stores each uploaded WAV file, with its fields from the query beside it, in a folder, and answers with JSON
// computed from what it stored. Run: java standin.RecordingServer PORT FOLDER
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public class RecordingServer {
    public static HttpServer start(int port, Path folder) throws IOException {
        Files.createDirectories(folder);
        AtomicInteger count = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            byte[] wav = exchange.getRequestBody().readAllBytes();
            if (wav.length <= 44 || !new String(wav, 0, 4, StandardCharsets.US_ASCII).equals("RIFF")) {
                answer(exchange, 400, "{\"error\":\"no audio\"}");
                return;
            }
            String name = System.currentTimeMillis() + "-" + count.incrementAndGet() + ".wav";
            Files.write(folder.resolve(name), wav);
            StringBuilder fields = new StringBuilder();
            String query = exchange.getRequestURI().getRawQuery();
            for (String field : query == null ? new String[0] : query.split("&")) {
                fields.append(URLDecoder.decode(field, StandardCharsets.UTF_8)).append('\n');
            }
            Files.writeString(folder.resolve(name + ".txt"), fields);
            int bytesPerSecond = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN).getInt(28);
            answer(exchange, 200, String.format(Locale.ROOT, "{\"file\":\"%s\",\"bytes\":%d,\"seconds\":%.3f}",
                    name, wav.length, (wav.length - 44) / (double) bytesPerSecond));
        });
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("Recording server stand-in on port " + args[0] + ", storing in " + args[1]);
    }
}
