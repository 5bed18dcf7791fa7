package org.fenberex.obfuscated;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.shapes.Shape;

public class StrokedDrawable extends PaintDrawable {
	public Paint strokePaint;

	public StrokedDrawable(float strokeSize, String strokeColor) {
		super();

		// The stroke paint copies the base paint and then switches to stroke style.
		// Color.parseColor throws on an unparsable color string.
		strokePaint = new Paint(this.getPaint());
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(strokeSize);
		strokePaint.setColor(Color.parseColor(strokeColor));
	}

	@Override
	public void onDraw(Shape shape, Canvas canvas, Paint paint) {
		// The fill is drawn first and the outline second, so the stroke sits on top of the fill
		// edge.
		shape.draw(canvas,paint);
		shape.draw(canvas,strokePaint);
	}
}
