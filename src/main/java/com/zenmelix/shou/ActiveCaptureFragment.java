package com.zenmelix.shou;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenmelix.shou.base.BaseFragment;
import com.zenmelix.shou.service.ScreenWorkerService;

/**
 * Shown when the record screen opens while the worker is already capturing: what runs, the
 * address a browser can watch it on (device capture), and a button that stops it.
 */
public class ActiveCaptureFragment extends BaseFragment {

    /**
     * @param recordType the record screen's type: 0 mirror, 1 record, 2 broadcast
     */
    public static ActiveCaptureFragment newInstance(int recordType) {
        ActiveCaptureFragment fragment = new ActiveCaptureFragment();
        Bundle args = new Bundle();
        // The same key as RecordActivity's extra, which SingleFragmentActivity passes as the arguments.
        args.putInt("record_type", recordType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_active_capture, container, false);
        TextView text = (TextView) view.findViewById(R.id.active_capture_text);
        TextView urlText = (TextView) view.findViewById(R.id.active_capture_url);
        int recordType = getArguments().getInt("record_type", 2);
        switch (recordType) {
            case 0:
                text.setText(R.string.msg_streaming);
                break;
            case 1:
                text.setText(R.string.msg_recording);
                break;
            default:
                text.setText(R.string.msg_live);
                break;
        }
        String url = ScreenWorkerService.getRecordingUrl(getActivity());
        if (!TextUtils.isEmpty(url)) {
            urlText.setVisibility(View.VISIBLE);
            urlText.setText(url);
        }
        view.findViewById(R.id.active_capture_stop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScreenWorkerService.toggleRecording(getActivity());
                getActivity().finish();
            }
        });
        return view;
    }
}
