/*
 * Shows what the screen worker is capturing and a button that stops it. Status broadcasts from the
 * worker keep the display current. The receiver lives from onAttach to onDetach, but the views
 * only exist from onCreateView to onDestroyView, so broadcasts can arrive when there is nothing to
 * update. Pressing stop disables the button and toggles recording through ScreenWorkerService. A
 * later broadcast with a status other than 2 then hides the button.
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
 * Shown while the screen worker runs a capture: what it does, and a button that stops it.
 */
public class StreamingFragment extends BaseFragment {

    TextView statusText;
    Button stopButton;

    /**
     * Missing extras read as 0, and status 0 shows the finished state.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onStatusChanged(intent.getIntExtra("type", 0), intent.getIntExtra("status", 0));
        }
    };

    public static StreamingFragment newInstance() {
        return new StreamingFragment();
    }

    /**
     * Only status 2 shows the running text and an enabled stop button, which undoes the disable
     * that a click set. Any other status shows the finished message and hides the button.
     */
    final void onStatusChanged(int type, int status) {
        if (statusText == null) {
            return;
        }
        if (status == 2) {
            statusText.setText(textForType(type));
            stopButton.setVisibility(View.VISIBLE);
            stopButton.setEnabled(true);
        } else {
            statusText.setText(R.string.msg_finished_sharing);
            stopButton.setVisibility(View.GONE);
        }
    }

    /**
     * Type 0 is recording and 2 is live; every other value, 1 included, is streaming.
     */
    private static int textForType(int type) {
        switch (type) {
            case 0:
                return R.string.msg_recording;
            case 2:
                return R.string.msg_live;
            default:
                return R.string.msg_streaming;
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
        View view = inflater.inflate(R.layout.fragment_streaming, container, false);
        statusText = (TextView) view.findViewById(R.id.streaming_status);
        stopButton = (Button) view.findViewById(R.id.streaming_stop);
        // Shows the worker's current type before any broadcast arrives.
        statusText.setText(textForType(ScreenWorkerService.getRecordingType(getActivity())));
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled so a second tap cannot toggle again before the worker reports its new
                // status.
                stopButton.setEnabled(false);
                ScreenWorkerService.toggleRecording(getActivity());
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so that onStatusChanged ignores broadcasts received while attached but without a
        // view.
        statusText = null;
        stopButton = null;
    }
}
