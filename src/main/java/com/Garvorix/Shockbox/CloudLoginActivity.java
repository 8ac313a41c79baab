/*
 * Signs the user in to the cloud service by sending the typed email and password from a worker
 * thread. On approval it stores the authenticated flag, the email and the returned API key in the
 * default shared preferences, then flags cloud access, starts cloud updates with the key and
 * closes. Any failure shows a toast and leaves the screen open. Not now stores a preference so the
 * screen is not offered again.
 */
package com.Garvorix.Shockbox;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONObject;

/** The activity for our cloud sign-in screen.
 *
 *	Signs the user into the cloud service, or records that the user does not want to be asked again.
 *
 */
public class CloudLoginActivity extends Activity {
	/**
	 * Created in onCreate, updated in onResume and unregistered in onPause.
	 */
	Actionbar actionbar;
	private EditText emailText;
	private EditText passwordText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.CloudLogin_Title);
		setContentView(R.layout.cloudlogin);
		actionbar = new Actionbar(this, false);

		emailText = (EditText) findViewById(R.id.CloudLogin_Email);
		passwordText = (EditText) findViewById(R.id.CloudLogin_Password);

		findViewById(R.id.CloudLogin_SignIn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String email = emailText.getText().toString();
				final String password = passwordText.getText().toString();
				// If either field is empty, the user gets a toast and no request is sent.
				if (email.length() == 0 || password.length() == 0) {
					Toast.makeText(CloudLoginActivity.this, getString(R.string.CloudLogin_Empty), Toast.LENGTH_SHORT).show();
					return;
				}
				new Thread(new Runnable() {
					public void run() {
						String apiKey = null;
						// Refused is the default, so an approved value of false leaves apiKey null
						// and shows Refused. Any exception switches it to NoConnection: a failed
						// connection, an HTTP status of 400 or more from Network, a reply that is
						// not JSON, or a reply with no approved key.
						int message = R.string.CloudLogin_Refused;
						try {
							JSONObject reply = new JSONObject(Network.httpPost(Constants.CLOUD_URL + "/API/login",
									new String[] { "email", "password" }, new String[] { email, password }));
							if (reply.getBoolean("approved"))
								apiKey = reply.getString("apiKey");
						} catch (Exception e) {
							message = R.string.CloudLogin_NoConnection;
						}
						// The inner Runnable can only capture final locals, so the results are
						// copied into final variables.
						final String key = apiKey;
						final int failure = message;
						// Toasts, preference writes before finish, and finish itself run on the UI
						// thread.
						runOnUiThread(new Runnable() {
							public void run() {
								if (key == null) {
									Toast.makeText(CloudLoginActivity.this, getString(failure), Toast.LENGTH_SHORT).show();
									return;
								}
								// commit writes the values before the key is passed on and the
								// activity finishes.
								PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
										.putBoolean(Constants.CLOUD_AUTHENTICATED, true)
										.putString(Constants.CLOUD_EMAIL, email)
										.putString(Constants.CLOUD_API_KEY, key).commit();
								DatabaseHelper.flagCloudAccess();
								CloudMessenger.startCloudUpdates(key);
								finish();
							}
						});
					}
				}).start();
			}
		});

		findViewById(R.id.CloudLogin_NotNow).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the show-login flag is written, so no cloud credentials are stored.
				PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
						.putBoolean(Constants.CLOUD_SHOW_LOGIN, false).commit();
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		actionbar.update();
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		actionbar.unregister();
	}
}
