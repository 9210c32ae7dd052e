/*
 * Shows Request items as rows with the requesting user's avatar and a sentence built from the
 * request_text string. Row taps are forwarded by position to one listener, and getItem lets the
 * owner map that position back to its Request. The list is kept by reference, so the owner is
 * responsible for notifying the adapter when the list changes.
 */
package com.pelsarix.android.company;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelsarix.android.R;
import com.pelsarix.android.model.table.Request;
import com.pelsarix.android.model.table.User;
import com.pelsarix.android.utils.ImageUtils;

import java.util.List;

public class RequestAdapter extends RecyclerView.Adapter<RequestAdapter.ViewHolder> {

    private List<Request> list;
    private ClickListener clickListener;
    /**
     * Captured in onCreateViewHolder. getRequestText uses it to format strings during binding.
     */
    private Context context;

    public RequestAdapter(List<Request> list) {
        this.list = list;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        return new ViewHolder(LayoutInflater.from(context)
                .inflate(R.layout.list_request, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Request request = list.get(position);
        // The avatar is handed to the ImageUtils singleton along with the request's user, which
        // may be null.
        ImageUtils.getInstance().showProfileAvatar(request.getUser(), holder.imageAvatar);
        holder.textRequest.setText(getRequestText(request.getUser(), request));
    }

    @Nullable
    private String getRequestText(User user, Request request) {
        if(user!=null) {
            return context.getString(R.string.request_text, user.getNameLocal());
        }
        return null;
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Uses the same index the click listener reports, which lets the owner turn a tapped position
     * back into a Request.
     */
    public Request getItem(int i) {
        return list.get(i);
    }

    public void setOnItemClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private ImageView imageAvatar;
        private TextView textRequest;
        private TextView textTime;

        public ViewHolder(View view) {
            super(view);
            imageAvatar = view.findViewById(R.id.imageAvatar);
            textRequest = view.findViewById(R.id.textRequest);
            textTime = view.findViewById(R.id.textTime);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickListener.onItemClick(getAdapterPosition());
                }
            });
        }
    }

    public interface ClickListener {
        void onItemClick(int position);
    }

}
