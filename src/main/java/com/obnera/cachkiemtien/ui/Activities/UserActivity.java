/*
 * Adds a UserFragment whose arguments are the launching intent's extras.
 */
package com.obnera.cachkiemtien.ui.Activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.obnera.cachkiemtien.follow.UserFragment;

/**
 * Shows the profile feed of the user whose id it is opened with (extra "user").
 */
public class UserActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the fragment manager restores the fragment with its arguments, so
        // adding it again would stack a second copy.
        if (savedInstanceState == null) {
            UserFragment fragment = new UserFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, fragment).commit();
        }
    }
}
