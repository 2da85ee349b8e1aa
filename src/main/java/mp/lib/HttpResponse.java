/*
 * Holds the outcome of one HTTP exchange: either the IOException that stopped it, or the body
 * stream, status code and headers. The error constructor leaves the status at -1 and the body
 * null, so callers that test for 200 treat it as a failure. Headers are flattened into parallel
 * name and value arrays.
 */
package mp.lib;

import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

public final class HttpResponse {
    private IOException exception;
    private InputStream body = null;
    private String[] headerNames;
    private String[] headerValues;
    /**
     * -1 means no status was received.
     */
    private int statusCode = -1;

    public HttpResponse(IOException exception) {
        this.exception = exception;
    }

    public HttpResponse(InputStream body, int statusCode, Map<String, List<String>> headers) {
        this.body = body;
        this.statusCode = statusCode;

        if (headers == null) return;

        // Both arrays are sized to the key count, so index i pairs a name with its value.
        headerNames = new String[headers.keySet().size()];
        headerValues = new String[headers.keySet().size()];

        int i = 0;
        for (String key : headers.keySet()) {
            headerNames[i] = key;
            // Only the first value of each header is kept; two values under one name keep just the
            // first.
            headerValues[i] = headers.get(key).get(0);
            i++;
        }
    }

    public IOException getException() {
        return exception;
    }

    public String getHeader(String headerName) {
        if (TextUtils.isEmpty(headerName)) return null;
        // Null when no header map was given, as with the error constructor.
        if (headerNames == null || headerValues == null) return null;
        if (headerNames.length != headerValues.length) return null;
        // Names match case-insensitively, and the first matching entry wins.
        for (int i = 0; i < headerNames.length; i++)
            if (headerName.equals(headerNames[i]) ||
                    headerName.equalsIgnoreCase(headerNames[i]))
                return headerValues[i];
        return null;
    }

    public InputStream getBody() {
        return body;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
