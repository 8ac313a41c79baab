/*
 * Keeps one shared helmet catalogue. initInstance stores the context, restores the instance from
 * Helmets.dat in the app files directory, or builds a new one and saves it. Building or refreshing
 * calls updateHelmetList, which asks the web service for a version number and calls retrieve to
 * download the JSON list. If no list is loaded yet and the download fails, retrieve reads the
 * bundled raw resource instead. It then parses the list with Gson, rebuilds the manufacturer list
 * and saves again. The static query methods all read HelmetInstance, so initInstance must run
 * first.
 */
package com.Garvorix.Shockbox;

import android.content.Context;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class Helmets implements Serializable {
	private static final long serialVersionUID = 3263657881778710942L;
	
	private List<Helmet> helmetList;	// list of available helmets
	private int helmetListVersion = 0;
	private List<String> manufacturerList;		// list of distinct manufacturers
	/**
	 * This singleton is the object that is written to and read from Helmets.dat.
	 */
	private static Helmets HelmetInstance = null;
	/**
	 * Static fields are not serialized, so the context has to be set again through initInstance
	 * after each restore.
	 */
	private static Context context;

	private Helmets() {
		// Runs while HelmetInstance is still null, so retrieve skips saving; initInstance saves
		// right after construction.
		updateHelmetList();
	}
	
	public static Helmets initInstance(Context context) {
		// Only the first context passed in is kept.
		if(Helmets.context == null) {
			Helmets.context = context;
		}
		
		if (HelmetInstance == null){
			// Returns null on any failure, such as a missing file or a class mismatch, which leads
			// to a fresh build.
			HelmetInstance = restoreFromSerializableFile();
			
			if(HelmetInstance == null) {
				HelmetInstance = new Helmets();
				saveToFile();
			} else {
				// A restored instance still asks the server for a newer version than the one it
				// stored.
				HelmetInstance.updateHelmetList();
			}
		}
		
		return HelmetInstance;
	}
	
	public static void saveToFile() {
		FileOutputStream fos = null;
		try {
		// Same path that restoreFromSerializableFile reads.
		fos = new FileOutputStream(context.getFilesDir().getPath().toString() + "/Helmets.dat");
		ObjectOutputStream out = new ObjectOutputStream(fos);
		out.writeObject(HelmetInstance);
		out.close();
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			// Any close error is ignored, including the case where the stream never opened.
			try {fos.close();} catch (Exception e) {}
		}
	}
	
	private static Helmets restoreFromSerializableFile() {
		Helmets restored = null;
		FileInputStream fis = null;
        try {
        	fis = new FileInputStream(context.getFilesDir().getPath().toString() + "/Helmets.dat");
        	ObjectInputStream in = new ObjectInputStream(fis);
        	restored = (Helmets) in.readObject();
        	in.close();
        }catch (Exception ex) {
        	ex.printStackTrace();
        }finally {
        	try {fis.close();} catch (Exception e) {}
        }
		
		return restored;
	}
	
	public String getJson() {
		Gson gson = new Gson();
		// Serializes only the helmet list, not the version or the manufacturers.
		return gson.toJson(helmetList);
	}
	
	private void retrieve(int newVersion) {
		String helmetsJson = "";

		/*
		 * calls the webservice to get the list of available helmets and
		 * manufacturers
		 */
		try {
			// The response text is parsed below as a JSON array of Helmet objects.
			helmetsJson = Network.httpPost(
					"https://helmetservice.example/web-services/gethelmets", null, null);
			
			// in develop mode keep a copy of the downloaded list; a failed copy keeps the download
			if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("Options_DevelopMode", false)) {
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(Environment.getExternalStorageDirectory()
								.getAbsolutePath() + "/Shockbox/helmets.json");
					fos.write(helmetsJson.getBytes());
				} catch (Exception e) {
				} finally {
					try {fos.close();} catch (Exception e) {}
				}
			}
			
		} catch (Exception e) {
			// The bundled list is used only when nothing is loaded yet; an existing list stays
			// unchanged when the download fails.
			if(helmetList == null) {
				/* 
				 * no web connection
				 * must use our built in helmet list
				 */
				try {
					InputStream inputStream = context.getResources().openRawResource(R.raw.helmets);
					StringBuffer helmetsBuff = new StringBuffer();
					InputStreamReader inputreader = new InputStreamReader(inputStream);
					BufferedReader buffreader = new BufferedReader(inputreader);
					String line;
					while ((line = buffreader.readLine()) != null) {
						helmetsBuff.append(line);
					}
					buffreader.close();
					helmetsJson = helmetsBuff.toString();
					// Any later positive server version will then be greater than 0, so the next
					// update downloads again.
					newVersion = 0; // so we don't save this as the correct version number
				} catch (Exception ex) {
					return;
				}
			}else {
				return;
			}
		}
		
		Gson gson = new Gson();
		try {
			Type listType = new TypeToken<List<Helmet>>(){}.getType();
			// Gson maps JSON fields onto the Helmet fields by name; if parsing throws, the list
			// and the version keep their old values.
			helmetList = gson.fromJson(helmetsJson, listType);
			helmetListVersion = newVersion;
			updateManufacturerList();
			
			if(HelmetInstance != null) {
				saveToFile();
			}
			
		} catch (Exception e) {
		}
	}
	
	public void updateHelmetList() {
		int versionCheck = 0;
		/*
		 * asks the webservice for the current helmet list version
		 */
		try {
			String versionStr = Network.httpGET(
					"https://helmetservice.example/web-services/gethelmets", null, null);
			// The reply must be plain integer text, or parsing fails.
			versionCheck = Integer.parseInt(versionStr);
			
		} catch (Exception e) {
			return;
		} finally {
			// The finally block runs even after the catch's return. After a failure versionCheck
			// is still 0, so retrieve(0) runs; for example, stored 3 and server 5 call
			// retrieve(5), while server 3 does nothing.
			if(versionCheck > helmetListVersion || versionCheck == 0)
				retrieve( versionCheck);
		}
	}

	private void updateManufacturerList() {
		// Rebuilt from scratch in order of first appearance, with duplicates skipped through
		// contains.
		manufacturerList = new ArrayList<String>();

		try {
			// A null helmetList is caught here and leaves the list empty.
			for (Helmet h : helmetList) {
				if(!manufacturerList.contains(h.getManufacturer()))
						manufacturerList.add(h.getManufacturer());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static int getHelmetsVersion(){
		return HelmetInstance.helmetListVersion;
	}
	
	public static Helmet getHelmet(int helmetID) {
		// Linear search that returns the first helmet with a matching ID, or null.
		for(Helmet h : HelmetInstance.helmetList) {
			if(h.getHelmetID() == helmetID) {
				return h;
			}
		}
		return null;
	}

	public static Helmet getDefaultHelmet() {
		// The first catalogue entry; an empty list throws.
		return HelmetInstance.helmetList.get(0);
	}
	
	public static List<String> getManufacturers() {
		return HelmetInstance.manufacturerList;
	}

	public static ArrayList<String> getManufacturersForSport(String sport) {
		ArrayList<String> manufacturers = new ArrayList<String>();
		try {
			// Each manufacturer is added once if any of its helmets has the sport. The inner catch
			// skips manufacturers whose helmet lookup returns null or has a null sport.
			for (String m : getManufacturers()) {
				try {
					for (Helmet h : getManufacturerHelmets(m)) {
						if (h.getSport().equals(sport)) {
							manufacturers.add(m);
							break;
						}
					}
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return manufacturers;
	}
	
	public static ArrayList<String> getManufacturerHelmetNames(String manufacturer) {
		// Null or "none" in any letter case gives null, and so does a manufacturer with no
		// helmets, instead of an empty list.
		if (manufacturer != null && !manufacturer.toLowerCase().equals("none")) {
			ArrayList<String> manHelmets = new ArrayList<String>();
			for (Helmet h : HelmetInstance.helmetList) {
				if (h.getManufacturer().equals(manufacturer))
					manHelmets.add(h.toString());
			}
			if(manHelmets.size() == 0)
				manHelmets = null;
			return manHelmets;
		}
		return null;
	}
	
	public static ArrayList<Helmet> getManufacturerHelmets(String manufacturer) {
		if (manufacturer != null && !manufacturer.toLowerCase().equals("none")) {
			ArrayList<Helmet> manHelmets = new ArrayList<Helmet>();
			for (Helmet h : HelmetInstance.helmetList) {
				if (h.getManufacturer().equals(manufacturer))
					manHelmets.add(h);
			}
			if(manHelmets.size() == 0)
				manHelmets = null;
			return manHelmets;
		}
		return null;
	}

	public static int getHelmetPosition(int helmetID) {
		// IDs of 0 or below give 0. A found helmet gives its index among its manufacturer's
		// helmets, and an unmatched ID gives -1.
		if(helmetID > 0) {
			for (Helmet h : HelmetInstance.helmetList) {
				if (h.getHelmetID() == helmetID)
					return getManufacturerHelmets(h.getManufacturer()).indexOf(h);
			}
		} else {
			return 0;
		}
		return -1;
	}
	
	public static int getHelmetID(String manufacturer, int helmetPosition) {
		int helmetID = -1;
		try {
			// An unknown manufacturer (null list) or an out-of-range position is caught and gives
			// -1.
			helmetID = getManufacturerHelmets(manufacturer).get(helmetPosition).getHelmetID();
		} catch (Exception e) {
		}
		return helmetID;
	}
	
	public static int getManufacturerPostion(int helmetID) {
		for (Helmet h : HelmetInstance.helmetList) {
			if (h.getHelmetID() == helmetID) {
				// The index follows manufacturerList's first-appearance order, the same order
				// getManufacturers returns.
				return HelmetInstance.manufacturerList.indexOf(h.getManufacturer());
			}
		}
		return -1;
	}
	
	public static int getHelmetID(String helmetName) {
		for (Helmet h : HelmetInstance.helmetList) {
			// Matches against the "manufacturer name" text from Helmet.toString.
			if (h.toString().equals(helmetName)) {
				return h.getHelmetID();
			}
		}
		return -1;
	}
	
	public static String getHelmetName(int helmetID) {
		// IDs of 0 or below and unmatched IDs both return the localized Unknown string.
		if(helmetID > 0) {
			for (Helmet h : HelmetInstance.helmetList) {
				if (h.getHelmetID() == helmetID) {
					return h.toString();
				}
			}
		} else {
			return context.getString(R.string.Unknown);
		}
		return context.getString(R.string.Unknown);
	}
}
