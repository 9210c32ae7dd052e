/*
 * Shows albums as cards with up to three photo tiles, a title, a member count and, for larger
 * albums, a "+N" badge. The constructor reads the tile sizes from Utils once. bind picks a layout
 * from the number of album items and resizes the image views through three helpers that set
 * widths, heights and which containers show. Taps on the card or on the member count go to one
 * ClickListener with the position and the album id.
 */
package com.pelsarix.android.fragments;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.pelsarix.android.R;
import com.pelsarix.android.model.table.Album;
import com.pelsarix.android.model.table.AlbumItem;
import com.pelsarix.android.utils.ImageUtils;
import com.pelsarix.android.utils.MyLog;
import com.pelsarix.android.utils.Utils;

import java.util.List;

public class PhotobankAdapter extends RecyclerView.Adapter<PhotobankAdapter.ViewHolder> {

    private final String TAG = "PhotobankAdapter";

    private List<Album> list;

    /**
     * Computed once in the constructor and reused for every row: firstWidth sizes the big tile,
     * and secondWidth and secondHeight size the small ones.
     */
    private int fullWidth;
    private int firstWidth;
    private int secondWidth;
    private int secondHeight;

    private ClickListener clickListener;

    public PhotobankAdapter(List<Album> list) {
        this.list = list;
        fullWidth = Utils.getWidth();
        firstWidth = Utils.getWidth(70);
        secondWidth = Utils.getWidth(30);
        secondHeight = Utils.getPixel(67);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_photobank, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The holder is passed in as well as being the one bind runs on; both are the same object,
        // so the layout helpers edit this row's views.
        holder.bind(holder, list.get(position));
    }

    public void setClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Throws on an empty list, so callers must check getItemCount first.
     */
    public String getLastAlbumId(){
        return list.get(list.size() - 1).getId();
    }

    @Override
    public int getItemCount() {
        return list.size();
    }


    public class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.viewBase) View viewBase;
        @BindView(R.id.viewSecondPart) View viewSecondPart;
        @BindView(R.id.viewThirdPart) View viewThirdPart;

        @BindView(R.id.textTitle) TextView textTitle;
        @BindView(R.id.textMembers) TextView textMembers;
        @BindView(R.id.textComments) TextView textComments;

        @BindView(R.id.image1) ImageView image1;
        @BindView(R.id.image2) ImageView image2;
        @BindView(R.id.image3) ImageView image3;

        @BindView(R.id.textPhotoCount) TextView textPhotoCount;


        public ViewHolder(View itemView) {
            super(itemView);

            ButterKnife.bind(this, itemView);
            viewBase.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // setClickListener must be called before any row can be clicked, or this
                    // throws. A row being removed or rebound has no position, and its tap is
                    // dropped.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    clickListener.onItemClick(getAdapterPosition(), list.get(getAdapterPosition()).getId());
                }
            });

            textMembers.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same position guard as the card tap; the member count has its own listener,
                    // so its taps report onMembersClick instead of onItemClick.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    clickListener.onMembersClick(getAdapterPosition(), list.get(getAdapterPosition()).getId());
                }
            });

        }

        /**
         * A null item leaves the image view as it was, so it keeps whatever a previously bound
         * album put there.
         */
        private void showImage(AlbumItem albumItem, ImageView image) {
            if (albumItem != null) {
                ImageUtils.getInstance().showAlbum(albumItem.getLink(), image);
            }
        }

        public void bind(ViewHolder holder, Album album) {
            textTitle.setText(album.getTitle());
            // Shows the size of the member id list.
            textMembers.setText(String.valueOf(album.getMembersIds().size()));

            MyLog.e(TAG, "album:" + album.toString());
            // 0 items shows only image1 with the no-photos drawable, 1 shows image1 at full width,
            // 2 shows image1 and image2, and 3 or more shows all three tiles. Example: 7 items
            // with getPhotosCount 12 shows items 0 to 2 and the badge "+9".
            switch (album.getAlbumItems().size()) {
                case 0:
                    hideSecondPart(holder);
                    image1.setImageResource(R.drawable.ph_no_photos_in_list);
                    break;
                case 1:
                    hideSecondPart(holder);
                    showImage(album.getAlbumItems().get(0), image1);
                    break;
                case 2:
                    hideThirdPart(holder);
                    showImage(album.getAlbumItems().get(0), image1);
                    showImage(album.getAlbumItems().get(1), image2);
                    break;
                default:
                    showAllParts(holder);
                    showImage(album.getAlbumItems().get(0), image1);
                    showImage(album.getAlbumItems().get(1), image2);
                    showImage(album.getAlbumItems().get(2), image3);
                    // The badge uses getPhotosCount, not the item list size, and shows only above
                    // 3.
                    if (album.getPhotosCount() > 3){
                        textPhotoCount.setVisibility(View.VISIBLE);
                        String photoCount = "+" + (album.getPhotosCount() - 3);
                        textPhotoCount.setText(photoCount);
                    } else {
                        textPhotoCount.setVisibility(View.GONE);
                    }
                    break;
            }
        }
    }

    /**
     * Makes both side containers visible, gives image1 firstWidth, and sizes image2 and image3 to
     * secondWidth by secondHeight. image1 and image2 must sit in LinearLayouts and image3 in a
     * RelativeLayout, or the casts throw.
     */
    private void showAllParts(ViewHolder holder){
        holder.viewSecondPart.setVisibility(View.VISIBLE);
        holder.viewThirdPart.setVisibility(View.VISIBLE);

        LinearLayout.LayoutParams firstPartParams = (LinearLayout.LayoutParams) holder.image1.getLayoutParams();
        firstPartParams.width = firstWidth;
        holder.image1.setLayoutParams(firstPartParams);

        LinearLayout.LayoutParams secondPartParams = (LinearLayout.LayoutParams) holder.image2.getLayoutParams();
        secondPartParams.width = secondWidth;
        secondPartParams.height = secondHeight;
        holder.image2.setLayoutParams(secondPartParams);

        RelativeLayout.LayoutParams thirdPartParams = (RelativeLayout.LayoutParams) holder.image3.getLayoutParams();
        thirdPartParams.width = secondWidth;
        thirdPartParams.height = secondHeight;
        holder.image3.setLayoutParams(thirdPartParams);
    }

    /**
     * Hides the second container and stretches image1 to fullWidth; the third container's own
     * visibility is left as it is.
     */
    private void hideSecondPart(ViewHolder holder){
        holder.viewSecondPart.setVisibility(View.GONE);

        LinearLayout.LayoutParams firstPartParams = (LinearLayout.LayoutParams) holder.image1.getLayoutParams();
        firstPartParams.width = fullWidth;
        holder.image1.setLayoutParams(firstPartParams);
    }

    /**
     * Shows the second container without the third, and copies image1's layout height to image2 so
     * the two tiles line up.
     */
    private void hideThirdPart(ViewHolder holder){
        holder.viewSecondPart.setVisibility(View.VISIBLE);
        holder.viewThirdPart.setVisibility(View.GONE);

        LinearLayout.LayoutParams firstPartParams = (LinearLayout.LayoutParams) holder.image1.getLayoutParams();
        firstPartParams.width = firstWidth;
        holder.image1.setLayoutParams(firstPartParams);

        LinearLayout.LayoutParams secondPartParams = (LinearLayout.LayoutParams) holder.image2.getLayoutParams();
        secondPartParams.width = secondWidth;
        secondPartParams.height = firstPartParams.height;
        holder.image2.setLayoutParams(secondPartParams);
    }

    /**
     * Both callbacks receive the adapter position and the album id read at tap time.
     */
    public interface ClickListener {
        void onItemClick(int position, String albumId);
        void onMembersClick(int position, String albumId);
    }
}
