/*
 * Lists the video files in the recording directory, oldest first. A tap opens a file with an
 * external viewer; a long press resolves it to a MediaStore content URI and hands that to
 * ToastUtils.startMessageActivity. The file array is reloaded on every resume and shared by the
 * adapter, the click handlers and the sort, so list positions index straight into it. The scroll
 * position is captured in onPause and reapplied in onResume after the reload.
 */
package com.zenmelix.shou;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenmelix.shou.base.ProgressListFragment;

import io.vec.util.IOUtils;
import io.vec.util.LogUtils;
import io.vec.util.ToastUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

public class MediaFragment extends ProgressListFragment implements AdapterView.OnItemLongClickListener {

    // int constants corresponding to media types
    private static final int TYPE_VIDEO = 1;

    // Type of media viewed by this fragment (based on value in
    // fragment arguments).
    int mediaType = TYPE_VIDEO; // default to video

    /**
     * Set by loadFiles; list positions index into it, so it is replaced together with the adapter.
     */
    private File[] files;
    private FileAdapter fileAdapter;

    /**
     * Both start at 0, so the first resume shows the list from the top.
     */
    private int firstVisiblePosition;
    private int firstVisibleTop;

    /**
     * Each row shows the icon for the fragment's current mediaType and the file name taken from
     * the adapter's own reference to the array it was built with.
     */
    class FileAdapter extends ArrayAdapter<File> {

        private LayoutInflater inflater;
        private File[] files;

        public FileAdapter(final Context context, final int resId,
                final File[] files) {
            super(context, resId, files);
            this.inflater = LayoutInflater.from(context);
            this.files = files;
        }

        @Override
        public View getView(final int position, View view, final ViewGroup parent) {
            if (view == null) {
                view = inflater.inflate(R.layout.view_file, parent, false);
            }

            ImageView icon = (ImageView) view.findViewById(R.id.file_icon);
            TextView name = (TextView) view.findViewById(R.id.file_name);

            icon.setImageResource(MediaFragment.getIconForType(mediaType));
            name.setText(files[position].getName());

            return view;
        }
    }

    /**
     * Looks up the video row whose DATA column matches filePath and builds its content URI from
     * the row id; for example, id 42 becomes EXTERNAL_CONTENT_URI with "/42" appended. With no
     * match, it inserts a row holding the path, a generic video MIME type and DATE_ADDED in
     * seconds. If the insert throws, the error is logged and null is returned.
     */
    private Uri findOrInsertVideoUri(final String filePath,
            final ContentResolver resolver) {
        Uri uri = null;

        Uri baseUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        String[] column = { MediaStore.Video.Media._ID };
        String[] pathArgs = { filePath };
        String where = MediaStore.Video.Media.DATA + " LIKE ?";
        Cursor cursor = resolver.query(baseUri, column, where, pathArgs, null);
        if (cursor != null && cursor.moveToFirst()) { // if cursor valid,
                                                      // contains result
            int index = cursor.getColumnIndex(column[0]);
            long imageId = cursor.getLong(index);
            Uri baseImageUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            uri = Uri.withAppendedPath(baseImageUri, "" + imageId);
            IOUtils.close(cursor);
        } else {
            if (cursor != null) {
                cursor.close();
            }
            // Need to insert
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.Video.Media.DATE_ADDED,
                    System.currentTimeMillis() / 1000);
            contentValues.put(MediaStore.Video.Media.MIME_TYPE, "video/*");
            contentValues.put(MediaStore.Video.Media.DATA, filePath);
            try {
                uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues);
            } catch (IllegalArgumentException ex) {
                LogUtils.logError(MediaFragment.class.getName(), ex);
            } catch (UnsupportedOperationException ex2) {
                LogUtils.logError(MediaFragment.class.getName(), ex2);
            }
        }

        return uri;
    }

    public static final MediaFragment newInstance(int type) {
        MediaFragment fragment = new MediaFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Sorts in place by last-modified time, ascending, so the oldest recording comes first.
     */
    private static void sortFiles(final File[] files) {
        Arrays.sort(files, new Comparator<File>() {
            public int compare(File f1, File f2) {
                return Long.valueOf(f1.lastModified()).compareTo(
                        f2.lastModified());
            }
        });
    }

    /**
     * Only TYPE_VIDEO refills files; for any other type, the previous array is sorted and shown
     * again.
     */
    private void loadFiles(final int type) {
        switch (type) {
            case TYPE_VIDEO:
                files = IOUtils.listFiles(Settings.getRecordingDir(getActivity()));
                break;
        }
        sortFiles(files);
        fileAdapter = new FileAdapter(getActivity(), R.layout.view_file, files);
        setListAdapter(fileAdapter);
    }

    /**
     * Returns 0 for any type other than TYPE_VIDEO.
     */
    static int getIconForType(final int type) {
        int resId = 0;
        switch (type) {
            case TYPE_VIDEO:
                resId = R.drawable.asset_icon_video;
                break;
        }
        return resId;
    }

    @Override
    public void onListItemClick(final ListView l, final View v, final int position, final long id) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        switch (mediaType) {
            case TYPE_VIDEO:
                intent.setDataAndType(Uri.fromFile(files[position]), "video/*");
                break;
        }
        // When no app can handle the intent, nothing opens, but the selection is still logged
        // below.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // no app can play the file
        }
        ShouApplication.logEvent(getActivity(), "Content consumption", "Local video selected", files[position].getAbsolutePath());
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        getListView().setOnItemLongClickListener(this);
        Bundle args = getArguments();
        // onActivityCreated runs before onResume, so loadFiles sees the type from the arguments
        // rather than the default.
        mediaType = args.getInt("type");
        setEmptyText(R.string.text_empty_media);
        setEmptyImage(R.drawable.asset_icon_video_placeholder);
    }

    public boolean onItemLongClick(final AdapterView<?> parent, final View view,
            final int position, final long id) {
        File file = files[position];
        Uri fileUri = null;
        switch (mediaType) {
            case TYPE_VIDEO:
                fileUri = findOrInsertVideoUri(file.getAbsolutePath(),
                        getActivity().getContentResolver());
                // A null URI means both the lookup and the insert failed, so nothing is shown.
                if (fileUri != null) {
                    ToastUtils.startMessageActivity(getActivity(),
                            0,
                            true,
                            file.getName(),
                            fileUri,
                            "video/*");
                }
                break;
        }
        // Always consumes the long press, so no item click follows it.
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();

        firstVisiblePosition = getListView().getFirstVisiblePosition();
        // This seems to always be the Y value of the top of the last viewed
        // list item.
        View firstVisibleView = getListView().getChildAt(0);
        firstVisibleTop = firstVisibleView != null ? firstVisibleView.getTop()
                : 0;
    }

    @Override
    public void onResume() {
        super.onResume();

        loadFiles(mediaType);
        // Restores the saved row and its pixel offset; the offset may be negative when that row
        // was partly scrolled off the top.
        getListView().setSelectionFromTop(firstVisiblePosition, firstVisibleTop);
    }

}
