/*
 * Manages the phone's Bluetooth link to Shockbox sensors: it checks that an adapter exists and is
 * on, opens outgoing RFCOMM connections, and runs a listening server socket. Outgoing links go
 * ConnectThread, then connected(), then an IOThread that reads a battery reply; incoming links go
 * AcceptThread, then readEvent(), then an IOThread that reads impact data. Each IOThread sends a
 * threshold command and reads until the message is complete. It then stores Event and Player
 * records and alerts on impacts at or above the alert threshold. Timeouts posted on a Handler
 * close stalled sockets, and static state lets a receiver restart listening after a forced adapter
 * off/on cycle.
 */
package com.Garvorix.Shockbox;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.util.Log;
import android.widget.Toast;

import com.Garvorix.Shockbox.Calculatations.HIC;
import com.Garvorix.Shockbox.Calculatations.Rotation;
import com.jakewharton.notificationcompat2.NotificationCompat2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.UUID;

import static java.lang.Math.abs;
import static java.lang.Math.pow;
import static java.lang.Math.sqrt;

public class ShockboxBluetooth {
	// Debugging
	private static final String CLASS_TAG = "ShockboxBluetooth";
	/**
	 * Gates the debug logs; a few error logs are also wrapped in it, so they vanish if it is
	 * turned off.
	 */
	private static final boolean D = true;
	// Types of messages sent from threads to Activity
	public static final int CONNECTED = 0;
	public static final int FAILED = 1;
	// final UUIDs and other final variables
	private final UUID SPP_UUID;
	private android.os.Handler handler;
	/**
	 * Built with no Looper argument, so it binds to the Looper of the thread that constructs this
	 * object; timeout Runnables run there, not on the I/O threads they cancel.
	 */
	private android.os.Handler timeoutHandler;

	// Activity Result Codes
	private static final int REQUEST_ENABLE_BT = 0;
	
	private Context context;
	/**
	 * Static so it survives across instances: AcceptThread sets it before disabling the adapter,
	 * and btAdapterState uses it to re-enable the adapter and restart listening, then clears it.
	 */
	private static boolean cyclingBT = false;
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Static single listener; acceptConnections and stopAcceptingConnections are the only places
	 * that replace or clear it.
	 */
	private static AcceptThread at; 
	
	/**
	 * getDefaultAdapter returns null on hardware without Bluetooth; only supportsBT checks for
	 * that, and the other adapter methods assume it is non-null.
	 */
	public ShockboxBluetooth(Context context, android.os.Handler handler) {
		this.context = context;
		this.handler = handler;
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
		timeoutHandler = new android.os.Handler();
	}
	
	/**
	 * Undoes the registration made in needBT; unregistering a receiver that is not registered
	 * throws IllegalArgumentException, so the exception is swallowed and repeated calls do no
	 * harm.
	 */
	public void finishedWithBT() {
		try {
			context.unregisterReceiver(btAdapterState);
		} catch (Exception e) {
			// Do Nothing
		}
	}
	
	/**
	 * Returns true only when an adapter exists and is already enabled. The state receiver is
	 * registered on each call for supported hardware, so finishedWithBT should pair with it.
	 */
	public boolean needBT() {
		if (!supportsBT()) {
			return false;
		} else {
			context.registerReceiver(btAdapterState, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
			return checkBluetoothStatus();
		}
	}
	
	public boolean supportsBT() {
		if (mBluetoothAdapter == null) {
			Log.e(CLASS_TAG, "This device does not support bluetooth");
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * When the adapter is off it launches the system enable prompt. FLAG_ACTIVITY_NEW_TASK is
	 * required because the context may be a Service. It then drops the receiver, stops the
	 * background service and asks the user to retry, so callers must start over once Bluetooth is
	 * on. The receiver also reaches this path on STATE_OFF outside a cycle, so a user switching
	 * Bluetooth off gets the prompt and the service is stopped.
	 */
	private boolean checkBluetoothStatus() {
		if (mBluetoothAdapter.isEnabled()) {
			return true;
		} else {
			if (D) Log.d(CLASS_TAG, "Bluetooth is turned off... asking for permission to turn it back on.");
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			enableBtIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(enableBtIntent);	        
			finishedWithBT();
			if (ShockboxBluetoothService.isRunning)
				context.stopService(new Intent(context, ShockboxBluetoothService.class));
			Toast.makeText(context, R.string.BTTryAgain, Toast.LENGTH_SHORT).show();
			return false;
		}	    
	}
	
	public void startDiscovery() {
		if (D) Log.d(CLASS_TAG, "Starting Discovery");
		// Found devices arrive through system broadcasts, not through this class.
		mBluetoothAdapter.startDiscovery();
	}
	
	public void cancelDiscovery() {
		if (D) Log.d(CLASS_TAG, "Canceling Discovery");
		mBluetoothAdapter.cancelDiscovery();
	}
	
	public boolean isDiscovering() {
		return mBluetoothAdapter.isDiscovering();
	}
	
	/**
	 * Runs on its own thread because BluetoothSocket.connect blocks; the outcome reaches the
	 * caller only through the CONNECTED or FAILED message.
	 */
	public void connect(BluetoothDevice device) {
		ConnectThread t = new ConnectThread(device);
		t.start();
	}
	
	/**
	 * Outgoing connections are opened by this app, so their reply is parsed as a battery update
	 * (isEvent false).
	 */
	private void connected(BluetoothSocket socket) {
		IOThread t = new IOThread (socket, false);
		t.start();
	}
	
	/**
	 * Connections the device opens to us carry impact data, so the reply is parsed as an event
	 * (isEvent true).
	 */
	private void readEvent(BluetoothSocket socket) {
		IOThread t = new IOThread (socket, true);
		t.start();
	}
	
	/**
	 * Stopping first guarantees at most one server socket. The new thread's constructor may return
	 * without a server socket when it has started an adapter cycle.
	 */
	public void acceptConnections() {
		stopAcceptingConnections();
		if (at != null)
			if (D) Log.e(CLASS_TAG, "AcceptThread wasn't closed properly?");
		at = new AcceptThread();
		at.start();
		
	}
	
	/**
	 * Closing the server socket makes the blocked accept() throw; AcceptThread.run then logs the
	 * failure, stops the service and returns.
	 */
	public void stopAcceptingConnections() {
		if (D) Log.d(CLASS_TAG, "Stop Accepting Connections request");
		if (at != null) {
			at.cancel();
			at = null;
	    }
	}
	
	/**
	 * Must be forwarded from the hosting Activity; only the enable-Bluetooth request is handled,
	 * and a decline just shows a toast.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (D) Log.d(CLASS_TAG, "onActivityResult " + resultCode);
        switch (requestCode) {
        case REQUEST_ENABLE_BT:
            // When the request to enable Bluetooth returns
            if (resultCode != Activity.RESULT_OK) {
            	if (D) Log.d(CLASS_TAG, "BT not enabled");
            	Toast.makeText(context, R.string.BTNotEnabled, Toast.LENGTH_SHORT).show();
            }
        }
    }
	
		/**
		 * Registered in needBT. TURNING_OFF closes the listener before the radio goes down. OFF
		 * either re-enables the adapter during a cycle or prompts the user. ON after a cycle
		 * clears the flag and listens again. A missing extra reads as -1 and matches no case.
		 */
		BroadcastReceiver btAdapterState = new BroadcastReceiver() { 
		public void onReceive(Context context, Intent intent) {
			if (D) Log.d(CLASS_TAG, "Bluetooth State Changed");
			int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
			
			switch(state) {
		        case BluetoothAdapter.STATE_TURNING_OFF:
		        	stopAcceptingConnections();
		            break;
		        case BluetoothAdapter.STATE_OFF:
		            if (cyclingBT) mBluetoothAdapter.enable(); else checkBluetoothStatus();
		            break;
		        case BluetoothAdapter.STATE_TURNING_ON:
		            break;
		        case BluetoothAdapter.STATE_ON:
	        		if (cyclingBT) {
	        			cyclingBT = false;
	        			acceptConnections();
	        		}
		            break;
			}
		}
	};
	
	/**
	 * One outgoing connection attempt; on success it passes ownership of its socket to an
	 * IOThread.
	 */
	private class ConnectThread extends Thread {
		private TimeoutConnection doTimeout;
	    private BluetoothSocket socket;
	    private BluetoothDevice device;
	 
	    /**
	     * The "channel hack" preference calls createRfcommSocket through reflection on RFCOMM
	     * channel 1, skipping the service-record lookup. Otherwise the socket is found by
	     * SPP_UUID. If either way fails, socket stays null, connect() in run throws
	     * NullPointerException, and the generic catch reports FAILED.
	     */
	    ConnectThread(BluetoothDevice device) {
	        this.device = device;
	        BluetoothSocket tmp = null;
	        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			if (prefs.getBoolean("Options_EnableChannelHack", false)) {
		        if (D) Log.d(CLASS_TAG, "Enable channel hack selected in preferences.");
				try {
					Method m = device.getClass().getMethod("createRfcommSocket", new Class[] {int.class});
					tmp = (BluetoothSocket) m.invoke(device, 1);
				} catch (Exception e) {
					Log.e(CLASS_TAG, "Exception", e);
				}
			} else {
		        if (D) Log.d(CLASS_TAG, "Enable channel hack NOT selected in preferences.");
	            try {
	            	tmp = device.createRfcommSocketToServiceRecord(SPP_UUID);
		        	 if (D) Log.d(CLASS_TAG, "Created Connect socket");
	            } catch (IOException e) {
	            	Log.e(CLASS_TAG, "create socket in connectThread()  failed", e);
	            }
			}
	            
	        socket = tmp;
	    }
	 
	    /**
	     * Discovery is cancelled before connecting. A 30-second timeout is posted before the
	     * blocking connect; if it fires, cancel closes the socket, connect throws and FAILED is
	     * sent. The finally block removes the timeout on both paths, so it cannot fire later on a
	     * live link.
	     */
	    public void run() {
	    	doTimeout = new TimeoutConnection(this);
	        setName("ConnectThread:" + device.getName());

	        // Cancel discovery because it will slow down the connection
	        if (mBluetoothAdapter.isDiscovering()) {
	            mBluetoothAdapter.cancelDiscovery();
	            if (D) Log.d(CLASS_TAG, "Canceled Discovery");
	        }
	 
	        try {
	        	timeoutHandler.postDelayed(doTimeout, 30000);
	            socket.connect();
	            if (D) Log.d(CLASS_TAG, "Connected");
	        } catch (Exception e) {
	            Log.e(CLASS_TAG, "Could not connect to Device", e);
	            handler.obtainMessage(FAILED).sendToTarget();
	            cancel();
	            return;
	        } finally {
	        	timeoutHandler.removeCallbacks(doTimeout);
	        }
	        
	        handler.obtainMessage(CONNECTED, device.getAddress()).sendToTarget();
	        connected(socket);
	        // The IOThread now owns the socket; clearing the reference stops a later cancel() on
	        // this thread from closing it.
	        socket = null;
	    }
	 
	    /**
	     * Can run on the timeout handler's thread while run() is blocked in connect; closing the
	     * socket is what unblocks it.
	     */
	    public void cancel() {
	        if (D) Log.d(CLASS_TAG, "Canceling " + getName());
	        try {
	        	if (socket != null) {
	        		socket.close();
	        		socket = null;
	        	}
	        } catch (IOException e) {
	            Log.e(CLASS_TAG, "Could not close socket");
	        }
	    }
	}
	
	/**
	 * Holds exactly one of the two threads, chosen by the constructor used; run cancels whichever
	 * is set.
	 */
	private class TimeoutConnection implements Runnable {
		IOThread t;
		ConnectThread ct;
		
		public TimeoutConnection(IOThread t) {
			this.t = t;
		}
		
		public TimeoutConnection(ConnectThread ct) {
			this.ct = ct;
		}
		
		public void run() {
			if (t != null) {
				if (D) Log.d(CLASS_TAG, "A Timeout occured on " + t.getName() + ". Closing socket now.");
				t.cancel();
			} 
			
			if (ct != null){
				if (D) Log.d(CLASS_TAG, "A Timeout occured on " + ct.getName() + ". Closing socket now.");
				ct.cancel();
			}
		}
	}

	
	/**
	 * Reads one complete message from a connected socket, parses it by format and mode, writes the
	 * results, then closes streams and socket. buffer accumulates the whole message; tmpBuffer
	 * receives each read.
	 */
	private class IOThread extends Thread {
		BluetoothSocket socket;
		private InputStream inStream;
		private OutputStream outStream;
	 	String[] dataString;
	 	String mac;
	 	byte[] tmpBuffer = new byte[10240];
	 	byte[] buffer = new byte[10240];
		int bytes;
		int tmpBytes;
		/**
		 * Upper bound for the read loop; starts at the buffer size and is lowered once a V2 header
		 * announces the impact count.
		 */
		int expectedBytes;
		private boolean isEvent;
		private TimeoutConnection doTimeout;
		private boolean isV2;
		private boolean isV2_1;
		private boolean checkedV2;
		private int numImpacts;
		
		
		/**
		 * A V2 message is a 4-byte header followed by impacts of 384 bytes each: six channels (X,
		 * Y, Z accel, then X, Y, Z gyro) of 64 one-byte samples.
		 */
		private static final int SHOCKBOX_V2_IMPACT_LENGTH = 384;
		private static final int SHOCKBOX_V2_HEADER_LENGTH = 4;
		private static final int SHOCKBOX_V2_PART = 64;
		
		/**
		 * Accelerometer scale per signed raw byte: 3.125 for signature 0 data and 1.563 for
		 * signature 1. For example, a raw byte of -8 becomes -25.0 or about -12.5.
		 */
		private static final float ACCEL_COEFFICIENT = 3.125F;
		private static final float ACCEL_COEFFICIENT_200 = 1.563F;
		/**
		 * Gyro samples are shifted into a 16-bit value, divided by this, then multiplied by
		 * DEGREES_TO_RADS (pi/180).
		 */
		private static final float GYRO_COEFFICIENT = 16.384F;
		private static final float DEGREES_TO_RADS = 0.01745329F;
		
	 	/**
	 	 * If the streams cannot be opened they stay null; later reads and writes then throw, and
	 	 * run's catch blocks absorb that.
	 	 */
	 	public IOThread(BluetoothSocket socket, boolean isEvent) {
	 		this.socket = socket;
	 		this.isEvent = isEvent;
	 		OutputStream tmpOut = null;
	 		InputStream tmpIn = null;
	 		// Open the IO Streams
	 		try {
	 			tmpOut = socket.getOutputStream();
	 			tmpIn = socket.getInputStream();
	 		} catch (IOException e) {
	 			Log.e(CLASS_TAG, "temp sockets not created", e);
	 		}
	 		
	 		outStream = tmpOut;
	 		inStream = tmpIn;
	 		mac = socket.getRemoteDevice().getAddress();
	 	}
	 	
	 	public void run() {
	 		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			setName("IOThread:" + socket.getRemoteDevice().getName());
	        if (D) Log.d(CLASS_TAG, "BEGIN IOThread");
	        doTimeout = new TimeoutConnection(this);
	        
	        try {
				// Sends '!', five per-axis threshold bytes for the sport chosen in preferences
				// (Hockey by default), then '\r'. Each threshold is cast to byte, keeping only its
				// low 8 bits.
				SportHelmetThresholds.SportHelmetThreshold threshold = SportHelmetThresholds.getThreshold(prefs.getString("Options_Sport", Constants.Hockey));
				byte[] sendBytes = new byte[7];
				sendBytes[0] = "!".getBytes()[0];
				sendBytes[1] = ((byte) threshold.getXm());
				sendBytes[2] = ((byte) threshold.getXp());
				sendBytes[3] = ((byte) threshold.getYm());
				sendBytes[4] = ((byte) threshold.getYp());
				sendBytes[5] = ((byte) threshold.getZ());
				sendBytes[6] = "\r".getBytes()[0];
				write(sendBytes);
			} catch (Exception e) {
				e.printStackTrace();
			}
	        
	        if (D) Log.d(CLASS_TAG, "Sent !");
	 		try {
	 			bytes = 0;
	 			expectedBytes = buffer.length;
	 			// The loop ends when byte 52 holds '\r', which is the last byte of the 53-byte
	 			// binary message, or when the expected byte count is reached. For V2 data, byte 52
	 			// is a sample, and expectedBytes is lowered to the real message size once the header
	 			// has been read.
	 			while ((isV2 || isV2_1 || buffer[52] != '\r') && bytes < expectedBytes) {
	 					// Each read gets a fresh 10-second timeout. If nothing arrives, cancel
	 					// closes the input stream, read throws IOException, and the outer catch
	 					// ends the loop with whatever was received.
	 					timeoutHandler.postDelayed(doTimeout, 10000);
		 				tmpBytes = inStream.read(tmpBuffer);
		 				try {
		 					// arraycopy throws when read returns -1 at end of stream, or when the
		 					// data would overrun the 10240-byte buffer; either case breaks out and
		 					// parsing continues with the bytes so far.
		 					System.arraycopy(tmpBuffer, 0, buffer, bytes, tmpBytes);
		 				} catch (Exception e) {
		 					break;
		 				}
		 				bytes += tmpBytes;
	 					timeoutHandler.removeCallbacks(doTimeout);

	 					// Checked once, after the first 4 bytes arrive. Bytes 0 and 1 form a
	 					// big-endian signature: 0 selects V2, 1 selects V2_1, anything else leaves
	 					// both flags false and the older formats apply. Example: header 00 01 xx
	 					// 03 gives signature 1, three impacts, and expectedBytes = 3 * 384 + 4 =
	 					// 1156.
	 					if (!checkedV2 && bytes >= SHOCKBOX_V2_HEADER_LENGTH) {
			 				int sig = (buffer[0] & 0xFF);
			 				sig <<= 8;
			 				sig += (buffer[1] & 0xFF);
			 				if (sig == 0) {
				 				isV2 = true;
				 				numImpacts = readImpactCount();
				 				expectedBytes = (numImpacts * SHOCKBOX_V2_IMPACT_LENGTH) + SHOCKBOX_V2_HEADER_LENGTH;
			 				} else if (sig == 1) {
				 				isV2_1 = true;
				 				numImpacts = readImpactCount();
				 				expectedBytes = (numImpacts * SHOCKBOX_V2_IMPACT_LENGTH) + SHOCKBOX_V2_HEADER_LENGTH;
			 				}
				 				
			 				checkedV2 = true;
	 					}
	 			}
            } catch (IOException e) {
                Log.e(CLASS_TAG, "disconnected from Shockbox device.");
                timeoutHandler.removeCallbacks(doTimeout);
            }
	 		
	 		if (D) Log.d(CLASS_TAG, "Bytes " + bytes);
	 		// Decodes all 10240 bytes, including unused zero bytes, with the platform charset;
	 		// only for logging.
	 		if (D) Log.d(CLASS_TAG, "Data: " + new String(buffer));
	 		
	 		// If it's detected from service that it was an impact...
	 		if (isEvent) {
	 			if (isV2 || isV2_1) { 
	 				// Create array lists to compute maximums
	 				ArrayList<Float> x; 
	 				ArrayList<Float> y;
	 				ArrayList<Float> z;
	 				ArrayList<Float> tot;
	 				ArrayList<Float> gyrox;
	 				ArrayList<Float> gyroy;
	 				ArrayList<Float> gyroz;
	 				ArrayList<Float> gyrotot;
	 				Helmet helmet;
	 				
	 				// Set up coefficient
	 				float accel_coefficient;
	 				float num;
	 				if (isV2) {
	 					accel_coefficient = ACCEL_COEFFICIENT;
	 				} else {
	 					accel_coefficient = ACCEL_COEFFICIENT_200;
	 				}
	 				Event event = null;
	 				Event alertEvent = null;
	 				// Looks the player up by the device's MAC address; an ID of 0 means no player
	 				// owns this device.
	 				Player player = new Player(mac);
	 				boolean anyAboveThreshold = false;
	 				// Alert threshold from preferences, 50 if unset; compared with each impact's
	 				// scaled magnitude.
	 				int notifyThreshold = prefs.getInt(Constants.ALERT_THRESHOLD, 50);
	 				
	 				// There was a player with this device ID
	 				if (player.getPlayerID() != 0) {	
	 					// Marks the player as owning a V2 device; the binary legacy branch below
	 					// clears this flag.
	 					if (!player.hasShockboxV2()) {
	 						player.setShockboxV2(true);
	 					}
	 					// The event battery strength was the last one transmitted
	 					int battery = buffer[2] & 0xFF;
	 					if (D) Log.d(CLASS_TAG, "Battery: " + battery);
	 					player.setShockboxBattery(battery);
	 					player.submitChanges();
		 				
	 					// Shared read cursor that runs through every impact in order; each impact
	 					// advances it by exactly 6 * 64 = 384 bytes.
	 					int i = SHOCKBOX_V2_HEADER_LENGTH;
	 					float magnitude;
	 				 	for (int impact = 0; impact < numImpacts; impact++) {
	 				 	    x = new ArrayList <Float>();
	 				 	    y = new ArrayList <Float>(); 
	 				 	    z = new ArrayList <Float>();
	 				 	    tot = new ArrayList <Float>();
	 				 	    gyrox = new ArrayList <Float>();
	 				 	    gyroy = new ArrayList <Float>();
	 				 	    gyroz = new ArrayList <Float>();
	 				 	    gyrotot = new ArrayList <Float>();
	 				 		StringBuffer rawData = new StringBuffer();
	 			    		rawData.append(battery);
	 			    		rawData.append(",");
	 			    		
	 				 		// Read X Accelerometers
	 			    		for (int a = 0; a < SHOCKBOX_V2_PART; a++) {
	 			    			// Bytes are signed, so each sample ranges from -128 to 127 before
	 			    			// scaling; with coefficient 3.125, a byte of 40 gives 125.0.
	 			    			num = (buffer[i] * accel_coefficient);
	 			    			x.add(num);
	 			    			rawData.append(num); rawData.append(',');
	 			    			i++;
	 			    		}
	 			    		
	 			    		// Read Y Accelerometers
		 			    	for (int a = 0; a < SHOCKBOX_V2_PART; a++) {
		 			    		num = (buffer[i] * accel_coefficient);
	 			    			y.add(num);
	 			    			rawData.append(num); rawData.append(',');
	 	 			    		i++;
	 	 				 	}
		 			    	
		 			    	// Read Z Accelerometers
		 			    	for (int a = 0; a < SHOCKBOX_V2_PART; a++) {
		 			    		num = (buffer[i] * accel_coefficient);
	 			    			z.add(num);
	 			    			rawData.append(num); rawData.append(',');
	 	 			    		i++;
	 	 				 	}
		 			    	
		 			    	// Read X Gyros
		 			    	for (int a = 0; a < SHOCKBOX_V2_PART; a++) {
		 			    		// The signed byte becomes the high byte of a 16-bit value.
		 			    		// Example: byte 2 gives 512, / 16.384 = 31.25, * 0.01745329 is
		 			    		// about 0.545.
		 			    		num = (buffer[i] << 8);
		 			    		num = (num / GYRO_COEFFICIENT) * DEGREES_TO_RADS;
	 			    			gyrox.add(num);
	 			    			rawData.append(num); rawData.append(',');
	 	 			    		i++;
	 	 				 	}
		 			    	
		 			    	// Read Y Gyros
		 			    	for (int a = 0; a < SHOCKBOX_V2_PART; a++) {
		 			    		num = (buffer[i] << 8);
		 			    		num = (num / GYRO_COEFFICIENT) * DEGREES_TO_RADS;
	 			    			gyroy.add(num);
	 			    			rawData.append(num); rawData.append(',');
	 	 			    		i++;
	 	 				 	}
		 			    	
		 			    	// Read Z Gyros
		 			    	for (int a = 0; a < SHOCKBOX_V2_PART; a++) {
		 			    		num = (buffer[i] << 8);
		 			    		num = (num / GYRO_COEFFICIENT) * DEGREES_TO_RADS;
	 			    			gyroz.add(num);
	 			    			rawData.append(num); rawData.append(',');
	 	 			    		i++;
	 	 				 	}
		 			    	
		 			    	// Calculate Magnitude
	 			    		for (int a = 0; a < SHOCKBOX_V2_PART; a++) {
	 			    			magnitude = (float) sqrt(pow(abs(x.get(a)), 2) + pow(abs(y.get(a)), 2) + pow(abs(z.get(a)), 2));
		 			    		tot.add(magnitude);
		 			    		rawData.append(magnitude); rawData.append(',');
	 				 		}
		 			    	
		 			    	// Calculate Gyro Magnitude
		 			    	for (int a = 0; a < SHOCKBOX_V2_PART; a++) {
		 			    		magnitude = (float) sqrt(pow(abs(gyrox.get(a)), 2) + pow(abs(gyroy.get(a)), 2) + pow(abs(gyroz.get(a)), 2));
		 			    		gyrotot.add(magnitude);
	 				 		}
		 			    	
		 			    	// Get the maximums of all of the values
		 					float maxX = Collections.max(x, new Comparator<Float>() {
			 			    		@Override
			 					    public int compare(Float gx1, Float gx2) {
								         return Math.abs(gx1) < Math.abs(gx2) ? -1 : 1;
			 					    }
			 					});
		 					
		 					float maxY = Collections.max(y, new Comparator<Float>() {
				 			    @Override
				 			    public int compare(Float gy1, Float gy2) {
							         return Math.abs(gy1) < Math.abs(gy2) ? -1 : 1;
				 				}
				 			});
		 					
		 					float maxZ = Collections.max(z, new Comparator<Float>() {
				 			    @Override
				 			    public int compare(Float gz1, Float gz2) {
							         return Math.abs(gz1) < Math.abs(gz2) ? -1 : 1;
				 				}
				 			}); 
		 					
		 					float g = Collections.max(tot, new Comparator<Float>() {
				 			    @Override
				 			    public int compare(Float total1, Float total2) {
							         return Math.abs(total1) < Math.abs(total2) ? -1 : 1;
				 				}
				 			}); 
				 			
		 					// Submit the event
		 					event = new Event(player.getPlayerID(), 0);
		 					event.setRawData(rawData.toString());
		 					float hic = HIC.CalculateHIC15(tot);
		 					// Direction comes from the signed per-axis peaks truncated to int, and
		 					// it selects the helmet values used just below.
		 					event.calculateDirection((int) maxX, (int) maxY, (int) maxZ);
		 					float coefficient;
		 					helmet = Helmets.getHelmet(player.getHelmetID());
		 					
		 					// The unscaled peak g is compared with the helmet's threshold for that
		 					// direction. Above it the high coefficient applies, otherwise
		 					// (including equality) the low one; magnitude and HIC are then scaled
		 					// by the same factor.
		 					if (g > helmet.getV2Threshold(event.getDirection())) {
		 						coefficient = helmet.getV2HighCoefficient(event.getDirection());
		 					} else {
		 						coefficient = helmet.getV2LowCoefficient(event.getDirection());
		 					}
		 					
		 					event.setMagnitude(g  * coefficient);
		 					event.setHIC( hic * coefficient);
		 					
		 					// Computed from the 64 gyro resultants; the stored value is the
		 					// absolute value of its int truncation.
		 					float maxGyro = Rotation.calulatePeakAverageRotationalAcceleration(gyrotot);
		 					
		 					event.setGyro(Math.abs((int) maxGyro));
		 					// Make sure the event is above the alert threshold
		 					// Otherwise assess it for the player so time lines remain clean
		 					if (notifyThreshold > event.getMagnitude()) {
				 				if (D) Log.d(CLASS_TAG, "Impact Magnitude Less Than Threshold (" + prefs.getInt(Constants.ALERT_THRESHOLD, 50) + "). Impact Ignored!" + event.getMagnitude());
				 				event.setAssessed();
				 			} else {
				 				anyAboveThreshold = true;
				 				alertEvent = event;
				 			}
		 					// Every impact is saved and the player flagged for cloud upload
		 					// whatever the threshold, whereas registerNewEvent flags only when
		 					// cloud authentication is set.
		 					event.submitData();
		 					player.setCloudUploaded(false);
		 					player.submitChanges();
				 			if (D) Log.d(CLASS_TAG, "Successfully Created New Event");
				 		} 
	 				} else {
	 					cancel();
	 					return;
	 				}
	 				
	 				// Calculations are finished. Post an alert
	 				if (event != null && anyAboveThreshold) {
	 					// Alert with the last impact of the block that crossed the threshold
	 					event = alertEvent;
	 					// With auto-send on, a countdown for the player replaces the notification.
	 					if(prefs.getBoolean("Options_AutoSendImpact", false)) {
	 	 					ImpactCountdown.startImpactCountdownForPlayer(context, player);
	 	 				} else {
	 	 					notificationAlert(player, event);
	 	 				}
	 					// Tells any listening screen which event was created so it can refresh.
	 					Intent intentNotifyScreens = new Intent(Constants.NEW_EVENT_RECIEVER);
	 					intentNotifyScreens.putExtra("EventID", event.getEventID());
	 					context.sendBroadcast(intentNotifyScreens);
	 				}
	 			} else {
		 			// ASCII form: everything but digits and commas is stripped, and exactly 25
		 			// fields counts as a complete message.
		 			dataString = new String(buffer).replaceAll("[^0-9,]","").split(",");
			 		if (dataString.length == 25) { // This entire string came through
				 		registerNewEvent(mac, new String(buffer).replaceAll("[^0-9,]","")); // regular expression to get rid of the junk in our data, letters, \r's etc
				 	} else if (bytes == 53) { // Binary impact data
				 		int battery, value;
				 		int i = 1;
				 		StringBuffer rawData = new StringBuffer();
				 		battery = buffer[0] & 0xFF;
				 		battery <<= 8;
				 		battery += buffer[1] & 0xFF;
				 		if (D) Log.d(CLASS_TAG, "Battery: " + battery);
				 		Player player = new Player(mac);
				 		if (player.hasShockboxV2()) {
	 						player.setShockboxV2(false);
	 					}
						player.setShockboxBattery(battery);
						player.submitChanges();
				 		// Values 1 to 24 come from bytes 2i and 2i+1; for example 0x01 0x2C gives
				 		// 300.
				 		while (i < 25) {
				 			value = buffer[i*2] & 0xFF;
				 			value <<= 8;
				 			value += buffer[i*2 + 1] & 0xFF;
				 			rawData.append(value + ",");
				 			if (D) Log.d(CLASS_TAG, value + "");
				 			i++;
				 		}
				 		// The 25th value is added without a trailing comma, so the string has the
				 		// same comma-separated shape as the stripped ASCII form.
				 		value = buffer[50] & 0xFF;
			 			value <<= 8;
			 			value += buffer[51] & 0xFF;
			 			rawData.append(value); // This time don't add ","
			 			if (D) Log.d(CLASS_TAG, value + "");
				 		registerNewEvent(mac, rawData.toString());
				 	} else {
		 	    		Log.e(CLASS_TAG, "Data was not the right amount of bytes: " + bytes );
				 	}
	 			}
	 		} else { // Battery Informaiton
	 			// Battery reply in the outgoing-connection mode: bytes 0 and 1 form a big-endian
	 			// 16-bit value. Such a short reply never fills the 53-byte check, so the read loop
	 			// ends on end of stream or on the 10-second timeout.
	 			if (bytes == 2 || bytes == 3) { // Only two or three bytes returned, this is a battery update
			 		int battery;
			 		battery = buffer[0] & 0xFF;
			 		battery <<= 8;
			 		battery += buffer[1] & 0xFF;
			 		if (D) Log.d(CLASS_TAG, battery + "");
			 		Player player = new Player(mac);
					player.setShockboxBattery(battery);
					player.submitChanges();
	 			} else {
	 				if (D) Log.e(CLASS_TAG, "Data was not the right amount of bytes: " + bytes );
	 				cancel();
	 				return;
	 			}
	 		}

	 		// Normal-path cleanup, in order input stream, output stream, socket, each in its own
	 		// try so one failure does not block the others.
	 		try {
		         inStream.close();
		         inStream = null;
		         if (D) Log.d(CLASS_TAG, "Closed Input Stream");
	 		} catch (Exception e) {
	 			 Log.e(CLASS_TAG, "Could not close In Stream", e);
	 		}
         
	 		try {
	 			outStream.close();
	 			outStream = null;
	 			if (D) Log.d(CLASS_TAG, "Closed Output Stream");
	 		} catch (Exception e) {
	 			Log.e(CLASS_TAG, "Could not close Out Stream", e);
	 		}
	 		
	 		try {
	 			socket.close();
	 			socket = null;
	 			if (D) Log.d(CLASS_TAG, "Closed Socket");
	 		} catch (Exception e) {
	 			Log.e(CLASS_TAG, "Could not close socket", e);
	 		}	
	 		
	 		// Drops the two 10 KB buffers and the timeout Runnable once the thread is done.
	 		tmpBuffer = null;
	 		doTimeout = null;
	 		buffer = null;
	 	}
	 	
	 	/**
	 	 * Header byte 3 is the impact count, read as a signed byte and clamped to what the buffer
	 	 * can hold: (10240 - 4) / 384 = 26. Example: 0xFF reads as -1 and gives 0; 40 gives 26.
	 	 */
	 	private int readImpactCount() {
	 		int maxImpacts = (buffer.length - SHOCKBOX_V2_HEADER_LENGTH) / SHOCKBOX_V2_IMPACT_LENGTH;
	 		return Math.max(0, Math.min(buffer[3], maxImpacts));
	 	}
	 	
	 	/**
	 	 * Write errors are only logged, so the caller cannot tell if the threshold command was
	 	 * sent; a null stream throws NullPointerException to the caller instead.
	 	 */
	 	public void write(byte[] buffer) {
	        try {
	            outStream.write(buffer);
	        } catch (IOException e) {
	            Log.e(CLASS_TAG, "Exception during write", e);
	        }
	    }
	 	
	 	/**
	 	 * Called by the timeout on the handler's thread and by run on early exits. Closing the
	 	 * input stream unblocks a pending read. The socket is closed in a separate try, so a
	 	 * failed stream close still reaches it.
	 	 */
	 	public void cancel() {
	        if (D) Log.d(CLASS_TAG, "Canceling " + getName());
	        try {
	        	if (inStream != null) {
	               inStream.close();
	                inStream = null;
	                if (D) Log.d(CLASS_TAG, "Closed Input Stream");
	            }
	        	if (outStream != null) {
		        	outStream.close();
		        	outStream = null;
		        	if (D) Log.d(CLASS_TAG, "Closed Output Stream");
		        }
	        } catch (IOException e) {
	            Log.e(CLASS_TAG, "Could not close In Stream", e);
	        }
	        try {
	        	if(socket != null) {
		        	socket.close();
		        	socket = null;
	        		if (D) Log.d(CLASS_TAG, "Closed Socket");
	        	}
	        } catch (IOException e) {
	            Log.e(CLASS_TAG, "Could not close socket", e);
	        }
	        
	    }
	}
	
	/**
	 * Single listening thread. The cancel flag is set by cancel(), and the constructor checks it
	 * after creating the server socket.
	 */
	private class AcceptThread extends Thread {
		private BluetoothServerSocket serverSocket = null;
		private BluetoothSocket socket = null;
		private boolean cancel;
		 
	    /**
	     * Tries the insecure listen method through reflection, which needs no authenticated link;
	     * if the method does not exist, it falls back to the secure listen. If listening still
	     * fails, it sets cyclingBT and disables the adapter, leaving serverSocket null.
	     * btAdapterState then turns the adapter back on and calls acceptConnections again.
	     */
	    public AcceptThread() {
	    	if (D) Log.d(CLASS_TAG, "Create Server Socket");
	    	BluetoothServerSocket tmp;
	        try {
	            Method m = mBluetoothAdapter.getClass().getMethod("listenUsingInsecureRfcommWithServiceRecord", new Class[] { String.class, UUID.class });
	            tmp = (BluetoothServerSocket) m.invoke(mBluetoothAdapter, "Shockbox", SPP_UUID);
	        } catch (NoSuchMethodException e2) {
				try {
		            tmp =  mBluetoothAdapter.listenUsingRfcommWithServiceRecord("Shockbox", SPP_UUID);
		        } catch (Exception e) {
		            Log.e(CLASS_TAG, "listen() failed", e);
		        	cyclingBT = true;
	        		mBluetoothAdapter.disable();
	        		if (D) Log.d(CLASS_TAG, "Cycling Bluetooth - Finishing Accept Thread");
		            return;
		        }
			} catch (Exception e) {
           		Log.e(CLASS_TAG, "listen() failed", e);
           		cyclingBT = true;
           		mBluetoothAdapter.disable();
           		if (D) Log.d(CLASS_TAG, "Cycling Bluetooth - Finishing Accept Thread");
           		return;
	        }
	        
	        serverSocket = tmp;
	        
	        if (serverSocket == null) {
	        	Log.e(CLASS_TAG, "Server Socket not created. Trying again.");
	        } else if (cancel) {
	        	Log.e(CLASS_TAG, "Accept Thread Canceled Quickly... Closing!");
	        	try {
					serverSocket.close();
				} catch (IOException e) {
					Log.e(CLASS_TAG, "Server Socket not closed.");
				}	  
	        	serverSocket = null;
	        }
	    }
	 
	    /**
	     * Hands each accepted socket to its own IOThread and goes straight back to accept(), so
	     * several transfers can be read at once. The loop ends only when accept throws, for
	     * example after cancel() closes the server socket, and that also stops the background
	     * service.
	     */
	    public void run() {
	        if (D) Log.d(CLASS_TAG, "BEGIN AcceptThread" + this);
	        setName("AcceptThread");
	       
	        // Listen to the server socket always
	        while (true) {
	            try {
	                // This is a blocking call and will only return on a
	                // successful connection or an exception
	            	if (D) Log.d(CLASS_TAG, "Start Listening for connections");
	            	socket = serverSocket.accept();
	            	if (D) Log.d(CLASS_TAG, "Got a connection");
	            } catch (Exception e) {
	                Log.e(CLASS_TAG, "accept() failed", e);
	            	context.stopService(new Intent(context, ShockboxBluetoothService.class));
	                return;
	            }
	            	
            	readEvent(socket);
          		socket = null;
	        }
	    }
	 
	    /**
	     * Safe to call before the constructor finishes: the flag makes the constructor close a
	     * socket it has just opened.
	     */
	    public void cancel() {
	        if (D) Log.d(CLASS_TAG, "Canceling Accept Thread");
	        try {
	        	cancel = true;
	        	if (serverSocket != null) {
	        		serverSocket.close();
		            serverSocket = null;
	        	}
	        	if (D) Log.d(CLASS_TAG, "Accept Thread Closed");
	        } catch (IOException e) {
	            Log.e(CLASS_TAG, "Could not close server socket");
	        } catch (Exception e) {
				Log.e(CLASS_TAG, "Something bad happened!", e);
			}
	    }
	}
	
	
	/**
	 * Stores an event from the older formats. If the magnitude cannot be computed, the event is
	 * dropped unless the event reports a broken sensor, in which case it is still saved. An
	 * UNKNOWN direction is only logged; the event continues.
	 */
	private void registerNewEvent(String mac, String data) {
		Log.d(CLASS_TAG, "Start Registering a New event");
		Time time = new Time();
		time.setToNow();
		Player player = new Player(mac);
 		if (player.getPlayerID() != 0) {
			Event event = new Event(player.getPlayerID(), 0);
			event.setRawData(data);
			if (event.calculateDirection(player) == Event.UNKNOWN) {
				Log.d(CLASS_TAG, "Could not create event (calcDirection Failed)!");
			}
			if (!event.calculateMagnitudeGs(player)) {
				Log.d(CLASS_TAG, "Could not create event (calcMagnitude Failed)!");
				if (!event.isBrokenSensor()) {
					return;
				}	
			}
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			// Magnitude below the threshold: saved as assessed with no alert; equal or above:
			// saved, alerted and broadcast, as in the V2 path.
			if (prefs.getInt(Constants.ALERT_THRESHOLD, 50) > event.getMagnitude()) {
				Log.d(CLASS_TAG, "Impact Magnitude Less Than Threshold (" + prefs.getInt(Constants.ALERT_THRESHOLD, 50) + "). Impact Ignored!" + event.getMagnitude());
				event.setAssessed();
				event.submitData();
			} else {
				event.submitData();
				Log.d(CLASS_TAG, "Successfully Created New Event");
				if(prefs.getBoolean("Options_AutoSendImpact", false)) {
					ImpactCountdown.startImpactCountdownForPlayer(context, player);
				} else {
					notificationAlert(player, event);
				}
				Intent intentNotifyScreens = new Intent(Constants.NEW_EVENT_RECIEVER);
				intentNotifyScreens.putExtra("EventID", event.getEventID());
				context.sendBroadcast(intentNotifyScreens);
			}
			
			// Mark the player for re-upload to the cloud
			if (prefs.getBoolean(Constants.CLOUD_AUTHENTICATED, false)) {
				player.setCloudUploaded(false);
				player.submitChanges();
			}
	 	} else {
	 		if (D) Log.d(CLASS_TAG, "Player for new event not found");
	 	}
	}
	
	
	@SuppressWarnings("deprecation")
	private void notificationAlert(Player player, Event event) {
		// Build notification
		int notificationId = player.getPlayerID();
		
		Intent resultIntent = new Intent(context, EventActivity.class);
		resultIntent.putExtra("Event", event);
		resultIntent.putExtra("Player", player);
		
		NotificationCompat2.Builder mBuilder =
		        new NotificationCompat2.Builder(context)
		        .setSmallIcon(R.drawable.ic_alert)
		        .setTicker(context.getString(R.string.ImpactAlertNotification))
		        .setContentTitle(player.getFirstName() + " " + player.getLastName())
		        .setContentText(context.getString(R.string.ImpactAlertNotification) + " (Click to view)")
		        .setDefaults(Notification.DEFAULT_ALL)
		        .setContentIntent(PendingIntent.getActivity(context, player.getPlayerID(), resultIntent, PendingIntent.FLAG_CANCEL_CURRENT));
		
		// Build Intents. Request codes follow the player, so another player's alert leaves these
		// working; Discard's is negated to differ from the content intent to the same screen.
		Intent discardIntent = new Intent(context, EventActivity.class);
		discardIntent.putExtra("Event", event);
		discardIntent.putExtra("Player", player);
		discardIntent.putExtra(Constants.DISCARD_IMPACT, true);
		mBuilder.addAction(android.R.drawable.ic_menu_close_clear_cancel, context.getString(R.string.Discard), PendingIntent.getActivity(context, -player.getPlayerID(), discardIntent, PendingIntent.FLAG_CANCEL_CURRENT));
		
		
		Intent viewPlayerIntent = new Intent(context, ViewPlayerActivity.class);		
		viewPlayerIntent.putExtra("Player", player);

		// Shares the content intent's request code, but it targets a different activity, so the
		// two PendingIntents stay distinct.
		mBuilder.addAction(android.R.drawable.ic_menu_info_details, "View Player", PendingIntent.getActivity(context, player.getPlayerID(), viewPlayerIntent, PendingIntent.FLAG_CANCEL_CURRENT));
		
		// Gets an instance of the NotificationManager service
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Builds the notification and issues it.
		mNotificationManager.notify(notificationId, mBuilder.build());
	}
}
