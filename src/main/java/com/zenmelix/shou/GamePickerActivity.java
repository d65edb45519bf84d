package com.zenmelix.shou;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

import com.zenmelix.shou.base.BaseActivity;

/**
 * Lets the user pick the game a broadcast is about. The pick is stored in the "games" preferences,
 * which LiveFragment and BroadcastActivity read. Closing the chooser closes this screen.
 */
public class GamePickerActivity extends BaseActivity implements AppChooserFragment.OnFragmentInteractionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final FragmentManager fragmentManager = getFragmentManager();
        AppChooserFragment fragment = (AppChooserFragment) fragmentManager.findFragmentByTag("app_chooser");
        if (fragment == null) {
            fragment = new AppChooserFragment();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // On the back stack, so dismissing the dialog pops it and this screen finishes.
            transaction.addToBackStack(null);
            fragment.show(transaction, "app_chooser");
        }
        fragment.setOnFragmentInteractionListener(this);

        fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                if (fragmentManager.getBackStackEntryCount() == 0) {
                    finish();
                }
            }
        });
    }

    @Override
    public void onAppSelected(String packageName, String label) {
        getSharedPreferences("games", 0).edit()
                .putString("preference_key_package_name", packageName)
                .putString("preference_key_label", label)
                .apply();
        finish();
    }
}
