package com.GalreNia;

import android.os.AsyncTask;

/**
 * A background lookup of a track's details. Its result reaches the listener on the main thread;
 * a cancelled lookup reports nothing.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
