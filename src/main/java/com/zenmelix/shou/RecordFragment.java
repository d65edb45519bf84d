/*
 * Registers a receiver for the worker's status broadcasts while attached and mirrors the local
 * recording's status onto a button and a status line, with status 2 meaning recording. A tap
 * disables the button until the next status broadcast enables it again, then either toggles the
 * running recording or starts one with the default settings. The view also places a
 * RecordSettingFragment in its settings container.
 */
package com.zenmelix.shou;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zenmelix.shou.base.BaseFragment;
import com.zenmelix.shou.service.ScreenWorkerService;

/**
 * The record screen: the record settings and a button that starts or stops a local recording.
 */
public class RecordFragment extends BaseFragment {

    /**
     * Both views are null outside the view's lifetime, which onStatusChanged checks.
     */
    TextView statusText;
    Button recordButton;
    /**
     * Tracks the last status broadcast and decides whether a tap stops or starts.
     */
    boolean recording;

    /**
     * Registered from onAttach to onDetach, which outlasts the view, so a status can arrive while
     * no view exists.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Type 0 is a local recording.
            if (intent.getIntExtra("type", -1) == 0) {
                // A missing status reads as 0, which counts as not recording.
                onStatusChanged(intent.getIntExtra("status", 0));
            }
        }
    };

    public static RecordFragment newInstance() {
        return new RecordFragment();
    }

    final void onStatusChanged(int status) {
        // Any status other than 2 counts as not recording; the flag is updated even when there is
        // no view.
        recording = status == 2;
        if (recordButton != null) {
            recordButton.setEnabled(true);
            recordButton.setText(recording ? R.string.action_stop_recording : R.string.action_start_recording);
            statusText.setText(recording ? R.string.msg_recording : R.string.msg_not_recording);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        activity.registerReceiver(statusReceiver, new IntentFilter("com.zenmelix.shou.worker.STATUS_CHANGED"));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        getActivity().unregisterReceiver(statusReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_record, container, false);
        statusText = (TextView) view.findViewById(R.id.record_status);
        recordButton = (Button) view.findViewById(R.id.record_button);
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stays disabled until a status broadcast reaches onStatusChanged, which prevents
                // repeated taps from sending several commands.
                recordButton.setEnabled(false);
                if (recording) {
                    ScreenWorkerService.toggleRecording(getActivity());
                } else {
                    ScreenWorkerService.startDefault(getActivity());
                }
            }
        });
        // Uses the activity's framework FragmentManager, not this fragment's child manager;
        // commitAllowingStateLoss lets the commit go through even after the activity's state was
        // saved.
        getActivity().getFragmentManager().beginTransaction()
                .replace(R.id.record_settings_container, new RecordSettingFragment())
                .commitAllowingStateLoss();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the views makes a later status broadcast skip the UI update instead of writing
        // into a destroyed layout.
        statusText = null;
        recordButton = null;
    }
}
