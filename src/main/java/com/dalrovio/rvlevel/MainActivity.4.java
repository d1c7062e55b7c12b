package com.dalrovio.rvlevel;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class MainActivity extends AppCompatActivity implements SensorEventListener, AdapterView.OnItemSelectedListener {

    static int RunCounter = 0;
    public static String UARTSERVICE_SERVICE_UUID = "713D0000-503E-4C75-BA94-3148F18D941E";
    public static String UART_TX_CHARACTERISTIC_UUID = "713D0003-503E-4C75-BA94-3148F18D941E";
    volatile BluetoothAdapter mBluetoothAdapter;
    public Activity mainact;

    Bitmap topbitmap;

    // Calibration Offsets
    double xOffset = 0;
    double yOffset = 0;


    volatile double lastAngleX = 0.0;
    volatile double lastAngleY = 0.0;

    boolean isShowingSettings = false;
    boolean isShowingMemButtons = false;
    boolean isShowingInfo = false;


    volatile String curAddress1 = "";
    volatile String curFRJack = "";
    volatile String curResolution = ".01";
    volatile String curRVType = "Trailer";
    volatile int lastUnitOfMeasure = 0;

    volatile String curFrontImage = "";
    volatile String curRearImage = "";
    volatile String curRightSideImage = "";
    volatile String curTopImage = "";

    volatile String selFrontImage = "";
    volatile String selRearImage = "";
    volatile String selRightSideImage = "";
    volatile String selTopImage = "";
    volatile boolean doDiscover = false;
    volatile ConnectJackTask FRJackTask = new ConnectJackTask();

    boolean isRegisteredUser = false;

    int selOrientation = 0;
    boolean isPhoneLevelData = false;
    boolean isBLE = false;

    int curMemButton = 3;


    boolean useFrontAudio = false;
    int lastFrontMessage = 0;
    boolean useSideAudio = false;
    int lastSideMessage = 0;

    int curFrontSound = 0;
    int curSideSound = 0;

    volatile int frontOrBackView = 1;   // 1 = RearView


    List<TrailerObj> unitList = new ArrayList<TrailerObj>();
    List<TrailerObj> jackList = new ArrayList<TrailerObj>();
    Integer editingMem = 2;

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

    public void imagePermissionCheck()
    {
        if (Build.VERSION.SDK_INT >= 23) {

            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
            }

        }

    }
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

    public void btnMoreInfoClick(View view) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://maker.example")));

    }

    public void imgMicroClick(View view) {

        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.amazon.com/dp/B075ZJDNCQ")));
    }

    public void btnScanNow(View view) {
        doDiscover = true;
        startProgress("Scanning...");
        dismissNotFoundScreen(null);
    }

    public void btnRotate(View v) {
    }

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

    @Override
    public void onItemSelected(AdapterView<?> arg0, View arg1, int argp, long argi) {
        if (arg0 == findViewById(R.id.selFrontSound)) {
            curFrontSound = argp;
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


        if (arg0 == findViewById(R.id.unit_spinner)) {

            closeBT();

            String message = new String();
            Log.v("Spinner", String.format("Item Position %d ID = %d", argp, argi));

            if (argp == 0)
                argp = 1; // "Select:" is only a title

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
            lastFrontMessage = 0;
            lastSideMessage = 0;
            if (isShowingSettings)
                doSettings();
        }

    }


    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
    }

    public class TrailerObj implements Serializable {
        public String address;
        public String description;

        public TrailerObj(String address, String description) {
            this.address = address;
            this.description = description;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        this.getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    public void refreshUnitSpinner() {
        Runnable run = new Runnable() {

            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        rus();

                    }
                });

            }
        };
        run.run();
    }

    public void rus() {
        SharedPreferences sharedPref = this.getPreferences(Context.MODE_PRIVATE);
        Spinner spinner = (Spinner) findViewById(R.id.unit_spinner);
        spinner.setOnItemSelectedListener(null); // Stop this from firing its changed event
        Log.v("rus()", "start");

        unitList.clear();
        jackList.clear();

        unitList.add(new TrailerObj("x", "Select:"));
        unitList.add(new TrailerObj("", "Local Device"));
        jackList.add(new TrailerObj("", "No Front Jack"));
        Map<String, ?> keys = sharedPref.getAll();
        for (Map.Entry<String, ?> entry : keys.entrySet()) {
            Log.d("rus()", entry.getKey() + "," + entry.getValue().toString());

            if (entry.getKey().toString().startsWith("Jack_20:15")) {
                jackList.add(new TrailerObj(entry.getKey().toString().substring(5, 22), entry.getValue().toString()));
            } else {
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

    public void dismissNotFoundScreen(View view) {
        findViewById(R.id.unit_spinner).setVisibility(View.VISIBLE);
        findViewById(R.id.action_settings).setVisibility(View.VISIBLE);
        findViewById(R.id.action_about).setVisibility(View.VISIBLE);
        findViewById(R.id.container).setVisibility(View.VISIBLE);
        findViewById(R.id.vwNoRVLevelFound).setVisibility(View.GONE);
        isShowingInfo = false;
    }

    private void showInfoScreen() {
        isShowingInfo = true;
        Integer good = 0;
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

    public void calibrateButtonPress(View view) {
        if (view.getId() == R.id.btnCalibrateX) {
            CalibrateMem(editingMem, 0);
        }
        if (view.getId() == R.id.btnCalibrateY) {
            CalibrateMem(editingMem, 1);
        }

    }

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
            case 2:

                if (isPhoneLevelData)
                    xOffset = -(180.0 - lastAngleX);
                else
                    xOffset = -(180.0 - lastAngleX);


                yOffset = -lastAngleY;
                break;
        }

        saveMem(memloc);


    }

}
