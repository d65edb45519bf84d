/*
 * Lets the signed-in user edit their profile and replace their avatar. onActivityCreated reads the
 * stored account from UserAPI and fills the form that onCreateView bound. Tapping the avatar
 * creates an empty temp JPEG and passes its uri to AccountActivity.openImagePicker.
 * onActivityResult then sends the captured or chosen image to ImageCropperActivity and keeps the
 * cropped drawable in avatarDrawable. Save sends the form and avatar through AccountAPI.update,
 * stores the returned user, posts a ProfileChangedEvent and finishes the activity.
 */
package com.zenmelix.shou.route.user;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.dd.processbutton.iml.ActionProcessButton;
import com.zenmelix.shou.R;
import com.zenmelix.shou.ShouApplication;
import com.zenmelix.shou.api.AccountAPI;
import com.zenmelix.shou.api.UserAPI;
import com.zenmelix.shou.api.model.Account;
import com.zenmelix.shou.api.model.User;
import com.zenmelix.shou.base.BaseFragment;
import com.zenmelix.shou.event.BusProvider;
import com.zenmelix.shou.event.ProfileChangedEvent;
import com.squareup.picasso.Picasso;

import io.vec.util.GAUtils;
import io.vec.util.ImageCropperActivity;
import io.vec.util.ImageUtils;
import io.vec.util.ToastUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import rx.Subscription;
import rx.android.app.AppObservable;
import rx.functions.Action1;

public class AccountEditFragment extends BaseFragment {
	EditText usernameView;
	EditText displayNameView;
	EditText biographyView;
	ImageView avatarView;
	CheckBox archiveView;

	UserAPI userAPI;
	AccountAPI accountAPI;
	/**
	 * Pending update request, kept so onDestroy can unsubscribe it if it is still running.
	 */
	Subscription subscription;
	/** The current user account */
	User account;
	/** The captured uri */
	Uri captureUri;
	/** The drawable of avatar */
	Drawable avatarDrawable;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		GAUtils.sendScreenView(getActivity(), "com.zenmelix.shou.route.user.AccountEditFragment");
		userAPI = new UserAPI(getActivity());
		accountAPI = new AccountAPI(getActivity());
		// onCreateView runs before onActivityCreated, so the bound views already exist when they
		// are filled here.
		account = userAPI.getAccount();
		// Reset so that a save without a new crop passes null to ImageUtils.toBase64.
		avatarDrawable = null;

		if (account.avatar != null) {
			Picasso.with(getActivity()).load(account.avatar.small_url).placeholder(R.drawable.emo_avatar).fit().into(avatarView);
		} else {
			avatarView.setImageResource(R.drawable.emo_avatar);
		}

		usernameView.setText(account.username);
		displayNameView.setText(account.display_name);
		biographyView.setText(account.biography);
		archiveView.setChecked(account.archive_casts);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			// Request code 1 is handled as an image choice, and request code 2 as the crop result
			// started below.
			if (requestCode == 1) {
				Uri resultUri = null;
				/** Whether the image is captured by camera */
				boolean isCamera = (data == null ||
						(data.getAction() != null && data.getAction().equals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE)));
				// A null intent or the capture action means the camera wrote to captureUri,
				// prepared in the avatar click. Otherwise the returned data uri is used, and if
				// that is null the error toast is shown.
				if (isCamera) {
					resultUri = captureUri;
				} else {
					if (data != null) {
						resultUri = data.getData();
					}
				}

				if (resultUri != null) {
					Intent intent = new Intent(getActivity(), ImageCropperActivity.class);
					intent.setData(resultUri); // Image uri to crop
					startActivityForResult(intent, 2);

				} else {
					ToastUtils.showToast(getActivity(), 0, getString(R.string.choose_image_error), Toast.LENGTH_SHORT);
				}
			} else if (requestCode == 2) {
				// The displayed drawable is kept so that Save can encode it; without this step a
				// crop would show on screen but never be uploaded.
				avatarView.setImageURI(data.getData());
				avatarDrawable = avatarView.getDrawable();
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_account_edit, container, false);
		ButterKnife.bind(this, view);
		avatarView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The prefix is .AVATAR_ plus a yyyyMMdd_HHmmss stamp and an underscore. Locale.US
				// keeps the stamp's digits the same in every device locale, and createTempFile
				// appends its own unique part and .jpg.
				String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
				String imageFileName = (".AVATAR_" + timeStamp + "_");
				String avatarPath = (Environment.getExternalStoragePublicDirectory(
						Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/Shou");
				try {
					File dirPath = new File(avatarPath);
					if (!dirPath.exists())
						dirPath.mkdirs();
					File image = File.createTempFile(imageFileName, ".jpg", new File(avatarPath));
					// Stored in the field because onActivityResult needs it when the camera
					// returns without data.
					captureUri = Uri.fromFile(image);
					AccountActivity.openImagePicker(AccountEditFragment.this, captureUri);
				} catch (IOException e) {
					e.printStackTrace();
					ToastUtils.showToast(getActivity(), 0, getString(R.string.avatar_storage_error), Toast.LENGTH_SHORT);
				}
			}
		});
		final ActionProcessButton saveButton = (ActionProcessButton) view.findViewById(R.id.save_button);
		saveButton.setMode(ActionProcessButton.Mode.ENDLESS);
		saveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View view) {

				final String username = usernameView.getText().toString();
				final String displayName = displayNameView.getText().toString();
				final String biography = biographyView.getText().toString();

				// An empty username stops the save before any request is made, while the display
				// name and biography may be empty.
				if (TextUtils.isEmpty(username)) {
					ToastUtils.showToast(getActivity(), 0, getString(R.string.account_item_hint), Toast.LENGTH_SHORT);
				} else {
					Account account = new Account();
					account.username = username;
					account.display_name = displayName;
					account.biography = biography;
					// avatarDrawable is null unless a crop finished after this fragment's activity
					// was created.
					account.avatar_base64 = ImageUtils.toBase64(avatarDrawable);
					account.archive_casts = archiveView.isChecked();
					ShouApplication.logEvent(getActivity(),
					    "Content saving sharing", "Account edit", account.username);
					// The button is re-enabled only in the error callback, because a successful
					// save finishes the activity.
					view.setEnabled(false);
					saveButton.setProgress(1);
					getActivity().setProgressBarIndeterminateVisibility(true);
					// AppObservable.bindFragment delivers the update result to this fragment on
					// the main thread; the subscription is kept for onDestroy.
					subscription = AppObservable.bindFragment(AccountEditFragment.this, accountAPI.update(account))
						.subscribe(new Action1<User>() {
							@Override
							public void call(User user) {
								userAPI.saveAccount(user);
								// Uses the id of the account loaded in onActivityCreated (the
								// outer field, not the local Account), the typed username and
								// display name, and the biography and avatar returned by the
								// server.
								BusProvider.getInstance().post(new ProfileChangedEvent(AccountEditFragment.this.account.id, 3, username,
								                         displayName, user.biography, user.avatar));
								saveButton.setProgress(100);
								ToastUtils.showToast(getActivity(), 0, getString(R.string.account_update_success), Toast.LENGTH_LONG);
								getActivity().finish();
							}
						}, new Action1<Throwable>() {
							@Override
							public void call(Throwable throwable) {
								ToastUtils.showToast(getActivity(), 0, getString(R.string.account_item_hint), Toast.LENGTH_SHORT);
								saveButton.setProgress(-1);
								getActivity().setProgressBarIndeterminateVisibility(false);
								view.setEnabled(true);
							}
						});
				}
			}
		});

		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Null when Save was never pressed.
		if (subscription != null) {
			subscription.unsubscribe();
		}
	}

}
