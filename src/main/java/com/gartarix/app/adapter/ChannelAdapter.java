/*
 * Shows Channel items in a RecyclerView, diffing updates by stream URL and passing clicks and long
 * clicks to a Listener supplied by the host. Each inflated row gets a focus zoom for
 * remote-control navigation. Each bind shows either the remote logo or the title, plus a meta line
 * chosen from the URL and the category.
 */
package com.gartarix.app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.gartarix.app.R;
import com.gartarix.app.model.Channel;

import java.util.Locale;

public class ChannelAdapter extends ListAdapter<Channel, ChannelAdapter.ChannelViewHolder> {
    private static final DiffUtil.ItemCallback<Channel> DIFF_CALLBACK = new DiffUtil.ItemCallback<Channel>() {
        @Override
        public boolean areItemsTheSame(@NonNull Channel oldItem, @NonNull Channel newItem) {
            // Identity is the stream URL alone, so two entries with the same URL count as the same
            // row even if their titles differ.
            return oldItem.getUrl().equals(newItem.getUrl());
        }

        @Override
        public boolean areContentsTheSame(@NonNull Channel oldItem, @NonNull Channel newItem) {
            // Title, category and logo are what a row shows, so a change in any of them makes
            // DiffUtil rebind that row.
            return oldItem.getTitle().equals(newItem.getTitle())
                    && oldItem.getCategory().equals(newItem.getCategory())
                    && oldItem.getLogo().equals(newItem.getLogo());
        }
    };

    private final Listener listener;

    public ChannelAdapter(Listener listener) {
        super(DIFF_CALLBACK);
        this.listener = listener;
        setHasStableIds(false);
    }

    @NonNull
    @Override
    public ChannelViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_channel, parent, false);
        // The focus listener does not depend on the bound channel, so it is attached once per
        // inflated view rather than on each bind.
        applyFocusZoom(view);
        return new ChannelViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ChannelViewHolder holder, int position) {
        Channel channel = getItem(position);
        holder.bind(channel, position, listener);
    }

    /**
     * On focus the card is lifted to translation Z 12 and grown to 106% over 140 ms; losing focus
     * returns it to 0 and 100% over 120 ms.
     */
    private static void applyFocusZoom(View view) {
        view.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                v.setTranslationZ(12f);
                v.animate().scaleX(1.06f).scaleY(1.06f).setDuration(140).start();
            } else {
                v.setTranslationZ(0f);
                v.animate().scaleX(1f).scaleY(1f).setDuration(120).start();
            }
        });
    }

    public void refreshFavorites() {
        // Every row from 0 to the current count is marked changed with the payload "favorite";
        // only the two-argument onBindViewHolder is overridden, so each visible row gets a full
        // bind.
        notifyItemRangeChanged(0, getItemCount(), "favorite");
    }

    public interface Listener {
        boolean isFavorite(Channel channel);

        void onChannelClick(Channel channel);

        default boolean onChannelLongClick(Channel channel) {
            return false;
        }
    }

    static class ChannelViewHolder extends RecyclerView.ViewHolder {
        private final ImageView logo;
        private final TextView name;
        private final TextView meta;

        ChannelViewHolder(@NonNull View itemView) {
            super(itemView);
            logo = itemView.findViewById(R.id.channelLogo);
            name = itemView.findViewById(R.id.channelName);
            meta = itemView.findViewById(R.id.channelMeta);
        }

        void bind(Channel channel, int position, Listener listener) {
            boolean isSpecialCard = channel.getUrl().startsWith("home://more/");
            String logoUrl = channel.getLogo().trim();
            boolean hasLogo = !isSpecialCard && (logoUrl.startsWith("http://") || logoUrl.startsWith("https://"));

            // Views are recycled, so both branches set the visibility of logo and name explicitly;
            // otherwise a row could keep the state of the channel it showed before.
            if (hasLogo) {
                name.setVisibility(View.GONE);
                logo.setVisibility(View.VISIBLE);
                Glide.with(itemView)
                        .load(logoUrl)
                        .placeholder(R.drawable.placeholder)
                        .error(R.drawable.placeholder)
                        .fitCenter()
                        .into(logo);
            } else {
                // Without a usable logo URL the channel title is shown instead
                Glide.with(itemView).clear(logo);
                logo.setVisibility(View.GONE);
                name.setVisibility(View.VISIBLE);
                name.setText(channel.getTitle());
            }

            if (isSpecialCard) {
                meta.setText("  Abrir seccion");
            } else {
                boolean isSavedList = "Lista IPTV".equals(channel.getCategory());
                if (isSavedList) {
                    meta.setText("  Lista guardada");
                } else {
                    // Other rows show a one-based number padded to three digits, then the title:
                    // position 4 with title "News" gives "  005  News".
                    meta.setText(String.format(Locale.getDefault(), "  %03d  %s", position + 1, channel.getTitle()));
                }
            }
            // Listeners are reset on every bind because they capture the channel; a recycled view
            // would otherwise report the item it was bound to before.
            itemView.setOnClickListener(v -> listener.onChannelClick(channel));
            itemView.setOnLongClickListener(v -> listener.onChannelLongClick(channel));
        }
    }
}
