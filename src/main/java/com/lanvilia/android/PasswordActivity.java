package com.lanvilia.android;

import android.content.Intent;

import com.lanvilia.android.activity.AbstractPasscodeActivity;
import com.lanvilia.db.DBmanager;

/**
 * The older version's passcode gate, opened by GeneralActivity when a passcode is kept in the
 * database (apppassword) and the lock is armed (askforpassword). The right passcode disarms the
 * lock and, since the locked screen finished itself, opens the app again through the router.
 */
public class PasswordActivity extends AbstractPasscodeActivity {

	@Override
	protected void onPinLockInserted() {
		String password = pinCodeField1.getText().toString() + pinCodeField2.getText()
				+ pinCodeField3.getText() + pinCodeField4.getText();
		DBmanager db = new DBmanager(this);
		db.openDatabase();
		boolean right = password.equals(db.getDBValue(DBmanager.APP_PASSWORD));
		if (right) {
			db.setDBValue(DBmanager.APP_ASKFORPASSWORD, "0");
		}
		db.close();
		if (right) {
			Intent intent = new Intent(getApplicationContext(), MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			finish();
		} else {
			showPasswordError();
		}
	}

	@Override
	public void onBackPressed() {
		// The lock stays armed: Back leaves the app instead of reaching the locked screens.
		Intent home = new Intent(Intent.ACTION_MAIN);
		home.addCategory(Intent.CATEGORY_HOME);
		startActivity(home);
		finish();
	}
}
