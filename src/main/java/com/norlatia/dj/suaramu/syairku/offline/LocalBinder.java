package com.norlatia.dj.suaramu.syairku.offline;

import android.os.Binder;

/**
 * What a bound client of a local service gets: the service itself.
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
