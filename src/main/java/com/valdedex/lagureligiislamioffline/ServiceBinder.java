package com.valdedex.lagureligiislamioffline;

import android.os.Binder;

/**
 * The binder a local service returns from onBind. It hands the service itself to the bound client.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(final T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
