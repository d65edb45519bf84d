/*
 * Starts AirPlayService and UPnPService on create, then loads the device table through a
 * CursorLoader into a CursorAdapter, leaving out rows with status 3 and sorting by type, then
 * name. A tap looks up the row's values by id, builds an AirDevice from them and asks it to
 * validate screen mirroring with this fragment as listener. onScreenMirrorValidated then shows a
 * toast for an unreachable device, starts a stream for type 0, or starts a device capture for any
 * other type.
 */
package com.zenmelix.shou;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenmelix.shou.service.AirDevice;
import com.zenmelix.shou.service.AirPlayProvider;
import com.zenmelix.shou.service.AirPlayService;
import com.zenmelix.shou.service.ScreenWorkerService;
import com.zenmelix.shou.service.UPnPService;

/**
 * Lists the devices present in AirPlayProvider's table (found by AirPlayService and UPnPService,
 * which it starts) and sends the screen to the one picked once it validates: an AirPlay receiver
 * gets a stream, the browser device and UPnP renderers a capture served over HTTP.
 */
public class MirrorFragment extends ListFragment
        implements LoaderManager.LoaderCallbacks<Cursor>, AirDevice.ScreenMirrorValidationListener {
    private CursorAdapter adapter;

    public static MirrorFragment newInstance() {
        return new MirrorFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context starts the services, so they are not bound to this activity's
        // lifetime.
        Context context = getActivity().getApplicationContext();
        context.startService(new Intent(context, AirPlayService.class));
        context.startService(new Intent(context, UPnPService.class));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setEmptyText(getString(R.string.text_searching_devices));
        // The adapter starts with no cursor; onLoadFinished swaps in the loaded rows.
        adapter = new CursorAdapter(getActivity(), null, 0) {
            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                return LayoutInflater.from(context).inflate(R.layout.list_item_device, parent, false);
            }

            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                // Type 0 shows as AirPlay, 1 as the browser device and any other value as UPnP;
                // the projection must include the type and name columns or getColumnIndexOrThrow
                // throws.
                int type = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
                ((TextView) view.findViewById(R.id.device_name)).setText(cursor.getString(cursor.getColumnIndexOrThrow("name")));
                ((TextView) view.findViewById(R.id.device_info)).setText(type == 0 ? R.string.device_type_airplay
                        : type == 1 ? R.string.device_type_browser : R.string.device_type_upnp);
            }
        };
        setListAdapter(adapter);
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The id is the row's _id column from the projection; if the lookup returns null the tap
        // is ignored.
        ContentValues values = AirPlayProvider.queryValues(getActivity().getContentResolver(), id);
        if (values != null) {
            AirDevice.create(values).validateScreenMirror(getActivity(), this);
        }
    }

    @Override
    public void onScreenMirrorValidated(AirDevice device, boolean valid) {
        Context context = getActivity();
        // If the fragment is no longer attached when the result arrives, getActivity is null and
        // the result is dropped.
        if (context == null) {
            return;
        }
        if (!valid) {
            Toast.makeText(context, getString(R.string.msg_device_unreachable, device.getName()), Toast.LENGTH_SHORT).show();
        } else if (device.getType() == 0) {
            ScreenWorkerService.startDeviceStream(context, device,
                    "http://" + device.getHost() + ":" + device.getPort() + "/stream");
        } else {
            ScreenWorkerService.startDeviceCapture(context, device);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Status 3 marks a device that is gone.
        return new CursorLoader(getActivity(), AirPlayProvider.DEVICES_URI,
                new String[] { "_id", "type", "name" }, "status != ?", new String[] { "3" }, "type, name");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // swapCursor, unlike changeCursor, does not close the old cursor, which stays owned by the
        // loader.
        adapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader closes the cursor.
        adapter.swapCursor(null);
    }
}
