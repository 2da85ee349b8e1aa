/*
 * Base of the requesters. execute sends a request synchronously, wraps the outcome in an
 * HttpResponse, hands it to onResponse and returns it. An IOException from onResponse ends there.
 * createSignature is the one digest behind every signature: SHA-256 of the parts, secret last.
 */
package mp.lib;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

/**
 * Subclasses override onResponse to read the reply; execute calls it and then returns the same
 * HttpResponse.
 */
public abstract class ApiRequest extends ApiEndpoint {
    public static String createSignature(String... parts) {
        try {
            // The parts are joined with newlines and encoded as UTF-8; for example, ("a", "b")
            // hashes the three bytes of "a\nb".
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(String.join("\n", parts).getBytes(StandardCharsets.UTF_8));
            // Signum 1 reads the digest as a positive number, and %064x pads it to 64 lowercase
            // hex digits, so leading zero bytes keep their place.
            return String.format("%064x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this path is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    protected HttpResponse execute(RequestBuilder.Request request) {
        HttpResponse response;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(request.url).openConnection();
            connection.setRequestMethod(request.method);
            // Each limit applies separately, so a slow connect followed by a slow read can take
            // about twice the timeout.
            connection.setConnectTimeout(request.timeout);
            connection.setReadTimeout(request.timeout);
            // Headers are set in the order they were added, because the map is a LinkedHashMap.
            for (Map.Entry<String, String> header : request.headers.entrySet())
                connection.setRequestProperty(header.getKey(), header.getValue());
            if (request.body != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(request.body);
                }
            }
            // getResponseCode sends the request; from status 400 up, the body is read from the
            // error stream instead, which can be null.
            int statusCode = connection.getResponseCode();
            response = new HttpResponse(statusCode < 400 ? connection.getInputStream() : connection.getErrorStream(),
                    statusCode, connection.getHeaderFields());
        } catch (IOException e) {
            // A connect failure, timeout or other IOException still gives a response object, so
            // onResponse runs and the caller gets a result in both cases.
            response = new HttpResponse(e);
        }

        try {
            onResponse(response);
        } catch (IOException e) {
        }
        // An IOException from onResponse is dropped, and the response is still returned.
        return response;
    }

    protected void onResponse(HttpResponse response) throws IOException {
    }
}
