/*
 * Base of the library's endpoints. newUriBuilder starts a URL from the address that the code names;
 * when the system property mp.lib.endpoint is set (for example to http://127.0.0.1:8080), its scheme
 * and host replace those of every endpoint, so that runs and tests reach a server on this machine.
 */
package mp.lib;

import android.net.Uri;

public abstract class ApiEndpoint {
    public static final String ENDPOINT_PROPERTY = "mp.lib.endpoint";

    public static Uri.Builder newUriBuilder(String url) {
        Uri.Builder builder = Uri.parse(url).buildUpon();
        String endpoint = System.getProperty(ENDPOINT_PROPERTY);
        if (endpoint == null) return builder;
        Uri override = Uri.parse(endpoint);
        return builder.scheme(override.getScheme()).encodedAuthority(override.getEncodedAuthority());
    }
}
