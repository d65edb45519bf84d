/*
 * Builds an AlertDialog listing the server region names; a tap passes the name and the value at
 * the same index to the callback, if one is set. The names and values arrays are read as parallel,
 * so their order and length must match.
 */
package com.zenmelix.shou;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Lists the broadcast server regions; the pick goes to the callback with its label and value.
 */
public class RegionDialog extends DialogFragment {

    /**
     * Only a plain field, so a recreated dialog has no callback until setCallback is called again,
     * and taps are ignored meanwhile.
     */
    private RegionCallback callback;

    public void setCallback(RegionCallback callback) {
        this.callback = callback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String[] names = getResources().getStringArray(R.array.server_region_names);
        final String[] values = getResources().getStringArray(R.array.server_region_values);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.title_server_region)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null) {
                            // The tapped index reads both arrays; a values array shorter than
                            // names would throw here.
                            callback.onRegionSelected(names[which], values[which]);
                        }
                    }
                })
                .create();
    }
}
