package com.dalrovio.rvlevel;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity implements
        SensorEventListener,AdapterView.OnItemSelectedListener{

    int sensitivity = 0;

    TextView lblStatus;

    public Activity mainact;

    ProgressBar spinner;

    double xLength = 6.0;
    double yLength = 11.0;

    boolean isShowingSettings = false;
    boolean isShowingMemButtons = false;

    static volatile boolean isPaused = false;

    volatile String  curAddress1 = "";
    volatile String  curDescription = "";
    volatile String  curFRJack  = "";
    volatile String  curUnitOfMeasure = "Feet";
    volatile String  curResolution = ".01";
    volatile String  curRVType = "Trailer";
    volatile int    lastUnitOfMeasure = 0;
    volatile String  curFrontImage = "";
    volatile String  curRearImage = "";
    volatile String  curRightSideImage = "";
    volatile String  curTopImage = "";
    volatile String  curLeftSideImage = "";
    volatile  String  selFrontImage = "";
    volatile  String  selRearImage = "";
    volatile  String  selRightSideImage = "";
    volatile  String selLeftSideImage = "";
    volatile  String selTopImage = "";
    volatile int curBackground = 0;

    float unitDistanceToHitch = 10.0F;
    boolean showcompass = false;
    boolean showaudio = false;

    int curOrientation = 0;
    int selOrientation = 0;

    Bitmap topbitmap;
    Handler handler = new Handler();

    int curMemButton = 3;
    boolean isNewDevice = true;

    List<TrailerObj> jackList = new ArrayList<>();
    String editingAddress = "";
    Integer editingMem = 2;

    public class TrailerObj implements Serializable {
        public String address;
        public String description;
        public TrailerObj(String address, String description) {
            this.address = address;
            this.description = description;
        }
    }

    void doSettings() {
        Spinner jspinner = (Spinner) findViewById(R.id.selFrontJack);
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

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int heightPixels = displayMetrics.heightPixels;
        int widthPixels = displayMetrics.widthPixels;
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
        if (curAddress1.length() == 17)
            lblDes.setText("Edit \"" + curAddress1.substring(12, 17) + "\"'s Description:");
        else lblDes.setText("Edit Description:");
        findViewById(R.id.relAudioOptions).setVisibility(View.GONE);
        isShowingSettings = true;

        sav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                EditText edx = (EditText) findViewById(R.id.edxLength);
                try {
                    xLength = Float.parseFloat(edx.getText().toString());
                } catch (Exception ignored) {
                }

                EditText edy = (EditText) findViewById(R.id.edyLength);
                try {
                    yLength = Float.parseFloat(edy.getText().toString());
                } catch (Exception ignored) {
                }

                final String s = curDescription;
                EditText edDescription = (EditText) findViewById(R.id.edDescription);
                curDescription = edDescription.getText().toString();

                EditText ud = (EditText) findViewById(R.id.edUnitDistanceToHitch);
                try {
                    unitDistanceToHitch = Float.parseFloat(ud.getText().toString());
                } catch (Exception ignored) {
                }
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

                isNewDevice = false;

                int oldOr = curOrientation;
                curOrientation = selOrientation;

                saveRecent();

                saveSettings();

                isShowingSettings = false;
                findViewById(R.id.vwSettings).setVisibility(View.GONE);

                if (!curDescription.equals(s) || curOrientation != oldOr)
                    refreshUnitSpinner();
                findViewById(R.id.action_settings).setVisibility(View.VISIBLE);
                findViewById(R.id.action_about).setVisibility(View.VISIBLE);

                setVisibileItems();
            }
        });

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

        selFrontImage  = curFrontImage ;
        selRearImage   = curRearImage  ;
        selRightSideImage = curRightSideImage ;
        selLeftSideImage  = curLeftSideImage;
        selTopImage = curTopImage ;
        selOrientation = curOrientation;


        ((ImageView) findViewById(R.id.imgOrient0)).setBackgroundColor(0);
        ((ImageView) findViewById(R.id.imgOrient1)).setBackgroundColor(0);
        ((ImageView) findViewById(R.id.imgOrient2)).setBackgroundColor(0);
        ((ImageView) findViewById(R.id.imgOrient3)).setBackgroundColor(0);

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

        lastUnitOfMeasure = (curUnitOfMeasure.equals("Metre"))?1:0;
        ((Spinner)findViewById(R.id.selUnits)).setSelection((curUnitOfMeasure.equals("Metre"))?1:0);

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

        if (curAddress1.isEmpty()) {
            del.setVisibility(View.GONE);
        } else del.setVisibility(View.VISIBLE);

    }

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

    int makeInt(int lb, int hb){
        int x = lb; return x | (hb<<8);
    }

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

    float valida(double adeg){
       return adeg<-180?-180:adeg>180?180:(float)adeg;
    }

    static Matrix matrix2 = new Matrix();
    static boolean isupdatingmh = false;
    // Tilts the top-view image by mapping its corners according to the current angles
    void  updateMotorhome(double xdeg,double ydeg){
        if(isPaused)return;
        if(curRVType.equals("Motorhome")){
            if(isupdatingmh) return;
            isupdatingmh = true;

            int se = sensitivity*2;

            int oldw = topbitmap.getWidth();
            int oldh= topbitmap.getHeight();
            float src2[] = { 0, 0, oldw, 0, oldw, oldh, 0, oldh };

            float dst2[] = { valida(-(float) ydeg * (se + 1)), valida((float) xdeg * (se + 1)),
                    oldw + valida((float) ydeg * (se + 1)),valida(-(float) xdeg * (se + 1)),
                    oldw - valida((float) ydeg * (se + 1)), oldh + valida((float) xdeg * (se + 1)),
                    valida((float) ydeg * (se + 1)), oldh - valida((float) xdeg * (se + 1))};
            matrix2.setPolyToPoly(src2,0,dst2,0,src2.length >> 1);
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

}
