// Stand-in for Firebase Instance ID (com.google.firebase:firebase-iid): this device's token.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
