package com.briralin.presley.songsapp;

import android.os.AsyncTask;

/**
 * A track-info lookup running in the background; the screens keep the running one so they can
 * cancel it. A cancelled task delivers nothing.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
