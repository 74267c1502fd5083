/*
 * Parses the token endpoint's JSON for ThumbUploader. A url ends the job without uploading, while
 * a token starts an upload. Absent keys leave the strings null and expireTime and errorCode at 0,
 * and rawJson keeps the whole text for logging.
 */
package app.thumb.upload;

import org.json.JSONObject;

public class TokenResponse {
    public long expireTime;
    public String url;
    public String token;
    public String imageUrl;
    public String rawJson;
    public int status = -1;
    public int errorCode = 0;

    public TokenResponse(JSONObject obj) {
        if (obj.has("errorCode")) {
            errorCode = obj.optInt("errorCode");
        }
        rawJson = obj.toString();
        url = obj.optString("url", null);
        expireTime = obj.optLong("ep@");
        imageUrl = obj.optString("imgu", null);
        token = obj.optString("token", null);
    }

    @Override
    public String toString() {
        return rawJson;
    }
}
