/*
 * Checks the login round trip through MainActivity and LoginActivity, which share state only
 * through the app's preferences.
 */
package com.obnera.cachkiemtien.ui.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.obnera.cachkiemtien.ApiTestCase;
import com.obnera.cachkiemtien.R;
import com.obnera.cachkiemtien.prefs.PreferenceStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class MainActivityTest extends ApiTestCase {

    private LoginActivity login(String userId) {
        // Built on its own rather than from the started intent; what it stores is all that
        // MainActivity needs.
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) login.findViewById(R.id.edit_text_user_id)).setText(userId);
        login.findViewById(R.id.button_login).performClick();
        return login;
    }

    @Test
    public void startLoggedOutShowsLoginPromptAndHidesFeed() {
        // There is no logIn here, so LOGGED reads as empty and the prompt is shown instead of the
        // feed.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linear_layout_follow_fragment_me).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.relative_layout_follow_fragment).getVisibility());
    }

    @Test
    public void loginFromPromptLoadsFollowedFeed() throws Exception {
        pageSizes = new int[] {2};
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = main.get();
        activity.findViewById(R.id.button_login_nav_follow_fragment).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        // Finishing shows that the id was accepted and stored.
        assertTrue(login("7").isFinishing());
        // Replays the return from LoginActivity, so onResume runs after the id was stored.
        main.pause().resume();
        assertEquals(View.GONE, activity.findViewById(R.id.linear_layout_follow_fragment_me).getVisibility());
        RecyclerView list = activity.findViewById(R.id.recycle_view_follow_fragment);
        // 3 = the header plus two posts.
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        // The feed is requested for the id that was typed in, 7.
        assertEquals("/feed/followed?page=0&language=&user=7", lastRequest());
    }

    @Test
    public void emptyUserIdStoresNothing() {
        // Not finishing means the empty id was rejected; get returns "" for a missing key.
        assertFalse(login("").isFinishing());
        PreferenceStore store = new PreferenceStore(RuntimeEnvironment.getApplication());
        assertEquals("", store.get("LOGGED"));
    }
}
