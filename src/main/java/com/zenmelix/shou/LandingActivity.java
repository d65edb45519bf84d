package com.zenmelix.shou;

import android.os.Bundle;
import android.view.View;

import com.zenmelix.shou.api.UserAPI;
import com.zenmelix.shou.base.BaseActivity;
import com.zenmelix.shou.route.user.AccountActivity;

/**
 * The signed-out entry of the app: sign in or sign up. With a signed-in account it goes straight
 * on to the home screen.
 */
public class LandingActivity extends BaseActivity {

    // Set once this process has seen a signed-in account, so later starts skip the check; signing
    // out clears it.
    private static boolean sSignedIn;

    public static void onSignOut() {
        sSignedIn = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!sSignedIn) {
            sSignedIn = new UserAPI(this).hasToken();
        }
        if (sSignedIn) {
            ScreenActivity.launch(this);
            finish();
            return;
        }

        setContentView(R.layout.activity_landing);

        findViewById(R.id.landing_sign_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AccountActivity.openSignIn(LandingActivity.this);
            }
        });
        findViewById(R.id.landing_sign_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AccountActivity.openSignUp(LandingActivity.this);
            }
        });
    }
}
