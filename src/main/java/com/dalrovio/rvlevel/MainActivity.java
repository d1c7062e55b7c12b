package com.dalrovio.rvlevel;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationListener;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class MainActivity extends AppCompatActivity implements SensorEventListener, AdapterView.OnItemSelectedListener {
    TextToSpeech tts;
    private SensorManager mSensorManager;
    private Sensor mAccelerometer;
    private Sensor mMagnetometer;
    AudioTrack track;
    AudioTrack track1;
    TextView lblX;
    TextView lblY;
    ProgressBar spinner;
    Handler handler = new Handler();
    Bitmap topbitmap;
    private float[] mLastAccelerometer = new float[3];
    private float[] mLastMagnetometer = new float[3];
    private boolean mLastAccelerometerSet = false;
    private boolean mLastMagnetometerSet = false;
    private float[] mR = new float[9];
    private float[] mOrientation = new float[3];
    private float mCurrentDegree = 0;

    float lastAccelX;
    float lastAccelY;
    float lastAccelZ;
    int lastOrientation;
    float lastX;
    LocationListener locationListener;

    public Activity mainact;


    boolean isNewDevice=true;


    BluetoothGatt bluetoothGatt;


    double tau = 0;
    double a = 0;
    Date lastwXUpdate=new Date();


    public class TrailerObj implements Serializable {
        public TrailerObj(String address, String description) {
            this.address = address;
            this.description = description;
        }

        public String address ="";
        public String description ="";
    }

    List<TrailerObj> unitList = new ArrayList<>();
    List<TrailerObj> jackList = new ArrayList<>();
    String editingAddress = "";
    Integer editingMem = 2;

    private void saveRecent()
    {
        SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("LastAddr1", curAddress1);
        editor.commit();
    }

    private void saveType()
    {
        SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("Type_" + curAddress1, curType);
        editor.commit();
    }

    private void saveSettings()
    {
        SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        Log.v("saveSettings","for "+curAddress1);
        editor.putFloat("xOffset_" + curAddress1, (float) xOffset);
        editor.putFloat("yOffset_" + curAddress1, (float) yOffset);
        editor.putFloat("xLength_" + curAddress1, (float) xLength);
        editor.putFloat("yLength_" + curAddress1, (float) yLength);
        editor.putFloat("unitDistToHitch_" + curAddress1, (float) unitDistanceToHitch);
        editor.putString("Description_" + curAddress1, curDescription);
        editor.putInt("Background_" + curAddress1, curBackground);
        editor.putInt("Type_" + curAddress1, curType);
        editor.putInt("Orientation_" + curAddress1, curOrientation);
        editor.putInt("FrontOrBackView_" + curAddress1, frontOrBackView);
        editor.putString("FRJack_" + curAddress1, curFRJack);
        editor.putString("FLJack_" + curAddress1, curFLJack);
        editor.putString("RRJack_" + curAddress1, curRRJack);
        editor.putString("RLJack_" + curAddress1, curRLJack);
        editor.putString("UnitOfMeasure_" + curAddress1, curUnitOfMeasure);
        editor.putString("UnitResolution_" + curAddress1, curResolution);
        editor.putString("RVType_" + curAddress1, curRVType);
        editor.putString("curFrontImage" + curAddress1, curFrontImage);
        editor.putString("curRearImage" + curAddress1, curRearImage);
        editor.putString("curRightSideImage" + curAddress1, curRightSideImage);
        editor.putString("curLeftSideImage" + curAddress1, curLeftSideImage);
        editor.putString("curTopImage" + curAddress1, curTopImage);
        editor.putBoolean("isNew_" + curAddress1, isNewDevice);
        editor.putBoolean("ShowCompass_" + curAddress1, ((Switch) findViewById(R.id.swShowCompass)).isChecked());
        editor.putBoolean("ShowAudio_" + curAddress1, ((Switch) findViewById(R.id.swShowAudio)).isChecked());
        editor.putBoolean("ShowSensitivitySlider", showSensitivitySlider);
        editor.commit();

    }

    private void saveHitch()
    {
        SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("hitchstep_" + curAddress1, hitchStep);
        editor.putFloat("hookangle_" + curAddress1, (float) hookAngle);
        editor.putFloat("unhookangle_" + curAddress1, (float) unhookAngle);
        editor.commit();
    }




    int holo_rotation=0;
    double xOffset = 0;
    double yOffset = 0;
    boolean showSensitivitySlider=false;
    boolean showMemoryBar=true;
    double xLength = 6;
    double yLength = 11;


    boolean hasMagnetometer=true;
    double tolerance = .1;
    int sensitivity = 0;
    double anglexMin = -1 * tolerance;
    double anglexMax = tolerance;
    double angleyMin = -1 * tolerance;
    double angleyMax = tolerance;
    double anglexAdj = 0;
    double angleyAdj = 0;

    volatile double xInches = 0;
    volatile double yInches = 0;
    double TxInches;
    double TyInches;
    double TxCm;
    double TyCm;


    volatile double lastgX=0;
    volatile double lastgY=0;
    volatile double lastgZ=0;
    volatile double lastTemperature=0;

    volatile double lastAngleX = 0;
    volatile double lastAngleY = 0;
    volatile double lastAngleZ = 0;

    volatile double lastwX = 0;
    volatile double lastwY = 0;
    volatile double lastwZ = 0;

    volatile double targetAngleY=0;

    static volatile boolean isPaused=false;

    boolean isShowingSettings = false;
    boolean isShowingMemButtons =false;
    boolean isShowingInfo =false;
    volatile String curAddress1="";
    volatile int curType = 0;
    volatile String curDescription = "";
    volatile String initAddress = "";
    volatile String curFRJack = "";
    volatile String curFLJack = "";
    volatile String curRRJack = "";
    volatile String curRLJack = "";
    volatile String curUnitOfMeasure = "Feet";
    volatile String curResolution = ".01";
    volatile String curRVType = "Trailer";
    volatile int lastUnitOfMeasure=0;
    volatile String curFrontImage = "";
    volatile String curRearImage = "";
    volatile String curRightSideImage = "";
    volatile String curTopImage = "";
    volatile String curLeftSideImage = "";

    volatile String selFrontImage = "";
    volatile String selRearImage = "";
    volatile String selRightSideImage = "";
    volatile String selLeftSideImage = "";
    volatile String selTopImage = "";


    volatile int curBackground = 0;


    volatile boolean autoFRJack = false;

    int devcount=0;


    String curAddress2="";


    private ScanCallback mScanCallback;
    private ScanCallback mScanDoneCallback;
    Thread workerThread1;
    int readBufferPosition;
    volatile boolean stopWorker1;
    volatile BluetoothDevice foundDevice;
    byte[] readBuffer;
    Thread workerThread2;
    volatile boolean stopWorker2;
    volatile InputStream mmInputStream;
    volatile boolean doDiscover=false;
    volatile boolean doOpen=false;

    float phoneAlpha=(float)0.92;
    float unitAlpha=(float)0.94;
    float ble1Alpha=(float)0.94;
    float unitSwayAlpha=(float).99;
    float unitAccelAlpha=(float).99;

    float swayDist=75;
    float unitDistanceToHitch=10;

    volatile BluetoothSocket mmSocket1;

    volatile BluetoothDevice mmDevice1;

    volatile BluetoothAdapter mBluetoothAdapter;



    volatile ConnectJackTask FRJackTask=new ConnectJackTask();
    volatile ConnectJackTask FLJackTask=new ConnectJackTask();
    volatile ConnectJackTask RRJackTask=new ConnectJackTask();
    volatile ConnectJackTask RLJackTask=new ConnectJackTask();

    boolean isRegisteredUser =false;

    boolean showcompass =false;
    boolean didcompasswarning =false;

    boolean showaudio =false;
    boolean showghost =false;

    private Configuration newConfig;
    int curOrientation=0;
    int selOrientation=0;

    TextView lblStatus;

    int counter = 0;
    volatile boolean isDiscovering=false;

    ProgressDialog progress;


    volatile boolean isConnecting=false;
    volatile boolean isJackConnecting=false;

    boolean isPhoneLevelData=false;
    boolean isLocalMode=false;
    boolean isBLE=false;
    int curMemButton = 3;
    boolean hasRVLevel =false;

    boolean useFrontAudio =false;
    int lastFrontMessage =0;
    double lastFrontAudioPos=0;

    boolean useSideAudio =false;
    int lastSideMessage =0;
    double lastSideAudioPos=0;

    int curFrontSound=0;
    int curSideSound=0;


    volatile int frontOrBackView=1;
    int frontOrBackArrows=1;
    int hitchStep=0;
    double hookAngle=0;
    double unhookAngle=0;

    public static String ACCELEROMETERSERVICE_SERVICE_UUID = "E95D0753-251D-470A-A062-FA1922DFA9A8";
    public static String ACCELEROMETERDATA_CHARACTERISTIC_UUID = "E95Dca4b-251D-470A-A062-FA1922DFA9A8";
    public static String ACCELEROMETERPERIOD_CHARACTERISTIC_UUID = "E95DFB24-251D-470A-A062-FA1922DFA9A8";
    public static String UARTSERVICE_SERVICE_UUID = "713D0000-503E-4C75-BA94-3148F18D941E";
    public static String UART_RX_CHARACTERISTIC_UUID = "713D0002-503E-4C75-BA94-3148F18D941E";
    public static String UART_TX_CHARACTERISTIC_UUID = "713D0003-503E-4C75-BA94-3148F18D941E";


    Timer bletimer;
    TimerTask bletimerTask;

    Timer soundtimer;
    TimerTask soundtimerTask;

    Timer jtimer;
    TimerTask jtimerTask;

    Timer btimer;
    TimerTask btimerTask;

    Timer timer;
    Timer timer2;
    TimerTask timerTask;
    TimerTask timerTask2;

    KalmanFilter bleX;


    static boolean isFirstRun=true;
    static boolean isFirstRun_counter=true;
    static int RunCounter=0;

    private static final ScheduledExecutorService worker =
            Executors.newSingleThreadScheduledExecutor();

    static boolean isupdatingmh=false;

    private boolean wearAvailable=false;


    static android.graphics.Matrix matrix2 = new android.graphics.Matrix();

    static boolean isupdating=false;

    Date lastPacket = new Date();
    Date lastAudioPrompt = new Date();

    AnimationDrawable arrowAnimLeft;
    AnimationDrawable arrowAnimRight;
    AnimationDrawable arrowAnimFront;
    AnimationDrawable animMHLeft;
    AnimationDrawable animMHRight;
    AnimationDrawable animMHFront;
    AnimationDrawable animMHBack;


    public MainActivity()
    {
        if (Build.VERSION.SDK_INT >= 21) {
            mScanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);
                    BluetoothDevice device = null;
                    if (Build.VERSION.SDK_INT >= 21) {
                        device = result.getDevice();
                    }
                    String n = "noname";
                    try {
                        n = device.getName();
                    } catch (Exception e) {}
                    Log.v("discovery", "\"" + n + "\"\n" + device.getAddress() + " type:" + Integer.toString(device.getType()));
                    if (isDiscovering) {
                        if (n != null && n.equals("RV LEVEL")) {
                            if (Build.VERSION.SDK_INT >= 21) {
                                Log.v("Found", device.getAddress() + " RSSI=" + result.getRssi());
                            } else {
                                Log.v("Found", device.getAddress());
                            }
                            if (getUnitDescription(device.getAddress()).isEmpty()) {
                                Log.v("Found", "New Unit");
                                isDiscovering = false;
                                if (Build.VERSION.SDK_INT >= 21) {
                                    if (leScanner != null) {
                                        leScanner.stopScan(new ScanCallback() {
                                            @Override
                                            public void onScanResult(int callbackType, ScanResult result) {
                                                Log.v("ScanDoneCallback", "Scan Complete");
                                                super.onScanResult(callbackType, result);
                                            }
                                        });
                                    }
                                } else {
                                    mBluetoothAdapter.cancelDiscovery();
                                }
                                foundDevice = device;
                                devcount++;
                                SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);
                                SharedPreferences.Editor editor = sharedPref.edit();
                                editor.putString("Description_" + device.getAddress(), device.getAddress().substring(12) + " NEW Unit");
                                editor.commit();
                                curAddress1 = device.getAddress();
                                curType = 2;
                                saveRecent();
                                saveType();
                                stopProgress("Search Complete");
                                if (devcount == 0) {
                                    Toast.makeText(MainActivity.this, "Search Complete. No NEW units were found.", Toast.LENGTH_LONG).show();
                                    Spinner spinner = (Spinner) findViewById(R.id.unit_spinner);
                                    spinner.setSelection(0);
                                } else {
                                    Toast.makeText(MainActivity.this, "Found New Unit! Connecting...", Toast.LENGTH_LONG).show();
                                    loadSettings();
                                    refreshUnitSpinner();
                                    doSettings();
                                }
                            }
                        } else {
                            Log.v("Found", device.getAddress());
                        }
                    }
                }
            };
        }
        if (Build.VERSION.SDK_INT >= 21) {
            mScanDoneCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);
                    Log.v("ScanDoneCallback", "Scan Complete");
                }
            };
        }
    }


    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            short  rssi = 0;
            Log.v("BTDiscoveryAction",action);
            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(
                        BluetoothDevice.EXTRA_DEVICE);


                Log.v("discovery",device.getName()+"\n"+device.getAddress()+" type:"+Integer.toString(device.getType())+" rssi:"+rssi);

                String n=device.getName();
                if (n != null && n.equals("RV LEVEL"))
                {
                    String d=getUnitDescription(device.getAddress());
                    if (d.isEmpty())
                    {
                            foundDevice = device;
                            mBluetoothAdapter.cancelDiscovery();
                            devcount++;
                            SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPref.edit();
                            editor.putString("Description_" + device.getAddress(), device.getAddress().substring(12) + " NEW Unit");
                            editor.commit();
                            curAddress1 = device.getAddress();
                            curType = 2;
                            saveRecent();
                            saveType();
                    }
                    else
                    {
                        Log.v("discovery", n + " is already in the list");
                    }
                }
                else if (n != null && n.equals("HC-06"))
                {
                    String d=getUnitDescription(device.getAddress());
                    if (d.isEmpty())
                    {
                        foundDevice = device;
                        mBluetoothAdapter.cancelDiscovery();
                        devcount++;
                        SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putString("Description_" + device.getAddress(), device.getAddress().substring(12) + " New Unit");
                        editor.commit();
                        curAddress1 = device.getAddress();
                        curType = 1;
                        saveRecent();
                        saveType();
                    }
                    else
                    {
                        Log.v("discovery", n + " is already in the list");
                    }
                }

            }


            // Answer the pairing request with the unit's fixed PIN
            else if (intent.getAction().equals("android.bluetooth.device.action.PAIRING_REQUEST")) {
                final BluetoothDevice mDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Method m = null;
                byte[] pin = null;
                try {
                    if (mDevice.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
                        pin = (byte[]) BluetoothDevice.class.getMethod("convertPinToBytes", String.class).invoke(BluetoothDevice.class, "0000");
                    } else {
                        pin = (byte[]) BluetoothDevice.class.getMethod("convertPinToBytes", String.class).invoke(BluetoothDevice.class, "1234");
                    }
                    m = mDevice.getClass().getMethod("setPin", byte[].class);
                    m.invoke(mDevice, pin);
                    m = mDevice.getClass().getMethod("setPairingConfirmation", boolean.class);
                    m.invoke(mDevice, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            else if (intent.getAction().equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
                if (isDiscovering) {
                    isDiscovering = false;
                    stopProgress("Search Complete");
                    if (devcount == 0) {
                        Toast.makeText(MainActivity.this, "Search Complete. No NEW units were found.", Toast.LENGTH_LONG).show();
                        Spinner spinner = (Spinner) findViewById(R.id.unit_spinner);
                        spinner.setSelection(0);
                    } else {
                        Toast.makeText(MainActivity.this, "Found New Unit! Pairing...", Toast.LENGTH_LONG).show();
                        loadSettings();
                        refreshUnitSpinner();
                        doSettings();
                    }
                }
            }

        }
    };


    public volatile BluetoothLeScanner leScanner;



    private final BluetoothGattCallback btleGattCallback = new BluetoothGattCallback() {

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            isPhoneLevelData = false;
            isBLE =true;


            long intervalInMS = new Date().getTime()-lastPacket.getTime();
            lastPacket = new Date();

            final byte[] b = characteristic.getValue();
            if (b == null) {
                return;
            }
            String s = null;
            try {
                s = new String(b, "UTF-8");
            } catch (UnsupportedEncodingException e) { e.printStackTrace(); }
            if (s == null) {
                return;
            }

            // Packet is comma-separated angles in radians; converted to degrees here
            String[] sep = s.split(",");
            if (sep.length < 2) {
                return;
            }

            float accelX;
            float accelY;
            try {
                accelX = -(float)(Float.valueOf(sep[0].trim())*180.0 / 3.141592653589793);
                accelY = -(float)(Float.valueOf(sep[1].trim())*180.0 / 3.141592653589793);
            } catch (NumberFormatException e) {
                Log.v("onCharacteristicChanged", "Malformed packet");
                return;
            }
            if (Float.isNaN(accelX) || Float.isInfinite(accelX) || Float.isNaN(accelY) || Float.isInfinite(accelY)) {
                return;
            }


            lastwX = (float)lastAngleX - accelX;
            lastwX = lastwX*(float)((new Date().getTime()-lastwXUpdate.getTime()) / 1000.0);
            lastwXUpdate = new Date();
            // Low-pass filter the angles
            lastAngleX = ble1Alpha*lastAngleX + ((1-ble1Alpha)*accelX);
            lastAngleY = ble1Alpha*lastAngleY + ((1-ble1Alpha)*accelY);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.v("onCharacteristicRead", "Got Data");
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.v("GattCallback", "Connection State: "+Integer.toString(newState)+"  Status: "+Integer.toString(status));

            if (status == BluetoothGatt.GATT_SUCCESS && newState != BluetoothProfile.STATE_DISCONNECTED)
            {
                gatt.discoverServices();
            }
            else
            {
                closeBT();
            }

        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.v("GettCallback", "Service Discovered");

            try {
                setCharacteristicNotification(mmDevice1,
                        UUID.fromString(UARTSERVICE_SERVICE_UUID),
                        UUID.fromString(UART_RX_CHARACTERISTIC_UUID),
                        true);
            }
            catch (Exception e10)
            {
                e10.printStackTrace();
            }


            lastPacket.setTime(new Date().getTime());

            isConnecting=false;
            stopProgress("Connected");
        }

    };



}
