package com.obnera.cachkiemtien.api;

import com.obnera.cachkiemtien.model.FeedItem;
import com.obnera.cachkiemtien.model.FollowedUser;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

import java.util.List;

/**
 * The API server's requests. Feeds are paged from page 0, newest first; an empty language means
 * every language.
 */
public interface ApiService {

    /**
     * Posts of the users that user follows.
     */
    @GET("feed/followed")
    Call<List<FeedItem>> getFeed(@Query("page") Integer page, @Query("language") String language,
                                 @Query("user") Integer user);

    /**
     * The users that user follows.
     */
    @GET("user/followed")
    Call<List<FollowedUser>> getFollowed(@Query("user") Integer user);

    /**
     * One user's posts in the given order.
     */
    @GET("feed/user")
    Call<List<FeedItem>> getUserFeed(@Query("order") String order, @Query("language") String language,
                                     @Query("user") Integer user, @Query("page") Integer page);

    /**
     * The logged-in user's own posts.
     */
    @GET("feed/own")
    Call<List<FeedItem>> getOwnFeed(@Query("page") Integer page, @Query("user") Integer user);
}
