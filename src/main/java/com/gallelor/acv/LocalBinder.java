package com.gallelor.acv;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * What a local service returns from onBind; clients read the service from serviceRef.
 */
public class LocalBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
