/*
 * Application subclass that sets up process-wide services at startup: Realm, the billing
 * connection, and the analytics logger's Firebase instance and preferences. It then logs a
 * first-open event. It keeps a static reference to itself for getInstance and getAppContext.
 */
package io.dorrolor.stickery;

import android.app.Application;
import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;

import app.purchase.AnalyticsLogger;
import app.purchase.BillingManager;

import io.realm.Realm;

public class StickeryApp extends Application {
    private static StickeryApp instance;

    public Context appContext;


    /**
     * Valid only after onCreate has assigned instance, which happens at its very end.
     */
    public static Context getAppContext() {
        return getInstance().appContext;
    }

    public static synchronized StickeryApp getInstance() {
        return instance;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        appContext = getApplicationContext();
        // Must come before any Realm use by the activities.
        Realm.init(this);

        // In-App Purchases /////////
        BillingManager.Companion.getInstance().startBillingConnection(
                this);

        // Firebase Analytics /////////
        AnalyticsLogger.Companion.getInstance().analyticsInstance =
                FirebaseAnalytics.getInstance(this);

        // Analytics Shared Preferences
        AnalyticsLogger.Companion.getInstance().sharedPreferences =
                getSharedPreferences("analitycs", MODE_PRIVATE);
        AnalyticsLogger.Companion.getInstance().logFirstOpen();

        // Assigned last, after every service above is set up.
        instance = this;

    }

}
