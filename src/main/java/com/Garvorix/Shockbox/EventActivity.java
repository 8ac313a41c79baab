/*
 * Shows one recorded impact event across four swipeable pages (assessment, details, contacts,
 * notes) and lets the user assess, keep, discard or diagnose it, reach the people on file, and add
 * or edit notes. onCreate loads the Event and its Player from the launching intent or by ID,
 * installs ViewPagerAdapter and opens the details page. The adapter calls the four setup methods,
 * which build each page from the shared event and player fields and keep some of its views in
 * fields. Edits mostly go through the event's setters followed by submitData. onResume reloads the
 * event and, once it is assessed, makes the adapter rebuild every page. Contact actions from both
 * the long-press menu and the tap dialog end in performContact.
 */
package com.Garvorix.Shockbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.viewpagerindicator.TitlePageIndicator;

import java.util.ArrayList;
import java.util.List;

public class EventActivity extends Activity {
	
	private final static boolean D = false;
	private static final String CLASS_TAG = EventActivity.class.getSimpleName();

	/**
	 * Both lists are filled by contactsSetup; either may be null, and ExpandableAdapter skips a
	 * null group.
	 */
	private ArrayList<Contact> userContacts;
	private ArrayList<Contact> playerContacts;

	private ViewPager pager;
	private ViewPagerAdapter pagerAdapter;
	private Player player;
	private Event event;
	private ListView eventSymptomsList;
	private LinearLayout buttonContainer;
	private RelativeLayout diagnosisButtonContainer;
	private ImageView batteryImage;
	/**
	 * These button and container fields are assigned by detailsSetup, so they stay null until the
	 * details page has been built; onBackPressed relies on eventAssessButton being set.
	 */
	private Button eventKeepButton;
	private Button eventAssessButton;
	private Button eventDiscardButton;
	private Button eventDiagnosisButton;
	private ExpandableListView eventContactsList;
	private TextView eventMagnitudeTextView;

	private Actionbar actionbar;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.TitleEventView);
		setContentView(R.layout.eventpager);
		
		// Retrieve the information from the intent, or retrieve information about the player that is associated with the event;
		event = getIntent().getParcelableExtra("Event");
		// A parcelled Event is used as is; without one the event is loaded by the "EventID" extra,
		// which defaults to 0 when absent.
		if (event == null) event = new Event(getIntent().getIntExtra("EventID", 0));
		player = getIntent().getParcelableExtra("Player");
		// The player falls back to a lookup by the event's player ID, so the event must be
		// resolved first.
		if (player == null) player = new Player(event.getPlayerID());
		
		pagerAdapter = new ViewPagerAdapter();
		
		pager = (ViewPager)findViewById(R.id.viewpager);
		TitlePageIndicator indicator = (TitlePageIndicator)findViewById(R.id.indicator);
		indicator.setTextColor(getResources().getColor(R.color.Blue));
		indicator.setBackgroundColor(getResources().getColor(R.color.LightGrey));
		pager.setAdapter(pagerAdapter);
		indicator.setViewPager(pager);
		// Page 1 is the details page, and showing it first makes the pager build it straight away,
		// which sets the button fields that onBackPressed and the discard extra depend on.
		pager.setCurrentItem(1);
		
		actionbar = new Actionbar(this, false);

		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The player ID doubles as the notification ID here, so any notification posted under that
		// ID for this player is cleared on opening.
		mNotificationManager.cancel(event.getPlayerID());
			
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// The event is reloaded by ID so changes saved by AssessActivity or the diagnosis dialog
		// are seen; only an assessed event triggers a rebuild of the pages.
		event = new Event(event.getEventID());
		if (event.isAssessed())
			pagerAdapter.notifyDataSetChanged();
		
		// Paired with unregister in onPause, so the action bar is refreshed each time the screen
		// comes to the front.
		actionbar.update();
	}

	
	@Override
	protected void onPause() {
		super.onPause();
		actionbar.unregister();
	}
	
	@Override
	public void onBackPressed() {
		
		// An unassessed event asks for confirmation: "Yes" closes the screen, and the other button
		// starts an assessment through the details page's assess button.
		if (!event.isAssessed()) {
			AlertDialog.Builder alertbox = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.DialogTheme));
			alertbox.setMessage(getString(R.string.NotAssessed) + getString(R.string.WantToGoBack));
			alertbox.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			alertbox.setNegativeButton(R.string.Assess, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Clicking the details page's assess button programmatically reuses its
					// listener, which opens AssessActivity with this event.
					eventAssessButton.performClick();
				}
			});
			alertbox.show();
		}
		else {
			finish();
		}		
	}
	
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Triggered when contacts are selected for emailing or phone calls.
		super.onCreateContextMenu(menu, v, menuInfo);
	     // The menu is registered only on the contacts list in contactsSetup, so menuInfo is
	     // always the expandable-list kind.
	     ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
	     
	     int type = ExpandableListView.getPackedPositionType(info.packedPosition);
	     
	     // Long presses on group headers produce no menu; only child rows, which are contacts, get
	     // options.
	     if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
		     // For a child row the info id is the value from ExpandableAdapter.getChildId, which
		     // is the contact's ID, so the contact is reloaded from it.
		     Contact contact = new Contact((int)info.id);
		     
		     // Call and SMS are offered only when a phone number exists, Email only when an
		     // address exists, and Edit always.
		     if(!contact.getPhone().equals(""))
		    	 menu.add(R.string.Call);
		     if(!contact.getPhone().equals(""))
		    	 menu.add(R.string.SMS);
		     if(!contact.getEmail().equals(""))
		    	 menu.add(R.string.Email);
		     menu.add(R.string.EditContact);
		     menu.setHeaderTitle(R.string.ChooseAnOption);
	     }

	 }

	
	 @Override
	 public boolean onContextItemSelected(MenuItem item) {
		// What to do when a contact is selected for a call or email.
	     ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
	     
	     // The contact is reloaded from the same child ID that onCreateContextMenu used.
	     Contact contact = new Contact((int)info.id);
	     
	     // The chosen item's title text is what performContact compares against the localized
	     // strings, so menu titles and those strings must match.
	     return performContact(item.getTitle().toString(), contact);
	 }	
	
	
	// ******* Auxiliary Methods ******* //
	private RelativeLayout assessmentSetup() {
		// Builds page 0; an unassessed event gets a start-assessment button, an assessed one gets
		// an add-symptoms button and, when it has any, its symptom list.
		RelativeLayout layout = (RelativeLayout)getLayoutInflater().inflate(R.layout.event_assessment, null);

		// Idenitify fields for use throughout
		eventSymptomsList = (ListView)layout.findViewById(R.id.Event_SymptomList);
		Button assessButton = (Button)layout.findViewById(R.id.Event_NotAssessedButton);
		

		// If event is not assessed, present start assessment button
		if (!event.isAssessed()) {
			TextView notAssessedText = (TextView)layout.findViewById(R.id.Event_NoSymptomsText);
			notAssessedText.setVisibility(TextView.VISIBLE);
			notAssessedText.setText(R.string.NotAssessed);
			assessButton.setVisibility(Button.VISIBLE);
			assessButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(EventActivity.this, AssessActivity.class);
					intent.putExtra("Event", event);
					startActivity(intent);					
				}
			});
		}
		else {
			// Display symptoms list
			Button addSymptomsButton = (Button)layout.findViewById(R.id.Event_AddSymptomsButton);
			addSymptomsButton.setVisibility(Button.VISIBLE);
			addSymptomsButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(EventActivity.this, AssessActivity.class);
					intent.putExtra("Event", event);
					startActivity(intent);
				}
			});
			
			// Each stored symptom is an index into the Symptoms string array; for example the list
			// [2, 0] shows the array's third entry and then its first.
			List<Integer> symptoms = event.getSymptoms();
			// With no symptoms the list stays in its layout default state and the add-symptoms
			// button is the only control shown.
			if (symptoms.size() < 1) return layout;
			
			String[] symps = new String[symptoms.size()];
			for (int i=0;i<symptoms.size();i++) {
				symps[i] = getResources().getStringArray(R.array.Symptoms)[symptoms.get(i)];
			}
			eventSymptomsList.setVisibility(ListView.VISIBLE);
			assessButton.setVisibility(View.INVISIBLE);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,  
					R.layout.textviewforlist, 
					R.id.titleText, 
					symps);
			eventSymptomsList.setAdapter(adapter);
		}
		
		return layout;

	}

	
	
	
	/**
	 * Builds page 1: impact visuals, magnitude and direction text, player name, time, battery,
	 * status and the keep, assess, discard and diagnosis buttons, whose views are stored in
	 * fields.
	 */
	private RelativeLayout detailsSetup() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Development mode shows raw numbers for magnitude, HIC and rotation instead of the banded
		// wording.
		boolean dev = prefs.getBoolean("Options_DevelopMode", false);
		
		// Load layout, identify graphical elements.
		RelativeLayout layout = (RelativeLayout)getLayoutInflater().inflate(R.layout.event_details, null);
		
		// Set the seek bar and make information with visual representations visible.
		// A MANUAL magnitude marks a manually entered event.
		if (event.getMagnitude() == Event.MANUAL) {
			// A MANUAL magnitude hides the thumb, seek bar and probability title and shows the
			// manual-entry text where the direction would go.
			layout.findViewById(R.id.Event_CustomThumb).setVisibility(ImageView.GONE);
			layout.findViewById(R.id.Event_SeekBar).setVisibility(SeekBar.GONE);
			layout.findViewById(R.id.Event_ProbabilityTitle).setVisibility(TextView.GONE);
			((TextView)layout.findViewById(R.id.Event_DirectionText)).setText(R.string.ManualEntry);
		} 
		else {
			// Get the device's display metrics and use them to position the seekbar thumbs.
			DisplayMetrics metrics = new DisplayMetrics();
			// The thumbs are placed by left padding measured in screen pixels, using the full
			// display width as the bar width.
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			int seekbarWidth = metrics.widthPixels;
			ImageView customThumb = (ImageView)layout.findViewById(R.id.Event_CustomThumb);
			ImageView customThumb180 = (ImageView)layout.findViewById(R.id.Event_CustomThumb180);
			
			// Above 150 the thumbs are pinned to the right end: width minus the thumb's own width
			// minus 11 dp; a magnitude of -1 hides all visuals instead.
			if (event.getMagnitude() > 150) {
				int right = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 11, metrics);
				customThumb.setPadding(seekbarWidth - customThumb.getDrawable().getIntrinsicWidth() - right, 0, 0, 0);
				customThumb180.setPadding(seekbarWidth - customThumb.getDrawable().getIntrinsicWidth() - right, 0, 0, 0);
			}
			else if (event.getMagnitude() == -1.0f) {
				// No magnitude available, hide the visual representation.
				customThumb.setVisibility(ImageView.GONE);
				customThumb180.setVisibility(ImageView.GONE);
				layout.findViewById(R.id.Event_SeekBar).setVisibility(SeekBar.GONE);
				layout.findViewById(R.id.Event_ProbabilityTitle).setVisibility(TextView.GONE);
			}
			else {
				// Left padding is the magnitude (raised to at least 30) times width/150 with
				// integer division; on a 1080-pixel screen 1080/150 is 7, so a magnitude of 80
				// gives 560 pixels and 10 gives 210.
				customThumb.setPadding((event.getMagnitude()<30?30:(int)event.getMagnitude()) * (seekbarWidth/150), 0, 0, 0);
				customThumb180.setPadding((event.getMagnitude()<30?30:(int)event.getMagnitude()) * (seekbarWidth/150), 0, 0, 0);
			}
			
			// The direction text is fetched with false in development mode or for a player with a
			// Shockbox V2, and with true otherwise.
			if (dev || player.hasShockboxV2())
				((TextView)layout.findViewById(R.id.Event_DirectionText)).setText(getString(R.string.Direction) + " " + getString(event.getDirectionText(false)));
			else 
				((TextView)layout.findViewById(R.id.Event_DirectionText)).setText(getString(R.string.Direction) + " " + getString(event.getDirectionText(true)));
			
			// Kept in a field, but its text is set only here while building the page.
			eventMagnitudeTextView = (TextView)layout.findViewById(R.id.Event_MagnitudeText);
			
			// Populate magnitude-specific impact information
			if(dev) {
				// Development mode shows the whole-number magnitude with a floor of 20 G, the
				// whole-number HIC and the raw rotation value.
				eventMagnitudeTextView.setText(getString(R.string.Magnitude) + " " + 
														((int)event.getMagnitude()<20? 20 : (int)event.getMagnitude()) + " G");
				((TextView)layout.findViewById(R.id.Event_HICText)).setText("HIC: " + (int)(event.getHIC()));
				((TextView)layout.findViewById(R.id.Event_GyroText)).setText("Rotation: " + event.getGyro() + "rad/s^2");				
			}
			else if(player.hasShockboxV2()) {
				// For a V2 device the magnitude shows ">150" above 150, 20 below 20 and the whole
				// number between, for example 87.6 becomes "87 G"; HIC becomes High or Low against
				// HIC_THREASHOLD and rotation is hidden.
				eventMagnitudeTextView.setText(getString(R.string.Magnitude) + " " + 
														((int)event.getMagnitude()>150? ">150" : (int)event.getMagnitude()<20? 20 : (int)event.getMagnitude()) + " G");
				((TextView)layout.findViewById(R.id.Event_HICText)).setText("HIC: " + 
						((int)event.getHIC() > Event.HIC_THREASHOLD ? getString(R.string.High) : getString(R.string.Low)));
				layout.findViewById(R.id.Event_GyroText).setVisibility(TextView.GONE);
				
			}
			else {
				// Other devices show only High or Low for magnitude against MAJOR_THRESHHOLD, and
				// both HIC and rotation are hidden.
				eventMagnitudeTextView.setText(getString(R.string.Magnitude) + " " + 
														((int)event.getMagnitude()>Event.MAJOR_THRESHHOLD? getString(R.string.High) : getString(R.string.Low)));
				layout.findViewById(R.id.Event_HICText).setVisibility(TextView.GONE);
				layout.findViewById(R.id.Event_GyroText).setVisibility(TextView.GONE);
			}
			
		}				
		
		// Add player information to the layout.
		TextView eventStatus = (TextView)layout.findViewById(R.id.Event_ImpactName);
		((TextView)layout.findViewById(R.id.Event_NameText)).setText(player.getFirstName() + " " + 
				player.getLastName() + "  " + (player.getNumber()==0?"":"#" + player.getNumber()));
		
		// Add time to the layout.
		((TextView)layout.findViewById(R.id.Event_TimeText)).setText(event.getFriendlyTime(getApplicationContext()));	
		// Identify graphical elements.
		buttonContainer = (LinearLayout)layout.findViewById(R.id.Event_ButtonContainer);
		diagnosisButtonContainer = (RelativeLayout)layout.findViewById(R.id.Event_DiagnosisButtonContainer);
		eventKeepButton = (Button)layout.findViewById(R.id.Event_KeepButton);
		eventAssessButton = (Button)layout.findViewById(R.id.Event_AssessButton);
		eventDiscardButton = (Button)layout.findViewById(R.id.Event_DiscardButton);
		eventDiagnosisButton = (Button)layout.findViewById(R.id.Event_DiagnosisButton);
		// This image is filled just below from the player's last known battery level: up to 10
		// uses battery0, up to 20 battery1, up to 40 battery2, up to 60 battery3, up to 100
		// battery4, and anything above 100 hides it; for example 35 picks battery2.
		batteryImage = (ImageView)layout.findViewById(R.id.EventDetails_BatteryImage);


		// Set the event status image.
		eventStatus.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(event.getMagnitudeImage()), null, null, null);
		
							
		// Display the player's last-known Shockbox battery status.
		int battery = player.getShockboxBattery();
		
		// Set the battery image.
	  if (battery <= 10) batteryImage.setImageResource(R.drawable.battery0);
	  else if (battery <= 20) batteryImage.setImageResource(R.drawable.battery1);
	  else if (battery <= 40) batteryImage.setImageResource(R.drawable.battery2);
	  else if (battery <= 60) batteryImage.setImageResource(R.drawable.battery3);
	  else if (battery <= 100) batteryImage.setImageResource(R.drawable.battery4);
	  else batteryImage.setVisibility(ImageView.INVISIBLE);
			 


		// Make additional buttons visible, as applicable to the event's status.
		if (event.isAssessed()) {
			// Once assessed, the keep, assess and discard row is hidden and the diagnosis button
			// takes its place.
			buttonContainer.setVisibility(LinearLayout.INVISIBLE);
			diagnosisButtonContainer.setVisibility(RelativeLayout.VISIBLE);
			
			// A diagnosed event hides both button areas and shows the diagnosis and physician name
			// instead, so no further action is offered on this page.
			if (event.isDiagnosed()) {
				// Set the diagnosis information and hide other buttons.
				((TextView)layout.findViewById(R.id.Event_DiagnosisInfo)).setText(event.getFriendlyTime(getApplicationContext()));
				buttonContainer.setVisibility(LinearLayout.GONE);
				diagnosisButtonContainer.setVisibility(RelativeLayout.GONE);
				
				
				TextView diagnosisText = (TextView)layout.findViewById(R.id.Event_DiagnosisInfo);
				diagnosisText.setVisibility(TextView.VISIBLE);
				diagnosisText.setText(getString(R.string.Diagnosis) + " " + (event.isConcussion() ? getString(R.string.Concussion) : getString(R.string.NoConcussion)));
				
				TextView physicianText = (TextView)layout.findViewById(R.id.Event_PhysicianInfo);
				physicianText.setVisibility(TextView.VISIBLE);
				physicianText.setText(getString(R.string.DiagnosedBy) + " " + event.getPhysicianName());
				
				// The status label otherwise keeps its layout text for an unassessed event.
				eventStatus.setText(getString(R.string.Assessed) + " - " + getString(R.string.Diagnosed));
			}
			else {
				eventStatus.setText(getString(R.string.Assessed) + " - " +  getString(R.string.Undiagnosed));
			}
		}
		// end of eventstatus

		
		// What to do when the keep button is pressed?
		eventKeepButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Keeping marks the event assessed and clears its cloud-uploaded flag before
				// saving, then closes the screen.
				event.setAssessed();
				event.setCloudUploaded(false);
				event.submitData();
				finish();
			}
		});

		
		// What to do when the assess button is pressed?
		eventAssessButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(EventActivity.this, AssessActivity.class);
				intent.putExtra("Event", event);
				startActivity(intent);
			}
		});


		
		// What to do when the discard button is pressed?
		eventDiscardButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Discarding always asks for confirmation first; "No" does nothing.
				AlertDialog.Builder alertbox = new AlertDialog.Builder(new ContextThemeWrapper(EventActivity.this, R.style.DialogTheme));
				alertbox.setMessage(R.string.DiscardDialogueBox);
				alertbox.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
						boolean authenticated = prefs.getBoolean(Constants.CLOUD_AUTHENTICATED, false);
						// With cloud authentication the impact is deleted on the cloud with the
						// stored API key and flagged for delete locally.
						if (authenticated) {
							String apiKey = prefs.getString(Constants.CLOUD_API_KEY, "");
							Cloud.deleteImpact(event, apiKey);
							event.flagForDelete();
						} else {
							// Without authentication the event is flagged for delete only if
							// DatabaseHelper reports cloud access; otherwise it is hidden and
							// saved.
							if (DatabaseHelper.wasCloudAccessed()) {
								event.flagForDelete();								
							} else {
								event.setHidden();
								event.submitData();
							}
						}
						finish();		
					}
				});
				
				alertbox.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
			
					}
				});
				alertbox.show();		
			}
		});
		// A launch with the DISCARD_IMPACT extra opens the discard dialog as soon as the page is
		// built, after the listener above is attached; the page is rebuilt whenever the adapter
		// refreshes.
		if (this.getIntent().getBooleanExtra(Constants.DISCARD_IMPACT, false))
					eventDiscardButton.performClick();

		
		// What to do when the diagnose button is pressed?
		eventDiagnosisButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder alertbox = new AlertDialog.Builder(new ContextThemeWrapper(EventActivity.this, R.style.DialogTheme));
				alertbox.setTitle(getString(R.string.WasConcussion));
				alertbox.setMessage(getString(R.string.DoctorWarning));
				// The physician name comes from a single-field dialog with word capitalisation,
				// and an empty entry is stored as an empty name.
				final EditText inputPhysicianName = new EditText(EventActivity.this);
				inputPhysicianName.setHint(R.string.PhysicianName);
				inputPhysicianName.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
				alertbox.setView(inputPhysicianName);
				alertbox.setPositiveButton(R.string.Concussion, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Both answers store the name, set the diagnosis, save, and call onResume
						// to reload the event and rebuild the pages with the result.
						event.setPhysicianName(inputPhysicianName.getText().toString());
						event.setDiagnosed(true);
						event.submitData();
						onResume();
					}
				});
				
				alertbox.setNegativeButton(R.string.NoConcussion, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						event.setPhysicianName(inputPhysicianName.getText().toString());
						event.setDiagnosed(false);
						event.submitData();
						onResume();
					}
				});
				alertbox.show();	
			}
		});
		return layout;
	}
	
	
	
	private RelativeLayout contactsSetup() {
		// Load layout, identify graphical elements.
		RelativeLayout layout = (RelativeLayout)getLayoutInflater().inflate(R.layout.event_contact, null);
		// Builds page 2, the contacts list, and registers it for the long-press menu.
		eventContactsList = (ExpandableListView)layout.findViewById(R.id.Event_ContactsList);
		
		// Retrieve contacts.
		userContacts = Contact.getAllContactsForPlayer(0);
		// Player ID 0 is used to fetch the list kept as userContacts, and the current player's ID
		// for playerContacts.
		playerContacts = Contact.getAllContactsForPlayer(player.getPlayerID());
		// The list is shown when at least one of the two queries returned a list; an empty but
		// non-null list still counts.
		if (userContacts != null || playerContacts != null) {
			// Contacts are retrieved, remove warning that no contacts are listed, create list view with those contacts.
			layout.findViewById(R.id.Event_ContactsListEmptyText).setVisibility(View.GONE);			
			ExpandableAdapter adapter = new ExpandableAdapter(this, userContacts, playerContacts);
			eventContactsList.setAdapter(adapter);
			
			// Every group is expanded so contacts show without a tap on the header.
			for (int i=0;i<adapter.getGroupCount();i++) eventContactsList.expandGroup(i);
			eventContactsList.expandGroup(0);
			registerForContextMenu(eventContactsList);		
		}
		else {
			// No contacts found, enable warning that no contacts are listed.
			layout.findViewById(R.id.Event_ContactsListEmptyText).setVisibility(View.VISIBLE);
		}
		
		// Respond to clicks on each contact in the list.
		eventContactsList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				CharSequence[] items;
				// The click id is the contact ID from getChildId, so the contact is reloaded from
				// the database.
				final Contact contact = new Contact((int)id);
				AlertDialog.Builder alertbox = new AlertDialog.Builder(new ContextThemeWrapper(EventActivity.this, R.style.DialogTheme));


				// The offered actions follow what the contact has: both phone and email give Call,
				// SMS and Email; phone only gives Call and SMS; email only gives Email.
				if (!contact.getEmail().equals("") && !contact.getPhone().equals("")) {
					items = new CharSequence[] {getString(R.string.Call), getString(R.string.SMS), getString(R.string.Email)};
				}
				else if (contact.getEmail().equals("") && !contact.getPhone().equals("")) {
					items = new CharSequence[] {getString(R.string.Call), getString(R.string.SMS)};
				}
				else if (contact.getPhone().equals("") && !contact.getEmail().equals("")) {
					items = new CharSequence[] {getString(R.string.Email)};
				}
				else {
					// A contact with neither phone nor email opens no dialog and leaves the click
					// unhandled.
					return false;
				}
				
				alertbox.setTitle(R.string.ChooseAnOption);
				// A final copy lets the dialog listener map the tapped index back to the action
				// text.
				final CharSequence[] sequences = items;
				alertbox.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Tapped text is passed to performContact, the same route as the
						// long-press menu.
						performContact(sequences[which].toString(), contact);						
					}
				});
				
				alertbox.show();
				return true;
			}
		});
		return layout;
	}	
	
	
	
	private RelativeLayout notesSetup() {
		// Load layout, identify graphical elements.
		final RelativeLayout layout = (RelativeLayout)getLayoutInflater().inflate(R.layout.event_notes, null);
		// With no notes the edit button is hidden, since there is nothing to edit.
		if (event.getNotes() == null || event.getNotes().equals("")) {
			layout.findViewById(R.id.Event_NotesEditButton).setVisibility(Button.INVISIBLE);
		}
		else {
			// Add current notes to the layout.
			((TextView)layout.findViewById(R.id.Event_ExistingNotes)).setText(event.getNotes());
		}
		
		
		
		// What to do when the edit notes button is pressed?
		layout.findViewById(R.id.Event_NotesEditButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Editing loads the full existing notes into the input, expands it, swaps the add
				// button for the save-edit button and opens the keyboard.
				EditText newNotesEditText = ((EditText)layout.findViewById(R.id.Event_NotesNewText));
				newNotesEditText.setText(event.getNotes());
				newNotesEditText.performClick();
				layout.findViewById(R.id.Event_AddNotesButton).setVisibility(Button.INVISIBLE);
				// The two buttons are swapped so the next save replaces the notes rather than
				// appending to them.
				layout.findViewById(R.id.Event_EditNotesButton).setVisibility(Button.VISIBLE);;
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(newNotesEditText, 0);
			}
		});
		
		
		// What to do when the new notes edit text is clicked?
		layout.findViewById(R.id.Event_NotesNewText).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((EditText)v).setLines(4);
			}
		});
		
		
		
		// What to do when the add notes button is pressed?
		layout.findViewById(R.id.Event_AddNotesButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText newNotesEditText = ((EditText)layout.findViewById(R.id.Event_NotesNewText));
				// An empty input is ignored and nothing is saved.
				if (!newNotesEditText.getText().toString().equals("")) {
					// New text is appended after a blank line; existing "A" plus input "B" becomes
					// "A\n\nB", while with no existing notes it becomes just "B".
					event.setNotes((event.getNotes()==null||event.getNotes().equals("")?"":event.getNotes()+"\n\n") + newNotesEditText.getText().toString());
					event.submitData();
					newNotesEditText.setText("");
					((TextView)layout.findViewById(R.id.Event_ExistingNotes)).setText(event.getNotes());
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(newNotesEditText.getWindowToken(), 0);
					((EditText)layout.findViewById(R.id.Event_NotesNewText)).setLines(1);
					layout.findViewById(R.id.Event_NotesEditButton).setVisibility(Button.VISIBLE);
				}
			}
		});
		
		
		
		// What to do when the edit button is pushed?
		layout.findViewById(R.id.Event_EditNotesButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText newNotesEditText = ((EditText)layout.findViewById(R.id.Event_NotesNewText));
				// Saving an edit replaces the whole notes text with the input, so clearing the
				// input clears the notes.
				event.setNotes(newNotesEditText.getText().toString());
				event.submitData();
				newNotesEditText.setText("");
				
				// Empty notes show the NoNote text and hide the edit button again.
				if (event.getNotes().equals("")) {
					((TextView)layout.findViewById(R.id.Event_ExistingNotes)).setText(R.string.NoNote);
					layout.findViewById(R.id.Event_NotesEditButton).setVisibility(Button.INVISIBLE);
				}
				else {			
					((TextView)layout.findViewById(R.id.Event_ExistingNotes)).setText(event.getNotes());
				}
				
				// The add and save-edit buttons are restored and the input collapsed to one line,
				// returning to the plain add state.
				layout.findViewById(R.id.Event_AddNotesButton).setVisibility(Button.VISIBLE);
				layout.findViewById(R.id.Event_EditNotesButton).setVisibility(Button.INVISIBLE);
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(newNotesEditText.getWindowToken(), 0);
				((EditText)layout.findViewById(R.id.Event_NotesNewText)).setLines(1);
			}
		});	
		return layout;
	}	
	
  /**
   * Starts the action whose localized title is contactMethod for the given contact, returning
   * false for an unknown title or a failed SMS launch and true otherwise.
   */
  private boolean performContact(String contactMethod, Contact contact) {
		boolean result = true;
		
		Intent intent = new Intent();


		// Intent for a call should be made
		if (contactMethod.equals(getString(R.string.Call))) {
			// Call uses the dial action, which opens the dialer with the number filled in rather
			// than calling directly.
			intent.setAction(Intent.ACTION_DIAL);
			intent.setData(Uri.parse("tel:" + contact.getPhone()));
		}
		// Intent for an SMS should be made
		else if (contactMethod.equals(getString(R.string.SMS))) {
			// SMS builds and starts its own intent inside a try and returns from here, so it never
			// reaches the shared startActivity at the end.
			try {
				Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", contact.getPhone(), null));
				// The body fills NotifyImpact with "First Last(#number)" and the event's friendly
				// time; for example a player numbered 7 appears as "(#7)", and 0 still appears as
				// "(#0)".
				sendIntent.putExtra("sms_body", String.format(getString(R.string.NotifyImpact), player.getFirstName() + " " + player.getLastName() + "(#" + player.getNumber() + ")", event.getFriendlyTime(getApplicationContext())));
				startActivity(sendIntent);
				return result;
			}
			catch (Exception e) { 
				return false;  
			}
		}
		// Intent for an email should be made
		else if (contactMethod.equals(getString(R.string.Email))) {
			String[] to = new String[]{ contact.getEmail() };
			intent.setAction(Intent.ACTION_SEND);
			// The message/rfc822 type with the send action asks Android for email apps, with the
			// recipient, subject and the same impact text as SMS.
			intent.setType("message/rfc822");
			intent.putExtra(Intent.EXTRA_EMAIL, to);
			intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.ImpactAlertNotification));
			intent.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.NotifyImpact), player.getFirstName() + " " + player.getLastName() + "(#" + player.getNumber() + ")", event.getFriendlyTime(getApplicationContext())));
		}
		// Intent to edit a contact should be made
		else if (contactMethod.equals(getString(R.string.EditContact))) {
			// Editing opens NewContactActivity with the parcelled contact.
			intent.setClass(this, NewContactActivity.class);
			intent.putExtra("Contact", contact);
		}
		// Unknown contact method
		else {
			// Any title that matches none of the four strings starts nothing.
			return false;
		}

		
		startActivity(intent);
		return result;
	}
  
  
	
	
	
	// ****** Enclosed classes ****** //
	class ViewPagerAdapter extends PagerAdapter {
		/**
		 * Four fixed pages in this order: 0 assessment, 1 details, 2 contacts, 3 notes; the title
		 * array also sets the page count.
		 */
		private String[] titles = {getString(R.string.Assessment), getString(R.string.Details), getString(R.string.Contacts), getString(R.string.Notes)};
		
		@Override
		public String getPageTitle (int position) {
			return titles[position];
		}
		
		@Override
		public int getCount() {
			return titles.length;
		}

		@Override
		public Object instantiateItem(View pager, int position) {
			// Each position calls its setup method, adds the built layout to the pager and returns
			// that same layout as the page key.
			RelativeLayout layout = null;
			switch (position) {
			case 0:
				layout = assessmentSetup();
				((ViewPager) pager).addView(layout);
				break;
			case 1:
				layout = detailsSetup();
				((ViewPager) pager).addView(layout);
				break;
			case 2:
				layout = contactsSetup();
				((ViewPager) pager).addView(layout);
				break;
			case 3:
				layout = notesSetup();
				((ViewPager) pager).addView(layout);
				break;
			}
			
			return layout;
		}

		@Override
		public void destroyItem(View pager, int position, Object view) {
			((ViewPager) pager).removeView((RelativeLayout) view);
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			// The key is the layout view itself, so the view and key match only when they are the
			// same object.
			return view.equals(object);
		}

		@Override
		public void finishUpdate(View view) {}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View view) {}
		
		@Override
		public int getItemPosition(Object object) {
			// Returning POSITION_NONE makes notifyDataSetChanged destroy and rebuild every page,
			// which is how onResume refreshes them with the reloaded event.
			return POSITION_NONE;
		}
		
	}
	
	
	/**
	 * Shows up to two groups, the user contacts and the player contacts, in that order; a null
	 * list drops its group, and if userContacts is null the player group moves to position 0. For
	 * example with both lists present group 0 is the user list and group 1 the player list, while
	 * with only playerContacts there is one group, the player list.
	 */
	private class ExpandableAdapter extends BaseExpandableListAdapter {
		
		private Context context;
		ArrayList<Contact> userContacts;
		ArrayList<Contact> playerContacts;
		
		public ExpandableAdapter(Context context, ArrayList<Contact> userContacts, ArrayList<Contact> playerContacts) {
			this.context = context;
			this.userContacts = userContacts;
			this.playerContacts = playerContacts;
		}

		@Override
		public int getGroupCount() {
			// The count is 0, 1 or 2, one for each list that is not null.
			int size = 0;
			if (userContacts != null) size = size + 1;
			if (playerContacts != null) size = size + 1;
			return size;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// This test picks the player list for group 1, or for group 0 when the user list is
			// absent; the same test recurs in getGroup, getChild and getChildId.
			boolean isPlayerContact = (groupPosition == 0  && userContacts == null) || groupPosition == 1;
			return isPlayerContact ? playerContacts.size() : userContacts.size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			boolean isPlayerContact = (groupPosition == 0 && userContacts == null) || groupPosition == 1;
			return isPlayerContact ? getString(R.string.PlayerContacts) : getString(R.string.UserContacts);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			boolean isPlayerContact = (groupPosition == 0 && userContacts == null) || groupPosition == 1;
			return isPlayerContact ? playerContacts.get(childPosition) : userContacts.get(childPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Child IDs are contact IDs, which the click listener and context menu use to reload
			// the contact.
			boolean isPlayerContact = (groupPosition == 0 && userContacts == null) || groupPosition == 1;
			if (isPlayerContact) return playerContacts.get(childPosition).getContactID();
			if (groupPosition == 0) return userContacts.get(childPosition).getContactID();
			return 0;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
	    String group = (String)getGroup(groupPosition);
	     
	    // Group header views are inflated once and reused, only their title text being reset.
	    if (convertView == null) {
	        LayoutInflater infalInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        convertView = infalInflater.inflate(R.layout.groupforlist, null);
	    }
	    TextView tv = (TextView) convertView.findViewById(R.id.titleText);
	    tv.setText(group);
	    return convertView;
		}

		@Override
	    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
	          
			View v = convertView;

			ViewHolder holder;

			// A new row stores its subviews in a ViewHolder tag; recycled rows reuse it to skip
			// repeated lookups.
			if (v == null) {			
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.contactlistitem, null);
				holder = new ViewHolder();
	
				holder.nameText = (TextView)v.findViewById(R.id.contact_Name);
				holder.relationshipText = (TextView)v.findViewById(R.id.contact_Relationship);
				holder.emailImage = (ImageView)v.findViewById(R.id.emailImage);
				holder.phoneImage = (ImageView)v.findViewById(R.id.phoneImage);				
				v.setTag(holder);
			}
			else {
				holder = (ViewHolder)v.getTag();
			}
	        
	        // The email and phone icons are hidden for an empty address or number, showing at a
	        // glance which actions the contact supports.
	        Contact c = (Contact)getChild(groupPosition, childPosition);
	        if (c != null) {
				holder.nameText.setText(c.getName());
				holder.relationshipText.setText(c.getRelationship());
				
				if (c.getEmail().equals("")) holder.emailImage.setVisibility(ImageView.INVISIBLE);
				else holder.emailImage.setVisibility(ImageView.VISIBLE);
				if (c.getPhone().equals("")) holder.phoneImage.setVisibility(ImageView.INVISIBLE);
				else holder.phoneImage.setVisibility(ImageView.VISIBLE);
				
				// The row's view ID is also set to the contact ID.
				v.setId(c.getContactID());
	        }
	        
	        return v;
	    }

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

	    /**
	     * Caches a contact row's name, relationship and icon views for reuse.
	     */
	    class ViewHolder {
		    public TextView nameText;
		    public TextView relationshipText;
		    public ImageView phoneImage;
		    public ImageView emailImage;
	    }
	  }

}
