package com.dalrovio.rvlevel;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationListener;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * The activity is both the sensor listener for the accelerometer and magnetometer and the item
 * listener for every spinner it wires up, so onSensorChanged and onItemSelected tell their sources
 * apart by comparing the sensor or view object.
 */
@SuppressWarnings("deprecation")
public class MainActivity extends AppCompatActivity implements SensorEventListener, AdapterView.OnItemSelectedListener {
    /**
     * Speech engine used by doAudioPrompts; created in init, with English set only once its init
     * callback reports no error, and shut down in onDestroy.
     */
    TextToSpeech tts;
    private SensorManager mSensorManager;
    private Sensor mAccelerometer;
    private Sensor mMagnetometer;
    /**
     * Tone players reused by generateTone (track) and generateTone1 (track1); a call with
     * stopPrevious stops and releases the old player before replacing it.
     */
    AudioTrack track;
    AudioTrack track1;
    TextView lblX;
    TextView lblY;
    ProgressBar spinner;
    /**
     * Created without a Looper argument, so it binds to the constructing thread, the main thread
     * for an activity; the timer threads post UpdateScreen and doAudioPrompts through it so they
     * run on the UI thread.
     */
    Handler handler = new Handler();
    /**
     * Unwarped source image of the motorhome top view; updateMotorhome builds a warped copy from
     * it every frame, so it is replaced only by initOrientation and doLoadImages.
     */
    Bitmap topbitmap;
    /**
     * Latest raw accelerometer and magnetometer vectors; the compass heading is computed only
     * after each has been set at least once.
     */
    private float[] mLastAccelerometer = new float[3];
    private float[] mLastMagnetometer = new float[3];
    private boolean mLastAccelerometerSet = false;
    private boolean mLastMagnetometerSet = false;
    /**
     * Scratch rotation matrix and orientation array filled by SensorManager for the compass;
     * mCurrentDegree holds the negated, orientation-adjusted heading applied to the compass image.
     */
    private float[] mR = new float[9];
    private float[] mOrientation = new float[3];
    private float mCurrentDegree = 0;

    float lastAccelX;
    float lastAccelY;
    float lastAccelZ;
    /**
     * Orientation seen at the last configuration change; it starts at 0 (undefined), so the first
     * reported portrait or landscape change re-inflates the layout.
     */
    int lastOrientation;
    /**
     * Previous smoothed roll reading of the classic unit, fed back into the 0x53 angle filter in
     * beginListenForData.
     */
    float lastX;
    LocationListener locationListener;

    /**
     * Set to this in init; alert dialogs are built on it, so myError, myInfo and the delete dialog
     * need init to have run.
     */
    public Activity mainact;


    /**
     * Per-unit flag stored as isNew_<address>; loading defaults it to true and saving the settings
     * dialog clears it.
     */
    boolean isNewDevice=true;


    /**
     * GATT client of the BLE unit, set by ConnectBleTask and used for every characteristic read,
     * write and notification setup; closeBT closes it but leaves the reference in place.
     */
    BluetoothGatt bluetoothGatt;


    double tau = 0; // zero means immediate results no accumulation
    /**
     * Blend weight computed by Complementary as tau/(tau+dt); with tau 0 it becomes 0 and the
     * filter returns the new angle unchanged.
     */
    double a = 0;
    /**
     * Time of the last BLE rate update, used to turn the change in roll between packets into
     * degrees per second.
     */
    Date lastwXUpdate=new Date();


    /**
     * Address and label pair behind the unit and jack spinners; list position equals spinner
     * position, so onItemSelected indexes these lists directly. Address "x" marks the title entry
     * and "y" the search entry, neither a real unit.
     */
    public class TrailerObj implements Serializable {
        public TrailerObj(String address, String description) {
            this.address = address;
            this.description = description;
        }

        public String address ="";
        public String description ="";
    }

    /**
     * Both lists are rebuilt by fillUnitSpinner: unitList holds the title, Local Device, each
     * stored unit and then Find NEW; jackList starts with No Front Jack followed by stored jacks.
     */
    List<TrailerObj> unitList = new ArrayList<>();
    List<TrailerObj> jackList = new ArrayList<>();
    /**
     * Address and memory slot being edited; doSettings and doMemSettings set them so Save and the
     * calibration buttons act on what was current when the dialog opened.
     */
    String editingAddress = "";
    Integer editingMem = 2;

    /**
     * Stores curAddress1 as the unit that loadSettings restores next time; an empty value selects
     * local mode.
     */
    private void saveRecent()
    {
        SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("LastAddr1", curAddress1);
        editor.commit();
    }

    /**
     * Stores the link type of the current unit: 1 makes openBT open a classic serial socket and 2
     * a BLE GATT link, while 0, the loading default, opens neither.
     */
    private void saveType()
    {
        SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("Type_" + curAddress1, curType);
        editor.commit();
    }

    /**
     * Writes every per-unit setting under keys ending in curAddress1, so changing curAddress1
     * before the call saves to a different unit. The compass and audio flags are read from their
     * switches rather than the fields, and ShowSensitivitySlider is stored without an address,
     * shared by all units.
     */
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

    /**
     * Persists the hitch wizard step and the stored hook and unhook angles for the current unit;
     * loadHitch reads them back with 0 as default.
     */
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
    // Calibration Offsets
    double xOffset = 0;
    /**
     * Degrees added to the raw angles in UpdateScreen; CalibrateMem picks them so the reading at
     * calibration time displays as 0, and each memory slot keeps its own pair.
     */
    double yOffset = 0;
    boolean showSensitivitySlider=false;
    boolean showMemoryBar=true;
    /**
     * Vehicle width (xLength) and length (yLength) in the chosen unit, used as the lever arm when
     * an angle becomes a height difference; the defaults are 6 and 11.
     */
    double xLength = 6;
    double yLength = 11;


    /**
     * Refreshed from the compass feature flag in onResume; when false, loadSettings unchecks and
     * disables the compass switch.
     */
    boolean hasMagnetometer=true;
    /**
     * Half-width in degrees of the level band; calcTolerance copies it into the four min/max
     * limits, so 0.1 gives a band of -0.1 to 0.1 around the target.
     */
    double tolerance = .1;
    /**
     * Multiplies the displayed tilt by sensitivity+1 so small angles are visible; Drive sets 0 and
     * Park sets 30.
     */
    int sensitivity = 0;  // initialize to "Drive Mode"
    // Limits for "level"
    double anglexMin = -1 * tolerance;
    double anglexMax = tolerance;
    double angleyMin = -1 * tolerance;
    double angleyMax = tolerance;
    /**
     * Latest roll and pitch in degrees after offset, sign and wrap, written by UpdateScreen and
     * read by the speech prompts and the tone loop.
     */
    double anglexAdj = 0;
    double angleyAdj = 0;

    volatile double xInches = 0;
    volatile double yInches = 0;
    /**
     * Display values: the T-prefixed angle and height fields are rounded to curResolution, shown
     * on the labels and spoken by doAudioPrompts; the pitch ones measure against targetAngleY
     * rather than zero.
     */
    double TxInches;
    double TyInches;
    double TxCm;
    double TyCm;


    /**
     * Smoothed acceleration in g from 0x51 packets of the classic unit, the raw 16-bit value
     * scaled by 16/32768.
     */
    volatile double lastgX=0;
    volatile double lastgY=0;
    volatile double lastgZ=0;
    /**
     * Degrees Celsius from the two temperature bytes that end each classic packet.
     */
    volatile double lastTemperature=0;

    /**
     * Filtered raw tilt in degrees, written by whichever source is active (phone sensor, serial
     * reader or GATT callback) and read by UpdateScreen; calibration offsets are not applied here.
     */
    volatile double lastAngleX = 0;
    volatile double lastAngleY = 0;
    volatile double lastAngleZ = 0;

    /**
     * Angular rates; only lastwX is displayed, as degrees per second on the sway label and as the
     * sideways shift of the front image in driving mode.
     */
    volatile double lastwX = 0;
    volatile double lastwY = 0;
    volatile double lastwZ = 0;  //rotational readings

    /**
     * Pitch the vehicle should reach: 0 for level, or the stored hook or unhook angle while
     * hitching; pitch labels, arrows, prompts and tones all measure against it.
     */
    volatile double targetAngleY=0;

    /**
     * Static and volatile because the timer threads and MakeTones poll it; onPause and onStop set
     * it, onStart and onResume clear it, and MakeTones exits once it is set.
     */
    static volatile boolean isPaused=false;

    /**
     * Overlay flags; most button handlers return early while the settings or memory-settings
     * overlay is showing.
     */
    boolean isShowingSettings = false;
    boolean isShowingMemButtons =false;
    boolean isShowingInfo =false;
    volatile String curAddress1="";    //MAC Address of last connected Device or "" for Local Mode
    volatile int curType = 0;  // Classic Dual bluetooth or BLE
    volatile String curDescription = "";
    volatile String initAddress = "";
    volatile String curFRJack = "";   //BT Address of FRJack Device
    volatile String curFLJack = "";
    volatile String curRRJack = "";
    volatile String curRLJack = "";
    /**
     * Either "Feet" or "Metre" from the units spinner; "Metre" converts the lengths to feet for
     * the math and shows centimetres.
     */
    volatile String curUnitOfMeasure = "Feet";
    /**
     * Rounding step as text, parsed in UpdateScreen; e.g. ".25" rounds 1.37 to 1.25.
     */
    volatile String curResolution = ".01";
    volatile String curRVType = "Trailer";
    /**
     * 0 for feet, 1 for metres; it remembers the previous units choice so onItemSelected converts
     * the length fields only when the unit really changes.
     */
    volatile int lastUnitOfMeasure=0;
    /**
     * Stored file paths of custom images per view; an empty string means the built-in drawable is
     * used.
     */
    volatile String curFrontImage = "";
    volatile String curRearImage = "";
    volatile String curRightSideImage = "";
    volatile String curTopImage = "";
    volatile String curLeftSideImage = "";

    /**
     * Working copies edited in the settings dialog; Save copies them into the cur fields and
     * Cancel leaves them unapplied.
     */
    volatile String selFrontImage = "";
    volatile String selRearImage = "";
    volatile String selRightSideImage = "";
    volatile String selLeftSideImage = "";
    volatile String selTopImage = "";


    /**
     * 0 shows the ghost images behind the tilted views, 1 hides them.
     */
    volatile int curBackground = 0;


    /**
     * While set, UpdateScreen sets the front jack's direction from the pitch result every frame; a
     * manual jack touch, a memory click or losing the unit clears it.
     */
    volatile boolean autoFRJack = false;

    /**
     * Count of new units or jacks recorded during the current search; reset when discovery starts
     * and checked when it ends.
     */
    int devcount=0;


    String curAddress2="";


    private ScanCallback mScanCallback;
    private ScanCallback mScanDoneCallback;
    Thread workerThread1;
    int readBufferPosition;
    /**
     * Set by closeBT to end the serial read loop in beginListenForData.
     */
    volatile boolean stopWorker1;
    volatile BluetoothDevice foundDevice;
    byte[] readBuffer;
    Thread workerThread2;
    volatile boolean stopWorker2;
    volatile InputStream mmInputStream;
    /**
     * Request flag consumed by openBT on the reconnect timer thread, so a search starts within
     * about 2 s of being asked for.
     */
    volatile boolean doDiscover=false;
    volatile boolean doOpen=false;

    /**
     * One-pole low-pass weights: new = alpha*old + (1-alpha)*sample, so 0.94 keeps 94% of the
     * previous value and a 1° step moves the output only 0.06° on the first sample.
     */
    float phoneAlpha=(float)0.92;
    float unitAlpha=(float)0.94; //this is used as part of a poor man's complimentary filter
    float ble1Alpha=(float)0.94;
    float unitSwayAlpha=(float).99; //this is used as part of a poor man's complimentary filter
    float unitAccelAlpha=(float).99; //this is used as part of a poor man's complimentary filter

    /**
     * Pixels of front-image shift per degree per second of sway; UpdateScreen takes it from the
     * sway slider on each driving-mode frame.
     */
    float swayDist=75;
    float unitDistanceToHitch=10;

    /**
     * Classic RFCOMM socket to the unit; a non-null mmDevice1 means a link is held or being made,
     * and the reconnect timer calls openBT only while it is null.
     */
    volatile BluetoothSocket mmSocket1;

    volatile BluetoothDevice mmDevice1;	// Bluetooth device we are connecting to

    volatile BluetoothAdapter mBluetoothAdapter;	// Bluetooth adapter/radio (phone)



    /**
     * One jack task slot per corner; only the front-right slot is started by openJack. A finishing
     * task sets its slot to null, so each use checks for null, and a fresh task is built for every
     * connect because an AsyncTask can execute only once.
     */
    volatile ConnectJackTask FRJackTask=new ConnectJackTask();
    volatile ConnectJackTask FLJackTask=new ConnectJackTask();
    volatile ConnectJackTask RRJackTask=new ConnectJackTask();
    volatile ConnectJackTask RLJackTask=new ConnectJackTask();

    /**
     * Set once fillUnitSpinner finds a stored unit, or by the first call of isRegistered.
     */
    boolean isRegisteredUser =false;

    boolean showcompass =false;
    /**
     * Makes the no-compass warning appear once per activity instance.
     */
    boolean didcompasswarning =false;

    boolean showaudio =false;
    boolean showghost =false;

    private Configuration newConfig;
    /**
     * Screen orientation choice 0-3, applied in loadSettings as portrait, landscape, reverse
     * portrait and reverse landscape; selOrientation is the choice pending in the settings dialog.
     */
    int curOrientation=0;
    int selOrientation=0;

    TextView lblStatus;

    int counter = 0;
    /**
     * True from DiscoverDevices until a new unit is found or discovery finishes; the scan and
     * broadcast handlers report results only while it is set.
     */
    volatile boolean isDiscovering=false;

    ProgressDialog progress;


    /**
     * Set by the connect tasks; while true openBT does nothing, UpdateScreen stops after hiding
     * the arrows and the serial read loop spins without reading.
     */
    volatile boolean isConnecting=false;
    /**
     * Keeps openJack from starting another jack task; it stays set for the whole life of a running
     * task.
     */
    volatile boolean isJackConnecting=false;

    /**
     * Shows which source wrote the angles last: the phone sensor sets isPhoneLevelData, the GATT
     * callback sets isBLE, the serial reader clears both; isBLE changes the pitch sign and skips
     * wrapping in UpdateScreen.
     */
    boolean isPhoneLevelData=false;
    /**
     * True when no unit address is stored, so the phone's accelerometer is the level.
     */
    boolean isLocalMode=false;
    boolean isBLE=false;
    /**
     * Active memory slot 1-4, titled Hitch, Driving Levels, General Levelness and Custom in
     * doMemSettings; it starts at 3.
     */
    int curMemButton = 3;
    boolean hasRVLevel =false;

    /**
     * lastFrontMessage remembers which roll prompt was spoken last (1 left, 2 right, 3 level) so
     * doAudioPrompts does not repeat it; it is cleared after 3 s, on reconnect, on a unit change
     * and when the audio is toggled.
     */
    boolean useFrontAudio =false;
    int lastFrontMessage =0;
    double lastFrontAudioPos=0;

    boolean useSideAudio =false;
    int lastSideMessage =0;
    double lastSideAudioPos=0;

    /**
     * Position in the sound spinners: 0 Off, 1 Voice, 2 Beeps, 3 Alarm.
     */
    int curFrontSound=0;
    int curSideSound=0;


    volatile int frontOrBackView=1;   // 1 = RearView; for trailers, 1 reverses the front pitch direction
    /**
     * Toggled by tapping the top view; picks whether the motorhome shows front or back pitch
     * arrows and the matching spoken wording.
     */
    int frontOrBackArrows=1;
    /**
     * Hitch wizard step saved per unit: 2 after storing the unhook height, 3 while aiming for it,
     * 1 after storing the hook height, 4 while aiming for it, 5 for level.
     */
    int hitchStep=0;
    double hookAngle=0;
    double unhookAngle=0;

    /**
     * GATT identifiers; the code uses the UART service, its RX characteristic for incoming
     * notifications and its TX characteristic for commands.
     */
    public static String ACCELEROMETERSERVICE_SERVICE_UUID = "E95D0753-251D-470A-A062-FA1922DFA9A8";
    public static String ACCELEROMETERDATA_CHARACTERISTIC_UUID = "E95Dca4b-251D-470A-A062-FA1922DFA9A8";
    public static String ACCELEROMETERPERIOD_CHARACTERISTIC_UUID = "E95DFB24-251D-470A-A062-FA1922DFA9A8";
    public static String UARTSERVICE_SERVICE_UUID = "713D0000-503E-4C75-BA94-3148F18D941E";
    public static String UART_RX_CHARACTERISTIC_UUID = "713D0002-503E-4C75-BA94-3148F18D941E";
    public static String UART_TX_CHARACTERISTIC_UUID = "713D0003-503E-4C75-BA94-3148F18D941E";


    /**
     * Of these timers, init creates four: timer runs UpdateScreen every 100 ms, timer2 the speech
     * prompts every 200 ms, btimer the reconnect every 2 s and jtimer the jack link every 1 s;
     * onDestroy cancels those four.
     */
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


    /**
     * Static, so they survive activity recreation within the process: the launch counter is bumped
     * on the first settings load and the local-mode check in UpdateScreen happens on the first
     * frame only.
     */
    static boolean isFirstRun=true;
    static boolean isFirstRun_counter=true;
    static int RunCounter=0;

    private static final ScheduledExecutorService worker =
            Executors.newSingleThreadScheduledExecutor();

    /**
     * Guard so only one warped top-view bitmap is pending at a time; it is cleared in the posted
     * runnable's finally block.
     */
    static boolean isupdatingmh=false;

    private boolean wearAvailable=false;


    /**
     * Perspective matrix set by updateMotorhome and read by its posted draw runnable.
     */
    static android.graphics.Matrix matrix2 = new android.graphics.Matrix();

    /**
     * Re-entry guard for UpdateScreen; each early return after it is set clears it again.
     */
    static boolean isupdating=false;

    /**
     * Time of the last unit data; UpdateScreen closes the link when it is more than 6 s old.
     * lastAudioPrompt times the 3 s repeat window for speech.
     */
    Date lastPacket = new Date();
    Date lastAudioPrompt = new Date();

    /**
     * Frame animations taken from the arrow views' backgrounds in initOrientation, after the
     * layout exists, and started or stopped by UpdateScreen.
     */
    AnimationDrawable arrowAnimLeft;
    AnimationDrawable arrowAnimRight;
    AnimationDrawable arrowAnimFront;
    AnimationDrawable animMHLeft;
    AnimationDrawable animMHRight;
    AnimationDrawable animMHFront;
    AnimationDrawable animMHBack;


    /**
     * Builds the LE scan callbacks here because ScanCallback exists only on Lollipop and later; on
     * older systems they stay null and classic discovery works alone.
     */
    public MainActivity()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mScanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);
                    BluetoothDevice device = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        device = result.getDevice();
                    }
                    // Kept if reading the name throws; a null name from the device falls through
                    // the name test below.
                    String n = "noname";
                    try {
                        n = device.getName();
                    } catch (Exception e) {}
                    Log.v("discovery", "\"" + n + "\"\n" + device.getAddress() + " type:" + Integer.toString(device.getType()));
                    // Results seen while no search is active are only logged.
                    if (isDiscovering) {
                        if (n != null && n.equals("RV LEVEL")) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                Log.v("Found", device.getAddress() + " RSSI=" + result.getRssi());
                            } else {
                                Log.v("Found", device.getAddress());
                            }
                            // A unit counts as new when no description is stored for its address,
                            // so known units are ignored and the scan keeps looking.
                            if (getUnitDescription(device.getAddress()).isEmpty()) {
                                Log.v("Found", "New Unit");
                                isDiscovering = false;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    if (leScanner != null) {
                                        leScanner.stopScan(mScanCallback);
                                    }
                                } else {
                                    mBluetoothAdapter.cancelDiscovery();
                                }
                                foundDevice = device;
                                devcount++;
                                SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);
                                SharedPreferences.Editor editor = sharedPref.edit();
                                // Label from address characters 12 onward, the last five of a
                                // 17-character MAC; e.g. "00:11:22:33:44:55" is stored as "44:55
                                // NEW Unit".
                                editor.putString("Description_" + device.getAddress(), device.getAddress().substring(12) + " NEW Unit");
                                editor.commit();
                                curAddress1 = device.getAddress();
                                // Type 2 makes openBT connect over GATT to this unit.
                                curType = 2;
                                saveRecent();
                                saveType();
                                stopProgress("Search Complete");
                                // devcount is reset to 0 when a search starts and was just
                                // incremented, so it is at least 1 here and the found branch runs.
                                if (devcount == 0) {
                                    Toast.makeText(MainActivity.this, "Search Complete. No NEW units were found.", Toast.LENGTH_LONG).show();
                                    Spinner spinner = (Spinner) findViewById(R.id.unit_spinner);
                                    spinner.setSelection(0);
                                } else {
                                    Toast.makeText(MainActivity.this, "Found New Unit! Connecting...", Toast.LENGTH_LONG).show();
                                    // Settings are loaded for the new address before the spinner
                                    // is rebuilt, so the spinner selects it and the settings
                                    // dialog shows its defaults.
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
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mScanDoneCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);
                    Log.v("ScanDoneCallback", "Scan Complete");
                }
            };
        }
    }


    /**
     * Handles classic discovery and pairing broadcasts registered in onResume. A found RV LEVEL or
     * plain HC-06 device with no stored description becomes the current unit, with type 2 or 1
     * respectively; an HC-06 whose address starts with 20:15 is stored as a jack under a Jack_ key
     * instead.
     */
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
                else if (n != null && n.equals("HC-06") && device.getAddress().startsWith("20:15"))
                {
                    // This prefix branch is tested before the plain HC-06 branch, so such devices
                    // are recorded as jacks and not as units.
                    if (getJackDescription(device.getAddress()).isEmpty())
                    {
                        mBluetoothAdapter.cancelDiscovery();
                        devcount++;
                        SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
                        // Jack entries are keyed Jack_<address>, which fillUnitSpinner lists in
                        // the jack spinner rather than the unit spinner.
                        editor.putString("Jack_" + device.getAddress(), device.getAddress().substring(12) + " Jack");
                        editor.commit();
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
                        // Type 1 makes openBT use a classic serial socket for this unit.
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
                    // Calls BluetoothDevice methods by reflection: a PIN is chosen by device type,
                    // converted to bytes, set on the device and the pairing confirmed; if any
                    // method is not found or throws, the error is only printed.
                    if (mDevice.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
                        pin = (byte[]) BluetoothDevice.class.getMethod("convertPinToBytes", String.class).invoke(BluetoothDevice.class, "0000");
                    } else {
                        pin = (byte[]) BluetoothDevice.class.getMethod("convertPinToBytes", String.class).invoke(BluetoothDevice.class, "1234");
                    }
                    m = mDevice.getClass().getMethod("setPin", byte[].class);
                    m.invoke(mDevice, pin);
                    m = mDevice.getClass().getMethod("setPairingConfirmation", boolean.class);
                    m.invoke(mDevice, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            else if (intent.getAction().equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
                // Reached when classic discovery ends; if the search is still marked active,
                // because the LE callback did not end it first, the result is reported here.
                if (isDiscovering) {
                    isDiscovering = false;
                    stopProgress("Search Complete");
                    // devcount 0 means nothing new was recorded, so the unit spinner returns to
                    // its title entry.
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


    /**
     * Obtained in DiscoverDevices and stopped in closeBT and before each connect, so scanning does
     * not run alongside a link attempt.
     */
    public volatile BluetoothLeScanner leScanner;



    /**
     * GATT callbacks arrive on a binder thread; they set volatile fields and show status through
     * stopProgress, which posts to the UI thread.
     */
    private final BluetoothGattCallback btleGattCallback = new BluetoothGattCallback() {

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            // Marks BLE as the current source so UpdateScreen uses the BLE sign convention and
            // skips wrapping.
            isPhoneLevelData = false;
            isBLE =true;


            long intervalInMS = new Date().getTime()-lastPacket.getTime();
            // Refreshing lastPacket keeps UpdateScreen's 6 s timeout from closing the link.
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
            // At least two comma-separated fields are needed; any further fields are ignored.
            if (sep.length < 2) {
                return;
            }

            float accelX;
            float accelY;
            try {
                // Radians to degrees, negated; e.g. a field "0.0175" gives about -1.0°.
                accelX = -(float)(Float.valueOf(sep[0].trim())*180.0 / 3.141592653589793);
                accelY = -(float)(Float.valueOf(sep[1].trim())*180.0 / 3.141592653589793);
            } catch (NumberFormatException e) {
                Log.v("onCharacteristicChanged", "Malformed packet");
                return;
            }
            // A non-finite value would stay in the filters for good, since each output feeds the
            // next one.
            if (Float.isNaN(accelX) || Float.isInfinite(accelX) || Float.isNaN(accelY) || Float.isInfinite(accelY)) {
                return;
            }


            // Rate in degrees per second: the change from the previous filtered roll divided by
            // the seconds since the last update, at least 1 ms to avoid dividing by zero; e.g. a
            // 0.5° change 100 ms later gives 5°/s.
            lastwX = (float)lastAngleX - accelX;
            lastwX = lastwX/(float)(Math.max(1, new Date().getTime()-lastwXUpdate.getTime()) / 1000.0);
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

            // Any successful state other than disconnected starts service discovery; a failure or
            // disconnect tears everything down through closeBT.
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

            // Notifications on the UART RX characteristic deliver the angle packets to
            // onCharacteristicChanged; if the service is not found this throws and is only
            // printed.
            try {
                setCharacteristicNotification(mmDevice1,
                        UUID.fromString(UARTSERVICE_SERVICE_UUID),
                        UUID.fromString(UART_RX_CHARACTERISTIC_UUID),
                        true);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }


            // Restarts the data timeout now that the link is ready, so time spent discovering
            // services is not counted.
            lastPacket.setTime(new Date().getTime());

            // Clearing isConnecting lets UpdateScreen draw again and allows openBT to act.
            isConnecting=false;
            stopProgress("Connected");
        }

    };



    /**
     * Restores the hitch step and angles of curAddress1, each defaulting to 0.
     */
    private void loadHitch() {
        SharedPreferences sharedPref = this.getPreferences(Context.MODE_PRIVATE);
        hitchStep=sharedPref.getInt("hitchstep_"+curAddress1,0);
        hookAngle =sharedPref.getFloat("hookangle_"+curAddress1,0.0f);
        unhookAngle = sharedPref.getFloat("unhookangle_"+curAddress1,0.0f);
    }


    /**
     * An empty result means the address is not a stored unit; discovery uses this to tell new
     * units from known ones.
     */
    private String getUnitDescription(String addr) {
        SharedPreferences sharedPref = this.getPreferences(Context.MODE_PRIVATE);
        String s= sharedPref.getString("Description_"+addr,"");
        return s;
    }
    /**
     * Same test for jacks, using the Jack_ key; empty means the jack is not stored yet.
     */
    private String getJackDescription(String addr) {
        SharedPreferences sharedPref = this.getPreferences(Context.MODE_PRIVATE);
        String s= sharedPref.getString("Jack_"+addr,"");
        return s;
    }

    /**
     * Makes the slot active and loads its offsets, sensitivity and tolerance for the current unit,
     * then refreshes the slider, the tolerance field and the button colours. Keys have the form
     * <name>_<slot>_<address>, with defaults 0 and 0.10.
     */
    private void loadMem(Integer location) {

        curMemButton=location;
        SharedPreferences sharedPref = this.getPreferences(Context.MODE_PRIVATE);
        // memory slot 1 uses the offsets stored for slot 3
        Integer x=location;
        if (location ==1) x=3;
        xOffset =sharedPref.getFloat("xOffset_"+x.toString()+ "_"+curAddress1,0.0f);
        yOffset =sharedPref.getFloat("yOffset_"+x.toString()+ "_"+curAddress1,0.0f);
        // Sensitivity and tolerance are read from the slot's own keys, slot 1 included.
        sensitivity=sharedPref.getInt("sensitivity_"+location.toString() + "_"+curAddress1,0);
        SeekBar sb = ((SeekBar) findViewById(R.id.seekBar));
        if (sb !=null) sb.setProgress(sensitivity);

        Button bd =(Button) findViewById(R.id.btnDriveMode);
        Button bp=(Button)findViewById(R.id.btnParkMode);


        // Clears the Drive/Park highlight, since the loaded sensitivity may match neither preset.
        bd.setBackgroundColor(Color.WHITE);
        bp.setBackgroundColor(Color.WHITE);

        tolerance=sharedPref.getFloat("tolerance_"+location.toString() + "_"+curAddress1,.10f);
        EditText e=(EditText)findViewById(R.id.edTolerance);
        // Shown with two decimals, e.g. 0.1 as "0.10"; calcTolerance then reparses the field so
        // the limits match what is displayed.
        e.setText(new DecimalFormat("0.00").format(tolerance));
        calcTolerance();
        final Integer loc = location;
        // The outer Runnable runs at once on the calling thread and only hands setMemColor to
        // runOnUiThread, which runs immediately when already on the UI thread.
        new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setMemColor(loc);
                    }
                });
            }
        }.run();
    }

    /**
     * Parses the tolerance field, accepting a comma as decimal point ("0,25" becomes 0.25), and
     * sets both level bands to plus or minus that value; text that does not parse falls back to
     * 0.10.
     */
    private void calcTolerance(){
        EditText answer = (EditText) findViewById(R.id.edTolerance);
        String answerString = answer.getText().toString();
        try {
            tolerance = Float.parseFloat(answerString.replace(",", "."));
        } catch (Exception e) {
            tolerance = .10;
        }

        anglexMin = -tolerance;
        anglexMax = tolerance;
        angleyMin = -tolerance;
        angleyMax = tolerance;

    }
    /**
     * Stores the current offsets, sensitivity and tolerance under the given slot for the current
     * unit. For a BLE unit on slot 3 it also sends the tolerance to the unit as a three-byte
     * command whose last byte is hundredths of a degree, e.g. 0.25 gives 25.
     */
    private void saveMem(Integer location) {
        byte[] c = new byte[3];

        SharedPreferences sharedPref = this.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putFloat("xOffset_"+location.toString()+ "_"+curAddress1,(float)xOffset);
        editor.putFloat("yOffset_"+location.toString()+ "_"+curAddress1,(float)yOffset);
        editor.putInt("sensitivity_"+location.toString() + "_"+curAddress1,sensitivity);
        editor.putFloat("tolerance_"+location.toString() + "_"+curAddress1,(float)tolerance);
        editor.commit();

            if (isBLE && curMemButton==3) {
                try {
                    c[0] = 0x1a;
                    c[1] = 0x03;
                    // Math.round yields a long and the cast keeps its low 8 bits, so 1.27 sends
                    // 127 and 1.28 sends the byte -128.
                    c[2] = (byte) Math.round(((float)tolerance) * 100.0);
                    this.setCharacteristicValue( UUID.fromString(UARTSERVICE_SERVICE_UUID),  UUID.fromString(UART_TX_CHARACTERISTIC_UUID), c);
                }
                catch (Exception err){err.printStackTrace();}
            }
    }

    /**
     * Restores the last selected unit and its stored settings into the fields, applies the
     * orientation and switches, then loads the active memory slot and hitch data and refreshes the
     * views and images. It also counts app launches once per process.
     */
    private void loadSettings() {

        SharedPreferences sharedPref = this.getPreferences(Context.MODE_PRIVATE);

         // Launch counter shown on the info screen; the static flag limits the increment to the
         // first load in this process.
         RunCounter=sharedPref.getInt("RunCount",0);
        if (isFirstRun_counter == true) {
            SharedPreferences.Editor editor = sharedPref.edit();
            RunCounter++;
            editor.putInt("RunCount", RunCounter);
            isFirstRun_counter = false;
            editor.commit();

        }

        curAddress1=sharedPref.getString("LastAddr1","");
        Log.v("LoadSettings", "Loading for " + curAddress1);
        curType=sharedPref.getInt("Type_"+curAddress1,0);
        // An empty stored address means the phone itself is the level.
        isLocalMode = (curAddress1.isEmpty());
        curOrientation=sharedPref.getInt("Orientation_"+curAddress1,0);
        // Values outside 0-3 leave the requested orientation unchanged.
        switch (curOrientation){
            case 0:
                setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case 1:
                setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case 2:
                setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                break;
            case 3:
                setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                break;
        }

        xOffset =sharedPref.getFloat("xOffset_"+curAddress1,0.0f);
        yOffset =sharedPref.getFloat("yOffset_"+curAddress1,0.0f);
        xLength=sharedPref.getFloat("xLength_"+curAddress1,6.0f);
        yLength=sharedPref.getFloat("yLength_"+curAddress1,11f);
        unitDistanceToHitch=sharedPref.getFloat("unitDistToHitch_"+curAddress1,10f);
        curDescription=sharedPref.getString("Description_"+curAddress1,"");
        curBackground=sharedPref.getInt("Background_"+curAddress1,0);
        frontOrBackView=sharedPref.getInt("FrontOrBackView_"+curAddress1,1);
        curFRJack=sharedPref.getString("FRJack_"+curAddress1,"");
        curFLJack=sharedPref.getString("FLJack_"+curAddress1,"");
        curRRJack=sharedPref.getString("RRJack_"+curAddress1,"");
        curRLJack=sharedPref.getString("RLJack_"+curAddress1,"");

        isNewDevice = sharedPref.getBoolean("isNew_"+curAddress1, true);

        // A unit without a stored resolution gets ".10".
        curResolution = sharedPref.getString("UnitResolution_" + curAddress1,".10");
        // The default is the value already in memory, so a unit without a stored unit of measure
        // keeps whatever the previously loaded unit used.
        curUnitOfMeasure = sharedPref.getString("UnitOfMeasure_"+curAddress1,curUnitOfMeasure);
        // Any value other than "Metre" counts as feet.
        lastUnitOfMeasure= (curUnitOfMeasure.equals("Metre") ? 1 : 0);
        curRVType=sharedPref.getString("RVType_"+curAddress1,"Trailer");
        // Local mode gets a default label when none is stored.
        if (curAddress1.isEmpty() && curDescription.isEmpty()) curDescription="Handheld Device";

        curFrontImage=sharedPref.getString("curFrontImage"+curAddress1,"");
        curRearImage=sharedPref.getString("curRearImage"+curAddress1,"");
        curRightSideImage=sharedPref.getString("curRightSideImage"+curAddress1,"");
        curLeftSideImage=sharedPref.getString("curLeftSideImage"+curAddress1,"");
        curTopImage=sharedPref.getString("curTopImage"+curAddress1,"");


        // Without a magnetometer the compass switch is turned off and disabled; the stored flag
        // below defaults to whether the sensor exists.
        if (hasMagnetometer==false) {
            ((Switch)findViewById(R.id.swShowCompass)).setChecked(false);
            ((Switch)findViewById(R.id.swShowCompass)).setEnabled(false);
        }
        showcompass=sharedPref.getBoolean("ShowCompass_"+curAddress1, hasMagnetometer);
        ((Switch)findViewById(R.id.swShowCompass)).setChecked(showcompass);

        showaudio=sharedPref.getBoolean("ShowAudio_"+curAddress1, true);
        ((Switch)findViewById(R.id.swShowAudio)).setChecked(showaudio);

        // The ghost switch mirrors the stored background: 0 means ghosts shown.
        showghost = (sharedPref.getInt("Background_"+curAddress1,0)==0);
        ((Switch)findViewById(R.id.swShowGhost)).setChecked(showghost);


        // Runs after the address-specific fields are loaded because loadMem and loadHitch build
        // keys from curAddress1, and setVisibileItems reloads the images of the new unit last.
        loadMem(curMemButton);
        loadHitch();
        setVisibileItems();
    }


    /**
     * Applies the compass, audio-panel and ghost flags to the views and reloads the vehicle
     * images. Asking for the compass without a magnetometer turns the flag and switch off and
     * shows the warning once.
     */
    public void setVisibileItems() {
        if (showcompass){
            if (hasMagnetometer) {
                findViewById(R.id.imgCompass).setVisibility(View.VISIBLE);
            } else {
                showcompass =false;
                ((Switch) findViewById(R.id.swShowCompass)).setChecked(false);
                findViewById(R.id.imgCompass).setVisibility(View.GONE);
                if (didcompasswarning==false){
                    myError("No Compass", "The Compass will not work because this device does not have a built-in compass.");
                    didcompasswarning=true;
                }

            }
        } else
            ((ImageView)findViewById(R.id.imgCompass)).setVisibility(View.GONE);

        if (showaudio)
            findViewById(R.id.relAudioOptions).setVisibility(View.VISIBLE);
        else
            findViewById(R.id.relAudioOptions).setVisibility(View.GONE);
        // Background values other than 0 and 1 leave the ghost views as they are.
        switch (curBackground){
            case 0:
                ((ImageView)findViewById(R.id.imgFrontView_ghost)).setVisibility(View.VISIBLE);
                ((ImageView)findViewById(R.id.imgSideView_ghost)).setVisibility(View.VISIBLE);
                ((ImageView)findViewById(R.id.imgTopView_ghost)).setVisibility(View.VISIBLE);
                break;
            case 1:
                ((ImageView)findViewById(R.id.imgFrontView_ghost)).setVisibility(View.INVISIBLE);
                ((ImageView)findViewById(R.id.imgSideView_ghost)).setVisibility(View.INVISIBLE);
                ((ImageView)findViewById(R.id.imgTopView_ghost)).setVisibility(View.INVISIBLE);
        }
        doLoadImages();

     }

    /**
     * Toggles the memory button bar; the flag flips even when the bar view is not in the layout.
     */
    public void ShowHideMemoryButtons(View view) {
        showMemoryBar =!showMemoryBar;
       RelativeLayout sb = ((RelativeLayout) findViewById(R.id.tblMemoryButtons));
            if (sb !=null) {
               if (showMemoryBar)
                   sb.setVisibility(View.VISIBLE);
               else
                   sb.setVisibility(View.GONE);
           }

       }


    /**
     * Asks for location and Bluetooth permissions on Android 6 and later without waiting for the
     * answer, then builds the screen through init.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.v("onCreate()", "start");
        super.onCreate(savedInstanceState);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] PermissionsLocation = {android.Manifest.permission.ACCESS_FINE_LOCATION,
                    android.Manifest.permission.BLUETOOTH,
                    android.Manifest.permission.BLUETOOTH_ADMIN,
             android.Manifest.permission.BLUETOOTH_PRIVILEGED};
            int RequestLocationId = 0;
            requestPermissions(PermissionsLocation, RequestLocationId);
        }


       init();

    }
	/**
	 * Request code 0 keeps the enable-Bluetooth result out of onActivityResult's image handling,
	 * which acts only on codes above 0.
	 */
	private static final int REQUEST_ENABLE_BT = 0;

	/**
	 * Inflates the layout and rebinds every listener, animation and size; it runs at startup and
	 * again on each rotation, so state held in views is lost and must come back from fields or
	 * preferences. Settings are loaded here because the switches and image views must exist first.
	 */
	public void initOrientation()
	{
		Log.v("initOrientation()","start");

		setContentView(R.layout.activity_main);

		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		// Get height and width to set the sizes of the top and side/front view images
		// based on host device screen dimensions
		int height = displayMetrics.heightPixels;
		int width = displayMetrics.widthPixels;

		// Starts with every overlay and view group hidden; UpdateScreen and the memory buttons
		// reveal the ones that apply.
		findViewById(R.id.vwHoloView).setVisibility(View.GONE);
		findViewById(R.id.vwMemSettings).setVisibility(View.GONE);
		findViewById(R.id.vwSettings).setVisibility(View.GONE);
		findViewById(R.id.relTopView).setVisibility(View.GONE);
		findViewById(R.id.relFrontView).setVisibility(View.GONE);
		findViewById(R.id.relSideView).setVisibility(View.GONE);

		findViewById(R.id.relDriveControls).setVisibility(View.GONE);

		topbitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.graphic_topview2);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		spinner = (ProgressBar)findViewById(R.id.progressBar);

		// The sensitivity slider sets the tilt magnification directly; starting a drag clears the
		// Drive/Park highlight since the value becomes custom.
		SeekBar sb = ((SeekBar) findViewById(R.id.seekBar));
		if (sb != null) {
			sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {

					((Button) findViewById(R.id.btnDriveMode)).setBackgroundColor(
							Color.WHITE);
					((Button) findViewById(R.id.btnParkMode)).setBackgroundColor(
							Color.WHITE);
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
				                              boolean fromUser) {
					sensitivity = seekBar.getProgress();
				}
			});
		}
		SeekBar gsb = ((SeekBar) findViewById(R.id.seekGXSensitivity));
		if (gsb != null) {
			gsb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
				                              boolean fromUser) {
					int p = seekBar.getProgress();
					// Integer division halves the slider value, e.g. 75 gives 37; UpdateScreen
					// later reads the slider again in driving mode.
					swayDist = p / 2;
				}
			});
		}

		// Every edit of the tolerance text re-derives the level bands immediately.
		EditText answer= (EditText) findViewById(R.id.edTolerance);
		TextWatcher textWatcher = new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				calcTolerance();
			}
		};
		answer.addTextChangedListener(textWatcher);

		// Sensors are looked up here but registered only in onResume and unregistered in onPause.
		mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);

		mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		mMagnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

		lblStatus = (TextView)findViewById(R.id.lblStatus);

		// Clearing mmDevice1 lets the reconnect timer open the stored unit.
		mmDevice1 = null;
		// loadSettings needs the views found above, and refreshUnitSpinner then selects the loaded
		// address; initAddress records the unit shown at start.
		loadSettings();
		initAddress = curAddress1;

		refreshUnitSpinner();

		ImageView arrowFrontImage = (ImageView) findViewById(R.id.imgFrontArrow);
		ImageView arrowLeftImage = (ImageView) findViewById(R.id.imgLeftArrow);
		ImageView arrowRightImage = (ImageView) findViewById(R.id.imgRightArrow);

		ImageView arrowMHFront = (ImageView) findViewById(R.id.imgMHRaiseFront);
		ImageView arrowMHBack = (ImageView) findViewById(R.id.imgMHRaiseBack);
		ImageView arrowMHLeft = (ImageView) findViewById(R.id.imgMHRaiseLeft);
		ImageView arrowMHRight = (ImageView) findViewById(R.id.imgMHRaiseRight);

		// Each arrow's animation is fetched back from its view's background so UpdateScreen can
		// start and stop it.
		arrowFrontImage.setBackgroundResource(R.drawable.arrow_animation);
		arrowAnimFront = (AnimationDrawable) arrowFrontImage.getBackground();
		arrowLeftImage.setBackgroundResource(R.drawable.arrow_animation);
		arrowAnimLeft = (AnimationDrawable) arrowLeftImage.getBackground();
		arrowRightImage.setBackgroundResource(R.drawable.arrow_animation);
		arrowAnimRight = (AnimationDrawable) arrowRightImage.getBackground();

		arrowMHFront.setBackgroundResource(R.drawable.arrow_animation);
		animMHFront = (AnimationDrawable) arrowMHFront.getBackground();
		arrowMHBack.setBackgroundResource(R.drawable.arrow_animation);
		animMHBack = (AnimationDrawable) arrowMHBack.getBackground();
		arrowMHLeft.setBackgroundResource(R.drawable.arrow_animation);
		animMHLeft = (AnimationDrawable) arrowMHLeft.getBackground();
		arrowMHRight.setBackgroundResource(R.drawable.arrow_animation);
		animMHRight = (AnimationDrawable) arrowMHRight.getBackground();


		((Button) findViewById(R.id.btnFRAutoLevel)).setOnClickListener(new View.OnClickListener() {
			// Auto-level toggle, ignored while an overlay is open; the first call of isRegistered
			// may show the info screen. Turning auto off also sets the jack direction to idle so
			// the jack stops.
			@Override
			public void onClick(View view) {
		if (!isRegistered())
			return;
		if (isShowingMemButtons)
			return;
		if (isShowingSettings)
			return;
				// Toggle automatic leveling; turning it off also stops the jack
				if (autoFRJack)
				{
					autoFRJack = false;
					if (FRJackTask != null) FRJackTask.jackdir = 0;
				}
				else
				{
					autoFRJack = true;
				}
			}
		});
		((ImageView)findViewById(R.id.imgFrontJackDown)).setOnTouchListener(new View.OnTouchListener() {
		// Press and hold drives the jack down: pressing sets direction -1 and releasing returns it
		// to idle. Any manual touch cancels auto-level, and returning true consumes the gesture so
		// the release event arrives here.
		public boolean onTouch(View v, MotionEvent event) {
		if (!isRegistered())
			return true;
			autoFRJack = false;
			if (FRJackTask!=null) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					FRJackTask.jackdir = -1;
				}
				else if (event.getAction() == MotionEvent.ACTION_UP) {
					FRJackTask.jackdir = 0;
				}
			}
		return true;
		}
		});
		((ImageView)findViewById(R.id.imgFrontJackUp)).setOnTouchListener(new View.OnTouchListener() {
		// Same as the down control but with direction 1 while pressed.
		public boolean onTouch(View v, MotionEvent event) {
		if (!isRegistered())
			return true;
			autoFRJack = false;
			if (FRJackTask!=null) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					FRJackTask.jackdir = 1;
				}
				else if (event.getAction() == MotionEvent.ACTION_UP) {
					FRJackTask.jackdir = 0;
				}
			}
		return true;
		}
		});

		// Spinner positions become curFrontSound and curSideSound: 0 off, 1 speech, 2 beeps, 3
		// alarm.
		String[] sounds_list = {
				"Off", "Voice","Beeps","Alarm!"
		};
		ArrayAdapter<String> ad;
		ad = new ArrayAdapter<String>(this,R.layout.audio_spinner_item,sounds_list);
		ad.setDropDownViewResource(R.layout.audio_spinner_item_list);
		((Spinner)findViewById(R.id.selFrontSound)).setAdapter(ad);
		((Spinner)findViewById(R.id.selFrontSound)).setOnItemSelectedListener(this);
		((Spinner)findViewById(R.id.selSideSound)).setAdapter(ad);
		((Spinner)findViewById(R.id.selSideSound)).setOnItemSelectedListener(this);

		((Spinner)findViewById(R.id.selUnits)).setOnItemSelectedListener(this);

		((Spinner)findViewById(R.id.selResolution)).setOnItemSelectedListener(this);

		((Spinner)findViewById(R.id.selRVType)).setOnItemSelectedListener(this);

		((Spinner)findViewById(R.id.unit_spinner)).setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				Log.v("UnitSpinner","LongClick");
				return true;
			}
		});
		((Spinner)findViewById(R.id.unit_spinner)).setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int arg2, long arg3) {
				Log.v("UnitSpinner","Item LongClick");
				return true;
			}
		});

		((Button)findViewById(R.id.btnM1)).setOnLongClickListener(new View.OnLongClickListener() {
			// A long press on any memory button opens that slot's settings through onMemLongClick.
			public boolean onLongClick(View v) {
				onMemLongClick(v);
				return true;
			}
		});
		((Button)findViewById(R.id.btnM2)).setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				onMemLongClick(v);
				return true;
			}
		});
		((Button)findViewById(R.id.btnM3)).setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				onMemLongClick(v);
				return true;
			}
		});
		((Button)findViewById(R.id.btnM4)).setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				onMemLongClick(v);
				return true;
			}
		});

		// Re/pos sizes of top view and side/front
		View topview = findViewById(R.id.relTopView);
		View sideview = findViewById(R.id.relSideView);
		View frontview = findViewById(R.id.relFrontView);
		ViewGroup.LayoutParams topparams;
		topparams = topview.getLayoutParams();
		ViewGroup.LayoutParams sideparams;
		sideparams = sideview.getLayoutParams();
		ViewGroup.LayoutParams frontparams;
		frontparams = frontview.getLayoutParams();

		// Portrait modes (0 and 2) give the top view height/1.3 and the side and front views
		// height/2.5; landscape modes (1 and 3) give all three height/1.4. E.g. a 1920-pixel
		// portrait height gives 1477 and 768.
		switch (curOrientation) {
			case 0:
				topparams.height = Math.round(height / 1.3f);
				sideparams.height = Math.round(height / 2.5f);
				frontparams.height = Math.round(height / 2.5f);
				break;
			case 1:
				topparams.height = Math.round(height / 1.4f);
				sideparams.height = Math.round(height / 1.4f);
				frontparams.height = Math.round(height / 1.4f);
				break;
			case 2:
				topparams.height = Math.round(height / 1.3f);
				sideparams.height = Math.round(height / 2.5f);
				frontparams.height = Math.round(height / 2.5f);
				break;
			case 3:
				topparams.height = Math.round(height / 1.4f);
				sideparams.height = Math.round(height / 1.4f);
				frontparams.height = Math.round(height / 1.4f);
				break;
			default:
				break;
		}

		topview.setLayoutParams(topparams);
		sideview.setLayoutParams(sideparams);
		frontview.setLayoutParams(frontparams);
	}

	/**
	 * Wires Bluetooth, the layout, speech and the four polling timers. Each timer task returns at
	 * once while paused; the UI ones post through the handler because they touch views, while the
	 * Bluetooth ones call openBT and openJack on the timer thread.
	 */
	public void init() {

		mainact = this;
		Log.v("init()","start");
		// Initialize Bluetooth
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		initOrientation();

		// Without an adapter the app still runs in local mode; with a disabled adapter the system
		// is asked to turn it on.
		if (mBluetoothAdapter == null) {
			Log.v("init()","No BT Adapter!");
			stopProgress("No bluetooth adapter available");
		} else {
			if (!mBluetoothAdapter.isEnabled()) {
				Intent enableBluetooth = new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableBluetooth, REQUEST_ENABLE_BT);
			}
		}

		tts = new TextToSpeech(getApplicationContext(),new TextToSpeech.OnInitListener() {
			public void onInit(int status) {
				if (status != TextToSpeech.ERROR)
					tts.setLanguage(Locale.ENGLISH);
			}
		});

		timer = new Timer();
		timerTask = new TimerTask() {
			@Override
			public void run() {
				if (isPaused)
					return;
				handler.post(new Runnable() {
					public void run() {
						MainActivity.this.UpdateScreen();
					}
				});
			}
		};
		// First run after 1 s, then every 100 ms, about ten screen updates per second.
		timer.schedule(timerTask, 1000, 100);

		timer2 = new Timer();
		timerTask2 = new TimerTask() {
			@Override
			public void run() {
				if (isPaused)
					return;
				handler.post(new Runnable() {
					public void run() {
						MainActivity.this.doAudioPrompts();
					}
				});
			}
		};
		// Speech prompts start after 2 s and repeat every 200 ms; doAudioPrompts itself suppresses
		// repeated messages.
		timer2.schedule(timerTask2, 2000, 200);

		btimer = new Timer();
		btimerTask = new TimerTask() {
			@Override
			public void run() {
				if (isPaused)
					return;
				// Reconnects only while no device is held; the connect tasks set mmDevice1 and
				// closeBT clears it.
				if (mmDevice1 == null)
					MainActivity.this.openBT();
			}
		};
		btimer.schedule(btimerTask, 1000, 2000);

		jtimer = new Timer();
		jtimerTask = new TimerTask() {
			@Override
			public void run() {
				if (isPaused)
					return;
				// With a jack address stored, each tick tries to start a jack task, which openJack
				// skips while one is running; without an address the running task is told to stop.
				if (curFRJack.isEmpty() == false)
					openJack(0);
				else {
					if (MainActivity.this.FRJackTask != null)
						MainActivity.this.FRJackTask.stopWork = true;
				}
			}
		};
		jtimer.schedule(jtimerTask, 2000, 1000);
	}

	/**
	 * Handles rotation without recreating the activity: when the orientation differs from the last
	 * one, the layout is rebuilt through initOrientation so the view sizes fit, while fields keep
	 * their values.
	 */
	@Override
	public void onConfigurationChanged(final Configuration newConfig)
	{
		this.newConfig = newConfig;
		super.onConfigurationChanged(newConfig);

		if (newConfig.orientation != lastOrientation) {
			Log.v("onConfigChange","Rotated");
			setContentView(R.layout.activity_main);
			initOrientation();
			lastOrientation = newConfig.orientation;
		}

	}
	/**
	 * Adds 0.1° to the parsed tolerance, e.g. 0.25 becomes "0.35"; writing the field fires its
	 * watcher, which updates the level limits.
	 */
	public void incDegreesClick(View v) {
		EditText e = (EditText)findViewById(R.id.edTolerance);
		calcTolerance();
		float tolerance = (float) this.tolerance;
		tolerance += .1;
		NumberFormat df = new DecimalFormat("0.00");
		e.setText(df.format(tolerance));
	}
	/**
	 * Lowers the tolerance by 0.1° but not below 0.10; e.g. 0.15 gives 0.05, which is raised to
	 * 0.10.
	 */
	public void decDegreesClick(View v) {
		EditText e = (EditText)findViewById(R.id.edTolerance);
		calcTolerance();
		float tolerance = (float) this.tolerance;
		tolerance -= .1;
		if (tolerance < 0.1){
			tolerance = 0.1f;
		}
		NumberFormat df = new DecimalFormat("0.00");
		e.setText(df.format(tolerance));
	}

	/**
	 * Switches to the full-screen holo view and hides the spinner and toolbar; ignored while an
	 * overlay is open.
	 */
	public void btnShowHoloView(View view) {
		if (isShowingSettings || isShowingMemButtons)
			return;
		(findViewById(R.id.mainScreen)).setVisibility(View.GONE);
		(findViewById(R.id.vwHoloView)).setVisibility(View.VISIBLE);
		findViewById(R.id.unit_spinner).setVisibility(View.INVISIBLE);
		findViewById(R.id.toolbar).setVisibility(View.INVISIBLE);
	}

	public void btnCloseHoloView(View view) {
		if (isShowingSettings || isShowingMemButtons)
			return;
		findViewById(R.id.unit_spinner).setVisibility(View.VISIBLE);
		findViewById(R.id.toolbar).setVisibility(View.VISIBLE);
		(findViewById(R.id.mainScreen)).setVisibility(View.VISIBLE);
		(findViewById(R.id.vwHoloView)).setVisibility(View.GONE);
	}

	/**
	 * Hitch wizard step: saves the current adjusted pitch as the unhook angle and targets it.
	 * Works only while the hitch view is visible and no overlay is open.
	 */
	public void btnHitch1Click(View view) {
		if (findViewById(R.id.relHitchView).getVisibility() != View.VISIBLE)
			return;
		if (isShowingSettings || isShowingMemButtons)
			return;
		if (!isRegistered())
			return;
		hitchStep = 2;
		unhookAngle = angleyAdj;
		targetAngleY  = unhookAngle;
		Toast.makeText(this, "Un-Hook Height Saved", Toast.LENGTH_SHORT).show();
		saveHitch();
	}
	/**
	 * Targets the stored unhook angle without changing it.
	 */
	public void btnHitch2Click(View view) {
		if (findViewById(R.id.relHitchView).getVisibility() != View.VISIBLE)
			return;
		if (isShowingSettings || isShowingMemButtons)
			return;
		if (!isRegistered())
			return;
		hitchStep = 3;
		targetAngleY  = unhookAngle;
		Toast.makeText(this, "Un-Hook Height", Toast.LENGTH_SHORT).show();
		saveHitch();
	}
	/**
	 * Saves the current adjusted pitch as the hook angle and targets it.
	 */
	public void btnHitch3Click(View view) {
		if (findViewById(R.id.relHitchView).getVisibility() != View.VISIBLE)
			return;
		if (isShowingSettings || isShowingMemButtons)
			return;
		if (!isRegistered())
			return;
		hitchStep = 1;
		hookAngle = angleyAdj;
		targetAngleY  = hookAngle;
		Toast.makeText(this, "Hook Height Saved", Toast.LENGTH_SHORT).show();
			saveHitch();
	}
	/**
	 * Targets the stored hook angle without changing it.
	 */
	public void btnHitch4Click(View view) {
		if (findViewById(R.id.relHitchView).getVisibility() != View.VISIBLE)
			return;
		if (isShowingSettings || isShowingMemButtons)
			return;
		if (!isRegistered())
			return;
		hitchStep = 4;
		targetAngleY  = hookAngle;
		Toast.makeText(this, "Hook Height", Toast.LENGTH_SHORT).show();
		saveHitch();
	}
	/**
	 * Returns the target to level; unlike the other hitch steps it skips the isRegistered call.
	 */
	public void btnHitch5Click(View view) {
		if (findViewById(R.id.relHitchView).getVisibility() != View.VISIBLE)
			return;
		if (isShowingSettings || isShowingMemButtons)
			return;
		hitchStep = 5;
		targetAngleY = 0.0;
		Toast.makeText(this, "Level", Toast.LENGTH_SHORT).show();
		saveHitch();
	}
	/**
	 * Tilts the side ghost image to the target pitch, magnified by the same sensitivity+1 factor
	 * as the live image, so the two line up when the target is reached; e.g. target 2° at
	 * sensitivity 4 rotates it 10°.
	 */
	public void refreshHitchTarget() {
		ImageView i = (ImageView)findViewById(R.id.imgSideView_ghost);
        i.setRotation((float) (targetAngleY * (sensitivity+1)));
	}

	/**
	 * Toggles between front and rear view; the flag flips the roll arrows, spoken directions and
	 * the front image, so it is saved and the images are reloaded.
	 */
	public void imgFrontViewClick(View view) {
		if (isShowingSettings || isShowingMemButtons)
			return;
		if (frontOrBackView == 0) {
			Toast.makeText(this, "View from behind looking forward.", Toast.LENGTH_LONG).show();
			frontOrBackView = 1;
			saveSettings();
			setVisibileItems();
		}
		else
		{
			Toast.makeText(this, "View from the front looking back.", Toast.LENGTH_LONG).show();
			frontOrBackView = 0;
			saveSettings();
			setVisibileItems();
		}
	}
	/**
	 * Chooses whether the motorhome pitch arrows point at the front or the back.
	 */
	public void imgTopViewClick(View view) {
		if (isShowingSettings || isShowingMemButtons)
			return;
		if (frontOrBackArrows == 0)
		{
			frontOrBackArrows = 1;
		} else
		{
			frontOrBackArrows = 0;
		}
	}
	public void onGXSensitivityClick(View v) {
		if (!isRegistered())
			return;

	}
	/**
	 * The view tag picks the action: tags -1 to -4 reset the front, rear, side or top preview to
	 * its built-in drawable and clear the pending path; positive tags open the gallery with the
	 * tag as request code, which onActivityResult maps back to the same preview.
	 */
	public void doSelectImage(View v) {
		if (!isRegistered())
			return;
		int i = Integer.decode(v.getTag().toString());
		if (i < 0) {
			switch (i) {
				case -1:		// Front
					((ImageView)findViewById(R.id.imgMyFrontView)).setImageResource(R.drawable.graphic_frontview);
					selFrontImage = "";
					break;
				case -2:		// Rear
					((ImageView)findViewById(R.id.imgMyRearView)).setImageResource(R.drawable.graphic_rearview);
					selRearImage = "";
					break;
				case -3:		// Side
					((ImageView)findViewById(R.id.imgMyRightSideView)).setImageResource(R.drawable.graphic_sideview);
					selRightSideImage = "";
					break;
				case -4:		// Top
					((ImageView)findViewById(R.id.imgMyTopView)).setImageResource(R.drawable.graphic_topview2);
					selTopImage = "";
					break;
			}

		}
		else {
			// The tag doubles as the request code for the picked image
			Intent intent = new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(
					Intent.createChooser(intent, "Select Picture"),
					i);
		}
	}


    /**
     * Handles image picks only: a positive request code with a returned URI. The file path from
     * the media store DATA column goes into the pending sel field and the preview shows the
     * picture scaled by fixBitmap; codes above 4 are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode > 0 && resultCode == Activity.RESULT_OK && null != intent && null != intent.getData()) {
            Uri selectedImage = intent.getData();
            String[] filePathColumn = {MediaStore.Images.Media.DATA};

            Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
            cursor.moveToFirst();

            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            String picturePath = cursor.getString(columnIndex);
            cursor.close();

            Log.v("Image Selected", picturePath);

            Bitmap selbm = null;
            try {
                selbm = MediaStore.Images.Media.getBitmap(this.getContentResolver(), selectedImage);
                ImageView imgFront = null;
                switch (requestCode) {
                    case 1:
                        imgFront = (ImageView) findViewById(R.id.imgMyFrontView);
                        selFrontImage = picturePath;
                        break;
                    case 2:
                        imgFront = (ImageView) findViewById(R.id.imgMyRearView);
                        selRearImage = picturePath;
                        break;
                    case 3:
                        imgFront = (ImageView) findViewById(R.id.imgMyRightSideView);
                        selRightSideImage = picturePath;
                        break;
                    case 4:
                        imgFront = (ImageView) findViewById(R.id.imgMyTopView);
                        selTopImage = picturePath;
                        break;
                    default:
                        return;
                }
                imgFront.setImageBitmap(fixBitmap(selbm));
            } catch (IOException e) {

                e.printStackTrace();
            }
        }
    }

    /**
     * Scales a bitmap so its height lands just at or above 512 pixels, in steps of 0.05 of the
     * original, keeping the aspect ratio. E.g. height 1000: the first loop stops at factor 0.50
     * (500), the second raises it to 0.55, giving 550. A null bitmap or a failed scale returns
     * null.
     */
    public Bitmap fixBitmap(Bitmap bm) {
        double dd = 1.0;
        Bitmap bitmap = null;
        try {
            int width = bm.getWidth();
            int height = bm.getHeight();
            if (height > 512) {
                while (height * dd > 512.0)
                    dd -= .05;
            }
            if ((height * dd) < 512.0) {
                while (height * dd < 512.0)
                    dd += .05;
            }
            width = Math.round(width * (float) dd);
            height = Math.round(height * (float) dd);

            bitmap = Bitmap.createScaledBitmap(bm, width, height, false);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Requests read access to external storage on Android 6 and later when it is not granted; the
     * request does not wait, so the load that follows can still fail and is caught by the caller.
     */
    public void imagePermissionCheck()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
            }

        }

    }
    /**
     * Loads the front-or-rear, side and top images of the current unit into the live and ghost
     * views, using the built-in drawables when no path is stored. The front slot shows the front
     * image when frontOrBackView is 0 and the rear image when it is 1, and topbitmap is replaced
     * too because updateMotorhome warps it. A failure stops the remaining loads and is only
     * printed.
     */
    public void doLoadImages() {
        try {
            ImageView imgTop = (ImageView) findViewById(R.id.imgTopView);
            ImageView imgTop_ghost = (ImageView) findViewById(R.id.imgTopView_ghost);

            ImageView imgFront = (ImageView) findViewById(R.id.imgFrontView);
            ImageView imgFront_ghost = (ImageView) findViewById(R.id.imgFrontView_ghost);

            ImageView imgSide = (ImageView) findViewById(R.id.imgSideView);
            ImageView imgSide_ghost = (ImageView) findViewById(R.id.imgSideView_ghost);

            if (frontOrBackView == 0) {
                if (curFrontImage.isEmpty()) {
                    imgFront.setImageResource(R.drawable.graphic_frontview);
                    imgFront_ghost.setImageResource(R.drawable.graphic_frontview);
                } else {

                    imagePermissionCheck();

                    Bitmap selbm = MediaStore.Images.Media.getBitmap(this.getContentResolver(), Uri.parse("file://" + curFrontImage));
                    imgFront.setImageBitmap(fixBitmap(selbm));
                    imgFront_ghost.setImageBitmap(fixBitmap(selbm));
                }
            } else {
                if (curRearImage.isEmpty()) {
                    imgFront.setImageResource(R.drawable.graphic_rearview);
                    imgFront_ghost.setImageResource(R.drawable.graphic_rearview);
                } else {

                    imagePermissionCheck();

                    Bitmap selbm = MediaStore.Images.Media.getBitmap(this.getContentResolver(), Uri.parse("file://" + curRearImage));
                    imgFront.setImageBitmap(fixBitmap(selbm));
                    imgFront_ghost.setImageBitmap(fixBitmap(selbm));
                }
            }

            if (curRightSideImage.isEmpty()) {
                imgSide.setImageResource(R.drawable.graphic_sideview);
                imgSide_ghost.setImageResource(R.drawable.graphic_sideview);
            } else {

                imagePermissionCheck();

                Bitmap selbm = MediaStore.Images.Media.getBitmap(this.getContentResolver(), Uri.parse("file://" + curRightSideImage));
                imgSide.setImageBitmap(fixBitmap(selbm));
                imgSide_ghost.setImageBitmap(fixBitmap(selbm));

            }
            if (curTopImage.isEmpty()) {
                topbitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.graphic_topview2);
                imgTop.setImageResource(R.drawable.graphic_topview2);
                imgTop_ghost.setImageResource(R.drawable.graphic_topview2);
            } else {
                imagePermissionCheck();

                Bitmap selbm = MediaStore.Images.Media.getBitmap(this.getContentResolver(), Uri.parse("file://" + curTopImage));
                topbitmap = fixBitmap(selbm); // save for redraw
                imgTop.setImageBitmap(topbitmap);
                imgTop_ghost.setImageBitmap(topbitmap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens a fixed web page in the browser.
     */
    public void btnMoreInfoClick(View view) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://maker.example")));

    }

    /**
     * Opens a fixed store page in the browser.
     */
    public void imgMicroClick(View view) {

        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.amazon.com/dp/B075ZJDNCQ")));
    }

    /**
     * Requests a search that openBT starts on the next reconnect tick, and closes the info screen
     * so the progress is visible.
     */
    public void btnScanNow(View view) {
        doDiscover = true;
        startProgress("Scanning...");
        dismissNotFoundScreen(null);
    }

    public void btnRotate(View v) {
    }

    /**
     * Marks orientation 0 as the pending choice by highlighting its icon green and clearing the
     * others; it takes effect only when settings are saved.
     */
    public void btnScreenOrient0(View v) {
        selOrientation = 0;

        ImageView imgOrient0 = (ImageView) findViewById(R.id.imgOrient0);
        imgOrient0.setBackgroundColor(0xff00ee00);
        imgOrient0 = (ImageView) findViewById(R.id.imgOrient1);
        imgOrient0.setBackgroundColor(Color.TRANSPARENT);
        imgOrient0 = (ImageView) findViewById(R.id.imgOrient2);
        imgOrient0.setBackgroundColor(Color.TRANSPARENT);
        imgOrient0 = (ImageView) findViewById(R.id.imgOrient3);
        imgOrient0.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Same as orientation 0, for choice 1.
     */
    public void btnScreenOrient1(View v) {
        selOrientation = 1;

        ImageView imgOrient0 = (ImageView) findViewById(R.id.imgOrient1);
        imgOrient0.setBackgroundColor(0xff00ee00);
        imgOrient0 = (ImageView) findViewById(R.id.imgOrient0);
        imgOrient0.setBackgroundColor(Color.TRANSPARENT);
        imgOrient0 = (ImageView) findViewById(R.id.imgOrient2);
        imgOrient0.setBackgroundColor(Color.TRANSPARENT);
        imgOrient0 = (ImageView) findViewById(R.id.imgOrient3);
        imgOrient0.setBackgroundColor(Color.TRANSPARENT);

    }

    /**
     * Same as orientation 0, for choice 2.
     */
    public void btnScreenOrient2(View v) {
        selOrientation = 2;

        ImageView imgOrient0 = (ImageView) findViewById(R.id.imgOrient2);
        imgOrient0.setBackgroundColor(0xff00ee00);
        imgOrient0 = (ImageView) findViewById(R.id.imgOrient1);
        imgOrient0.setBackgroundColor(Color.TRANSPARENT);
        imgOrient0 = (ImageView) findViewById(R.id.imgOrient0);
        imgOrient0.setBackgroundColor(Color.TRANSPARENT);
        imgOrient0 = (ImageView) findViewById(R.id.imgOrient3);
        imgOrient0.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Same as orientation 0, for choice 3.
     */
    public void btnScreenOrient3(View v) {
        selOrientation = 3;

        ImageView imgOrient0 = (ImageView) findViewById(R.id.imgOrient3);
        imgOrient0.setBackgroundColor(0xff00ee00);
        imgOrient0 = (ImageView) findViewById(R.id.imgOrient1);
        imgOrient0.setBackgroundColor(Color.TRANSPARENT);
        imgOrient0 = (ImageView) findViewById(R.id.imgOrient2);
        imgOrient0.setBackgroundColor(Color.TRANSPARENT);
        imgOrient0 = (ImageView) findViewById(R.id.imgOrient0);
        imgOrient0.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Shared handler for every spinner; each block compares the source with one spinner, so only
     * one block acts per event.
     */
    @Override
    public void onItemSelected(AdapterView<?> arg0, View arg1, int argp, long argi) {
        if (arg0 == findViewById(R.id.selFrontSound)) {
            curFrontSound = argp;
            // Positions above 0 turn the prompt on and swap the spinner icon.
            useFrontAudio = argp > 0;
            if (useFrontAudio)
                ((Spinner) findViewById(R.id.selFrontSound)).setBackgroundResource(R.drawable.volup);
            else
                ((Spinner) findViewById(R.id.selFrontSound)).setBackgroundResource(R.drawable.voldown);

        }
        if (arg0 == findViewById(R.id.selSideSound)) {
            curSideSound = argp;
            useSideAudio = argp > 0;
            if (useSideAudio)
                ((Spinner) findViewById(R.id.selSideSound)).setBackgroundResource(R.drawable.volup);
            else
                ((Spinner) findViewById(R.id.selSideSound)).setBackgroundResource(R.drawable.voldown);
        }

        if (arg0 == findViewById(R.id.selResolution)) {
            curResolution = ((Spinner) findViewById(R.id.selResolution)).getSelectedItem().toString();
        }

        if (arg0 == findViewById(R.id.selRVType)) {
            curRVType = ((Spinner) findViewById(R.id.selRVType)).getSelectedItem().toString();
        }

        // Converts the width and length fields when the units spinner changes: metres to feet
        // multiplies by 3.28084, feet to metres by 0.3048, e.g. 6 ft becomes "1.83".
        // lastUnitOfMeasure blocks a second conversion when the same unit is chosen again, and
        // fields that do not parse count as 1.
        if (arg0 == findViewById(R.id.selUnits)) {
            EditText ux = (EditText) findViewById(R.id.edxLength);
            EditText uy = (EditText) findViewById(R.id.edyLength);
            float fx = 1;
            float fy = 1;
            try {
                fx = Float.parseFloat(ux.getText().toString().replace(",", "."));
            } catch (Exception e) {
                // Nope default
            }
            try {
                fy = Float.parseFloat(uy.getText().toString().replace(",", "."));
            } catch (Exception e) {
                // Nope default
            }

            switch (argp) {
                case 0:
                    if (lastUnitOfMeasure == 1) {
                        fx *= 3.28084;
                        fy *= 3.28084;
                    }
                    lastUnitOfMeasure = 0;
                    break;
                case 1:
                    if (lastUnitOfMeasure == 0) {
                        fx *= 0.3048;
                        fy *= 0.3048;
                    }
                    lastUnitOfMeasure = 1;
                    break;
            }

            ux.setText(new DecimalFormat("0.00").format(fx));
            uy.setText(new DecimalFormat("0.00").format(fy));

        }

        // Changing the front jack stops the running task; the jack timer then connects to the new
        // address, or keeps stopping the task when position 0, No Front Jack, is chosen.
        if (arg0 == findViewById(R.id.selFrontJack)) {
            if (FRJackTask != null)
                FRJackTask.stopWork = true;
            if (argp < 1) {
                curFRJack = "";
            } else {
                TrailerObj jj = jackList.get(argp);
                curFRJack = jj.address;
            }

        }


        // A unit selection drops the current link first; the reconnect timer then opens the chosen
        // unit.
        if (arg0 == findViewById(R.id.unit_spinner)) {

            closeBT();

            Log.v("Spinner", String.format("Item Position %d ID = %d", argp, argi));

            if (argp == 0)
                argp = 1; // "Select:" is only a title

            // Local Device clears the address, which loadSettings turns into local mode.
            if (argp == 1) {
                // Local Device:

                curAddress1 = "";
                saveRecent();
                loadSettings();
                setVisibileItems();
                stopProgress("Using Local Device");
            } else if (argp == unitList.size() - 1) {
                // LAST ONE:
                // Find NEW...
                doDiscover = true;
                // The last entry is Find NEW, which starts a search instead of switching units.
                startProgress("Searching in a moment...");
                return;
            } else if (argp > 1) {
                TrailerObj tt = unitList.get(argp);

                // Save it
                curAddress1 = tt.address;
                saveRecent();
                loadSettings();
                setVisibileItems();


            }
            // Clears the remembered prompts so the new unit's state is spoken.
            lastFrontMessage = 0;
            lastSideMessage = 0;
            if (isShowingSettings)
                doSettings();
        }

    }


    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        this.getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * Runs fillUnitSpinner on the UI thread; the wrapper Runnable executes at once on the caller's
     * thread.
     */
    public void refreshUnitSpinner() {
        Runnable run = new Runnable() {

            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fillUnitSpinner();

                    }
                });

            }
        };
        run.run();
    }

    /**
     * Rebuilds the unit and jack lists from every stored Description_ and Jack_ key and selects
     * the entry whose address equals curAddress1, or the title if none does. The selection
     * listener is removed while the adapter changes, so rebuilding does not count as a unit switch
     * and does not drop the link.
     */
    public void fillUnitSpinner() {
        SharedPreferences sharedPref = this.getPreferences(Context.MODE_PRIVATE);
        Spinner spinner = (Spinner) findViewById(R.id.unit_spinner);
        spinner.setOnItemSelectedListener(null); // Stop this from firing its changed event
        Log.v("fillUnitSpinner()", "start");

        unitList.clear();
        jackList.clear();

        unitList.add(new TrailerObj("x", "Select:"));
        unitList.add(new TrailerObj("", "Local Device"));
        jackList.add(new TrailerObj("", "No Front Jack"));
        Map<String, ?> keys = sharedPref.getAll();
        for (Map.Entry<String, ?> entry : keys.entrySet()) {
            Log.d("fillUnitSpinner()", entry.getKey() + "," + entry.getValue().toString());

            if (entry.getKey().toString().startsWith("Jack_20:15")) {
                // "Jack_" is 5 characters, so substring(5, 22) is the 17-character address.
                jackList.add(new TrailerObj(entry.getKey().toString().substring(5, 22), entry.getValue().toString()));
            } else {
                // The final test accepts any Description_ key, so every stored unit is listed;
                // substring(12, 29) skips the 12-character prefix to take the address, and a key
                // with a shorter suffix throws and is skipped.
                if (entry.getKey().toString().startsWith("Description_20:14") ||
                        entry.getKey().toString().startsWith("Description_20:16") ||
                        entry.getKey().toString().startsWith("Description_20:17") ||
                        entry.getKey().toString().startsWith("Description_88:C2") ||
                        entry.getKey().toString().startsWith("Description_84:68") ||
                        entry.getKey().toString().startsWith("Description_FE:97") ||
                        entry.getKey().toString().startsWith("Description_E1:AA") ||
                        entry.getKey().toString().startsWith("Description_")) {
                    try {
                        unitList.add(new TrailerObj(entry.getKey().toString().substring(12, 29), entry.getValue().toString()));
                    } catch (Exception e) {
                        Log.v("BuildList", "Error! " + entry.getKey().toString());
                    }

                }
            }
        }
        // Scanner
        unitList.add(new TrailerObj("y", "Find NEW..."));
        // In local mode the empty address matches Local Device at position 1; with no match the
        // title at position 0 stays selected.
        int curUnit = 0;
        List<String> list = new ArrayList<String>();
        for (TrailerObj tt : unitList) {
            list.add(tt.description);
            if (tt.address.equals(curAddress1)) {
                curUnit = list.size() - 1;
            }
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.unit_spinner_item, list);
        adapter.setDropDownViewResource(
                R.layout.unit_spinner_item_list);
        spinner.setAdapter(adapter);
        spinner.setSelection(curUnit); // force focus on last selected registered item
        spinner.setOnItemSelectedListener(this);
        if (unitList.size() > 3) // at least one unit besides select + local + find new.
        {
            isRegisteredUser = true;
        }

    }

    /**
     * Hides the info screen and restores the spinner, menu items and main container.
     */
    public void dismissNotFoundScreen(View view) {
        findViewById(R.id.unit_spinner).setVisibility(View.VISIBLE);
        findViewById(R.id.action_settings).setVisibility(View.VISIBLE);
        findViewById(R.id.action_about).setVisibility(View.VISIBLE);
        findViewById(R.id.container).setVisibility(View.VISIBLE);
        findViewById(R.id.vwNoRVLevelFound).setVisibility(View.GONE);
        isShowingInfo = false;
    }

    /**
     * Shows the info overlay with version, build and launch count and makes the contact text
     * clickable; failures while reading package info are only printed.
     */
    private void showInfoScreen() {
        isShowingInfo = true;
        try {

            findViewById(R.id.unit_spinner).setVisibility(View.INVISIBLE);
            findViewById(R.id.action_settings).setVisibility(View.INVISIBLE);
            findViewById(R.id.action_about).setVisibility(View.INVISIBLE);
            findViewById(R.id.container).setVisibility(View.GONE);
            findViewById(R.id.vwNoRVLevelFound).setVisibility(View.VISIBLE);

            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            Integer ver = pInfo.versionCode;

            SpannableString s = new SpannableString(String.format("Version " + version + " Build " + ver
                    + "\nApp Launch Counter: " + Integer.toString(RunCounter)
                    + "\n\nby Alex Sample" +
                    "\n\nQuestions & Comments:\n     support@maker.example"));

            if (s != null) {
                Linkify.addLinks(s, Linkify.ALL);
                TextView x = (TextView) findViewById(R.id.info_message);

                if (x != null) {
                    x.setText(s);
                    x.setMovementMethod(LinkMovementMethod.getInstance());

                }
            }


        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns true in every case; when no unit has been registered yet it first shows the info
     * screen, then marks the user registered so later calls pass silently.
     */
    private boolean isRegistered() {
        if (!isRegisteredUser) {
            showInfoScreen();
            isRegisteredUser = true;
        }
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        if (isShowingSettings || isShowingMemButtons)
            return false;

        int id = item.getItemId();
        // Settings cannot open while the adapter is discovering; the click is then left unhandled.
        if (id == R.id.action_settings) {
            if (!mBluetoothAdapter.isDiscovering())
                doSettings();
            else
                return false;
            return true;
        }
        if (id == R.id.action_about) {
            showInfoScreen();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Back closes the topmost overlay in turn: info screen, settings without saving, memory
     * settings after saving the slot, then the holo view; with none open the task moves to the
     * background instead of finishing.
     */
    @Override
    public void onBackPressed() {
        if (isShowingInfo) {
            dismissNotFoundScreen(null);

        } else {
            if (isShowingSettings) {
                isShowingSettings = false;
                findViewById(R.id.action_settings).setVisibility(View.VISIBLE);
                findViewById(R.id.action_about).setVisibility(View.VISIBLE);
                findViewById(R.id.vwSettings).setVisibility(View.GONE);
            } else {
                if (isShowingMemButtons) {
                    saveMem(curMemButton);
                    findViewById(R.id.vwMemSettings).setVisibility(View.GONE);
                    isShowingMemButtons = false;
                } else {
                    if (findViewById(R.id.vwHoloView).getVisibility() == View.VISIBLE) {

                        btnCloseHoloView(null);
                    } else {
                        moveTaskToBack(false);
                    }
                }
            }
        }
    }

    /**
     * Modal alert with one close button, built on mainact.
     */
    public void myError(String title, String s) {
        new AlertDialog.Builder(mainact).setIcon(android.R.drawable.ic_dialog_alert).setTitle(title).setMessage(s).setPositiveButton(R.string.dlg_close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        })
                .show();
    }

    public void myInfo(String title, String s) {
        new AlertDialog.Builder(mainact).setIcon(android.R.drawable.ic_dialog_info).setTitle(title).setMessage(s).setPositiveButton(R.string.dlg_close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        })
                .show();
    }

    /**
     * Calibrates the slot chosen by doMemSettings, X or Y depending on the button pressed.
     */
    public void calibrateButtonPress(View view) {
        if (view.getId() == R.id.btnCalibrateX) {
            CalibrateMem(editingMem, 0);
        }
        if (view.getId() == R.id.btnCalibrateY) {
            CalibrateMem(editingMem, 1);
        }

    }

    /**
     * Zeroes the chosen axis at the current reading and saves the slot. For a BLE unit on slot 3
     * the unit is told to zero the axis and the local offset becomes 0; otherwise the offset makes
     * UpdateScreen show 0, e.g. raw X 183.5 gives xOffset 3.5 and 360-(180+183.5)+3.5 = 0.
     */
    public void CalibrateMem(Integer memloc, Integer which) {
        //axis (which) = 0 = X 1 = Y 2 = both
        byte[] c = new byte[3];
        switch (which) {
            case 0:
                // Calibrate X
                if (isBLE) {
                    if (memloc == 3) {
                        xOffset = 0;
                        try {
                            c[0] = 26;  // Cal X to 0
                            c[1] = 1; // X = 1 Y = 2
                            setCharacteristicValue(UUID.fromString(UARTSERVICE_SERVICE_UUID), UUID.fromString(UART_TX_CHARACTERISTIC_UUID), c);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Leaves the switch so the phone-side offset below is not applied.
                        break;
                    }
                }

                if (isPhoneLevelData)
                    xOffset = -(180.0 - lastAngleX);
                else
                    xOffset = -(180.0 - lastAngleX);

                break;
            case 1:
                // Calibrate Y
                if (isBLE) {
                    if (memloc == 3) {
                        yOffset = 0;
                        try {
                            c[0] = 26;  // Cal Y to 0
                            c[1] = 2; // X = 1 Y = 2
                            setCharacteristicValue(UUID.fromString(UARTSERVICE_SERVICE_UUID), UUID.fromString(UART_TX_CHARACTERISTIC_UUID), c);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                }

                yOffset = -lastAngleY;
                break;
            // Case 2 zeroes both axes with the local formulas and sends no BLE command.
            case 2:

                if (isPhoneLevelData)
                    xOffset = -(180.0 - lastAngleX);
                else
                    xOffset = -(180.0 - lastAngleX);


                yOffset = -lastAngleY;
                break;
        }

        // Saved under the given slot, which is the edited slot and not necessarily the active one.
        saveMem(memloc);


    }


    /**
     * Opens the settings overlay for the current unit: fills the jack spinner, copies the current
     * values into the dialog and the pending sel fields, and wires Save, Cancel and Delete. Save
     * copies everything back, stores it under editingAddress and refreshes the views; Cancel only
     * hides the dialog.
     */
    void doSettings() {
        Spinner jspinner = (Spinner) findViewById(R.id.selFrontJack);
        // The listener is removed while the adapter is swapped so filling does not count as a jack
        // change.
        jspinner.setOnItemSelectedListener(null);
        int curJack = 0;
        List<String> jlist = new ArrayList<>();
        for (TrailerObj tt : jackList) {
            jlist.add(tt.description);
            if (tt.address.equals(curFRJack))
                curJack = jlist.size() - 1;
        }
        ArrayAdapter<String> jadapter = new ArrayAdapter<String>(this,
                R.layout.unit_spinner_item, jlist);
        jadapter.setDropDownViewResource(R.layout.unit_spinner_item_list);
        jspinner.setAdapter(jadapter);
        jspinner.setSelection(curJack);
        jspinner.setOnItemSelectedListener(this);

        RelativeLayout dlg = (RelativeLayout) findViewById(R.id.vwSettings);
        dlg.setVisibility(View.VISIBLE);
        final EditText edx = (EditText) findViewById(R.id.edxLength);
        final EditText edy = (EditText) findViewById(R.id.edyLength);
        EditText ud = (EditText) findViewById(R.id.edUnitDistanceToHitch);
        TextView lblDes = (TextView) findViewById(R.id.lbldes);
        EditText edDescription = (EditText) findViewById(R.id.edDescription);
        Button sav = (Button) findViewById(R.id.btnSaveSettings);
        Button can = (Button) findViewById(R.id.btnCancelSettings);
        final Button del = (Button) findViewById(R.id.btnDeleteUnit);

        findViewById(R.id.action_settings).setVisibility(View.GONE);
        findViewById(R.id.action_about).setVisibility(View.GONE);

        editingAddress = curAddress1;
        // Only a 17-character address gets its last five characters shown in the label.
        if (curAddress1.length() == 17)
            lblDes.setText("Edit \"" + curAddress1.substring(12, 17) + "\"'s Description:");
        else lblDes.setText("Edit Description:");
        // The audio panel is hidden while settings show; Cancel restores it.
        findViewById(R.id.relAudioOptions).setVisibility(View.GONE);
        isShowingSettings = true;

        sav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Numbers that do not parse keep the previous values.
                EditText edx = (EditText) findViewById(R.id.edxLength);
                try {
                    xLength = Float.parseFloat(edx.getText().toString().replace(",", "."));
                } catch (Exception ignored) {
                }

                EditText edy = (EditText) findViewById(R.id.edyLength);
                try {
                    yLength = Float.parseFloat(edy.getText().toString().replace(",", "."));
                } catch (Exception ignored) {
                }

                final String s = curDescription;
                EditText edDescription = (EditText) findViewById(R.id.edDescription);
                curDescription = edDescription.getText().toString();

                EditText ud = (EditText) findViewById(R.id.edUnitDistanceToHitch);
                try {
                    unitDistanceToHitch = Float.parseFloat(ud.getText().toString().replace(",", "."));
                } catch (Exception ignored) {
                }
                // Saves to the unit that was current when the dialog opened.
                curAddress1 = editingAddress;

                showcompass = ((Switch) findViewById(R.id.swShowCompass)).isChecked();
                showaudio = ((Switch) findViewById(R.id.swShowAudio)).isChecked();
                if(((Switch) findViewById(R.id.swShowGhost)).isChecked())
                    curBackground = 0;
                else
                    curBackground = 1;

                curFrontImage  = selFrontImage ;
                curRearImage   = selRearImage  ;
                curRightSideImage = selRightSideImage ;
                curLeftSideImage  = selLeftSideImage;
                curTopImage    = selTopImage;

                curResolution  = ((Spinner) findViewById(R.id.selResolution)).getSelectedItem().toString();
                curUnitOfMeasure  = ((Spinner) findViewById(R.id.selUnits)).getSelectedItem().toString();
                curRVType  = ((Spinner) findViewById(R.id.selRVType)).getSelectedItem().toString();

                // Saving marks the unit as configured.
                isNewDevice = false;

                int oldOr = curOrientation;
                curOrientation = selOrientation;

                saveRecent();

                saveSettings();

                isShowingSettings = false;
                findViewById(R.id.vwSettings).setVisibility(View.GONE);

                // The spinner is rebuilt only when the description or orientation changed.
                if (!curDescription.equals(s) || curOrientation != oldOr)
                    refreshUnitSpinner();
                findViewById(R.id.action_settings).setVisibility(View.VISIBLE);
                findViewById(R.id.action_about).setVisibility(View.VISIBLE);

                setVisibileItems();
            }
        });

        // Cancel leaves the pending sel values unapplied; they are overwritten the next time
        // settings open.
        can.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isShowingSettings = false;
                View vv = findViewById(R.id.vwSettings);
                vv.setVisibility(View.GONE);
                if (showaudio)
                    findViewById(R.id.relAudioOptions).setVisibility(View.VISIBLE);
                else
                    findViewById(R.id.relAudioOptions).setVisibility(View.GONE);
                findViewById(R.id.action_settings).setVisibility(View.VISIBLE);
                findViewById(R.id.action_about).setVisibility(View.VISIBLE);
            }
        });

        // Delete asks for confirmation, then removes the unit's description, lengths, type, jacks,
        // units, several image paths, all four slots and the new flag, so it no longer appears in
        // the spinner; the shared sensitivity-slider flag is removed as well.
        del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                new AlertDialog.Builder(mainact)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle("Remove Unit")
                        .setMessage("This will remove this unit from your select list.  You can always find it again later to add it back in.  OKAY TO DELETE?")
                        .setPositiveButton("DELETE", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = sharedPref.edit();
                                editor.remove("Description_" + curAddress1);
                                editor.remove("xOffset_" + curAddress1);
                                editor.remove("yOffset_" + curAddress1);
                                editor.remove("xLength_" + curAddress1);
                                editor.remove("yLength_" + curAddress1);
                                editor.remove("unitDistToHitch_" + curAddress1);
                                editor.remove("Type_" + curAddress1);
                                editor.remove("FRJack_" + curAddress1);
                                editor.remove("FLJack_" + curAddress1);
                                editor.remove("RRJack_" + curAddress1);
                                editor.remove("RLJack_" + curAddress1);

                                editor.remove("UnitOfMeasure_" + curAddress1);
                                editor.remove("UnitResolution_" + curAddress1);

                                editor.remove("curFrontImage" + curAddress1);
                                editor.remove("curRearImage" + curAddress1);
                                editor.remove("curRightSideImage" + curAddress1);
                                editor.remove("curLeftSideImage" + curAddress1);

                                editor.remove("ShowSensitivitySlider");

                                editor.remove("xOffset_1_" + curAddress1);
                                editor.remove("yOffset_1_" + curAddress1);
                                editor.remove("sensitivity_1_" + curAddress1);
                                editor.remove("tolerance_1_" + curAddress1);
                                editor.remove("xOffset_2_" + curAddress1);
                                editor.remove("yOffset_2_" + curAddress1);
                                editor.remove("sensitivity_2_" + curAddress1);
                                editor.remove("tolerance_2_" + curAddress1);
                                editor.remove("xOffset_3_" + curAddress1);
                                editor.remove("yOffset_3_" + curAddress1);
                                editor.remove("sensitivity_3_" + curAddress1);
                                editor.remove("tolerance_3_" + curAddress1);
                                editor.remove("xOffset_4_" + curAddress1);
                                editor.remove("yOffset_4_" + curAddress1);
                                editor.remove("sensitivity_4_" + curAddress1);
                                editor.remove("tolerance_4_" + curAddress1);
                                editor.remove("isNew_" + curAddress1);

                                editor.commit();
                                // Clearing the address makes the rebuilt spinner select Local
                                // Device.
                                curAddress1 = "";

                                refreshUnitSpinner();

                                isShowingSettings = false;
                                findViewById(R.id.vwSettings).setVisibility(View.GONE);

                                findViewById(R.id.action_settings).setVisibility(View.VISIBLE);
                                findViewById(R.id.action_about).setVisibility(View.VISIBLE);

                            }
                        })
                        .setNegativeButton(R.string.dlg_close, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();

             }
        });

        // The dialog starts from the stored choices.
        selFrontImage  = curFrontImage ;
        selRearImage   = curRearImage  ;
        selRightSideImage = curRightSideImage ;
        selLeftSideImage  = curLeftSideImage;
        selTopImage = curTopImage ;
        selOrientation = curOrientation;


        ((ImageView) findViewById(R.id.imgOrient0)).setBackgroundColor(Color.TRANSPARENT);
        ((ImageView) findViewById(R.id.imgOrient1)).setBackgroundColor(Color.TRANSPARENT);
        ((ImageView) findViewById(R.id.imgOrient2)).setBackgroundColor(Color.TRANSPARENT);
        ((ImageView) findViewById(R.id.imgOrient3)).setBackgroundColor(Color.TRANSPARENT);

        // The current orientation icon is highlighted green.
        switch (selOrientation) {
            case 0:
                ((ImageView) findViewById(R.id.imgOrient0)).setBackgroundColor(0xFF00EE00);
                break;
            case 1:
                ((ImageView) findViewById(R.id.imgOrient1)).setBackgroundColor(0xFF00EE00);
                break;
            case 2:
                ((ImageView) findViewById(R.id.imgOrient2)).setBackgroundColor(0xFF00EE00);
                break;
            case 3:
                ((ImageView) findViewById(R.id.imgOrient3)).setBackgroundColor(0xFF00EE00);
                break;
        }

        // Previews show the stored images, or the built-in drawables when no path is stored; a
        // failed load leaves the preview as it was.
        ImageView imgMyFront = (ImageView) findViewById(R.id.imgMyFrontView);
        if (curFrontImage.isEmpty())
            imgMyFront.setImageResource(R.drawable.graphic_frontview);
        else {
            try {
                imagePermissionCheck();
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.parse("file://"+curFrontImage));
                imgMyFront.setImageBitmap(fixBitmap(bitmap));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        ImageView imgMyBack = (ImageView) findViewById(R.id.imgMyRearView);
        if (curRearImage.isEmpty())
            imgMyBack.setImageResource(R.drawable.graphic_rearview);
        else {
            try {
                imagePermissionCheck();
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.parse("file://"+curRearImage));
                imgMyBack.setImageBitmap(fixBitmap(bitmap));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        ImageView imgMyRight = (ImageView) findViewById(R.id.imgMyRightSideView);
        if (curRightSideImage.isEmpty())
            imgMyRight.setImageResource(R.drawable.graphic_sideview);
        else {
            try {
                imagePermissionCheck();
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.parse("file://"+curRightSideImage));
                imgMyRight.setImageBitmap(fixBitmap(bitmap));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        ImageView imgMyTop = (ImageView) findViewById(R.id.imgMyTopView);
        if (curTopImage.isEmpty())
            imgMyTop.setImageResource(R.drawable.graphic_topview2);
        else {
            try {
                imagePermissionCheck();
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.parse("file://"+curTopImage));
                imgMyTop.setImageBitmap(fixBitmap(bitmap));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Set before selecting the units spinner, so the resulting selection event sees no change
        // of unit and does not convert the fields.
        lastUnitOfMeasure = (curUnitOfMeasure.equals("Metre"))?1:0;
        ((Spinner)findViewById(R.id.selUnits)).setSelection((curUnitOfMeasure.equals("Metre"))?1:0);

        // An unknown resolution or RV type string leaves its spinner where it is.
        switch (curResolution) {
            case ".01":
                ((Spinner)findViewById(R.id.selResolution)).setSelection(0);
                break;
            case ".10":
                ((Spinner)findViewById(R.id.selResolution)).setSelection(1);
                break;
            case ".25":
                ((Spinner)findViewById(R.id.selResolution)).setSelection(2);
                break;
            case ".50":
                ((Spinner)findViewById(R.id.selResolution)).setSelection(3);
                break;
            case "1.0":
                ((Spinner)findViewById(R.id.selResolution)).setSelection(4);
                break;
        }

        switch (curRVType) {
            case "Trailer":
                ((Spinner)findViewById(R.id.selRVType)).setSelection(0);
                break;
            case "Motorhome":
                ((Spinner)findViewById(R.id.selRVType)).setSelection(1);
                break;
        }

        edx.setText(new DecimalFormat("0.00").format(xLength));
        edy.setText(new DecimalFormat("0.00").format(yLength));
        ud.setText(new DecimalFormat("0.00").format(unitDistanceToHitch));

        edDescription.setText(curDescription);

        // Local mode has no stored unit to delete, so the button is hidden.
        if (curAddress1.isEmpty()) {
            del.setVisibility(View.GONE);
        } else del.setVisibility(View.VISIBLE);

    }

    /**
     * Opens the memory-slot overlay with the slot's title; its close button saves the active slot
     * and restores the audio panel except in driving mode (slot 2).
     */
    void doMemSettings(Integer memloc) {
        editingAddress = curAddress1;
        editingMem = memloc;
        Button can = (Button) findViewById(R.id.btnCancelMemSettings);
        can.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveMem(curMemButton);
                findViewById(R.id.vwMemSettings).setVisibility(View.GONE);
                if (curMemButton != 2) {
                    if (showaudio)
                        findViewById(R.id.relAudioOptions).setVisibility(View.VISIBLE);
                    else
                        findViewById(R.id.relAudioOptions).setVisibility(View.GONE);
                } else
                    findViewById(R.id.relAudioOptions).setVisibility(View.GONE);
                isShowingMemButtons = false;
            }
        });

        TextView tt = (TextView) findViewById(R.id.lblMemoryView);
        switch (memloc) {
            case 1:
                tt.setText("Hitch");
                break;
            case 2:
                tt.setText("Driving Levels");
                break;
            case 3:
                tt.setText("General Levelness");
                break;
            case 4:
                tt.setText("Custom");
                break;
        }
        findViewById(R.id.vwMemSettings).setVisibility(View.VISIBLE);
        isShowingMemButtons = true;
    }

    /**
     * Combines two bytes little-endian, e.g. lb 0x10 and hb 0x02 give 0x0210 = 528; with both
     * inputs in 0-255 the result is 0-65535, while a negative hb gives a negative result.
     */
    int makeInt(int lb, int hb){
        return lb | (hb<<8);
    }

    /**
     * Shows a status line from any thread by posting to the UI thread.
     */
    void dostatus(String ss){
        final String s = ss;
        new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        lblStatus.setText(s);
                        Log.v("dostatus", s);
                    }
                });
            }
        }.run();

    }

    /**
     * Shows the message and the busy indicator, from any thread.
     */
    void startProgress(String msg){
        final String s = msg;
        new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        lblStatus.setText(s);
                        spinner.setVisibility(View.VISIBLE);
                    }
                });
            }
        }.run();

    }

    /**
     * Shows the message and hides the busy indicator, from any thread.
     */
    void stopProgress(String msg){
        final String s = msg;
        new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        lblStatus.setText(s);
                        spinner.setVisibility(View.GONE);
                    }
                });
            }
        }.run();

    }

    /**
     * Clamps degrees to -180..180 for the corner shifts, e.g. 250 becomes 180.
     */
    float valida(double adeg){
       return adeg<-180?-180:adeg>180?180:(float)adeg;
    }
    // Tilts the top-view image by mapping its corners according to the current angles
    void  updateMotorhome(double xdeg,double ydeg){
        if(isPaused)return;
        if(curRVType.equals("Motorhome")){
            if(isupdatingmh) return;
            isupdatingmh = true;

            // Magnification here is 2*sensitivity+1, stronger than the sensitivity+1 used for the
            // side views.
            int se = sensitivity*2;

            int oldw = topbitmap.getWidth();
            int oldh= topbitmap.getHeight();
            // Maps the corners top-left, top-right, bottom-right, bottom-left to points shifted by
            // the magnified angles: pitch widens one edge and narrows the other, roll lowers one
            // side and raises the other. E.g. ydeg 1, xdeg 0, sensitivity 0: top-left goes to (-1,
            // 0), top-right to (w+1, 0), bottom-right to (w-1, h).
            float src2[] = { 0, 0, oldw, 0, oldw, oldh, 0, oldh };

            float dst2[] = { valida(-(float) ydeg * (se + 1)), valida((float) xdeg * (se + 1)),
                    oldw + valida((float) ydeg * (se + 1)),valida(-(float) xdeg * (se + 1)),
                    oldw - valida((float) ydeg * (se + 1)), oldh + valida((float) xdeg * (se + 1)),
                    valida((float) ydeg * (se + 1)), oldh - valida((float) xdeg * (se + 1))};
            // Four point pairs define a full perspective transform.
            matrix2.setPolyToPoly(src2,0,dst2,0,src2.length >> 1);
            // The warped bitmap is built in a runnable posted to the handler; isupdatingmh makes
            // later frames skip until it finishes.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        Bitmap bMatrix2 = Bitmap.createBitmap(topbitmap, 0, 0, topbitmap.getWidth(), topbitmap.getHeight(), matrix2, true);
                        ImageView imgMot = (ImageView) findViewById(R.id.imgTopView);
                        imgMot.setImageBitmap(bMatrix2);
                    }catch(Exception e){e.printStackTrace();}
                    finally {isupdatingmh=false;}
                }
            });
        }
    }


    // Reads the sensor and Bluetooth state, computes the angles and offsets, and updates the views
    void UpdateScreen() {
        float lastw;
        float rot;
        boolean arrowdir;
        double Tanglex;
        double Tangley;
        if (isPaused) {
            return;
        }
        // Nothing is redrawn while the settings dialog is visible.
        View vwSettings = findViewById(R.id.vwSettings);
        if (vwSettings != null && vwSettings.getVisibility() == View.VISIBLE) {
            return;
        }
        if (isupdating) {
            return;
        }
        isupdating = true;
        // Lengths in metres are converted to feet so the height formula below can multiply by 12
        // to get inches.
        double wrk_xLength = xLength;
        double wrk_yLength = yLength;
        if (curUnitOfMeasure.equals("Metre")) {
            wrk_xLength = xLength * 3.28084;    //Convert Metres to feet
            wrk_yLength = yLength * 3.28084;
        }
        double res;
        // Resolution text to step size, e.g. ".10" gives 0.1; rounding below divides by the step
        // so values snap to multiples of it.
        res = Float.valueOf(curResolution);

        ImageView imgFront = (ImageView) findViewById(R.id.imgFrontView);
        ImageView imgFrontGhost = (ImageView) findViewById(R.id.imgFrontView_ghost);
        ImageView imgSide = (ImageView) findViewById(R.id.imgSideView);
        ImageView MHFrontArrow;
        ImageView MHBackArrow;
        ImageView MHLeftArrow;
        ImageView MHRightArrow;
        ImageView lv = (ImageView) findViewById(R.id.imgLeftArrow);
        ImageView rv = (ImageView) findViewById(R.id.imgRightArrow);
        ImageView fav = (ImageView) findViewById(R.id.imgFrontArrow);
        ImageView hol_t = (ImageView) findViewById(R.id.img_holo_top);
        ImageView hol_b = (ImageView) findViewById(R.id.img_holo_bottom);
        ImageView hol_l = (ImageView) findViewById(R.id.img_holo_left);
        ImageView hol_r = (ImageView) findViewById(R.id.img_holo_right);
        ImageView compassimg = (ImageView) findViewById(R.id.imgCompass);
        MHFrontArrow = (ImageView) findViewById(R.id.imgMHRaiseFront);
        MHBackArrow = (ImageView) findViewById(R.id.imgMHRaiseBack);
        MHLeftArrow = (ImageView) findViewById(R.id.imgMHRaiseLeft);
        MHRightArrow = (ImageView) findViewById(R.id.imgMHRaiseRight);
        TextView lblTemp = (TextView) findViewById(R.id.lblTemperature);

        // Trailers show the front view (hidden in the hitch slot) and side view; motorhomes show
        // only the top view. Any other RV type string leaves these views unchanged.
        if (curRVType.equals("Trailer")) {
            if (curMemButton == 1) {
                ((RelativeLayout) findViewById(R.id.relFrontView)).setVisibility(View.INVISIBLE);
            } else {
                ((RelativeLayout) findViewById(R.id.relFrontView)).setVisibility(View.VISIBLE);
            }
            ((RelativeLayout) findViewById(R.id.relSideView)).setVisibility(View.VISIBLE);
            ((RelativeLayout) findViewById(R.id.relTopView)).setVisibility(View.GONE);
        } else if (curRVType.equals("Motorhome")) {
            ((RelativeLayout) findViewById(R.id.relTopView)).setVisibility(View.VISIBLE);
            ((RelativeLayout) findViewById(R.id.relFrontView)).setVisibility(View.GONE);
            ((RelativeLayout) findViewById(R.id.relSideView)).setVisibility(View.GONE);
        }
        // See if you need to hide the FR Jack controls
        findViewById(R.id.relFrontJackControls).setVisibility(View.GONE);
        // Local copy, since a finishing jack task sets FRJackTask to null from its own thread.
        ConnectJackTask frJack = FRJackTask;
        if (frJack != null) {
            if (frJack.jSocket != null) {
                if (frJack.jSocket.isConnected()) {
                    // Jack controls show for slots 1, 3 and 4 while the jack socket is connected,
                    // but not in driving mode.
                    switch (curMemButton) {
                        case 1:
                            findViewById(R.id.relFrontJackControls).setVisibility(View.VISIBLE);
                            break;
                        case 2:
                            break;
                        case 3:
                            findViewById(R.id.relFrontJackControls).setVisibility(View.VISIBLE);
                            break;
                        case 4:
                            findViewById(R.id.relFrontJackControls).setVisibility(View.VISIBLE);
                            break;
                    }
                }
            }
        }
        // Show the hitch view or the compass
        switch (curMemButton) {
            case 1:
                compassimg.setVisibility(View.GONE);
                findViewById(R.id.relHitchView).setVisibility(View.VISIBLE);
                break;
            default:
                if (showcompass) {
                    compassimg.setVisibility(View.VISIBLE);
                }
                break;
        }

        if (curMemButton == 2) {
            (findViewById(R.id.relDriveControls)).setVisibility(View.VISIBLE);
        } else {
            (findViewById(R.id.relDriveControls)).setVisibility(View.GONE);
        }

        // Set color if using auto front right jack
        if (autoFRJack) {
            // In auto mode only the arrow for the direction currently being driven is shown.
            findViewById(R.id.btnFRAutoLevel).setBackgroundColor(Color.RED);
            findViewById(R.id.imgFrontJackDown).setVisibility(View.GONE);
            findViewById(R.id.imgFrontJackUp).setVisibility(View.GONE);
            if (frJack != null) {
                switch (frJack.jackdir) {
                    case -1:
                        findViewById(R.id.imgFrontJackDown).setVisibility(View.VISIBLE);
                        break;
                    case 1:
                        findViewById(R.id.imgFrontJackUp).setVisibility(View.VISIBLE);
                        break;
                }
            }
        } else {
            findViewById(R.id.btnFRAutoLevel).setBackgroundColor(Color.WHITE);
            findViewById(R.id.imgFrontJackDown).setVisibility(View.VISIBLE);
            findViewById(R.id.imgFrontJackUp).setVisibility(View.VISIBLE);
        }

        if (showcompass) {
            ((ImageView) findViewById(R.id.imgCompass)).setRotation(mCurrentDegree);
        } else {
            ((ImageView) findViewById(R.id.imgCompass)).setVisibility(View.GONE);
        }


        // The first frame in local mode runs the registration check once; since isRegistered
        // returns true, drawing continues.
        if (isLocalMode) {
            if (isFirstRun) {
                isFirstRun = false;
                if (!isRegistered()) {
                    isupdating = false;
                    return;
                }
            }
        }

        // A unit is expected but not connected: arrows are hidden, images reset flat and
        // auto-level cancelled, and the checks below decide whether to go on.
        if (!isLocalMode && (isConnecting || (mmDevice1 == null))) {
            MHFrontArrow.setVisibility(View.INVISIBLE);
            MHBackArrow.setVisibility(View.INVISIBLE);
            MHLeftArrow.setVisibility(View.INVISIBLE);
            MHRightArrow.setVisibility(View.INVISIBLE);

            lv.setVisibility(View.INVISIBLE);
            rv.setVisibility(View.INVISIBLE);
            imgFront.setRotation(0f);
            fav.setVisibility(View.INVISIBLE);
            imgSide.setRotation(0f);
            ((TextView) findViewById(R.id.lblUsingInternal)).setVisibility(View.GONE);
            lblTemp.setText("");
            updateMotorhome(0.0, 0.0);
            autoFRJack = false;
        }
        // Hide the status label in local mode when not connecting or discovering
        if (isLocalMode && !(isConnecting) && !isDiscovering) {
            (findViewById(R.id.lblStatus)).setVisibility(View.GONE);
        } else {
            (findViewById(R.id.lblStatus)).setVisibility(View.VISIBLE);
        }

        // No drawing while connecting, or while discovery runs for a remote unit.
        if (isConnecting) {
            isupdating = false;
            return;
        }
        if (mBluetoothAdapter.isDiscovering() && !isLocalMode) {
            isupdating = false;
            return;
        }

        // Let's check for updated data.
        if (!isLocalMode) {
            Date nd = new Date();
            // Remote data older than 6 s counts as a lost link; closeBT resets lastPacket so the
            // next timeout counts from now.
            if ((nd.getTime() - lastPacket.getTime()) > 6000) {
                Log.v("UpdateScreen", "Data Timeout");
                closeBT();
                isupdating = false;
                return;
            }
        } else {
            // Local mode waits for the first phone sensor reading.
            if (!isPhoneLevelData) {
                isupdating = false; //Wait until new data is received
                return;
            }
            if (!isLocalMode) {      //This should never fire if mode is Internal
                isupdating = false;
                return;
            }
        }

        double anglex;
        double angley;
        // prog+1 is the display magnification: sensitivity 0 tilts the images by the true angle,
        // 30 by 31 times it.
        int prog = sensitivity;
        if (isBLE) {
            // All three branches compute roll the same way, 180 minus the raw angle plus the
            // offset; for phone and classic data it is then wrapped, so a raw 180 or -180 reads as
            // 0. They differ only in the internal-sensor label.
            anglex = 360.0 - (180.0 + lastAngleX) + xOffset;
            ((TextView) findViewById(R.id.lblUsingInternal)).setVisibility(View.GONE);
        } else {
            if (isPhoneLevelData && isLocalMode) {
                anglex = 360.0 - (180.0 + lastAngleX) + xOffset;
                ((TextView) findViewById(R.id.lblUsingInternal)).setVisibility(View.VISIBLE);
            } else {
                anglex = 360.0 - (180.0 + lastAngleX) + xOffset;
                ((TextView) findViewById(R.id.lblUsingInternal)).setVisibility(View.GONE);
            }
        }
        // Force angle to -180 to +180 range for non-BLE
        if (!isBLE) {
            // e.g. 190 becomes -170 and -200 becomes 160.
            while (anglex > 180) {
                anglex -= 360;
            }
            while (anglex < -180) {
                anglex += 360;
            }
        }
        // Height difference across the width: feet times 12 gives inches, times tan(angle); e.g. 6
        // ft at 1° gives 72 × 0.01746 ≈ 1.26 in.
        xInches = wrk_xLength * 12 * Math.tan(Math.toRadians(anglex));
        double xCm = xInches * 2.54;
        double sanglex = (anglex * (float) (prog + 1));
        anglexAdj = anglex;
        // Rounds to the step by multiplying by 1/res, rounding and dividing back, e.g. 1.26 at
        // ".25" becomes 1.25.
        xInches = Math.round(xInches * (1 / res)) / (1 / res);
        xCm = Math.round(xCm * (1 / res)) / (1 / res);
        Tanglex = anglex;
        TxInches = wrk_xLength * 12 * Math.tan(Math.toRadians(anglex));
        TxCm = TxInches * 2.54;
        Tanglex = Math.round(Tanglex * (1 / res)) / (1 / res);
        TxInches = Math.round(TxInches * (1 / res)) / (1 / res);
        TxCm = Math.round(TxCm * (1 / res)) / (1 / res);

        if (isBLE) {
            // BLE pitch is negated after adding the offset; phone and classic data keep the sign
            // and are wrapped below.
            angley = -(lastAngleY + yOffset);
        } else if (isPhoneLevelData) {
            angley = +(lastAngleY + yOffset);
        } else {
            angley = +(lastAngleY + yOffset);
        }
        // Force angle to -270 to +90 range for non BLE
        if (!isBLE) {
            // Pitch is wrapped into -270..90, e.g. 100 becomes -260.
            while (angley > 90) {
                angley -= 360;
            }
            while (angley < -270) {
                angley += 360;
            }
        }
        yInches = wrk_yLength * 12 * Math.tan(Math.toRadians(angley));
        double sangley = angley * (float) (prog + 1);
        angleyAdj = angley;
        // The displayed pitch is the distance to the target, target minus current, so at the
        // target it shows 0 even when the vehicle is not level.
        Tangley = targetAngleY - angley;
        TyInches = wrk_yLength * 12 * Math.tan(Math.toRadians(Tangley));
        TyCm = TyInches * 2.54;
        Tangley = Math.round(Tangley * (1 / res)) / (1 / res);
        TyInches = Math.round(TyInches * (1 / res)) / (1 / res);
        TyCm = Math.round(TyCm * (1 / res)) / (1 / res);

        try {
            //Update Side Label Elements
            imgSide.setRotation((float) sangley);       // The side image
            // The holo left and right images are turned 90° either side of the same magnified
            // pitch.
            hol_l.setRotation((float) (90 - sangley));    // the holographic image
            hol_r.setRotation((float) (90 + sangley));
            refreshHitchTarget();
            TextView ty = (TextView) findViewById(R.id.lblyfinal);
            ty.setText(new DecimalFormat("+0.00;-0.00").format(Tangley) + "º");
            TextView iy = (TextView) findViewById(R.id.lblyInches);
            if (curUnitOfMeasure.equals("Metre")) {
                iy.setText(new DecimalFormat("0.00").format(TyCm) + "cm");
            } else {
                iy.setText(new DecimalFormat("0.00").format(TyInches) + "in");
            }
            ((TextView) findViewById(R.id.lblMHFBDegrees)).setText(new DecimalFormat("+0.00;-0.00")
                    .format(Tangley) + "º");
            if (curUnitOfMeasure.equals("Metre")) {
                ((TextView) findViewById(R.id.lblMHFBInches))
                        .setText(new DecimalFormat("0.00").format(TyCm) + "cm");
            } else {
                ((TextView) findViewById(R.id.lblMHFBInches))
                        .setText(new DecimalFormat("0.00").format(TyInches) + "in");
            }
            // 1 = above the target angle
            // -1 = below the target angle
            // 0 = level within tolerance
            int sLevel;
            // Level when the pitch is inside the tolerance band around the target; e.g. target 0,
            // tolerance 0.1: 0.05 is level, 0.2 is above (1), -0.2 below (-1).
            if (angley > (targetAngleY + angleyMin) && angley < (targetAngleY + angleyMax)) {
                sLevel = 0;
            } else if (angley > targetAngleY) {
                sLevel = 1;
            } else {
                sLevel = -1;
            }
            // Driving mode counts as level: no pitch arrows, and an auto-driven jack is set idle.
            if (curMemButton == 2) {
                sLevel = 0;
            }
            switch (sLevel) {
                case -1:
                    fav.setVisibility(View.VISIBLE);
                    arrowAnimFront.start();

                    if (frontOrBackArrows == 0) {
                        MHFrontArrow.setVisibility(View.VISIBLE);
                        MHBackArrow.setVisibility(View.INVISIBLE);
                    } else {
                        MHFrontArrow.setVisibility(View.INVISIBLE);
                        MHBackArrow.setVisibility(View.VISIBLE);
                    }
                    // Motorhome Top View Arrows
                    animMHFront.start();
                    animMHBack.start();

                    fav.setRotation(180);
                    MHFrontArrow.setRotation(180f);
                    MHBackArrow.setRotation(0f);
                    ((TextView) findViewById(R.id.barFrontToBack)).setVisibility(View.INVISIBLE);
                    ((TextView) findViewById(R.id.barTopFrontToBack)).setVisibility(View.INVISIBLE);
                    // In auto mode below target drives the jack with direction -1, above target
                    // with 1, and level sets it idle; the jack task sends the matching command.
                    if (autoFRJack) {
                        if (FRJackTask != null) {
                            FRJackTask.jackdir = -1;
                        }
                    }
                    break;
                case 1:
                    fav.setVisibility(View.VISIBLE);
                    if (frontOrBackArrows == 0) {
                        MHFrontArrow.setVisibility(View.VISIBLE);
                        MHBackArrow.setVisibility(View.INVISIBLE);
                    } else {
                        MHFrontArrow.setVisibility(View.INVISIBLE);
                        MHBackArrow.setVisibility(View.VISIBLE);
                    }
                    arrowAnimFront.start();
                    // Motorhome Top View Arrows
                    animMHFront.start();
                    animMHBack.start();
                    ((TextView) findViewById(R.id.barFrontToBack)).setVisibility(View.INVISIBLE);
                    ((TextView) findViewById(R.id.barTopFrontToBack)).setVisibility(View.INVISIBLE);

                    fav.setRotation(0);
                    MHFrontArrow.setRotation(0f);
                    MHBackArrow.setRotation(180f);
                    if (autoFRJack) {
                        if (FRJackTask != null) {
                            FRJackTask.jackdir = 1;
                        }
                    }
                    break;
                default:
                    // Disable Motorhome Top View arrows
                    fav.setVisibility(View.INVISIBLE);
                    arrowAnimFront.stop();
                    MHFrontArrow.setVisibility(View.INVISIBLE);
                    MHBackArrow.setVisibility(View.INVISIBLE);
                    animMHFront.stop();
                    animMHBack.stop();
                    MHFrontArrow.setRotation(0f);
                    MHBackArrow.setRotation(180f);
                    if (curMemButton == 2) {    // Hide the center level indicator in the driving view
                        ((TextView) findViewById(R.id.barFrontToBack)).setVisibility(View.INVISIBLE);
                        ((TextView) findViewById(R.id.barTopFrontToBack)).setVisibility(View.INVISIBLE);
                    } else {
                        ((TextView) findViewById(R.id.barFrontToBack)).setVisibility(View.VISIBLE);
                        ((TextView) findViewById(R.id.barTopFrontToBack)).setVisibility(View.VISIBLE);
                    }
                    if (autoFRJack) {
                        if (FRJackTask != null) {
                            FRJackTask.jackdir = 0;
                        }
                    }
                    break;
            }

        } catch (Exception e) {
            Log.e("Display Y Value", e.getMessage());
        }
        //Update X Value labels
        lastw = (float) lastwX;
        try {
            if (curMemButton == 2) {        // Handle Driving view leveling differently from stationary view
                // Sway shifts the front image sideways by rate times slider pixels, e.g. 2°/s at
                // 50 moves it 100 px; opposite left and right padding keeps its width.
                int p = ((SeekBar) findViewById(R.id.seekGXSensitivity)).getProgress();
                swayDist = p;
                float slid = lastw * swayDist;

                if (frontOrBackView == 1) {
                    imgFront.setPadding(Math.round(-slid), 0, Math.round(slid), 0);
                } else {
                    imgFront.setPadding(Math.round(-slid), 0, Math.round(slid), 0);
                }
                // In driving mode the rear view is mirrored vertically and turned 180° while the
                // ghost shows the roll, so the live image stays upright while sliding.
                if (frontOrBackView == 1) {
                    imgFront.setScaleY(-1.0f);
                    imgFrontGhost.setScaleY(-1.0f);
                    rot = (float) (180.0-sanglex);
                    imgFront.setRotation(180);
                    imgFrontGhost.setRotation(rot);
                } else {
                    imgFront.setScaleY(1f);
                    imgFrontGhost.setScaleY(1f);
                    rot = (float) sanglex;
                    imgFront.setRotation(0f);
                    imgFrontGhost.setRotation(rot);
                }
            } else {
                // Stationary: the live front image tilts by the magnified roll, negated for the
                // rear view, while the ghost stays flat as a reference.
                if (frontOrBackView == 1) {
                    imgFront.setScaleY(1f);
                    imgFrontGhost.setScaleY(1f);
                    rot = (float) -sanglex;
                    imgFrontGhost.setRotation(0);
                } else {
                    imgFront.setScaleY(1f);
                    imgFrontGhost.setScaleY(1f);
                    rot = (float) sanglex;
                    imgFrontGhost.setRotation(0);
                }
                imgFront.setPadding(0, 0, 0, 0);
                imgFront.setRotation(rot);
            }

            hol_t.setRotation((float) sanglex);
            hol_b.setRotation((float) (180 - sanglex));

            // Inside the level band, or in driving mode, the roll arrows are hidden; otherwise one
            // arrow shows the side to raise.
            if ((curMemButton == 2)
                    || (anglex > anglexMin && anglex < anglexMax)) {  // level or driving: hide the arrows
                lv.setVisibility(View.GONE);
                rv.setVisibility(View.GONE);
                arrowAnimLeft.stop();
                arrowAnimRight.stop();
                MHLeftArrow.setVisibility(View.GONE);
                MHRightArrow.setVisibility(View.GONE);
                animMHLeft.stop();
                animMHRight.stop();
                if (curMemButton == 2) {
                    ((TextView) findViewById(R.id.barTopSideToSide)).setVisibility(View.GONE);
                    ((TextView) findViewById(R.id.barSideToSide)).setVisibility(View.GONE);
                } else {
                    ((TextView) findViewById(R.id.barTopSideToSide)).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.barSideToSide)).setVisibility(View.VISIBLE);
                }
            } else {
                arrowdir = false;               // false shows the left arrow
                // Positive roll picks the right arrow; trailers viewed from behind swap it so the
                // arrow matches what the viewer sees.
                if (anglex > 0) {
                    arrowdir = true;
                }
                // Trailers swap the arrow direction when frontOrBackView is 1
                if (!curRVType.equals("Motorhome")) {
                    if (frontOrBackView == 1) {  // swap the direction
                        if (arrowdir) {
                            arrowdir = false;
                        } else {
                            arrowdir = true;
                        }
                    }
                }
                if (arrowdir) {     // Right arrow
                    rv.setVisibility(View.VISIBLE);
                    arrowAnimRight.start();
                    lv.setVisibility(View.GONE);
                    arrowAnimLeft.stop();
                    MHRightArrow.setVisibility(View.GONE);
                    animMHRight.stop();
                    MHLeftArrow.setVisibility(View.VISIBLE);    // Option to Raise Left
                    animMHLeft.start();

                } else {
                    rv.setVisibility(View.GONE);
                    arrowAnimRight.stop();
                    lv.setVisibility(View.VISIBLE);
                    arrowAnimLeft.start();
                    MHRightArrow.setVisibility(View.VISIBLE);   // Option to Raise Right
                    animMHRight.start();
                    MHLeftArrow.setVisibility(View.GONE);
                    animMHLeft.stop();
                }
                ((TextView) findViewById(R.id.barSideToSide)).setVisibility(View.INVISIBLE);
                ((TextView) findViewById(R.id.barTopSideToSide)).setVisibility(View.INVISIBLE);
            }
            TextView lx = (TextView) findViewById(R.id.lblxfinal);
            lx.setText(new DecimalFormat("+0.00;-0.00").format(Tanglex) + "º");
            TextView ix = (TextView) findViewById(R.id.lblxInches);
            if (curUnitOfMeasure.equals("Metre")) {
                ix.setText(new DecimalFormat("0.00").format(TxCm) + "cm");
            } else {
                ix.setText(new DecimalFormat("0.00").format(TxInches) + "in");
            }
            ((TextView) findViewById(R.id.lblMHSSDegrees)).setText(new DecimalFormat("+0.00;-0.00")
                    .format(Tanglex) + "º");
            if (curUnitOfMeasure.equals("Metre")) {
                ((TextView) findViewById(R.id.lblMHSSInches)).setText(new DecimalFormat("0.00").format(TxCm) + "cm");
            } else {
                ((TextView) findViewById(R.id.lblMHSSInches))
                        .setText(new DecimalFormat("0.00").format(TxInches) + "in");
            }
            // The motorhome top view uses the rounded display angles.
            updateMotorhome(Tanglex, Tangley);
        } catch (Exception e) {
            Log.e("Display X Value", e.getMessage());
        }

        //Update Temperature
        if (!isLocalMode) {
            // Celsius to Fahrenheit, e.g. 25 °C gives 77 °F.
            Float deg = (float) (lastTemperature * 1.8 + 32.0);
            lblTemp.setText(new DecimalFormat("0.0").format(lastTemperature) + "ºC"
                    + "/" + new DecimalFormat("0.0").format(deg) + "ºF");
        } else {
            lblTemp.setText("");
        }

        ((TextView) findViewById(R.id.lblGX)).setText(new DecimalFormat("0.00").format(lastw) + " º/s");
        // Sway above 1°/s in either direction shows in red.
        if (Math.abs(lastw) > 1.0f) {
            ((TextView) findViewById(R.id.lblGX)).setTextColor(Color.RED);
        } else {
            ((TextView) findViewById(R.id.lblGX)).setTextColor(Color.GREEN);
        }

        isupdating = false;
        return;
    }


    /**
     * Builds one spoken sentence from roll and pitch prompts and speaks it. A prompt is added only
     * when its state differs from the last one spoken for that axis, and the memory is cleared
     * after 3 s so the state is repeated. It runs only when voice is chosen for an axis and either
     * local mode is on or a unit is held.
     */
    void doAudioPrompts() {
        String speaks = "";
        if ((isLocalMode || mmDevice1 != null) && (curFrontSound == 1 || curSideSound == 1)) {
            View v = findViewById(R.id.vwSettings);
            //no prompts while the settings view is showing
            if (v == null || v.getVisibility() != View.VISIBLE) {
                String xspeak;
                String yspeak;
                if (curUnitOfMeasure.equals("Metre")) {
                    xspeak = new DecimalFormat("0.0").format(Math.abs(TxCm)) + " centimeters";
                    yspeak = new DecimalFormat("0.0").format(Math.abs(TyCm)) + " centimeters";
                } else {
                    xspeak = new DecimalFormat("0.0").format(Math.abs(TxInches)) + " inches";
                    yspeak = new DecimalFormat("0.0").format(Math.abs(TyInches)) + " inches";
                }
                //after 3 seconds the last messages may be repeated
                if (new Date().getTime() - lastAudioPrompt.getTime() > 3000L) {
                    lastSideMessage = 0;
                    lastFrontMessage = 0;
                }
                // Roll prompts are skipped in the hitch slot.
                if (curMemButton > 1) {
                    if (anglexAdj > anglexMin && anglexAdj < anglexMax) {
                        if (useFrontAudio && lastFrontMessage != 3 && tts != null) {
                            if (curFrontSound == 1) {
                                speaks = speaks + "Side to side is level. ";
                            }
                            lastFrontAudioPos = lastAngleX;
                            lastFrontMessage = 3;
                            lastAudioPrompt = new Date();
                            lastSideMessage = 0;
                        }
                    } else {
                        boolean sLevel;
                        if (anglexAdj > 0.0) {
                            sLevel = true;
                        } else {
                            sLevel = false;
                        }
                        // Motorhomes and trailers viewed from behind invert which side to raise.
                        if (curRVType.equals("Motorhome")) {
                            sLevel = !sLevel;
                        } else if (frontOrBackView == 1) {
                            sLevel = !sLevel;
                        }
                        if (sLevel) {
                            if (useFrontAudio && lastFrontMessage != 2 && tts != null) {
                                if (curFrontSound == 1) {
                                    speaks = speaks + "Raise the right side " + xspeak + ".";
                                }
                                lastFrontAudioPos = lastAngleX;
                                lastFrontMessage = 2;
                                lastAudioPrompt = new Date();
                            }
                        } else if (useFrontAudio && lastFrontMessage != 1 && tts != null) {
                            if (curFrontSound == 1) {
                                speaks = speaks + "Raise the left side " + xspeak + ".";
                            }
                            lastFrontAudioPos = lastAngleX;
                            lastFrontMessage = 1;
                            lastAudioPrompt = new Date();
                        }
                    }
                }
                // Pitch uses the band around the target; above it a trailer is told to raise the
                // front, e.g. "Raise the front 1.3 inches."
                if (angleyAdj > targetAngleY + angleyMin && angleyAdj < targetAngleY + angleyMax) {
                    if (useSideAudio && lastSideMessage != 3 && tts != null) {
                        lastSideAudioPos = lastAngleY;
                        lastSideMessage = 3;
                        lastAudioPrompt = new Date();
                        if (curSideSound == 1) {
                            speaks = speaks + "Front to back is Level. ";
                        }
                    }
                } else {
                    boolean sLevel;
                    if (angleyAdj > targetAngleY) {
                        sLevel = true;
                    } else {
                        sLevel = false;
                    }
                    if (sLevel) {
                        if (useSideAudio && lastSideMessage != 1 && tts != null) {
                            lastSideAudioPos = lastAngleY;
                            lastSideMessage = 1;
                            lastAudioPrompt = new Date();
                            if (curSideSound == 1) {
                                // Motorhome wording follows frontOrBackArrows: front arrows speak
                                // of the front, back arrows of the back with the opposite verb.
                                if (curRVType.equals("Motorhome")) {
                                    if (frontOrBackArrows == 0) {
                                        speaks = speaks + "Raise the front " + yspeak + ".";
                                    } else {
                                        speaks = speaks + "Lower the back " + yspeak + ".";
                                    }
                                } else {
                                    speaks = speaks + "Raise the front " + yspeak + ".";
                                }
                            }
                        }
                    } else if (useSideAudio && lastSideMessage != 2 && tts != null) {
                        lastSideAudioPos = lastAngleY;
                        lastSideMessage = 2;
                        lastAudioPrompt = new Date();
                        if (curSideSound == 1) {
                            if (curRVType.equals("Motorhome")) {
                                if (frontOrBackArrows == 0) {
                                    speaks = speaks + "Lower the front " + yspeak + ".";
                                } else {
                                    speaks = speaks + "Raise the back " + yspeak + ".";
                                }
                            } else {
                                speaks = speaks + "Lower the front " + yspeak + ".";
                            }
                        }
                    }
                }
                if (!speaks.isEmpty()) {
                    // QUEUE_FLUSH replaces anything still being spoken.
                    tts.speak(speaks, TextToSpeech.QUEUE_FLUSH, null);
                }
            }
        }
    }

    /**
     * Blocking reader for the classic unit, run on the connect task's thread until stopWorker1 is
     * set or a packet read fails. A packet is 0x55, a type byte, three 16-bit little-endian
     * values, a 16-bit temperature and one skipped byte, 11 bytes in all; other bytes are skipped
     * until the next 0x55.
     */
    void beginListenForData() {
        stopWorker1 = false;
        readBufferPosition = 0;
        readBuffer = new byte[1024];
        isBLE = false;
        Log.v("beginListenForData", "Started");
        while (!Thread.currentThread().isInterrupted() && !stopWorker1) {
            // While a connect is in progress the loop spins without reading.
            if (isConnecting) {
                continue;
            }
            try {
                // read blocks until a byte arrives; closing the stream in closeBT makes it throw,
                // and the loop then ends because stopWorker1 is set.
                mmInputStream.available();
                int b = mmInputStream.read();
                //packets start with 0x55
                if (b != 0x55) {
                    continue;
                }
                try {
                    int ptype = mmInputStream.read();
                    // Acceleration (0x51), rate (0x52) and angle (0x53) packets are decoded; any
                    // other type byte restarts the search for 0x55.
                    if (ptype != 0x51 && ptype != 0x52 && ptype != 0x53) {
                        continue;
                    }
                    // A valid header marks classic data as current and resets the 6 s timeout.
                    isPhoneLevelData = false;
                    lastPacket = new Date();
                    isBLE = false;
                    switch (ptype) {
                        case 0x51: {
                            //acceleration
                            int vl = mmInputStream.read();
                            int vh = mmInputStream.read();
                            float vvx = makeInt(vl, vh);
                            // Raw value times 16/32768, e.g. 2048 gives 1.0 g, then smoothed with
                            // alpha 0.99.
                            vvx = vvx / 32768f * 16f;
                            lastgX = unitAccelAlpha * lastgX + (1.0f - unitAccelAlpha) * vvx;
                            vl = mmInputStream.read();
                            vh = mmInputStream.read();
                            float vvy = makeInt(vl, vh);
                            vvy = vvy / 32768f * 16f;
                            lastgY = unitAccelAlpha * lastgY + (1.0f - unitAccelAlpha) * vvy;
                            vl = mmInputStream.read();
                            vh = mmInputStream.read();
                            float vvz = makeInt(vl, vh);
                            vvz = vvz / 32768f * 16f;
                            lastgZ = unitAccelAlpha * lastgZ + (1.0f - unitAccelAlpha) * vvz;
                            break;
                        }
                        case 0x52: {
                            //rotational rates
                            int vl = mmInputStream.read();
                            int vh = mmInputStream.read();
                            float vxx = makeInt(vl, vh);
                            // Scaled to 2000°/s full range and truncated to a short; results above
                            // 2000 are folded back to negatives, e.g. raw 49152 gives 3000 and
                            // then -1000. X is also negated.
                            vxx = (short) (vxx / 32768f * 2000f);
                            if (vxx > 2000f) vxx = -(4000f - vxx);
                            vxx = vxx * -1f;
                            lastwX = unitSwayAlpha * lastwX + (1.0f - unitSwayAlpha) * vxx;
                            vl = mmInputStream.read();
                            vh = mmInputStream.read();
                            float vyx = makeInt(vl, vh);
                            vyx = (short) (vyx / 32768.0 * 2000.0);
                            if (vyx > 2000f) vyx = -(4000f - vyx);
                            lastwY = unitSwayAlpha * lastwY + (1.0f - unitSwayAlpha) * vyx;
                            vl = mmInputStream.read();
                            vh = mmInputStream.read();
                            float vzx = makeInt(vl, vh);
                            vzx = (short) (vzx / 32768.0 * 2000.0);
                            if (vzx > 2000f) vzx = -(4000f - vzx);
                            lastwZ = unitSwayAlpha * lastwZ + (1.0f - unitSwayAlpha) * vzx;
                            break;
                        }
                        case 0x53: {
                            //angles
                            int vl = mmInputStream.read();
                            int vh = mmInputStream.read();
                            float lx = makeInt(vl, vh);
                            // Roll: raw/32768×180+180 gives 180-540. Values between 200 and 500
                            // are smoothed with the previous reading and brought back below 360;
                            // others pass unsmoothed. lastAngleX then stores 180 plus the result.
                            lx = (float) (lx / 32768.0 * 180.0 + 180.0);
                            if ((lx > 200f) && (lx < 500f)) {
                                lx = unitAlpha * lastX + (1.0f - unitAlpha) * lx;
                                lastX = lx;
                                if (lx > 360.0) lx = lx - 360f;
                            }
                            lastAngleX = 180f + lx;
                            vl = mmInputStream.read();
                            vh = mmInputStream.read();
                            float ly = makeInt(vl, vh);
                            // Pitch: raw/32768×180-180, negatives shifted up by 360, then 180
                            // taken off; e.g. raw 0 gives -180, becomes 180, and is stored as 0.
                            ly = (float) (ly / 32768.0 * 180.0 - 180.0);
                            if (ly < 0.0) ly = ly + 360f;
                            lastAngleY = ly - 180f;
                            vl = mmInputStream.read();
                            vh = mmInputStream.read();
                            float lz = makeInt(vl, vh);
                            // Yaw is only smoothed and stored.
                            lz = (float) (lz / 32768.0 * 180.0);
                            lastAngleZ = unitAlpha * lastAngleZ + (1.0f - unitAlpha) * lz;
                            break;
                        }
                        default:
                            break;
                    }
                    // Each packet type ends with a two-byte temperature whose high byte is read as
                    // signed, so readings below zero come out negative; value/340+36.25 gives °C,
                    // e.g. 0 gives 36.25.
                    int vl = mmInputStream.read();
                    int vh = (byte) mmInputStream.read();
                    lastTemperature = makeInt(vl, vh);
                    lastTemperature = lastTemperature / 340.0 + 36.25;
                    //last byte of the packet is skipped
                    mmInputStream.read();
                } catch (Exception e) {
                    Log.v("beginListenForData", "Read Data Error " + e.getMessage());
                    // A failed packet read ends the loop, which returns to the connect task and
                    // its closeBT.
                    break;
                }
            } catch (IOException ex) {
                Log.v("beginListenForData", "Read Header Error " + ex.getMessage());
            }
        }
    }

    /**
     * Called from the reconnect timer thread: a pending search request starts discovery;
     * otherwise, outside local mode and discovery and with no open classic socket, it starts the
     * connect task for the unit's type. Does nothing while a connect is in progress.
     */
    void openBT() {
        if (isConnecting) return;
        if (doDiscover) {
            DiscoverDevices();
            doDiscover = false;
        } else if (!mBluetoothAdapter.isDiscovering() && !isLocalMode
                && (mmSocket1 == null || !mmSocket1.isConnected())) {
            if (curType == 1) {
                new ConnectBluetoothTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
            } else if (curType == 2) {
                new ConnectBleTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
            }
        }
    }

    /**
     * Starts a new front-right jack task unless one is running or discovery is on; in driving mode
     * the jack task is stopped instead. Other jack numbers only read their slot and start nothing.
     */
    private void openJack(int jacknum) {
        if (isJackConnecting || mBluetoothAdapter.isDiscovering()) return;
        switch (jacknum) {
            case 0:
                if (curMemButton == 2) {
                    if (FRJackTask != null) {
                        FRJackTask.stopWork = true;
                    }
                    break;
                }
                try {
                    Log.v("openJack", "Checking Jack " + curFRJack);
                    // A new task each time, since an AsyncTask can execute only once.
                    FRJackTask = new ConnectJackTask();
                    FRJackTask.jacknum = jacknum;
                    FRJackTask.jackAddress = curFRJack;
                    // THREAD_POOL_EXECUTOR lets the jack loop run alongside the unit's reader
                    // instead of queueing behind it on the serial executor.
                    FRJackTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
                } catch (Exception e) {
                    Log.v("openJack", e.getMessage());
                }
                break;
            case 1: {
                ConnectJackTask task = FLJackTask;
                break;
            }
            case 2: {
                ConnectJackTask task = RRJackTask;
                break;
            }
            case 3: {
                ConnectJackTask task = RLJackTask;
                break;
            }
            default:
                break;
        }
    }

     /**
      * Requests a read of a BLE characteristic; the result arrives in onCharacteristicRead, which
      * only logs. Skipped for non-BLE units, while connecting and in local mode; errors are
      * ignored.
      */
     public void getCharacteristicValue(UUID serviceUuid, UUID characteristicUuid) {
        if (curType!=2) return;
        if (isConnecting  == true) return;
        if (isLocalMode==true) return;
        BluetoothGattCharacteristic characteristic = null;

        try {
            BluetoothGattService service = bluetoothGatt.getService(serviceUuid);

            if (service != null) {
                characteristic = service.getCharacteristic(characteristicUuid);
            }

            if (characteristic != null) {
                bluetoothGatt.readCharacteristic(characteristic);
            }

        }
        catch(Exception e){

        }
    }

    /**
     * Writes a command to a GATT characteristic; without a GATT client the link is closed instead,
     * and an unknown service or characteristic is skipped.
     */
    public void setCharacteristicValue(UUID serviceUuid, UUID characteristicUuid, byte[] value) {
        try {
            if (bluetoothGatt == null) {
                closeBT();
            }
            else {


                BluetoothGattCharacteristic characteristic = null;

                BluetoothGattService service = bluetoothGatt.getService(serviceUuid);

                if (service != null) {
                    characteristic = service.getCharacteristic(characteristicUuid);
                }

                if (characteristic != null) {
                    characteristic.setValue(value);

                    bluetoothGatt.writeCharacteristic(characteristic);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns on notifications locally and writes the client configuration descriptor so the unit
     * starts sending; both steps are needed. If the service is not found, getService returns null
     * and the call throws to the caller.
     */
    public void setCharacteristicNotification(BluetoothDevice device, UUID myService, UUID myCharac,  boolean enabled) throws InterruptedException {
        BluetoothGattCharacteristic characteristic = bluetoothGatt.getService(myService).getCharacteristic(myCharac);

        bluetoothGatt.setCharacteristicNotification(characteristic, enabled);

        //Client Characteristic Configuration descriptor
        BluetoothGattDescriptor  descriptor2 = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
        if (descriptor2!=null){
            descriptor2.setValue(  enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE: BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            bluetoothGatt.writeDescriptor(descriptor2);
        }
        else{
            Log.v("SetChar","Null Descriptor");
        }
    }
    /**
     * Blends an angle integrated from a rate with a measured angle, weight a = tau/(tau+dt); e.g.
     * tau 0.5 and looptime 100 ms give dt 0.1 and a ≈ 0.83, while tau 0 returns newAngle. The
     * weight is also stored in the field.
     */
    double Complementary(float oldAngle, float newAngle, float newRate,int looptime) {
        double dtC = (float) looptime / 1000.0;
        a = tau / (tau + dtC);
        return a * (oldAngle + newRate * dtC) + (1 - a) * (newAngle);
    }

    // Called whenever a new sensor reading is available
    @Override
    public void onSensorChanged(SensorEvent event) {
        // Accelerometer data drives the level only in local mode; with a unit selected the vector
        // is still stored and the compass updates on the next magnetometer event.
        if (event.sensor == mAccelerometer) {
            System.arraycopy(event.values, 0, mLastAccelerometer, 0, event.values.length);
            mLastAccelerometerSet = true;
            if ((curAddress1.isEmpty() == true) && (isLocalMode != false)){
                Display display = ((WindowManager)this.getApplicationContext().getSystemService(this.WINDOW_SERVICE)).getDefaultDisplay();
                int rotation = display.getRotation();

                float lx=0.0f;
                float ly=0.0f;
                // Gravity to degrees by screen rotation: about 10 m/s² reads as 90°, so each m/s²
                // counts 9°, and roll gets 180 added to match the convention where ±180 is level.
                // E.g. portrait with values[0] 0.5 gives lx 184.5.
                if (rotation==Surface.ROTATION_0){
                    lx = (float)((event.values[0]/10.0*90.0)+180);
                    ly = -(float)((event.values[1]/10.0*90.0));
                }
                else if (rotation==Surface.ROTATION_90){
                    lx = -(float)((event.values[1]/10.0*90.0)+180);
                    ly = -(float)(event.values[0]/10.0*90.0);
                }
                else if (rotation==Surface.ROTATION_180){
                    lx = -(float)((event.values[0]/10.0*90.0)+180);
                    ly = +(float)(event.values[1]/10.0*90.0);
                }
                else if (rotation==Surface.ROTATION_270) {
                    lx = +(float) ((event.values[1] / 10.0 * 90.0) + 180);
                    ly = +(float) (event.values[0] / 10.0 * 90.0);
                }
                // Readings within 0.5° of zero use a fixed weight of 0.9; others use phoneAlpha.
                if (Math.abs(lx) < .5) {
                    lastAngleX = (.9*lastAngleX + (1.0 - .9)*-lx);
                }
                else{
                    lastAngleX = (phoneAlpha *lastAngleX + (1.0f - phoneAlpha) * -lx);
                }
                if (Math.abs(ly) < .5) {
                    lastAngleY = (.9*lastAngleY + (1.0 - .9)*ly);
                }
                else{
                    lastAngleY = (phoneAlpha *lastAngleY + (1.0f - phoneAlpha) * ly);
                }
                // Holds the raw z acceleration, not an angle.
                lastAngleZ = event.values[2];
                isBLE=false;
                isPhoneLevelData=true;

            }
            else {
                // the phone is only used as the level in Local Mode without a device
                return;
            }

        }
        else if (event.sensor == mMagnetometer) {
            System.arraycopy(event.values, 0, mLastMagnetometer, 0, event.values.length);
            mLastMagnetometerSet = true;
        }
        // Heading from the rotation matrix: azimuth converted to 0-360°, negated so the compass
        // turns against the heading, then shifted by the chosen screen orientation; e.g. heading
        // 30° with orientation 1 gives -120.
        if (mLastAccelerometerSet && mLastMagnetometerSet) {
            SensorManager.getRotationMatrix(mR, null, mLastAccelerometer, mLastMagnetometer);
            SensorManager.getOrientation(mR, mOrientation);
            float azimuthInRadians = mOrientation[0];
            float azimuthInDegress = (float)(Math.toDegrees(azimuthInRadians) + 360) % 360;
            mCurrentDegree = -azimuthInDegress;

            switch (curOrientation) {
                case (Surface.ROTATION_90):
                    mCurrentDegree= mCurrentDegree - 90;
                    break;
                case Surface.ROTATION_180:
                    mCurrentDegree= mCurrentDegree - 180;
                    break;
                case Surface.ROTATION_270:
                    mCurrentDegree= mCurrentDegree - 270;
                    break;
                case Surface.ROTATION_0:
                default:
                    break;
            }

        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
    /**
     * Tears down everything tied to the unit: stops scans and discovery, ends the serial reader,
     * stops the jack, closes the stream, socket and GATT client, clears mmDevice1 so the reconnect
     * timer tries again, hides memory settings and resets the data timeout. An exception part-way
     * skips the remaining steps and is only printed.
     */
    void closeBT() {

        try {
            Log.v("closeBT","Closing");
            //*****SHUT DOWN DISCOVERY
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                if (leScanner != null) {
                    leScanner.stopScan(mScanCallback);


                }
            mBluetoothAdapter.cancelDiscovery();

            //*****SHUT DOWN INPUT FROM DEVICE
            stopWorker1 = true;
            // and the jack it was driving
            ConnectJackTask jack = FRJackTask;
            if (jack != null) jack.stopWork = true;

            if (mmInputStream != null) {
                mmInputStream.close();
                mmInputStream = null;
            }
            //*******CLOSE THE USER SOCKET
            if (mmSocket1 != null) {
                mmSocket1.close();
                mmSocket1 = null;
            }
            mmDevice1 = null;

            try {
                if (bluetoothGatt != null) {
                    bluetoothGatt.close();
                }
            } catch (Exception E) {
                E.printStackTrace();
            }
            ((RelativeLayout) findViewById(R.id.vwMemSettings)).setVisibility(View.GONE);
            isShowingMemButtons = false;
            stopProgress("Disconnected");
            lastPacket.setTime(new Date().getTime());
            isConnecting = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a search for new units: closes overlays on the UI thread, resets devcount and runs an
     * LE scan (Lollipop and later) and classic discovery together, so a unit can be found by
     * either path. If discovery is already running it only marks the search active.
     */
    void DiscoverDevices() {

        if (mBluetoothAdapter == null) {
            stopProgress("No bluetooth adapter available");
        } else if (mBluetoothAdapter.isDiscovering()) {
            dostatus("Already Discovering...");
            isDiscovering = true;

        } else {
            new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            isShowingSettings = false;
                            isShowingMemButtons=false;
                            ((RelativeLayout) findViewById(R.id.vwMemSettings)).setVisibility(View.GONE);
                            findViewById(R.id.action_settings).setVisibility(View.VISIBLE);
                            findViewById(R.id.action_about).setVisibility(View.VISIBLE);
                            findViewById(R.id.vwSettings).setVisibility(View.GONE);
                        }
                    });

                }
            }.run();

            devcount = 0;
            isDiscovering = true;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                leScanner = mBluetoothAdapter.getBluetoothLeScanner();   //Ble, Only For Lollipop

                leScanner.startScan(mScanCallback);
            }
            mBluetoothAdapter.startDiscovery();

            startProgress("Searching for RV LEVEL...");
        }

    }


    /**
     * Stops receivers, sensors, the jack and the link while paused; isPaused makes the timers idle
     * and ends MakeTones. The receiver must have been registered by onResume before this runs.
     */
    @Override
    public void onPause() {
        Log.v("onPause", "Paused");
        isPaused = true;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        unregisterReceiver(mReceiver); // don't receive BT info while paused
        mSensorManager.unregisterListener(this);
        if (FRJackTask != null) {
            FRJackTask.stopWork = true;
        }
        closeBT();
        super.onPause();
    }


    /**
     * Re-registers the receiver for pairing, discovery and found broadcasts, starts a new tone
     * loop, registers the sensors the device has, and reloads settings last so the views reflect
     * the stored unit.
     */
    @Override
    public void onResume() {

        Log.v("onResume", "Resumed");

        super.onResume();
        isPaused = false;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Register the BroadcastReceiver
        registerReceiver(mReceiver, new IntentFilter("android.bluetooth.device.action.PAIRING_REQUEST"));
        registerReceiver(mReceiver, new IntentFilter("android.bluetooth.adapter.action.DISCOVERY_STARTED"));
        registerReceiver(mReceiver, new IntentFilter("android.bluetooth.adapter.action.DISCOVERY_FINISHED"));
        registerReceiver(mReceiver, new IntentFilter("android.bluetooth.device.action.FOUND"));

        // A fresh MakeTones on each resume, since the previous one ended when isPaused was set.
        MakeTones makeTones = new MakeTones();
        makeTones.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);

        try {
            PackageManager packageManager = this.getPackageManager();
            boolean hasAccel = packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER);
            if (hasAccel) {
                mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_UI);
            }
            hasMagnetometer = packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS);
            if (hasMagnetometer) {
                mSensorManager.registerListener(this, mMagnetometer,
                        SensorManager.SENSOR_DELAY_UI);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        loadSettings();   // after we open all our resources above, make sure stored settings are restored


    }

    @Override
    public void onStart() {
        isPaused = false;
        super.onStart();
    }

    @Override
    public void onStop() {
        isPaused = true;
        super.onStop();
    }

    /**
     * Cancels the four timers and releases speech; they are created in init, so this relies on
     * init having run.
     */
    @Override
    protected void onDestroy() {
        timer.cancel();
        timer2.cancel();
        btimer.cancel();
        jtimer.cancel();
        tts.shutdown();
        super.onDestroy();
    }

    /**
     * Drive preset: sensitivity 0 shows the true angles, and the slider follows.
     */
    public void DriveModeClick(View view) {
        Button bd = (Button) findViewById(R.id.btnDriveMode);
        Button bp = (Button) findViewById(R.id.btnParkMode);
        bd.setBackgroundColor(Color.GREEN);
        bp.setBackgroundColor(Color.WHITE);
        sensitivity = 0;
        SeekBar sb = (SeekBar) findViewById(R.id.seekBar);
        if (sb != null) {
            sb.setProgress(sensitivity);
        }
    }

    /**
     * Park preset: sensitivity 30 magnifies tilt 31 times.
     */
    public void ParkModeClick(View view) {
        Button bd = (Button) findViewById(R.id.btnDriveMode);
        Button bp = (Button) findViewById(R.id.btnParkMode);
        bd.setBackgroundColor(Color.WHITE);
        bp.setBackgroundColor(Color.GREEN);
        sensitivity = 30;
        SeekBar sb = (SeekBar) findViewById(R.id.seekBar);
        if (sb != null) {
            sb.setProgress(sensitivity);
        }
    }

    /**
     * Highlights the active memory button green and the rest white; skipped when the buttons are
     * not in the layout.
     */
    private void setMemColor(Integer memloc) {
        Button m1 = (Button) findViewById(R.id.btnM1);
        Button m2 = (Button) findViewById(R.id.btnM2);
        Button m3 = (Button) findViewById(R.id.btnM3);
        Button m4 = (Button) findViewById(R.id.btnM4);
        if (m1 != null) {
            m1.setBackgroundColor(Color.WHITE);
            m2.setBackgroundColor(Color.WHITE);
            m3.setBackgroundColor(Color.WHITE);
            m4.setBackgroundColor(Color.WHITE);
            switch (memloc) {
                case 1:
                    m1.setBackgroundColor(Color.GREEN);
                    break;
                case 2:
                    m2.setBackgroundColor(Color.GREEN);
                    break;
                case 3:
                    m3.setBackgroundColor(Color.GREEN);
                    break;
                case 4:
                    m4.setBackgroundColor(Color.GREEN);
                    break;
            }
        }

    }

    /**
     * Sets the views and target pitch for the slot whose button id is given. For trailers the
     * hitch slot hides the calibration buttons and front view, shows the hitch view and targets
     * the unhook angle, while other slots target level. For motorhomes the front, side and hitch
     * views are hidden, except the hitch view on slot 1.
     */
    public void ShowHideControls(Integer vid) {

        findViewById(R.id.btnCalibrateX).setVisibility(View.VISIBLE);
        findViewById(R.id.btnCalibrateY).setVisibility(View.VISIBLE);
        if (curRVType.equals("Trailer")) {
            findViewById(R.id.relSideView).setVisibility(View.VISIBLE);
            switch (vid) {
                case R.id.btnM1:  // hitch
                    findViewById(R.id.btnCalibrateX).setVisibility(View.INVISIBLE);  // only the side calibrations on trailer
                    findViewById(R.id.btnCalibrateY).setVisibility(View.INVISIBLE);
                    findViewById(R.id.relFrontView).setVisibility(View.INVISIBLE);
                    findViewById(R.id.relHitchView).setVisibility(View.VISIBLE);
                    targetAngleY = unhookAngle;
                    break;
                case R.id.btnM2:
                    findViewById(R.id.relFrontView).setVisibility(View.VISIBLE);
                    findViewById(R.id.relHitchView).setVisibility(View.GONE);
                    targetAngleY = 0.0;
                    break;
                case R.id.btnM3:
                    findViewById(R.id.relFrontView).setVisibility(View.VISIBLE);
                    findViewById(R.id.relHitchView).setVisibility(View.GONE);
                    targetAngleY = 0.0;
                    break;
                case R.id.btnM4:
                    findViewById(R.id.relFrontView).setVisibility(View.VISIBLE);
                    findViewById(R.id.relHitchView).setVisibility(View.GONE);
                    targetAngleY = 0.0;
                    break;
            }
        } else {
            findViewById(R.id.relFrontView).setVisibility(View.GONE);
            findViewById(R.id.relSideView).setVisibility(View.GONE);
            findViewById(R.id.relHitchView).setVisibility(View.GONE);
            targetAngleY = 0.0;
            switch (vid) {
                case R.id.btnM1:  // hitch
                    findViewById(R.id.relHitchView).setVisibility(View.VISIBLE);
                    targetAngleY = unhookAngle;
                    break;
            }

        }
    }

    // MEM Button Short Click
    public void btnMemClick(View view) {
        // Nothing happens while paused or in settings; otherwise auto-level is cancelled first,
        // and during discovery nothing else follows. With the memory overlay open the press acts
        // as a long press; otherwise the slot is shown and loaded and a hold hint flashes for 1 s.
        if (!isPaused) {
            if (!isShowingSettings) {
                Integer vid = view.getId();

                autoFRJack = false;
                if (FRJackTask != null) {
                    FRJackTask.jackdir = 0;
                }

                if (!mBluetoothAdapter.isDiscovering()) {
                    if (isShowingMemButtons) {      // handle as a long click
                        onMemLongClick(view);
                    } else {
                        ShowHideControls(vid);

                        Log.v("MemBtn", "Click");

                        switch (vid) {
                            case R.id.btnM1:
                                loadMem(1);
                                break;
                            case R.id.btnM2:
                                loadMem(2);
                                break;
                            case R.id.btnM3:
                                loadMem(3);
                                break;
                            case R.id.btnM4:
                                loadMem(4);
                                break;
                        }

                        findViewById(R.id.lblHoldMessage).setVisibility(View.VISIBLE);

                        Runnable x = new Runnable() {
                            @Override
                            public void run() {
                                findViewById(R.id.lblHoldMessage).setVisibility(View.GONE);
                            }
                        };
                        handler.postDelayed(x, 1000);


                    }
                }
            }
        }
    }


    // MEM Button Long Click
    public void onMemLongClick(View view) {
        // Opens the slot's calibration overlay after loading it, when no discovery runs and, for a
        // unit, no connect is in progress. Slot 3 skips the registration call, and slot 1 also
        // reloads the hitch data.
        if (!isShowingSettings) {
            Log.v("MemBtn", "Long Click");

            if (!mBluetoothAdapter.isDiscovering() && (isLocalMode || !isConnecting)) {

                Integer vid = view.getId();

                ShowHideControls(vid);

                switch (vid) {
                    case R.id.btnM1:
                        if (isRegistered()) {
                            loadMem(1);
                            doMemSettings(1);
                            loadHitch();
                        }
                        break;
                    case R.id.btnM2:
                        if (isRegistered()) {
                            loadMem(2);
                            doMemSettings(2);
                        }
                        break;
                    case R.id.btnM3:
                        loadMem(3);
                        doMemSettings(3);
                        break;
                    case R.id.btnM4:
                        if (isRegistered()) {
                            loadMem(4);
                            doMemSettings(4);
                        }
                        break;
                }

            }
        }
    }

    /**
     * Opens a fixed web page in the browser.
     */
    public void launchWebClick(View view) {
        String url = "http://www.levelapp.example/";
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    /**
     * Toggles side audio and its icon; clearing lastSideMessage makes the current state speak
     * again.
     */
    public void setSideVol(View view) {
        if (!isShowingSettings && !isShowingMemButtons) {
            useSideAudio = !useSideAudio;
            if (useSideAudio) {
                Spinner ss = (Spinner) findViewById(R.id.selSideSound);
                ss.setBackgroundResource(R.drawable.volup);
            } else {
                Spinner ss = (Spinner) findViewById(R.id.selSideSound);
                ss.setBackgroundResource(R.drawable.voldown);
            }
            lastSideMessage = 0;
        }
    }

    /**
     * Toggles front audio and its icon; clearing lastFrontMessage makes the current state speak
     * again.
     */
    public void setFrontVol(View view) {
        if (!isShowingSettings && !isShowingMemButtons) {
            useFrontAudio = !useFrontAudio;
            if (useFrontAudio) {
                Spinner sf = (Spinner) findViewById(R.id.selFrontSound);
                sf.setBackgroundResource(R.drawable.volup);
            } else {
                Spinner sf = (Spinner) findViewById(R.id.selFrontSound);
                sf.setBackgroundResource(R.drawable.voldown);
            }
            lastFrontMessage = 0;
        }
    }

    /**
     * Plays a system tone on the notification stream at full volume, with a new generator per
     * call.
     */
    public void Beep(int tone, int dur) {
        ToneGenerator tonegen1 = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
        tonegen1.startTone(tone, dur);
    }

    /**
     * Generates and plays a sine tone with the given frequency and duration
     *
     * @param freqHz       Frequency measured in Hz
     * @param durationMs   Duration measured in milliseconds
     * @param stopPrevious Stop and release the previous track first
     * @return AudioTrack containing a sine tone wave
     */
    private AudioTrack generateTone(double freqHz, int durationMs, boolean stopPrevious) {
        if (stopPrevious) {
            if (track != null) {
                track.stop();
                track.release();
            }
        }
        // Sample count for interleaved stereo at 44.1 kHz, forced even so left and right stay
        // paired; e.g. 150 ms gives 13230 shorts. The buffer size is in bytes, hence count*2.
        int count = (int) (44100.0 * 2.0 * (durationMs / 1000.0)) & ~1;
        track = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT, count * 2, AudioTrack.MODE_STATIC);
        short[] samples = new short[count];
        for (int i = 0; i < count; i += 2) {
            // Each frame writes the same full-amplitude sample to both channels.
            short sample = (short) (Math.sin(2 * Math.PI * i / (44100.0 / freqHz)) * Short.MAX_VALUE);
            samples[i + 0] = sample;
            samples[i + 1] = sample;
        }
        // In static mode the samples must be written before play.
        track.write(samples, 0, count);
        if (track.getState() == AudioTrack.STATE_INITIALIZED) {
            try {
                track.play();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return track;
    }

    /**
     * Generates and plays a sine tone with the given frequency and duration on the second track
     *
     * @param freqHz       Frequency measured in Hz
     * @param durationMs   Duration measured in milliseconds
     * @param stopPrevious Stop and release the previous track first
     * @return AudioTrack containing a sine tone wave
     */
    private AudioTrack generateTone1(double freqHz, int durationMs, boolean stopPrevious) {
        if (stopPrevious) {
            if (track1 != null) {
                track1.stop();
                track1.release();
            }
        }
        // Same computation as generateTone, except that it owns track1.
        int count = (int) (44100.0 * 2.0 * (durationMs / 1000.0)) & ~1;
        track1 = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT, count * 2, AudioTrack.MODE_STATIC);
        short[] samples = new short[count];
        for (int i = 0; i < count; i += 2) {
            short sample = (short) (Math.sin(2 * Math.PI * i / (44100.0 / freqHz)) * Short.MAX_VALUE);
            samples[i + 0] = sample;
            samples[i + 1] = sample;
        }
        track1.write(samples, 0, count);
        if (track1.getState() == AudioTrack.STATE_INITIALIZED) {
            try {
                track1.play();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return track1;
    }

    /**
     * Blocks the calling thread for ms milliseconds on a private monitor; an interrupt ends the
     * wait early and is printed.
     */
    public void Wait(long ms) {
        Object t = new Object();
        synchronized (t) {
            try {
                t.wait(ms);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Background loop that plays beeps or alarms while Beeps (2) or Alarm (3) is chosen for an
     * axis, reading the angles UpdateScreen publishes. Pitch tones come first, then roll tones
     * outside the hitch slot, then a pause that grows with the remaining error. It ends when
     * isPaused is set or the thread is interrupted.
     */
    private class MakeTones extends AsyncTask<Boolean, Integer, Void> {
        @Override
        protected Void doInBackground(Boolean... params) {

            Date at = new Date();

            while (!Thread.currentThread().isInterrupted() && !isPaused) {
                if (!isPaused) {
                    if (curFrontSound >= 2 || curSideSound >= 2) {
                        double xs = 0.0;
                        if (curSideSound > 1) {
                            // At the target, beeps play one 900 Hz tone and wait 1 s; the alarm
                            // stays quiet.
                            if (angleyAdj > (targetAngleY + angleyMin) && angleyAdj < (targetAngleY + angleyMax)) {
                                at = new Date();
                                if (curSideSound == 2) {
                                    generateTone1(900, 500, true);
                                    Wait(1000);
                                }
                            } else {
                                if (angleyAdj > targetAngleY) {
                                    // Above target the distance from the lower band edge picks the
                                    // first tone, 500 beyond 0.6° and 700 otherwise, followed by
                                    // 900; below target uses 1600 or 1400. The alarm alternates
                                    // 1800 and 1300 and clears the distance so no extra pause
                                    // follows.
                                    xs = (Math.abs(angleyAdj - (targetAngleY + angleyMin)));
                                    at = new Date();
                                    if (curSideSound == 2) {
                                        int tf = 700;
                                        if (xs > 0.6) {
                                            tf = 500;
                                        }
                                        generateTone1(tf, 150, true);
                                        Wait(150);
                                        generateTone1(900, 150, true);
                                        Wait(150);
                                    }
                                    if (curSideSound == 3) {
                                        generateTone(1800, 500, true);
                                        Wait(500);
                                        generateTone(1300, 500, true);
                                        Wait(500);
                                        xs = 0.0;
                                    }
                                } else {
                                    xs = (Math.abs(angleyMax - (targetAngleY + angleyAdj)));
                                    at = new Date();
                                    if (curSideSound == 2) {
                                        int tf = 1400;
                                        if (xs > 0.6) {
                                            tf = 1600;
                                        }
                                        generateTone1(tf, 150, true);
                                        Wait(150);
                                        generateTone1(900, 150, true);
                                        Wait(150);
                                    }
                                    if (curSideSound == 3) {
                                        generateTone(1800, 500, true);
                                        Wait(500);
                                        generateTone(1300, 500, true);
                                        Wait(500);
                                        xs = 0.0;
                                    }
                                }
                            }
                        }

                        // Roll tones follow the same scheme with 1050 as the second tone, 600 or
                        // 800 on one side and 1700 or 1500 on the other, with the side flipped for
                        // motorhomes and trailers viewed from behind.
                        if (curMemButton > 1 && curFrontSound > 1) {
                            if (anglexAdj > anglexMin && anglexAdj < anglexMax) {
                                at = new Date();
                                if (curFrontSound == 2) {
                                    generateTone(1050, 400, true);
                                    Wait(800);
                                }
                            } else {
                                boolean pitchUp = true;
                                if (anglexAdj > 0) {
                                    pitchUp = true;
                                    xs = (anglexAdj - anglexMin);
                                } else {
                                    pitchUp = false;
                                    xs = (anglexMax - anglexAdj);
                                }
                                if (curRVType.equals("Motorhome")) { // motorhome is the opposite direction
                                    if (pitchUp) {
                                        pitchUp = false;
                                    } else {
                                        pitchUp = true;
                                    }
                                } else if (frontOrBackView == 1) {
                                    if (pitchUp) {       // reverse
                                        pitchUp = false;
                                    } else {
                                        pitchUp = true;
                                    }
                                }
                                if (pitchUp) {
                                    at = new Date();
                                    if (curFrontSound == 2) {
                                        int tf = 800;
                                        if (xs > 0.6) {   // two tap tones at different pitches depending on value
                                            tf = 600;
                                        }
                                        generateTone(tf, 150, true);
                                        Wait(150);
                                        generateTone(1050, 150, true);
                                        Wait(150);
                                    }
                                    if (curFrontSound == 3) {
                                        generateTone(2000   , 500, true);
                                        Wait(500);
                                        generateTone(1000, 500, true);
                                        Wait(500);
                                        xs = 0.0;
                                    }
                                } else {
                                    at = new Date();
                                    if (curFrontSound == 2) {
                                        int tf = 1500;    // two tap tones at different pitches depending on value
                                        if (xs > 0.6) {
                                            tf = 1700;
                                        }
                                        generateTone(tf, 150, true);
                                        Wait(150);
                                        generateTone(1050, 150, true);
                                        Wait(150);
                                    }
                                    if (curFrontSound == 3) {
                                        generateTone(2000, 500, true);
                                        Wait(500);
                                        generateTone(1000, 500, true);
                                        Wait(500);
                                        xs = 0.0;
                                    }
                                }
                            }
                        }

                        // Pause in milliseconds is 100 times the last computed distance, clamped
                        // to 10-1000; e.g. 0.35° gives 35 ms and 15° gives 1000. A zero distance
                        // adds no pause.
                        double dv = Math.round(Math.abs(xs) * 100);
                        if (dv > 1000) {
                            dv = 1000;   // max between beeps
                        }
                        if (dv > 0 && dv < 10) {   // minimum pause between beeps
                            dv = 10;
                        }
                        if (dv > 0) {
                            Wait(Math.round(dv));
                        }
                    }
                }
            }
            return null;
        }
    }



/**
 * Connects to the classic unit over an RFCOMM serial socket and then runs the blocking reader on
 * this task's thread, so the task lasts as long as the link. However it ends, the finally block
 * clears isConnecting and calls closeBT, which clears mmDevice1 so the reconnect timer can try
 * again.
 */
private class ConnectBluetoothTask extends AsyncTask<Boolean, Integer, Void> {
	protected Void doInBackground( Boolean... params) {
		isConnecting = true;

		// Cleared while connecting and set again below once the address resolves.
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
						leScanner.stopScan(mScanCallback);
					}
				}

				// Discovery is resource intensive.  Make sure it isn't going on
				// when you attempt to connect and pass your message.
				mBluetoothAdapter.cancelDiscovery();


				// getRemoteDevice throws for a malformed address; the catch below logs it and the
				// finally block closes everything.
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
					// A one-second pause precedes connect, which blocks until the link is made or
					// fails.
					Thread.sleep(1000);
					mmSocket1.connect();

				} catch (Exception e) {
					Log.v("openBT", "connect(): " + e.getMessage());
					e.printStackTrace();
					// A failed connect returns, and the finally block closes everything so the
					// next timer tick retries.
					return null;
				}


				lastFrontMessage = 0;
				lastSideMessage = 0;

				// Pushed 5 s ahead while the stream is opened, then reset to now below.
				lastPacket.setTime(new Date().getTime()+5000);


				Log.v("openBT", "Get Input Stream...");
				mmInputStream = mmSocket1.getInputStream();


				lastPacket = new Date();

				stopProgress("Connected to " + getUnitDescription(curAddress1));

				Log.v("openBT", "Begin Listen for Data");

				// Cleared before reading so UpdateScreen draws and the read loop stops spinning.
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
/**
 * Holds one serial link to a jack: after connecting it writes a three-byte command every 200 ms
 * while a direction is set ('A', then 'C' for down or 'B' for up, then newline) and idles in 100
 * ms steps otherwise. It stops when stopWork is set or a write fails, then closes the socket,
 * clears its slot in the activity and releases isJackConnecting.
 */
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

	/**
	 * Takes its own reference to the default adapter.
	 */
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
					// connect blocks until the jack answers or fails; a failure skips the loop and
					// goes straight to cleanup.
					jSocket.connect();

					stopProgress("Connected to " + getJackDescription(jackAddress));

					jOutputStream = jSocket.getOutputStream();

					Log.v("ConnectJack","Looping");

					// keep sending the current direction until stopped or the link fails
					while ((!Thread.currentThread().isInterrupted()) && !stopWork) {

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
			// Clearing the slot the activity reads tells its null checks the task is gone and lets
			// openJack start a fresh one.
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

/**
 * Starts a GATT connection to the unit and returns at once; the link continues in
 * btleGattCallback. mmDevice1 stays set, so the reconnect timer waits until closeBT clears it
 * after a failure or disconnect, and isConnecting stays set until services are discovered or
 * closeBT runs.
 */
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
						leScanner.stopScan(mScanCallback);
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

				// autoConnect false asks for a direct connection, and the callbacks arrive on a
				// binder thread.
				bluetoothGatt = mmDevice1.connectGatt(getApplicationContext(), false, btleGattCallback);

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

}
