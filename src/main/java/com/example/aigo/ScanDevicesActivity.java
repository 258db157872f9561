/*
 * Mirrors the service's device list in a ListView. Each time the running scan adds a device, the
 * listener rebuilds the rows from getLeDevices. This screen neither starts nor stops the scan, and
 * a picked row's address goes back to the caller.
 */
package com.example.aigo;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

/**
 * Lists the devices that the service's scan finds; picking one returns result 1 with its
 * address in the extra "addr".
 */
public class ScanDevicesActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener{
	
	private ImageView homeImg;
	private ImageView backImg;
	
	private ArrayAdapter<String> devicesAdapter;
	
	@Override 
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.layout_scan_devices);
		
		initView();
		MainActivity.mBluetoothLeService.setOnDeviceFoundListener(new Runnable() {
			
			@Override
			public void run() {
				showDevices();
			}
		});
		// Shows at once the devices found before this screen opened.
		showDevices();
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		// The service outlives this screen and would otherwise keep calling showDevices on it.
		MainActivity.mBluetoothLeService.setOnDeviceFoundListener(null);
	}
	
	private void initView(){
		homeImg = (ImageView)findViewById(R.id.home);
		homeImg.setOnClickListener(this);
		
		backImg = (ImageView)findViewById(R.id.back);
		backImg.setOnClickListener(this);
		
		devicesAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView devicesView = (ListView)findViewById(R.id.devices);
		devicesView.setAdapter(devicesAdapter);
		devicesView.setOnItemClickListener(this);
	}
	
	/**
	 * Rows follow the order of the service's list, so a row's position is its device's index.
	 */
	private void showDevices(){
		// Rows are rebuilt from scratch rather than appended, so they always match the list. A
		// device with no name shows as "null", because string concatenation turns a null into that
		// text.
		devicesAdapter.clear();
		for(BluetoothDevice device : MainActivity.mBluetoothLeService.getLeDevices()){
			devicesAdapter.add(device.getName() + "\n" + device.getAddress());
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent data = new Intent();
		// The position is used as an index into the live list, which only grows at its end. Result
		// code 1 is RESULT_FIRST_USER, not RESULT_OK; home and back leave RESULT_CANCELED.
		data.putExtra("addr", MainActivity.mBluetoothLeService.getLeDevices().get(position).getAddress());
		setResult(1, data);
		finish();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.home:
		case R.id.back:
			finish();
			break;

		default:
			break;
		}
	}

}
