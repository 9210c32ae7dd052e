/*
 * Holds the companies found under the "data" key of a JSON reply. setData replaces the list, and
 * getCompanies returns null until Gson or setData fills it.
 */
package com.pelsarix.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.pelsarix.android.model.table.Company;

import java.util.List;

public class CompanyList {

    @SerializedName("data")
    @Expose
    private List<Company> companies = null;

    public List<Company> getCompanies() {
        return companies;
    }

    public void setData(List<Company> companies) {
        this.companies = companies;
    }

}
