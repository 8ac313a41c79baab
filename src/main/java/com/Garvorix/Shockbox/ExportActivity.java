/*
 * Runs the export screen. Each of its two buttons shows a ProgressDialog and starts a worker
 * thread. Export calls sendText, which writes CSV text to Shockbox/ShockboxData.csv on external
 * storage and then starts a send intent with that file attached. Backup writes the full XML export
 * to Shockbox/Shockbox.bak. Both check the external storage state first, report through toasts
 * posted with runOnUiThread, and cancel the shared dialog field on their handled exit paths.
 */
package com.Garvorix.Shockbox;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;

/** The activity for our Export screen.
 * 
 *	Screen to allow the user to export shockbox (.csv) data through email or backup to a file.
 *
 */
public class ExportActivity extends Activity {
	Actionbar actionbar;
	private Button exportButton;
	private Button backupButton;
	private EditText emailText;
	/**
	 * Set on each button click and cancelled later from the worker thread that the click started.
	 */
	private ProgressDialog dialog;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.TitleExport);
        setContentView(R.layout.export);
        actionbar = new Actionbar(this, false);
        
		// Get the buttons and fields.
		exportButton = (Button) findViewById(R.id.Export_ExportCSVButton);
		backupButton = (Button) findViewById(R.id.Export_ExportDataButton);	
		emailText = (EditText) findViewById(R.id.Export_EmailText);
        
        // Set button listeners.       
        exportButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog = new ProgressDialog(ExportActivity.this);
				dialog.setTitle(getString(R.string.Export));
				dialog.setMessage(getString(R.string.LongWait));
				dialog.show();
				// The export work runs off the UI thread, so sendText posts its toasts with
				// runOnUiThread.
				new Thread(new Runnable() {
					public void run() {
						// The recipient is read from the field when the worker runs, and true
						// selects the CSV branch.
						sendText(emailText.getText().toString(), true);
					}
				}).start();
				
			}       	
        });

        // Back up the data.
        backupButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {	      				
				dialog = new ProgressDialog(ExportActivity.this);
				dialog.setTitle(getString(R.string.Export));
				dialog.setMessage(getString(R.string.LongWait));
				dialog.show();
				new Thread(new Runnable() {
					public void run() {
					/**
					 * Create the backup file: it uses the File object to save a
					 * file to the specified directory.
					 **/ 
						try {
							// Make sure there's a card to dump to.
							if (Environment.getExternalStorageState().equals(
									Environment.MEDIA_SHARED)) {
								// MEDIA_SHARED means the storage is mounted over USB and the app
								// cannot write to it.
								runOnUiThread(new Runnable() {
									public void run() {
										Toast.makeText(ExportActivity.this, getString(R.string.PleaseUnplug),
												Toast.LENGTH_SHORT).show();
									}
								});
								// This return still passes through the finally block below, so the
								// dialog is cancelled.
								return;
							} else if (Environment.getExternalStorageState().equals(
									Environment.MEDIA_REMOVED)
									|| Environment.getExternalStorageState()
											.equals(Environment.MEDIA_BAD_REMOVAL)) {
								runOnUiThread(new Runnable() {
									public void run() {
										Toast.makeText(ExportActivity.this, getString(R.string.NoSDCard),
												Toast.LENGTH_SHORT).show();
									}
								});
								return;
							}

							// Create a folder to store the data
							File folder = new File(Environment
									.getExternalStorageDirectory().getAbsolutePath()
									+ "/Shockbox");
							// The result of mkdirs is ignored. If the folder is missing, the
							// stream constructor throws and the catch shows ExportFailed.
							folder.mkdirs();

							File file = new File(folder, "Shockbox.bak");
							// Personal data and uploaded events are both included. A null result
							// from makeXML makes getBytes throw, which leads to the ExportFailed
							// toast.
							byte[] backup = Export.makeXML(true, true,
									getApplicationContext()).getBytes();

							FileOutputStream fos;

							fos = new FileOutputStream(file);
							try {
								fos.write(backup);
								fos.flush();
							} finally {
								fos.close();
							}
							runOnUiThread(new Runnable() {
								public void run() {
									Toast.makeText(ExportActivity.this, getString(R.string.BackupFileCreated),
											Toast.LENGTH_SHORT).show();
								}
							});
						} catch (Exception e) {
							runOnUiThread(new Runnable() {
								public void run() {
									Toast.makeText(ExportActivity.this, getString(R.string.ExportFailed),
											Toast.LENGTH_SHORT).show();
								}
							});
							return;
						} finally {
							// Cancels the dialog for both early returns, for success and for
							// failure.
							dialog.cancel();
						}
					}
				}).start();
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
	
	/**
	 * Builds either CSV or XML text, but always writes it to ShockboxData.csv and attaches that
	 * path. Returns false when storage is unavailable or the write fails, and true once the send
	 * intent has been started. It is called from the worker thread.
	 */
	public boolean sendText(String recipient, boolean csv) {
		String textToWrite;
		// The text is built before the storage check, so generation runs even when nothing can be
		// written.
		if (csv)
			textToWrite = Export
					.makeCSV(true, true, getApplicationContext(), false);
		else
			textToWrite = Export.makeXML(true, true, getApplicationContext());
		try {
			// Make sure there's a card to dump to.
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_SHARED)) {
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(ExportActivity.this, getString(R.string.PleaseUnplug),
								Toast.LENGTH_SHORT).show();
					}
				});
				dialog.cancel();
				return false;
			} else if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_REMOVED)
					|| Environment.getExternalStorageState().equals(
							Environment.MEDIA_BAD_REMOVAL)) {
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(ExportActivity.this, getString(R.string.NoSDCard),
								Toast.LENGTH_SHORT).show();
					}
				});
				dialog.cancel();
				return false;
			}

			// Create a folder to store the data
			File folder = new File(Environment.getExternalStorageDirectory()
					.getAbsolutePath()
					+ "/Shockbox");
			folder.mkdirs();

			File file = new File(folder, "ShockboxData.csv");
			// Null text from the export methods throws here and is handled by the catch below as a
			// failed export.
			byte[] dataToWrite = textToWrite.getBytes();
			FileOutputStream fos;

			fos = new FileOutputStream(file);
			try {
				fos.write(dataToWrite);
				fos.flush();
			} finally {
				fos.close();
			}
		} catch (Exception e) {
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(ExportActivity.this, getString(R.string.ExportFailed),
							Toast.LENGTH_SHORT).show();
				}
			});
			// No file was written, so there is nothing to e-mail.
			dialog.cancel();
			return false;
		}

		// The attachment URI rebuilds the same folder and file name used above, so the two must
		// change together.
		Intent exportIntent = new Intent();
		String[] recipients = { recipient };

		exportIntent.setAction(Intent.ACTION_SEND);
		exportIntent.setType("message/rfc822");
		exportIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
		exportIntent.putExtra(Intent.EXTRA_SUBJECT,
				getString(R.string.Export));
		exportIntent.putExtra(Intent.EXTRA_STREAM, Uri
				.parse("file://"
						+ Environment.getExternalStorageDirectory()
								.getAbsolutePath() + "/Shockbox/ShockboxData.csv"));

		// The dialog is cancelled before control passes to the chosen mail app.
		dialog.cancel();
		startActivity(exportIntent);
		return true;
	}
}
