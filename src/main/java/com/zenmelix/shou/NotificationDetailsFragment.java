/*
 * Reads the "user_id" argument in onActivityCreated, then loads NotificationProvider rows through
 * a CursorLoader, filtered by that user when the argument is present, into a CursorAdapter. Each
 * row is wrapped in a Notification both for binding and for handling a tap. A tap either opens
 * NotificationDetailsActivity for the row's user, plays its video by cast token, or opens the
 * profile, depending on whether this is the full list and which fields the row has.
 */
package com.zenmelix.shou;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zenmelix.shou.api.model.Notification;
import com.zenmelix.shou.provider.NotificationProvider;
import com.zenmelix.shou.route.user.ProfileActivity;

/**
 * Lists the stored notifications, newest first: all of them, or only those of the "user_id"
 * argument. In the full list a row opens that user's notifications; in one user's list it opens
 * the video, or the profile when there is no video.
 */
public class NotificationDetailsFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private String userId;
    private CursorAdapter adapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A missing argument bundle or key leaves userId null, meaning every notification; it must
        // be set before initLoader because onCreateLoader reads it.
        userId = getArguments() == null ? null : getArguments().getString("user_id");
        setEmptyText(getString(R.string.text_no_notifications));
        adapter = new CursorAdapter(getActivity(), null, 0) {
            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                return LayoutInflater.from(context).inflate(R.layout.list_item_notification, parent, false);
            }

            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                Notification n = new Notification(cursor);
                // Live, like and follow notifications get their text built by Notification; every
                // other kind shows its stored description.
                boolean fromUser = n.isLive() || n.isLike() || n.isFollow();
                // When the generated title is empty, the row's stored title is shown instead.
                String title = n.getContentTitle(context, true);
                ((TextView) view.findViewById(R.id.notification_title)).setText(TextUtils.isEmpty(title) ? n.title : title);
                ((TextView) view.findViewById(R.id.notification_text)).setText(fromUser ? n.getContentText(context) : n.description);
                ((TextView) view.findViewById(R.id.notification_time)).setText(DateUtils.getRelativeTimeSpanString(n.timestamp));
            }
        };
        setListAdapter(adapter);
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The adapter's item is its cursor moved to this position.
        Notification n = new Notification((Cursor) adapter.getItem(position));
        // In the full list a row with a user opens that user's list; otherwise the row's cast
        // token, then its user, decides the target, and a row with neither does nothing.
        if (userId == null && !TextUtils.isEmpty(n.user_id)) {
            NotificationDetailsActivity.start(getActivity(), n.user_id, n.getDisplayName());
        } else if (!TextUtils.isEmpty(n.cast_token)) {
            VideoPlayerActivity.startWithToken(getActivity(), n.cast_token);
        } else if (!TextUtils.isEmpty(n.user_id)) {
            ProfileActivity.startNewTask(getActivity(), n.user_id, n.user_name, n.user_display_name);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Unfiltered, the selection and its arguments are both null; with userId "42" the query
        // becomes user_id = ? with the argument "42".
        return new CursorLoader(getActivity(), NotificationProvider.NOTIFICATIONS_URI, NotificationProvider.PROJECTION,
                userId == null ? null : "user_id = ?", userId == null ? null : new String[] { userId }, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The loader keeps ownership of the cursor, so swapCursor is used and the old one is not
        // closed here.
        adapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }
}
