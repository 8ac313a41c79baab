package com.Garvorix.Shockbox;

import android.util.Log;

/**
 * Single background thread that runs Upload and then Download every two minutes until cancelled.
 */
public class CloudMessenger extends Thread{
    private long delay = 120000; //2mins
    private volatile boolean running = true;
    private static CloudMessenger theInstance;
    private volatile String apiKey;
    private CloudMessenger(String apiKey){
        this.apiKey=apiKey;
    }

    /**
     * Only the first call creates the instance; later calls ignore their apiKey.
     */
    public static CloudMessenger factory(String apiKey){
        if(theInstance == null){
            theInstance = new CloudMessenger(apiKey);
        }

        return theInstance;
    }

    public static CloudMessenger getTheInstance(){
        return theInstance;
    }

    @Override
    public void run() {
        super.run();
        while(running){
            try {
                // Sleeps before the first sync, so the first upload comes two minutes after start.
                sleep(delay);
                Cloud.Upload(apiKey);
                Cloud.Download(apiKey);
            }catch(Exception e){
                Log.e("Cloud Messenger","Error running iteration: "+e.getMessage());
            }
        }
    }

    public void cancel(){
        // Stops the loop and ends the current sleep, so no sync runs after cancel.
        running =false;
        interrupt();
    }

    public boolean isRunning(){
        return running;
    }

    public static void startCloudUpdates(String apiKey) {
        // A cancelled or finished messenger cannot be restarted, so it is replaced by a new one;
        // a live one is left alone, and one not yet started is started.
        if (theInstance != null && (!theInstance.isRunning() || theInstance.getState() == State.TERMINATED)) {
            theInstance = null;
        }
        if (CloudMessenger.getTheInstance() == null) {
            factory(apiKey).start();


        } else if (CloudMessenger.getTheInstance().getState() == State.NEW) {
            getTheInstance().start();

        }
        // Lets a later call set the key if the instance was created with an empty one.
        if(theInstance.apiKey.equals("") && !apiKey.equals("")){
            theInstance.apiKey = apiKey;
        }

    }
}
