/*
 * Draws two concentric circles centred at width/2 in both x and y, sized by the public radius
 * field.
 */
package com.fw.mongoose4g.model;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class RingView extends View {

	public double radius;
	private final Paint paint;
	private final Context context;

	public RingView(Context context) {
		this(context, null);
	}

	public RingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		int center = width / 2;
		// A stroke radius wide on a circle of radius/2 fills a disc: radius 40 gives a translucent
		// band from 0 to 40, edged by the opaque 2-pixel circle at 40.
		int halfwidth = (int) radius / 2;
		int radius = (int) this.radius;
		paint.setARGB(64, 66, 97, 180);
		paint.setStrokeWidth(radius);
		canvas.drawCircle(center, center, halfwidth, paint);

		paint.setARGB(255, 66, 97, 180);
		paint.setStrokeWidth(2f);
		canvas.drawCircle(center, center, radius, paint);

		super.onDraw(canvas);
	}
}
