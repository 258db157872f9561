/*
 * Draws a dial from three stacked bitmaps: a background, a guide image rotated about the centre,
 * and an unrotated confirm button in the middle. onMeasure sets the centre from the guide bitmap's
 * size, and both onDraw and onTouchEvent depend on it. A press that starts inside the button
 * highlights it and fires the click listener on release. Dragging elsewhere turns the guide, and
 * each accepted drag reports a speed through degreeToKm.
 */
package com.example.aigo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class SpeedLimitChoose extends View{
	private float cx;
	private float cy;
	private int width;
	private int height;
	private float halfSweepDegree;
	private float innerRadius;
	private Paint paint;
	private Bitmap progressMark;
	private Bitmap progressMarkSel;
	private Bitmap progressMarkBack;
	
	private Bitmap sureBitmap;
	private Bitmap sureBitmapSel;
	
	private int buttonWidth;
	private int buttonHeight;
	private boolean isSure = false;
	
	private Bitmap nodeBitmap;
	private Bitmap buttonBitmap;
	private float rotateDegree = 0;
	private float maxDegree = 0;
	private Context mContext;
	
	private OnSeekChangeListener mListener;
	private OnClickListener mOnClickListener;
	private Matrix matrix;
	
	public SpeedLimitChoose(Context context) {
		super(context);
		mContext=context;
		initDrawable();
	}

	public SpeedLimitChoose(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext=context;
		initDrawable();
	}

	public SpeedLimitChoose(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext=context;
		initDrawable();
	}
	
	/**
	 * All geometry comes from the limit_guide bitmap's size. Both listeners start as no-ops, so
	 * touch handling can call them before any are set.
	 */
	public void initDrawable(){
		progressMark = BitmapFactory.decodeResource(mContext.getResources(),
                R.drawable.limit_guide);
		progressMarkSel = BitmapFactory.decodeResource(mContext.getResources(),
                R.drawable.limit_guide_sel);
		progressMarkBack = BitmapFactory.decodeResource(mContext.getResources(),
                R.drawable.limit_back);
		sureBitmap  = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.sure);
		sureBitmapSel  = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.sure_sel);
		width =progressMark.getWidth();
		height = progressMark.getHeight();
		nodeBitmap = progressMark;
		halfSweepDegree = 120;
		buttonBitmap = sureBitmap;
		buttonWidth = buttonBitmap.getWidth();
		buttonHeight = buttonBitmap.getHeight();
		mListener = new OnSeekChangeListener() {
			@Override
			public void onProgressChange(SpeedLimitChoose view, int newProgress) {
			}
		};
		
		mOnClickListener = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
			}
		};
		
		
	}

    /**
     * The centre uses the bitmap size, not the measured size, with integer halving (an odd width
     * of 301 gives 150).
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            cx  = width/2;
            cy = height/2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawBitmap(progressMarkBack, 0, 0, null);//bg
        // Translating to the centre, rotating, and translating back turns the guide about (cx, cy)
        // rather than the top-left corner. The restore keeps the button upright.
        canvas.save();
        // rotate the guide bitmap around the view centre
        canvas.translate(cx, cy);
        canvas.rotate(rotateDegree);
        canvas.translate(-cx, -cy);
        canvas.drawBitmap(nodeBitmap, 0, 0, null);
        canvas.restore();
        canvas.drawBitmap(buttonBitmap, (width - buttonWidth) / 2,(height - buttonHeight) / 2, null);
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float curPosX = event.getX();
        float curPosY = event.getY();
        // The angle is measured clockwise from straight up: a touch directly right of the centre
        // gives 90 and one directly above gives 0.
        double degree = Math.atan2(curPosX - cx, cy - curPosY) * 180 / 3.14159f;
        switch (event.getAction()) {
        	case MotionEvent.ACTION_DOWN:
        		// The button's bounds use integer division, matching where onDraw places it.
        		if (curPosX > (width - buttonWidth) / 2 && curPosX < (width + buttonWidth) / 2 && curPosY > (height - buttonHeight) / 2 && curPosY < (height + buttonHeight) / 2) {
        			isSure = true;
        			buttonBitmap = sureBitmapSel;
        			invalidate();
        		}
        	
				break;
        	case MotionEvent.ACTION_UP:
        		// The click fires whenever the press began on the button, even if the finger was
        		// released elsewhere.
        		if (isSure) {
        			isSure = false;
        			buttonBitmap = sureBitmap;
        			mOnClickListener.onClick(this);
        		}
        		nodeBitmap = progressMark;
                invalidate();
        		break;
        	case MotionEvent.ACTION_CANCEL:
        		// A parent took the gesture: no click, and both highlights are cleared.
        		isSure = false;
        		buttonBitmap = sureBitmap;
        		nodeBitmap = progressMark;
                invalidate();
        		break;
        	case MotionEvent.ACTION_MOVE:
          		// While the button is held, drags do not turn the dial.
          		if (!isSure) {      			
		            // ignore angles outside the allowed range or jumps larger than 25 degrees
		            if (degree > (maxDegree - halfSweepDegree) || degree < -halfSweepDegree || degree > halfSweepDegree || Math.abs(degree + halfSweepDegree - rotateDegree) > 25) {
		                return true;

		            } else {
		            	Log.v("limitdebug", "degree=" + degree);
		                // Shifts the raw angle into rotation: -120 maps to 0 and straight up maps
		                // to 120.
		                rotateDegree = (float) degree + halfSweepDegree;
		                nodeBitmap = progressMarkSel;
		                invalidate();

		                if (mListener != null) {
		                   mListener.onProgressChange(this,degreeToKm(rotateDegree));
		                }
		            }
		        }
				break;
			default:
				break;
        }	
       
        // Every event is consumed, so this view keeps receiving the rest of the gesture.
        return true;
    }

    /**
     * Only redraws; the progress listener is not told.
     */
    public void setDegree(float degree) {
        this.rotateDegree = degree;
        invalidate();
    }
    
    /**
     * Takes effect on later drags only and does not redraw.
     */
    public void setMaxDegree(float maxDegree) {
		this.maxDegree = maxDegree;
	}

	public int degreeToKm(float degree) {
		Log.v("limitdebug", (degree * 60.0 / 270.0) + "");
    	// Subtracting 0.5 before rounding mostly drops the fraction. A rotation of 120 gives 30.67
    	// - 0.5 = 30.17, which rounds to 30.
    	return Math.round(60 * degree  * 1.15f / 270 - 0.5f);
    }
    public float kmToDegree(int km){
    	// With km 30: 8100 / 60 = 135, and 135 / 1.13 ≈ 119.5.
    	return km*270/60f/1.13f;
    }

    public interface OnSeekChangeListener {
        public void onProgressChange(SpeedLimitChoose view, int newProgress);
    }

    public void setSeekBarChangeListener(OnSeekChangeListener listener) {
        mListener = listener;
    }
    public void setOnClickListener(OnClickListener listener) {
    	mOnClickListener = listener;
    }
}
