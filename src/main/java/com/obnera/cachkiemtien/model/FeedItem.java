/*
 * Holds a row's title and view type; Gson fills title, and the rows it creates keep VIEW_TYPE_POST
 * until setViewType marks them as a header or an ad.
 */
package com.obnera.cachkiemtien.model;

/**
 * One row of a feed: a post from the server, or a followed-users header (view type 5) or a native
 * ad (4 admob, 8 facebook) that the fragments add.
 */
public class FeedItem {

    public static final int VIEW_TYPE_POST = 1;

    private String title;
    private int viewType = VIEW_TYPE_POST;

    public String getTitle() {
        return title;
    }

    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }
}
