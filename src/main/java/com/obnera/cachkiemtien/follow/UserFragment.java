package com.obnera.cachkiemtien.follow;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.obnera.cachkiemtien.R;
import com.obnera.cachkiemtien.adapter.FeedAdapter;
import com.obnera.cachkiemtien.api.ApiClient;
import com.obnera.cachkiemtien.api.ApiService;
import com.obnera.cachkiemtien.model.FeedItem;
import com.obnera.cachkiemtien.prefs.PreferenceStore;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one user's feed, paged from page 0, with an ad placeholder row after every adInterval real
 * items when native ads are on and the user is not subscribed.
 */
public class UserFragment extends Fragment {

    // Views
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private View rootView;
    private LinearLayout loadingLayout, errorLayout;
    private Button tryAgainButton;
    private SwipeRefreshLayout swipeRefreshLayout;

    // News Feed
    private List<FeedItem> items = new ArrayList<>();

    // Adapter
    private FeedAdapter adapter;

    // Prefs
    private PreferenceStore prefs;
    private int loggedInUserId;
    private String language;

    // Variables
    private Integer pageNumber = 0; // Page to load next
    /**
     * Read from the "user" argument, so arguments must be set before the view is created; a
     * missing key gives 0.
     */
    private Integer userId;

    // Variables for Load More Function
    private int totalItemCount, visibleItemCount, firstVisibleItem;
    private boolean canLoadMore = true;

    // Native Ads
    private Boolean adsEnabled = false;
    private Integer itemsSinceAd = 0, adInterval = 8;
    // Alternates between the two ad types when both are enabled
    private Integer nativeAdToggle = 0;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them; the
     * profile ID travels in the arguments instead.
     */
    public UserFragment() {
    }

    /*
    Override onCreateView, used to inflate rootView, we also get a reference to the Shared Preference class
    */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Get Shared Preference
        prefs = new PreferenceStore(getActivity().getApplicationContext());

        // Get User profile ID
        userId = getArguments().getInt("user");
        getArguments().getString("type");

        // Get logged in user ID
        try {
            loggedInUserId = Integer.parseInt(prefs.get("ID_USER"));
        } catch (Exception e) {
            // -1 when the stored ID is missing or not a number, so the own-feed request is not
            // chosen for any profile with a non-negative ID.
            loggedInUserId = -1;
        }

        // Get Default language
        language = prefs.get("LANGUAGE_DEFAULT");

        // Inflate view
        rootView = inflater.inflate(R.layout.fragment_user, container, false);

        // Initialize views
        initViews(rootView);
        // Listeners need the views from initViews, and loadData must come after both because its
        // callbacks touch those views.
        setListeners();

        // Load Data
        loadData();

        return rootView;
    }

    /*
    Initialize Views
    */
    public void initViews(View rootView) {

        // Native Ads
        // Check if native ads are turned on
        if (getResources().getString(R.string.FACEBOOK_ADS_ENABLED_NATIVE).equals("true")) {
            adsEnabled = true;
            // Throws NumberFormatException if NATIVE_ADS_ITEM_BETWWEN_ADS is not an integer. A
            // value of 0 or less is never reached by itemsSinceAd, so no ads appear.
            adInterval = Integer.parseInt(getResources().getString(R.string.NATIVE_ADS_ITEM_BETWWEN_ADS));
        }

        PreferenceStore preferenceStore = new PreferenceStore(getActivity().getApplicationContext());
        if (preferenceStore.get("SUBSCRIBED").equals("TRUE")) {
            // Checked after the resource flag, so a subscription turns native ads off whatever the
            // resource says.
            adsEnabled = false;
        }

        RelativeLayout loadMoreLayout = rootView.findViewById(R.id.relative_layout_load_more);
        tryAgainButton = rootView.findViewById(R.id.button_try_again);
        swipeRefreshLayout = rootView.findViewById(R.id.swipe_refreshl_search_fragment);
        errorLayout = rootView.findViewById(R.id.linear_layout_page_error);
        loadingLayout = rootView.findViewById(R.id.linear_layout_load_search_fragment);
        recyclerView = rootView.findViewById(R.id.recycler_view_search_fragment);
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        adapter = new FeedAdapter(items, null, null, null, getActivity(), false, true);

        // Set Adapter
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);

        // Show loading layout
        recyclerView.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
        // loadData sets this again, and either of its callbacks clears it.
        swipeRefreshLayout.setRefreshing(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /*
    Set listeners
    Set RecyclerView Load more from last position
     */
    public void setListeners() {
        // Swipe Refresh Layout
        // Load new Items
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                items.clear();
                adapter.notifyDataSetChanged();
                // Paging and ad spacing restart from page 0 so the refreshed feed matches a first
                // load.
                pageNumber = 0;
                itemsSinceAd = 0;
                canLoadMore = true;
                loadData();
            }
        });

        // Try Again Button, the button shown when the app can`t fetch data from server
        tryAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                items.clear();
                adapter.notifyDataSetChanged();
                pageNumber = 0;
                itemsSinceAd = 0;
                canLoadMore = true;
                loadData();
            }
        });

        // RecyclerView Layout Listener
        // Listens to when we get to the last item and load new items
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls count. RecyclerView also calls onScrolled with dy 0 when
                // the visible range changes after a layout pass, and that must not start paging.
                if (dy > 0) {
                    // Last item Listener
                    // Get all the items
                    firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                    totalItemCount = layoutManager.getItemCount();
                    visibleItemCount = layoutManager.getChildCount();

                    // Load More Items
                    if (canLoadMore) {
                        // The test fires once the last item is on screen: with 20 items, first
                        // visible 14 and 6 children, 14 + 6 >= 20 starts the next page.
                        if ((firstVisibleItem + visibleItemCount) >= totalItemCount) {
                            // Load more items from last item
                            canLoadMore = false;
                            loadMore();
                        }
                    }
                }
            }

        });

    }

    /*
    Load items from server
    */
    private void loadData() {
        // Get Api Service
        ApiService api = ApiClient.getClient().create(ApiService.class);

        // HTTP request to get feed items
        Call<List<FeedItem>> call;

        // The logged in user's own profile uses a different request
        if(userId == loggedInUserId){
            // userId is unboxed here, so this is a numeric comparison. loggedInUserId is -1 when
            // no usable ID is stored, so a profile with a non-negative ID then takes getUserFeed.
            call = api.getOwnFeed(pageNumber, userId);
        } else {
            // Get the news feed
            call = api.getUserFeed("created", language, userId, pageNumber);

        }

        // Set refreshing
        swipeRefreshLayout.setRefreshing(true);

        // Listen for HTTP response and create callback functions
        call.enqueue(new Callback<List<FeedItem>>() {
            // pageNumber advances only when the page held items. An empty successful page leaves
            // pageNumber and canLoadMore as they were and still swaps the loading layout for the
            // list.
            @Override
            public void onResponse(Call<List<FeedItem>> call, Response<List<FeedItem>> response) {
                if (!isAdded()) return;
                // If request was successful
                if (response.isSuccessful()) {
                    // Nothing to add when we reached the end of the feed
                    if (response.body().size() != 0) {
                        // New items returned from server
                        for (int i = 0; i < response.body().size(); i++) {
                            items.add(response.body().get(i));

                            // Add native ad into the items list if enabled
                            if (adsEnabled) {
                                itemsSinceAd ++;
                                // itemsSinceAd counts real items across pages and is reset only by
                                // refresh or try again. With adInterval 8 and pages of 10, the
                                // first ad follows item 8, and the second follows item 6 of the
                                // second page, 16 real items in.
                                if (itemsSinceAd == adInterval) {
                                    // Reset items since ad
                                    itemsSinceAd = 0;

                                    // The counter is reset even when NATIVE_ADS_TYPE matches none
                                    // of the three values, and then no ad item is added.
                                    if(getResources().getString(R.string.NATIVE_ADS_TYPE).equals("admob")) {
                                        // Add ad
                                        FeedItem adItem = new FeedItem();
                                        // 4 is the view type this fragment gives the admob ad row
                                        // and 8 the facebook one; the "both" branch reuses the
                                        // same pair.
                                        adItem.setViewType(4);
                                        items.add(adItem);
                                    } else if(getResources().getString(R.string.NATIVE_ADS_TYPE).equals("facebook")) {
                                        // Add ad
                                        FeedItem adItem = new FeedItem();
                                        adItem.setViewType(8);
                                        items.add(adItem);
                                    } else if(getResources().getString(R.string.NATIVE_ADS_TYPE).equals("both")) {
                                        // nativeAdToggle is not reset on refresh or try again, so
                                        // the alternation carries on from where the previous load
                                        // left it.
                                        if (nativeAdToggle == 0) {
                                            // Add AdMob ad
                                            FeedItem adItem = new FeedItem();
                                            adItem.setViewType(4);
                                            items.add(adItem);

                                            // Set toggle to 1
                                            nativeAdToggle = 1;
                                        } else if (nativeAdToggle == 1) {
                                            // Add Facebook ad
                                            FeedItem adItem = new FeedItem();
                                            adItem.setViewType(8);
                                            items.add(adItem);

                                            // Set toggle to 0
                                            nativeAdToggle = 0;
                                        }
                                    }
                                }
                            }
                        }

                        // Refresh adapter
                        adapter.notifyDataSetChanged();

                        // Increase page number
                        pageNumber++;

                        // Allow next execution for loading other items
                        canLoadMore = true;
                    }

                    // Show RecyclerView
                    recyclerView.setVisibility(View.VISIBLE);
                    loadingLayout.setVisibility(View.GONE);
                    errorLayout.setVisibility(View.GONE);
                } else {
                    // Show error layout
                    recyclerView.setVisibility(View.GONE);
                    // An unsuccessful first load or refresh hides the list behind the error
                    // layout; try again restarts from page 0.
                    loadingLayout.setVisibility(View.GONE);
                    errorLayout.setVisibility(View.VISIBLE);
                }

                // Stop refreshing
                swipeRefreshLayout.setRefreshing(false);
            }
            @Override
            public void onFailure(Call<List<FeedItem>> call, Throwable t) {
                // Show error layout
                recyclerView.setVisibility(View.GONE);
                loadingLayout.setVisibility(View.GONE);
                errorLayout.setVisibility(View.VISIBLE);

                // Stop refreshing
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    /*
    Load the next page of items from server
    */
    private void loadMore() {
        // Show loading layout
        loadingLayout.setVisibility(View.VISIBLE);

        // Get Api Service
        ApiService api = ApiClient.getClient().create(ApiService.class);

        // HTTP request to get feed items
        Call<List<FeedItem>> call;
        // Same request choice as loadData, using the current pageNumber.
        if(userId == loggedInUserId){
            call = api.getOwnFeed(pageNumber, userId);
        } else {
            // Get the news feed
            call = api.getUserFeed("created", language, userId, pageNumber);

        }

        // Listen for HTTP response and create callback functions
        call.enqueue(new Callback<List<FeedItem>>() {
            // Unlike loadData, a failed or unsuccessful page keeps the list visible and leaves
            // canLoadMore false, so scrolling cannot retry until the user refreshes or taps try
            // again.
            @Override
            public void onResponse(Call<List<FeedItem>> call, Response<List<FeedItem>> response) {
                if (!isAdded()) return;
                // If request was successful
                if (response.isSuccessful()) {
                    // Nothing to add when we reached the end of the feed
                    if (response.body().size() != 0) {
                        // New items returned from server
                        for (int i = 0; i < response.body().size(); i++) {
                            items.add(response.body().get(i));

                            // Add native ad into the items list if enabled
                            if (adsEnabled) {
                                itemsSinceAd ++;
                                if (itemsSinceAd == adInterval) {
                                    // Reset items since ad
                                    itemsSinceAd = 0;

                                    if(getResources().getString(R.string.NATIVE_ADS_TYPE).equals("admob")) {
                                        // Add ad
                                        FeedItem adItem = new FeedItem();
                                        adItem.setViewType(4);
                                        items.add(adItem);
                                    } else if(getResources().getString(R.string.NATIVE_ADS_TYPE).equals("facebook")) {
                                        // Add ad
                                        FeedItem adItem = new FeedItem();
                                        adItem.setViewType(8);
                                        items.add(adItem);
                                    } else if(getResources().getString(R.string.NATIVE_ADS_TYPE).equals("both")) {
                                        if (nativeAdToggle == 0) {
                                            // Add AdMob ad
                                            FeedItem adItem = new FeedItem();
                                            adItem.setViewType(4);
                                            items.add(adItem);

                                            // Set toggle to 1
                                            nativeAdToggle = 1;
                                        } else if (nativeAdToggle == 1) {
                                            // Add Facebook ad
                                            FeedItem adItem = new FeedItem();
                                            adItem.setViewType(8);
                                            items.add(adItem);

                                            // Set toggle to 0
                                            nativeAdToggle = 0;
                                        }
                                    }
                                }
                            }
                        }

                        // Refresh adapter
                        adapter.notifyDataSetChanged();

                        // Increase page number
                        pageNumber++;

                        // Allow next execution for loading other items
                        canLoadMore = true;
                    }
                }

                // Hide loading layout
                loadingLayout.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(Call<List<FeedItem>> call, Throwable t) {
                // Hide loading layout
                loadingLayout.setVisibility(View.GONE);
            }
        });
    }
}
