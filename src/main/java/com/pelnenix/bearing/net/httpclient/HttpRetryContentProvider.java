/*
 * Content provider built on the event-based base class that keeps HTTP retry records in the
 * http_retry table keyed by the oid column, with getUri building paths under its own authority.
 */
package com.pelnenix.bearing.net.httpclient;

import android.net.Uri;

import com.pelnenix.bearing.client.eventguide.model.EventBasedContentProvider;

public final class HttpRetryContentProvider extends EventBasedContentProvider {

    public static Uri.Builder getUri(String path) {
        return getUri("com.pelnenix.appqNnyojTsRB.httpretry.provider", path, "httpRetry");
    }
    
    @Override
    public String getTableName() {
        return "http_retry";
    }

    @Override
    public String getOidColumn() {
        return "oid";
    }
}
