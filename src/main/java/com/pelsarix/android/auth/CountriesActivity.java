/*
 * Loads the country list once from a JSON string resource into CountriesAdapter, narrows it as the
 * user types and finishes with the picked Country as the result.
 */
package com.pelsarix.android.auth;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pelsarix.android.R;
import com.pelsarix.android.model.Country;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Country picker for ConfirmActivity (request 100). Lists R.string.json_countries with a search
 * field and returns the tapped Country as the "country" extra.
 */
public class CountriesActivity extends AppCompatActivity {

    private CountriesAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_countries);

        // The full list is built only here; later typing filters the adapter and never reads the
        // resource again.
        adapter = new CountriesAdapter(getCountries());
        adapter.setOnItemClickListener(new CountriesAdapter.ClickListener() {
            @Override
            public void onItemClick(int position) {
                Intent data = new Intent();
                data.putExtra("country", adapter.getCountry(position));
                // Leaving with Back sets no result, so the caller gets RESULT_CANCELED and no
                // extra.
                setResult(RESULT_OK, data);
                finish();
            }
        });

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        EditText editText = findViewById(R.id.editText);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filters on every change, using the whole current text.
                adapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Keys "Code", "Country" and "CountryLt" map to the Country fields; the name gets the same
     * "__" / "_" replacement as in IntroActivity.
     */
    private List<Country> getCountries() {
        List<Country> countries = new ArrayList<>();
        Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE).create();
        try {
            JSONArray array = new JSONArray(getString(R.string.json_countries));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                // The "__" replacement must come first: "Korea__South" becomes "Korea, South",
                // whereas replacing "_" first would give two spaces; "New_Zealand" becomes "New
                // Zealand".
                object.put("Country", object.getString("Country").replace("__", ", ").replace("_", " "));
                // Serialising the edited object again lets Gson map the changed value through
                // UPPER_CAMEL_CASE like the other keys.
                countries.add(gson.fromJson(object.toString(), Country.class));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return countries;
    }
}
