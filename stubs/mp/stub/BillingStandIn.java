/*
 * Stand-in for the billing service, which is not rebuilt here: a small HTTP server on the loopback
 * address that serves the three paths the library requests. It answers unpaid: it holds no purchase
 * until test code adds one. A request whose signature was not made with the secret of a service
 * added to it gets 403; posted sessions are unpacked and kept, and an unreadable body gets 400.
 */
package mp.stub;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

import mp.lib.ApiRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BillingStandIn implements Closeable {
    private final HttpServer server;
    private final Map<String, String> secrets = new ConcurrentHashMap<>();
    /** Service, user, product and purchase id of each purchase held. */
    private final List<String[]> purchases = new CopyOnWriteArrayList<>();
    private final List<JSONObject> sessions = new CopyOnWriteArrayList<>();

    public BillingStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/in-app-payments/history.xml", exchange -> {
            Map<String, String> query = new HashMap<>();
            for (String parameter : exchange.getRequestURI().getRawQuery().split("&")) {
                String[] pair = parameter.split("=", 2);
                query.put(pair[0], URLDecoder.decode(pair[1], UTF_8));
            }
            String service = query.get("service_id");
            String user = query.get("user_id");
            answer(exchange, query.get("signature"), service, user, null, query.get("android_id"));
        });
        server.createContext("/api/in-app-payments/list-by-product/", exchange -> {
            // "", api, in-app-payments, list-by-product, service, device, product, signature
            String[] path = exchange.getRequestURI().getPath().split("/");
            answer(exchange, path[7], path[4], path[5], path[6], path[6]);
        });
        server.createContext("/api/v1/in-app/android.json", exchange -> {
            int status = 200;
            try (InputStream in = new GZIPInputStream(exchange.getRequestBody())) {
                JSONArray array = new JSONArray(new String(in.readAllBytes(), UTF_8));
                List<JSONObject> received = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) received.add(array.getJSONObject(i));
                sessions.addAll(received);
            } catch (IOException | JSONException e) {
                status = 400;
            }
            send(exchange, status, new byte[0]);
        });
        server.start();
    }

    public String getUrl() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    public void addService(String serviceId, String secret) {
        secrets.put(serviceId, secret);
    }

    public void addPurchase(String serviceId, String userId, String productId, String purchaseId) {
        purchases.add(new String[]{serviceId, userId, productId, purchaseId});
    }

    public List<JSONObject> getSessions() {
        return sessions;
    }

    @Override public void close() {
        server.stop(0);
    }

    /**
     * Checks that signature was made from the service, the user and the last value with the
     * service's secret, then lists the user's purchases there, of the product when one is given.
     */
    private void answer(HttpExchange exchange, String signature, String service, String user, String product, String last) throws IOException {
        String secret = secrets.get(service);
        if (secret == null || !ApiRequest.createSignature(service, user, last, secret).equals(signature)) {
            send(exchange, 403, new byte[0]);
            return;
        }
        StringBuilder xml = new StringBuilder("<purchases>");
        for (String[] p : purchases)
            if (p[0].equals(service) && p[1].equals(user) && (product == null || p[2].equals(product)))
                xml.append("<purchase id=\"").append(p[3]).append("\" user=\"").append(p[1])
                        .append("\" product=\"").append(p[2]).append("\" signature=\"")
                        .append(ApiRequest.createSignature(p[0], p[1], p[2], p[3], secret)).append("\"/>");
        send(exchange, 200, xml.append("</purchases>").toString().getBytes(UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length > 0 ? body.length : -1);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
