/*
 * Builds a settings list with one row per SettingsRow constant, where a row's position indexes the
 * enum and is also its view type, so a recycled view always returns to the same holder class. Each
 * holder's static createAndBindView inflates its layout on first use, fills its annotated fields
 * with the injector, stores itself as the view's tag, and then binds current state from Settings,
 * the active Facebook session, the passcode lock manager or the current user. Reminder and theme
 * switches write to Settings themselves, while Facebook and passcode changes are handed to the
 * SettingsListener given through setListener.
 */
package com.lanvilia.android.adapters;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lanvilia.android.R;
import com.lanvilia.android.activity.PasscodeActivity;
import com.lanvilia.android.controller.IQIController;
import com.lanvilia.android.model.IQIUser;
import com.lanvilia.android.network.IQIClient;
import com.lanvilia.android.receivers.ReminderReceiver;
import com.lanvilia.android.util.DateUtils;
import com.lanvilia.android.util.Settings;
import com.facebook.Session;
import com.belvadex.library.inject.Injector;
import com.belvadex.library.inject.annotations.InjectView;
import com.belvadex.library.utils.AlertDialogUtils;

import java.util.Calendar;
import java.util.Date;

public class SettingsAdapter extends BaseAdapter {

	/**
	 * Constant order sets row order, view type ids and the row count; reordering moves rows and
	 * their types together.
	 */
	enum SettingsRow {
		SettingsRowProfile,
		SettingsRowDailyReminder,
		SettingsRowFacebookConnect,
		SettingsRowTheme,
		SettingsRowPasscode,
		SettingsRowActions
	}

	private static class ProfileViewHolder {
		@InjectView(R.id.profile_icon)
		ImageView profileImage;
		@InjectView(R.id.profile_name)
		TextView profileName;

		/**
		 * Shows the current user's circular profile picture, built from the base media URL plus
		 * the stored picture path, and first name.
		 */
		public static View createAndBindView(Context context, View convertView, ViewGroup parent) {
			ProfileViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.row_settings_profile, parent, false);
				holder = new ProfileViewHolder();
				// Fields are filled from views inside convertView, so this must run before the
				// holder is stored as the tag.
				Injector.inject(holder, convertView);
				convertView.setTag(holder);
			} else {
				// The cast holds only because getItemViewType gives this row a type of its own.
				holder = (ProfileViewHolder)convertView.getTag();
			}
			IQIController.getInstance().downloadCircleImage(holder.profileImage, String.format("%s%s", IQIClient.getBaseMediaUrl(), IQIUser.getCurrent().profile.profile_picture), -1, false);
			holder.profileName.setText(IQIUser.getCurrent().first_name);
			return convertView;
		}
	}

	private static class DailyReminderViewHolder {
		@InjectView(R.id.daily_reminder)
		Switch dailyReminder;
		@InjectView(R.id.daily_reminder_time_container)
		View dailyReminderTimeContainer;
		@InjectView(R.id.daily_reminder_time)
		TextView dailyReminderTimeTextView;

		public static View createAndBindView(Context context, View convertView, ViewGroup parent) {
			DailyReminderViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.row_settings_dailyreminder, parent, false);
				holder = new DailyReminderViewHolder();
				Injector.inject(holder, convertView);
				convertView.setTag(holder);
			} else {
				holder = (DailyReminderViewHolder)convertView.getTag();
			}
			final DailyReminderViewHolder f_holder = holder;
			// Toggling stores the new flag, then schedules or cancels the reminder and shows or
			// hides the time row to match.
			holder.dailyReminder.setChecked(Settings.isReminderEnabled());
			holder.dailyReminder.setOnCheckedChangeListener(
					new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							Settings.setReminderEnabled(isChecked);
							if (isChecked) {
								ReminderReceiver.scheduleReminder(null);
								f_holder.dailyReminderTimeContainer.setVisibility(View.VISIBLE);
							} else {
								ReminderReceiver.cancelReminder();
								f_holder.dailyReminderTimeContainer.setVisibility(View.GONE);
							}
						}
					});
			// Visibility is reset from the stored flag on every bind so a recycled row reflects
			// the current setting.
			if (Settings.isReminderEnabled()) {
				holder.dailyReminderTimeContainer.setVisibility(View.VISIBLE);
			} else {
				holder.dailyReminderTimeContainer.setVisibility(View.GONE);
			}
			holder.dailyReminderTimeContainer.setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// The tapped view's context opens the picker, and the result is
							// written back into this holder's time label.
							f_holder.showTimePicker(v.getContext());
						}
					});
			Date reminderTime = Settings.getReminderTime();
			// Displays the stored reminder time in the short hour format.
			holder.dailyReminderTimeTextView.setText(DateUtils.hourShort(reminderTime));
			return convertView;
		}

		/**
		 * Opens a 24-hour picker at the stored reminder's hour and minute; on set it keeps the
		 * stored date's year, month and day, replaces hour and minute, zeroes seconds, stores the
		 * result, reschedules and relabels. Example: stored 07:30, chosen 22:05 gives the same
		 * date at 22:05:00.
		 */
		private void showTimePicker(Context context) {
			Calendar c = Calendar.getInstance();
			c.setTime(Settings.getReminderTime());
			TimePickerDialog tpd = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {

				@Override
				public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
					// The result is applied only while the picker's view is shown.
					if (view.isShown()) {
						c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), hourOfDay, minute, 0);
						Settings.setReminderTime(c.getTime());
						ReminderReceiver.scheduleReminder(null);
						dailyReminderTimeTextView.setText(DateUtils.hourShort(c.getTime()));
					}
				}
			} , c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true);
			tpd.show();
		}
	};

	/**
	 * Callbacks for the rows whose change is handled by the host; each receives the switch's new
	 * state.
	 */
	public interface SettingsListener {
		public void onFacebookConnect(boolean connect);
		public void onPasscodeChanged(boolean active);
	}

	private static class FacebookConnectViewHolder {
		@InjectView(R.id.row_header_title)
		TextView headerTitle;
		@InjectView(R.id.facebook_connect)
		Switch facebookConnect;

		public static View createAndBindView(Context context, View convertView, ViewGroup parent, final SettingsListener listener) {
			FacebookConnectViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.row_settings_facebookconnect, parent, false);
				holder = new FacebookConnectViewHolder();
				Injector.inject(holder, convertView);
				convertView.setTag(holder);
			} else {
				holder = (FacebookConnectViewHolder)convertView.getTag();
			}
			holder.headerTitle.setText(context.getString(R.string.connect));
			Session fbSession = Session.getActiveSession();
			// Shows as connected only for an active session that is opened; a null session shows
			// as off. The listener of an earlier bind is removed first so that this reports nothing.
			holder.facebookConnect.setOnCheckedChangeListener(null);
			holder.facebookConnect.setChecked(fbSession != null && fbSession.isOpened());

			holder.facebookConnect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// With no listener the change is not reported anywhere, though the switch
					// stays in its new position.
					if (listener != null) {
						listener.onFacebookConnect(isChecked);
					}
				}
			});

			return convertView;
		}
	}

	private static class ThemeViewHolder {
		@InjectView(R.id.row_header_title)
		TextView headerTitle;

		@InjectView(R.id.theme_auto_change)
		Switch themeAuto;

		@InjectView(R.id.theme_change)
		Switch themeUser;

		public static View createAndBindView(Context context, View convertView, ViewGroup parent) {
			ThemeViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.row_settings_theme, parent, false);
				holder = new ThemeViewHolder();
				Injector.inject(holder, convertView);
				convertView.setTag(holder);
			} else {
				holder = (ThemeViewHolder)convertView.getTag();
			}
			holder.headerTitle.setText(context.getString(R.string.theme_change));

			// -1 is the stored value for automatic; any other value is a theme style resource.
			int currentTheme = Settings.getUserTheme();
			// A stored theme of -1 means automatic. In that case the day/night switch is disabled
			// and only mirrors the clock. The listeners of an earlier bind are removed first, so
			// that mirroring the state stores nothing.
			holder.themeAuto.setOnCheckedChangeListener(null);
			holder.themeUser.setOnCheckedChangeListener(null);
			holder.themeAuto.setChecked(currentTheme == -1);
			holder.themeUser.setEnabled(!holder.themeAuto.isChecked());
			if (holder.themeAuto.isChecked()) {
				int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
				// Hours 8 through 20 inclusive count as day: at 20:59 the switch shows day, at
				// 21:00 or 07:59 it shows night.
				if (hour >= 8 && hour <= 20) {
					holder.themeUser.setChecked(true);
				} else {
					holder.themeUser.setChecked(false);
				}
			} else {
				// Any stored theme other than DayTheme shows the switch as night.
				if (currentTheme == R.style.DayTheme) {
					holder.themeUser.setChecked(true);
				} else {
					holder.themeUser.setChecked(false);
				}
			}
			final ThemeViewHolder f_holder = holder;
			// Turning automatic on disables the manual switch and, unless the theme is already
			// automatic, moves it to the clock's day or night state before storing -1. If that
			// move changes the switch, its own listener stores a day or night theme first; writing
			// -1 last leaves automatic as the stored value. Turning automatic off only re-enables
			// the switch and stores nothing until the user flips it.
			holder.themeAuto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					f_holder.themeUser.setEnabled(!isChecked);
					if (isChecked) {
						if (Settings.getUserTheme() != -1) {
							int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
							if (hour >= 8 && hour <= 20) {
								f_holder.themeUser.setChecked(true);
							} else {
								f_holder.themeUser.setChecked(false);
							}
							Settings.setUserTheme(-1);
						}
					}
				}
			});
			// Any change stores DayTheme or NightTheme and recreates the hosting activity so the
			// theme applies; the cast requires the row's context to be an Activity.
			holder.themeUser.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						Settings.setUserTheme(R.style.DayTheme);
					} else {
						Settings.setUserTheme(R.style.NightTheme);
					}
					((Activity)buttonView.getContext()).recreate();
				}
			});

			return convertView;
		}
	}

	/**
	 * Handed to the Facebook and passcode rows at each bind, so a listener set later reaches only
	 * rows bound afterwards.
	 */
	private SettingsListener mListener;

	public SettingsListener getListener() {
		return mListener;
	}

	public void setListener(SettingsListener listener) {
		this.mListener = listener;
	}

	private static class PasscodeViewHolder {
		@InjectView(R.id.passcode)
		Switch passcode;

		public static View createAndBindView(Context context, View convertView, ViewGroup parent, final SettingsListener listener) {
			PasscodeViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.row_settings_passcode, parent, false);
				holder = new PasscodeViewHolder();
				Injector.inject(holder, convertView);
				convertView.setTag(holder);
			} else {
				holder = (PasscodeViewHolder)convertView.getTag();
			}
			// Clearing the listener first keeps the state set for display from being reported as a
			// user change.
			holder.passcode.setOnCheckedChangeListener(null);
			// Checked when the app lock currently holds a password.
			holder.passcode.setChecked(PasscodeActivity.PasscodeAppLockManager.getInstance().getAppLock().isPasswordLocked());
			holder.passcode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (listener != null) {
						listener.onPasscodeChanged(isChecked);
					}
				}
			});
			return convertView;
		}
	}

	private static class ActionsViewHolder {
		@InjectView(R.id.logout_button)
		View logoutButton;

		static public View createAndBindView(Context context, View convertView, ViewGroup parent) {
			ActionsViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.row_settings_actions, parent, false);
				holder = new ActionsViewHolder();
				Injector.inject(holder, convertView);
				convertView.setTag(holder);
			} else {
				holder = (ActionsViewHolder)convertView.getTag();
			}
			// Asks for confirmation first; only the positive button logs out, and cancel does
			// nothing.
			holder.logoutButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					AlertDialogUtils.showSimpleAlertDialog(
							v.getContext(),
							v.getContext().getString(R.string.confirm),
							v.getContext().getString(R.string.prompt_logout),
							v.getContext().getString(android.R.string.ok),
							v.getContext().getString(android.R.string.cancel),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (which == DialogInterface.BUTTON_POSITIVE) {
										IQIController.getInstance().logout();
									}
								}
							});
				}
			});
			return convertView;
		}
	}

	@Override
	public int getCount() {
		// One row per SettingsRow constant, six in all.
		return SettingsRow.values().length;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Each row has its own type, so the type count equals the row count.
		return SettingsRow.values().length;
	}

	@Override
	public int getItemViewType(int position) {
		// Types 0 to 5 stay within getViewTypeCount, and each maps to a single holder class.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Position indexes values() directly, so it must stay below getCount.
		SettingsRow row = SettingsRow.values()[position];
		switch(row) {
			case SettingsRowProfile: {
				// Every holder receives the parent's context, which the theme row later casts to
				// Activity.
				convertView = ProfileViewHolder.createAndBindView(parent.getContext(), convertView, parent);
			} break;

			case SettingsRowDailyReminder: {
				convertView = DailyReminderViewHolder.createAndBindView(parent.getContext(), convertView, parent);
			} break;

			case SettingsRowFacebookConnect: {
				convertView = FacebookConnectViewHolder.createAndBindView(parent.getContext(), convertView, parent, mListener);
			} break;

			case SettingsRowTheme: {
				convertView = ThemeViewHolder.createAndBindView(parent.getContext(), convertView, parent);
			} break;

			case SettingsRowPasscode: {
				convertView = PasscodeViewHolder.createAndBindView(parent.getContext(), convertView, parent, mListener);
			} break;

			case SettingsRowActions: {
				convertView = ActionsViewHolder.createAndBindView(parent.getContext(), convertView, parent);
			} break;
		}
		return convertView;
	}
}
