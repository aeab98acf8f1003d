/*
 * Shows a list of BatteryStatus entries in a bottom-sheet dialog. onCreateView inflates the layout
 * and reads an optional serializable list stored under the "KeyfobData" argument key, using an
 * empty list when that list is absent. It binds the list to the ListView through a
 * BottomSheetAdapter, then reapplies any list state held in the state field.
 */
package com.cyvitix.smartLink;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.cyvitix.smartLink.Adapter.BottomSheetAdapter;
import com.cyvitix.smartLink.Model.BatteryStatus;

import java.util.ArrayList;

public class BottomSheetFragment extends BottomSheetDialogFragment {
    ArrayList<BatteryStatus> KeyfobDataList;

    ListView listViewTag;
    protected View mHeader;
    private Parcelable state;

    private BottomSheetAdapter adapterListView;

    public BottomSheetFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bottom_sheet, container, false);
        setStyle(STYLE_NORMAL, R.style.AppBottomSheetDialogTheme);
        KeyfobDataList = new ArrayList<BatteryStatus>();
        Bundle arguments = getArguments();
        // If there are no arguments or no value under the key, the list stays empty, so the
        // adapter never receives null.
        if(arguments != null && arguments.getSerializable("KeyfobData") != null) {
            Log.d("BottomSheetInside","bottomSheetInside");
            // The cast is unchecked; a value of another type under this key fails with a
            // ClassCastException.
            KeyfobDataList = (ArrayList<BatteryStatus>) arguments.getSerializable("KeyfobData");
        }
        Log.d("BottomSheetOutside","bottomSheetOutside");
        adapterListView = new BottomSheetAdapter(getContext(), KeyfobDataList);
        listViewTag = view.findViewById(R.id.bottom_sheet_list);
        listViewTag.setAdapter(adapterListView);
        if(state != null) {
            listViewTag.onRestoreInstanceState(state);
        }

        return view;
    }

    /**
     * No arguments are set here, so a sheet made this way shows an empty list unless setArguments
     * is called before it is shown.
     */
    public static BottomSheetFragment newInstance() {
        return new BottomSheetFragment();
    }

}
