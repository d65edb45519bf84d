/*
 * Shows a dialog for a PermissionRequest: an optional title, text and icon, a switch list of its
 * PermissionItems, and confirm and cancel buttons. Tapping an ungranted item either opens the
 * overlay settings or requests the runtime permission, using the row position as the request code.
 * Both results update that item's granted flag, refresh the list and, once every item is granted,
 * enable confirm. show() skips the dialog and fires confirm directly when nothing is left to
 * grant.
 */
package com.zenmelix.shou;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import io.vec.util.Platform;

public class PermissionFragment extends DialogFragment {

    private Context context;

    /**
     * The request is kept in a plain field rather than in the fragment's arguments, so it does not
     * survive the system recreating the fragment.
     */
    public static final PermissionFragment newInstance(PermissionRequest request) {
        PermissionFragment fragment =new PermissionFragment();
        fragment.setRequest(request);
        return fragment;
    }

    public PermissionFragment() {
        this.context = getContext();
    }

    private void setRequest(PermissionRequest request) {
        this.request = request;
    }


    PermissionRequest request;
    @Bind(R.id.bn_cancel) TextView mCancelButton;
    @Bind(R.id.bn_confirm) TextView mConfirmButton;
    @Bind(R.id.listView) ListView mListView;
    @Bind(android.R.id.title) TextView mTitle;
    @Bind(android.R.id.icon) ImageView mIcon;
    @Bind(android.R.id.content) TextView mContent;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,final Bundle savedInstanceState){
        // A fragment the system rebuilt (rotation, a new process) has lost its request and its
        // listeners, so it closes.
        if (request == null) {
            setShowsDialog(false);
            dismiss();
            return null;
        }

        View view = inflater.inflate(R.layout.fragment_permisson, container);

        ButterKnife.bind(this, view);

        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        bindViews();

        return view;
    }

    @Override
    public void onResume() {
        // When the fragment is attached, the dialog window is set to wrap its content in both
        // directions.
        if (getContext() != null)
            getDialog().getWindow().setLayout( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        super.onResume();
    }

    private void bindViews() {
        // Each optional part is shown only when the request supplies it; otherwise the view keeps
        // its layout visibility. An iconRes of 0 means no icon.
        if (request.title != null) {
            mTitle.setVisibility(View.VISIBLE);
            mTitle.setText(request.title);
        }
        if (request.content != null){
            mContent.setVisibility(View.VISIBLE);
            mContent.setText(request.content);
        }
        if (request.iconRes != 0){
            mIcon.setVisibility(View.VISIBLE);
            mIcon.setImageResource(request.iconRes);
        }
        if (request.confirmListener != null) {
            mConfirmButton.setVisibility(View.VISIBLE);
            mConfirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    request.confirmListener.onClick(PermissionFragment.this);
                }
            });
        }
        if (request.cancelListener != null){
            // A supplied cancel listener replaces the plain dismiss set in onCreateView, so
            // dismissing is then up to that listener.
            mCancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    request.cancelListener.onClick(PermissionFragment.this);
                }
            });
        }
        if (request.items != null && request.items.size() > 0) {
            mListView.setVisibility(View.VISIBLE);

            adapter = new BaseAdapter() {
                @Override
                public Object getItem(int position) {
                    return getPermissionItem(position);
                }

                @Override
                public int getCount() {
                    return request.items.size();
                }

                public PermissionItem getPermissionItem(int position) {
                    return request.items.get(position);
                }

                @Override
                public long getItemId(int position) {
                    return position;
                }

                @TargetApi(Build.VERSION_CODES.M)
                @Override
                public View getView(final int position, View convertView, ViewGroup parent) {
                    // Rows are recycled. A reused row is a SwitchCompat whose text, icon and
                    // checked state are all overwritten here, so nothing from its previous item
                    // remains.
                    if (convertView == null) {
                        convertView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_permisson_item, parent, false);
                    }
                    PermissionItem item = getPermissionItem(position);
                    final SwitchCompat view = (SwitchCompat)convertView;
                    view.setText(item.label);
                    // In right-to-left layouts the icon goes on the right, otherwise on the left.
                    if (Platform.isRtl()){
                        view.setCompoundDrawables(null, null, loadIcon(item.iconRes), null);
                    }else {
                        view.setCompoundDrawables(loadIcon(item.iconRes), null, null, null);
                    }

                    view.setChecked(item.granted);
                    return convertView;
                }

                private Drawable loadIcon(int iconRes) {
                    // setCompoundDrawables draws with the drawable's own bounds, and a freshly
                    // loaded drawable's bounds are empty, so they are set to its minimum size.
                    Drawable icon = ContextCompat.getDrawable(getActivity(), iconRes);
                    icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
                    return icon;
                }
            };
            mListView.setAdapter(adapter);

            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Taps on granted items do nothing. The overlay permission is handled through
                    // its settings page for this package. Any other permission is requested with
                    // the row position as the request code, which onRequestPermissionsResult uses
                    // to find the item.
                    if (!request.items.get(position).granted){
                        if ("android.permission.SYSTEM_ALERT_WINDOW".equals(request.items.get(position).permission)){
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,Uri.parse("package:" + getContext().getPackageName()));
                            startActivityForResult(intent, 1);
                        }else{
                            requestPermissions(new String[]{request.items.get(position).permission}, position);
                        }
                    }
                }
            });

        }
    }

    // Returning from the overlay settings screen: refresh the overlay item's state
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // The request code is not checked. The first overlay item, if there is one, is rechecked
        // against the system and the method returns; with no overlay item the result goes to the
        // superclass.
        for(PermissionItem item : request.items) {
            if("android.permission.SYSTEM_ALERT_WINDOW".equals(item.permission)) {
                item.granted = hasOverlayPermission(getContext());
                updateConfirmButton();
                adapter.notifyDataSetChanged();
                return;
            }
        }
        super.onActivityResult(requestCode,resultCode,data);
    }

    /**
     * An empty item list counts as all granted.
     */
    private boolean allGranted(){
        for (PermissionItem item : request.items)
            if (!item.granted)
                return false;
        return true;
    }


    /**
     * Enables confirm once every item is granted; while some are not, its state is left unchanged.
     */
    private void updateConfirmButton(){
        if (allGranted()){
            mConfirmButton.setEnabled(true);
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // requestCode is the row position passed to requestPermissions. An empty grantResults,
        // which happens when the request is interrupted, counts as denied. For example, code 2
        // with PERMISSION_GRANTED marks items.get(2) as granted.
        request.items.get(requestCode).granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        updateConfirmButton();
        adapter.notifyDataSetChanged();
    }

    @Override
    public Dialog onCreateDialog(final Bundle inInstanceState) {
        Dialog dialog = super.onCreateDialog(inInstanceState);
        Window window = dialog.getWindow();
        // Window features must be requested before content is set, so the title bar is removed
        // here, before the dialog gets its view.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    private BaseAdapter adapter;
    @Override
    public void show(FragmentManager manager, String tag) {
        // When every item is already granted, the confirm listener runs at once with a null
        // fragment, and nothing is added to the manager.
        if (allGranted()){
            if (request.confirmListener!=null)
                request.confirmListener.onClick(null);
        }else
            super.show(manager, tag);
    }

    /**
     * Where the platform has no overlay settings, overlay drawing counts as allowed; otherwise
     * Settings.canDrawOverlays decides.
     */
    private static boolean hasOverlayPermission(Context context){
        boolean ret = true;
        if (Platform.supportsOverlaySettings()){
            ret =  Settings.canDrawOverlays(context);
        }
        return ret;
    }

}
