/*
 * Inflates the bookmark detail form and stores its type spinner, name, address and notes fields
 * and its cancel, save and find-location buttons in static fields of
 * LocationBookmarkEditableActivity. Other code reaches these views only through those fields; the
 * map fragment writes its suggested address into tv_lb_address.
 */
package com.valsabex.driver;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

public class LocationBookmarkEditTextFragment extends Fragment {

    public LocationBookmarkEditTextFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_edittextllocationbookmark, container, false);

        LocationBookmarkEditableActivity.spinner = (Spinner) rootView.findViewById(R.id.spn_lb_type);
        LocationBookmarkEditableActivity.edt_lb_name = (EditText) rootView.findViewById(R.id.edt_lb_name);
        // For a new bookmark the map fragment's address lookups write into this view, so it must
        // be assigned before the first lookup finishes.
        LocationBookmarkEditableActivity.tv_lb_address = (TextView) rootView.findViewById(R.id.tv_lb_address);
        LocationBookmarkEditableActivity.edt_lb_notes = (EditText) rootView.findViewById(R.id.edt_lb_notes);

        LocationBookmarkEditableActivity.btn_cancel_lb = (Button) rootView.findViewById(R.id.btn_cancel_lb);
        LocationBookmarkEditableActivity.btn_save_lb = (Button) rootView.findViewById(R.id.btn_save_lb);
        LocationBookmarkEditableActivity.btn_find_location = (Button) rootView.findViewById(R.id.btn_find_location);

        return rootView;
    }

}
