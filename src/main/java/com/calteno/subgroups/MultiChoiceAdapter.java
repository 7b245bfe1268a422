/*
 * List adapter whose rows show an item's name and a checkbox. The checkbox is ticked when
 * AppState's pending sub-groups hold an entry whose classId equals the item's id parsed as an int.
 * Each row is inflated once and reused through a holder stored in its tag. The label also carries
 * the item's name and id under TAG_NAME and TAG_ID, so code holding the view can read them back.
 */
package com.calteno.subgroups;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.calteno.AppState;
import com.calteno.R;

public class MultiChoiceAdapter extends BaseArrayAdapter<ItemData> {

    /**
     * These start as null and -1, and nothing in this class changes them.
     */
    public View selectedView = null;
    public int selectedPosition = -1;

    public MultiChoiceAdapter(Activity activity, ItemData[] items)
    {
        super(activity, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        MultiViewHolder holder;

        // A null convertView means there is no row to recycle, so one is inflated and its holder
        // is stored as the tag; a recycled row gives that holder back.
        if (convertView == null) {
            holder = new MultiViewHolder();
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_popup_multi, parent, false);
            holder.bindView(convertView);
        } else {
            // holder
            holder = (MultiViewHolder) convertView.getTag();
        }

        ItemData item = items[position];
       // A null entry leaves a recycled row showing whatever it last held.
       if (item != null) {
            holder.label.setText(item.itemName);

            boolean isInList = false;
            // This is a linear scan over the pending list for each row. Integer.parseInt throws
            // NumberFormatException if itemId is not a decimal integer.
            for(int i = 0; i < AppState.getPendingSubGroups().size(); i++)
            {
                if(AppState.getPendingSubGroups().get(i).classId == Integer.parseInt(item.itemId))
                {
                    isInList = true;
                    break;
                }
            }

           // The checkbox is set on every bind, including to false, because a recycled row may
           // still show a previous item's check.
           holder.checkBox.setChecked(isInList);
            // String.valueOf turns a null name or id into the string "null".
            holder.label.setTag(R.id.TAG_NAME, String.valueOf(item.itemName));
            holder.label.setTag(R.id.TAG_ID, String.valueOf(item.itemId));
        }

        return convertView;
    }


    /**
     * Keeps the two child views so that findViewById runs only once per inflated row.
     */
    private class MultiViewHolder {
        TextView label;
        CheckBox checkBox;

        public void bindView(View v) {
            label = (TextView) v.findViewById(R.id.itemPopupMulti_tv);
            checkBox = (CheckBox) v.findViewById(R.id.itemPopupMulti_cb);

            v.setTag(this);
        }
    }
}
