/*
 * Stand-in for the installer's update server, which can't be had here. It serves a folder of this
 * machine over HTTP: a GET of /<update config file> answers the update info that
 * Model.downloadUpdateInfo reads, {"downloadUrl": this server's URL of the folder's APK file,
 * "size": that file's length in bytes}, worked out from the file at each request; any other path
 * serves the folder's file of that name (the APK, the installer icon, the support page).
 *
 * Run: java stubs/UpdateServer.java <port> <folder> [update config file, default update.json]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class UpdateServer {

    public static HttpServer start(int port, File folder, String updateConfigFile) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            String name = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
            if (name.equals(updateConfigFile)) {
                File apk = findApk(folder);
                if (apk == null) {
                    respond(exchange, 404, "no APK in " + folder);
                    return;
                }
                String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/" + apk.getName();
                respond(exchange, 200, "{\"downloadUrl\": \"" + url + "\", \"size\": " + apk.length() + "}");
                return;
            }
            File file = new File(folder, name);
            if (name.isEmpty() || !file.isFile()) {
                respond(exchange, 404, "not found: " + name);
                return;
            }
            exchange.sendResponseHeaders(200, file.length());
            try (OutputStream body = exchange.getResponseBody()) {
                Files.copy(file.toPath(), body);
            }
        });
        server.start();
        return server;
    }

    private static File findApk(File folder) {
        File[] apks = folder.listFiles((dir, name) -> name.endsWith(".apk"));
        return apks == null || apks.length == 0 ? null : apks[0];
    }

    private static void respond(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        File folder = new File(args[1]);
        String updateConfigFile = args.length > 2 ? args[2] : "update.json";
        start(port, folder, updateConfigFile);
        System.out.println("Update server on http://localhost:" + port + "/ serving " + folder.getAbsolutePath());
    }
}
