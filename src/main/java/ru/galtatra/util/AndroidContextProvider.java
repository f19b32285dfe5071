package ru.galtatra.util;

import android.content.Context;

/**
 * Holds the application context for code that has no access to an activity.
 */
public class AndroidContextProvider {
    private static final AndroidContextProvider instance = new AndroidContextProvider();
    private Context context;

    public static AndroidContextProvider getInstance() {
        return instance;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
