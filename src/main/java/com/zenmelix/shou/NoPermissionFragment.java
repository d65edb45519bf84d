/*
 * Shows a title matching the record type in the arguments and a retry button that asks the host
 * RecordActivity to restart. The no-argument factory uses type 2.
 */
package com.zenmelix.shou;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenmelix.shou.base.BaseFragment;

/**
 * Shown when screen capture was refused or is unavailable. Retrying opens the record screen again,
 * which asks once more.
 */
public class NoPermissionFragment extends BaseFragment {

    public static NoPermissionFragment newInstance() {
        // The default of 2 matches the fallback read in onCreateView.
        return newInstance(2);
    }

    /**
     * @param recordType the record screen's type: 0 mirror, 1 record, 2 broadcast
     */
    public static NoPermissionFragment newInstance(int recordType) {
        NoPermissionFragment fragment = new NoPermissionFragment();
        Bundle args = new Bundle();
        args.putInt("record_type", recordType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_no_permission, container, false);
        TextView title = (TextView) view.findViewById(R.id.no_permission_title);
        // A missing argument or any value other than 0 or 1 shows the broadcast title.
        switch (getArguments().getInt("record_type", 2)) {
            case 0:
                title.setText(R.string.activity_screen_fab_mirror);
                break;
            case 1:
                title.setText(R.string.activity_screen_fab_record);
                break;
            default:
                title.setText(R.string.activity_screen_fab_broadcast);
                break;
        }
        // The host must be a RecordActivity; any other host makes this cast throw when retry is
        // tapped.
        view.findViewById(R.id.no_permission_retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((RecordActivity) getActivity()).restartActivity();
            }
        });
        return view;
    }
}
