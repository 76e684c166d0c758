/*
 * Stand-in for the crash-log collection server that CrashLogger uploads to, which can't be had
 * here. It takes each POSTed gzip log, unzips it, stores it as a file in a folder with the
 * X-App-Package, X-Game-Id and X-App-Version headers it came with, and answers {"code":200}.
 *
 * Run: java stubs/cn/tellevel/qysdk/server/CrashLogServer.java [port] [folder]
 * (defaults: 18765, the port of the manifest's QY_CRASH_URL, and ./crash-logs)
 */
package cn.tellevel.qysdk.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

public final class CrashLogServer {
    private final HttpServer server;
    private final File folder;
    private final AtomicInteger count = new AtomicInteger();

    public CrashLogServer(int port, File folder) throws IOException {
        this.folder = folder;
        folder.mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String reply = "{\"code\":200}";
        if (!"POST".equals(exchange.getRequestMethod())) {
            status = 405;
            reply = "{\"code\":405}";
        } else {
            try (InputStream in = new GZIPInputStream(exchange.getRequestBody())) {
                String header = "X-App-Package: " + exchange.getRequestHeaders().getFirst("X-App-Package") + "\n"
                        + "X-Game-Id: " + exchange.getRequestHeaders().getFirst("X-Game-Id") + "\n"
                        + "X-App-Version: " + exchange.getRequestHeaders().getFirst("X-App-Version") + "\n\n";
                byte[] body = in.readAllBytes();
                File file = new File(folder, "log_" + System.currentTimeMillis() + "_" + count.incrementAndGet() + ".log");
                try (OutputStream out = Files.newOutputStream(file.toPath())) {
                    out.write(header.getBytes(StandardCharsets.UTF_8));
                    out.write(body);
                }
            } catch (IOException e) {
                status = 400;
                reply = "{\"code\":400}";
            }
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18765;
        File folder = new File(args.length > 1 ? args[1] : "crash-logs");
        new CrashLogServer(port, folder).start();
        System.out.println("Crash-log server on 127.0.0.1:" + port + ", storing in " + folder.getAbsolutePath());
    }
}
