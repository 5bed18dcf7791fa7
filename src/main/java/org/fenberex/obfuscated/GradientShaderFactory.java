package org.fenberex.obfuscated;

import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;

/**
 * A top-to-bottom gradient from startColor to endColor over the drawable's height.
 */
public class GradientShaderFactory extends ShapeDrawable.ShaderFactory {
    public final int startColor;
    public final int endColor;

    public GradientShaderFactory(String startColor, String endColor) {
        this.startColor = Color.parseColor(startColor);
        this.endColor = Color.parseColor(endColor);
    }

    @Override
    public Shader resize(int width, int height) {
        return new LinearGradient(0, 0, 0, height, startColor, endColor, Shader.TileMode.CLAMP);
    }
}
