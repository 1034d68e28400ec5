/*
 * Fills each bookmark row with its name in text1 and its address in text2, reusing the row view
 * the list hands back and inflating one only when there is none. Both texts are set on every call,
 * because a reused row still shows the previous bookmark.
 */
package com.valsabex.driver;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valsabex.driver.WebService.LocationBookmark;

import java.util.List;

/**
 * Two views per row: text1 for the bookmark's name and text2 for its address. Rows keep the
 * order of the list, which the click handler indexes by position.
 */
public class ListViewLocationBookmarkAdapter extends ArrayAdapter<LocationBookmark> {

    private int layoutResourceId;
    private Context context;
    /**
     * The same list given to super, read by position in getView, so row i is bookmark i.
     */
    private List<LocationBookmark> objects = null;

    public ListViewLocationBookmarkAdapter(Context context, int layoutResourceId, List<LocationBookmark> objects) {
        super(context, layoutResourceId, objects);
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.objects = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            // The context is cast to Activity, so the adapter must be built with an Activity.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            v = inflater.inflate(layoutResourceId, parent, false);
        }

        LocationBookmark locationBookmark = objects.get(position);
        // The row layout must contain both text1 and text2.
        TextView tv_name = (TextView) v.findViewById(R.id.text1);
        TextView tv_address = (TextView) v.findViewById(R.id.text2);
        tv_name.setText(locationBookmark.getLBName());
        tv_address.setText(locationBookmark.getAddress());
        return v;
    }
}
