/*
 * Decides what the broadcast screen shows and requests capture rights. On view creation it first
 * reinstalls the HTTPD files when the stored version is below the app's version code. On Lollipop
 * it then requests media projection unless a recording already runs; on older systems it prepares
 * native screen capture. A granted request, a running recording or a successful background capture
 * replaces this fragment with StreamingFragment or LiveFragment and starts ScreenWorkerService; a
 * refusal shows NoPermissionFragment.
 */
package com.zenmelix.shou;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenmelix.shou.service.ScreenWorkerService;

import io.vec.ngl.HTTPD;
import io.vec.ngl.NGLScreen;
import io.vec.ngl.ScreenCallback;
import io.vec.util.ContextUtils;
import io.vec.util.UIUtils;

public class BroadcastFragment extends Fragment {

    private SharedPreferences prefs;

    View progressView;

    /**
     * When native capture is already ready, the next screen is shown at once; otherwise
     * CaptureCallback decides once prepare finishes.
     */
    private void startCapture(boolean isBackground) {
        if (NGLScreen.isReady()) {
            showStreamingOrLive();
            ScreenWorkerService.start(getActivity());
        } else {
            NGLScreen.prepare(getActivity(), new CaptureCallback(this, isBackground));
        }
    }

    @SuppressLint("NewApi")
    private void startProjection() {
        // A recording type other than -1 with the service running counts as an active recording,
        // so no new permission is requested.
        if (ScreenWorkerService.getRecordingType(getActivity()) != -1 &&
                ScreenWorkerService.isServiceRunning(getActivity())) {
            showStreamingOrLive();
        } else {
            // The MediaProjection system service exists only from
            // Lollipop, hence the SuppressLint.
            MediaProjectionManager projectionManager = (MediaProjectionManager) getActivity().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            // The user's answer comes back to onActivityResult under request code 7777.
            startActivityForResult(projectionManager.createScreenCaptureIntent(), 7777);
        }
    }

    // Reinstalls the HTTPD files after an app update
    private void checkVersion() {
        int version = prefs.getInt("VERSION", 0);
        // With no stored version, the default 0 is below any positive version code, so the files
        // are installed on first run; the stored version is updated only after the install call
        // returns.
        if (version < ContextUtils.getVersionCode(getActivity())) {
            if (NGLScreen.isReady()) {
                NGLScreen.shutdown();
            }
            HTTPD.install(getActivity(), ScreenWorkerService.httpdPath);
            prefs.edit().putInt("VERSION", ContextUtils.getVersionCode(getActivity())).apply();
        }
    }

    final void showStreamingOrLive() {
        // Callbacks can arrive after the fragment is detached; in that case nothing is changed.
        if (isAdded()) {
            progressView.setVisibility(View.GONE);
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            // Uses the same test as startProjection: an active recording gets StreamingFragment,
            // otherwise LiveFragment is shown.
            if (ScreenWorkerService.getRecordingType(getActivity()) != -1 &&
                    ScreenWorkerService.isServiceRunning(getActivity())) {
                transaction.replace(R.id.container, StreamingFragment.newInstance());
            } else {
                transaction.replace(R.id.container, LiveFragment.newInstance());
            }
            // commitAllowingStateLoss lets the swap happen even after the activity has saved its
            // state, for example when the permission result arrives while it is paused; such a
            // swap can then be lost on restore.
            transaction.disallowAddToBackStack().commitAllowingStateLoss();
            ScreenWorkerService.start(getActivity());
        }
    }

    final void showNoPermission() {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.container, NoPermissionFragment.newInstance());
        transaction.disallowAddToBackStack().commitAllowingStateLoss();
    }

    public static BroadcastFragment newInstance() {
        return new BroadcastFragment();
    }

    @SuppressLint("NewApi")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 7777) {
            // initProjection runs only on RESULT_OK; a refusal and a false return both lead to the
            // no-permission screen, if the fragment is still added.
            if (resultCode == Activity.RESULT_OK && ScreenWorkerService.initProjection(getActivity(), data)) {
                showStreamingOrLive();
            } else if (isAdded()) {
                progressView.setVisibility(View.GONE);
                showNoPermission();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getActivity().getSharedPreferences("native_daemon", 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_broadcast, container, false);
        progressView = rootView.findViewById(android.R.id.progress);
        // Runs before any capture is started, so capture uses the current files.
        checkVersion();

        if (UIUtils.isLollipop()) {
            startProjection();

            String audioSource = Settings.getAudioSource(getActivity());
            // On Lollipop, native capture is also prepared only when the stored audio source is
            // "8"; with isBackground false, its callback changes no screen.
            if (String.valueOf(8).equals(audioSource)) {
                startCapture(false);
            }
        } else {
            // Before Lollipop there is no projection step, so the capture result alone decides the
            // next screen.
            startCapture(true);
        }

        return rootView;
    }

    /**
     * Result of starting native capture. Only a capture started in the background (no media
     * projection) decides the next screen.
     */
    static class CaptureCallback implements ScreenCallback {
        final BroadcastFragment fragment;
        final boolean isBackground;

        CaptureCallback(BroadcastFragment fragment, boolean isBackground) {
            this.fragment = fragment;
            this.isBackground = isBackground;
        }

        @Override
        public void onSuccess() {
            if (isBackground) {
                fragment.showStreamingOrLive();
            }
        }

        @Override
        public void onFailure() {
            // showNoPermission uses getFragmentManager, so it runs only while the fragment is
            // added.
            if (isBackground && fragment.isAdded()) {
                fragment.showNoPermission();
            }
        }
    }
}
