// Stand-in for Play services' Api: names an API a GoogleApiClient uses, with its options type.
package com.google.android.gms.common.api;

/**
 * An API that a {@link GoogleApiClient} can use.
 */
public final class Api<O extends Api.ApiOptions> {

    private final String mName;

    public Api(String name) {
        mName = name;
    }

    /**
     * Options of an API.
     */
    public interface ApiOptions {
        /**
         * Options that must be given.
         */
        interface HasOptions extends ApiOptions {
        }
    }
}
