/*
 * Shows live telemetry from a Bluetooth LE vehicle and sends it commands. Broadcasts from
 * BluetoothLeService reach mReceiver. Data frames are parsed by analysiResponse into fields, and
 * the parser then posts a message to myHandler, which redraws the needles, labels and temperature
 * bar or shows a 500 ms status popup. Commands are 20-byte frames built in onClick and written
 * through the static service reference, and each device command is refused unless connectState is
 * true and a name frame has cleared isInvalidDevice. A connection starts either in
 * onServiceConnected, from the last stored address, or from the scan screen's result in
 * onActivityResult.
 */
package com.example.aigo;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.math.BigDecimal;

public class MainActivity extends Activity implements View.OnClickListener {
	
	private String TAG = MainActivity.class.getName();
	
	private ImageView speedGuide;
	
	private TextView totalMileView;
	
	private TextView currentMileView;
	
	private TextView maxSpeedView;
	
	private TextView modeView;
	
	private TextView timeView;
	
	private ImageView voltageGuide;
	
	private TextView voltageView;
	
	private TextView vehicoName;
	
	/**
	 * Coloured bar whose height and colour follow temperatureValue in doMileUpdate; temperature
	 * holds the numeric label and temperatureBack the matching background image.
	 */
	private View temperatureView;

	private TextView temperature;
	
	private ImageView temperatureBack;
	
	private ImageView currentGuide;
	
	private Button beeButton;
	
	private Button btButton;
	
	private Button setButton;

	/**
	 * the dialog for setting
	 */
	Dialog settingDialog;
	
	/**
	 * The dialog for mode
	 */
	Dialog modeSelectDialog;
	
	/**
	 * The progress dialog
	 */
	Dialog progressDialog;
	
	/**
	 * Last value received in a connection-state broadcast. It gates every device command in
	 * onClick and decides whether the bt button disconnects or opens the scan screen.
	 */
	private boolean connectState = false;
	
	/**
	 * True makes onClick refuse device commands with the illegal-device popup; the name-frame
	 * branch of analysiResponse is the only place that sets it false.
	 */
	private boolean isInvalidDevice = true;
	
	/**
	 * Address of the device being connected. It is filled from the stored last address or the scan
	 * result, saved back after each successful connection, and used as the key for the root-user
	 * lookup.
	 */
	private String mDeviceAddrString = "";
	
	private String mDeviceNameString = "";
	
	/**
	 * Request code for the scan screen; onActivityResult also requires a result code of 1 before
	 * it reads the "addr" extra.
	 */
	private int SCAN_DEVICES_RESULT = 1;
	
	private float voltage = 0;
	
	/**
	 * Voltage the needle was last rotated to, used as the next animation's start angle; 45 is the
	 * bottom of the scale, so the first animation starts at 0°.
	 */
	private float currentVoltage = 45;
	
	private float current = 0;

	/**
	 * Current the needle was last rotated to, used as the start angle of the next current
	 * animation.
	 */
	private float curCurrent = 0;
	
	private float speed = 0;
	
	private int temperatureValue;
	
	/**
	 * Speed the needle was last rotated to, used as the start angle of the next speed animation.
	 */
	private float currentSpeed = 0;
	
	private float totalMile = 0;
	
	private float currentMile = 0;
	
	private float maxSpeed = 0;
	
	/**
	 * Trip time in seconds as read from a 0xB9 frame; doMileUpdate turns it into hh:mm.
	 */
	private int currentTime;
	
	/**
	 * Whether the stored root-user list contains mDeviceAddrString; it picks which screen the
	 * advanced-settings button opens and is passed to the speed-limit screen.
	 */
	private boolean isRootUser = false;
	
	/**
	 * Message codes for myHandler; parsing and clicks post these so every dialog and view update
	 * runs inside handleMessage.
	 */
	private final int MSG_REFRESH = 0;
	
	private final int MSG_CONNECTING = 1;
	
	private final int MSG_CONNECT_SUCCESS = 2;
	
	private final int MSG_CONNECT_FAILURE = 3;
	
	private final int MSG_XSSZ_SUCCESS = 4;

	private final int MSG_XSSZ_FAILURE = 5;
	
	private final int MSG_MSSZ_SUCCESS = 6;
	
	private final int MSG_MSSZ_FAILURE = 7;
	
	private final int MSG_SPJZ_SUCCESS = 8;
	
	private final int MSG_SPJZ_FAILURE = 9;
	
	private final int MSG_NOT_CONNECTED = 10;
	
	private final int MSG_INVALID_DEVICE = 11;
	
	private final int MSG_BEEING = 12;
	
	private RotateAnimation voltageAnimation;
	
	private RotateAnimation speedAnimation;
	
	private RotateAnimation currentAnimation;
	
	/**
	 * Display density, used to turn the 80-unit temperature bar height into pixels.
	 */
	private float scale;
	
	
	
	private void LOGI(String msg){
		Log.i(TAG,msg);
	}
	
	private Handler myHandler = new Handler()
	{

		@Override
		public void handleMessage(Message msg) {
			
			// Looked up once per message because every status popup reuses the same dialog and
			// only swaps its text.
			TextView messageTextView = (TextView)progressDialog.findViewById(R.id.message);
			switch (msg.what)
			{
				case MSG_REFRESH:
					doVoltageGuide();
					doCurrentGuide();
					doSpeedGuide();
					doMileUpdate();
					break;
				case MSG_CONNECTING:
					messageTextView.setText(getResources().getString(R.string.connecting));
					progressDialog.show();
					break;
				case MSG_CONNECT_SUCCESS:
					messageTextView.setText(getResources().getString(R.string.connectsuccess));
					progressDialog.show();
					btButton.setBackgroundResource(R.drawable.bt_connect);
					// Each status popup closes itself after 500 ms through this same
					// delayed-runnable pattern.
					myHandler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							progressDialog.dismiss();
						}
					}, 500);
					
					// Recomputed on every connection because the connected address may differ from
					// the one checked in onResume.
					isRootUser = SharefMgr.getRootUser(MainActivity.this).contains(
					mDeviceAddrString);
					// Request frame: header 0xAA 0x55 in bytes 0–1, command byte at 16, fixed
					// bytes 17–19, all others zero; onClick builds its commands with the same
					// layout.
					byte[] sendData = new byte[20];
					sendData[0] = (byte)0xaa;
					sendData[1] = (byte)0x55;
					sendData[16] = (byte) 0x9b;
					sendData[17] = 0x14;
					sendData[18] = 0x5a;
					sendData[19] = 0x5a;
					mBluetoothLeService.writeBluetoothGattCharacteristic(sendData);//获取设备名称
					break;
				case MSG_CONNECT_FAILURE:
					messageTextView.setText(getResources().getString(R.string.disconnect));
					progressDialog.show();
					btButton.setBackgroundResource(R.drawable.bt_not_connect);
					myHandler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							progressDialog.dismiss();
						}
					}, 500);
					// All telemetry is zeroed so that the redraw below shows an empty dashboard
					// after the link drops.
					current = 0;
					voltage = 0;
					speed = 0;
					temperatureValue = 0;
					totalMile = 0;
					currentMile = 0;
					currentTime = 0;
					maxSpeed = 0;
					mDeviceNameString = "";
					vehicoName.setText(mDeviceNameString);
					// Set true again so that commands stay refused until a name frame from the
					// next connection clears it.
					isInvalidDevice = true;
					doVoltageGuide();
					doCurrentGuide();
					doSpeedGuide();
					doMileUpdate();
					// doVoltageGuide above raises voltage to its minimum of 45 and writes "45.0V",
					// so voltage is zeroed again and the label rewritten as "0.0V"; the needle
					// stays at 0° because 45 V maps to 0°.
					voltage = 0;
					BigDecimal bd = new BigDecimal(voltage);
					bd = bd.setScale(1, BigDecimal.ROUND_HALF_UP);
					voltageView.setText(bd.toString() +"V");
					break;
				case MSG_SPJZ_SUCCESS:
					messageTextView.setText(getResources().getString(R.string.msg_spjz_success));
					progressDialog.show();
					myHandler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							progressDialog.dismiss();
						}
					}, 500);
					break;
				case MSG_SPJZ_FAILURE:
					messageTextView.setText(getResources().getString(R.string.msg_spjz_failure));
					progressDialog.show();
					myHandler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							progressDialog.dismiss();
						}
					}, 500);
					break;
				case MSG_XSSZ_SUCCESS:
					messageTextView.setText(getResources().getString(R.string.msg_xssz_success));
					progressDialog.show();
					myHandler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							progressDialog.dismiss();
						}
					}, 500);
					break;
				case MSG_XSSZ_FAILURE:
					messageTextView.setText(getResources().getString(R.string.msg_xssz_failure));
					progressDialog.show();
					myHandler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							progressDialog.dismiss();
						}
					}, 500);
					break;
				case MSG_MSSZ_SUCCESS:
					// The answered mode comes in arg1, since a later live frame may reset
					// currentMode before this runs.
					int modedResId = -1;
					// Same numbering as doMileUpdate: 0 play, 1 ride, 2 study.
					if (msg.arg1 == 0) {
						modedResId = R.string.play_mode;
					} else if (msg.arg1 == 1) {
						modedResId = R.string.ride_mode;
					} else if (msg.arg1 == 2) {
						modedResId = R.string.study_mode;
					}
					modeView.setText(getResources().getString(modedResId));
					messageTextView.setText(getResources().getString(modedResId));
					progressDialog.show();
					myHandler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							progressDialog.dismiss();
						}
					}, 500);
					break;
				case MSG_MSSZ_FAILURE:
					messageTextView.setText(getResources().getString(R.string.msg_mssz_failure));
					progressDialog.show();
					myHandler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							progressDialog.dismiss();
						}
					}, 500);
					break;
				case MSG_NOT_CONNECTED:
					messageTextView.setText(getResources().getString(R.string.msg_not_connected));
					progressDialog.show();
					myHandler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							progressDialog.dismiss();
						}
					}, 500);
					break;
				case MSG_INVALID_DEVICE:
					messageTextView.setText(getResources().getString(R.string.illegaldevice));
					progressDialog.show();
					myHandler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							progressDialog.dismiss();
						}
					}, 500);
					break;
				case MSG_BEEING:
					// The buzzer popup shows the beeing view instead of text; the delayed runnable
					// restores both visibilities so the next status popup shows its message again.
					progressDialog.findViewById(R.id.beeing).setVisibility(View.VISIBLE);
					messageTextView.setVisibility(View.GONE);
					progressDialog.show();
					myHandler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							progressDialog.dismiss();
							progressDialog.findViewById(R.id.beeing).setVisibility(View.GONE);
							progressDialog.findViewById(R.id.message).setVisibility(View.VISIBLE);
						}
					}, 500);
					break;
			}
		}
		
	};

	/**
	 * Set when the bind completes and cleared in onServiceDisconnected, so it is null until
	 * onServiceConnected has run.
	 */
	public static BluetoothLeService mBluetoothLeService ;
	
	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service)
					.getService();
			// If the Bluetooth layer cannot be initialised, the activity closes.
			if (!mBluetoothLeService.initialize()) {
				Log.e("mainactivity", "Unable to initialize Bluetooth");
				finish();
			} else {
				// Scanning starts at once; a stored address is reconnected and remembered, so the
				// success broadcast stores it again.
				mBluetoothLeService.scanLeDevice(true);
				String addr = SharefMgr.getLastAddr(MainActivity.this);
				if(!TextUtils.isEmpty(addr)){
					mBluetoothLeService.connect(addr);
					mDeviceAddrString = addr;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mBluetoothLeService = null;
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		init();
		speedGuide = (ImageView)findViewById(R.id.speed_guide);
		totalMileView = (TextView)findViewById(R.id.total_mile);
		totalMileView.setOnClickListener(this);
		scale = getResources().getDisplayMetrics().density;
		progressDialog = new ProgressDialog(this);
		// 绑定蓝牙服务
		Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
		// BIND_AUTO_CREATE creates the service if it is not running; the binder arrives later in
		// mServiceConnection.
		bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("bluetooth_connection_state");
		filter.addAction("bluetooth_data");
		// Android 13 and later take an export flag; RECEIVER_NOT_EXPORTED limits the receiver to
		// broadcasts from this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mReceiver, filter);
		}
		settingDialog = new Dialog(this);
		settingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		settingDialog.setContentView(R.layout.layout_setting);
		settingDialog.getWindow().setBackgroundDrawableResource(R.drawable.roundrectagle_grey);
		modeSelectDialog = new Dialog(this);
		modeSelectDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		modeSelectDialog.setContentView(R.layout.layout_mode_select);
		modeSelectDialog.getWindow().setBackgroundDrawableResource(R.drawable.roundrectagle_grey);
		progressDialog = new Dialog(this);
		progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		progressDialog.setContentView(R.layout.tips_dialog);
		progressDialog.getWindow().setBackgroundDrawableResource(R.drawable.roundrectagle_grey);
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// Releases the receiver and the service binding made in onCreate, then ends the app's
		// whole process.
		unregisterReceiver(mReceiver);
		unbindService(mServiceConnection);
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * Clamps voltage to 45–75 V, prints it to one decimal and rotates the needle from the previous
	 * voltage to the new one over 200 ms; setFillAfter keeps the needle at the end angle.
	 */
	private void doVoltageGuide(){
		if(voltage > 75){
			voltage = 75;
		}else if(voltage < 45){
			voltage = 45;
		}
		BigDecimal bd = new BigDecimal(voltage);
		bd = bd.setScale(1, BigDecimal.ROUND_HALF_UP);
		voltageView.setText(bd.toString() + "V");
		// 240/30 is integer division, which gives 8 degrees per volt: 60 V gives (60−45)×8 = 120°,
		// and 75 V gives 240°.
		float start = (currentVoltage - 45)*(240/30);
		float end = (voltage - 45)*(240/30);
		RotateAnimation voltageAnimation = new RotateAnimation(start, end,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		voltageAnimation.setDuration(200);
		voltageAnimation.setFillAfter(true);
		voltageGuide.startAnimation(voltageAnimation);
		currentVoltage = voltage;
	}
	
	/**
	 * Clamps current to 0–70 and animates its needle the same way as the voltage needle.
	 */
	private void doCurrentGuide(){
		if(current > 70){
			current = 70;
		}else if(current < 0){
			current = 0;
		}
		// 270f/60 gives 4.5 degrees per unit: a current of 20 gives 90°, and the clamp at 70 gives
		// 315°.
		float start = curCurrent*(270f/60);
		float end = current*(270f/60);
		RotateAnimation currentAnimation = new RotateAnimation(start, end, 
				RotateAnimation.RELATIVE_TO_SELF, 0.5f, 
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		currentAnimation.setDuration(200);
		currentAnimation.setFillAfter(true);
		currentGuide.startAnimation(currentAnimation);
		curCurrent = current;
	}
	
	/**
	 * Clamps speed to 0–60 and animates the needle from currentSpeed.
	 */
	private void doSpeedGuide(){
		if (speed > 60)
		{
			speed = 60;
		}
		if (speed < 0)
		{
			speed = 0;
		}
		// 300/60 gives 5 degrees per unit: 30 gives 150°, and the cap of 60 gives 300°.
		float start = currentSpeed*(300/60);
		float end   = speed*(300/60);
		RotateAnimation speedAnimation = new RotateAnimation(start, end, 
				RotateAnimation.RELATIVE_TO_SELF, 0.5f, 
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		speedAnimation.setDuration(200);
		speedAnimation.setFillAfter(true);
		speedGuide.startAnimation(speedAnimation);	
		currentSpeed = speed;
	}
	
	/**
	 * Redraws the text fields and the temperature bar from the parsed fields; it runs on every
	 * refresh and after a disconnect.
	 */
	private void doMileUpdate(){
		BigDecimal bd = new BigDecimal(totalMile);
		bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
		totalMileView.setText(bd.toString());
		bd = new BigDecimal(currentMile);
		bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
		currentMileView.setText(bd.toString());
		bd = new BigDecimal(maxSpeed);
		bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
		maxSpeedView.setText(bd.toString());
		// Seconds become hh:mm, with hours capped at 99 and leftover seconds dropped: 3725 s gives
		// hour 1 and minute 2, shown as "01:02".
		int hour = currentTime/3600;
		if(hour < 0){
			hour = 0;
		}else if(hour > 99){
			hour = 99;
		}
		String timeStr = hour<10?"0"+hour:""+hour;
		int minute = currentTime/60%60;
		if(minute < 0){
			minute = 0;
		}else if(minute > 59){
			minute = 59;
		}
		timeStr += ":"+(minute<10?"0"+minute:""+minute);
		timeView.setText(timeStr);
		// A currentMode outside 0–2, including the unknown value −1, leaves the mode label as it
		// was.
		int modedResId = -1;
		if (currentMode == 0) {
			modedResId = R.string.play_mode;
		} else if (currentMode == 1) {
			modedResId = R.string.ride_mode;
		} else if (currentMode == 2) {
			modedResId = R.string.study_mode;
		}
		if(modedResId != -1){
			modeView.setText(getResources().getString(modedResId));
		}
		// Temperature is clamped to 0–100; above 75 the bar turns red and uses power_height,
		// otherwise it is green with power_low.
		if(temperatureValue > 100){
			temperatureValue = 100;
		}else if(temperatureValue < 0){
			temperatureValue = 0;
		}
		temperature.setText(temperatureValue+"°");
		if(temperatureValue >75){
			temperatureView.setBackgroundColor(Color.RED);
			temperatureBack.setImageDrawable(getResources().getDrawable(R.drawable.power_height));
		}else{
			temperatureView.setBackgroundColor(Color.GREEN);
			temperatureBack.setImageDrawable(getResources().getDrawable(R.drawable.power_low));
		}
		ViewGroup.LayoutParams params = temperatureView.getLayoutParams();
		// Bar height is 80×scale×t/100 pixels: with scale 2.0 and t = 50 it is 80 px.
		params.height = (int)(80*scale*temperatureValue/100);
		temperatureView.setLayoutParams(params);
	}
	
	/**
	 * Binds the views and click listeners from activity_main, so it must run after setContentView;
	 * the voltage label starts as "0.0V".
	 */
	private void init(){
		speedGuide = (ImageView)findViewById(R.id.speed_guide);
		totalMileView = (TextView)findViewById(R.id.total_mile);
		currentMileView = (TextView)findViewById(R.id.current_mile);
		maxSpeedView = (TextView)findViewById(R.id.max_speed);
		timeView = (TextView)findViewById(R.id.time);
		voltageGuide = (ImageView)findViewById(R.id.voltage_guide);
		voltageView = (TextView)findViewById(R.id.voltage);
		vehicoName = (TextView)findViewById(R.id.vehico_name);
		BigDecimal bd = new BigDecimal(voltage);
		bd = bd.setScale(1, BigDecimal.ROUND_HALF_UP);
		voltageView.setText(bd.toString() + "V");
		currentGuide = (ImageView)findViewById(R.id.current_guide);
		modeView = (TextView)findViewById(R.id.mode_name);
		modeView.setOnClickListener(this);
		temperature = (TextView)findViewById(R.id.tempreture);
		temperatureView = findViewById(R.id.tempreture_variable);
		temperatureBack = (ImageView)findViewById(R.id.tempreture_back);
		beeButton = (Button)findViewById(R.id.bee);
		beeButton.setOnClickListener(this);
		btButton = (Button)findViewById(R.id.bt);
		btButton.setOnClickListener(this);
		setButton = (Button)findViewById(R.id.set);
		setButton.setOnClickListener(this);
	}

	
	/**
	 * Connection-state broadcasts update connectState and post a success or failure message; data
	 * broadcasts carry a raw frame in the "data" extra.
	 */
	BroadcastReceiver mReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("bluetooth_connection_state")) {
				connectState = intent.getBooleanExtra("bluetooth_connection_state", false);
				if(connectState){
					myHandler.sendEmptyMessage(MSG_CONNECT_SUCCESS);
					// Storing the address only after a confirmed connection lets
					// onServiceConnected reconnect to it on the next launch.
					SharefMgr.setLastAddr(MainActivity.this, mDeviceAddrString);
				}else{
					myHandler.sendEmptyMessage(MSG_CONNECT_FAILURE);
				}
			}else if(action.equals("bluetooth_data")){
				byte[] data = intent.getByteArrayExtra("data");
				analysiResponse(data);
			}
		}
	};
	
	@Override
	protected void onResume() {
		super.onResume();
		// Re-read on each resume, so changes to the stored root-user list made while this screen
		// was hidden take effect.
		isRootUser = SharefMgr.getRootUser(MainActivity.this).contains(
				mDeviceAddrString);
	}

	@Override
	public void onActivityResult(int requestCode,int resultCode,Intent data){
		if(requestCode == SCAN_DEVICES_RESULT && resultCode == 1){
			mDeviceAddrString = data.getStringExtra("addr");
			// Shows the current name string, which is empty after a disconnect until the new
			// device's name frame arrives.
			vehicoName.setText(mDeviceNameString);
			// Scanning is stopped before connecting to the chosen address; the connecting popup
			// stays up until a state broadcast replaces it.
			mBluetoothLeService.scanLeDevice(false);
			mBluetoothLeService.connect(mDeviceAddrString);
			myHandler.sendEmptyMessage(MSG_CONNECTING);
		}
	}
	
	@Override
	public void onClick(View view) {
		// intent and data are shared by all cases; data is a fresh zeroed frame on each click.
		Intent intent = new Intent();
		byte[] data = new byte[20];
		switch(view.getId()){
		case R.id.bee:
			// Device commands check the link first and then the device name, and show the matching
			// popup instead of writing.
			if (!connectState)
			{
				myHandler.sendEmptyMessage(MSG_NOT_CONNECTED);
				break;
			}
			if (isInvalidDevice)
			{
				myHandler.sendEmptyMessage(MSG_INVALID_DEVICE);
				break;
			}
			// The buzzer popup is shown as soon as the frame is written, without waiting for a
			// reply.
			data[0] = (byte)0xaa;
			data[1] = (byte)0x55;
			data[16] = (byte) 0x88;
			data[17] = 0x14;
			data[18] = 0x5a;
			data[19] = 0x5a;
			mBluetoothLeService.writeBluetoothGattCharacteristic(data);
			myHandler.sendEmptyMessage(MSG_BEEING);
			break;
		case R.id.bt:
			// The disconnect result comes back as a connection-state broadcast, which drives the
			// failure branch of the handler.
			if(connectState ){
				if (mBluetoothLeService != null) {
					mBluetoothLeService.disconnect();
				}
			}else{
				intent.setClass(this, ScanDevicesActivity.class);
				startActivityForResult(intent, SCAN_DEVICES_RESULT);
				mBluetoothLeService.scanLeDevice(true);
			}
			break;
		case R.id.set:
			// The dialog's buttons are wired to this same listener each time it opens, so their
			// clicks come back into onClick.
			Button setting_spjz = (Button)settingDialog.findViewById(R.id.setting_spjz);
			setting_spjz.setOnClickListener(this);
			Button setting_xssz = (Button)settingDialog.findViewById(R.id.setting_xssz);
			setting_xssz.setOnClickListener(this);
			Button setting_gjsz = (Button)settingDialog.findViewById(R.id.setting_gjsz);
			setting_gjsz.setOnClickListener(this);
			Button setting_help = (Button)settingDialog.findViewById(R.id.setting_help);
			setting_help.setOnClickListener(this);
			settingDialog.show();
			break;
		case R.id.back:
			data[0] = (byte)0xaa;
			data[1] = (byte)0x55;
			data[2] = (byte) 0x87;
			data[3] = 0x14;
			byte[] data1 = intToByteArray(1900);
			data[4] = data1[0];
			data[5] = data1[1];
			data1 = intToByteArray(1900);
			data[6] = data1[0];
			data[7] = data1[1];
			data1 = intToByteArray(1900);
			data[8] = data1[0];
			data[9] = data1[1];
			data1 = intToByteArray(1900);
			data[10] = data1[0];
			data[11] = data1[1];
			data[19] = 0x5a;//结束符
			break;
		case R.id.mode_play:
			modeSelectDialog.dismiss();
			if (!connectState)
			{
				myHandler.sendEmptyMessage(MSG_NOT_CONNECTED);
				break;
			}
			if (isInvalidDevice)
			{
				myHandler.sendEmptyMessage(MSG_INVALID_DEVICE);
				break;
			}
			// Mode number in byte 2 and 0xE0 in byte 3; analysiResponse reads the mode answer from
			// byte 4 of a 0xA2 frame with the same numbering.
			data[0] = (byte)0xaa;
			data[1] = (byte)0x55;
			data[2] = 0x00;
			data[3] = (byte)0xe0;
			data[16] = (byte) 0x87;//指令字
			data[17] = 0x14;
			data[18] = 0x5a;
			data[19] = 0x5a;
			mBluetoothLeService.writeBluetoothGattCharacteristic(data);
			break;
		case R.id.mode_ride:
			modeSelectDialog.dismiss();
			if (!connectState)
			{
				myHandler.sendEmptyMessage(MSG_NOT_CONNECTED);
				break;
			}
			if (isInvalidDevice)
			{
				myHandler.sendEmptyMessage(MSG_INVALID_DEVICE);
				break;
			}
			data[0] = (byte)0xaa;
			data[1] = (byte)0x55;
			data[2] = 0x01;
			data[3] = (byte)0xe0;
			data[16] = (byte) 0x87;//指令字
			data[17] = 0x14;
			data[18] = 0x5a;
			data[19] = 0x5a;
			mBluetoothLeService.writeBluetoothGattCharacteristic(data);
			break;
		case R.id.mode_study:
			modeSelectDialog.dismiss();
			if (!connectState)
			{
				myHandler.sendEmptyMessage(MSG_NOT_CONNECTED);
				break;
			}
			if (isInvalidDevice)
			{
				myHandler.sendEmptyMessage(MSG_INVALID_DEVICE);
				break;
			}
			data[0] = (byte)0xaa;
			data[1] = (byte)0x55;
			data[2] = 0x02;
			data[3] = (byte)0xe0;
			data[16] = (byte) 0x87;//指令字
			data[17] = 0x14;
			data[18] = 0x5a;
			data[19] = 0x5a;
			mBluetoothLeService.writeBluetoothGattCharacteristic(data);
			break;
		case R.id.setting_spjz:
			settingDialog.dismiss();
			if (!connectState)
			{
				myHandler.sendEmptyMessage(MSG_NOT_CONNECTED);
				break;
			}
			if (isInvalidDevice)
			{
				myHandler.sendEmptyMessage(MSG_INVALID_DEVICE);
				break;
			}
			// analysiResponse reports the outcome of this command through the SPJZ messages when a
			// 0xA6 frame arrives.
			data[0] = (byte)0xaa;
			data[1] = (byte)0x55;
			data[16] = (byte) 0x89;
			data[17] = 0x14;
			data[18] = 0x5a;
			data[19] = 0x5a;
			mBluetoothLeService.writeBluetoothGattCharacteristic(data);
			break;
		case R.id.setting_xssz:
			settingDialog.dismiss();
			if (!connectState)
			{
				myHandler.sendEmptyMessage(MSG_NOT_CONNECTED);
				break;
			}
			if (isInvalidDevice)
			{
				myHandler.sendEmptyMessage(MSG_INVALID_DEVICE);
				break;
			}
			// No frame is sent here; the speed-limit screen is opened with isRootUser, and
			// analysiResponse reports 0xA4 answers as XSSZ messages.
			intent.setClass(this, LimitSpeedActivity.class);
			intent.putExtra("isRootUser", isRootUser);
			startActivity(intent);
			break;
		case R.id.setting_gjsz:
			settingDialog.dismiss();
			if (!connectState)
			{
				myHandler.sendEmptyMessage(MSG_NOT_CONNECTED);
				break;
			}
			if (isInvalidDevice)
			{
				myHandler.sendEmptyMessage(MSG_INVALID_DEVICE);
				break;
			}
			// Root users are sent to the speed-limit screen; others get the advanced screen
			// together with the device address.
			if(isRootUser){
				intent.setClass(this, LimitSpeedActivity.class);
				intent.putExtra("isRootUser", isRootUser);
				startActivity(intent);
			}else{
				intent.setClass(this, AdvanceSettingActivity.class);
				intent.putExtra("mac_addr", mDeviceAddrString);
				startActivity(intent);
			}
			break;
		case R.id.setting_help:
			// Help needs no connection, so it skips the link and name checks.
			settingDialog.dismiss();
			intent.setClass(this, HelpActivity.class);
			startActivity(intent);
			break;
		case R.id.mode_name:
			// Same wiring pattern as the settings dialog: the mode buttons route back into onClick
			// before the dialog is shown.
			Button mode_play = (Button)modeSelectDialog.findViewById(R.id.mode_play);
			mode_play.setOnClickListener(this);
			Button mode_ride = (Button)modeSelectDialog.findViewById(R.id.mode_ride);
			mode_ride.setOnClickListener(this);
			Button mode_study = (Button)modeSelectDialog.findViewById(R.id.mode_study);
			mode_study.setOnClickListener(this);
			modeSelectDialog.show();
			break;
		}
	}
	
	/**
	 * Low byte first, the inverse of byteArrayInt2: 1900 = 0x076C gives {0x6C, 0x07}; bits above
	 * 16 are dropped.
	 */
	private byte[] intToByteArray(int speed){
		byte[] result = new byte[2];
		result[0] = (byte)(speed&0x000000FF);
		result[1] = (byte)((speed>>8)&0x000000FF);
		return result;
	}
	
	/**
	 * Little-endian unsigned 16-bit read; the 0xFF masks undo sign extension: bytes 0x70, 0x17
	 * give 0x1770 = 6000.
	 */
	private int byteArrayInt2(byte b1, byte b2)
    {
        return (b1&0x00FF) + ((b2&0x00FF)<<8);
    }
	
	/**
	 * Byte order is b3 lowest, then b4, b1, and b2 highest: 0x01, 0x00, 0xE8, 0x03 gives 0xE8 +
	 * 0x0300 + 0x010000 = 66536.
	 */
	private long byteArrayInt4(byte b1, byte b2, byte b3, byte b4)
    {
        long value = b3&0x00FF;
        value += (b4&0x00FF)<<8;
        value += (b1&0x00FF)<<16;
        value += (b2&0x00FF)<<24;
        return value;
    }
	
	/**
	 * Returns the byte's unsigned value as a char, so 0x4B becomes 'K'.
	 */
	private char byteToChar(byte b)
	{
		if (b >= 0 && b <= 0xFF)
		{
			return (char) (b & 0xFF);
		}
		return ' ';
	}

    /**
     * Last mode reported by the device, −1 when unknown; it is written by frame parsing and read
     * during refresh.
     */
    int currentMode=-1;
	
	/**
	 * Dispatches one frame on the command byte at index 16 after checking the length and the 0xAA
	 * 0x55 header; unknown commands are ignored.
	 */
	private void analysiResponse(byte[] data){
		if (data.length < 20) return;
		int a1 = data[0]&0xFF;
		int a2 = data[1]&0xFF;
		LOGI("a1="+a1+",a2="+a2);
		if (!(a1==0xAA && a2==0x55)) return;
		int zl = data[16]&0xFF;
		if (zl==0xA4) //修改速度参数
		{
			// Bytes 2–3 carry the status: 00 01 is success and 00 00 failure; any other pair posts
			// nothing.
			if ((data[2]&0xFF)==0x00 && (data[3]&0xFF)==0x01)
            {
                int speed1 = byteArrayInt2(data[4],data[5]);
                int speed2 = byteArrayInt2(data[6],data[7]);
                int speed3 = byteArrayInt2(data[8],data[9]);
                int waneSpeed = byteArrayInt2(data[10],data[11]);
               LOGI("speed1 = " + speed1 + " speed2 = " + speed2 + " speed3 = " +speed3 + " waneSpeed = " + waneSpeed);
				myHandler.sendEmptyMessage(MSG_XSSZ_SUCCESS);
            }
            else if ((data[2]&0xFF)==0x00 && (data[3]&0xFF)==0x00)//下位机未回应
            {
				myHandler.sendEmptyMessage(MSG_XSSZ_FAILURE);
            }
		}
		else if (zl==0xA2) //修改模式参数
		{
			// For mode answers the success pair is 01 00, unlike the other commands, and the mode
			// itself is in byte 4.
			if ((data[2]&0xFF)==0x01 && (data[3]&0xFF)==0x00)
            {
            	currentMode = data[4]&0xFF;
            	LOGI("currentMode = "+currentMode);
            	if (currentMode != -1)
					myHandler.obtainMessage(MSG_MSSZ_SUCCESS, currentMode, 0).sendToTarget();
            	else
					myHandler.sendEmptyMessage(MSG_MSSZ_FAILURE);
            }
            else if ((data[2]&0xFF)==0x00 && (data[3]&0xFF)==0x00)
            {
				myHandler.sendEmptyMessage(MSG_MSSZ_FAILURE);
            }
		}
		else if (zl==0xA6)
		{
			if ((data[2]&0xFF)==0x00 && (data[3]&0xFF)==0x01)
            {
				myHandler.sendEmptyMessage(MSG_SPJZ_SUCCESS);
            }
            else if ((data[2]&0xFF)==0x00 && (data[3]&0xFF)==0x00)
            {
				myHandler.sendEmptyMessage(MSG_SPJZ_FAILURE);
            }
		}
		else if (zl==0xA9) //实时参数模式
		{
			// Values arrive in hundredths: bytes 0x70, 0x17 give 6000/100 = 60.0 V.
			voltage = byteArrayInt2(data[2], data[3])/100f;
			speed = byteArrayInt2(data[4], data[5])/100f;
			LOGI("voltage =" + byteArrayInt4(data[6],data[7],data[8],data[9]));
			// Total distance comes in thousandths: 66536 gives 66.536.
			totalMile = byteArrayInt4(data[6],data[7],data[8],data[9])/1000f;
			current = byteArrayInt2(data[10], data[11])/100f;
			// Integer division drops the fraction: 2563 gives 25.
			temperatureValue = byteArrayInt2(data[12], data[13])/100;
			// Reset on every live frame, so the mode is taken from byte 14 only when byte 15 is
			// 0xE0; otherwise the label is left alone.
			currentMode = -1;
			if ((data[15]&0xFF)==0xE0)
				currentMode = data[14];
			LOGI("voltage = "+voltage+", speed = "+speed+", totalMile = "+totalMile);
			LOGI("electricity = "+current+", temprature = "+temperatureValue+", mode = "+currentMode);
			myHandler.sendEmptyMessage(MSG_REFRESH);
		}
		else if (zl==0xB9) //行程参数模式
		{
			// Trip distance in thousandths, trip time in seconds and top speed in hundredths; like
			// the live frame, it ends with a refresh.
			currentMile = byteArrayInt4(data[2],data[3],data[4],data[5])/1000f;
			currentTime = byteArrayInt2(data[6],data[7]);
			maxSpeed = byteArrayInt2(data[8],data[9])/100f;
			LOGI("本次开机 currentMile = "+currentMile+", currentTime(s) = "+currentTime+
                    ", curentMostSpeed = "+maxSpeed);
			myHandler.sendEmptyMessage(MSG_REFRESH);
		}
		else if (zl==0xBB) //设备名称读取
		{
			// The name is always 14 chars taken from bytes 2–15; zero bytes become '\0' chars and
			// stay in the string.
			char[] temp = {
                    byteToChar(data[2]),
                    byteToChar(data[3]),
                    byteToChar(data[4]),
                    byteToChar(data[5]),
                    byteToChar(data[6]),
                    byteToChar(data[7]),
                    byteToChar(data[8]),
                    byteToChar(data[9]),
                    byteToChar(data[10]),
                    byteToChar(data[11]),
                    byteToChar(data[12]),
                    byteToChar(data[13]),
                    byteToChar(data[14]),
                    byteToChar(data[15])
			};
		    mDeviceNameString = new String(temp);
			// Set directly here rather than through myHandler, unlike every other frame type.
			vehicoName.setText(mDeviceNameString);
			// Only a name starting with "KS" clears isInvalidDevice. Every device command in
			// onClick is refused until this frame arrives, because the flag starts out true and a
			// disconnect sets it again.
			if(mDeviceNameString.substring(0, 2).equals("KS")){
				isInvalidDevice = false;
			}else{
				isInvalidDevice = true;
			}
		}
	}
	
}
