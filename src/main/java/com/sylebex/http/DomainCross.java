/*
 * Performs blocking HTTP exchanges with HttpURLConnection: a form-encoded POST, a plain GET and a
 * multipart upload of one file. Each public method gets its connection from open, which sets the
 * connect timeout. It writes the request body, if there is one, and then passes the connection to
 * readBody, which reads the whole response into memory, decodes it and disconnects. send and
 * getFile turn an IOException into null, while uploadImg passes it to the caller.
 */
package com.sylebex.http;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

/**
 * HTTP requests to the app's servers; every body is read and written as UTF-8 text.
 */
public class DomainCross {

    /**
     * The same charset serves the URL encoding, the request bytes and the decoding of the
     * response.
     */
    private static final String CHARSET = "UTF-8";

    /**
     * POSTs the pairs form-encoded and returns the response body, or null when the server can't
     * be reached or answers with an error.
     */
    public static String send(String url, List<NameValuePair> data) {
        try {
            StringBuilder form = new StringBuilder();
            for (NameValuePair pair : data) {
                // An '&' goes before every pair but the first; for example, a=1 and b="x y" become
                // a=1&b=x+y. An empty list posts an empty body.
                if (form.length() > 0) {
                    form.append('&');
                }
                form.append(URLEncoder.encode(pair.name, CHARSET)).append('=')
                        .append(URLEncoder.encode(pair.value, CHARSET));
            }
            HttpURLConnection conn = open(url);
            // Enabling output makes HttpURLConnection send a POST, because no method is set
            // explicitly.
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + CHARSET);
            OutputStream out = conn.getOutputStream();
            out.write(form.toString().getBytes(CHARSET));
            out.close();
            // HttpURLConnection's getInputStream throws an IOException on an error status such as
            // 404, so such an answer ends up as null here.
            return readBody(conn);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * GETs the body as text, or null when it can't be had.
     */
    public static String getFile(String url) {
        try {
            // With output left disabled, the connection sends a GET.
            return readBody(open(url));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * POSTs the params as form fields and the file as the part "file" of a multipart/form-data
     * request, and returns the response body.
     */
    public static String uploadImg(String url, Map<String, String> params, File file) throws IOException {
        // The boundary is made once and reused in the header, in every part and in the closing
        // delimiter, so all of them must stay identical.
        String boundary = "----SylebexFormBoundary" + System.currentTimeMillis();
        HttpURLConnection conn = open(url);
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        OutputStream out = conn.getOutputStream();
        StringBuilder fields = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            fields.append("--").append(boundary).append("\r\n")
                    .append("Content-Disposition: form-data; name=\"").append(param.getKey()).append("\"\r\n\r\n")
                    .append(param.getValue()).append("\r\n");
        }
        // The file part always comes after the form fields and is always labelled image/jpeg.
        fields.append("--").append(boundary).append("\r\n")
                .append("Content-Disposition: form-data; name=\"file\"; filename=\"").append(file.getName()).append("\"\r\n")
                .append("Content-Type: image/jpeg\r\n\r\n");
        out.write(fields.toString().getBytes(CHARSET));
        InputStream in = new FileInputStream(file);
        copy(in, out);
        in.close();
        // The CRLF ends the file's bytes, and the boundary followed by "--" closes the multipart
        // body.
        out.write(("\r\n--" + boundary + "--\r\n").getBytes(CHARSET));
        out.close();
        return readBody(conn);
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // This bounds only the connection setup, at 8000 ms.
        conn.setConnectTimeout(8000);
        return conn;
    }

    private static String readBody(HttpURLConnection conn) throws IOException {
        try {
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            copy(in, body);
            in.close();
            return body.toString(CHARSET);
        } finally {
            conn.disconnect();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[4096];
        int len;
        // read returns -1 at the end of the stream. Only len bytes are written, because the last
        // read may fill just part of the buffer.
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
    }
}
