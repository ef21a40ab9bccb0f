/*
 * Shows a signed-in user's follow feed as a paged RecyclerView list, with a header row for
 * followed users and native-ad placeholder rows mixed in, or a login prompt when nobody is signed
 * in. A load starts from setUserVisibleHint, pull-to-refresh, the retry button or
 * refreshLoginState; each clears the shared items and followedUsers lists, then loadFollowedUsers
 * fetches followed users and always chains into reloadFeed for the first page. Later pages come
 * from loadFeedPage when scrolling reaches the end, guarded by canLoadMore. pageNumber,
 * itemsSinceAd and alternateAdState carry across pages, so ad spacing continues between requests.
 */
package com.obnera.cachkiemtien.follow;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.obnera.cachkiemtien.R;
import com.obnera.cachkiemtien.adapter.FeedAdapter;
import com.obnera.cachkiemtien.prefs.PreferenceStore;
import com.obnera.cachkiemtien.api.ApiClient;
import com.obnera.cachkiemtien.api.ApiService;
import com.obnera.cachkiemtien.model.FeedItem;
import com.obnera.cachkiemtien.model.FollowedUser;
import com.obnera.cachkiemtien.ui.Activities.LoginActivity;
import com.obnera.cachkiemtien.ui.Activities.MainActivity;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.List;
import java.util.NavigableMap;
import java.util.TreeMap;

public class FollowFragment extends Fragment {

    /**
     * Thresholds rising by factors of a thousand, each keyed to a one-letter suffix; as a
     * NavigableMap backed by a TreeMap the keys stay sorted, so the entry at or below a value can
     * be looked up.
     */
    private static final NavigableMap<Long, String> UNIT_SUFFIXES;

    static {
        UNIT_SUFFIXES = new TreeMap<>();
        UNIT_SUFFIXES.put(1_000L, "k");
        UNIT_SUFFIXES.put(1_000_000L, "M");
        UNIT_SUFFIXES.put(1_000_000_000L, "G");
        UNIT_SUFFIXES.put(1_000_000_000_000L, "T");
        UNIT_SUFFIXES.put(1_000_000_000_000_000L, "P");
        UNIT_SUFFIXES.put(1_000_000_000_000_000_000L, "E");
    }

    private View rootView;
    /**
     * Scroll metrics refreshed on each downward scroll and compared to detect that the end of the
     * list is on screen.
     */
    private int firstVisibleItem;
    private int visibleItemCount;
    private int totalItemCount;
    private ImageView emptyImage;
    /**
     * Toggles between 0 and 1 so the "both" ad mode alternates view types 4 and 8; nothing resets
     * it, so the alternation continues across refreshes.
     */
    private Integer alternateAdState = 0;
    /**
     * Next feed page to request; callers set it to 0 before a fresh load, and it advances only
     * after a successful, non-empty page.
     */
    private Integer pageNumber = 0;
    /**
     * Set when the first page arrives or when setUserVisibleHint starts a load, so that method
     * loads only once.
     */
    private Boolean dataLoaded = false;
    private Integer userId;
    private LinearLayoutManager layoutManager;
    private FeedAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    private RelativeLayout loggedInLayout, loadMoreLayout;
    private LinearLayout errorLayout, loginPromptLayout;
    private Button retryButton, loginButton;
    /**
     * Gate for scroll loading: cleared before a page request and set back only when loadFeedPage
     * gets a non-empty page, so an empty page or a failure stops paging until a refresh, retry or
     * login reset.
     */
    private boolean canLoadMore = true;
    private String language;
    private List<FeedItem> items = new ArrayList<>();
    /**
     * Real feed items added since the last ad placeholder; it carries over between pages so the
     * spacing stays even.
     */
    private Integer itemsSinceAd = 0;
    /**
     * Feed items between ad placeholders; 8 unless initViews replaces it with the resource value.
     */
    private Integer adInterval = 8;
    private PreferenceStore prefs;
    private Boolean adsEnabled = false;
    private List<FollowedUser> followedUsers = new ArrayList<>();

    public FollowFragment() {
        // Required empty public constructor
    }

    private void setupListeners() {
        //Detect scroll
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (dy > 0) {
                    firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                    totalItemCount = layoutManager.getItemCount();
                    visibleItemCount = layoutManager.getChildCount();
                    if (canLoadMore && (firstVisibleItem + visibleItemCount) >= totalItemCount) {
                        // Cleared before the request so further scroll events, from any listener
                        // sharing the flag, don't start a duplicate while one is in flight.
                        canLoadMore = false;
                        loadFeedPage();
                    }
                }
            }
        });
        //Pull to refresh
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resets paging and ad spacing, and notifies the adapter right after clearing so
                // the list doesn't keep rows for items that are gone.
                itemsSinceAd = 0;
                pageNumber = 0;
                canLoadMore = true;
                items.clear();
                followedUsers.clear();
                adapter.notifyDataSetChanged();
                loadFollowedUsers();
            }
        });

        // Same reset as a refresh but without notifying here; reloadFeed notifies before it sends
        // its request.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pageNumber = 0;
                itemsSinceAd = 0;
                canLoadMore = true;
                items.clear();
                followedUsers.clear();
                loadFollowedUsers();
            }
        });

        // The cast requires the host activity to be MainActivity; prepareForLogin runs before
        // LoginActivity is started.
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).prepareForLogin();
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Appends the next page to items; the footer spinner is shown for the request and hidden when
     * it ends, whether the page succeeded, was empty or failed.
     */
    private void loadFeedPage() {
        loadMoreLayout.setVisibility(View.VISIBLE);
        ApiService service = ApiClient.getClient().create(ApiService.class);
        Call<List<FeedItem>> call = service.getFeed(pageNumber, language, userId);
        call.enqueue(new Callback<List<FeedItem>>() {
            @Override
            public void onResponse(Call<List<FeedItem>> call, Response<List<FeedItem>> response) {
                // The response can arrive after the fragment is detached, when getResources would
                // fail, so it is dropped.
                if (!isAdded()) return;
                // An empty or unsuccessful page leaves canLoadMore false, which ends
                // scroll-triggered loads.
                if (response.isSuccessful() && response.body().size() != 0) {
                    for (int i = 0; i < response.body().size(); i++) {
                        items.add(response.body().get(i));
                        // Insert a native ad placeholder after every adInterval items
                        if (adsEnabled) {
                            // Example with adInterval 8 and itemsSinceAd 4 left from the last
                            // page: an ad goes after the 4th new item, then after the 12th.
                            itemsSinceAd++;
                            if (itemsSinceAd == adInterval) {
                                itemsSinceAd = 0;
                                // The ad placeholder is a FeedItem carrying only a view type: 4
                                // for admob, 8 for facebook, alternating for both; any other
                                // setting inserts nothing but has already reset the counter.
                                if (getResources().getString(R.string.NATIVE_ADS_TYPE)
                                        .equals("admob")) {
                                    FeedItem adItem = new FeedItem();
                                    adItem.setViewType(4);
                                    items.add(adItem);
                                } else if (getResources().getString(R.string.NATIVE_ADS_TYPE)
                                        .equals("facebook")) {
                                    FeedItem adItem = new FeedItem();
                                    adItem.setViewType(8);
                                    items.add(adItem);
                                } else if (getResources().getString(R.string.NATIVE_ADS_TYPE)
                                        .equals("both")) {
                                    if (alternateAdState == 0) {
                                        FeedItem adItem = new FeedItem();
                                        adItem.setViewType(4);
                                        items.add(adItem);
                                        alternateAdState = 1;
                                    } else if (alternateAdState == 1) {
                                        FeedItem adItem = new FeedItem();
                                        adItem.setViewType(8);
                                        items.add(adItem);
                                        alternateAdState = 0;
                                    }
                                }
                            }
                        }
                    }
                    adapter.notifyDataSetChanged();
                    // Advances only after items were added, so a failed page is requested again
                    // with the same number.
                    pageNumber++;
                    canLoadMore = true;
                }
                loadMoreLayout.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(Call<List<FeedItem>> call, Throwable t) {
                loadMoreLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Loads the first page into items after loadFollowedUsers; unlike loadFeedPage it drives the
     * full-screen states (list, empty image, error) and the refresh spinner.
     */
    private void reloadFeed() {
        errorLayout.setVisibility(View.GONE);
        swipeRefresh.setRefreshing(true);
        // Notifies up front so rows the caller cleared disappear while the request runs.
        adapter.notifyDataSetChanged();
        ApiService service = ApiClient.getClient().create(ApiService.class);
        Call<List<FeedItem>> call = service.getFeed(pageNumber, language, userId);
        call.enqueue(new Callback<List<FeedItem>>() {
            @Override
            public void onResponse(Call<List<FeedItem>> call, Response<List<FeedItem>> response) {
                if (!isAdded()) return;
                if (response.isSuccessful()) {
                    // An empty first page hides the whole list, including any followed-users
                    // header already added, and shows the empty image.
                    if (response.body().size() == 0) {
                        recyclerView.setVisibility(View.GONE);
                        errorLayout.setVisibility(View.GONE);
                        emptyImage.setVisibility(View.VISIBLE);
                    } else {
                        for (int i = 0; i < response.body().size(); i++) {
                            items.add(response.body().get(i));
                            // Same ad spacing rules as loadFeedPage; after a refresh, retry or
                            // refreshLoginState reset, with interval 8 the first ad follows the
                            // 8th item.
                            if (adsEnabled) {
                                itemsSinceAd++;
                                if (itemsSinceAd == adInterval) {
                                    itemsSinceAd = 0;
                                    if (getResources().getString(R.string.NATIVE_ADS_TYPE)
                                            .equals("admob")) {
                                        FeedItem adItem = new FeedItem();
                                        adItem.setViewType(4);
                                        items.add(adItem);
                                    } else if (getResources().getString(R.string.NATIVE_ADS_TYPE)
                                            .equals("facebook")) {
                                        FeedItem adItem = new FeedItem();
                                        adItem.setViewType(8);
                                        items.add(adItem);
                                    } else if (getResources().getString(R.string.NATIVE_ADS_TYPE)
                                            .equals("both")) {
                                        if (alternateAdState == 0) {
                                            FeedItem adItem = new FeedItem();
                                            adItem.setViewType(4);
                                            items.add(adItem);
                                            alternateAdState = 1;
                                        } else if (alternateAdState == 1) {
                                            FeedItem adItem = new FeedItem();
                                            adItem.setViewType(8);
                                            items.add(adItem);
                                            alternateAdState = 0;
                                        }
                                    }
                                }
                            }
                        }
                        adapter.notifyDataSetChanged();
                        // Callers start from page 0, so this moves it to 1 and the first scroll
                        // load asks for the next page.
                        pageNumber++;
                        dataLoaded = true;
                        recyclerView.setVisibility(View.VISIBLE);
                        errorLayout.setVisibility(View.GONE);
                        emptyImage.setVisibility(View.GONE);
                    }
                } else {
                    // A non-success HTTP status shows the error layout with its retry button
                    // rather than the list.
                    recyclerView.setVisibility(View.GONE);
                    errorLayout.setVisibility(View.VISIBLE);
                    emptyImage.setVisibility(View.GONE);
                }
                swipeRefresh.setRefreshing(false);
            }

            @Override
            public void onFailure(Call<List<FeedItem>> call, Throwable t) {
                recyclerView.setVisibility(View.GONE);
                errorLayout.setVisibility(View.VISIBLE);
                emptyImage.setVisibility(View.GONE);
                swipeRefresh.setRefreshing(false);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_follow, container, false);
        // Preferences and language are read before initViews, and initViews runs before
        // setupListeners because the listeners attach to views it looks up.
        prefs = new PreferenceStore(getActivity().getApplicationContext());
        language = prefs.get("LANGUAGE_DEFAULT");
        initViews();
        setupListeners();
        return rootView;
    }

    /**
     * Re-reads login state from preferences; when logged in it resets paging and reloads both
     * followed users and feed, otherwise it shows the login prompt.
     */
    public void refreshLoginState() {
        try {
            PreferenceStore store = new PreferenceStore(getActivity().getApplicationContext());
            if (store.get("LOGGED").equals("TRUE")) {
                loggedInLayout.setVisibility(View.VISIBLE);
                loginPromptLayout.setVisibility(View.GONE);
                // ID_USER must hold a decimal integer; Integer.parseInt throws
                // NumberFormatException otherwise, and only NullPointerException is caught below.
                userId = Integer.parseInt(store.get("ID_USER"));
                itemsSinceAd = 0;
                pageNumber = 0;
                canLoadMore = true;
                items.clear();
                followedUsers.clear();
                loadFollowedUsers();
            } else {
                loggedInLayout.setVisibility(View.GONE);
                loginPromptLayout.setVisibility(View.VISIBLE);
            }
        } catch (NullPointerException e) {
            // A NullPointerException from the reads above, such as from a missing LOGGED value,
            // restarts MainActivity and finishes the current activity.
            Intent intent = new Intent(getContext(), MainActivity.class);
            startActivity(intent);

            getActivity().finish();
        }
    }

    public void initViews() {
        // Ads are on only when this flag resource reads "true"; the interval comes from a string
        // resource and must parse as an integer.
        if (getResources().getString(R.string.FACEBOOK_ADS_ENABLED_NATIVE).equals("true")) {
            adsEnabled = true;
            adInterval = Integer.parseInt(getResources()
                    .getString(R.string.NATIVE_ADS_ITEM_BETWWEN_ADS));
        }
        // A subscription overrides the resource flag and turns ads off.
        if (new PreferenceStore(getActivity().getApplicationContext()).get("SUBSCRIBED").equals("TRUE")) {
            adsEnabled = false;
        }
        emptyImage = rootView.findViewById(R.id.imageView_empty_follow);
        loggedInLayout = rootView
                .findViewById(R.id.relative_layout_follow_fragment);
        swipeRefresh = rootView
                .findViewById(R.id.swipe_refreshl_follow_fragment);
        recyclerView = rootView.findViewById(R.id.recycle_view_follow_fragment);
        loadMoreLayout = rootView.findViewById(R.id.relative_layout_load_more);
        loginPromptLayout = rootView
                .findViewById(R.id.linear_layout_follow_fragment_me);
        errorLayout = rootView.findViewById(R.id.linear_layout_page_error);
        retryButton = rootView.findViewById(R.id.button_try_again);
        loginButton = rootView.findViewById(R.id.button_login_nav_follow_fragment);

        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        // The adapter is given the same items and followedUsers lists that the fragment later
        // mutates, and each change is followed by notifyDataSetChanged.
        adapter = new FeedAdapter(items, null, followedUsers, null, getActivity(), false, false);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);
        // Same end-of-list trigger as in setupListeners, sharing canLoadMore.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (dy > 0) {
                    firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                    totalItemCount = layoutManager.getItemCount();
                    visibleItemCount = layoutManager.getChildCount();
                    if (canLoadMore && (firstVisibleItem + visibleItemCount) >= totalItemCount) {
                        canLoadMore = false;
                        loadFeedPage();
                    }
                }
            }
        });

        PreferenceStore store = new PreferenceStore(getActivity().getApplicationContext());
        // userId is set only for a logged-in user; the layouts shown match those refreshLoginState
        // picks.
        if (store.get("LOGGED").equals("TRUE")) {
            userId = Integer.parseInt(store.get("ID_USER"));
            loginPromptLayout.setVisibility(View.GONE);
            loggedInLayout.setVisibility(View.VISIBLE);
        } else {
            loginPromptLayout.setVisibility(View.VISIBLE);
            loggedInLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Fetches the followed users, then always chains into reloadFeed on any response or a transport
     * failure. Callers must clear items and followedUsers beforehand.
     */
    public void loadFollowedUsers() {
        ApiService service = ApiClient.getClient().create(ApiService.class);
        Call<List<FollowedUser>> call = service.getFollowed(userId);
        call.enqueue(new Callback<List<FollowedUser>>() {
            @Override
            public void onResponse(Call<List<FollowedUser>> call, Response<List<FollowedUser>> response) {
                if (response.isSuccessful()) {
                    if (response.body().size() > 0) {
                        // The header row, view type 5, is added only when at least one followed
                        // user came back; since callers cleared items, it sits at position 0 ahead
                        // of the feed.
                        FeedItem followedHeader = new FeedItem();
                        followedHeader.setViewType(5);
                        items.add(followedHeader);
                        for (int i = 0; i < response.body().size(); i++) {
                            followedUsers.add(response.body().get(i));
                        }
                        adapter.notifyDataSetChanged();
                    }
                }
                // Runs even for an unsuccessful status, so the feed still loads without the
                // header.
                reloadFeed();
            }

            @Override
            public void onFailure(Call<List<FollowedUser>> call, Throwable t) {
                reloadFeed();
            }
        });
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Loads the first time the page becomes visible; dataLoaded is set right after the
        // asynchronous call starts, so repeated visibility changes before the response don't start
        // another load. itemsSinceAd keeps its current count here.
        if (isVisibleToUser && !dataLoaded) {
            pageNumber = 0;
            canLoadMore = true;
            items.clear();
            followedUsers.clear();
            loadFollowedUsers();
            dataLoaded = true;
        }
    }

}
