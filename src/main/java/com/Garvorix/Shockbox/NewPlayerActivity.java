/*
 * Creates or edits a Player through a form; a parcelable "Player" extra selects edit mode, which
 * pre-fills the fields. An optional "Mac" string extra is attached to the player on save. Three
 * spinners form a chain: choosing a sport rebuilds the manufacturer list, and choosing a
 * manufacturer rebuilds the helmet list, so the saved helmet ID depends on both the manufacturer
 * and the helmet position. The save handler validates fields in a fixed order and stops at the
 * first failure with a toast, then constructs a new Player or updates and submits the existing
 * one. Name fields are also checked for spaces as the user types.
 */
package com.Garvorix.Shockbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Implements TextWatcher so one instance can watch both name fields; only afterTextChanged does
 * any work.
 */
public class NewPlayerActivity extends Activity implements TextWatcher {
	
	//UI Components
	private EditText fNameEditText, 
						lNameEditText, 
						numberEditText, 
						skillEditText, 
						ageEditText, 
						stateProvinceEditText;
	private TextView fNameValidator,
					lNameValidator;
	private Spinner sportSpinner, 
					genderSpinner, 
					helmetManufacturerSpinner, 
					helmetSpinner;
	private Button saveButton, 
					deleteButton;
	
	//Player modifiers
	private String fname,
					lname,
					skill,
					sex,
					stateProvince,
					mac,
					selectedSport;
	private int helmetID,
				number,
				age;
	
	private Player player;
	
	private ArrayAdapter<String> helmetManufacturerAdapter,
								helmetAdapter;
	private SharedPreferences prefs;
	
	private Actionbar actionbar;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// The sport preference seeds the sport spinner, defaulting to Constants.Hockey; in edit
		// mode the sport of the player's helmet replaces it.
		selectedSport = prefs.getString("Options_Sport", Constants.Hockey);
		setTitle(R.string.TitleAddPlayer);
		setContentView(R.layout.newplayer);
		player = getIntent().getParcelableExtra("Player");
		mac = getIntent().getStringExtra("Mac");
		
		fNameEditText = (EditText) findViewById(R.id.editPlayer_FNameEditText);
		fNameValidator = (TextView) findViewById(R.id.editPlayer_FNameValidator);
		lNameEditText = (EditText) findViewById(R.id.editPlayer_LNameEditText);
		lNameValidator = (TextView) findViewById(R.id.editPlayer_LNameValidator);
		numberEditText = (EditText) findViewById(R.id.editPlayer_NumberEditText);
		sportSpinner = (Spinner) findViewById(R.id.editPlayer_SportDropDown);
		skillEditText = (EditText) findViewById(R.id.editPlayer_SkillDropDown);
		ageEditText = (EditText) findViewById(R.id.editPlayer_AgeEditText);
		genderSpinner = (Spinner) findViewById(R.id.editPlayer_GenderDropDown);
		stateProvinceEditText = (EditText) findViewById(R.id.editPlayer_StateProvinceEditText);
		helmetManufacturerSpinner = (Spinner) findViewById(R.id.editPlayer_HelmetManufacturerDropDown);
		helmetSpinner = (Spinner) findViewById(R.id.editPlayer_HelmetDropDown);
		saveButton = (Button) findViewById(R.id.editPlayer_SaveButton);
		deleteButton = (Button) findViewById(R.id.editPlayer_DeleteButton);
		
		ArrayAdapter<CharSequence> sportAdapter = ArrayAdapter.createFromResource(this, R.array.Sports, android.R.layout.simple_spinner_item);
		sportAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sportSpinner.setAdapter(sportAdapter);
		sportSpinner.setSelection(sportAdapter.getPosition(selectedSport));
		
		ArrayAdapter<CharSequence> genderAdapter = ArrayAdapter.createFromResource(this, R.array.Genders, android.R.layout.simple_spinner_item);
		genderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		genderSpinner.setAdapter(genderAdapter);
		
		if(player == null) {
			deleteButton.setVisibility(View.GONE);
		}
		else {
			setTitle(R.string.TitleEditPlayer);
			selectedSport = Helmets.getHelmet(player.getHelmetID()).getSport();
			// A Mac extra alongside an existing player shows the NewDeviceAdded notice; the
			// address itself is applied with setMac only when the form is saved.
			if(mac != null) {
				Toast.makeText(this, R.string.NewDeviceAdded, Toast.LENGTH_LONG).show();
			}
			fNameEditText.setText(player.getFirstName());
			lNameEditText.setText(player.getLastName());
			// A number or age of 0 is treated as unset and left blank, which matches save reading
			// a blank number back as 0.
			if(player.getNumber() != 0) {
				numberEditText.setText(String.valueOf(player.getNumber()));
			}
			skillEditText.setText(player.getLevel());
			if(player.getAge() != 0) {
				ageEditText.setText(String.valueOf(player.getAge()));
			}
			genderSpinner.setSelection(genderAdapter.getPosition(player.getSex()));
			stateProvinceEditText.setText(player.getStateProvince());
			Helmet helmet = Helmets.getHelmet(player.getHelmetID());
			sportSpinner.setSelection(sportAdapter.getPosition(helmet.getSport()));
		}
		
		sportSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			// Rebuilds the manufacturer adapter for the chosen sport on each selection. In edit
			// mode the player's manufacturer is preselected only when the chosen sport equals the
			// helmet's sport; otherwise the new adapter's default selection stands.
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				selectedSport = (String) sportSpinner.getSelectedItem();
				helmetManufacturerAdapter = new ArrayAdapter<String>(NewPlayerActivity.this, 
						android.R.layout.simple_spinner_item, 
						Helmets.getManufacturersForSport(selectedSport));
				helmetManufacturerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				helmetManufacturerSpinner.setAdapter(helmetManufacturerAdapter);
				if(player != null) {
					Helmet helmet = Helmets.getHelmet(player.getHelmetID());
					if(selectedSport.equals(helmet.getSport())) {
						helmetManufacturerSpinner.setSelection(helmetManufacturerAdapter.getPosition(helmet.getManufacturer()));
					}
				}
			}

			public void onNothingSelected(AdapterView<?> arg0) {}
			
		});
		
		helmetManufacturerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			// Rebuilds the helmet list for the chosen manufacturer, and a null list becomes a
			// single None entry so the spinner always has an item. In edit mode the player's
			// helmet is preselected by its toString text, but only when the selected manufacturer
			// is the helmet's manufacturer.
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				String helmetManName = (String) helmetManufacturerSpinner.getSelectedItem();
				ArrayList<String> helmets = Helmets.getManufacturerHelmetNames(helmetManName);
				if(helmets == null) {
					helmets = new ArrayList<String>();
					helmets.add(getString(R.string.None));
				}
				helmetAdapter = new ArrayAdapter<String>(NewPlayerActivity.this, android.R.layout.simple_spinner_item, helmets);
				helmetAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				helmetSpinner.setAdapter(helmetAdapter);
				if(player != null) {
					Helmet helmet = Helmets.getHelmet(player.getHelmetID());
					if(helmetManName.equals(helmet.getManufacturer())) {
						helmetSpinner.setSelection(helmetAdapter.getPosition(helmet.toString()));
					}
				}
			}
			
			public void onNothingSelected(AdapterView<?> arg0) {}
		});
		
		saveButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				fname = fNameEditText.getText().toString();
				
				// Checks run in this order: first name, last name, no spaces in either, skill,
				// number, age, state, helmet. Only the first failure is reported, and nothing is
				// saved.
				if(fname.equals("")) {
					Toast.makeText(NewPlayerActivity.this, R.string.FirstNameRequired, Toast.LENGTH_SHORT).show();
				}
				else {
					lname = lNameEditText.getText().toString();
					if(lname.equals("")) {
						Toast.makeText(NewPlayerActivity.this, R.string.LastNameRequired, Toast.LENGTH_SHORT).show();
					}
					else {
						if(fname.contains(" ")) {
							Toast.makeText(NewPlayerActivity.this, R.string.FirstNameInvalid, Toast.LENGTH_SHORT).show();
						}
						else {
							if(lname.contains(" ")) {
								Toast.makeText(NewPlayerActivity.this, R.string.LastNameInvalid, Toast.LENGTH_SHORT).show();
							}
							else {
								skill = skillEditText.getText().toString();
								if(skill.equals("")) {
									Toast.makeText(NewPlayerActivity.this, R.string.SkillRequired, Toast.LENGTH_SHORT).show();
								}
								else {
									// Range failures show their own toast and then throw
									// NumberFormatException, so the catch adds the generic toast
									// too. For example, a number of 150 shows NumberRangeException
									// and then InputErrorGeneric, while non-numeric text such as
									// "abc" shows only the generic one.
									try {
										// The jersey number is optional; left blank, it is 0.
										number = 0;
										if(!numberEditText.getText().toString().equals("")) {
											number = Integer.parseInt(numberEditText.getText().toString());
											if(number < 1 || number > 100) {
												Toast.makeText(NewPlayerActivity.this, R.string.NumberRangeException, Toast.LENGTH_SHORT).show();
												throw new NumberFormatException();
											}
										}
										// An empty age returns straight from inside the try, so no
										// generic toast follows.
										if(ageEditText.getText().toString().equals("")) {
											Toast.makeText(NewPlayerActivity.this, R.string.AgeRequired, Toast.LENGTH_SHORT).show();
											return;
										}
										age = Integer.parseInt(ageEditText.getText().toString());
										if(age < 1 || age > 99) {
											Toast.makeText(NewPlayerActivity.this, R.string.AgeRangeException, Toast.LENGTH_SHORT).show();
											throw new NumberFormatException();
										}
									}
									catch(NumberFormatException nfe) {
										Toast.makeText(NewPlayerActivity.this, R.string.InputErrorGeneric, Toast.LENGTH_SHORT).show();
										return;
									}
									sex = genderSpinner.getSelectedItem().toString();
									stateProvince = stateProvinceEditText.getText().toString();
									if(stateProvince.equals("")) {
										Toast.makeText(NewPlayerActivity.this, R.string.StateRequired, Toast.LENGTH_SHORT).show();
									}
									else {
										// The ID is looked up from the manufacturer name and the
										// helmet's position in its list; a result of 0 or less is
										// treated as no helmet chosen.
										helmetID = Helmets.getHelmetID((String) helmetManufacturerSpinner.getSelectedItem(), helmetSpinner.getSelectedItemPosition());
										if(helmetID <= 0) {
											Toast.makeText(NewPlayerActivity.this, R.string.NeedHelmet, Toast.LENGTH_SHORT).show();
										}
										else {
											// A new player gets the constructor, with mac possibly
											// null. An existing player is updated field by field,
											// marked not uploaded and submitted.
											if(player == null) {
												new Player(mac, fname, lname, number, skill, age, sex, stateProvince, helmetID);
											} else {
												if(mac != null) {
													player.setMac(mac);
												}
												player.setFname(fname);
												player.setLname(lname);
												player.setNumber(number);
												player.setLevel(skill);
												player.setAge(age);
												player.setSex(sex);
												player.setStateProvince(stateProvince);
												player.setHelmetID(helmetID);
												player.setCloudUploaded(false);
												player.submitChanges();
											}
											finish();
										}
									}
								}
							}
						}
					}
				}
			}
		});
		
		deleteButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(NewPlayerActivity.this, R.style.DialogTheme));
				builder.setMessage(R.string.DeletePlayerConfirmation)
						.setCancelable(false)
						.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
								// Cloud-authenticated deletes go to Cloud.deletePlayer and flag
								// the player. If the cloud was accessed earlier, the player is
								// only flagged. Otherwise it is deleted locally.
								if(prefs.getBoolean(Constants.CLOUD_AUTHENTICATED, false)) {
									Cloud.deletePlayer(player, prefs.getString(Constants.CLOUD_API_KEY, ""));
									player.flagForDelete();
									finish();
								}
								else {
									if(DatabaseHelper.wasCloudAccessed()) {
										player.flagForDelete();
										finish();
									}
									else if(player.deletePlayer()) {
										// Notifications are cancelled by event ID, one for each
										// event recorded for the player; a null event list skips
										// this step.
										NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
										ArrayList<Event> playerEvents = Event.getAllEventsForPlayer(player.getPlayerID(), false);
										if(playerEvents != null) {
											for(int i = 0; i < playerEvents.size(); i++) {
												mNotificationManager.cancel(playerEvents.get(i).getEventID());
											}
										}
										player = null;
										finish();
									}
									else {
										Toast.makeText(NewPlayerActivity.this, R.string.ErrorDeletingPlayer, Toast.LENGTH_SHORT).show();
									}
								}
							}
						})
						.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
		
		actionbar = new Actionbar(this, false);
		
		fNameEditText.addTextChangedListener(this);
		lNameEditText.addTextChangedListener(this);
	}
	
	@Override
	protected void onResume() {
		// Refreshes the action bar on every resume; onPause unregisters it, so each update is
		// paired with an unregister.
		actionbar.update();
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		actionbar.unregister();
		super.onPause();
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		// No action required
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// No action required
	}

	/**
	 * Both name fields share this watcher, so any change rechecks both fields. Each validator is
	 * shown while its text contains a space, the same rule the save handler enforces.
	 */
	public void afterTextChanged(Editable s) {
		String validateFN = fNameEditText.getText().toString();
		String validateLN = lNameEditText.getText().toString();
		
		if(validateFN.contains(" ")) {
			fNameValidator.setVisibility(View.VISIBLE);
		}
		else {
			fNameValidator.setVisibility(View.GONE);
		}
		if(validateLN.contains(" ")) {
			lNameValidator.setVisibility(View.VISIBLE);
		}
		else {
			lNameValidator.setVisibility(View.GONE);
		}
	}
	
}
