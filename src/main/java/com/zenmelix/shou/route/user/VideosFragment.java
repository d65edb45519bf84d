/*
 * Lists one user's videos, given as a User in the fragment arguments, under a list header and
 * opens the player when a row is tapped. Loading comes from the user's video feed at view creation
 * and on each refresh or retry. When the user is the signed-in account, each row gets a menu to
 * share, rename or delete the video; rename edits the title locally and sends an update, and
 * delete removes the row only after the server confirms, then posts the new count on the event
 * bus.
 */
package com.zenmelix.shou.route.user;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.zenmelix.shou.R;
import com.zenmelix.shou.ShouApplication;
import com.zenmelix.shou.VideoPlayerActivity;
import com.zenmelix.shou.api.CastAPI;
import com.zenmelix.shou.api.UserAPI;
import com.zenmelix.shou.api.model.Cast;
import com.zenmelix.shou.api.model.User;
import com.zenmelix.shou.base.BaseHeaderListFragment;
import com.zenmelix.shou.event.BusProvider;
import com.zenmelix.shou.event.ProfileChangedEvent;
import com.squareup.picasso.Picasso;

import io.vec.util.StringUtils;
import io.vec.util.TimeAgo;
import io.vec.util.TimeUtils;
import io.vec.util.UIUtils;

import rx.Subscription;
import rx.android.app.AppObservable;
import rx.functions.Action1;

public class VideosFragment extends BaseHeaderListFragment<Cast> implements AdapterView.OnItemClickListener {

	/**
	 * Formats each row's creation time as a relative age; built in onCreate.
	 */
	private TimeAgo timeAgo;

	UserAPI     userAPI;
	CastAPI     castAPI;
	User        user;

	/**
	 * Set in onViewCreated before the first fetch, so getView already knows whether to show the
	 * row menus.
	 */
	private boolean       isOwnProfile;
	private Subscription deleteSubscription;

	/**
	 * The user travels in the arguments under "user" so it survives fragment recreation; onCreate
	 * reads it back.
	 */
	public static VideosFragment newInstance(User user) {
		VideosFragment fragment = new VideosFragment();

		final Bundle args = new Bundle();
		args.putParcelable("user", user);
		fragment.setArguments(args);

		return fragment;
	}


	final void showVideoMenu(View anchorView, final Cast cast, final int itemPosition) {
		final PopupMenu popupMenu = new PopupMenu(getActivity(), anchorView);
		popupMenu.inflate(R.menu.shou_menu_profile_video);
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Share builds a link from the cast token; every branch returns false.
				switch (item.getItemId()) {
					case R.id.action_share:
						final String shareText = getString(R.string.share_link_format, getString(R.string.url, cast.token));
						UIUtils.share(getActivity(), "text/plain", shareText);
						break;

					case R.id.action_delete:
						deleteCast(cast);
						break;

					case R.id.action_rename:
						showRenameDialog(cast);
						break;
				}

				return false;
			}
		});
		popupMenu.show();
	}


	private void showRenameDialog(final Cast cast) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		final LayoutInflater inflater = LayoutInflater.from(getActivity());

		final View view = inflater.inflate(R.layout.dialog_edit, null, false);
		final EditText title = (EditText) view.findViewById(R.id.et_edit);

		// A null or empty title becomes "" so the length() call below works and the cursor lands
		// at the end.
		cast.title = StringUtils.isEmpty(cast.title) ? "" : cast.title;
		builder.setTitle(cast.title);
		title.setText(cast.title);
		title.setSelection(cast.title.length());

		builder.setIcon(R.drawable.ic_dialog_edit);
		builder.setView(view);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				final String newTitle = title.getText().toString();
				// An empty title is ignored and leaves the cast unchanged.
				if (!StringUtils.isEmpty(newTitle)) {
					cast.title = newTitle;
					castAPI.update(cast);
					// The row is redrawn from the edited cast object, so the new title shows
					// without refetching.
					VideosFragment.this.getAdapter().notifyDataSetChanged();
				}
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);

		final AlertDialog dialog = builder.create();
		// Opens the soft keyboard as soon as the title field gets focus.
		title.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			}
		});

		dialog.show();
	}


	/**
	 * Removes the cast itself once the server has deleted it. On error nothing is removed and the
	 * error is shown.
	 */
	final void deleteCast(final Cast cast) {
		deleteSubscription = AppObservable.bindFragment(this, castAPI.delete(cast.token)).subscribe(
				new Action1<Void>() {
					@Override
					public void call(Void aVoid) {
						// Runs only on a successful delete, so the row stays if the server call
						// fails.
						VideosFragment.this.remove(cast);
						VideosFragment.this.getAdapter().notifyDataSetChanged();
						// The profile's videos tab shows the new count.
						BusProvider.getInstance().post(new ProfileChangedEvent(user.id, 0, getCount()));
					}
				},
				new Action1<Throwable>() {
					@Override
					public void call(Throwable throwable) {
						CastAPI.handlerError(throwable, getActivity());
					}
				}
		);
	}


	@Override
	public void onRefresh() {
		fetchList(userAPI.getVideos(user.id));
	}


	@Override
	public int getPageIndex() {
		return 0;
	}


	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Inflates only when no recycled row is offered; otherwise the old row is refilled below.
		if (convertView == null) {
			convertView = LayoutInflater.from(getActivity()).inflate(R.layout.listitem_videos, parent, false);
		}

		final ImageView thumbnail = (ImageView) findAdapterViewById(convertView, R.id.thumbnail);
		final TextView views = (TextView) findAdapterViewById(convertView, R.id.views);
		final TextView timestamp = (TextView) findAdapterViewById(convertView, R.id.timestamp);
		final TextView live = (TextView) findAdapterViewById(convertView, R.id.live_badge);
		final TextView titleView = (TextView) findAdapterViewById(convertView, R.id.title);
		final TextView duration = (TextView) findAdapterViewById(convertView, R.id.video_duration);
		final ImageView menu = (ImageView) findAdapterViewById(convertView, R.id.video_menu);

		final Cast item = getItem(position);

		// Shows a placeholder until the small snapshot loads.
		Picasso.with(getActivity()).load(item.snapshot.small_url).placeholder(R.drawable.placeholder).
				into(thumbnail);
		titleView.setText(item.title);
		views.setText(getString(R.string.stream_views, StringUtils.formatCount(item.num_views)));
		timestamp.setText(timeAgo.format(TimeUtils.parseDate(item.created_at)));
		// video_duration is cast to whole seconds before formatting.
		duration.setText(TimeUtils.formatSeconds((long) item.video_duration));
		// A live cast shows the live badge in place of the duration.
		if( item.stage == Cast.STAGE_LIVE ) {
			live.setVisibility(View.VISIBLE);
			duration.setVisibility(View.GONE);
		} else {
			live.setVisibility(View.GONE);
			duration.setVisibility(View.VISIBLE);
		}

		// The menu and its listener are set on every bind, so a recycled row never keeps another
		// cast's menu.
		if (isOwnProfile) {
			menu.setVisibility(View.VISIBLE);
			menu.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showVideoMenu(v, item, position);
				}
			});
		} else {
			menu.setVisibility(View.GONE);
		}

		return convertView;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		userAPI = new UserAPI(getActivity());
		castAPI = new CastAPI(getActivity());
		timeAgo = new TimeAgo(getActivity());

		// Reads the user placed here by newInstance; onRefresh and onViewCreated rely on it being
		// set.
		user = getArguments().getParcelable("user");
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		if (deleteSubscription != null) deleteSubscription.unsubscribe();
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// List positions count header views, so with one header a tap at position 1 maps to item
		// 0.
		final Cast item = getItem(position - getListView().getHeaderViewsCount());
		if (item != null) {
			VideoPlayerActivity.startWithUser(getActivity(), user, item.token);
			ShouApplication.logEvent(getActivity(),
					"Content consumption",
					"Video selected",
					"PROFILE_VIDEO"
			);
		}
	}


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Only the signed-in user's own profile gets the edit menus.
		isOwnProfile = userAPI.isMe(user.id);

		mListView.setOnItemClickListener(this);

		setEmptyText(R.string.message_no_video);
		setEmptyImage(R.drawable.ic_movie);
		// Retry reruns the same fetch that refresh uses.
		setRetryClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onRefresh();
			}
		});

		// First load of the list when the view is created.
		fetchList(userAPI.getVideos(user.id));
	}

}
