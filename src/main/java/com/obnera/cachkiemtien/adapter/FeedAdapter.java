/*
 * Maps each FeedItem's view type to a layout and fills it: type 5 gets the header layout, and
 * every other type gets item_feed, whose root is used as a TextView. The header's container is
 * rebuilt from followedUsers on each bind, with one inflated name per user, and each name starts
 * UserActivity with that user's id. Both lists are kept by reference, so whoever changes them must
 * notify the adapter before the next layout pass.
 */
package com.obnera.cachkiemtien.adapter;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnera.cachkiemtien.R;
import com.obnera.cachkiemtien.model.FeedItem;
import com.obnera.cachkiemtien.model.FollowedUser;
import com.obnera.cachkiemtien.ui.Activities.UserActivity;

import java.util.List;

/**
 * Shows a feed's rows by view type: a post's title, the header of followed users (5), each of
 * whom opens their profile, and native ad rows (4 admob, 8 facebook). The ad services are not
 * part of this app, so ad rows are placeholders that name their kind.
 */
public class FeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Indexed by adapter position for both the view type and the binding, so its size is the row
     * count.
     */
    private final List<FeedItem> items;
    /**
     * Must be non-null whenever items holds a type-5 row, since every header bind iterates it.
     */
    private final List<FollowedUser> followedUsers;
    private final Activity activity;

    /**
     * Both screens pass null for the second and fourth lists and the flags that no row here reads.
     */
    public FeedAdapter(List<FeedItem> items, List<?> unusedList, List<FollowedUser> followedUsers,
                       List<?> otherUnusedList, Activity activity, boolean unusedFlag,
                       boolean otherUnusedFlag) {
        this.items = items;
        this.followedUsers = followedUsers;
        this.activity = activity;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getViewType();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Types 1, 4, 8 and any other number share item_feed, so only type 5 may have a root that
        // is not a TextView.
        int layout = viewType == 5 ? R.layout.item_followed_header : R.layout.item_feed;
        View view = LayoutInflater.from(activity).inflate(layout, parent, false);
        // ViewHolder is abstract, hence the empty subclass; the holder keeps no view references,
        // and binding looks them up through itemView.
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (items.get(position).getViewType()) {
            case 5:
                bindFollowedUsers(holder.itemView
                        .findViewById(R.id.linear_layout_followed_users));
                break;
            case 4:
                ((TextView) holder.itemView).setText(R.string.ad_admob);
                holder.itemView.setBackgroundResource(R.color.ad_admob);
                break;
            case 8:
                ((TextView) holder.itemView).setText(R.string.ad_facebook);
                holder.itemView.setBackgroundResource(R.color.ad_facebook);
                break;
            default:
                ((TextView) holder.itemView).setText(items.get(position).getTitle());
        }
    }

    private void bindFollowedUsers(LinearLayout usersLayout) {
        // The header's holder is recycled, so without clearing, each rebind would append the users
        // again.
        usersLayout.removeAllViews();
        for (final FollowedUser user : followedUsers) {
            // Inflated against usersLayout for its layout params but not attached; addView below
            // attaches it once.
            TextView userView = (TextView) LayoutInflater.from(activity)
                    .inflate(R.layout.item_followed_user, usersLayout, false);
            userView.setText(user.getName());
            userView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, UserActivity.class);
                    intent.putExtra("user", user.getId());
                    activity.startActivity(intent);
                }
            });
            usersLayout.addView(userView);
        }
    }
}
