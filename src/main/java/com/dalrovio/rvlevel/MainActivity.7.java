package com.dalrovio.rvlevel;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.UUID;

public class MainActivity extends AppCompatActivity   implements SensorEventListener , AdapterView.OnItemSelectedListener{


    volatile boolean isDiscovering;
    volatile BluetoothSocket mmSocket1;
    volatile BluetoothDevice mmDevice1;
    volatile InputStream mmInputStream;
    volatile boolean stopWorker1;
    volatile BluetoothAdapter mBluetoothAdapter;
    byte[] readBuffer;
    int readBufferPosition;
    TextToSpeech tts;
    double anglexMin=-.1;
    double anglexMax=.1;
    double angleyMin=-.1;
    double angleyMax=.1;
    double anglexAdj=0.0;
    double angleyAdj=0.0;
    double TxCm;
    double TxInches;
    double TyCm;
    double TyInches;


    private Sensor mAccelerometer;
    private Sensor mMagnetometer;
    volatile double lastgX = 0.0;
    volatile double lastgY = 0.0;
    volatile double lastgZ = 0.0;

    volatile double  lastTemperature= 0.0;

    volatile double lastAngleX = 0.0;
    volatile double lastAngleY = 0.0;
    volatile double lastAngleZ = 0.0;

    volatile double lastwX = 0.0;
    volatile double lastwY = 0.0;
    volatile double lastwZ = 0.0;  //rotational readings

    float lastX;
    volatile double targetAngleY;
    int devcount;
    boolean isShowingSettings=false;
    boolean isShowingMemButtons = false;


    volatile String curAddress1="";    //MAC Address of last connected Device or "" for Local Mode
    volatile int curType=0;  // Classic Dual bluetooth or BLE
    volatile String curFRJack = "";   //BT Address of FRJack Device
    volatile String curUnitOfMeasure = "Feet";
    volatile String curRVType = "Trailer";
    volatile  boolean doDiscover=false;
    float phoneAlpha=.92f;
    float unitAlpha=.94f; //this is used as part of a poor man's complimentary filter
    float unitSwayAlpha=.99f; //this is used as part of a poor man's complimentary filter
    float unitAccelAlpha=.99f; //this is used as part of a poor man's complimentary filter


    volatile ConnectJackTask  FRJackTask = new ConnectJackTask();
    volatile ConnectJackTask  FLJackTask = new ConnectJackTask();
    volatile ConnectJackTask  RRJackTask = new ConnectJackTask();
    volatile ConnectJackTask  RLJackTask = new ConnectJackTask();
    int curOrientation = 0;

    volatile boolean isConnecting = false;

    volatile boolean isJackConnecting = false;
    public volatile BluetoothLeScanner leScanner;
    private ScanCallback mScanCallback;


    BluetoothGatt bluetoothGatt;

    private float[] mLastAccelerometer = new float[3];
    private float[] mLastMagnetometer = new float[3];
    private boolean mLastAccelerometerSet = false;
    private boolean mLastMagnetometerSet = false;
    private float[] mR = new float[9];
    private float[] mOrientation = new float[3];
    private float mCurrentDegree = 0f;

    boolean isPhoneLevelData = false;
    boolean isLocalMode = false;
    boolean isBLE = false;
    int curMemButton = 3;

    boolean useFrontAudio = false;
    int lastFrontMessage = 0;
    double lastFrontAudioPos = 0.0;
    boolean useSideAudio = false;
    int lastSideMessage = 0;
    double lastSideAudioPos = 0.0;
    int curFrontSound = 0;
    int curSideSound = 0;
    volatile int frontOrBackView = 1;
    int frontOrBackArrows = 1;
    Date lastAudioPrompt = new Date();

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
                    tts.speak(speaks, TextToSpeech.QUEUE_FLUSH, null);
                }
            }
        }
    }

    void beginListenForData() {
        stopWorker1 = false;
        readBufferPosition = 0;
        readBuffer = new byte[1024];
        isBLE = false;
        Log.v("beginListenForData", "Started");
        while (!Thread.currentThread().isInterrupted() && !stopWorker1) {
            if (isConnecting) {
                continue;
            }
            try {
                mmInputStream.available();
                int b = mmInputStream.read();
                //packets start with 0x55
                if (b != 0x55) {
                    continue;
                }
                try {
                    int ptype = mmInputStream.read();
                    if (ptype != 0x51 && ptype != 0x52 && ptype != 0x53) {
                        continue;
                    }
                    isPhoneLevelData = false;
                    lastPacket = new Date();
                    isBLE = false;
                    switch (ptype) {
                        case 0x51: {
                            //acceleration
                            int vl = mmInputStream.read();
                            int vh = mmInputStream.read();
                            float vvx = makeInt(vl, vh);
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
                            vxx = (short) (int) (vxx / 32768f * 2000f);
                            if (vxx > 2000f) vxx = -(4000f - vxx);
                            vxx = vxx * -1f;
                            lastwX = unitSwayAlpha * lastwX + (1.0f - unitSwayAlpha) * vxx;
                            vl = mmInputStream.read();
                            vh = mmInputStream.read();
                            float vyx = makeInt(vl, vh);
                            vyx = (short) (int) (vyx / 32768.0 * 2000.0);
                            if (vyx > 2000f) vyx = -(4000f - vyx);
                            lastwY = unitSwayAlpha * lastwY + (1.0f - unitSwayAlpha) * vyx;
                            vl = mmInputStream.read();
                            vh = mmInputStream.read();
                            float vzx = makeInt(vl, vh);
                            vzx = (short) (int) (vzx / 32768.0 * 2000.0);
                            if (vzx > 2000f) vzx = -(4000f - vzx);
                            lastwZ = unitSwayAlpha * lastwZ + (1.0f - unitSwayAlpha) * vzx;
                            break;
                        }
                        case 0x53: {
                            //angles
                            int vl = mmInputStream.read();
                            int vh = mmInputStream.read();
                            float lx = makeInt(vl, vh);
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
                            ly = (float) (ly / 32768.0 * 180.0 - 180.0);
                            if (ly < 0.0) ly = ly + 360f;
                            lastAngleY = ly - 180f;
                            vl = mmInputStream.read();
                            vh = mmInputStream.read();
                            float lz = makeInt(vl, vh);
                            lz = (float) (lz / 32768.0 * 180.0);
                            lastAngleZ = unitAlpha * lastAngleZ + (1.0f - unitAlpha) * lz;
                            break;
                        }
                        default:
                            break;
                    }
                    int vl = (byte) mmInputStream.read();
                    int vh = (byte) mmInputStream.read();
                    lastTemperature = makeInt(vl, vh);
                    lastTemperature = lastTemperature / 340.0 + 36.25;
                    //last byte of the packet is skipped
                    mmInputStream.read();
                } catch (Exception e) {
                    Log.v("beginListenForData", "Read Data Error " + e.getMessage());
                    break;
                }
            } catch (IOException ex) {
                Log.v("beginListenForData", "Read Header Error " + ex.getMessage());
            }
        }
    }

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
                    FRJackTask = new ConnectJackTask();
                    FRJackTask.jacknum = jacknum;
                    FRJackTask.jackAddress = curFRJack;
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
        catch(Exception E2){

        }
    }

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

    double tau = 0.0; // zero means immediate results no accumulation
    double a = 0.0;
    double Complementary(float oldAngle, float newAngle, float newRate,int looptime) {
        double dtC = (float) looptime / 1000.0;
        a = tau / (tau + dtC);
        return a * (oldAngle + newRate * dtC) + (1 - a) * (newAngle);
    }

    Date lastPacket=new Date();

    // Called whenever a new sensor reading is available
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor == mAccelerometer) {
            System.arraycopy(event.values, 0, mLastAccelerometer, 0, event.values.length);
            mLastAccelerometerSet = true;
            if ((curAddress1.isEmpty() == true) && (isLocalMode != false)){
                Display display = ((WindowManager)this.getApplicationContext().getSystemService(this.WINDOW_SERVICE)).getDefaultDisplay();
                int rotation = display.getRotation();

                float lx=0.0f;
                float ly=0.0f;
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
    void closeBT() {

        try {
            Log.v("closeBT","Closing");
            //*****SHUT DOWN DISCOVERY
            if (android.os.Build.VERSION.SDK_INT >= 21)
                if (leScanner != null) {
                    leScanner.stopScan(new ScanCallback() {
                        @Override
                        public void onScanResult(int callbackType, ScanResult result) {
                            Log.v("ScanDoneCallback", "Scan Complete");
                            super.onScanResult(callbackType, result);
                        }
                    });


                }
            mBluetoothAdapter.cancelDiscovery();

            //*****SHUT DOWN INPUT FROM DEVICE
            stopWorker1 = true;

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

            if (Build.VERSION.SDK_INT >= 21) {
                leScanner = mBluetoothAdapter.getBluetoothLeScanner();   //Ble, Only For Lollipop

                leScanner.startScan(mScanCallback);
            }
            mBluetoothAdapter.startDiscovery();

            startProgress("Searching for RV LEVEL...");
        }

    }

}
