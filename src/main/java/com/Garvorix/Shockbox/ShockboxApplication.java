/*
 * Application object that creates the database helper, loads helmet and sport-threshold data on a
 * background thread, and exposes itself through the static getContext.
 */
package com.Garvorix.Shockbox;

import android.app.Application;
import android.content.Context;

public class ShockboxApplication extends Application
{
    private static ShockboxApplication instance;

    private Helmets helmets;
    private SportHelmetThresholds thresholds;

    private DatabaseHelper db;

    @Override
    public void onCreate()
    {
        super.onCreate();
        db = new DatabaseHelper(this);
        // Attempt to retrieve helmet data off-main-thread
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                helmets = Helmets.initInstance(getApplicationContext());
                thresholds = SportHelmetThresholds.initInstance(getApplicationContext());
            }
        }).start();

        // getContext returns null until this line runs. The helmets and thresholds fields may
        // still be null after onCreate returns.
        instance = this;
    }

    public static Context getContext()
    {
        return instance;
    }
}
