package com.obmeren.lsdthunderclouds;

import android.app.Application;

/**
 * Gives the classes that run without a context (NetworkState) the application context.
 */
public class AudioApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        NetworkState.init(this);
    }
}
