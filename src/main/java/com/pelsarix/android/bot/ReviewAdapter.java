/*
 * Lists reviews, optionally narrowed by a text query. The filter only normalizes the query:
 * performFiltering returns it as the result value, and publishResults stores it and refreshes the
 * list. getItemCount, getReview and onBindViewHolder each rebuild the filtered view of the current
 * list on demand. Taps on a row and on its delete icon reach the ClickListener with a position in
 * that filtered view.
 */
package com.pelsarix.android.bot;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelsarix.android.R;
import com.pelsarix.android.botreview.Review;
import com.pelsarix.android.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Review rows: title, author and date, with a delete icon for the user's own reviews. Holds the
 * caller's list by reference; the filter keeps only the query and the rows are picked from the
 * current list each time, so reviews the caller adds or removes show after a notify call.
 */
public class ReviewAdapter extends RecyclerView.Adapter<ReviewAdapter.ViewHolder> implements Filterable {

    private List<Review> list;
    private boolean isMyReviews;
    /**
     * An empty string means no filtering. The field is never null, because publishResults only
     * assigns a non-null string.
     */
    private String query = "";
    private ClickListener clickListener;

    public ReviewAdapter(List<Review> list, boolean isMyReviews) {
        this.list = list;
        this.isMyReviews = isMyReviews;
    }

    /**
     * The reviews whose title or body contains the query, ignoring case; all of them when the
     * query is empty.
     */
    private List<Review> getItems() {
        // With no query the caller's own list is returned, not a copy.
        if (query.isEmpty()) return list;
        // The filtered list is rebuilt on every call, so each count and each bind makes a pass
        // over all reviews.
        List<Review> res = new ArrayList<>();
        for (Review review : list) {
            if (contains(review.getTitle()) || contains(review.getBody())) res.add(review);
        }
        return res;
    }

    private boolean contains(String text) {
        // The query was lowercased with the same default locale, so the match ignores case. The
        // query "pain" matches the title "Back PAIN". A null title or body never matches.
        return text != null && text.toLowerCase(Locale.getDefault()).contains(query);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_review, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Review review = getReview(position);
        holder.textTitle.setText(review.getTitle());
        holder.textName.setText(review.getAuthorName());
        holder.textCreatedTime.setText(TimeUtils.getTimeFromISO(review.getCreatedAt()));
        // The delete icon is decided for the whole adapter, so every row shows it when isMyReviews
        // is true.
        holder.imageDelete.setVisibility(isMyReviews ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return getItems().size();
    }

    /**
     * The position indexes the filtered view. If the query matches reviews 2 and 5 of the list,
     * position 1 returns review 5, so callers should use this method rather than their own list.
     */
    public Review getReview(int position) {
        return getItems().get(position);
    }

    public void setClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // A null constraint becomes "" and clears the filter. "  Foo " becomes "foo".
                results.values = constraint == null ? "" : constraint.toString().trim().toLowerCase(Locale.getDefault());
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The Filter class runs publishResults on the main thread, so the query changes on
                // the thread that binds rows.
                query = (String) results.values;
                notifyDataSetChanged();
            }
        };
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView textTitle, textName, textCreatedTime;
        private ImageView imageDelete;

        public ViewHolder(View itemView) {
            super(itemView);
            textTitle = itemView.findViewById(R.id.textTitle);
            textName = itemView.findViewById(R.id.textName);
            textCreatedTime = itemView.findViewById(R.id.textCreatedTime);
            imageDelete = itemView.findViewById(R.id.imageDelete);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION)
                        clickListener.onItemClick(getAdapterPosition());
                }
            });
            imageDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The delete tap also passes the filtered position, which getReview resolves
                    // to the right review.
                    if (clickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION)
                        clickListener.onItemDeleteClick(getAdapterPosition());
                }
            });
        }
    }

    public interface ClickListener {
        void onItemDeleteClick(int position);

        void onItemClick(int position);
    }
}
