/*
 * Talks to the sign-on provider over Volley. One app-wide instance builds every request against
 * the environment URL, and every reply passes through reply or fail into the caller's Handler.
 * Each message's data Bundle carries "success" plus the fields of that call. Tokens from the token
 * endpoint are stored in the shared preferences, and the stored access token is the bearer for the
 * custom-token request; logout removes both tokens. fetchAuthToken needs the user id that
 * fetchProfile reads, so the calls run as requestTokens, then fetchProfile, then fetchAuthToken.
 */
package llc.planeenglish.planeenglish.Data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import llc.planeenglish.planeenglish.R;

import org.json.JSONObject;

/**
 * OAuth client of the sign-on provider: exchanges the sign-in code for tokens, reads the user's
 * profile id, asks for a Firebase custom token for that id, and logs out. Tokens are kept in the
 * app's preferences. The provider's base URL is the environment chosen in the debug screen
 * (PREF_MOTAR_ENVIRONMENT_KEY), the production one by default. Each reply reaches the caller's
 * Handler as a Bundle with "success", and "error", "userId" or "token".
 */
public class TokenManager {
    /**
     * Created lazily under the class lock in getInstance, then kept for the life of the process.
     */
    private static TokenManager instance;

    private final Context context;
    private final RequestQueue requestQueue;
    private final SharedPreferences preferences;

    private TokenManager(Context context) {
        // The application context is stored so that the long-lived instance does not keep the
        // first caller's activity alive.
        this.context = context.getApplicationContext();
        this.requestQueue = Volley.newRequestQueue(this.context);
        this.preferences = this.context.getSharedPreferences(context.getString(R.string.PE_PREFERENCES), Context.MODE_PRIVATE);
    }

    public static synchronized TokenManager getInstance(Context context) {
        if (instance == null) instance = new TokenManager(context);
        return instance;
    }

    public String getEnvironmentUrl() {
        // A URL chosen in the debug screen wins; otherwise the production URL resource is used.
        return preferences.getString(context.getString(R.string.PREF_MOTAR_ENVIRONMENT_KEY), context.getString(R.string.PREF_MOTAR_PROD_URL));
    }

    public String getAccessToken() {
        return preferences.getString("motar_access_token", null);
    }

    public String getRefreshToken() {
        return preferences.getString("motar_refresh_token", null);
    }

    /** Exchanges a sign-in code, or with refresh set a refresh token, for new tokens. */
    public void requestTokens(String code, String refreshToken, boolean refresh, Handler handler) {
        Map<String, String> params = new HashMap<>();
        params.put("client_id", context.getString(R.string.PREF_MOTAR_CLIENT_ID));
        if (refresh) {
            params.put("grant_type", "refresh_token");
            // When no explicit token is passed, the stored refresh token is sent.
            params.put("refresh_token", refreshToken != null ? refreshToken : String.valueOf(getRefreshToken()));
        } else {
            params.put("grant_type", "authorization_code");
            params.put("code", code);
            params.put("redirect_uri", context.getString(R.string.PREF_MOTAR_REDIRECT_URI));
        }
        post("token", params, null, handler, json -> {
            // If the reply has no new refresh token, optString falls back to the stored one, so it
            // is kept. A missing access_token makes getString throw; reply turns that into a
            // failure, and nothing is saved.
            preferences.edit().putString("motar_access_token", json.getString("access_token"))
                    .putString("motar_refresh_token", json.optString("refresh_token", getRefreshToken())).apply();
            // The caller only needs the outcome here, and reply adds the success flag to this
            // empty bundle.
            return new Bundle();
        });
    }

    public void fetchProfile(String accessToken, Handler handler) {
        Request<String> request = new StringRequest(Request.Method.GET, getEnvironmentUrl() + "/profile",
                response -> reply(handler, response, json -> {
                    Bundle bundle = new Bundle();
                    bundle.putString("userId", json.getString("userId"));
                    return bundle;
                }), error -> fail(handler, error.getMessage())) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + accessToken);
                return headers;
            }
        };
        // First timeout is 30 s with one retry. Volley grows the timeout by timeout × multiplier
        // on a retry, so with a multiplier of 1 the retry waits 60 s.
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1f));
        requestQueue.add(request);
    }

    /** Asks for a Firebase custom token for the provider's user id. */
    public void fetchAuthToken(String userId, UUID vendorId, Handler handler) {
        Map<String, String> params = new HashMap<>();
        params.put("userId", userId);
        params.put("vendorId", vendorId.toString());
        // The stored access token is the bearer, so requestTokens must have succeeded first. If no
        // token is stored, the request goes out without an Authorization header.
        post("custom-token", params, getAccessToken(), handler, json -> {
            Bundle bundle = new Bundle();
            bundle.putString("token", json.getString("token"));
            return bundle;
        });
    }

    public void logout(String refreshToken, Handler handler) {
        Map<String, String> params = new HashMap<>();
        params.put("client_id", context.getString(R.string.PREF_MOTAR_CLIENT_ID));
        params.put("refresh_token", String.valueOf(refreshToken));
        // Local tokens are removed before the request is sent, so the app is signed out locally
        // even if the provider call fails.
        preferences.edit().remove("motar_access_token").remove("motar_refresh_token").apply();
        post("logout", params, null, handler, json -> new Bundle());
    }

    private interface Reader {
        Bundle read(JSONObject json) throws Exception;
    }

    /**
     * Shared by the POST calls. Volley sends the params form-encoded through getParams, and the
     * bearer header is added only when a token is given.
     */
    private void post(String path, Map<String, String> params, String accessToken, Handler handler, Reader reader) {
        Request<String> request = new StringRequest(Request.Method.POST, getEnvironmentUrl() + "/" + path,
                response -> reply(handler, response, reader), error -> fail(handler, error.getMessage())) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                if (accessToken != null) headers.put("Authorization", "Bearer " + accessToken);
                return headers;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1f));
        requestQueue.add(request);
    }

    /**
     * A parse error, a missing field or any exception in the reader becomes a failure carrying the
     * exception's text. Each reply therefore produces exactly one message.
     */
    private void reply(Handler handler, String response, Reader reader) {
        try {
            Bundle bundle = reader.read(new JSONObject(response));
            bundle.putBoolean("success", true);
            send(handler, bundle);
        } catch (Exception e) {
            fail(handler, e.getMessage());
        }
    }

    private void fail(Handler handler, String error) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("success", false);
        bundle.putString("error", error);
        send(handler, bundle);
    }

    private void send(Handler handler, Bundle bundle) {
        // With a null handler the caller hears nothing back, but side effects such as saved tokens
        // still happen.
        if (handler == null) return;
        Message message = handler.obtainMessage();
        message.setData(bundle);
        handler.sendMessage(message);
    }
}
