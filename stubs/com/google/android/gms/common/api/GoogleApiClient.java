// Stand-in for Play services' GoogleApiClient: holds its APIs; connecting does nothing, as there are no Play services here.
package com.google.android.gms.common.api;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Client of Play services APIs. Without Play services it never connects.
 */
public class GoogleApiClient {

    private final Map<Api<?>, Api.ApiOptions> mApis;

    private GoogleApiClient(Map<Api<?>, Api.ApiOptions> apis) {
        mApis = apis;
    }

    /** Does nothing: there is no Play services process to connect to. */
    public void connect() {
    }

    /**
     * Builds a client for the added APIs.
     */
    public static final class Builder {

        private final Map<Api<?>, Api.ApiOptions> mApis = new LinkedHashMap<>();

        public Builder(Context context) {
        }

        public <O extends Api.ApiOptions.HasOptions> Builder addApi(Api<O> api, O options) {
            mApis.put(api, options);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(new LinkedHashMap<>(mApis));
        }
    }
}
