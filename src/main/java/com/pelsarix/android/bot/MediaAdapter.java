/*
 * Shows media thumbnails in a RecyclerView as square cells whose side comes from Utils.getWidth.
 * Each item loads through Glide from its local Uri when it has one, otherwise from
 * UserConfig.DRIVE_URL joined with its fileId. A delete icon appears on every item or on none,
 * depending on the constructor flag, and videos get a play overlay. Taps on the image or the
 * delete icon go to the ClickListener with the item's adapter position, so setClickListener must
 * be called before the first tap.
 */
package com.pelsarix.android.bot;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelsarix.android.GlideApp;
import com.pelsarix.android.R;
import com.pelsarix.android.UserConfig;
import com.pelsarix.android.bot.model.Media;
import com.pelsarix.android.utils.Utils;

import java.util.List;

public class MediaAdapter extends RecyclerView.Adapter<MediaAdapter.ViewHolder> {

    private final String TAG = "MediaAdapter";
    private ClickListener clickListener;
    private List<Media> list;
    private Context context;
    /**
     * Side length in pixels for every cell, computed once in the constructor.
     */
    private int size;
    private boolean showDelete;

    public MediaAdapter(List<Media> list, boolean showDelete) {
        this.list = list;
        this.showDelete = showDelete;
        size = Utils.getWidth(33, 22);
    }

    @NonNull
    @Override
    public MediaAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_media, parent, false);
        // Saved here for Glide in onBindViewHolder, so binding must come after at least one view
        // holder is created.
        context = parent.getContext();
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final MediaAdapter.ViewHolder holder, int position) {
        Media media = list.get(position);
        Uri uri = media.getUri();

        // A local Uri wins, so just-picked media shows before it has an uploaded fileId.
        if (uri != null) {
            GlideApp.with(context)
                    .load(uri)
                    .placeholder(R.drawable.ph_image)
                    .centerCrop()
                    .into(holder.imageView);
        } else {
            GlideApp.with(context)
                    .load(UserConfig.DRIVE_URL + media.getFileId())
                    .placeholder(R.drawable.ph_image)
                    .centerCrop()
                    .into(holder.imageView);
        }

        if (showDelete) {
            holder.imageDelete.setVisibility(View.VISIBLE);
        } else {
            holder.imageDelete.setVisibility(View.GONE);
        }

        // Replaces the item's layout params on every bind to make the cell size by size.
        holder.itemView.setLayoutParams(new RelativeLayout.LayoutParams(size, size));

        // An exact, case-sensitive match on "video"; any other type hides the play icon.
        if (media.getType().equals("video")) {
            holder.imagePlay.setVisibility(View.VISIBLE);
        } else {
            holder.imagePlay.setVisibility(View.GONE);
        }
    }

    public void setClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView imageView, imageDelete, imagePlay;

        public ViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.imageView);
            imageDelete = itemView.findViewById(R.id.imageDelete);
            imagePlay = itemView.findViewById(R.id.imagePlay);

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getAdapterPosition can return RecyclerView.NO_POSITION (-1) while the item
                    // is being removed, so listeners should check the position before using it.
                    clickListener.onItemClick(getAdapterPosition());
                }
            });
            imageDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickListener.onItemDelete(getAdapterPosition());
                }
            });
        }
    }

    public interface ClickListener {
        void onItemClick(int position);
        void onItemDelete(int position);
    }
}
