package ru.galtatra.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts request XML to the DC service over plain HTTP.
 */
public class Sender {
    /**
     * Sent as the User-Agent header; it stays null until setName is called.
     */
    private static String name;
    private static String address;

    public static void setName(String name) {
        Sender.name = name;
    }

    /**
     * @param address "host:port" of the DC service
     */
    public static void setAddress(String address) {
        Sender.address = address;
    }

    public static HTTPResponse sendFile(byte[] data) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://" + address + "/").openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/xml");
            connection.setRequestProperty("User-Agent", name);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(data);
            }
            // Reading the code sends the request and waits for the status line.
            int code = connection.getResponseCode();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // From 400 up, getInputStream would throw, so the body comes from the error stream
            // instead; a 500 reply therefore returns normally with its error body. The error
            // stream can be null, and try-with-resources skips closing a null resource.
            try (InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                byte[] buffer = new byte[8192];
                int n;
                // A null stream leaves the body empty rather than failing.
                while (in != null && (n = in.read(buffer)) >= 0) {
                    body.write(buffer, 0, n);
                }
            }
            return new HTTPResponse(code, body.toByteArray());
        } finally {
            // Runs on every path, including write or read failures, so the connection is released
            // whether the call returns or throws.
            connection.disconnect();
        }
    }
}
