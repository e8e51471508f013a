/*
 * Binds each TrackedUser in the caller's list to a row from item_user_environment. The row shows
 * the name and an avatar that Picasso loads from the configured server's gallery and crops with
 * CircleTransform. A tap passes the user's coordinates to the listener given at construction. The
 * list is held rather than copied, so changes show only after a notify call.
 */
package com.renvatro.android.smartpanicsNG.features.environment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.domain.TrackedUser;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import utils.CircleTransform;

/**
 * The group's users in a row: avatar and name. A tap reports the user's position.
 */
public class UserListAdapter extends RecyclerView.Adapter<UserListAdapter.UserViewHolder> {

    public interface OnUserClickListener {
        /**
         * The coordinates are boxed Doubles, so a listener that unboxes them must handle null.
         */
        void onUserClick(Double latitude, Double longitude);
    }

    private final Context context;
    private final ArrayList<TrackedUser> users;
    private final OnUserClickListener listener;

    public UserListAdapter(Context context, ArrayList<TrackedUser> users, OnUserClickListener listener) {
        this.context = context;
        this.users = users;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    @Override
    public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_user_environment, parent, false);
        return new UserViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(UserViewHolder holder, int position) {
        TrackedUser user = users.get(position);
        holder.nameView.setText(user.getUser());
        // The URL is <ip>:<port>/gallery/<imgName>, read from the server config on every bind. The
        // default user icon shows while the image loads and stays if the load fails.
        Picasso.with(context)
                .load(RenvaTroApplication.getServerConfig().getIp() + ":" + RenvaTroApplication.getServerConfig().getPort() + "/gallery/" + user.getImgName())
                .placeholder(R.drawable.ic_usuario_azul)
                .error(R.drawable.ic_usuario_azul)
                .transform(new CircleTransform())
                .into(holder.avatarView);
        // The lambda captures this user object, not the position. If the list changes without a
        // rebind, a tap still reports the coordinates of the user bound here.
        holder.itemView.setOnClickListener(view -> listener.onUserClick(user.getLatitud(), user.getLongitud()));
    }

    /**
     * Looks up the avatar and name views once per inflated row.
     */
    public static class UserViewHolder extends RecyclerView.ViewHolder {
        ImageView avatarView;
        TextView nameView;

        public UserViewHolder(View itemView) {
            super(itemView);
            avatarView = itemView.findViewById(R.id.ivUserAvatar);
            nameView = itemView.findViewById(R.id.tvUserName);
        }
    }
}
