package com.valsabex.driver;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Page 1 of LocationBookmarkActivity: the center's bookmarks, read only. LocationBookmarkActivity
 * fills the list once both tab views exist. It has no add button, so btn_add_lb, which the
 * personal tab sets, is left alone.
 */
public class CenterLocationBookmarkFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_centerlocationbookmark, container, false);

        // These views go into static fields of LocationBookmarkActivity. They are null until this
        // view is created and are replaced each time it is created again.
        LocationBookmarkActivity.lsv_centerLocationBookmark = (ListView) rootView.findViewById(R.id.lsv_center);
        LocationBookmarkActivity.tv_center_empty = (TextView) rootView.findViewById(R.id.tv_center_empty);

        return rootView;
    }
}
