/*
 * Fetches the banned users through AccountAPI into the BaseListFragment list, with a retry button
 * that hides the error view and fetches again. Each row's unban button disables itself and calls
 * unbanUser. On success the user is removed when the returned Ban's status is false, and the empty
 * view is shown once no rows remain; on failure the list is redrawn and the error goes to
 * AccountAPI.handlerError.
 */
package com.zenmelix.shou;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenmelix.shou.api.AccountAPI;
import com.zenmelix.shou.api.model.Ban;
import com.zenmelix.shou.api.model.User;
import com.zenmelix.shou.base.BaseListFragment;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Lists the users banned from the signed-in user's chat, each with an unban button. An unbanned
 * user leaves the list once the server confirms.
 */
public class BanListFragment extends BaseListFragment<User> {
	AccountAPI accountAPI;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created in onCreate so it exists before onViewCreated and the retry button use it.
		accountAPI = new AccountAPI(getActivity());
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setEmptyText(R.string.ban_list_empty);
		setRetryClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setErrorViewHide();
				fetchList(accountAPI.bannedUsers());
			}
		});
		fetchList(accountAPI.bannedUsers());
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(getActivity()).inflate(R.layout.ban_list_item, parent, false);
		}
		TextView name = findAdapterViewById(convertView, R.id.ban_list_name);
		final View unban = findAdapterViewById(convertView, R.id.ban_list_unban);
		final User user = getItem(position);
		name.setText(TextUtils.isEmpty(user.display_name) ? user.username : user.display_name);
		// Rows are recycled, so a reused view whose button was disabled for another user is
		// enabled again here.
		unban.setEnabled(true);
		unban.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				unban.setEnabled(false);
				unbanUser(user);
			}
		});
		return convertView;
	}

	private void unbanUser(final User user) {
		accountAPI.unban(user.id, new Callback<Ban>() {
			@Override
			public void success(Ban ban, Response response) {
				// The reply can arrive after the fragment is detached, when getActivity is null
				// and nothing should be touched.
				if (getActivity() == null) return;
				if (!ban.status) {
					remove(user);
				}
				// Redrawing rebinds every row through getView, which enables the button again for
				// a user who stays in the list.
				notifyDataSetChanged();
				if (getCount() == 0) {
					setEmptyViewShow();
				}
			}

			@Override
			public void failure(RetrofitError error) {
				if (getActivity() == null) return;
				// The redraw re-enables the tapped row's button so the user can try again.
				notifyDataSetChanged();
				AccountAPI.handlerError(error, getActivity());
			}
		});
	}
}
