// Stand-in for the Facebook SDK (com.facebook.android:facebook-core): the Graph API's /me request,
// answered from the account the login returned (no Graph server here). Like Graph, it gives the
// asked-for "fields" (default id,name), and the email only with the "email" permission.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public Bundle getParameters() {
        return parameters;
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /** Answers on the main thread. */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (accessToken == null) {
                callback.onCompleted(null, new GraphResponse(
                        new FacebookRequestError("An active access token must be used")));
                return;
            }
            JSONObject me = new JSONObject();
            String fields = parameters.getString("fields", "id,name");
            try {
                for (String field : fields.split(",")) {
                    field = field.trim();
                    if (field.equals("id")) me.put("id", accessToken.userId);
                    else if (field.equals("name")) me.putOpt("name", accessToken.name);
                    else if (field.equals("email") && accessToken.permissions.contains("email")) {
                        me.putOpt("email", accessToken.email);
                    }
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            callback.onCompleted(me, new GraphResponse(null));
        });
    }
}
