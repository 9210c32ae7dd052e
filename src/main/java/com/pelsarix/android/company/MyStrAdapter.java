/*
 * Lists users with name, rank, avatar and a tappable child count, and can narrow them to one
 * mentor's children. The list passed in is kept as the filter source, and `list` is what rows
 * show. MyFilter replaces `list` with the matching subset, and getUser and getItemCount read from
 * that shown list. Row taps and count taps are reported by position through two separate
 * listeners.
 */
package com.pelsarix.android.company;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelsarix.android.R;
import com.pelsarix.android.model.table.User;
import com.pelsarix.android.utils.ImageUtils;

import java.util.ArrayList;
import java.util.List;

public class MyStrAdapter extends RecyclerView.Adapter<MyStrAdapter.ViewHolder> implements Filterable {
	private List<User> list;
	/**
	 * Starts as the same object as list. Later filters search this object, so items the caller
	 * appends to it become filterable.
	 */
	private List<User> filterList;
	private ClickListener clickListener;
	private CountClickListener countClickListener;
	private Context context;
	private MyFilter myFilter;

	public class ViewHolder extends RecyclerView.ViewHolder {
		private ImageView imageAvatar;
		private TextView textName;
		private TextView textRank;
		private TextView textCount;

		public ViewHolder(View view) {
			super(view);

			textName = view.findViewById(R.id.textName);
			textRank = view.findViewById(R.id.textRank);
			textCount = view.findViewById(R.id.textCount);
			imageAvatar = view.findViewById(R.id.imageAvatar);

			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Both listeners must be set before the first tap, because they are called
					// without a null check.
					clickListener.onItemClick(getAdapterPosition());
				}
			});

			textCount.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Count taps are reported separately from row taps so the owner can drill into
					// that user's children.
					countClickListener.onCountClick(getAdapterPosition());
				}
			});
		}
	}

	public MyStrAdapter(List<User> list) {
		this.list = list;
		filterList = list;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_str, parent, false);
		context = parent.getContext();
		return new ViewHolder(v);
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		User user = getUser(position);
		holder.textName.setText(user.getNameLocal());
		// A missing rank hides the view but keeps its space; a recycled holder shows it again in
		// the check below.
		if (user.getRank() != null) {
			holder.textRank.setText(user.getRank().getName());
		} else {
			holder.textRank.setVisibility(View.INVISIBLE);
		}

		holder.imageAvatar.setBackground(null);
		ImageUtils.getInstance().showProfileAvatar(user, holder.imageAvatar);

		// The count view appears only for users with children, e.g. a strCount of 3 shows "3";
		// with 0 the view is gone and no drill-down is possible.
		if (user.getStrCount() > 0) {
			holder.textCount.setText(String.valueOf(user.getStrCount()));
			holder.textCount.setVisibility(View.VISIBLE);
		} else {
			holder.textCount.setVisibility(View.GONE);
		}
		if (user.getRank() != null) {
			holder.textRank.setText(user.getRank().getName());
			holder.textRank.setVisibility(View.VISIBLE);
		}
	}

	public void setOnItemClickListener(ClickListener clickListener) {
		this.clickListener = clickListener;
	}

	public void setCountClickListener(CountClickListener countClickListener) {
		this.countClickListener = countClickListener;
	}

	/**
	 * Reads the shown list, so after filtering, positions match the visible rows and not the full
	 * source.
	 */
	public User getUser(int position) {
		return list.get(position);
	}

	@Override
	public int getItemCount() {
		return list.size();
	}

	@Override
	public Filter getFilter() {
		// One filter instance is created on first use and reused by later calls.
		if (myFilter == null) {
			myFilter = new MyFilter();
		}
		return myFilter;
	}

	// Filters users by mentor id; an empty constraint shows all users
	public class MyFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults results = new FilterResults();
			if (constraint != null && constraint.length() > 0) {
				List<User> filterUsers = new ArrayList<>();
				for (User user : filterList) {
					// String.equals is true only for a String with the same characters, so the
					// mentor id must be passed as a String constraint.
					if (user.getMentorId().equals(constraint))
						filterUsers.add(user);
				}
				results.count = filterUsers.size();
				results.values = filterUsers;
			} else {
				results.count = filterList.size();
				results.values = filterList;
			}
			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// Assigns the result list; with an empty constraint this is filterList itself, so list
			// and filterList become the same object again.
			list = (List<User>) results.values;
			notifyDataSetChanged();
		}
	}

	public interface ClickListener {
		void onItemClick(int position);
	}

	public interface CountClickListener {
		void onCountClick(int position);
	}
}
