/*
 * Displays the static help layout with no title bar. The home and back images both just finish the
 * activity, returning to whichever screen started it.
 */
package com.example.aigo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

public class HelpActivity extends Activity implements View.OnClickListener{
	
	private ImageView homeImg;
	private ImageView backImg;
	
	@Override 
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.layout_help);
		
		initView();
	}
	
	private void initView(){
		homeImg = (ImageView)findViewById(R.id.home);
		homeImg.setOnClickListener(this);
		
		backImg = (ImageView)findViewById(R.id.back);
		backImg.setOnClickListener(this);
		
	}

	@Override
	public void onClick(View v) {
		// Any other view is ignored. Only the two images registered in initView send clicks here.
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
