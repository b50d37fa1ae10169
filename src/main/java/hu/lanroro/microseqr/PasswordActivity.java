/*
 * Asks the user for a password and hands it to the KeyStoreManager singleton as the master
 * password. When no master password exists yet, a second field must match the first; otherwise the
 * verification rows are hidden. Only a successful set leads to RESULT_OK.
 */
package hu.lanroro.microseqr;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Activity for asking password from user.
 */
public class PasswordActivity extends Activity implements View.OnClickListener {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(PasswordActivity.class);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_password);
		
		final Button button1 = (Button)findViewById(R.id.button1);
		button1.setOnClickListener(this);

		final Button button2 = (Button)findViewById(R.id.button2);
		button2.setOnClickListener(this);
		
		// the verification row is only needed when no master password is set yet
		final int viewToSet = KeyStoreManager.getInstance().isMasterPasswordExists() ? View.GONE : View.VISIBLE; 
		// Label row and field row get the same visibility, so they hide or show together.
		findViewById(R.id.tableRowPassValidateLabel).setVisibility(viewToSet);
		findViewById(R.id.tableRowPassValidateField).setVisibility(viewToSet);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		return true;
	}

	@Override
	public void onClick(final View v) {
		final int id = v.getId();
		LOGGER.debug("onclick, view id: {}", Integer.valueOf(id));
		if ( id == R.id.button1 ) {
			// check passwords
			final EditText passwdField = (EditText)findViewById(R.id.editText1);
			final Editable password = passwdField.getText();
			// The minimum length is 8, so a 7-character entry stops here and the field keeps its
			// text.
			if ( password.length() < 8 ) {
				AlertDialogHelper.show(this, R.string.error_passwd_too_short);
				return;
			}
			
			// confirm password only when key store is not existing
			if ( !KeyStoreManager.getInstance().isMasterPasswordExists() ) {
				final EditText verifyField = (EditText)findViewById( R.id.editText2 );
				final Editable password2 = verifyField.getText();
				
				if ( !password.toString().equals( password2.toString() ) ) {
					AlertDialogHelper.show(this, R.string.error_passwd_verification_failed);
					// Only the confirmation is cleared on a mismatch; the first entry stays.
					verifyField.setText(null);
					return;
				}
			}
			
			// check for the correct password
			if ( !KeyStoreManager.getInstance().setMasterPassword( password.toString().toCharArray() ) ) {
				// A false return leaves the activity open for another try with an emptied password
				// field.
				AlertDialogHelper.show(this, R.string.error_invalid_password);
				// empty password field
				passwdField.setText(null);
				return;
			}
			
			// set result
			final Intent data = new Intent();
			// The Intent carries no extras; callers learn of success only from RESULT_OK.
			setResult(RESULT_OK, data);
		}
		
		// else is cancel
		finish();		
	}
}
