/*
 * Holds a followed user's id and name as Gson parses them; the id becomes the profile's "user"
 * extra.
 */
package com.obnera.cachkiemtien.model;

/**
 * A user whom the logged-in user follows, as listed in the follow tab's header.
 */
public class FollowedUser {

    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
