/*
 * Finds the follow tab declared in its layout, marks it visible so it loads, and after a login
 * round trip asks it to re-read the stored login state.
 */
package com.obnera.cachkiemtien.ui.Activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.obnera.cachkiemtien.R;
import com.obnera.cachkiemtien.follow.FollowFragment;

/**
 * The launcher. Hosts the follow tab and has it re-read the login state on the way back from
 * LoginActivity.
 */
public class MainActivity extends FragmentActivity {

    private FollowFragment followFragment;
    /**
     * One-shot: set by prepareForLogin and cleared in onResume before the refresh, so later
     * resumes do not repeat it.
     */
    private boolean loginPending = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The layout's fragment exists once setContentView returns; the cast needs it to be a
        // FollowFragment.
        followFragment = (FollowFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragment_follow);
        // The layout has created the tab's view by now; the tab loads its data once it is visible.
        followFragment.setUserVisibleHint(true);
    }

    /**
     * Called before LoginActivity opens.
     */
    public void prepareForLogin() {
        loginPending = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (loginPending) {
            loginPending = false;
            followFragment.refreshLoginState();
        }
    }
}
