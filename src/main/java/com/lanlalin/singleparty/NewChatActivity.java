/*
 * Lets the user type a number for a new chat and returns it to the calling activity as the
 * "number" extra with RESULT_OK. A text watcher re-validates the input on every edit and
 * invalidates the options menu, so onPrepareOptionsMenu enables the OK item only for a valid
 * number. On OK, the inherited party checks decide between returning the number, showing an
 * ended-party dialog that resets the app, or showing a not-in-range dialog. Cancel returns
 * RESULT_CANCELED.
 */
package com.lanlalin.singleparty;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

public class NewChatActivity extends PartyWatchdogActivity {

	private static final String TAG = "NewChatActivity";

	EditText editText;
	/**
	 * Read by onPrepareOptionsMenu; it starts false, so OK stays disabled until valid input
	 * arrives.
	 */
	Boolean isUserNumberValid = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_chat);

		editText = (EditText) findViewById(R.id.new_chat_heart_number);
		editText.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				try {
					String value = s.toString().trim();
					// Empty or non-numeric text makes parseInt throw, which sets the flag to
					// false. "-5" parses but fails isDigitsOnly, and a number equal to the user's
					// own is rejected as well.
					Integer enteredNumber = Integer.parseInt(value);

					// change button state depending on the validity of the entered number
					isUserNumberValid = TextUtils.isDigitsOnly(value) &&
							(value.length() > 0) && (enteredNumber.intValue() >= 0) &&
							(enteredNumber.intValue() != BackendService.getInstance().getUserNumber().intValue());
				} catch (NumberFormatException exc) {
					isUserNumberValid = false;
				} catch (Exception exc) {
					// Any other exception leaves the previous flag in place and skips the menu
					// refresh.
					return;
				}

				// make action bar re-evaluate the "OK" button state
				invalidateOptionsMenu();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_new_chat, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem okButtonItem = menu.findItem(R.id.menu_new_chat_action_ok);
		// The item's state follows the flag, which each text change updates before it invalidates
		// the menu.
		okButtonItem.setEnabled(isUserNumberValid);
		return true;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	protected void resetApp() {
		if (this.currentAlertDialog != null) {
			this.currentAlertDialog.dismiss();
			this.currentAlertDialog = null;
		}

		Log.d(TAG, "Resetting App!");

		// close the NewChatActivity
		Intent resultIntent = new Intent();
		// RESULT_FIRST_USER (1) tells a reset apart from RESULT_OK (-1) and RESULT_CANCELED (0).
		setResult(RESULT_FIRST_USER, resultIntent);
		finish();
	}

	@Override
	protected String getSubclassLogTag() {
		return TAG;
	}

	public void onCancelAction(MenuItem mi) {
		Intent resultIntent = new Intent();
		setResult(RESULT_CANCELED, resultIntent);
		finish();
	}

	public void onOkAction(MenuItem mi) {
		onDone();
	}

	private void onDone() {
		// Without a registered party the number is discarded and the app is reset through the
		// dialog.
		if (!isAnyPartyRegistered()) {
			showPartyEndedDialogAndResetApp();
		} else {
			if (isPartyStillInRange()) {
				// return the entered number to the calling activity
				Intent resultIntent = new Intent();
				// The text is parsed again here; this relies on the OK item being enabled only
				// after the watcher accepted the same text.
				resultIntent.putExtra("number", Integer.parseInt(editText.getText().toString().trim()));
				setResult(RESULT_OK, resultIntent);
				finish();
			} else {
				showPartyNotInRangeDialog();
			}
		}
	}

}
