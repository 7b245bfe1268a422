/*
 * List adapter with a single label per row: each row shows an item's name, and the label carries
 * the name and id under TAG_NAME and TAG_ID. Rows are inflated from item_lv_subgroup on first use
 * and reused after that, with a holder kept in the view's tag to avoid repeated lookups.
 */
package com.calteno.subgroups;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calteno.R;

public class SubgroupAdapter extends BaseArrayAdapter<ItemData> {

    /**
     * These start as null and -1, and nothing in this class changes them.
     */
    public View selectedView = null;
    public int selectedPosition = -1;

    public SubgroupAdapter(Activity activity, ItemData[] items)
    {
        super(activity, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        SubgroupViewHolder holder;

        // A null convertView means a fresh row is inflated; otherwise the holder set by bindView
        // is taken from the tag.
        if (convertView == null) {
            holder = new SubgroupViewHolder();
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_lv_subgroup, parent, false);
            holder.bindView(convertView);
        } else {
            // holder
            holder = (SubgroupViewHolder) convertView.getTag();
        }

        ItemData item = items[position];
        // A null entry leaves a recycled row showing its previous text and tags.
        if (item != null) {
            holder.label.setText(item.itemName);
            // A null name or id is stored as the string "null", since String.valueOf converts it.
            holder.label.setTag(R.id.TAG_NAME, String.valueOf(item.itemName));
            holder.label.setTag(R.id.TAG_ID, String.valueOf(item.itemId));
        }

        return convertView;
    }


    /**
     * Keeps the label view so that findViewById runs only once per inflated row.
     */
    private class SubgroupViewHolder {
        TextView label;

        public void bindView(View v) {
            label = (TextView) v.findViewById(R.id.itemLVSubgroup_tv);

            v.setTag(this);
        }
    }
}
