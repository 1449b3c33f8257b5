/*
 * Gives ad activities helpers to measure and hide the system bars. The two size methods compare
 * the display's usable metrics with its real metrics to find how much space the navigation bar
 * takes in height or width, and return 0 below API 17. hideStatusBar and restoreStatusBar work as
 * a pair. Below API 16 the first records whether the window was already fullscreen, and the second
 * uses that record to undo only what it added; newer devices use system UI flags instead.
 */
package com.velneza.sdk.view;

import android.annotation.SuppressLint;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class BaseAdActivity extends FragmentActivity {
	
	/**
	 * Set only by hideStatusBar on devices below API 16 and read by restoreStatusBar; it stays
	 * null until then, so hideStatusBar has to run first on those devices.
	 */
	private Boolean wasFullscreen;
	
	@SuppressLint("NewApi")
	protected int getSoftButtonsBarHeight() {
	    int actualHeight = 0;
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1) {
	        DisplayMetrics realMetrics = new DisplayMetrics();
	        // usableHeight holds the getMetrics height, which leaves out system decorations.
	        // realHeight holds the full display height from getRealMetrics. For example, 1920
	        // full minus 1794 usable gives 126 px.
	        getWindowManager().getDefaultDisplay().getMetrics(realMetrics);
	        int usableHeight = realMetrics.heightPixels;
	        getWindowManager().getDefaultDisplay().getRealMetrics(realMetrics);
            int realHeight = realMetrics.heightPixels;
            // There is a difference only when the navigation bar takes vertical space; equal
            // heights, as with a bar on the side, leave the result at 0.
            if (realHeight > usableHeight) {
                actualHeight = realHeight - usableHeight;
            }
        }
		return actualHeight;
	}
	
	@SuppressLint("NewApi")
	protected int getSoftButtonsBarWidth() {
	    int actualWidth = 0;
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1) {
	        DisplayMetrics realMetrics = new DisplayMetrics();
	        getWindowManager().getDefaultDisplay().getMetrics(realMetrics);
	        int usableWidth = realMetrics.widthPixels;
	        getWindowManager().getDefaultDisplay().getRealMetrics(realMetrics);
	        int realWidth = realMetrics.widthPixels;
            // Mirror of the height case: a side navigation bar in landscape shows up as extra real
            // width, for example 2280 real minus 2160 usable gives 120 px.
            if (realWidth > usableWidth) {
                actualWidth = realWidth - usableWidth;
            }
        }
		return actualWidth;
	}
	
	protected void hideSoftKeys() {
		// Runs on API 17 and up only; it hides the navigation and status bars and lets the layout
		// extend under them.
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
			this.getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_IMMERSIVE
					);
		}
	}
	
	/**
	 * Hide status bar if it's visible
	 */
	@SuppressWarnings("deprecation")
	protected void hideStatusBar() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			wasFullscreen = (this.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
			// requestWindowFeature has to be called before the content view is set, so this path
			// only takes effect when hideStatusBar is called early in the activity's setup.
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else { // Android API 16+ (Jellybean)
			this.getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
					);
		}
	}
	

	/**
	 * Clears the fullscreen window flags on devices below API 16
	 * when the window was not fullscreen before hideStatusBar()
	 */
	@SuppressWarnings("deprecation")
	protected void restoreStatusBar() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)	 {
			// Flags are cleared only if the window was not fullscreen before hiding, so a window
			// that started fullscreen stays that way.
			if (!wasFullscreen) {
				this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
						| WindowManager.LayoutParams.FLAG_DITHER);
			}
		} 
	}

}
