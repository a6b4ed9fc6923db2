/*
 * A relative layout that calls a registered callback for every touch event passing through it. The
 * event is then handed to the normal intercept logic, so this layout does not consume it.
 */
package com.example.uitest;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class MyRelativeLayout extends RelativeLayout {

	 interface OnMyRelativeLayoutTouch {
		 public void onTouch();
	 }
	  private OnMyRelativeLayoutTouch callback;
	  
	   public void setOnMyRelativeLayoutTouch(OnMyRelativeLayoutTouch callback) {
	        this.callback = callback;
	    }

	    public MyRelativeLayout(Context context) {
	        super(context);
	    }
	    public MyRelativeLayout(Context context, AttributeSet attrs) {
	        super(context, attrs);
	    }
	    public MyRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
	        super(context, attrs, defStyle);
	    }
	    @Override
	    public boolean onInterceptTouchEvent(MotionEvent event) {
	    	 // Called for each intercepted event, so a callback must be set before the first
	    	 // touch. The return value comes from the parent class, so child views still get
	    	 // events as usual.
	    	 callback.onTouch();
	        
	        return super.onInterceptTouchEvent(event);
		    }
}
