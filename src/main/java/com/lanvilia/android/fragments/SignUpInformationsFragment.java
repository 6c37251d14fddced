/*
 * Collects a signing-up user's birth date, gender and location, writes them into the profile of
 * IQIUser.getCurrent(), and submits that user. Every click goes through onClick to one of four
 * actions. The location action starts a position update, and the result arrives as a local
 * broadcast that is received only between onResume and onPause. A GetAddressTask then turns that
 * position into a locality off the UI thread. Sign-up validates the two @NotEmpty fields, shows a
 * loading dialog and calls updateUser, and onEventMainThread handles the resulting
 * UserUpdatedEvent. The current user's profile is shared state, changed by the date picker, the
 * receiver, the geocoding task and the sign-up action.
 */
package com.lanvilia.android.fragments;

import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvilia.android.R;
import com.lanvilia.android.activity.MainActivity;
import com.lanvilia.android.controller.IQIController;
import com.lanvilia.android.controller.IQILocationController;
import com.lanvilia.android.events.UserUpdatedEvent;
import com.lanvilia.android.fragments.dialogs.LoadingDialogFragment;
import com.lanvilia.android.model.IQIUser;
import com.lanvilia.android.network.IQIClient;
import com.lanvilia.android.util.DateUtils;
import com.belvadex.library.ga.GAUtils;
import com.belvadex.library.inject.Injector;
import com.belvadex.library.inject.annotations.InjectResource;
import com.belvadex.library.inject.annotations.InjectView;
import com.belvadex.library.inject.annotations.ResourceType;
import com.belvadex.library.utils.AlertDialogUtils;
import com.belvadex.library.utils.ApplicationUtils;

import eu.inmite.android.lib.validations.form.FormValidator;
import eu.inmite.android.lib.validations.form.annotations.NotEmpty;
import eu.inmite.android.lib.validations.form.callback.SimpleErrorPopupCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SignUpInformationsFragment extends BaseFragment implements View.OnClickListener {

	public static final String TAG = SignUpInformationsFragment.class.getSimpleName();

	/**
	 * The order values rank the birth field before the location field when FormValidator checks
	 * them.
	 */
	@InjectView(R.id.birth)
	@NotEmpty(messageId = R.string.alert_birthday, order = 1)
	TextView mBirthTextView;

	@InjectView(R.id.location)
	@NotEmpty(messageId = R.string.alert_location, order = 2)
	TextView mLocationTextView;

	/**
	 * hideProgress puts this arrow back as the location field's right-hand drawable after
	 * showProgress has cleared it.
	 */
	@InjectResource(id = R.drawable.ic_arrow_big, type = ResourceType.Drawable)
	Drawable mArrowDrawable;

	@InjectView(R.id.you)
	TextView mYouText;

	@InjectView(R.id.profile_icon_fb)
	ImageView mUserFBImageView;

	@InjectView(R.id.profile_icon)
	ImageView mUserImageView;

	/**
	 * Holds the latest reverse-geocoding task, so that a newer fix or onDestroy can cancel it
	 * while it is unfinished.
	 */
	private GetAddressTask getAddressTask;

	@InjectView(R.id.progress)
	ProgressBar progress;

	@InjectView(R.id.gender)
	Switch mGenderSwitch;

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater,
	 * android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_signup_informations, container, false);
		return rootView;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onViewCreated(android.view.View,
	 * android.os.Bundle)
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// This must run before the listener calls below, because it fills mBirthTextView,
		// mLocationTextView and the other annotated fields those calls use.
		Injector.inject(this, view);

		Injector.findViewById(view, R.id.signup_button).setOnClickListener(this);
		Injector.findViewById(view, R.id.cancel_button).setOnClickListener(this);

		mBirthTextView.setOnClickListener(this);
		mLocationTextView.setOnClickListener(this);
		// The screen is prefilled only when a current user exists. The switch is checked when
		// gender starts with "m", so "m" or "male" checks it, and null or "f" leaves it off.
		if (IQIUser.getCurrent() != null) {
			mYouText.setText(IQIUser.getCurrent().first_name);
			mBirthTextView.setText(IQIUser.getCurrent().profile.birth);
			mGenderSwitch.setChecked(IQIUser.getCurrent().profile.gender != null && IQIUser.getCurrent().profile.gender.startsWith("m"));
			if (IQIUser.getCurrent().profile.selected_bitmap != null) {
				mUserImageView.setImageBitmap(IQIUser.getCurrent().profile.selected_bitmap);
			} else if (IQIUser.getCurrent().profile.profile_picture != null
					&& (IQIUser.getCurrent().profile.profile_picture.startsWith("http://")
					|| IQIUser.getCurrent().profile.profile_picture.startsWith("https://"))) {
				IQIController.getInstance().downloadCircleImage(mUserFBImageView,
						IQIUser.getCurrent().profile.profile_picture, -1, false, true);
			} else {
				// Relative paths are resolved against the media server
				IQIController.getInstance().downloadCircleImage(
						mUserFBImageView,
						String.format("%s%s", IQIClient.getBaseMediaUrl(),
								IQIUser.getCurrent().profile.profile_picture), -1, false, true);
			}
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();

		// One receiver is registered for two actions, and onReceive tells them apart by action.
		// The single unregisterReceiver in onPause removes both registrations.
		LocalBroadcastManager.getInstance(ApplicationUtils.getApplication()).registerReceiver(mLocationChanged,
				new IntentFilter(IQILocationController.LOCATION_CHANGED));
		LocalBroadcastManager.getInstance(ApplicationUtils.getApplication()).registerReceiver(mLocationChanged,
				new IntentFilter(IQILocationController.NO_LOCATION_PROVIDER_ENABLED));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(ApplicationUtils.getApplication()).unregisterReceiver(mLocationChanged);
	}

	@Override
	public void onStart() {
		super.onStart();
		GAUtils.sendScreenName("Fill profile");
	}

	@Override
	public void onStop() {
		super.onStop();
		// Clears the screen name that onStart set.
		GAUtils.sendScreenName(null);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onDestroy()
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		// Stops a lookup that is still running so it does not finish after the fragment is gone.
		if (getAddressTask != null && getAddressTask.getStatus() != AsyncTask.Status.FINISHED) {
			getAddressTask.cancel(true);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View view) {

		if (view.getId() == R.id.signup_button) {
			actionSignUp();
		} else if (view.getId() == R.id.cancel_button) {
			actionCancel();
		} else if (view.getId() == R.id.birth) {
			actionBirth();
		} else if (view.getId() == R.id.location) {
			actionLocation();
		}
	}

	/**
	 * The loading dialog shown by actionSignUp is dismissed whatever the outcome. On success, the
	 * zero transition and FLAG_ACTIVITY_NO_ANIMATION switch to MainActivity without animation.
	 * Finishing the host activity removes the sign-up screen from the back stack. On failure, the
	 * message is read from the error's cause, so that cause must not be null.
	 */
	public void onEventMainThread(final UserUpdatedEvent event) {
		mBaseActivity.getStack().dismissDialog(LoadingDialogFragment.TAG);
		if (event.getError() == null) {
			mBaseActivity.overridePendingTransition(0, 0);
			Intent intent = new Intent(mBaseActivity, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			mBaseActivity.finish();
		} else {
			AlertDialogUtils.showErrorAlertDialog(getActivity(), event.getError().getCause().getMessage());
		}
	}

	/**
	 * While a lookup is pending, the field is not clickable, which prevents a second location
	 * request from starting.
	 */
	private void showProgress() {
		mLocationTextView.setClickable(false);
		progress.setVisibility(View.VISIBLE);
		mLocationTextView.setCompoundDrawables(null, null, null, null);
	}

	private void hideProgress() {
		mLocationTextView.setClickable(true);
		progress.setVisibility(View.GONE);
		mLocationTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, mArrowDrawable, null);
	}

	/**
	 * The picker opens on today's date.
	 */
	private void actionBirth() {
		final Calendar c = Calendar.getInstance();
		c.setTime(new Date());
		DatePickerDialog dpd = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
				// The date is applied only while the picker view is shown, so calls made once the
				// dialog is no longer displayed are ignored. monthOfYear is zero-based, like
				// Calendar.set. The profile stores the server format, while the field shows the
				// short day format.
				if (datePicker.isShown()) {
					c.set(year, monthOfYear, dayOfMonth);
					IQIUser.getCurrent().profile.birth = DateUtils.dateForServer(c.getTime());
					mBirthTextView.setText(DateUtils.dayShort(c.getTime()));
				}
			}
		}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		dpd.show();
	}

	private void actionLocation() {
		showProgress();
		// The position arrives later as a broadcast to mLocationChanged. The progress indicator
		// stays visible until the receiver or GetAddressTask calls hideProgress.
		IQILocationController.getInstance().startUpdatePosition(10000L);
	}

	private void actionCancel() {
		mBaseActivity.getStack().pop(true);
	}

	private void actionSignUp() {
		// When validation fails, the callback shows the error popup and nothing is sent.
		if (FormValidator.validate(getActivity(), this, new SimpleErrorPopupCallback(getActivity()))) {
			mBaseActivity.getStack().showDialog(LoadingDialogFragment.class, LoadingDialogFragment.TAG);
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
			IQIUser user = IQIUser.getCurrent();
			// The picked bitmap is compressed to PNG, which is lossless, so the quality value 80
			// has no effect. It is then Base64-encoded with NO_WRAP, giving one line without
			// newlines. The encoded text replaces profile_picture, overwriting any URL stored
			// there. Java always supports UTF-8, so the empty catch is not reached.
			if (user.profile.selected_bitmap != null) {
				// Send the selected picture as a Base64-encoded PNG
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				user.profile.selected_bitmap.compress(Bitmap.CompressFormat.PNG, 80, baos);
				byte[] data = Base64.encode(baos.toByteArray(), Base64.NO_WRAP);
				try {
					user.profile.profile_picture = new String(data, "utf-8");
				} catch (UnsupportedEncodingException e) {
				}
			}
			// Written as "m" or "f", matching the prefix test used when the form is prefilled.
			user.profile.gender = mGenderSwitch.isChecked() ? "m" : "f";
			IQIController.getInstance().updateUser(user);
		}
	}

	private final BroadcastReceiver mLocationChanged = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A fix that has a location and no timeout cancels any unfinished lookup and starts a
			// new one, so only the newest fix fills the field. Anything else counts as a failure.
			// A timeout flag of true with a location present is one example. A failure resets the
			// field text, clears the profile location and hides the progress indicator.
			if (intent != null && IQILocationController.LOCATION_CHANGED.equals(intent.getAction())) {

				Location location = intent.getParcelableExtra(IQILocationController.EXTRA_LOCATION);
				boolean timeouted = intent.getBooleanExtra(IQILocationController.EXTRA_TIMEOUT, false);

				Log.d("LOCATION", "Location changed: " + location + ", timeout: " + timeouted);

				if (!timeouted && location != null) {
					if (getAddressTask != null && getAddressTask.getStatus() != AsyncTask.Status.FINISHED) {
						getAddressTask.cancel(true);
					}
					getAddressTask = new GetAddressTask();
					getAddressTask.execute(location);
				} else {
					mLocationTextView.setText(R.string.location);
					IQIUser.getCurrent().profile.location = null;
					hideProgress();
					Toast.makeText(getActivity(), R.string.location_invalid, Toast.LENGTH_SHORT).show();
				}

			} else if (intent != null
					&& IQILocationController.NO_LOCATION_PROVIDER_ENABLED.equals(intent.getAction())) {
				Log.d("LOCATION", "No location providers enabled");
				hideProgress();
				Toast.makeText(getActivity(), R.string.location_disabled, Toast.LENGTH_LONG).show();
			}
		}

	};

	/**
	 * This is an inner class, so the task can call hideProgress and reach the fragment's views.
	 */
	protected class GetAddressTask extends AsyncTask<Location, Void, String> {
		/**
		 * Get a Geocoder instance, get the latitude and longitude look up the address, and return it
		 * 
		 * @params params One or more Location objects
		 * @return The locality of the first location, or null if none can be found or the lookup fails
		 */
		@Override
		protected String doInBackground(Location... params) {
			Geocoder geocoder = new Geocoder(ApplicationUtils.getApplication(), Locale.getDefault());
			Location location = params[0];
			List<Address> addresses = null;

			try {
				// Asks for at most one result. An IOException, such as no network, or an
				// IllegalArgumentException, such as a latitude outside -90 to 90, returns null.
				addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
			} catch (IOException e1) {
				e1.printStackTrace();
				return null;
			} catch (IllegalArgumentException e2) {
				e2.printStackTrace();
				return null;
			}

			String addrText = null;
			if (addresses != null && addresses.size() > 0) {
				Address address = addresses.get(0);
				// Only the first address's locality is used, and getLocality itself may be null.
				addrText = address.getLocality();
			}
			return addrText;
		}

		/**
		 * A method that's called once doInBackground() completes. Set the text of the UI element that displays the
		 * address. This method runs on the UI thread.
		 */
		@Override
		protected void onPostExecute(String address) {
			hideProgress();
			if (!isCancelled()) {
				if (address != null) {
					mLocationTextView.setText(address);
				} else {
					mLocationTextView.setText(R.string.location);
					Toast.makeText(getActivity(), R.string.location_invalid, Toast.LENGTH_SHORT).show();
				}
				// Stores the locality, or null when the lookup found nothing, in the shared
				// profile.
				IQIUser.getCurrent().profile.location = address;
			}
		}
	}
}
