/*
 * A client casts the IBinder it receives on connection to LocalBinder<T> and calls getService to
 * reach the service object directly.
 */
package com.zenleren.classic_country_music_app;

import android.os.Binder;

/**
 * Binder returned by a local service's onBind; it hands the service itself to the bound client.
 */
public class LocalBinder<T> extends Binder {
    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
