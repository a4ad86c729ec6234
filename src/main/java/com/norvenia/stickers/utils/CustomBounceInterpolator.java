/*
 * Maps animation progress to values that are never above zero and are 0 at both ends, since sin(π)
 * = 0 at input 0 and 1 - x = 0 at input 1.
 */
package com.norvenia.stickers.utils;

import android.view.animation.Interpolator;

// Damped bounce: f = -|sin(Pi*(1+x)^2)*(1-x)|
public class CustomBounceInterpolator implements Interpolator {
    @Override
    public float getInterpolation(float input) {
        return (float) -Math.abs((float) (Math.sin((float) Math.PI * (1 + input) * (1 + input)) * (1 - input)));
    }
}
