/*
 * Keeps local players, impacts (Event records) and contacts in step with a remote HTTP API. Upload
 * pushes unsent players, then impacts, then contacts, with each step gated on the one before, and
 * only then purges records marked for deletion. Download pulls every player, merges each one by
 * cloud ID, and for each saved player fetches that player's impacts on a new thread and its
 * contacts inline. Each request is a form POST built from two parallel name and value lists that
 * always include apiKey. Approved write responses return a cloud ID, which is stored on the local
 * record along with its uploaded flag. Errors are swallowed per record, so an unflagged record is
 * simply tried again on a later pass.
 */
package com.Garvorix.Shockbox;

import android.text.format.Time;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Has no fields; every method is static and reads or writes records through Player, Event, Contact
 * and DatabaseHelper, so calls from several threads share only the local store.
 */
public class Cloud {

    //Upload local changes
    public static void Upload(String apiKey){
        // Players go first because the impact and contact uploads send each player's cloud ID.
        // sendPlayers returns false only when Player.getAllPlayers gives null, not when single
        // requests fail.
        Boolean success = sendPlayers(apiKey);
        if(success){
            // sendImpacts returns a result that stays true, so once players pass, contacts are
            // always attempted.
            success = sendImpacts(apiKey);
            if(success){
                // sendContacts returns false as soon as any player's contact list comes back null,
                // and that skips the cleanup below.
                success = sendContacts(apiKey);
                if(success){
                    // Marked deletions are purged only after all three steps report success, so a
                    // failed step leaves them for the next Upload.
                    DatabaseHelper.cleanUpDeletes();
                }
            }

        }
    }

    //Download changes from cloud
    public static void Download(String apiKey){
        // Impacts and contacts are not fetched here; getPlayers requests them for each player it
        // manages to save.
        getPlayers(apiKey);
    }

    private static Boolean sendPlayers(String apiKey){
        // Only players whose uploaded flag is false get a request, one request per player.
        ArrayList<Player> players = Player.getAllPlayers();
        if(players != null) {
            ArrayList<String> paramNames = new ArrayList<String>();
            ArrayList<String> paramVals = new ArrayList<String>();
            for (Player p : players) {

                    if (!p.isCloudUploaded()) {
                        // The two lists are reused across players and cleared first, so each
                        // request carries only this player's fields.
                        paramNames.clear();
                        paramVals.clear();
                        paramNames.add("apiKey");paramVals.add(apiKey);
                        // A cloud ID of 0 marks a player with no remote record yet, so id is sent
                        // only once the server has assigned one.
                        if(p.getCloudID() != 0){
                            paramNames.add("id");paramVals.add(""+p.getCloudID());
                        }
                        paramNames.add("Player[firstName]");paramVals.add(p.getFirstName());
                        paramNames.add("Player[lastName]");paramVals.add(p.getLastName());
                        paramNames.add("Player[number]");paramVals.add(""+p.getNumber());
                        paramNames.add("Player[gender]");paramVals.add(p.getSex());
                        paramNames.add("Player[age]");paramVals.add(""+p.getAge());
                        paramNames.add("Player[level]");paramVals.add(p.getLevel());
                        paramNames.add("Player[helmetID]");paramVals.add(""+p.getHelmetID());
                        String response;
                        try {
                            // httpPost takes names and values as two arrays matched by position,
                            // which is why every add to paramNames is paired with an add to
                            // paramVals.
                            response = Network.httpPost("https://sensorcloud.example/API/addPlayer",
                                    paramNames.toArray(new String[paramNames.size()]),
                                    paramVals.toArray(new String[paramVals.size()])
                                    );
                            JSONObject jObject = new JSONObject(response);
                            // The player is flagged as uploaded and saved only on an approved
                            // response. On any failure the flag stays false, so the next Upload
                            // sends the player again.
                            if(jObject.getBoolean("approved")){
                                int cloudID=jObject.getInt("id");
                                p.setCloudID(cloudID);
                                p.setCloudUploaded(true);
                                p.submitChanges();
                            }
                        }catch(Exception e){
                            //Do nothing, error occurred connecting to cloud
                        }
                    }

            }
            // Returns true even when some or all player requests failed.
            return true;
        }else{
            return false;
        }
    }

    /**
     * Fetches the full remote player list and merges each entry into the local store, matched by
     * cloud ID.
     */
    private static Boolean getPlayers(String apiKey){
        ArrayList<String> paramNames = new ArrayList<String>();
        ArrayList<String> paramVals = new ArrayList<String>();
            paramNames.add("apiKey");paramVals.add(apiKey);
            String response;
            try {
                response = Network.httpPost("https://sensorcloud.example/API/getAllPlayers",
                        paramNames.toArray(new String[paramNames.size()]),
                        paramVals.toArray(new String[paramVals.size()])
                        );
                // The response must parse as a JSON array. Anything else throws to the outer catch
                // and the whole download is skipped.
                JSONArray playerJSONArray = new JSONArray(response);
                for(int i =0;i<playerJSONArray.length();i++) {
                    try {
                        JSONObject playerJSON = (JSONObject) playerJSONArray.get(i);
                        // playerID and lastName have no own try, so an entry missing either is
                        // skipped by the catch around this entry.
                        int cloudID = playerJSON.getInt("playerID");
                        String fname = null,lname = null,level=null,sex=null;
                        int number =0,age=0,helmetID=0,toDelete=0;
                        // Optional fields that are absent or of the wrong type keep their defaults
                        // of null or 0.
                        try{fname = playerJSON.getString("firstName");}catch(Exception e){
                            //nothing
                        }
                        lname = playerJSON.getString("lastName");
                        try{number = playerJSON.getInt("number");}catch(Exception e){
                            //nothing
                        }
                        try{level = playerJSON.getString("level");}catch(Exception e){
                            //nothing
                        }
                        try{age = playerJSON.getInt("age");}catch(Exception e){
                            //nothing
                        }
                        try{sex = playerJSON.getString("gender");}catch(Exception e){
                            //nothing
                        }
                        try{helmetID = playerJSON.getInt("helmetID");}catch(Exception e){
                            //nothing
                        }
                        try{toDelete = playerJSON.getInt("deleted");}catch(Exception e){
                            //nothing
                        }
                        // The cloud ID lookup decides whether the entry creates a new local player
                        // or overwrites an existing one.
                        Player p = Player.getPlayerUsingCloudID(cloudID);
                        if(p == null ){
                            // The deleted flag is read but applied only in the update branch, so
                            // new players are created without it.
                            p = new Player(null,fname,lname,number,level,age,sex,null,helmetID);
                            p.setCloudID(cloudID);
                        }else{
                            // Every field is overwritten, defaults included; for example, an entry
                            // with no age sets an existing player's age to 0.
                            p.setFname(fname);
                            p.setLname(lname);
                            p.setNumber(number);
                            p.setLevel(level);
                            p.setAge(age);
                            p.setSex(sex);
                            p.setHelmetID((helmetID));
                            p.setToDelete(toDelete);
                        }
                        // Server data is flagged as uploaded so the next sendPlayers does not push
                        // it straight back.
                        p.setCloudUploaded(true);
                        // Impacts and contacts are requested only if the save succeeded. Impacts
                        // load on a separate thread, while contacts load on this thread before the
                        // loop moves on.
                        if(p.submitChanges()) {
                            Cloud.getImpactsForPlayer(apiKey, p);
                            Cloud.getContactsForPlayer(apiKey,p);
                        }

                    }catch(Exception e){
                        //Skip this player
                    }
                }
            }catch(Exception e){
                //Do nothing, error occurred connecting to cloud
            }

            // Always returns true, whatever failed above.
            return true;

    }

    /**
     * Merges one player's remote impacts into local events, matched by impact cloud ID, and links
     * new ones to the player's local ID.
     */
    private static Boolean getPlayerImpacts(String apiKey,final Player p){
        ArrayList<String> paramNames = new ArrayList<String>();
        ArrayList<String> paramVals = new ArrayList<String>();
        paramNames.add("apiKey");paramVals.add(apiKey);
        paramNames.add("playerID");paramVals.add(""+p.getCloudID());
        String response;
        try {
            response = Network.httpPost("https://sensorcloud.example/API/getPlayerImpacts",
                    paramNames.toArray(new String[paramNames.size()]),
                    paramVals.toArray(new String[paramVals.size()])
            );
            JSONArray impactsJSONArray = new JSONArray(response);
            for(int i =0;i<impactsJSONArray.length();i++) {
                try {
                    JSONObject impactJSON = (JSONObject) impactsJSONArray.get(i);
                    // impactID, time, magnitude, directionID, assessed, diagnosed and deleted are
                    // required, so if any is missing the impact is skipped. hic, rotation,
                    // concussion and discarded fall back to 0 or false.
                    int cloudID = impactJSON.getInt("impactID");
                    String timeStr = impactJSON.getString("time");
                    int magnitude = impactJSON.getInt("magnitude");
                    int hic=0,rotation =0,direction =0;
                    boolean assessed = false,diagnosed=false,concussion=false,deleted=false,discarded=false;
                    try{hic = impactJSON.getInt("hic");}catch(Exception e){
                        //nothing
                    }
                    try{rotation = impactJSON.getInt("rotation");}catch(Exception e){
                        //nothing
                    }
                    direction = impactJSON.getInt("directionID");
                    assessed = impactJSON.getInt("assessed") == 1;
                    diagnosed = impactJSON.getInt("diagnosed") == 1;
                    try{concussion = impactJSON.getInt("concussion") == 1;}catch(Exception e){
                        //nothing
                    }
                    try{discarded = impactJSON.getInt("discarded") == 1;}catch(Exception e){
                        //nothing
                    }

                    deleted = impactJSON.getInt("deleted") == 1;

                    // The time and sensor values are set only when the impact is new. For an
                    // existing impact only the status flags below are refreshed.
                    Event impact = Event.getEventUsingCloudID(cloudID);
                    if(impact == null ){
                        impact = new Event(p.getPlayerID(),0);
                        // The server time has a space between date and time. It is parsed in the
                        // default time zone and written again with a 'T' separator, because
                        // Time.parse3339 expects that form.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                        Date dt = sdf.parse(timeStr);
                        Time t = new Time();
                        t.parse3339(sdf2.format(dt));
                        impact.setTime(t);
                        impact.setCloudID(cloudID);
                        impact.setMagnitude(magnitude);
                        impact.setHIC(hic);
                        impact.setGyro(rotation);
                        impact.setAxis(direction);
                    }
                    // A discarded impact is hidden here, but a server value of 0 never unhides
                    // one.
                    if(discarded)impact.setHidden();
                    impact.setAssessed(assessed);
                    // Diagnosis and result are applied only when the server reports diagnosed, so
                    // a server value of 0 leaves a local diagnosis in place.
                    if(diagnosed){
                        impact.setDiagnosed(diagnosed);
                        impact.setResult(concussion);
                    }
                    // Flagged as uploaded so sendImpacts does not send server data back.
                    impact.setCloudUploaded(true);
                    impact.setToDelete(deleted);
                    impact.submitData();

                }catch(Exception e){
                    //Skip this impact
                }
            }
        }catch(Exception e){
            //Do nothing, error occurred connecting to cloud
        }

        // Always returns true; failures only skip impacts.
        return true;

    }
    public static void getImpactsForPlayer(final String apiKey, final Player p){
        // The thread is never joined, so the caller goes on before the impacts are stored.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                getPlayerImpacts(apiKey,p);
            }
        });
        thread.start();
    }

    /*
        Player functions
     */
    public static void deletePlayer(final Player player, final String apiKey){
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The null check and the cloud ID check both just return, without a request and
                // without cleanup.
                if(player !=null){
                    ArrayList<String> paramNames = new ArrayList<String>();
                    ArrayList<String> paramVals = new ArrayList<String>();
                    paramNames.add("apiKey");paramVals.add(apiKey);
                    // A player with cloud ID 0 has no remote record, so no delete request is made.
                    if(player.getCloudID() != 0){
                        paramNames.add("id");paramVals.add(""+player.getCloudID());
                    }else{
                        return;
                    }
                    String response;
                    try {
                        response = Network.httpPost("https://sensorcloud.example/API/deletePlayer",
                                paramNames.toArray(new String[paramNames.size()]),
                                paramVals.toArray(new String[paramVals.size()])
                                );
                        JSONObject jObject = new JSONObject(response);
                        if(jObject.getBoolean("approved")){
                            // Local records marked for deletion are purged only after the server
                            // approves the delete. Any error leaves them for the cleanup at the
                            // end of Upload.
                            DatabaseHelper.cleanUpDeletes();
                        }
                    }catch(Exception e){}
                }
            }
        });
        thread.start();
    }

    public static void deleteImpact(final Event impact,final String apiKey){
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Uses the same pattern as deletePlayer, but also sends the owner's cloud ID.
                if(impact !=null){
                    ArrayList<String> paramNames = new ArrayList<String>();
                    ArrayList<String> paramVals = new ArrayList<String>();
                    paramNames.add("apiKey");paramVals.add(apiKey);
                    if(impact.getCloudID() != 0){
                        // The owner's cloud ID is read by building a Player from the impact's
                        // local player ID.
                        paramNames.add("playerId");paramVals.add(""+new Player(impact.getPlayerID()).getCloudID());
                        paramNames.add("id");paramVals.add(""+impact.getCloudID());
                    }else{
                        return;
                    }
                    String response;
                    try {
                        response = Network.httpPost("https://sensorcloud.example/API/deleteImpact",
                                paramNames.toArray(new String[paramNames.size()]),
                                paramVals.toArray(new String[paramVals.size()])
                                );
                        JSONObject jObject = new JSONObject(response);
                        if(jObject.getBoolean("approved")){
                            DatabaseHelper.cleanUpDeletes();
                        }
                    }catch(Exception e){}
                }
            }
        });
        thread.start();
    }
    /*
        Impact Functions
     */

    private static Boolean sendImpacts(String apiKey){
        // impacts is declared outside the try so the finally block can tell whether the upload
        // list was fetched.
        ArrayList<Event> impacts = null;
        Boolean result =true;
        try {
            ArrayList<String> paramNames = new ArrayList<String>();
            ArrayList<String> paramVals = new ArrayList<String>();
            // Candidates come from getAllEventsForCloudUpload, and each one is still checked for
            // its uploaded flag below.
            impacts = Event.getAllEventsForCloudUpload();
            if(impacts != null) {
                paramNames.clear();
                paramVals.clear();
                int impactsSent = 0;
                ArrayList<Event> toUpdate = new ArrayList<Event>();
                for (Event impact : impacts) {
                    if (!impact.isCloudUploaded()) {



                        // All unsent impacts go out in one request, each field prefixed with its
                        // batch index; for example, the second unsent impact uses keys such as
                        // Impact_1[magnitude].
                        paramNames.add("Impact_" + impactsSent + "[playerID]");
                        Player p = new Player(impact.getPlayerID());
                        paramVals.add("" + p.getCloudID());
                        if(impact.getCloudID() != 0){
                            paramNames.add("Impact_" + impactsSent + "[impactID]");
                            paramVals.add(""+impact.getCloudID());
                        }
                        paramNames.add("Impact_" + impactsSent + "[directionID]");
                        paramVals.add("" + impact.getDirection());
                        paramNames.add("Impact_" + impactsSent + "[magnitude]");
                        // Magnitude and HIC are cut to whole numbers by the int cast.
                        paramVals.add("" + (int) impact.getMagnitude());
                        paramNames.add("Impact_" + impactsSent + "[time]");
                        paramVals.add(impact.getTime().format2445());
                        if (impact.getRawData() != null) {
                            paramNames.add("Impact_" + impactsSent + "[rawData]");
                            paramVals.add("" + impact.getRawData());
                        }
                        // A HIC or rotation of zero or less is left out, and each boolean flag is
                        // sent as 1 only when true, so false is sent by omission.
                        if (impact.getHIC() > 0) {
                            paramNames.add("Impact_" + impactsSent + "[hic]");
                            paramVals.add("" + (int) impact.getHIC());
                        }
                        if (impact.getGyro() > 0) {
                            paramNames.add("Impact_" + impactsSent + "[rotation]");
                            paramVals.add("" + impact.getGyro());
                        }
                        if (impact.isHidden()){
                            paramNames.add("Impact_" + impactsSent + "[discarded]");
                            paramVals.add("1");
                        }
                        if (impact.isAssessed()){
                            paramNames.add("Impact_" + impactsSent + "[assessed]");
                            paramVals.add("1");
                        }
                        if (impact.isDiagnosed()){
                            paramNames.add("Impact_" + impactsSent + "[diagnosed]");
                            paramVals.add("1");
                        }
                        if (impact.isConcussion()) {
                            paramNames.add("Impact_" + impactsSent + "[concussion]");
                            paramVals.add("1");
                        }
                        // impactsSent counts only unsent impacts, and toUpdate holds them in the
                        // same order, so position i in toUpdate matches the Impact_i keys.
                        impactsSent++;
                        toUpdate.add(impact);

                    }
                }
                // When nothing is unsent, no request is made and the count is not posted.
                if (impactsSent > 0) {
                    paramNames.add("ImpactsSent");
                    paramVals.add("" + impactsSent);
                    paramNames.add("apiKey");
                    paramVals.add(apiKey);
                    String response;
                    try {
                        response = Network.httpPost("https://sensorcloud.example/API/addImpacts",
                                paramNames.toArray(new String[paramNames.size()]),
                                paramVals.toArray(new String[paramVals.size()])
                        );
                        JSONObject jObject = new JSONObject(response);
                        if (jObject.getBoolean("approved")) {
                            // addedImpacts is a string holding a JSON object whose ids are keyed
                            // id0, id1 and so on, following the batch indices.
                            JSONObject ids = new JSONObject(jObject.getString("addedImpacts"));
                            for (Event uploadedImpact : toUpdate) {
                                // indexOf returns an event's position in toUpdate, for example 2
                                // for the third, which reads id2. If one lookup throws, the events
                                // before it stay saved and the rest stay unsent.
                                int cloudID = ids.getInt("id" + toUpdate.indexOf(uploadedImpact));
                                uploadedImpact.setCloudID(cloudID);
                                uploadedImpact.setCloudUploaded(true);
                                uploadedImpact.submitData();
                            }
                        }

                    } catch (Exception e) {
                        Log.e("Uploading Impacts", "Failed to send impacts: " + e.getMessage());
                    }
                }
            }
        }catch(Exception e){
            Log.e("Sending impacts","Error in sending impacts: "+e.getMessage());
        }finally{
            // Runs after success or error alike, passing whether the candidate list was actually
            // fetched.
            Event.clearUploadList((impacts != null));
        }
        // result is never changed, so this returns true.
        return result;
    }

    /*
        Contact Functions
     */

    private static Boolean sendContacts(String apiKey){
        // result is never changed; the only false comes from the null contact list branch.
        Boolean result = true;
        ArrayList<String> paramNames = new ArrayList<String>();
        ArrayList<String> paramVals = new ArrayList<String>();
        ArrayList<Player> players = Player.getAllPlayers();
        // Contacts are gathered per player so each request can carry its player's cloud ID.
        for(Player player:players) {
            ArrayList<Contact> contacts = Contact.getAllContactsForPlayer(player.getPlayerID());
            if (contacts != null) {
                for (Contact contact : contacts) {
                    if (!contact.isCloudUploaded()) {
                        // The lists are reused and cleared, so each contact gets its own request
                        // with only its own fields.
                        paramNames.clear();
                        paramVals.clear();
                        paramNames.add("apiKey");
                        paramVals.add(apiKey);
                        paramNames.add("Contact[playerID]");
                        paramVals.add("" + player.getCloudID());
                        // As with players, id is sent only once the contact has a cloud ID.
                        if (contact.getCloudID() != 0) {
                            paramNames.add("id");
                            paramVals.add("" + contact.getCloudID());
                        }
                        paramNames.add("Contact[name]");
                        paramVals.add(contact.getName());
                        paramNames.add("Contact[relationship]");
                        paramVals.add(contact.getRelationship());
                        paramNames.add("Contact[email]");
                        paramVals.add(contact.getEmail());
                        paramNames.add("Contact[phone]");
                        paramVals.add(contact.getPhone());
                        paramNames.add("Contact[autoEmail]");
                        // The two auto-send flags are sent as 1 or 0, unlike impact flags, which
                        // are left out when false.
                        paramVals.add((contact.shouldAutoEmail()) ? "1" : "0");
                        paramNames.add("Contact[autoText]");
                        paramVals.add((contact.shouldAutoText()) ? "1" : "0");
                        String response;
                        try {
                            response = Network.httpPost("https://sensorcloud.example/API/addContact",
                                    paramNames.toArray(new String[paramNames.size()]),
                                    paramVals.toArray(new String[paramVals.size()])
                            );
                            JSONObject jObject = new JSONObject(response);
                            // Only an approved response stores the new cloud ID and the uploaded
                            // flag.
                            if (jObject.getBoolean("approved")) {
                                int cloudID = jObject.getInt("id");
                                contact.setCloudID(cloudID);
                                contact.setCloudUploaded(true);
                                contact.submitData();
                            }
                        } catch (Exception e) {
                            //Should mark as not uploaded in case after error occurred
                            contact.setCloudUploaded(false);
                        }
                    }

                }
            } else {
                // A null contact list for any player stops the whole pass with false, skipping the
                // remaining players and the cleanup in Upload.
                return false;
            }
        }
        return result;
    }

    /**
     * Merges one player's remote contacts into local records, matched by contact cloud ID.
     */
    private static Boolean getContactsForPlayer(String apiKey, Player p){
        ArrayList<String> paramNames = new ArrayList<String>();
        ArrayList<String> paramVals = new ArrayList<String>();
        paramNames.add("apiKey");paramVals.add(apiKey);
        paramNames.add("playerID");paramVals.add(""+p.getCloudID());
        String response;

        try {
            response = Network.httpPost("https://sensorcloud.example/API/getContactsForPlayer",
                    paramNames.toArray(new String[paramNames.size()]),
                    paramVals.toArray(new String[paramVals.size()])
            );
            JSONArray contactJSONArray = new JSONArray(response);
            for(int i =0;i<contactJSONArray.length();i++) {
                try {
                    JSONObject contactJSON = (JSONObject) contactJSONArray.get(i);
                    // Every field is required here, so one missing key skips that contact.
                    int cloudID = contactJSON.getInt("contactID");
                    int playerID = p.getPlayerID();
                    String name = contactJSON.getString("name");
                    String relationship= contactJSON.getString("relationship");
                    String email= contactJSON.getString("email");
                    String phone= contactJSON.getString("phone");
                    // Any value above 0 counts as true, for example 2 gives true.
                    boolean autoEmail = contactJSON.getInt("autoEmail") >0;
                    boolean autoText = contactJSON.getInt("autoText") >0;

                    // A match found by cloud ID is reassigned to this player and overwritten;
                    // otherwise a new contact is created for it.
                    Contact contact = Contact.getContactUsingCloudID(cloudID);
                    if(contact == null ){
                        contact = new Contact(playerID,name,relationship,phone,email,autoEmail,autoText);
                        contact.setCloudID(cloudID);
                    }else{
                        contact.setPlayerID(playerID);
                        contact.setName(name);
                        contact.setRelationship(relationship);
                        contact.setEmail(email);
                        contact.setPhone(phone);
                        contact.setAutoEmail(autoEmail);
                        contact.setAutoText(autoText);
                    }
                    // Flagged as uploaded so sendContacts does not send server data back.
                    contact.setCloudUploaded(true);
                    contact.submitData();

                }catch(Exception e){
                    //Skip this contact
                }
            }

        }catch(Exception e){
            //Error occurred connecting to cloud
            Log.d("Get player Contacts","failed to get player contacts"+e.getMessage());
        }

        // Always returns true; connection errors are only logged.
        return true;

    }

    public static void deleteContact(final Contact contact, final String apiKey){
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Uses the same pattern as deletePlayer: no request is made for a null contact or
                // one with cloud ID 0.
                if(contact !=null){
                    ArrayList<String> paramNames = new ArrayList<String>();
                    ArrayList<String> paramVals = new ArrayList<String>();
                    paramNames.add("apiKey");paramVals.add(apiKey);
                    if(contact.getCloudID() != 0){
                        paramNames.add("id");paramVals.add(""+contact.getCloudID());
                    }else{
                        return;
                    }
                    String response;
                    try {
                        response = Network.httpPost("https://sensorcloud.example/API/deleteContact",
                                paramNames.toArray(new String[paramNames.size()]),
                                paramVals.toArray(new String[paramVals.size()])
                                );
                        JSONObject jObject = new JSONObject(response);
                        if(jObject.getBoolean("approved")){
                            // Pending local deletions are purged only after the server approves.
                            DatabaseHelper.cleanUpDeletes();
                        }
                    }catch(Exception e){}
                }
            }
        });
        thread.start();
    }
}
