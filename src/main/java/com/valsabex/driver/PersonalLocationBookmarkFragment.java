/*
 * Inflates the personal bookmark layout and stores its list, empty-state text and add button in
 * static fields of LocationBookmarkActivity, which works with them from there. The fragment itself
 * keeps no references or logic.
 */
package com.valsabex.driver;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

public class PersonalLocationBookmarkFragment extends Fragment {

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_personallocationbookmark, container, false);
        
        // Each new view overwrites these static fields, so they point at the latest inflated
        // layout.
        LocationBookmarkActivity.lsv_personalLocationBookmark = (ListView)rootView.findViewById(R.id.lsv_personal);
        LocationBookmarkActivity.tv_personal_empty = (TextView)rootView.findViewById(R.id.tv_personal_empty);
        LocationBookmarkActivity.btn_add_lb = (Button)rootView.findViewById(R.id.btn_add_location_bookmark);
        
        return rootView;
    }
}
