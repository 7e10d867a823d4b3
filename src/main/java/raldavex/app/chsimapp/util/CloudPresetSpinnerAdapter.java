/*
 * Adapter that shows CloudPreset entries in a spinner using a custom row layout with name, height,
 * thickness, PBL text and backlight indicators. The closed spinner and its drop-down list share
 * one row builder, and items are read from the list given to the constructor.
 */
package raldavex.app.chsimapp.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import raldavex.app.chsimapp.R;

public class CloudPresetSpinnerAdapter extends ArrayAdapter<CloudPreset> {
    private List<CloudPreset> mItems;
    private LayoutInflater mInflater;

    /**
     * Drawables chosen per backlight flag: a checked box when the flag is on, an empty box when it
     * is off.
     */
    private static int BL_ON_IMAGERES = R.drawable.ic_check_box_blue_18dp;
    private static int BL_OFF_IMAGERES = R.drawable.ic_check_box_outline_blank_blue_18dp;

    public CloudPresetSpinnerAdapter(Context context, List<CloudPreset> items) {
        super(context, android.R.layout.simple_dropdown_item_1line, items);
        // The same list is handed to ArrayAdapter, and getItem and getView read it directly by
        // position.
        this.mItems = items;
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getDropDownView(int position, View view, ViewGroup parent) {
        // Drop-down rows reuse getView, so the open list looks the same as the selected item.
        return getView(position, view, parent);
    }

    @Override
    public CloudPreset getItem(int position) {
        return this.mItems.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused, and every field is rewritten below, so no text or image from
        // an earlier preset remains.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.listitem_cloudpreset, null);
        }
        ((TextView) convertView.findViewById(R.id.cloud_name)).setText(mItems.get(position).Name);

        ((TextView) convertView.findViewById(R.id.cloud_height)).setText(mItems.get(position).CloudHeightDesc);
        ((TextView) convertView.findViewById(R.id.cloud_thick)).setText(mItems.get(position).CloudThicknessDesc);
        ((TextView) convertView.findViewById(R.id.cloud_pbl)).setText(mItems.get(position).CloudPBLDesc);
        ((TextView) convertView.findViewById(R.id.cloud_backlight)).setText(String.format("%1$c%2$c%3$c",
                (mItems.get(position).CloudBacklight[0] ? 'X' : 'O'),
                (mItems.get(position).CloudBacklight[1] ? 'X' : 'O'),
                (mItems.get(position).CloudBacklight[2] ? 'X' : 'O')));
        ((ImageView) convertView.findViewById(R.id.cloud_backlight_1)).setImageResource(mItems.get(position).CloudBacklight[0] ? BL_ON_IMAGERES : BL_OFF_IMAGERES);
        ((ImageView) convertView.findViewById(R.id.cloud_backlight_2)).setImageResource(mItems.get(position).CloudBacklight[1] ? BL_ON_IMAGERES : BL_OFF_IMAGERES);
        ((ImageView) convertView.findViewById(R.id.cloud_backlight_3)).setImageResource(mItems.get(position).CloudBacklight[2] ? BL_ON_IMAGERES : BL_OFF_IMAGERES);

        return convertView;
    }
}
