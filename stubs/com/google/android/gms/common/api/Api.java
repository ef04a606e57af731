// Stand-in for Google Play services' Api: the key of an API added to a GoogleApiClient, typed by
// its options. The public constructor with a name is the stand-in's own (the library's takes
// internal client-builder types).
package com.google.android.gms.common.api;

public final class Api<O> {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
