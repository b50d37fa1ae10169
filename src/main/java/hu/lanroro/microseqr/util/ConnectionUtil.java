/*
 * Holds static helpers for HTTP calls and URL queries. readStringHttpClient runs a request and
 * returns the body as UTF-8 text, throwing on any status but 200. getUrlParams splits a query into
 * an ordered map of decoded pairs, and rebuildUrl writes such a map back after the URL's path as
 * an encoded query.
 */
package hu.lanroro.microseqr.util;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class ConnectionUtil {

    private static final String CHARSET = "UTF-8";

    /**
     * Sends the request and returns the body; any status but 200 throws.
     */
    public static String readStringHttpClient(HttpClient httpClient, HttpContext httpContext, HttpUriRequest request) throws IOException {
        HttpResponse response = httpClient.execute(request, httpContext);
        // The body is read before the status check, so the entity is consumed even when the status
        // then throws.
        String body = EntityUtils.toString(response.getEntity(), CHARSET);
        int status = response.getStatusLine().getStatusCode();
        if (status != HttpStatus.SC_OK) {
            throw new IOException("HTTP status " + status + " for " + request.getURI());
        }
        return body;
    }

    /**
     * The decoded parameters of the URL's query, in their order; a URL without a query gives an
     * empty map.
     */
    public static Map<String, String> getUrlParams(String url) {
        // LinkedHashMap keeps first-seen key order; a repeated key keeps its first position but
        // takes its last value.
        Map<String, String> params = new LinkedHashMap<String, String>();
        int start = url.indexOf('?');
        if (start < 0) {
            return params;
        }
        // Anything from '#' on is the fragment and is not part of the query.
        int end = url.indexOf('#', start);
        String query = end < 0 ? url.substring(start + 1) : url.substring(start + 1, end);
        try {
            for (String pair : query.split("&")) {
                // Empty pieces, as from "a=1&&b=2" or a trailing '&', are skipped.
                if (pair.length() == 0) {
                    continue;
                }
                int eq = pair.indexOf('=');
                // Only the first '=' splits a pair. For example, "a=1&b&c=x%20y" gives a="1", b=""
                // and c="x y", and "k=a=b" gives k="a=b"; URLDecoder also turns '+' into a space.
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(key, CHARSET), URLDecoder.decode(value, CHARSET));
            }
        } catch (IOException e) {
            // UTF-8 is always supported, so this only wraps the checked exception. A malformed '%'
            // escape raises IllegalArgumentException from URLDecoder, which is not caught here.
            throw new IllegalStateException(e);
        }
        return params;
    }

    /**
     * Replaces the URL's query with the given parameters, encoded.
     */
    public static String rebuildUrl(String url, Map<String, String> params) {
        int start = url.indexOf('?');
        // Everything before '?' is kept, and a URL without '?' is kept whole.
        StringBuilder sb = new StringBuilder(start < 0 ? url : url.substring(0, start));
        char separator = '?';
        try {
            for (Map.Entry<String, String> param : params.entrySet()) {
                // For example, {a="x y", b="&"} gives base?a=x+y&b=%26, since URLEncoder writes a
                // space as '+'. An empty map leaves the base with no '?'.
                sb.append(separator).append(URLEncoder.encode(param.getKey(), CHARSET))
                        .append('=').append(URLEncoder.encode(param.getValue(), CHARSET));
                separator = '&';
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }
}
