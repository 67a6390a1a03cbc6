/*
 * Shows a splash screen with a zoom-in animation on two views, starts a Firebase Remote Config
 * fetch, then hands navigation to the SDK router. The fetch is asynchronous, so navigation is
 * requested in onCreate before any fetch result arrives. However the fetch ends, two boolean flags
 * are copied from the config into shared preferences.
 */
package com.jalrirex.gcam;

import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.zendavia.jedy_core_sdk.ZendaViaSDK;
import com.jalrirex.gcam.helper.SharedPreferencesManager;

import np.NPFog;

public class SplashActivity extends AppCompatActivity {
    private FirebaseRemoteConfig remoteConfig = null;

    private SharedPreferencesManager sharedPreferencesManager;

    private void navigateAfterSplash() {
        ZendaViaSDK.setupRouter(this);
    }

    private void remoteConfigInit(FirebaseRemoteConfig firebaseRemoteConfig) {
        // Fetches are throttled to one per 4200 seconds (70 minutes); inside that window
        // fetchAndActivate serves cached values.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(4200L)
                .build();

        firebaseRemoteConfig.setConfigSettingsAsync(configSettings);

        // Defaults give getBoolean a value for each key when nothing fetched has been activated.
        firebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
        // All three outcomes run the same code, so preferences are written even when the fetch
        // fails or is cancelled.
        firebaseRemoteConfig.fetchAndActivate()
                .addOnCanceledListener(() -> {
                    this.remoteConfig = firebaseRemoteConfig;
                    remoteSetting(firebaseRemoteConfig);
                })
                .addOnSuccessListener(aBoolean -> {
                    this.remoteConfig = firebaseRemoteConfig;
                    remoteSetting(firebaseRemoteConfig);

                })
                .addOnFailureListener(e -> {
                    this.remoteConfig = firebaseRemoteConfig;
                    remoteSetting(firebaseRemoteConfig);
                });
    }


    private void remoteSetting(FirebaseRemoteConfig firebaseRemoteConfig) {
        // Preference keys match the Remote Config keys one to one.
        sharedPreferencesManager.push("showRateMeDialog", firebaseRemoteConfig.getBoolean("showRateMeDialog"));
        sharedPreferencesManager.push("adsIsActive", firebaseRemoteConfig.getBoolean("adsIsActive"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(NPFog.d(2068057283));
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.zoom_in);
        findViewById(NPFog.d(2067992495)).startAnimation(animation);
        findViewById(NPFog.d(2067992342)).startAnimation(animation);
        // Must exist before remoteConfigInit, because its listeners write through this manager.
        sharedPreferencesManager = new SharedPreferencesManager(this);
        remoteConfig = FirebaseRemoteConfig.getInstance();
        remoteConfigInit(remoteConfig);
        // Runs without waiting for the fetch; the listeners update preferences later, whenever the
        // task finishes.
        navigateAfterSplash();
    }

}
