/*
 * getAccessToken returns at once, and a new thread posts the password-grant form to /oauth/token.
 * Exactly one of the listener's methods then runs, on that thread. A 200 answer is parsed into a
 * Token; any other code, a network failure or JSON without access_token goes to onOAuthError.
 * Callbacks that touch views must move back to the main thread themselves.
 */
package fr.velsara.mywonderland.utils;

import android.content.Context;

import fr.velsara.mywonderland.R;
import fr.velsara.mywonderland.utils.sdf.Token;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import org.json.JSONException;

/**
 * Asks the server for an access token with the user's login (or e-mail) and password. The context
 * must also be the OAuthListener; it is called from a background thread.
 */
public class OAuthConnector {

    public interface OAuthListener {
        void onOAuthSuccess(Token token);
        /**
         * httpCode is the server's answer code, 0 when no answer could be had or read.
         */
        void onOAuthError(int httpCode);
    }

    private Context context;
    private OAuthListener listener;

    public OAuthConnector(Context context) {
        this.context = context;
        // Throws ClassCastException here if the context does not implement OAuthListener.
        this.listener = (OAuthListener) context;
    }

    public void getAccessToken(final String login, final String pass) {
        final String url = context.getString(R.string.server_base_url) + "/oauth/token";
        new Thread(new Runnable() {
            @Override
            public void run() {
                int code = 0;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    OutputStream out = connection.getOutputStream();
                    // Form body of the OAuth password grant; both values are URL-encoded, so an @
                    // in an e-mail becomes %40.
                    out.write(("grant_type=password&username=" + URLEncoder.encode(login, "UTF-8")
                            + "&password=" + URLEncoder.encode(pass, "UTF-8")).getBytes("UTF-8"));
                    out.close();
                    code = connection.getResponseCode();
                    if (code == HttpURLConnection.HTTP_OK) {
                        // The \A delimiter makes next return the whole stream as one token.
                        Token token = new Token(new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next());
                        listener.onOAuthSuccess(token);
                        // Returning skips the error call below.
                        return;
                    }
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                    // Reset to 0 even when a code was read, as for a 200 whose body is not valid
                    // token JSON.
                    code = 0;
                }
                // Reached with a non-200 code as it came, or with 0 after an exception.
                listener.onOAuthError(code);
            }
        }).start();
    }
}
