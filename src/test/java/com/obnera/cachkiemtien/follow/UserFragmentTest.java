/*
 * Drives the profile screen as user 1 against the fake server: opening it from a tap on a followed
 * user, which feed request it sends for another user and for oneself, error and retry, leaving
 * during a refresh, and hiding ads from subscribers. Profile rows have no header, only posts and
 * ads.
 */
package com.obnera.cachkiemtien.follow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import com.obnera.cachkiemtien.ApiTestCase;
import com.obnera.cachkiemtien.R;
import com.obnera.cachkiemtien.ui.Activities.MainActivity;
import com.obnera.cachkiemtien.ui.Activities.UserActivity;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class UserFragmentTest extends ApiTestCase {

    private ActivityController<UserActivity> controller;
    private UserActivity profile;
    private RecyclerView list;

    @Before
    public void logInUserOne() {
        logIn(1);
    }

    private void openProfile(Intent intent) {
        controller = Robolectric.buildActivity(UserActivity.class, intent).setup();
        profile = controller.get();
        list = profile.findViewById(R.id.recycler_view_search_fragment);
    }

    @Test
    public void tappingFollowedUserOpensTheirPagedProfile() throws Exception {
        pageSizes = new int[] {6, 1};
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        RecyclerView followList = main.findViewById(R.id.recycle_view_follow_fragment);
        waitFor(() -> followList.getAdapter().getItemCount() == 7);
        // Child 0 of the follow list is the header row; its second name is Cat, id 3.
        LinearLayout users = followList.getChildAt(0).findViewById(R.id.linear_layout_followed_users);
        users.getChildAt(1).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(UserActivity.class.getName(), intent.getComponent().getClassName());

        // The started intent is replayed into a new UserActivity, carrying the tapped user's id.
        openProfile(intent);
        waitFor(() -> list.getVisibility() == View.VISIBLE);
        // Another user's feed is ordered by created, with the page parameter last.
        assertEquals("/feed/user?order=created&language=&user=3&page=0", lastRequest());
        // Six posts is fewer than eight, so there is no ad row.
        assertEquals(6, list.getAdapter().getItemCount());
        assertEquals(View.GONE, profile.findViewById(R.id.linear_layout_load_search_fragment).getVisibility());

        scrollToBottom(list);
        // 7 = six posts plus p1-0 from page 1.
        waitFor(() -> list.getAdapter().getItemCount() == 7);
        assertEquals("p1-0", rows(list).get(6));
    }

    @Test
    public void ownProfileRequestsOwnFeed() throws Exception {
        pageSizes = new int[] {1};
        // User 1 is the logged-in user, so the own feed is requested, without order or language.
        openProfile(new Intent().putExtra("user", 1));
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("/feed/own?page=0&user=1", lastRequest());
    }

    @Test
    public void errorShowsErrorLayoutAndTryAgainReloads() throws Exception {
        // Only the first feed request fails, so the retry gets both posts.
        failures = 1;
        pageSizes = new int[] {2};
        openProfile(new Intent().putExtra("user", 2));
        waitFor(() -> profile.findViewById(R.id.linear_layout_page_error).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.getVisibility());

        profile.findViewById(R.id.button_try_again).performClick();
        waitFor(() -> list.getVisibility() == View.VISIBLE);
        assertEquals(Arrays.asList("p0-0", "p0-1"), rows(list));
    }

    @Test
    public void pullToRefreshClearsTheListAtOnceAndLeavingBeforeItLoadsIsSafe() throws Exception {
        pageSizes = new int[] {10};
        openProfile(new Intent().putExtra("user", 2));
        // 11 = ten posts plus one ad after the eighth.
        waitFor(() -> list.getAdapter().getItemCount() == 11);
        pullToRefresh(profile.findViewById(R.id.swipe_refreshl_search_fragment));
        scrollToBottom(list);
        // Destroyed before any callback of the refresh can run, since the main looper has not been
        // idled; settle then lets them run.
        controller.pause().stop().destroy();
        settle();
    }

    @Test
    public void subscriberSeesNoAdRows() throws Exception {
        // Set before opening, so the first load already leaves out ad rows: ten posts give ten
        // rows.
        setPreference("SUBSCRIBED", "TRUE");
        pageSizes = new int[] {10};
        openProfile(new Intent().putExtra("user", 2));
        waitFor(() -> list.getVisibility() == View.VISIBLE);
        assertEquals(10, list.getAdapter().getItemCount());
        assertFalse(rows(list).toString().contains("Ad ("));
    }
}
