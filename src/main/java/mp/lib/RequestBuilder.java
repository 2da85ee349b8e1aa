/*
 * Builds the request that ApiRequest.execute sends: a GET with a 30 second timeout unless set
 * otherwise.
 */
package mp.lib;

import java.util.LinkedHashMap;
import java.util.Map;

public final class RequestBuilder {
    /**
     * Each builder fills a single Request, and build returns that same object, so later setter
     * calls still change it.
     */
    private final Request request = new Request();

    public RequestBuilder url(String url) {
        request.url = url;
        return this;
    }

    /**
     * The value is in milliseconds; execute uses it for both the connect and the read timeout.
     */
    public RequestBuilder timeout(int timeoutInMillis) {
        request.timeout = timeoutInMillis;
        return this;
    }

    /**
     * A second header with the same name replaces the first value.
     */
    public RequestBuilder header(String name, String value) {
        request.headers.put(name, value);
        return this;
    }

    public RequestBuilder post() {
        request.method = "POST";
        return this;
    }

    /**
     * Setting a body does not change the method; only post() switches it from GET.
     */
    public RequestBuilder body(byte[] body) {
        request.body = body;
        return this;
    }

    public Request build() {
        return request;
    }

    public static final class Request {
        String url;
        String method = "GET";
        int timeout = 30000;
        byte[] body;
        /**
         * Insertion order is kept, and execute sends the headers in that order.
         */
        final Map<String, String> headers = new LinkedHashMap<>();
    }
}
