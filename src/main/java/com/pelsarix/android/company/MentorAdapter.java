/*
 * Shows a row of user avatars, with the last entry marked as current, and reports taps by adapter
 * position. One entry is a special case: the row stretches to full width and shows the current
 * user's name and rank, while more entries show avatars only.
 */
package com.pelsarix.android.company;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelsarix.android.R;
import com.pelsarix.android.UserConfig;
import com.pelsarix.android.model.table.User;
import com.pelsarix.android.utils.ImageUtils;

import java.util.List;

public class MentorAdapter extends RecyclerView.Adapter<MentorAdapter.ViewHolder> {
	/**
	 * Kept by reference, so the owner can change this list and then call notifyDataSetChanged to
	 * update the row.
	 */
	private List<User> list;
	private ClickListener clickListener;
	private Context context;

	public class ViewHolder extends RecyclerView.ViewHolder {
		private ImageView imageAvatar;
		private TextView textName;
		private TextView textRank;
		private View layout;
		private View viewTexts;

		public ViewHolder(View view) {
			super(view);

			layout = view.findViewById(R.id.layout);
			imageAvatar = view.findViewById(R.id.imageAvatar);
			viewTexts = view.findViewById(R.id.viewTexts);
			textName = view.findViewById(R.id.textName);
			textRank = view.findViewById(R.id.textRank);

			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// setOnItemClickListener must be called before the first tap, as the listener
					// is used here without a null check.
					clickListener.onItemClick(getAdapterPosition());
				}
			});
		}
	}

	public MentorAdapter(List<User> list) {
		this.list = list;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(context = parent.getContext()).inflate(R.layout.list_mentor, parent, false);
		return new ViewHolder(v);
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		// Only the current user is shown: display the name and rank as well
		if (list.size() == 1) {
			holder.viewTexts.setVisibility(View.VISIBLE);
			holder.textName.setText(UserConfig.currentUser.getName());
			holder.textRank.setText(UserConfig.currentUser.getRank().getName());
			// Both branches set visibility and layout params because recycled holders can switch
			// between the one-entry and many-entry layouts.
			holder.layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		} else {
			// With several entries the text block is hidden and each item shrinks to its avatar
			// width.
			holder.viewTexts.setVisibility(View.GONE);
			holder.layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		ImageUtils.getInstance().showProfileAvatar(list.get(position), holder.imageAvatar);

		// Only the last position gets the primary-colour background. With three users, positions 0
		// and 1 are transparent and position 2 is coloured.
		if (position + 1 == list.size()) {
			holder.imageAvatar.setBackgroundResource(R.color.colorPrimary);
		} else {
			holder.imageAvatar.setBackgroundResource(android.R.color.transparent);
		}
	}

	public void setOnItemClickListener(ClickListener clickListener) {
		this.clickListener = clickListener;
	}

	public User getUser(int position) {
		return list.get(position);
	}

	@Override
	public int getItemCount() {
		return list.size();
	}

	public interface ClickListener {
		void onItemClick(int position);
	}
}
