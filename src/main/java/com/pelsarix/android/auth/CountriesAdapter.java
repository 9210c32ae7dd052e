/*
 * Shows countries in a RecyclerView and narrows them with a text filter. The unfiltered countries
 * stay in filterList, while list holds the ones displayed. Filtering always searches the full
 * list, and publishResults swaps in the result and redraws. Row clicks report an adapter position,
 * which getCountry resolves against the displayed, possibly filtered, list; callers therefore look
 * countries up through the adapter, not their own copy.
 */
package com.pelsarix.android.auth;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.pelsarix.android.R;
import com.pelsarix.android.model.Country;

import java.util.ArrayList;
import java.util.List;

public class CountriesAdapter extends RecyclerView.Adapter<CountriesAdapter.ViewHolder> implements Filterable {

    /**
     * Both start as the same list. Only publishResults replaces list, so filterList keeps every
     * country.
     */
    private List<Country> list, filterList;
    private ClickListener clickListener;
    private MyFilter myFilter;


    public CountriesAdapter(List<Country> list) {
        this.list = list;
        filterList = list;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_countries, viewGroup, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        Country country = list.get(i);
        viewHolder.textCountry.setText(country.getCountry());
        viewHolder.textCountryLt.setText(country.getCountryLt());
        // The "+" is added here for display only.
        viewHolder.textCode.setText("+" + country.getCode());
    }

    public Country getCountry(int position) {
        return list.get(position);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public void setOnItemClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }



    public class ViewHolder extends RecyclerView.ViewHolder {

        private TextView textCountry;
        private TextView textCountryLt;
        private TextView textCode;


        public ViewHolder(View v) {
            super(v);
            textCountry = v.findViewById(R.id.textCountry);
            textCountryLt = v.findViewById(R.id.textCountryLt);
            textCode = v.findViewById(R.id.textCode);

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A listener must be set before rows are clicked. The position refers to the
                    // currently displayed list.
                    clickListener.onItemClick(getAdapterPosition());
                }
            });
        }
    }



    public interface ClickListener {
        void onItemClick(int position);
    }


    @Override
    public Filter getFilter() {
        // Created lazily and reused, so all callers share one filter.
        if (myFilter == null) myFilter = new MyFilter();
        return myFilter;
    }


    public class MyFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            FilterResults results = new FilterResults();

            // Matching is a case-insensitive substring test on either name; for example, "rus"
            // keeps a country whose name or alternate name contains "Rus". A null or empty query
            // restores the full list.
            if (charSequence != null && charSequence.length() > 0) {
                charSequence = charSequence.toString().toLowerCase();

                // This local shadows the field, which is why the loop names
                // CountriesAdapter.this.filterList; in the else branch below, filterList is the
                // field again.
                List<Country> filterList = new ArrayList<>();

                for (Country country : CountriesAdapter.this.filterList) {
                    if (country.getCountry().toLowerCase().contains(charSequence) ||
                            country.getCountryLt().toLowerCase().contains(charSequence)) {
                        filterList.add(country);
                    }
                }

                results.count = filterList.size();
                results.values = filterList;

            } else {
                results.count = filterList.size();
                results.values = CountriesAdapter.this.filterList;
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults results) {
            // Replaces the displayed list and redraws every row, so positions from before the
            // filter change no longer apply.
            list = (List<Country>) results.values;
            notifyDataSetChanged();
        }
    }
}
