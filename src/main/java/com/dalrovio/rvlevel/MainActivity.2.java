package com.dalrovio.rvlevel;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.hardware.SensorEventListener;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import java.text.DecimalFormat;
import java.util.UUID;

@SuppressWarnings("deprecation")
public class MainActivity extends AppCompatActivity implements SensorEventListener, AdapterView.OnItemSelectedListener {
    static boolean isFirstRun_counter = true;
    static int RunCounter = 0;

    public static String UARTSERVICE_SERVICE_UUID = "713D0000-503E-4C75-BA94-3148F18D941E";
    public static String UART_TX_CHARACTERISTIC_UUID = "713D0003-503E-4C75-BA94-3148F18D941E";

    double xOffset = 0.0;
    double yOffset = 0.0;
    boolean showMemoryBar = true;
    double xLength = 6.0;
    double yLength = 11.0;
    boolean hasMagnetometer = true;

    double tolerance = .10;
    int sensitivity = 0;

    double anglexMin = -.10;
    double anglexMax = .10;
    double angleyMin = -.10;
    double angleyMax = .10;

    volatile String curAddress1 = "";
    volatile int curType = 0;
    volatile String curDescription = "";
    volatile String  curFRJack="";
    volatile String curFLJack="";
    volatile String curRRJack="";
    volatile String curRLJack="";
    volatile String curUnitOfMeasure="Feet";
    volatile String curResolution=".01";

    volatile String curRVType="Trailer";
    volatile int lastUnitOfMeasure = 0;

    volatile String curFrontImage="";
    volatile String curRearImage="";
    volatile String curRightSideImage="";
    volatile String curTopImage="";
    volatile String curLeftSideImage="";

    volatile int curBackground = 0;

    float unitDistanceToHitch=10f;
    boolean showcompass=false;
    boolean didcompasswarning=false;
    boolean showaudio=false;
    boolean showghost=false;




    int curOrientation=0;
  boolean isLocalMode =false;
 boolean isBLE=false;
    int curMemButton=3;

 boolean isNewDevice = true;

    volatile int frontOrBackView=1;

    int hitchStep = 0;

    double hookAngle =0.0f;
    double unhookAngle = 0.0f;
    private void loadHitch() {
        SharedPreferences sharedPref = this.getPreferences(Context.MODE_PRIVATE);
        hitchStep=sharedPref.getInt("hitchstep_"+curAddress1,0);
        hookAngle =sharedPref.getFloat("hookangle_"+curAddress1,0.0f);
        unhookAngle = sharedPref.getFloat("unhookangle_"+curAddress1,0.0f);
    }


    private String getUnitDescription(String addr) {
        SharedPreferences sharedPref = this.getPreferences(Context.MODE_PRIVATE);
        String s= sharedPref.getString("Description_"+addr,"");
        return s;
    }
    private String getJackDescription(String addr) {
        SharedPreferences sharedPref = this.getPreferences(Context.MODE_PRIVATE);
        String s= sharedPref.getString("Jack_"+addr,"");
        return s;
    }

    private void loadMem(Integer location) {

        curMemButton=location;
        SharedPreferences sharedPref = this.getPreferences(Context.MODE_PRIVATE);
        // memory slot 1 uses the offsets stored for slot 3
        Integer x=location;
        if (location ==1) x=3;
        xOffset =sharedPref.getFloat("xOffset_"+x.toString()+ "_"+curAddress1,0.0f);
        yOffset =sharedPref.getFloat("yOffset_"+x.toString()+ "_"+curAddress1,0.0f);
        sensitivity=sharedPref.getInt("sensitivity_"+location.toString() + "_"+curAddress1,0);
        SeekBar sb = ((SeekBar) findViewById(R.id.seekBar));
        if (sb !=null) sb.setProgress(sensitivity);

        Button bd =(Button) findViewById(R.id.btnDriveMode);
        Button bp=(Button)findViewById(R.id.btnParkMode);


        bd.setBackgroundColor(Color.WHITE);
        bp.setBackgroundColor(Color.WHITE);

        tolerance=sharedPref.getFloat("tolerance_"+location.toString() + "_"+curAddress1,.10f);
        EditText e=(EditText)findViewById(R.id.edTolerance);
        e.setText(new DecimalFormat("0.00").format(tolerance));
        calcTolerance();
        final Integer loc = location;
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

    private void calcTolerance(){
        EditText answer = (EditText) findViewById(R.id.edTolerance);
        String answerString = answer.getText().toString();
        try {
            tolerance = Float.parseFloat(answerString);
        } catch (Exception e) {
            tolerance = .10;
        }

        anglexMin = -tolerance;
        anglexMax = tolerance;
        angleyMin = -tolerance;
        angleyMax = tolerance;

    }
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
                    c[2] = (byte) (int) Math.round(((float)tolerance) * 100.0);
                    this.setCharacteristicValue( UUID.fromString(UARTSERVICE_SERVICE_UUID),  UUID.fromString(UART_TX_CHARACTERISTIC_UUID), c);
                }
                catch (Exception err){err.printStackTrace();}
            }
    }

    private void loadSettings() {

        SharedPreferences sharedPref = this.getPreferences(Context.MODE_PRIVATE);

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
        isLocalMode = (curAddress1.isEmpty());
        curOrientation=sharedPref.getInt("Orientation_"+curAddress1,0);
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

        curResolution = sharedPref.getString("UnitResolution_" + curAddress1,".10");
        curUnitOfMeasure = sharedPref.getString("UnitOfMeasure_"+curAddress1,curUnitOfMeasure);
        lastUnitOfMeasure= (curUnitOfMeasure.equals("Metre") ? 1 : 0);
        curRVType=sharedPref.getString("RVType_"+curAddress1,"Trailer");
        if (curAddress1.isEmpty() && curDescription.isEmpty()) curDescription="Handheld Device";

        curFrontImage=sharedPref.getString("curFrontImage"+curAddress1,"");
        curRearImage=sharedPref.getString("curRearImage"+curAddress1,"");
        curRightSideImage=sharedPref.getString("curRightSideImage"+curAddress1,"");
        curLeftSideImage=sharedPref.getString("curLeftSideImage"+curAddress1,"");
        curTopImage=sharedPref.getString("curTopImage"+curAddress1,"");


        if (hasMagnetometer==false) {
            ((Switch)findViewById(R.id.swShowCompass)).setChecked(false);
            ((Switch)findViewById(R.id.swShowCompass)).setEnabled(false);
        }
        showcompass=sharedPref.getBoolean("ShowCompass_"+curAddress1, hasMagnetometer);
        ((Switch)findViewById(R.id.swShowCompass)).setChecked(showcompass);

        showaudio=sharedPref.getBoolean("ShowAudio_"+curAddress1, true);
        ((Switch)findViewById(R.id.swShowAudio)).setChecked(showaudio);

        showghost = (sharedPref.getInt("Background_"+curAddress1,0)==0);
        ((Switch)findViewById(R.id.swShowGhost)).setChecked(showghost);


        loadMem(curMemButton);
        loadHitch();
        setVisibileItems();
    }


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
}
