/*
 * Builds GET or POST calls to the event server. A Call sends its request with HttpURLConnection,
 * returns the body only for a 2xx status, and writes that body to a file in cacheDir named from
 * the method, URL and sorted params. cache() reads that same file back, so it answers only after
 * an equal call has once succeeded. Failures come back as null rather than as exceptions.
 */
package com.velvafen.smart.user.http;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Makes the calls to the event server; each answer is kept in cacheDir.
 */
public class Client {

    private final File cacheDir;

    public Client(File cacheDir) {
        this.cacheDir = cacheDir;
    }

    public enum Method {
        GET, POST
    }

    public Call makeCall(Method method, String url, Map<String, Object> params) {
        return new Call(method, url, params);
    }

    private static String read(InputStream in) throws IOException {
        // The try-with-resources closes the given stream even when reading fails, and decoding as
        // UTF-8 only after all bytes are in keeps a multi-byte character whole when a read splits
        // it.
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = input.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }

    public class Call {
        private final Method method;
        private final String url;
        private final Map<String, Object> params;

        Call(Method method, String url, Map<String, Object> params) {
            this.method = method;
            this.url = url;
            this.params = params;
        }

        /**
         * The response body, or null when the request fails or answers a status other than 2xx.
         */
        public String execute() {
            HttpURLConnection connection = null;
            try {
                StringBuilder target = new StringBuilder(url);
                if (method == Method.GET) {
                    char sep = '?';
                    // GET params go into the query string with each key and value URL-encoded, the
                    // first after '?' and the rest after '&': {appId=9} gives url?appId=9, so url
                    // must not already carry a query.
                    for (Map.Entry<String, Object> param : params.entrySet()) {
                        target.append(sep).append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                                .append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
                        sep = '&';
                    }
                }
                connection = (HttpURLConnection) new URL(target.toString()).openConnection();
                // Both timeouts are 10 s; a silent server ends in a timeout IOException and a null
                // result.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                // Only POST sends a body: the params as one JSON object.
                if (method == Method.POST) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(new JSONObject(params).toString().getBytes("UTF-8"));
                    }
                }
                int status = connection.getResponseCode();
                // Returning here skips the cache write, so a failed call leaves the earlier cached
                // body in place.
                if (status < 200 || status >= 300) {
                    return null;
                }
                String body = read(connection.getInputStream());
                // mkdirs creates cacheDir on first use; each success overwrites the file.
                cacheDir.mkdirs();
                try (OutputStream out = new FileOutputStream(cacheFile())) {
                    out.write(body.getBytes("UTF-8"));
                }
                return body;
            } catch (IOException e) {
                return null;
            } finally {
                // disconnect runs on every path, the early null return included.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        /**
         * The body kept from an equal call, or null when there is none.
         */
        public String cache() {
            try {
                return read(new FileInputStream(cacheFile()));
            } catch (IOException e) {
                return null;
            }
        }

        private File cacheFile() throws IOException {
            // The TreeMap sorts the params, so equal maps give the same key whatever their
            // insertion order, as in "GET url {appId=9}"; the name-based UUID turns that key into
            // a fixed-length file name.
            String key = method + " " + url + " " + new TreeMap<>(params);
            return new File(cacheDir, UUID.nameUUIDFromBytes(key.getBytes("UTF-8")).toString());
        }
    }
}
