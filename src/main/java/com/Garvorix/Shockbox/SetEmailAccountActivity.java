/*
 * Edits the account used for automatic email alerts. The form is filled from the stored
 * AutoMail.AutoMailAccount, and server and port fall back to string-resource defaults when they
 * are null or empty. Save passes the four fields to AutoMail.AutoMailAccount.createAccount and
 * closes the screen; Cancel closes without saving. Test builds an AutoMail from the entered
 * values, sends one message to the entered address, and reports the outcome in a dialog.
 */
package com.Garvorix.Shockbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class SetEmailAccountActivity extends Activity
{
    private EditText emailEditText;
    private EditText passwordEditText;
    private EditText serverEditText;
    private EditText portEditText;

    private Button saveButton;
    private Button cancelButton;
    private Button testButton;
    private Actionbar actionbar;

    private SharedPreferences prefs;

    /**
     * Hold the values last loaded or saved. Server and port start as the displayed values,
     * including any defaults.
     */
    private String email;
    private String password;
    private String server;
    private String port;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        setTitle(R.string.TitleAutoEmail);
        setContentView(R.layout.setemailaccount);

        emailEditText = (EditText) findViewById(R.id.autoMail_EmailAddress);
        passwordEditText = (EditText) findViewById(R.id.autoMail_Password);
        serverEditText = (EditText) findViewById(R.id.autoMail_Server);
        portEditText = (EditText) findViewById(R.id.autoMail_Port);

        saveButton = (Button) findViewById(R.id.autoMail_SaveButton);
        cancelButton = (Button) findViewById(R.id.autoMail_CancelButton);
        testButton = (Button) findViewById(R.id.autoMail_TestButton);

        emailEditText.setText(AutoMail.AutoMailAccount.getAccount().getEmail());
        passwordEditText.setText(AutoMail.AutoMailAccount.getAccount().getPassword());

        server = AutoMail.AutoMailAccount.getAccount().getServer();
        // A null or empty stored server is replaced by R.string.DefaultServer, so a first-time
        // user starts from a filled-in value.
        if(server == null || server.equals(""))
        {
            server = getString(R.string.DefaultServer);
        }
        port = AutoMail.AutoMailAccount.getAccount().getPort();
        // Same fallback for the port, using R.string.DefaultPort.
        if(port == null || port.equals(""))
        {
            port = getString(R.string.DefaultPort);
        }

        serverEditText.setText(server);
        portEditText.setText(port);

        saveButton.setOnClickListener(new Button.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // Save takes the text exactly as typed, with no checks, so an empty field reaches
                // createAccount as an empty string.
                email = emailEditText.getText().toString();
                password = passwordEditText.getText().toString();
                server = serverEditText.getText().toString();
                port = portEditText.getText().toString();

                AutoMail.AutoMailAccount.createAccount(email, password, server, port);
                finish();
            }
        });

        cancelButton.setOnClickListener(new Button.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        testButton.setOnClickListener(new Button.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Test reads the current fields rather than the stored account, so settings can be
                // tried before saving.
                String testEmail = emailEditText.getText().toString();
                String testPass = passwordEditText.getText().toString();
                String testPort = portEditText.getText().toString();
                String testServer = serverEditText.getText().toString();

                // The only recipient is the entered address itself, and mailer.getUser() supplies
                // the sender.
                String[] to = { testEmail };

                String message = "This is a test of the Shockbox auto-notification " + "email system.";
                AutoMail mailer = new AutoMail(testEmail, testPass, testServer, testPort);
                String result = "Sample message set to " + testEmail;
                // Any exception from send replaces the success text with its message, so the
                // dialog reports either outcome.
                try
                {
                    mailer.send(to, mailer.getUser(), getString(R.string.ImpactAlertNotification),
                            String.format(message));
                }
                catch (Exception e)
                {
                    result = "Sample message not sent: " + e.getMessage();
                }

                // A themed dialog that back or outside touches cannot dismiss. The user must press
                // its single button, whose listener does nothing beyond the default dismissal.
                AlertDialog builder = new AlertDialog.Builder(new ContextThemeWrapper(SetEmailAccountActivity.this, R.style.DialogTheme)).create();
                builder.setTitle(getString(R.string.Test));
                builder.setMessage(result);

                builder.setCancelable(false);
                builder.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.Yes),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int id)
                            {}
                        });
                builder.show();

            }
        });
        actionbar = new Actionbar(this, false);
    }
}
