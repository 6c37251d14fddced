package com.lanvilia.libs;

import android.database.Cursor;

import java.io.Serializable;
import java.util.Calendar;

/**
 * One row of the alarms table. The cursor constructor reads the columns in the order DBmanager
 * selects them: id, time, unixtime, sound, snooze, enabled, sound_path. Unset fields stay null.
 */
public class Alarm implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer id;
	private String time;
	private Long timestamp;
	private String sound;
	private Integer snooze;
	private Integer enabled;
	private String soundPath;

	public Alarm() {
	}

	public Alarm(String time, Long timestamp, String sound, Integer snooze, Integer enabled, String soundPath) {
		this.time = time;
		this.timestamp = timestamp;
		this.sound = sound;
		this.snooze = snooze;
		this.enabled = enabled;
		this.soundPath = soundPath;
	}

	public Alarm(Cursor cursor) {
		id = cursor.isNull(0) ? null : cursor.getInt(0);
		time = cursor.getString(1);
		timestamp = cursor.isNull(2) ? null : Long.valueOf(cursor.getString(2));
		sound = cursor.getString(3);
		snooze = cursor.isNull(4) ? null : cursor.getInt(4);
		enabled = cursor.isNull(5) ? null : cursor.getInt(5);
		soundPath = cursor.getString(6);
	}

	public Integer getId() {
		return id;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public Long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Long timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * A stored day already past moves on to the next time of day, so that neither scheduling it
	 * nor the next day's postpone rings it at once.
	 */
	public void moveToNextTime() {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(timestamp);
		while (cal.getTimeInMillis() <= System.currentTimeMillis()) {
			cal.add(Calendar.DATE, 1);
		}
		timestamp = cal.getTimeInMillis();
	}

	public String getSound() {
		return sound;
	}

	public void setSound(String sound) {
		this.sound = sound;
	}

	public Integer getSnooze() {
		return snooze;
	}

	public void setSnooze(Integer snooze) {
		this.snooze = snooze;
	}

	public Integer getEnabled() {
		return enabled;
	}

	public void setEnabled(Integer enabled) {
		this.enabled = enabled;
	}

	public String getSoundPath() {
		return soundPath;
	}

	public void setSoundPath(String soundPath) {
		this.soundPath = soundPath;
	}
}
