/*
 * Shows a device serial built from the "mac_addr" intent extra and checks a typed authorization
 * code against it. onCreate wires the views, fills serialNum and serialString from the address,
 * and shows the groups dash-joined in a read-only field. Accept runs verify, which reads
 * serialNum. On success the address is saved through SharefMgr.saveRootUser and LimitSpeedActivity
 * starts with isRootUser true; otherwise only a failure toast shows.
 */
package com.example.aigo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

public class AdvanceSettingActivity extends Activity implements View.OnClickListener{
	
	private ImageView homeImg;
	private ImageView backImg;
	
	private EditText snEditText;
	
	private EditText authEditText;
	
	private Button acceptBtn;
	
	private Button unacceptBtn;
	
	/**
	 * Byte values and the hex text of the six address groups, in reverse order. They are filled
	 * once in onCreate and read later by verify.
	 */
	private int serialNum[] = new int[6];
	private String serialString[] = new String[6];
	
	private String mDeviceAddrString;
	
	@Override 
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.layout_advance_setting);
		
		initView();
		mDeviceAddrString = getIntent().getStringExtra("mac_addr");
		// The extra must be non-null. With fewer than six groups both arrays keep their defaults
		// of 0 and null.
		getSerialNum(mDeviceAddrString, serialNum,serialString);
		
		String displayString = serialString[0];
		for(int i =1; i < serialString.length; i++){
			displayString += "-"+serialString[i];
		}
		
		snEditText.setText(displayString);
		
	}
	
	private void initView(){
		homeImg = (ImageView)findViewById(R.id.home);
		homeImg.setOnClickListener(this);
		
		backImg = (ImageView)findViewById(R.id.back);
		backImg.setOnClickListener(this);
		
		snEditText = (EditText)findViewById(R.id.isn);
		authEditText = (EditText)findViewById(R.id.auth_code);
		snEditText.setEnabled(false);
		
		acceptBtn = (Button)findViewById(R.id.accept);
		acceptBtn.setOnClickListener(this);
		
		unacceptBtn = (Button)findViewById(R.id.notaccept);
		unacceptBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.home:
		case R.id.back:
			finish();
			break;
		case R.id.accept:
		{	
			if(verify()){
				Toast.makeText(this, getResources().getString(R.string.advance_setting_success), 500).show();
				
				SharefMgr.saveRootUser(getApplicationContext(), mDeviceAddrString);
				
				Intent changeIntent = new Intent(this,LimitSpeedActivity.class);
				changeIntent.putExtra("isRootUser", true);
				startActivity(changeIntent);
				
				finish();
			}else{
				Toast.makeText(this, getResources().getString(R.string.advance_setting_failure), 500).show();
			}
			
			break;
			
		}	
		case R.id.notaccept:
			finish();
			break;
		default:
			break;
		}
	}
	
	private boolean verify(){
		boolean result = false;
		
		if(null!=authEditText && !TextUtils.isEmpty(authEditText.getText())){
			// Dashes are dropped so a code typed in groups still has to give exactly 12 hex
			// digits, which is six bytes.
			String input=authEditText.getText().toString().replace("-", "");
			if(input.length()!=12)
				result=false;
			else {
				// Each digit pair becomes one byte from 0 to 255. For first bytes 10, 20, 30, 40
				// and 50 the sum is 150, so 0x96 is the only sixth byte accepted.
				int intAuth[] = new int[6];
				for(int x=0;x<6;x++){
					intAuth[x]=hexStringToInt(input.substring(x*2,x*2+2));
					Log.v("MainActivity", String.valueOf(intAuth[x]));
				}
				
				// last byte is a checksum of the first five
				if(((intAuth[0]+intAuth[1]+intAuth[2]+intAuth[3]+intAuth[4]) & 0xff) == intAuth[5]){
					// Counts serial bytes s where key byte plus s equals 255, that is s is the
					// bitwise complement of the key byte. Key byte 0 is tried, then bytes 2 and 4.
					// Count is never reset, so hits from different key bytes add up, and three
					// hits pass. Example: key byte 0x0F matches a serial byte 0xF0.
					int count = 0;
					for(int i=0; i<6; i++){
						if((intAuth[0]+serialNum[i]) == 255){
							count +=1;
						}
						if(count >= 3){
							break;
						}
					}
					
					if(count >=3){
						result = true;
					}else{
						for(int i=0; i<6; i++){
							if((intAuth[2]+serialNum[i]) == 255){
								count +=1;
							}
							if(count >= 3){
								break;
							}
						}
						
						if(count >=3){
							result = true;
						}else{
							for(int i=0; i<6; i++){
								if((intAuth[4]+serialNum[i]) == 255){
									count +=1;
								}
								if(count >= 3){
									break;
								}
							}
							
							if(count >=3){
								result = true;
							}
						}
					}
				}
			}
		}
		
		return result;
	}
	
	
	/**
	 * Parses exactly two hex digits, high digit first: "1F" gives 1*16+15 = 31. Any other length
	 * returns 0, and a non-hex character counts as 0.
	 */
	private int hexStringToInt(String src){
		int result = 0;
		for(int i =0;i<src.length()&&src.length()==2;i++)
		{
			char c=src.charAt(i);
			int temp = 0;
			
			if ('0'<=c&&c <='9') {
				temp = c-48 ;
			}
			if ('a' <= c&& c<= 'f') {
				temp = c-87;
			}
			if (('A' <= c)&& (c <= 'F')) {
				temp = c-55 ;
			}
			
			result += ((i>0)?1:16)*temp;
		}
		
		return result;
	}
	
	// MAC address bytes in reverse order
	private void getSerialNum(String mac_add, int serialNum_out[], String strNum[]){		
		String strNum_In[] = mac_add.split(":");
		
		if(strNum_In.length >= 6){
			for(int i=5; i>=0; i--){
				serialNum_out[5-i] = hexStringToInt(strNum_In[i]);
				strNum[5-i] = strNum_In[i].toString();
			}
		}
	}
}
