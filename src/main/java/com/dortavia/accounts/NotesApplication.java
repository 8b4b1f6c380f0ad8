/*
 * Initializes OkHttp with this Application when the app process starts.
 */
package com.dortavia.accounts;

import android.app.Application;

import okhttp3.OkHttp;

public final class NotesApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        OkHttp.INSTANCE.initialize(this);
    }
}
