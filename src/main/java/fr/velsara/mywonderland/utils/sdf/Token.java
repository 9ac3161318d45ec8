/*
 * Holds the access_token string of the token answer; construction throws JSONException when the
 * JSON lacks that field.
 */
package fr.velsara.mywonderland.utils.sdf;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Access token read from the JSON answer of the OAuth token endpoint.
 */
public class Token {
    private String accessToken;

    public Token(String json) throws JSONException {
        accessToken = new JSONObject(json).getString("access_token");
    }

    public String getAccessToken() {
        return accessToken;
    }
}
