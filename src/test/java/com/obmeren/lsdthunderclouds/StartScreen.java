package com.obmeren.lsdthunderclouds;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command: mvn -q test -Dtest=StartScreen -Dscreen=Audio414477 starts that screen
 * (Audio414464 by default) and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {

    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "Audio414464");
        Class<? extends Activity> cls = Class.forName(AppHost.P + screen).asSubclass(Activity.class);
        Activity activity = new AppHost().launch(cls, null).get();
        System.out.println(AppHost.describe(activity));
    }
}
