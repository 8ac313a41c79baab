package com.Garvorix.Shockbox;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends plain-text e-mail over SMTP, either through the stored auto e-mail account or through an
 * account given to the constructor.
 */
public class AutoMail {
	private String user;
	private String password;
	private String server;
	private String port;

	/**
	 * Uses the account stored in the AutoMailAccount table.
	 */
	public AutoMail() {
		// getAccount never returns null, but every field is null when row 0 could not be read. A
		// null server or port then makes send throw, since Properties takes no null value.
		AutoMailAccount account = AutoMailAccount.getAccount();
		user = account.getEmail();
		password = account.getPassword();
		server = account.getServer();
		port = account.getPort();
	}

	public AutoMail(String user, String password, String server, String port) {
		this.user = user;
		this.password = password;
		this.server = server;
		this.port = port;
	}

	public String getUser() {
		return user;
	}

	/**
	 * Sends one plain-text message to every address in to. This blocks until the server has
	 * accepted the message, and throws when it cannot.
	 */
	public void send(String[] to, String from, String subject, String body) throws Exception {
		// Login is used only when a password is set; a null or empty password sends without
		// authenticating.
		boolean auth = password != null && !password.equals("");

		Properties props = new Properties();
		props.put("mail.smtp.host", server);
		props.put("mail.smtp.port", port);
		props.put("mail.smtp.auth", String.valueOf(auth));
		// Port 465 speaks SSL from the first byte. On any other port the connection is upgraded
		// with STARTTLS only when the server offers it, so a plain server still works.
		if ("465".equals(port)) {
			props.put("mail.smtp.ssl.enable", "true");
		} else {
			props.put("mail.smtp.starttls.enable", "true");
		}

		Session session = Session.getInstance(props);
		MimeMessage message = new MimeMessage(session);
		message.setFrom(new InternetAddress(from));
		// Every address is parsed before anything is sent, so one malformed address throws and no
		// one gets the message.
		InternetAddress[] recipients = new InternetAddress[to.length];
		for (int i = 0; i < to.length; i++) {
			recipients[i] = new InternetAddress(to[i]);
		}
		message.setRecipients(Message.RecipientType.TO, recipients);
		message.setSubject(subject);
		message.setText(body);
		message.setSentDate(new Date());

		// Must match mail.smtp.auth above: the user and password are passed only when the session
		// was set to authenticate.
		if (auth) {
			Transport.send(message, user, password);
		} else {
			Transport.send(message);
		}
	}

	/**
	 * The auto e-mail account, kept in the single row (EmailID 0) of the AutoMailAccount table.
	 */
	static class AutoMailAccount {
		/**
		 * A string because it is passed as a selection argument.
		 */
		private static final String ROW_ID = "0";

		private String email;
		private String password;
		private String server;
		private String port;

		/**
		 * Reads row 0. If it cannot be read, every field is null.
		 */
		public static AutoMailAccount getAccount() {
			AutoMailAccount account = new AutoMailAccount();
			DatabaseHelper dbHelper = new DatabaseHelper();
			SQLiteDatabase db = null;
			Cursor cur = null;
			try {
				db = dbHelper.getReadableDatabase();
				cur = db.query(DatabaseHelper.EMAIL_ACCOUNT_TABLE, null, "EmailID = ?", new String[] { ROW_ID }, null, null, null);
				if (cur.moveToFirst()) {
					account.email = cur.getString(cur.getColumnIndex(DatabaseHelper.EMAIL_ADDRESS));
					account.password = cur.getString(cur.getColumnIndex(DatabaseHelper.EMAIL_PASSWORD));
					account.server = cur.getString(cur.getColumnIndex(DatabaseHelper.EMAIL_SERVER));
					account.port = cur.getString(cur.getColumnIndex(DatabaseHelper.EMAIL_PORT));
				}
			} catch (Exception e) {
			} finally {
				// cur or db is still null if opening failed. Each close has its own try, so a
				// failure in one still lets the other run.
				try { cur.close(); } catch (Exception e) { }
				try { if(db.isOpen()) db.close(); } catch (Exception e) { }
			}
			return account;
		}

		/**
		 * Stores the account in row 0.
		 */
		public static void createAccount(String email, String password, String server, String port) {
			DatabaseHelper dbHelper = new DatabaseHelper();
			SQLiteDatabase db = null;
			try {
				db = dbHelper.getWritableDatabase();
				ContentValues values = new ContentValues();
				values.put(DatabaseHelper.EMAIL_ADDRESS, email);
				values.put(DatabaseHelper.EMAIL_PASSWORD, password);
				values.put(DatabaseHelper.EMAIL_SERVER, server);
				values.put(DatabaseHelper.EMAIL_PORT, port);
				// update never inserts. Row 0 must already exist, or nothing is stored.
				db.update(DatabaseHelper.EMAIL_ACCOUNT_TABLE, values, "EmailID = ?", new String[] { ROW_ID });
			} catch (Exception e) {
			} finally {
				try { if(db.isOpen()) db.close(); } catch (Exception e) { }
			}
		}

		public String getEmail() {
			return email;
		}

		public String getPassword() {
			return password;
		}

		public String getServer() {
			return server;
		}

		public String getPort() {
			return port;
		}
	}
}
