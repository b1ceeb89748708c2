// Stand-in for the Facebook SDK (com.facebook.android:facebook-core): a Graph request's answer.
package com.facebook;

public class GraphResponse {
    private final FacebookRequestError error;

    GraphResponse(FacebookRequestError error) {
        this.error = error;
    }

    public FacebookRequestError getError() {
        return error;
    }
}
