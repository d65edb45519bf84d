/*
 * Runs the sign-up screen: it binds the form views, pre-fills email and username from the device's
 * accounts, lets the user pick or capture an avatar and crop it, then sends everything as an
 * Account to the server. The avatar flow is a two-step activity-result chain: the picker returns
 * to request 1, which starts the cropper, and the cropper returns to request 2, which stores the
 * cropped drawable. On submit, a success saves the returned user and leaves the screen, and a
 * failure shows a message chosen by exception type and re-enables the form.
 */
package com.zenmelix.shou.route.user;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.dd.processbutton.iml.ActionProcessButton;
import com.zenmelix.shou.R;
import com.zenmelix.shou.api.AccountAPI;
import com.zenmelix.shou.api.BaseAPI;
import com.zenmelix.shou.api.UserAPI;
import com.zenmelix.shou.api.model.Account;
import com.zenmelix.shou.api.model.User;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import io.vec.util.ContextUtils;
import io.vec.util.GAUtils;
import io.vec.util.ImageCropperActivity;
import io.vec.util.ImageUtils;
import io.vec.util.LogUtils;
import io.vec.util.ToastUtils;
import io.vec.util.UIUtils;

import rx.Subscription;
import rx.android.app.AppObservable;
import rx.functions.Action1;

public class SignUpFragment extends Fragment {

	/**
	 * Bound by ButterKnife in onCreateView and nulled in onDestroyView, so these are only usable
	 * between those two calls.
	 */
	AutoCompleteTextView email;
	EditText           username;
	EditText           password;
	EditText           displayName;
	EditText           biography;
	ImageView          avatarView;
	ActionProcessButton signUpButton;
	TextView           termsView;

	/**
	 * Target file made before the picker opens; onActivityResult falls back to it when the result
	 * is a camera capture or carries no intent, since the camera writes to this file instead of
	 * returning data.
	 */
	Uri      avatarUri;
	/**
	 * Holds the cropped avatar; stays null until a crop finishes and is converted to base64 only
	 * on submit.
	 */
	Drawable avatarDrawable;

	UserAPI    userAPI;
	AccountAPI accountAPI;

	/**
	 * Kept so onDestroy can cancel a sign-up request still in flight.
	 */
	Subscription signUpSubscription;


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		GAUtils.sendScreenView(getActivity(), "com.zenmelix.shou.route.user.SignUpFragment");

		userAPI = new UserAPI(getActivity());
		accountAPI = new AccountAPI(getActivity());

		avatarDrawable = null;

		// Runs after onCreateView, so the bound views already exist here.
		final String[] emails = ContextUtils.getAccountEmailArray(getActivity());
		final int emailsSize = emails.length;
		if (emailsSize > 0) {
			final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
					android.R.layout.simple_list_item_1, emails);
			email.setAdapter(adapter);
			email.setText(emails[0]);
			// Derives a username from the local part of the first email, e.g. "a.b+c@host" splits
			// to "a.b+c" and then drops dots and plus signs to give "abc".
			username.setText(emails[0].split("@")[0].replace(".", "").replace("+", ""));
		}
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == getActivity().RESULT_OK) {
			// 1: image picked or captured, 2: image cropped
			if (requestCode == 1) {
				final Uri imageUri;

				// A gallery pick returns its image in the intent data, while a capture result
				// either has the capture action or no intent at all, in which case the pre-created
				// avatarUri is used.
				if (data != null && (data.getAction() == null || !data.getAction()
						.equals(
								MediaStore.ACTION_IMAGE_CAPTURE))) {
					imageUri = data.getData();
				} else {
					imageUri = avatarUri;
				}

				// Null here means neither the picker nor avatarUri gave an image, so no crop is
				// started.
				if (imageUri != null) {
					final Intent intent = new Intent(getActivity(), ImageCropperActivity.class);
					intent.setData(imageUri);

					startActivityForResult(intent,
							2);
				} else {
					ToastUtils.showToast(getActivity(), 0, getString(R.string.message_error_image_picker),
							Toast.LENGTH_SHORT);
				}
			} else if (requestCode == 2) {
				// The cropper returns the cropped image as the data URI; its drawable is cached
				// because submit reads avatarDrawable, not the view.
				avatarView.setImageURI(data.getData());
				avatarDrawable = avatarView.getDrawable();
			}
		}
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_sign_up, container, false);
		ButterKnife.bind(this, view);

		final String termsText = getString(R.string.terms_of_service_privacy_policy,
				"<a href=https://app.example/pages/terms>", "</a>",
				"<a href=https://app.example/pages/privacy>", "</a>");
		termsView.setText(Html.fromHtml(termsText));
		termsView.setMovementMethod(LinkMovementMethod.getInstance());

		avatarView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Names the file by capture time with a leading dot, e.g.
				// ".AVATAR_yyyyMMdd_HHmmss_" as the prefix.
				String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
				String imageFileName = ".AVATAR_" + timeStamp + "_";
				String storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).
						getAbsolutePath() + "/Shou";
				File avatarFile;

				try {
					File storeDir = new File(storageDir);
					// createTempFile throws IOException if the directory does not exist, so the
					// folder is created first.
					if (!storeDir.exists()) {
						storeDir.mkdirs();
					}

					// createTempFile inserts random characters between prefix and ".jpg", so two
					// taps in the same second still get distinct files.
					avatarFile = File.createTempFile(imageFileName, ".jpg", new File(storageDir));
					avatarUri = Uri.fromFile(avatarFile);

					AccountActivity.openImagePicker(SignUpFragment.this, avatarUri);
				} catch (IOException e) {
					e.printStackTrace();
					ToastUtils.showToast(getActivity(), 0, getString(R.string.avatar_storage_error), Toast.LENGTH_SHORT);
				}
			}
		});

		// Endless mode shows an indeterminate animation while progress sits between 1 and 99.
		signUpButton.setMode(ActionProcessButton.Mode.ENDLESS);
		signUpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				final String emailString = email.getText().toString();
				final String usernameString = username.getText().toString();
				final String passwordString = password.getText().toString();
				final String displayNameString = displayName.getText().toString();
				final String biographyString = biography.getText().toString();

				// Only email, password and username are required; display name and biography may
				// be sent empty.
				if (!TextUtils.isEmpty(emailString) && !TextUtils.isEmpty(passwordString) &&
						!TextUtils.isEmpty(usernameString)) {
					// Disabling the button blocks a second submit; only the error path turns it
					// back on, as success leaves the screen.
					v.setEnabled(false);
					signUpButton.setProgress(1);
					getActivity().setProgressBarIndeterminateVisibility(Boolean.TRUE);

					final Account account = new Account();
					account.device = UIUtils.getDevice(getActivity());
					account.email = emailString;
					account.username = usernameString;
					account.password = passwordString;
					account.display_name = displayNameString;
					account.biography = biographyString;
					account.avatar_base64 = ImageUtils.toBase64(avatarDrawable);

					// bindFragment ties the request to this fragment, so the callbacks below are
					// delivered for it on the main thread.
					signUpSubscription = AppObservable.bindFragment(SignUpFragment.this,
							accountAPI.create(account)).subscribe(new Action1<User>() {
						@Override
						public void call(User user) {
							// Stores the returned user as the signed-in account before returning,
							// then marks the button complete at 100.
							userAPI.saveAccount(user);
							signUpButton.setProgress(100);
							AccountActivity.returnToScreen(getActivity());
						}
					}, new Action1<Throwable>() {
						@Override
						public void call(Throwable throwable) {
							LogUtils.logError("SignUpFragment", throwable);

							// Maps known API exception types to their own messages; any other
							// error falls through to the final generic message.
							if (throwable instanceof BaseAPI.NoConnectionException) {
								ToastUtils.showToast(getActivity(), 0, getString(R.string.message_error_no_connection),
										Toast.LENGTH_SHORT);
							} else if (throwable instanceof BaseAPI.ConnectionTimeoutException) {
								ToastUtils.showToast(getActivity(), 0, getString(R.string.message_error_fail_connection),
										Toast.LENGTH_SHORT);
							} else if (throwable instanceof BaseAPI.NotFoundException) {
								ToastUtils.showToast(getActivity(), 0, getString(R.string.message_error_due_sign_up),
										Toast.LENGTH_LONG);
							} else if (throwable instanceof BaseAPI.ServerErrorException) {
								ToastUtils.showToast(getActivity(), 0, getString(R.string.message_error_server),
										Toast.LENGTH_SHORT);
							} else {
								ToastUtils.showToast(getActivity(), 0, getString(R.string.message_error_all_fields_are_fill),
										Toast.LENGTH_SHORT);
							}

							// Progress -1 puts the button in its error state, and the form is
							// unlocked so the user can retry.
							signUpButton.setProgress(-1);
							getActivity().setProgressBarIndeterminateVisibility(Boolean.FALSE);
							v.setEnabled(true);
						}
					});
				} else {
					ToastUtils.showToast(getActivity(), 0, getString(R.string.message_error_all_fields_are_fill),
							Toast.LENGTH_SHORT);
				}
			}
		});

		ButterKnife.bind(this, view);
		return view;
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels a pending sign-up so its callbacks do not run after the fragment is gone.
		if (signUpSubscription != null) signUpSubscription.unsubscribe();
	}


	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Nulls every injected view field. They must not be used after this until the next bind.
		ButterKnife.unbind(this);
	}

}
