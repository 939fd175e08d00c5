/*
 * Posts a JSON object to a URL and parses the JSON reply, adding a Basic Authorization header when
 * credentials are set. The status of the last call stays in responseCode, so a caller can still
 * read it after an exception.
 */
package app.transfer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpClient {

    public Credentials credentials;
    public int responseCode;

    public JSONObject postJson(URL url, JSONObject json) throws IOException, JSONException {
        // Reset first so that a failure before any response leaves 0 rather than the previous
        // call's status.
        responseCode = 0;
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            if (credentials != null) {
                // The id and secret are joined by a colon, and the UTF-8 bytes are Base64-encoded
                // into the header.
                String user = credentials.id + ":" + credentials.secret;
                connection.setRequestProperty("Authorization",
                        "Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)));
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
            responseCode = connection.getResponseCode();
            // Any status of 400 or more becomes an IOException without the body being read, while
            // responseCode keeps the status.
            if (responseCode >= 400) {
                throw new IOException("HTTP " + responseCode + " from " + url);
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                in.transferTo(body);
            }
            return new JSONObject(body.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }
}
