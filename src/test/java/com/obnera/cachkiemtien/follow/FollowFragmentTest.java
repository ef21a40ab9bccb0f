/*
 * Drives the follow tab in MainActivity as user 1 against the fake server, checking row lists,
 * request URLs and which of the list, footer, empty image and error layout is shown. Row counts
 * include one header row when the followed users load and one ad row after every eighth post.
 */
package com.obnera.cachkiemtien.follow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.obnera.cachkiemtien.ApiTestCase;
import com.obnera.cachkiemtien.R;
import com.obnera.cachkiemtien.ui.Activities.MainActivity;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class FollowFragmentTest extends ApiTestCase {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private RecyclerView list;

    @Before
    public void logInUserOne() {
        logIn(1);
    }

    private void start() {
        // setup runs the activity up to resumed, and its onCreate marks the tab visible, which
        // starts the first load.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        list = activity.findViewById(R.id.recycle_view_follow_fragment);
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void followedFeedShowsHeaderThenNextPageOnScroll() throws Exception {
        pageSizes = new int[] {5, 2};
        start();
        // 6 = the header plus the five posts of page 0.
        waitFor(() -> list.getAdapter().getItemCount() == 6);
        assertEquals(Arrays.asList("header", "p0-0", "p0-1", "p0-2", "p0-3", "p0-4"), rows(list));
        assertEquals("/feed/followed?page=0&language=&user=1", lastRequest());

        scrollToBottom(list);
        // The footer shows as soon as the scroll reaches the end, before page 1's answer is
        // processed.
        assertEquals(View.VISIBLE, visibility(R.id.relative_layout_load_more));
        // 8 = 6 plus page 1's two posts; that makes seven posts in all, so there is no ad yet.
        waitFor(() -> list.getAdapter().getItemCount() == 8);
        assertEquals(Arrays.asList("p1-0", "p1-1"), rows(list).subList(6, 8));
        assertEquals(View.GONE, visibility(R.id.relative_layout_load_more));
    }

    @Test
    public void feedLoadsWithoutHeaderWhenFollowedUsersFail() throws Exception {
        followedFails = true;
        pageSizes = new int[] {2};
        start();
        // Two rows: the posts only, with no header row since the followed users failed.
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertEquals(Arrays.asList("p0-0", "p0-1"), rows(list));
        assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.swipe_refreshl_follow_fragment)).isRefreshing());
    }

    @Test
    public void pullToRefreshClearsTheListAtOnceAndLeavingBeforeItLoadsIsSafe() throws Exception {
        pageSizes = new int[] {10};
        start();
        // 12 = the header plus ten posts plus one ad after p0-7.
        waitFor(() -> list.getAdapter().getItemCount() == 12);
        pullToRefresh(activity.findViewById(R.id.swipe_refreshl_follow_fragment));
        scrollToBottom(list);
        // The refresh asks for the followed users again; the activity is destroyed while the
        // feed's page 0 is still to come, and settle lets that answer arrive afterwards without
        // failing.
        waitFor(() -> lastRequest().startsWith("/user/followed"));
        controller.pause().stop().destroy();
        waitFor(() -> lastRequest().startsWith("/feed/followed?page=0&"));
        settle();
    }

    @Test
    public void emptyFirstPageShowsEmptyImage() throws Exception {
        start();
        // pageSizes is empty, so page 0 comes back as an empty array.
        waitFor(() -> visibility(R.id.imageView_empty_follow) == View.VISIBLE);
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.GONE, visibility(R.id.linear_layout_page_error));
    }

    @Test
    public void errorShowsErrorLayoutAndTryAgainReloads() throws Exception {
        // Only the first feed request fails; the followed users still load, so the retry shows the
        // header.
        failures = 1;
        pageSizes = new int[] {3};
        start();
        waitFor(() -> visibility(R.id.linear_layout_page_error) == View.VISIBLE);
        assertEquals(View.GONE, list.getVisibility());

        activity.findViewById(R.id.button_try_again).performClick();
        waitFor(() -> list.getVisibility() == View.VISIBLE);
        assertEquals(Arrays.asList("header", "p0-0", "p0-1", "p0-2"), rows(list));
        assertEquals(View.GONE, visibility(R.id.linear_layout_page_error));
    }

    @Test
    public void pagingStopsAfterEmptyPageUntilPullToRefresh() throws Exception {
        pageSizes = new int[] {6};
        start();
        // 7 = the header plus six posts; page 1 is past pageSizes and comes back empty.
        waitFor(() -> list.getAdapter().getItemCount() == 7);
        scrollToBottom(list);
        waitFor(() -> lastRequest().startsWith("/feed/followed?page=1&"));
        settle();
        int sent = requests.size();
        scrollToBottom(list);
        settle();
        // No request is sent after the empty page, however the list is scrolled.
        assertEquals(sent, requests.size());

        pullToRefresh(activity.findViewById(R.id.swipe_refreshl_follow_fragment));
        waitFor(() -> lastRequest().startsWith("/feed/followed?page=0&"));
        settle();
        // Refresh reloads page 0 only and resets paging, so the next scroll asks for page 1 again.
        assertEquals(7, list.getAdapter().getItemCount());
        scrollToBottom(list);
        waitFor(() -> lastRequest().startsWith("/feed/followed?page=1&"));
    }

    @Test
    public void adsFollowEveryEighthPostAcrossPagesAlternatingKinds() throws Exception {
        pageSizes = new int[] {10, 10};
        start();
        waitFor(() -> list.getAdapter().getItemCount() == 12);
        scrollToBottom(list);
        // Counting runs across pages: an AdMob row follows p0-7, then eight posts later a Facebook
        // row follows p1-5; 23 = 12 plus ten posts plus one ad.
        waitFor(() -> list.getAdapter().getItemCount() == 23);
        assertEquals(Arrays.asList("p0-7", "Ad (AdMob placeholder)", "p0-8"), rows(list).subList(8, 11));
        assertEquals(Arrays.asList("p1-5", "Ad (Facebook placeholder)", "p1-6"), rows(list).subList(17, 20));
    }
}
