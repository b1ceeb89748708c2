// Stand-in for play-services-base's Api (Google sign-in stand-in): an API added to a GoogleApiClient.
package com.google.android.gms.common.api;

public final class Api<O> {
}
