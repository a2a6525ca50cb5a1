/*
 * Feeds a list view with a record's table of contents: each IndexRecordSection becomes a row whose
 * title is indented by its level and colored from the category's per-level styles. The caller
 * keeps track of the highlighted row through setCurrentlySelected, maps a page back to a row with
 * getPositionByPage, and swaps in a whole new list with refreshData.
 */
package com.quanetix.android.model;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.record.IndexRecordSection;
import com.quanetix.android.utility.SectionLevelStyle;

import java.util.ArrayList;

public class SectionsIndexAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<IndexRecordSection> sections;
    private ContentCategory category;
    private final String TAG = "SectionsIndexAdapter";
    /**
     * Row index drawn with the highlight color; it starts at 0, so the first row is highlighted
     * until the caller changes it.
     */
    private int currentlySelected = 0;

    public SectionsIndexAdapter(Context context, ArrayList<IndexRecordSection> sections, ContentCategory category) {
        super();
        this.context = context;
        this.sections = sections;
        this.category = category;
    }
    @Override
    public int getCount() {
        return sections.size();
    }

    @Override
    public Object getItem(int position) {
        return sections.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they change whenever refreshData puts a different list in
        // place.
        return position;
    }
    
    /**
     * The position of the section matching this page (if on multiple pages use the first).
     */
    public int getPositionByPage(String page) {
    	// Scans in list order, so the first matching section wins, and the comparison ignores
    	// case. A page with no match also yields 0, which callers cannot tell apart from a match
    	// on the first row.
    	int i=0;
    	for (IndexRecordSection section : sections) {
    		if (section.page.equalsIgnoreCase(page)) {
    			return i;
    		}
    		i++;
    	}
    	return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call and convertView is not reused, so no colors carry
        // over from an earlier row.
        View rowView = inflater.inflate(R.layout.sections_list_item, null);
        TextView txtTitle = (TextView) rowView.findViewById(R.id.list_item_tv);
        LinearLayout sectionsIndexLL = (LinearLayout) rowView.findViewById(R.id.sections_index_ll);
        IndexRecordSection irs = (IndexRecordSection) getItem(position);
        String prefix = "";
        // Adds four spaces per level: a level-2 section gets eight spaces before its title, and a
        // level-0 section gets none.
        for(int x = 0; x < irs.level; x++){
            prefix = prefix + "    ";
        }

        // Any exception while reading or parsing the category's style for this level, such as a
        // null style object or a bad color string, drops to the default colors in the catch block.
        try {

            // The selected row always takes the default highlight color, even when the category
            // defines its own font color. Its background still comes from the category.
            if(position == getCurrentlySelected()) {
                txtTitle.setTextColor(Color.parseColor(SectionLevelStyle.getDefaultHighlightColor(irs.level)));
            } else {
                txtTitle.setTextColor(Color.parseColor(category.sectionLevelStyleMap.get(irs.level).getFontColor()));
            }
            sectionsIndexLL.setBackgroundColor(Color.parseColor(category.sectionLevelStyleMap.get(irs.level).getBackgroundColor()));

        } catch (Exception e) {
            Log.e(TAG, "Error-> " + e.getMessage());

            // Both branches use the default background; only the text color differs between the
            // selected row and the others.
            if(position == getCurrentlySelected()) {
                sectionsIndexLL.setBackgroundColor(Color.parseColor(SectionLevelStyle.getDefaultBackgroundColor(irs.level)));
                txtTitle.setTextColor(Color.parseColor(SectionLevelStyle.getDefaultHighlightColor(irs.level)));
            } else {
                sectionsIndexLL.setBackgroundColor(Color.parseColor(SectionLevelStyle.getDefaultBackgroundColor(irs.level)));
                txtTitle.setTextColor(Color.parseColor(SectionLevelStyle.getDefaultFontColor(irs.level)));
            }
        }

        txtTitle.setText(prefix + sections.get(position).title);

        return rowView;
    }

    /**
     * Reads the category style directly, without the default fallback that getView uses.
     */
    public String getFontColorForView(int level) {
        return category.sectionLevelStyleMap.get(level).getFontColor();
    }

    public int getCurrentlySelected() {
        return currentlySelected;
    }

    /**
     * Does not redraw anything. Rows pick up the new selection the next time getView runs, for
     * example after notifyDataSetChanged.
     */
    public void setCurrentlySelected(int currentlySelected) {
        this.currentlySelected = currentlySelected;
    }

    public void refreshData(ArrayList<IndexRecordSection> sections) {
        // Keeps the given list reference rather than copying it, then notifies the view so every
        // row is rebuilt.
        this.sections = sections;
        notifyDataSetChanged();
    }
}
