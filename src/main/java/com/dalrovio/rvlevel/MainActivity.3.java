package com.dalrovio.rvlevel;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity implements SensorEventListener,
		AdapterView.OnItemSelectedListener {

	public Activity mainact;
	private static final int REQUEST_ENABLE_BT = 0;
	private SensorManager mSensorManager;
	private Sensor mAccelerometer;
	private Sensor mMagnetometer;

	private Configuration newConfig;

	int lastOrientation;
	volatile BluetoothAdapter mBluetoothAdapter;	// Bluetooth adapter/radio (phone)
	volatile BluetoothDevice mmDevice1;				// Bluetooth device we are connecting to

	static volatile boolean isPaused = false;

	TextView lblStatus;
	ProgressBar spinner;
	TextToSpeech tts;
	double angleyAdj = 0.0;
	volatile double targetAngleY = 0.0;
	boolean isShowingSettings = false;
	boolean isShowingMemButtons = false;
	volatile String curAddress1 = "";
	volatile String initAddress = "";
	volatile String curFRJack = "";
	volatile String selFrontImage = "";
	volatile String selRearImage = "";
	volatile String selRightSideImage = "";
	volatile String selTopImage = "";
	volatile boolean autoFRJack = false;
	float swayDist = 75.0f;
	volatile ConnectJackTask FRJackTask = new ConnectJackTask();
	int curOrientation = 0;

	Bitmap topbitmap;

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

		SeekBar sb = ((SeekBar) findViewById(R.id.seekBar));
		if (sb != null) {
			sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {

					((Button) findViewById(R.id.btnDriveMode)).setBackgroundColor(
							0xFFFFFFFF);
					((Button) findViewById(R.id.btnParkMode)).setBackgroundColor(
							0xFFFFFFFF);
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
					swayDist = p / 2;
				}
			});
		}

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

		mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);

		mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		mMagnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

		lblStatus = (TextView)findViewById(R.id.lblStatus);

		mmDevice1 = null;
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

		switch (curOrientation) {
			case 0:
				topparams.height = (int) Math.round(height / 1.3f);
				sideparams.height = (int) Math.round(height / 2.5f);
				frontparams.height = (int) Math.round(height / 2.5f);
				break;
			case 1:
				topparams.height = (int) Math.round(height / 1.4f);
				sideparams.height = (int) Math.round(height / 1.4f);
				frontparams.height = (int) Math.round(height / 1.4f);
				break;
			case 2:
				topparams.height = (int) Math.round(height / 1.3f);
				sideparams.height = (int) Math.round(height / 2.5f);
				frontparams.height = (int) Math.round(height / 2.5f);
				break;
			case 3:
				topparams.height = (int) Math.round(height / 1.4f);
				sideparams.height = (int) Math.round(height / 1.4f);
				frontparams.height = (int) Math.round(height / 1.4f);
				break;
			default:
				break;
		}

		topview.setLayoutParams(topparams);
		sideview.setLayoutParams(sideparams);
		frontview.setLayoutParams(frontparams);
	}

	public void init() {

		mainact = this;
		Log.v("init()","start");
		// Initialize Bluetooth
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		initOrientation();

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
		timer2.schedule(timerTask2, 2000, 200);

		btimer = new Timer();
		btimerTask = new TimerTask() {
			@Override
			public void run() {
				if (isPaused)
					return;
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
	public void incDegreesClick(View v) {
		EditText e = (EditText)findViewById(R.id.edTolerance);
		String str = String.valueOf(e.getText());
		float tolerance = Float.parseFloat(str);
		tolerance += .1;
		NumberFormat df = new DecimalFormat("0.00");
		e.setText(df.format(tolerance));
	}
	public void decDegreesClick(View v) {
		EditText e = (EditText)findViewById(R.id.edTolerance);
		float tolerance = Float.parseFloat(String.valueOf(e.getText()));
		tolerance -= .1;
		if (tolerance < 0.1){
			tolerance = 0.1f;
		}
		NumberFormat df = new DecimalFormat("0.00");
		e.setText(df.format(tolerance));
	}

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

	int hitchStep = 0;
	double hookAngle = 0;
	double unhookAngle = 0;

	public void btnHitch1Click(View view) {
		if (findViewById(R.id.relHitchView).getVisibility() != View.VISIBLE)
			return;
		if (isShowingSettings || isShowingMemButtons)
			return;
		if (!isRegistered())
			return;
		findViewById(R.id.btnHitch1);
		findViewById(R.id.btnHitch2);
		findViewById(R.id.btnHitch3);
		findViewById(R.id.btnHitch4);
		hitchStep = 2;
		unhookAngle = angleyAdj;
		targetAngleY  = unhookAngle;
		Toast.makeText(this, "Un-Hook Height Saved", Toast.LENGTH_SHORT).show();
		saveHitch();
	}
	public void btnHitch2Click(View view) {
		if (findViewById(R.id.relHitchView).getVisibility() != View.VISIBLE)
			return;
		if (isShowingSettings || isShowingMemButtons)
			return;
		if (!isRegistered())
			return;
		findViewById(R.id.btnHitch1);
		findViewById(R.id.btnHitch2);
		findViewById(R.id.btnHitch3);
		findViewById(R.id.btnHitch4);
		hitchStep = 3;
		targetAngleY  = unhookAngle;
		Toast.makeText(this, "Un-Hook Height", Toast.LENGTH_SHORT).show();
		saveHitch();
	}
	public void btnHitch3Click(View view) {
		if (findViewById(R.id.relHitchView).getVisibility() != View.VISIBLE)
			return;
		if (isShowingSettings || isShowingMemButtons)
			return;
		if (!isRegistered())
			return;
		findViewById(R.id.btnHitch1);
		findViewById(R.id.btnHitch2);
		findViewById(R.id.btnHitch3);
		findViewById(R.id.btnHitch4);
		hitchStep = 1;
		hookAngle = angleyAdj;
		targetAngleY  = hookAngle;
		Toast.makeText(this, "Hook Height Saved", Toast.LENGTH_SHORT).show();
			saveHitch();
	}
	public void btnHitch4Click(View view) {
		if (findViewById(R.id.relHitchView).getVisibility() != View.VISIBLE)
			return;
		if (isShowingSettings || isShowingMemButtons)
			return;
		if (!isRegistered())
			return;
		findViewById(R.id.btnHitch1);
		findViewById(R.id.btnHitch2);
		findViewById(R.id.btnHitch3);
		findViewById(R.id.btnHitch4);
		hitchStep = 4;
		targetAngleY  = hookAngle;
		Toast.makeText(this, "Hook Height", Toast.LENGTH_SHORT).show();
		saveHitch();
	}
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
	public void refreshHitchTarget() {
		ImageView i = (ImageView)findViewById(R.id.imgSideView_ghost);
        i.setRotation((float) (targetAngleY * (sensitivity+1)));
	}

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

	AnimationDrawable arrowAnimFront;
	AnimationDrawable arrowAnimLeft;
	AnimationDrawable arrowAnimRight;

	AnimationDrawable animMHFront;
	AnimationDrawable animMHBack;
	AnimationDrawable animMHLeft;
	AnimationDrawable animMHRight;

	volatile int frontOrBackView = 1;
	int frontOrBackArrows = 1;
	Handler handler = new Handler();
	Timer timer;
	TimerTask timerTask;
	Timer timer2;
	TimerTask timerTask2;
	Timer btimer;
	TimerTask btimerTask;
	Timer jtimer;
	TimerTask jtimerTask;

	int sensitivity = 0;

}
