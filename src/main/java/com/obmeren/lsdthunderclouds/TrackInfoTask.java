package com.obmeren.lsdthunderclouds;

import android.os.AsyncTask;

/**
 * Common type of the background tasks that fetch the information shown in the track info
 * dialog. The screens keep the running task in one field so that they can cancel it.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
