package raldavex.utils;

import android.app.Application;
import android.content.Context;

/**
 * The application; hands its context to code that has none of its own.
 */
public class App extends Application
{
    private static Context sContext;

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Null until onCreate runs; the application context keeps no activity alive.
        sContext = getApplicationContext();
    }

    public static Context getContext()
    {
        return sContext;
    }
}
