/*
 * Parses a JSON string holding key1, key2 and a salt in Base64, decoded without line wrapping.
 * Invalid JSON or a missing key is swallowed, which leaves that field and every later one null.
 */
package app.download.model;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

public class EncryptionKeys
{
    public String firstKey;
    public byte[] salt;
    public String secondKey;

    public EncryptionKeys(String json)
    {
        try
        {
            JSONObject object = new JSONObject(json);
            this.firstKey = object.getString("key1");
            this.secondKey = object.getString("key2");
            this.salt = Base64.decode(object.getString("salt"), Base64.NO_WRAP);
        }
        catch (JSONException e)
        {
        }
    }
}
