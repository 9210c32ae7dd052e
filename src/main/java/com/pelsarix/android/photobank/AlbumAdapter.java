/*
 * Feeds album items to a grid and shows each photo as a square cell, loaded by Glide from
 * UserConfig.DRIVE_URL plus the item's link. Tracks a selection of item ids for the screen's
 * action mode. Taps and long presses go to the ClickListener by adapter position. toggleSelection
 * and removeSelection change the id list and redraw every cell, and bind shows a selection mark on
 * each cell while any id is selected.
 */
package com.pelsarix.android.photobank;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.pelsarix.android.GlideApp;
import com.pelsarix.android.R;
import com.pelsarix.android.UserConfig;
import com.pelsarix.android.model.table.AlbumItem;
import com.pelsarix.android.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class AlbumAdapter extends RecyclerView.Adapter<AlbumAdapter.ViewHolder> {

    /**
     * Held by reference, not copied, so changes the caller makes to this list show up on the next
     * redraw.
     */
    private List<AlbumItem> list;
    /**
     * Taken from the parent in onCreateViewHolder and used by bind for Glide; unset until the
     * first view holder is created.
     */
    private Context context;
    /**
     * Stores ids; contains and remove compare them with equals, so a freshly read object for the
     * same item still matches.
     */
    private List<String> selectedItems;
    /**
     * True exactly while selectedItems is non-empty; bind shows the selection circles only then.
     */
    private boolean selectedMode = false;
    private ClickListener clickListener;
    /**
     * Value of Utils.getWidth(33), assigned as both the layout width and height so every cell is
     * square.
     */
    private int imageSize;

    public AlbumAdapter(List<AlbumItem> list) {
        this.list = list;
        this.selectedItems = new ArrayList<>();
        this.imageSize = Utils.getWidth(33);
    }

    @NonNull
    @Override
    public AlbumAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(R.layout.list_album, parent, false);
        context = parent.getContext();
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AlbumAdapter.ViewHolder holder, int position) {
        holder.bind(list.get(position));

    }

    public AlbumItem getAlbumItem(int position) {
        return list.get(position);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public void setClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void toggleSelection(AlbumItem item) {
        // Adds the id if it is absent and removes it if present; removing the last id ends
        // selection mode and hides every mark. Example: select A, select B, then toggle A, which
        // leaves [B] with the mode still on.
        if (selectedItems.contains(item.getId()))
            selectedItems.remove(item.getId());
        else
            selectedItems.add(item.getId());

        selectedMode = selectedItems.size() > 0;
        // Redraws every cell, because each mark's visibility depends on the adapter-wide mode.
        notifyDataSetChanged();
    }

    public void removeSelection() {
        selectedItems.clear();
        selectedMode = false;
        notifyDataSetChanged();
    }

    /**
     * Returns the live list, not a copy, so removeSelection also empties what callers hold.
     */
    public List<String> getSelectedItems() {
        return selectedItems;
    }

    public interface ClickListener {
        void onItemClick(int position);

        void onItemLongClick(int position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.imageView)
        ImageView imageView;

        @BindView(R.id.imageSelected)
        ImageView imageSelected;


        public ViewHolder(View v) {
            super(v);
            ButterKnife.bind(this, v);

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // clickListener must be set before the first tap or long press. A tap on a row
                    // without a position (being removed or rebound) is dropped.
                    if (getAdapterPosition() != RecyclerView.NO_POSITION) clickListener.onItemClick(getAdapterPosition());
                }
            });

            v.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {

                    if (getAdapterPosition() != RecyclerView.NO_POSITION) clickListener.onItemLongClick(getAdapterPosition());
                    return true;
                }
            });

            // The cell's image view must sit in a RelativeLayout, or this cast throws.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
            layoutParams.width = imageSize;
            layoutParams.height = imageSize;
            imageView.setLayoutParams(layoutParams);
        }

        public void bind(AlbumItem albumItem) {
            if (selectedMode) {
                imageSelected.setVisibility(View.VISIBLE);

                // Selected ids get a green circle with a check; the others get an empty black
                // circle.
                if (selectedItems.contains(albumItem.getId())) {
                    imageSelected.setBackgroundResource(R.drawable.circle_stroke_green);
                    imageSelected.setImageResource(R.drawable.ic_ok);
                } else {
                    imageSelected.setBackgroundResource(R.drawable.circle_stroke_black);
                    imageSelected.setImageBitmap(null);
                }
            } else {
                imageSelected.setVisibility(View.GONE);
            }

            // The URL is the fixed prefix joined directly to the item's link, with no separator
            // added.
            String imageUrl = UserConfig.DRIVE_URL + albumItem.getLink();

            GlideApp.with(context)
                    .load(imageUrl)
                    .centerCrop()
                    .into(imageView);
        }
    }
}
