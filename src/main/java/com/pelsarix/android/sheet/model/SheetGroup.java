package com.pelsarix.android.sheet.model;

import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;

import java.util.List;

/**
 * One sheet on the sheet screen: the title is Sheet.toString(), the items its recipients.
 */
public class SheetGroup extends ExpandableGroup<Recipient> {

    public SheetGroup(String title, List<Recipient> items) {
        super(title, items);
    }
}
