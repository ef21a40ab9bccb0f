/*
 * Gives each test a fresh MockWebServer whose dispatcher records every request URL and answers
 * from the fields below, and points ApiClient at it through api.base.url. Those fields are set on
 * the test thread and read on the server's thread, hence volatile and a synchronized list. The
 * helpers drive the app like a user and the main looper like a device, so callbacks posted by
 * ApiClient run only inside waitFor.
 */
package com.obnera.cachkiemtien;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.obnera.cachkiemtien.prefs.PreferenceStore;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the app against a fake API server. Every user follows Bob (2) and Cat (3); every feed has
 * pageSizes[page] posts titled "p{page}-{i}" (none past the array), after failures answers of 500.
 * With followedFails, the followed users are answered with 500.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ApiTestCase {

    protected final List<HttpUrl> requests = Collections.synchronizedList(new ArrayList<HttpUrl>());
    protected volatile int[] pageSizes = {};
    protected volatile int failures = 0;
    protected volatile boolean followedFails = false;
    private final MockWebServer server = new MockWebServer();

    @Before
    public void startServer() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                HttpUrl url = request.getRequestUrl();
                requests.add(url);
                // Answered before failures is checked, so a failure count only ever hits feed
                // requests.
                if (url.encodedPath().equals("/user/followed")) {
                    return followedFails ? new MockResponse().setResponseCode(500) : new MockResponse().setBody("[{\"id\":2,\"name\":\"Bob\"},{\"id\":3,\"name\":\"Cat\"}]");
                }
                // Counts down: with failures = 1, the first feed request gets 500 and the retry is
                // answered normally.
                if (failures > 0) {
                    failures--;
                    return new MockResponse().setResponseCode(500);
                }
                // Every feed request must carry page; a missing one makes parseInt throw.
                int page = Integer.parseInt(url.queryParameter("page"));
                StringBuilder json = new StringBuilder("[");
                // With pageSizes {5, 2}, page 0 gives p0-0 to p0-4, page 1 gives p1-0 and p1-1,
                // and page 2 gives an empty array.
                for (int i = 0; page < pageSizes.length && i < pageSizes[page]; i++) {
                    json.append(i == 0 ? "" : ",").append("{\"title\":\"p" + page + "-" + i + "\"}");
                }
                return new MockResponse().setBody(json.append("]").toString());
            }
        });
        server.start();
        // server.url("/") ends in a slash, which Retrofit requires of a base URL.
        System.setProperty("api.base.url", server.url("/").toString());
    }

    @After
    public void stopServer() throws Exception {
        // Cleared so that a later test without a server falls back to the default address.
        System.clearProperty("api.base.url");
        server.shutdown();
    }

    protected static void setPreference(String key, String value) {
        new PreferenceStore(RuntimeEnvironment.getApplication()).set(key, value);
    }

    protected static void logIn(int userId) {
        setPreference("LOGGED", "TRUE");
        setPreference("ID_USER", String.valueOf(userId));
    }

    /** The path and query of the last request the server got. */
    protected String lastRequest() {
        HttpUrl url = requests.get(requests.size() - 1);
        return url.encodedPath() + "?" + url.encodedQuery();
    }

    /** Runs the main looper until condition holds, as the app's callbacks arrive. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // Fails with "timed out" once 10 seconds pass without the condition holding.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // The sleep gives the server thread time to answer; idle then runs the callbacks
            // posted to the main looper.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Lets the requests under way finish, for a check that nothing else changed. */
    protected static void settle() throws Exception {
        long end = System.currentTimeMillis() + 500;
        // Keeps idling the main looper for 500 ms, so late callbacks run and can fail the test.
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** Scrolls up, then down to the end of the list, as a user reaching the bottom does. */
    protected static void scrollToBottom(RecyclerView list) {
        // Scrolling up first means a list already at the bottom still moves down, so its scroll
        // listener fires again.
        list.scrollBy(0, -100_000);
        list.scrollBy(0, 100_000);
    }

    /** What a pull on the list starts once the spinner is shown. */
    protected static void pullToRefresh(SwipeRefreshLayout swipeRefresh) throws Exception {
        // Reads the layout's private listener field by reflection and calls it, skipping the touch
        // gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipeRefresh)).onRefresh();
    }

    /** The texts of the list's rows by adapter position, "header" for the followed users. */
    protected static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A fresh holder per position renders off-screen rows too; any root that is not a
            // TextView is reported as the header.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            rows.add(holder.itemView instanceof TextView
                    ? ((TextView) holder.itemView).getText().toString() : "header");
        }
        return rows;
    }
}
