/*
 * Buffers session records as a gzip-compressed JSON array in a cache file and uploads them to the
 * stats service. upload has buildSessionData merge the new session into whatever the file already
 * holds. It then either posts the compressed bytes and deletes the file on a 200 reply, or writes
 * the bytes back to the file when the post fails or no network is connected. In the offline case
 * it also schedules StatusUpdateService. readSessionArray and decompress reverse the compression
 * and drop the oldest entry when the stored array grows past 100.
 */
package mp.lib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import mp.StatusUpdateService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SessionStore extends ApiRequest {
    /**
     * The file sits in the app cache directory, which the system may clear, losing unsent
     * sessions.
     */
    public static File getSessionFile(Context context) {
        File dir = context.getCacheDir();
        return new File(dir, "session-data.file");
    }

    /**
     * Any read, gzip or JSON failure yields an empty array, so a corrupt file gets overwritten on
     * the next write instead of blocking later uploads.
     */
    private static JSONArray readSessionArray(File file) {
        JSONArray array;
        FileInputStream fileStream = null;
        ByteArrayOutputStream stream = null;
        try {
            fileStream = new FileInputStream(file);
            byte[] buffer = new byte[4096];
            stream = new ByteArrayOutputStream();

            int bytesRead;
            while ((bytesRead = fileStream.read(buffer)) != -1) stream.write(buffer, 0, bytesRead);

            byte[] compressedBytes = stream.toByteArray();
            String uncompressed = decompress(compressedBytes);

            // An empty decompressed text gives an empty array rather than a JSON parse error.
            if (uncompressed.length() <= 0) return new JSONArray();

            array = new JSONArray(uncompressed);
            // Only one entry is dropped per read. Example: a file with 101 entries reads as 100,
            // the new session makes 101 again, so the file levels off at 101.
            if (array.length() > 100) {
                // over 100 entries: drop the first one
                JSONArray trimmedArray = new JSONArray();
                for (int i = 1; i < array.length(); i++) {
                    // Putting at the current length appends, which keeps the original order
                    // without entry 0.
                    trimmedArray.put(trimmedArray.length(), array.get(i));
                }
                array = trimmedArray;
            }
        } catch (IOException e) {
            array = new JSONArray();
        } catch (JSONException e) {
            array = new JSONArray();
        } finally {
            if (fileStream != null)
                try {
                    fileStream.close();
                } catch (IOException e) {
                }
            if (stream != null)
                try {
                    stream.close();
                } catch (IOException e) {
                }
        }
        return array;
    }

    /**
     * Overwrites the file with data; failures are caught and not passed to the caller.
     */
    private static void writeFile(byte[] data, File file) {
        try (FileOutputStream stream = new FileOutputStream(file)) {
            stream.write(data);
        } catch (IOException e) {
        }
    }

    /**
     * Returns the gzip bytes of the stored sessions plus the new one, or an empty byte array on a
     * JSON or IO error.
     */
    private static byte[] buildSessionData(Context context, JSONObject session) {
        boolean needCreateFile = false;
        if (!getSessionFile(context).exists()) {
            needCreateFile = true;
        }

        byte[] compressed;
        try {
            JSONArray storedSessions;
            if (!needCreateFile) {
                // continue with the stored sessions
                storedSessions = readSessionArray(getSessionFile(context));
            } else {
                // no stored sessions yet
                storedSessions = new JSONArray();
            }

            // save current session to store
            if (session != null)
            {
                // A null session leaves the array unchanged, so the stored entries are simply
                // re-serialized.
                storedSessions.put(storedSessions.length(), session);
            }

            // serialize/compress
            String uncompressed = storedSessions.toString();

            // The uncompressed length is only an initial capacity hint.
            ByteArrayOutputStream stream = new ByteArrayOutputStream(uncompressed.length());
            GZIPOutputStream gstream = new GZIPOutputStream(stream);
            gstream.write(uncompressed.getBytes("UTF8"));
            // Closing the gzip stream before toByteArray writes the gzip trailer; reading the
            // bytes earlier would give an incomplete stream.
            gstream.close();
            compressed = stream.toByteArray();
            stream.close();
        } catch (JSONException e) {
            compressed = new byte[0];
        } catch (IOException e) {
            compressed = new byte[0];
        }
        return compressed;
    }

    public void upload(Context context, JSONObject session) {
        byte[] data = buildSessionData(context, session);

        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivityManager.getActiveNetworkInfo();
        // No active network, or one that is not connected, takes the offline branch.
        boolean connected = network != null && network.isConnected();

        if (connected) {
            RequestBuilder request;
            HttpResponse response;

            request = (new RequestBuilder())
                    .post()
                    .body(data);

            Uri.Builder path = ApiEndpoint.newUriBuilder("https://stats.billing.example/");
            path.appendPath("api");
            path.appendPath("v1");
            path.appendPath("in-app");
            path.appendPath("android.json");

            // The body is already gzip-compressed by buildSessionData, which the Content-Encoding
            // header declares.
            response = execute(request
                    .url(path.build().toString())
                    .header("Content-Type", "application/json")
                    .header("Content-Encoding", "gzip")
                    .build());

            // data already includes every stored session, so the file is deleted after a 200. Any
            // other status, including -1 from an error response, writes data back for a later
            // attempt.
            if (response.getStatusCode() == 200) {
                if (getSessionFile(context).exists()) {
                    getSessionFile(context).delete();
                }
            } else {
                writeFile(data, getSessionFile(context));
            }
        } else {
            // write session file
            writeFile(data, getSessionFile(context));

            // Only the offline branch schedules StatusUpdateService; a failed post while connected
            // just rewrites the file.
            StatusUpdateService.schedule(context);
        }
    }

    /**
     * Inflates the gzip bytes in 64-byte chunks into memory before decoding them as text.
     */
    private static String decompress(byte[] compressed) throws IOException {
        ByteArrayInputStream bytein = new ByteArrayInputStream(compressed);
        GZIPInputStream gzin = new GZIPInputStream(bytein);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[64];
        int res;
        while ((res = gzin.read(buf)) != -1)
            out.write(buf, 0, res);
        gzin.close();
        bytein.close();
        // decode as a whole so multi-byte characters split across reads stay intact
        return out.toString("UTF8");
    }
}
