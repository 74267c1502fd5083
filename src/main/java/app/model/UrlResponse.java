/*
 * Response wrapper that exposes only its URL list, through getUrls.
 */
package app.model;

import java.util.List;

public class UrlResponse {

    private Object msg;
    private Integer code;
    private List<String> urls;

    public List<String> getUrls() {
        return urls;
    }

}
