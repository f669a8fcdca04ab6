package com.gallelor.acv;

import android.os.AsyncTask;

/**
 * The base of the track-info tasks, which the screens hold and cancel as one type.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
