package com.dalrovio.rvlevel;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import java.util.Date;
import java.util.Timer;

public class MainActivity extends AppCompatActivity implements SensorEventListener, AdapterView.OnItemSelectedListener {

    private SensorManager mSensorManager;
    private Sensor mAccelerometer;
    private Sensor mMagnetometer;

    boolean hasMagnetometer = true;

    int sensitivity = 0;  // initialize to "Drive Mode"


    double anglexMin = -0.1,  // Limits for "level"
            anglexMax = 0.1,
            angleyMin = -0.1,
            angleyMax = 0.1;


    double anglexAdj = 0.0,
            angleyAdj = 0.0;



    volatile double targetAngleY = 0.0;

    boolean isShowingSettings = false;


    boolean isShowingMemButtons = false;

    volatile String curRVType = "Trailer";

    static volatile boolean isPaused = false;

    volatile boolean autoFRJack = false;
    volatile ConnectJackTask FRJackTask = new ConnectJackTask();

    Handler handler = new Handler();

    volatile boolean isDiscovering, isConnecting = false;

    boolean isLocalMode = false;

    int curMemButton = 3;

    boolean useFrontAudio = false;
    int lastFrontMessage = 0;
    boolean useSideAudio = false;
    int lastSideMessage = 0;

    int curFrontSound = 0;
    int curSideSound = 0;

    volatile int frontOrBackView = 1;  // for trailers, 1 reverses the front pitch direction

    double unhookAngle = 0.0;

    volatile BluetoothAdapter mBluetoothAdapter;
    private final BroadcastReceiver mReceiver;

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

        MakeTones makeTones = new MakeTones();
        Boolean x[] = new Boolean[1];
        x[0] = true;
        makeTones.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, x);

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

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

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
            switch (vid) {
                case R.id.btnM1:  // hitch
                    findViewById(R.id.relHitchView).setVisibility(View.VISIBLE);
                    targetAngleY = unhookAngle;
                    break;
            }
            targetAngleY = 0.0;

        }
    }

    // MEM Button Short Click
    public void btnMemClick(View view) {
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

    public void launchWebClick(View view) {
        String url = "http://www.levelapp.example/";
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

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

    public void Beep(int tone, int dur) {
        ToneGenerator tonegen1 = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
        tonegen1.startTone(tone, dur);
    }

    AudioTrack track;
    AudioTrack track1;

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
        int count = (int) (44100.0 * 2.0 * (durationMs / 1000.0)) & ~1;
        track = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT, count * 2, AudioTrack.MODE_STATIC);
        short[] samples = new short[count];
        for (int i = 0; i < count; i += 2) {
            short sample = (short) (Math.sin(2 * Math.PI * i / (44100.0 / freqHz)) * Short.MAX_VALUE);
            samples[i + 0] = sample;
            samples[i + 1] = sample;
        }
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

    public void Wait(long ms) {
        Timer t = new Timer();
        synchronized (t) {
            try {
                t.wait(ms);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private class MakeTones extends AsyncTask<Boolean, Integer, Void> {
        @Override
        protected Void doInBackground(Boolean... params) {

            Date at = new Date();

            while (!Thread.currentThread().isInterrupted() && !isPaused) {
                if (!isPaused) {
                    if (curFrontSound >= 2 || curSideSound >= 2) {
                        double xs = 0.0;
                        if (curSideSound > 1) {
                            if (angleyAdj > (targetAngleY + angleyMin) && angleyAdj < (targetAngleY + angleyMax)) {
                                at = new Date();
                                if (curSideSound == 2) {
                                    generateTone1(900, 500, true);
                                    Wait(1000);
                                }
                            } else {
                                if (angleyAdj > targetAngleY) {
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

}
