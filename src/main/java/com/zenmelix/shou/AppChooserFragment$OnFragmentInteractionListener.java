package com.zenmelix.shou;

public interface AppChooserFragment$OnFragmentInteractionListener {
    void onAppSelected(String packageName, String label);
}
