package com.obmeren.lsdthunderclouds;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's ShadowActivity keeps managed dialogs in a map of its own: its removeDialog
 * leaves the dialog on screen and nothing is saved for a recreate. This shadow hands
 * showDialog / dismissDialog / removeDialog back to Activity's own code, as on a device.
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {
    @RealObject
    Activity real;

    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        return reflector(ActivityDialogs.class, real).showDialog(id, args);
    }

    @Implementation
    protected void showDialog(int id) {
        reflector(ActivityDialogs.class, real).showDialog(id);
    }

    @Implementation
    protected void dismissDialog(int id) {
        reflector(ActivityDialogs.class, real).dismissDialog(id);
    }

    @Implementation
    protected void removeDialog(int id) {
        reflector(ActivityDialogs.class, real).removeDialog(id);
    }

    @ForType(value = Activity.class, direct = true)
    interface ActivityDialogs {
        boolean showDialog(int id, Bundle args);

        void showDialog(int id);

        void dismissDialog(int id);

        void removeDialog(int id);
    }
}
