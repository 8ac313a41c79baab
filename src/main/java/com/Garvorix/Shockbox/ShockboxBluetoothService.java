/*
 * Started service that keeps a ShockboxBluetooth listener accepting incoming connections. On
 * creation it asks needBT whether Bluetooth is ready and stops itself if not. Otherwise it starts
 * accepting, posts an ongoing notification that opens Dashboard, sets the static isRunning flag,
 * and broadcasts Actionbar.SERVICE_STATE_CHANGED_RECEIVER so open screens can refresh. onDestroy
 * stops accepting, cancels the notification, clears the flag and sends the same broadcast.
 */
package com.Garvorix.Shockbox;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class ShockboxBluetoothService extends Service
{
    private static final String CLASS_TAG = "ShockboxBluetoothService";
    private static final boolean D = false;

    private ShockboxBluetooth bt;

    boolean bluetoothReady;
    
    /**
     * Read by other classes to tell whether the service is active. It becomes true only after
     * Bluetooth setup succeeds and false in onDestroy.
     */
    public static boolean isRunning;

    @Override
    public void onCreate()
    {
        super.onCreate();
        bt = new ShockboxBluetooth(this, null);

        bluetoothReady = bt.needBT();
        
        if (!bluetoothReady)
        {
            stopSelf();
        }
        else
        {
            bt.acceptConnections();
            serviceNotification();
            isRunning = true;

            Intent intentNotifyScreens = new Intent(Actionbar.SERVICE_STATE_CHANGED_RECEIVER);
            sendBroadcast(intentNotifyScreens);
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Not bindable; clients only start and stop the service.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate and its Bluetooth check again.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        bt.stopAcceptingConnections();
        bt = null;
        cancelServiceNotification();
        isRunning = false;
        
        Intent intentNotifyScreens = new Intent(Actionbar.SERVICE_STATE_CHANGED_RECEIVER);
        sendBroadcast(intentNotifyScreens);
    }

    private void serviceNotification()
    {
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);

        int icon = R.drawable.ic_stat_notify_listening;
        CharSequence tickerText = getString(R.string.ServiceStarted);
        long when = System.currentTimeMillis();

        Notification notification = new Notification(icon, tickerText, when);
        // An ongoing notification cannot be swiped away while the service runs.
        notification.flags = Notification.FLAG_ONGOING_EVENT;

        CharSequence contentTitle = getString(R.string.ShockboxApp);
        CharSequence contentText = getString(R.string.ServiceRunning);

        Intent notificationIntent = new Intent(this, Dashboard.class);
        // NEW_TASK lets Dashboard start from the notification, outside any existing activity task.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        notification.setLatestEventInfo(this, contentTitle, contentText, contentIntent);

        // The same id, -1, is passed to cancel in cancelServiceNotification; the two must match
        // for the cancel to remove this notification.
        final int ID = -1;

        mNotificationManager.notify(ID, notification);

    }

    private void cancelServiceNotification()
    {
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
        mNotificationManager.cancel(-1);
    }
}
