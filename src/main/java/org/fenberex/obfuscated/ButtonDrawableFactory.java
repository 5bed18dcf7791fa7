package org.fenberex.obfuscated;

import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;

public class ButtonDrawableFactory {
	public static StateListDrawable create(float strokeSize, String strokeColor, String startColor, String endColor) {
		StateListDrawable result = new StateListDrawable();
		StrokedDrawable   normal = new StrokedDrawable(strokeSize, strokeColor);
		normal.setCornerRadius(3f);
		normal.setPadding(10, 10, 10, 10);
		normal.setShaderFactory(new GradientShaderFactory(startColor, endColor));

		StrokedDrawable   pressed = new StrokedDrawable(strokeSize, strokeColor);
		pressed.setCornerRadius(3f);
		pressed.setPadding(10, 10, 10, 10);
		// Swapping the start and end colors reverses the gradient while the button is pressed.
		pressed.setShaderFactory(new GradientShaderFactory(endColor, startColor));

		// States are matched in order, so the pressed entry must come before the wildcard, which
		// matches any state.
		result.addState(new int[]{android.R.attr.state_pressed}, pressed);
		result.addState(StateSet.WILD_CARD, normal);

		return result;
	}
}
