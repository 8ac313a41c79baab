/*
 * Keeps per-sport helmet thresholds as a serialized singleton. initInstance first tries to restore
 * the object from a file in app-private storage. If nothing restores, it builds a new one and
 * saves it. In both cases update fetches a version number from the web service and calls retrieve
 * to download the JSON list when that version is higher than the stored one or is 0. If the
 * download fails and no list exists, retrieve parses a bundled raw resource instead. The static
 * getters read the shared Instance, so initInstance must run first.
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
import java.util.List;

public class SportHelmetThresholds implements Serializable
{
    private static final String ServiceURL = "https://sport-thresholds.example/web-services/GetSportThresholds";
    private static final String DataFile = "SportHelmetThreshold.dat";

    private static final long serialVersionUID = 3263657881778710942L;

    /**
     * Static, so it is not serialized with the instance; only the first initInstance call sets it.
     */
    private static Context context;
    private static SportHelmetThresholds Instance = null;
    private List<SportHelmetThreshold> thresholds;

    /**
     * Version of the loaded list; 0 after loading the bundled defaults or a version-0 download.
     */
    private int version = 0;

    private SportHelmetThresholds()
    {
        // Instance is still null during construction, so retrieve skips its save; initInstance
        // saves after assigning Instance.
        update();
    }

    public static SportHelmetThresholds initInstance(Context context)
    {
        if (SportHelmetThresholds.context == null) SportHelmetThresholds.context = context;

        if (Instance == null)
        {
            Instance = SportHelmetThresholds.restoreFromSerializableFile();
            if (Instance == null)
            {
                Instance = new SportHelmetThresholds();
                SportHelmetThresholds.saveToFile();
            }
            else
            {
                // A restored instance keeps its saved list and version but still checks for a
                // newer list.
                Instance.update();
            }
        }

        return Instance;
    }

    /**
     * Writes the current Instance with Java serialization to a fixed file under getFilesDir.
     * Errors are printed and otherwise ignored, and the finally block tolerates a null or already
     * closed stream.
     */
    public static void saveToFile()
    {
        FileOutputStream fos = null;
        try
        {
            fos = new FileOutputStream(context.getFilesDir().getPath().toString() + "/" + DataFile);
            ObjectOutputStream out = new ObjectOutputStream(fos);

            out.writeObject(Instance);
            out.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try { fos.close(); } catch (Exception e) {}
        }
    }

    /**
     * Returns null when the file is missing, unreadable, or does not deserialize. initInstance
     * treats null as having no saved data.
     */
    private static SportHelmetThresholds restoreFromSerializableFile()
    {
        SportHelmetThresholds restored = null;
        FileInputStream fis = null;
        try
        {
            fis = new FileInputStream(context.getFilesDir().getPath().toString() + "/" + DataFile);
            ObjectInputStream in = new ObjectInputStream(fis);
            restored = (SportHelmetThresholds) in.readObject();
            in.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try { fis.close(); } catch (Exception e) {}
        }
        return restored;
    }

    public String getJson()
    {
        return new Gson().toJson(thresholds);
    }

    /**
     * Downloads the full list with a POST to the same URL used for the version check, then
     * replaces thresholds and records newVersion. If the request fails, an existing list is kept.
     * With no list, the bundled raw JSON is parsed and newVersion is forced to 0, so any later
     * positive server version triggers another download.
     */
    private void retrieve(int newVersion)
    {
        String result;
        try
        {
            result = Network.httpPost(SportHelmetThresholds.ServiceURL, null, null);
            // With the "Options_DevelopMode" preference on (default off), a raw copy of the
            // response is written to external storage.
            if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("Options_DevelopMode", false))
            {
                // A failed copy keeps the download
                FileOutputStream fos = null;
                try
                {
                    fos = new FileOutputStream(Environment.getExternalStorageDirectory().getAbsolutePath()
                            + "/" + DataFile);
                    fos.write(result.getBytes());
                }
                catch (Exception e)
                {}
                finally
                {
                    try { fos.close(); } catch (Exception e) {}
                }
            }
        }
        catch (Exception e)
        {
            if (thresholds != null) // No connection, so keep stored data
            {
                return;
            }
            else
            // Grab default helmet data from resources instead
            try
            {
                InputStream inputStream = context.getResources().openRawResource(R.raw.sporthelmetthresholds);
                StringBuffer thresholdsBuff = new StringBuffer();
                InputStreamReader inputreader = new InputStreamReader(inputStream);
                BufferedReader buffreader = new BufferedReader(inputreader);
                String line;

                while ((line = buffreader.readLine()) != null)
                {
                    // Lines are appended without their line breaks; whitespace between JSON tokens
                    // is not needed for parsing.
                    thresholdsBuff.append(line);
                }
                buffreader.close();

                newVersion = 0;
                result = thresholdsBuff.toString();
            }
            catch (Exception e2)
            {
                return;
            }
        }
        try
        {
            // The TypeToken supplies the generic List type that a plain class literal cannot
            // express. A parse error is swallowed, so the previous list and version stay in place.
            thresholds = new Gson().fromJson(result,
                    new TypeToken<List<SportHelmetThreshold>>()
                    {
                    }.getType());
            version = newVersion;
            // Saving is skipped during construction, when Instance is still null.
            if (Instance != null)
            {
                SportHelmetThresholds.saveToFile();
            }
        }
        catch (Exception e)
        {}

    }

    /**
     * Asks the server for a version number and parses it as an int. The return in the catch does
     * not skip the finally block, so a failed request or parse leaves versionCheck at 0 and
     * retrieve(0) still runs. Example with stored version 3: server 5 calls retrieve(5); server 3
     * does nothing; server 0 or a failure calls retrieve(0).
     */
    public void update()
    {

        int versionCheck = 0;
        try
        {
            String checkString = Network.httpGET(SportHelmetThresholds.ServiceURL, null, null);
            versionCheck = Integer.parseInt(checkString);
        }
        catch (Exception e)
        // Use stored data
        {
            return;
        }
        finally
        {
            if (versionCheck > version || versionCheck == 0) retrieve(versionCheck);
        }
    }

    public static int getVersion()
    {
        return Instance.version;
    }

    /**
     * Matches sport names case-insensitively, so "Hockey" finds "hockey". When nothing matches,
     * the first entry is returned; null only when the list is null or empty.
     */
    public static SportHelmetThreshold getThreshold(String sport)
    {
        if (Instance.thresholds != null && Instance.thresholds.size() >= 1)
        {
            for (SportHelmetThreshold threshold : Instance.thresholds)
            {
                if (threshold.getSportName().toLowerCase().equals(sport.toLowerCase()))
                {
                    return threshold;
                }
            }
            return Instance.thresholds.get(0);
        }
        else
        {
            return null;
        }
    }

    /**
     * Gson fills these fields by matching JSON keys to the field names, so renaming a field
     * changes the expected JSON.
     */
    public class SportHelmetThreshold implements Serializable
    {

        private static final long serialVersionUID = -5289886431423391946L;
        private int SportID;
        private String SportName;

        private int xm;
        private int xp;
        private int ym;
        private int yp;
        private int z;

        public SportHelmetThreshold(int SportID, String SportName, int xm, int xp, int ym, int yp, int z)
        {
            super();
            this.SportID = SportID;
            this.SportName = SportName;
            this.xm = xm;
            this.xp = xp;
            this.ym = ym;
            this.yp = yp;
            this.z = z;
        }

        public int getSportID()
        {
            return SportID;

        }

        public String getSportName()
        {
            return SportName;

        }

        public int getXm()
        {
            return xm;
        }

        public int getXp()
        {
            return xp;
        }

        public int getYm()
        {
            return ym;
        }

        public int getYp()
        {
            return yp;
        }

        public int getZ()
        {
            return z;
        }

    }
}
