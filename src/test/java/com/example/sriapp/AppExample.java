package com.example.sriapp;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app in its host, Robolectric: mvn -q test -Dtest=AppExample */
@RunWith(RobolectricTestRunner.class)
public class AppExample {
    @Test
    public void start() {
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit().putString("server_url", "http://127.0.0.1:8080/").commit();
        var web = shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get().webView);
        System.out.println("loaded: " + web.getLastLoadedUrl());
        for (String name : new String[]{"DeviceInfo", "NativeScanner", "Android"}) {
            System.out.println(name + ": " + web.getJavascriptInterface(name));
        }
    }
}
