/*
 * Holds a URL and an ordered header list whose names are compared without regard to case; the raw
 * HTTP client writes the headers in list order.
 */
package app.download;

import java.util.ArrayList;
import java.util.List;

public class HttpRequest {
    public String url;
    public final List<Header> headers = new ArrayList<HttpRequest.Header>(16);

    public String getHeader(String key) {
        for (int i = 0; i < headers.size(); i++) {
            HttpRequest.Header header = headers.get(i);
            if (header.name.equalsIgnoreCase(key)) {
                return header.value;
            }
        }
        return null;
    }

    /**
     * Replaces the first matching name in place, keeping its position, or else appends. getHeader
     * likewise returns the first match, or null.
     */
    public void setHeader(String key, String value) {
        HttpRequest.Header header = new HttpRequest.Header(key, value);
        for (int i = 0; i < headers.size(); i++) {
            if (headers.get(i).name.equalsIgnoreCase(header.name)) {
                headers.set(i, header);
                return;
            }
        }
        headers.add(header);
    }
    public static class Header {
        public String name;
        public String value;

        public Header(String key, String value) {
            this.name = key;
            this.value = value;
        }
    }
}
