/*
 * Draws one fixed string in bold white anti-aliased text, centred in whatever bounds it is given.
 * The intrinsic size comes from measuring that text, so a view can size itself to it. Alpha and
 * colour filter pass straight to the paint.
 */
package com.prirefen.picswords.earncoins.libs;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Draws a short text, such as the point balance, in bold white, centred in its bounds.
 */
public class TextDrawable extends Drawable {
	private final String text;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public TextDrawable(String text) {
		this.text = text;
		paint.setColor(Color.WHITE);
		paint.setFakeBoldText(true);
		paint.setTextAlign(Paint.Align.CENTER);
		// 16 is scaled by the system metrics' scaledDensity, so the size follows the user's font
		// scale like 16sp.
		paint.setTextSize(16 * Resources.getSystem().getDisplayMetrics().scaledDensity);
	}

	@Override
	public void draw(Canvas canvas) {
		Rect bounds = getBounds();
		// Ascent is negative, so with ascent -15 and descent 4 the baseline sits 5.5 below the
		// centre, which centres the glyph box vertically.
		canvas.drawText(text, bounds.exactCenterX(), bounds.exactCenterY() - (paint.ascent() + paint.descent()) / 2, paint);
	}

	@Override
	public int getIntrinsicWidth() {
		return (int) Math.ceil(paint.measureText(text));
	}

	@Override
	public int getIntrinsicHeight() {
		// With ascent -15 and descent 4 this is 19; ceil keeps a fractional height from being cut
		// off.
		return (int) Math.ceil(paint.descent() - paint.ascent());
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		paint.setColorFilter(colorFilter);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
