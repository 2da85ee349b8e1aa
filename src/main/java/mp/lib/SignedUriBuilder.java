/*
 * Wraps a Uri.Builder and remembers the query values appended to it; sign appends a "signature"
 * parameter made by ApiRequest.createSignature from those values and the secret.
 */
package mp.lib;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public final class SignedUriBuilder {
    private final Uri.Builder builder;
    private final List<String> values = new ArrayList<>();

    public SignedUriBuilder(Uri.Builder builder) {
        this.builder = builder;
    }

    public SignedUriBuilder appendPath(String segment) {
        builder.appendPath(segment);
        return this;
    }

    public SignedUriBuilder appendQueryParameter(String key, String value) {
        builder.appendQueryParameter(key, value);
        values.add(value);
        return this;
    }

    public SignedUriBuilder sign(String secret) {
        values.add(secret);
        builder.appendQueryParameter("signature", ApiRequest.createSignature(values.toArray(new String[0])));
        return this;
    }

    public Uri build() {
        return builder.build();
    }
}
