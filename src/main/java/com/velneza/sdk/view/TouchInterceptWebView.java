/*
 * A WebView that, once a horizontal drag moves more than 20 pixels from where the touch went down,
 * asks an MpuView or BannerView parent to stop intercepting the gesture so the page keeps
 * receiving it; the touch listener set on attach passes each event it receives to WebView's own
 * onTouchEvent and reports it consumed.
 */
package com.velneza.sdk.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.webkit.WebView;

import com.velneza.sdk.common.AgLog;

class TouchInterceptWebView extends WebView {
    private float downX, moveX;

    public TouchInterceptWebView(Context context) {
        super(context);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Route touches straight to WebView's own touch handling and consume them
        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                TouchInterceptWebView.super.onTouchEvent(event);
                return true;
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        AgLog.debug("Intercept touch event on web view: " + ev.getAction());

        if(ev.getAction() == MotionEvent.ACTION_DOWN){
            downX = ev.getX();
        }else if(ev.getAction() == MotionEvent.ACTION_MOVE){
            moveX = ev.getX();

            // downX is kept from the last ACTION_DOWN, so a down at 100 and a move to 125 gives
            // 25, which is over 20, while a move to 115 gives 15 and leaves the parent free to
            // intercept.
            if (Math.abs(moveX - downX) > 20) {
                ViewParent parent = getParent();

                if (parent != null && (parent instanceof MpuView || parent instanceof BannerView)) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

}
