/*
 * A TextView that loads the bold Alef font from the app assets in each of its three constructors
 * and applies it. Every instance therefore uses this typeface, whether it is created in code or
 * inflated from XML.
 */
package com.example.uitest;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class MyTextView extends TextView {
	private Context context;

	public MyTextView(Context context) {
		super(context);
		this.context = context;
		// A new Typeface is built from the asset file on every construction; the path is relative
		// to the assets folder.
		Typeface font = Typeface.createFromAsset(context.getAssets(), "font/alef_bold.ttf");  
	    setTypeface(font); 
	    
	}


	public MyTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		Typeface font = Typeface.createFromAsset(context.getAssets(), "font/alef_bold.ttf");  
	    setTypeface(font);
	    
	  
	}

	public MyTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		Typeface font = Typeface.createFromAsset(context.getAssets(), "font/alef_bold.ttf");  
	    setTypeface(font); 
	    
	}

	

}
