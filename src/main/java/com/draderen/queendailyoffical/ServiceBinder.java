package com.draderen.queendailyoffical;

import android.os.Binder;

/**
 * Hands a bound client the service instance itself.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(final T service) {
        this.service = service;
    }

    /**
     * The client gets a direct reference, so this works only within the service's own process.
     */
    public T getService() {
        return service;
    }
}
