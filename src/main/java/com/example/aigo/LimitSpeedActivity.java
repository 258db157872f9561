/*
 * Shows a SpeedLimitChoose dial whose value is echoed in speedView. The isRootUser extra picks the
 * dial's top angle: 240 for root users, otherwise the angle for NORMAL_MAX_SPEED. Clicking the
 * dial writes a 20-byte frame through MainActivity's static service and closes the screen.
 */
package com.example.aigo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The speed-limit screen: the dial picks km/h, and its centre button sends them to the wheel.
 */
public class LimitSpeedActivity extends Activity implements View.OnClickListener{
	
	/**
	 * The highest speed, in km/h, that a user who is not a root user can choose.
	 */
	private static final int NORMAL_MAX_SPEED = 20;
	
	private ImageView homeImg;
	private ImageView backImg;
	
	private TextView speedView;
	
	private SpeedLimitChoose speedChoose;
	
	/**
	 * Holds the last value the dial listener reported. It is 0 until the dial moves, so a click
	 * without moving writes zero.
	 */
	private int speed = 0;
	
	@Override 
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.layout_limit_speed);
		
		initView();
	}
	
	private void initView(){
		homeImg = (ImageView)findViewById(R.id.home);
		homeImg.setOnClickListener(this);
		
		backImg = (ImageView)findViewById(R.id.back);
		backImg.setOnClickListener(this);
		
		speedView = (TextView)findViewById(R.id.speed_value);
		speedView.setText(getString(R.string.speed_km, speed));
		
		speedChoose = (SpeedLimitChoose)findViewById(R.id.speed_choose);
		if(getIntent().getBooleanExtra("isRootUser", false)){
			speedChoose.setMaxDegree(240);
		}else{
			speedChoose.setMaxDegree(speedChoose.kmToDegree(NORMAL_MAX_SPEED));
		}
		speedChoose.setSeekBarChangeListener(new SpeedLimitChoose.OnSeekChangeListener() {
			
			@Override
			public void onProgressChange(SpeedLimitChoose view, int newProgress) {
				speed = newProgress;
				speedView.setText(getString(R.string.speed_km, speed));
			}
		});
		speedChoose.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.home:
		case R.id.back:
			finish();
			break;
		case R.id.speed_choose:
			// speed1, speed2, speed3 and waneSpeed all take the chosen speed, in hundredths of
			// km/h, low byte first.
			byte[] data = new byte[20];
			data[0] = (byte)0xaa;
			data[1] = (byte)0x55;
			data[2] = (byte) 0x87;
			data[3] = 0x14;
			// i takes 4, 6, 8 and 10, giving four 2-byte fields. For example, speed 19 gives 1900
			// = 0x076C, so each pair is 0x6C then 0x07.
			for(int i = 4; i < 12; i += 2){
				data[i] = (byte)(speed*100 & 0xFF);
				data[i+1] = (byte)((speed*100 >> 8) & 0xFF);
			}
			data[19] = 0x5a;
			// MainActivity.mBluetoothLeService must be set by now. When no link is ready, the
			// service drops the frame and the screen still closes.
			MainActivity.mBluetoothLeService.writeBluetoothGattCharacteristic(data);
			finish();
			break;

		default:
			break;
		}
	}

}
