/*
 * Chooses and hosts the capture screen for the record type in the "record_type" extra, which
 * defaults to 2, and gets capture permission before starting ScreenWorkerService. Where media
 * projection is supported, it asks the user for screen-capture consent, or starts the service
 * straight away if it is already running. Otherwise it prepares NGLScreen and starts the service
 * on success. A refusal or failure swaps in NoPermissionFragment. start() derives the record type
 * from the running service.
 */
package com.zenmelix.shou;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.zenmelix.shou.base.SingleFragmentActivity;
import com.zenmelix.shou.service.ScreenWorkerService;

import io.vec.ngl.NGLScreen;
import io.vec.ngl.ScreenCallback;
import io.vec.util.Platform;

public class RecordActivity extends SingleFragmentActivity {

    private int recordType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This is read before super.onCreate, so recordType is already set if the base onCreate
        // asks createFragment for a fragment.
        recordType = getIntent().getIntExtra("record_type", 2);
        super.onCreate(savedInstanceState);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close);
        if (Platform.supportsMediaProjection()){
            requestScreenCapture();
            String audioSource = Settings.getAudioSource(this.getBaseContext());
            // When the stored audio source is "8", NGLScreen is also prepared alongside the
            // consent request, and its callback results are ignored. If NGLScreen is already
            // ready, this starts the service immediately.
            if (String.valueOf(8).equals(audioSource)) {
                initCapture(false);
            }
        }else {
            initCapture(true);
        }

    }

    @SuppressLint("NewApi")
    private void requestScreenCapture() {
        // A running service with a recording type other than -1 is started again without asking
        // for consent. Otherwise the system consent screen is opened with request code 7777.
        if (ScreenWorkerService.getRecordingType(this.getBaseContext()) != -1 &&
                ScreenWorkerService.isServiceRunning(this.getBaseContext())){
            ScreenWorkerService.start(this.getBaseContext());
        }else {
            MediaProjectionManager projectionManager = (MediaProjectionManager) this.getBaseContext().getApplicationContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            Intent permissionIntent = projectionManager.createScreenCaptureIntent();
            startActivityForResult(permissionIntent, 7777);
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        if (requestCode == 7777){
            // The service starts only when the user consented and initProjection accepts the
            // returned data.
            if (resultCode == RESULT_OK && ScreenWorkerService.initProjection(this.getBaseContext(), data)) {
                ScreenWorkerService.start(this.getBaseContext());
            }else{
                showNoPermission();
            }
        }
    }

    /**
     * reportResult decides whether the asynchronous prepare outcome starts the service or shows
     * the no-permission screen. An NGLScreen that is already ready starts the service either way.
     */
    private void initCapture(final boolean reportResult) {
        if (NGLScreen.isReady()) {
            ScreenWorkerService.start(this.getBaseContext());
        } else {
            NGLScreen.prepare(this.getBaseContext().getApplicationContext(), new ScreenCallback() {
                @Override
                public void onSuccess() {
                    if (reportResult){
                        ScreenWorkerService.start(RecordActivity.this.getBaseContext());
                    }
                }

                @Override
                public void onFailure() {
                    if (reportResult){
                        showNoPermission();
                    }
                }
            });
        }
    }

    final void showNoPermission() {
        android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        NoPermissionFragment fragment = NoPermissionFragment.newInstance(recordType);
        transaction.replace(R.id.root_container, fragment);

        // This can run from onActivityResult or an NGLScreen callback, possibly after state is
        // saved, when a plain commit would throw. The replaced fragment is not kept on the back
        // stack.
        transaction.disallowAddToBackStack().commitAllowingStateLoss();
    }

    @Override
    protected Fragment createFragment() {
        return getRecordFragment();
    }

    public void restartActivity() {
        Intent _intent = new Intent(this, RecordActivity.class);
        // With CLEAR_TOP, the existing RecordActivity and anything above it give way to a fresh
        // one with the same recordType. The same no-motion animation is used in both directions.
        _intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        _intent.putExtra("record_type",recordType);

        startActivity(_intent);
        this.overridePendingTransition(R.anim.invariability,R.anim.invariability);
    }
    public static void startWithType(Activity activity, int recordType){
        Intent _intent = new Intent(activity, RecordActivity.class);
        _intent.putExtra("record_type",recordType);
        activity.startActivity(_intent);
        activity.overridePendingTransition(R.anim.slide_in_bottom,R.anim.invariability);
    }

    public static void start(Activity activity) {
        Intent _intent = new Intent(activity, RecordActivity.class);
        int state = ScreenWorkerService.getRecordingType(activity);

        // Maps the running service's recording type to a record type: 0 gives 1, 1 and 3 give 0,
        // and 2 gives 2. With no running service, or any other value, no extra is set, so onCreate
        // falls back to 2.
        if (state!=-1&& ScreenWorkerService.isServiceRunning(activity)){
            switch (state){
                case 0:
                    _intent.putExtra("record_type", 1);
                    break;
                case 1:
                case 3:
                    _intent.putExtra("record_type", 0);
                    break;
                case 2:
                    _intent.putExtra("record_type", 2);
                    break;
                default:
                    break;
            }
        }
        activity.startActivity(_intent);
        activity.overridePendingTransition(R.anim.slide_in_bottom_right,R.anim.invariability);
    }

    @Override
    public void finish() {
        super.finish();
        // Closes with slide_out_bottom_right while the service reports a recording type from 0 to
        // 3, and with slide_out_bottom otherwise.
        switch (ScreenWorkerService.getRecordingType(this.getApplicationContext())){
            case 0:
            case 1:
            case 2:
            case 3:
                this.overridePendingTransition(R.anim.invariability,R.anim.slide_out_bottom_right);
                break;
            default:
                this.overridePendingTransition(R.anim.invariability,R.anim.slide_out_bottom);
                break;
        }

    }

    public Fragment getRecordFragment(){
        updateTitle();
        Fragment fragment = null;
        // A running service always gets ActiveCaptureFragment for the current type. Otherwise 0
        // gives MirrorFragment, 1 gives RecordFragment, and any other value, including the default
        // 2, gives BroadcastFragment; the title follows the same split.
        if(ScreenWorkerService.getRecordingType(this.getBaseContext())!=-1
            &&ScreenWorkerService.isServiceRunning(this.getBaseContext()))
            fragment=ActiveCaptureFragment.newInstance(recordType);
        else{
            if (recordType ==0){
                fragment = MirrorFragment.newInstance();
            }else if (recordType == 1){
                fragment =  RecordFragment.newInstance();
            }else
                fragment =  BroadcastFragment.newInstance();
        }
        return fragment;
    }

    private void updateTitle(){
        switch (this.recordType){
            case 0:
                getSupportActionBar().setTitle(getResources().getString(R.string.activity_screen_fab_mirror));
                break;
            case 1:
                getSupportActionBar().setTitle(getResources().getString(R.string.activity_screen_fab_record));
                break;
            default:
                getSupportActionBar().setTitle(getResources().getString(R.string.activity_screen_fab_broadcast));
                break;
        }
    }
}
