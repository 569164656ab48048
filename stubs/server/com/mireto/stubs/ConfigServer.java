/*
 * Stand-in for the SDK's config server, which can't be had here. It answers GET /config/<appKey>
 * with the file stubs/config/<appKey>.json, and 404 for a key it has no file for.
 * From the project's root: java stubs/server/com/mireto/stubs/ConfigServer.java [port]
 */
package com.mireto.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public final class ConfigServer {
    private static final String PREFIX = "/config/";

    /**
     * Starts the server on 127.0.0.1; port 0 takes a free one.
     */
    public static HttpServer start(final int port) throws IOException {
        final HttpServer server =
                HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PREFIX, new HttpHandler() {
            @Override
            public void handle(final HttpExchange exchange) throws IOException {
                final String appKey = exchange.getRequestURI().getPath().substring(PREFIX.length());
                final File file = new File("stubs/config", appKey + ".json");
                // A key is one plain name, so no request reaches a file outside stubs/config.
                final boolean found = appKey.matches("[\\w-]+") && file.isFile();
                final byte[] body = found
                        ? Files.readAllBytes(file.toPath())
                        : ("No configuration for app key " + appKey + "\n").getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type",
                        found ? "application/json" : "text/plain");
                exchange.sendResponseHeaders(found ? 200 : 404, body.length);
                final OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        return server;
    }

    public static void main(final String[] args) throws IOException {
        final int port = (args.length > 0) ? Integer.parseInt(args[0]) : 8089;
        start(port);
        System.out.println("Config server stand-in at http://127.0.0.1:" + port + PREFIX);
    }
}
