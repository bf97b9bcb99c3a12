/*
 * Stand-in for the licence server behind BASE_URL (/api/v1/user/getUserInfo?token=...), which
 * can't be had: a small HTTP server on this machine that refuses every key, answering with a
 * "code" that is not 0.
 */
package licence;

import android.content.Context;
import android.content.pm.PackageManager;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class LicenceServer {
    private final HttpServer server;

    private LicenceServer(HttpServer server) {
        this.server = server;
    }

    /** Starts it at the host and port of the app's BASE_URL meta-data. */
    public static LicenceServer start(Context context) throws IOException, PackageManager.NameNotFoundException {
        URL url = new URL(context.getPackageManager().getApplicationInfo(context.getPackageName(),
                PackageManager.GET_META_DATA).metaData.getString("BASE_URL"));
        HttpServer server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
        server.createContext("/api/v1/user/getUserInfo", exchange -> {
            byte[] body = "{\"code\":401,\"msg\":\"key refused\",\"data\":null}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return new LicenceServer(server);
    }

    public void stop() {
        server.stop(0);
    }
}
