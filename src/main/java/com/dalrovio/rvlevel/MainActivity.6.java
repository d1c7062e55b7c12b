package com.dalrovio.rvlevel;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.SensorEventListener;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import java.text.DecimalFormat;
import java.util.Date;

// This file is an excerpt of the MainActivity class. It holds the screen-update logic that
// reads sensor and Bluetooth state, computes the angles and offsets, and updates the views.
// Members used here but declared in other parts of the class:
//   public void refreshHitchTarget()
//   private boolean isRegistered()
//   void updateMotorhome(double xdeg, double ydeg)
//   void closeBT()
//   private class ConnectJackTask extends AsyncTask<Boolean, Integer, Void>
public class MainActivity extends AppCompatActivity
        implements SensorEventListener, AdapterView.OnItemSelectedListener {

    static volatile boolean isPaused = false;

    static boolean isFirstRun = true;
    static boolean isupdating = false;

    AnimationDrawable animMHBack;
    AnimationDrawable animMHFront;
    AnimationDrawable animMHLeft;
    AnimationDrawable animMHRight;
    AnimationDrawable arrowAnimFront;
    AnimationDrawable arrowAnimLeft;
    AnimationDrawable arrowAnimRight;
    volatile BluetoothAdapter mBluetoothAdapter;
    volatile BluetoothDevice mmDevice1;

    double xOffset = 0.0;
    double yOffset = 0.0;
    double xLength = 6;
    double yLength = 11;
    int sensitivity = 0;
    double anglexMin = -0.1;
    double anglexMax = 0.1;
    double anglexAdj = 0.0;
    double angleyAdj = 0.0;
    volatile double xInches = 0.0;
    volatile double yInches = 0.0;
    double TxInches;
    double TyInches;
    double TxCm;
    double TyCm;
    double angleyMin = -0.1;
    double angleyMax = 0.1;
    volatile double lastTemperature = 0;
    volatile double lastAngleX = 0;
    volatile double lastAngleY = 0;
    volatile double lastwX = 0.0;
    volatile double targetAngleY = 0.0;

    volatile String curUnitOfMeasure = "Feet";
    volatile String curResolution = ".01";
    volatile String curRVType = "Trailer";
    volatile boolean autoFRJack = false;
    float swayDist = 75.0F;
    volatile ConnectJackTask FRJackTask = new ConnectJackTask();
    boolean showcompass = false;

    volatile boolean isConnecting = false;
    volatile boolean isDiscovering;
    private float mCurrentDegree = 0.0F;
    boolean isPhoneLevelData = false;
    boolean isLocalMode = false;
    boolean isBLE = false;
    int curMemButton = 3;

    volatile int frontOrBackView = 1;
    int frontOrBackArrows = 1;
    Date lastPacket = new Date();

    void UpdateScreen() {
        float lastw;
        float rot;
        boolean arrowdir;
        double Tanglex;
        double Tangley;
        if (isPaused) {
            return;
        }
        View vwSettings = findViewById(R.id.vwSettings);
        if (vwSettings != null && vwSettings.getVisibility() == View.VISIBLE) {
            return;
        }
        if (isupdating) {
            return;
        }
        isupdating = true;
        double wrk_xLength = xLength;
        double wrk_yLength = yLength;
        if (curUnitOfMeasure.equals("Metre")) {
            wrk_xLength = xLength * 3.28084;    //Convert Metres to feet
            wrk_yLength = yLength * 3.28084;
        }
        double res;
        res = Float.valueOf(curResolution);

        ImageView imgFront = (ImageView) findViewById(R.id.imgFrontView);
        ImageView imgFrontGhost = (ImageView) findViewById(R.id.imgFrontView_ghost);
        ImageView imgSide = (ImageView) findViewById(R.id.imgSideView);
        ImageView iv;
        ImageView MHFrontArrow;
        ImageView MHBackArrow;
        ImageView MHLeftArrow;
        ImageView MHRightArrow;
        iv = (ImageView) findViewById(R.id.imgLeftArrow);
        ImageView lv = iv;
        iv = (ImageView) findViewById(R.id.imgRightArrow);
        ImageView rv = iv;
        iv = (ImageView) findViewById(R.id.imgFrontArrow);
        ImageView fav = iv;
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
        if (FRJackTask != null) {
            if (FRJackTask.jSocket != null) {
                if (FRJackTask.jSocket.isConnected()) {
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
            findViewById(R.id.btnFRAutoLevel).setBackgroundColor(0xFFFF0000);
            findViewById(R.id.imgFrontJackDown).setVisibility(View.GONE);
            findViewById(R.id.imgFrontJackUp).setVisibility(View.GONE);
            if (FRJackTask != null) {
                switch (FRJackTask.jackdir) {
                    case -1:
                        findViewById(R.id.imgFrontJackDown).setVisibility(View.VISIBLE);
                        break;
                    case 1:
                        findViewById(R.id.imgFrontJackUp).setVisibility(View.VISIBLE);
                        break;
                }
            }
        } else {
            findViewById(R.id.btnFRAutoLevel).setBackgroundColor(0xFFFFFFFF);
            findViewById(R.id.imgFrontJackDown).setVisibility(View.VISIBLE);
            findViewById(R.id.imgFrontJackUp).setVisibility(View.VISIBLE);
        }

        if (showcompass) {
            ((ImageView) findViewById(R.id.imgCompass)).setRotation(mCurrentDegree);
        } else {
            ((ImageView) findViewById(R.id.imgCompass)).setVisibility(View.GONE);
        }


        if (isLocalMode) {
            if (isFirstRun) {
                isFirstRun = false;
                if (!isRegistered()) {
                    isupdating = false;
                    return;
                }
            }
        }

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
            if ((nd.getTime() - lastPacket.getTime()) > 6000) {
                Log.v("UpdateScreen", "Data Timeout");
                closeBT();
                isupdating = false;
                return;
            }
        } else {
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
        int prog = sensitivity;
        if (isBLE) {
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
            while (anglex > 180) {
                anglex -= 360;
            }
            while (anglex < -180) {
                anglex += 360;
            }
        }
        xInches = wrk_xLength * 12 * Math.tan(Math.toRadians(anglex));
        double xCm = xInches * 2.54;
        double sanglex = (anglex * (float) (prog + 1));
        anglexAdj = anglex;
        xInches = Math.round(xInches * (1 / res)) / (1 / res);
        xCm = Math.round(xCm * (1 / res)) / (1 / res);
        Tanglex = anglex;
        TxInches = wrk_xLength * 12 * Math.tan(Math.toRadians(anglex));
        TxCm = TxInches * 2.54;
        Tanglex = Math.round(Tanglex * (1 / res)) / (1 / res);
        TxInches = Math.round(TxInches * (1 / res)) / (1 / res);
        TxCm = Math.round(TxCm * (1 / res)) / (1 / res);

        if (isBLE) {
            angley = -(lastAngleY + yOffset);
        } else if (isPhoneLevelData) {
            angley = +(lastAngleY + yOffset);
        } else {
            angley = +(lastAngleY + yOffset);
        }
        // Force angle to -270 to +90 range for non BLE
        if (!isBLE) {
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
        Tangley = targetAngleY - angley;
        TyInches = wrk_yLength * 12 * Math.tan(Math.toRadians(Tangley));
        TyCm = TyInches * 2.54;
        Tangley = Math.round(Tangley * (1 / res)) / (1 / res);
        TyInches = Math.round(TyInches * (1 / res)) / (1 / res);
        TyCm = Math.round(TyCm * (1 / res)) / (1 / res);

        try {
            //Update Side Label Elements
            imgSide.setRotation((float) sangley);       // The side image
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
            if (angley > (targetAngleY + angleyMin) && angley < (targetAngleY + angleyMax)) {
                sLevel = 0;
            } else if (angley > targetAngleY) {
                sLevel = 1;
            } else {
                sLevel = -1;
            }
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
                int p = ((SeekBar) findViewById(R.id.seekGXSensitivity)).getProgress();
                swayDist = p;
                float slid = lastw * swayDist;

                if (frontOrBackView == 1) {
                    imgFront.setPadding(Math.round(-slid), 0, Math.round(slid), 0);
                } else {
                    imgFront.setPadding(Math.round(-slid), 0, Math.round(slid), 0);
                }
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
            updateMotorhome(Tanglex, Tangley);
        } catch (Exception e) {
            Log.e("Display X Value", e.getMessage());
        }

        //Update Temperature
        if (!isLocalMode) {
            Float deg = (float) (lastTemperature * 1.8 + 32.0);
            lblTemp.setText(new DecimalFormat("0.0").format(lastTemperature) + "ºC"
                    + "/" + new DecimalFormat("0.0").format(deg) + "ºF");
        } else {
            lblTemp.setText("");
        }

        ((TextView) findViewById(R.id.lblGX)).setText(new DecimalFormat("0.00").format(lastw) + " º/s");
        if (Math.abs(lastw) > 1.0f) {
            ((TextView) findViewById(R.id.lblGX)).setTextColor(Color.RED);
        } else {
            ((TextView) findViewById(R.id.lblGX)).setTextColor(Color.GREEN);
        }

        isupdating = false;
        return;
    }

}
