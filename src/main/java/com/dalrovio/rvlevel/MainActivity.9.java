package com.dalrovio.rvlevel;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.hardware.SensorEventListener;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.AdapterView;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

public class MainActivity extends AppCompatActivity implements SensorEventListener, AdapterView.OnItemSelectedListener {

	BluetoothGatt bluetoothGatt;

	volatile BluetoothAdapter mBluetoothAdapter;
	public volatile BluetoothLeScanner leScanner;

	volatile BluetoothDevice mmDevice1;
	volatile BluetoothSocket mmSocket1;

	volatile InputStream mmInputStream;
	volatile boolean stopWorker1;

	volatile String curAddress1 = "";

	volatile ConnectJackTask FRJackTask = new ConnectJackTask();
	volatile ConnectJackTask FLJackTask = new ConnectJackTask();
	volatile ConnectJackTask RRJackTask = new ConnectJackTask();
	volatile ConnectJackTask RLJackTask = new ConnectJackTask();

	volatile boolean isConnecting = false;
	volatile boolean isJackConnecting = false;

	int lastFrontMessage = 0;
	int lastSideMessage = 0;

	Date lastPacket = new Date();


private class ConnectBluetoothTask extends AsyncTask<Boolean, Integer, Void> {
	protected Void doInBackground( Boolean... params) {
		isConnecting = true;

		mmDevice1 = null;

		Log.v("openBT","Start");
		try {
			// BT turned off? eh
			if (mBluetoothAdapter == null) {
				stopProgress("No bluetooth adapter available");
				return null;
			}


			// see if last session did not get closed....
			try {
				if (mmInputStream != null) {
					Log.v("openBT", "Close old InputStream");
					mmInputStream.close();
					mmInputStream = null;
				}
				if (mmSocket1 != null) {
					Log.v("openBT", "Close old Socket");
					mmSocket1.close();
					mmSocket1 = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					// if we had a scan running turn it off
					if (leScanner != null) {
						ScanCallback scanDoneCallback = new ScanCallback() {
							public void onScanResult(int callbackType, ScanResult result) {
								Log.v("ScanDoneCallback", "Scan Complete");
								super.onScanResult(callbackType, result);
							}
						};
						leScanner.stopScan(scanDoneCallback);
					}
				}

				// Discovery is resource intensive.  Make sure it isn't going on
				// when you attempt to connect and pass your message.
				mBluetoothAdapter.cancelDiscovery();


				mmDevice1 = mBluetoothAdapter.getRemoteDevice(curAddress1);
				if (mmDevice1 == null) {
					stopProgress("RV LEVEL Not Found.");
					return null;
				}

				startProgress("Trying " + getUnitDescription(curAddress1));

				// Standard SerialPortService ID
				UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
				mmSocket1 = mmDevice1.createInsecureRfcommSocketToServiceRecord(uuid);
				try {

					Log.v("openBT", "Connecting...");
					Thread.sleep(1000);
					mmSocket1.connect();

				} catch (Exception e) {
					Log.v("openBT", "connect(): " + e.getMessage());
					e.printStackTrace();
					return null;
				}


				lastFrontMessage = 0;
				lastSideMessage = 0;

				lastPacket.setTime(new Date().getTime()+5000);


				Log.v("openBT", "Get Input Stream...");
				mmInputStream = mmSocket1.getInputStream();


				lastPacket = new Date();

				stopProgress("Connected to " + getUnitDescription(curAddress1));

				Log.v("openBT", "Begin Listen for Data");

				isConnecting = false;

				// Listen for data, blocks until the listening ends.
				beginListenForData();

				Log.v("openBT", "Done Listening for Data");


			} catch (Exception e) {
				Log.v("openBT", "ERROR: " + e.getMessage());
				e.printStackTrace();

			}
		}finally{
			Log.v("openBT", "Finally");
			isConnecting = false;
			closeBT();
		}



		return null;
	}
}
private class ConnectJackTask extends AsyncTask<Boolean, Integer, Void> {
	private BluetoothAdapter jBluetoothAdapter;
	private BluetoothSocket jSocket;
	private BluetoothDevice jDevice;
	private InputStream jInputStream;
	private OutputStream jOutputStream;

	volatile boolean stopWork = false;

	volatile int jackdir = 0; // -1 down, 1 up, 0 idle

	String jackAddress; // MAC address of the jack;
	int jacknum;

	public ConnectJackTask() {
		// Initialise and get the BlueTooth Capability of the device
		jBluetoothAdapter =  BluetoothAdapter.getDefaultAdapter();
	}

	protected Void doInBackground( Boolean... params) {
		try {

			Log.v("ConnectJack","Starting Task " + jackAddress);
			isJackConnecting = true;

			try {

				dostatus("Trying " + getJackDescription(jackAddress));

				jDevice = jBluetoothAdapter.getRemoteDevice(jackAddress);
				if (jDevice != null) {
					UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
					jSocket = jDevice.createInsecureRfcommSocketToServiceRecord(uuid);
					jSocket.connect();

					stopProgress("Connected to " + getJackDescription(jackAddress));

					jOutputStream = jSocket.getOutputStream();

					Log.v("ConnectJack","Looping");

					// keep sending the current direction until stopped or the link fails
					while ((!Thread.currentThread().isInterrupted()) && !stopWorker1 && !stopWork) {

						try {

							switch(jackdir){
								case -1:
									jOutputStream.write('A');
									jOutputStream.write('C');
									jOutputStream.write((byte) 0x0A);
									Thread.sleep(200);
									break;
								case 1:
									jOutputStream.write('A');
									jOutputStream.write('B');
									jOutputStream.write((byte) 0x0A);
									Thread.sleep(200);
									break;
								default:
									Thread.sleep(100);
									break;
							}

						} catch (Exception e) {
							Log.v("ConnectJack","Looop: "+ e.getMessage());
							stopWork = true;
						}
					}
				}else{
					dostatus("Jack Not Found.");

				}
			}catch (Exception e) {
				Log.v("ConnectJack","Jack Connect Error1: "+ e.getMessage());
			}

		}finally {
			if (jSocket != null) {
				try {
					jSocket.close();
				} catch (Exception e) {
				}
			}
			switch (jacknum) {
				case 0:
					FRJackTask = null;
					break;
				case 1:
					FLJackTask = null;
					break;
				case 2:
					RRJackTask = null;
					break;
				case 3:
					RLJackTask = null;
					break;

			}
			dostatus("Jack Disconnected");
			isJackConnecting = false;
		}
		return null;
	}
}

private class ConnectBleTask extends AsyncTask<Boolean, Integer, Void> {
	protected Void doInBackground( Boolean... params) {
		isConnecting = true;

		mmDevice1 = null;

		Log.v("ConnectBle","Run");
		try {
			// BT turned off? eh
			if (mBluetoothAdapter == null) {
				stopProgress("No bluetooth adapter available");
				return null;
			}


			// see if last session did not get closed....
			try {
				if (mmInputStream != null) {
					Log.v("ConnectBle", "Close old InputStream");
					mmInputStream.close();
					mmInputStream = null;
				}
				if (mmSocket1 != null) {
					Log.v("ConnectBle", "Close old Socket");
					mmSocket1.close();
					mmSocket1 = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					// if we had a scan running turn it off
					if (leScanner != null) {
						ScanCallback scanDoneCallback = new ScanCallback() {
							public void onScanResult(int callbackType, ScanResult result) {
								Log.v("ScanDoneCallback", "Scan Complete");
								super.onScanResult(callbackType, result);
							}
						};
						leScanner.stopScan(scanDoneCallback);
					}
				}

				// Discovery is resource intensive.  Make sure it isn't going on
				// when you attempt to connect.
				mBluetoothAdapter.cancelDiscovery();


				mmDevice1 = mBluetoothAdapter.getRemoteDevice(curAddress1);
				if (mmDevice1 == null) {
					stopProgress("RV LEVEL Not Found.");
					return null;
				}

				lastPacket = new Date();

				startProgress("Trying " + getUnitDescription(curAddress1));

				bluetoothGatt = mmDevice1.connectGatt(getApplicationContext(), false, btleGattCallback);

				mBluetoothAdapter.getState();

				lastFrontMessage = 0;
				lastSideMessage = 0;

			} catch (Exception e) {
				Log.v("ConnectBle", "ERROR: " + e.getMessage());
			}
		}finally{
			Log.v("ConnectBle", "Finally");
		}



		return null;
	}
}

		public class TrailerObj implements Serializable{
	public String address;
	public String description;

	public TrailerObj(String address, String description){
		this.address = address;
		this.description = description;

	}
}

}
