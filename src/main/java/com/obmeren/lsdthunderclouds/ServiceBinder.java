package com.obmeren.lsdthunderclouds;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client its service. The reference is weak, so it may be cleared.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        this.serviceRef = new WeakReference<T>(service);
    }
}
