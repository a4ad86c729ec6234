/*
 * A slider control that edits only the alpha byte of a colour, mapping alpha 128 to 255 onto seek
 * bar progress 0 to 127. Callers push a value in with setAlpha or setColor, which move the bar
 * without notifying anyone. Only user drags compute a new opacity and pass it to the registered
 * listener. The static helpers split and rebuild ARGB integers around that alpha.
 */
package com.norvenia.stickers.controls;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import com.norvenia.stickers.R;

public class OpacityPicker extends FrameLayout {
    public static final String TAG = OpacityPicker.class.getName();
    /**
     * Lowest opacity the bar can produce, because progress 0 maps to this value, so user input
     * never yields an alpha below it.
     */
    private static final int MIN_OPACITY = 0x80;
    OpacityPicker.OnOpacityChangedListener listener;
    int opacity;
    private SeekBar seekBar;

    public OpacityPicker(Context context) {
        super(context);
        inflate(getContext(), R.layout.stckr_opacity_picker, this);
        seekBar = findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Programmatic setProgress calls from setAlpha and setColor arrive with fromUser
                // false, so they never reach the listener. For example, progress 40 gives 40 + 128
                // = 168, and any sum above 255 is clamped to 255.
                if(fromUser) {
                    int newOpacity = progress + MIN_OPACITY;
                    if(newOpacity < MIN_OPACITY) {
                        newOpacity = MIN_OPACITY;
                    } else if(newOpacity > 255) {
                        newOpacity = 255;
                    }
                    opacity = newOpacity;
                    if(listener != null) {
                        listener.onOpacityChanged(opacity);
                    }
                }
            }
        });
    }

    public void setAlpha(int alpha) {
        opacity = alpha;
        seekBar.setProgress(toProgress(opacity));
    }

    public void setColor(int color) {
        opacity = getAlpha(color);
        seekBar.setProgress(toProgress(opacity));
    }

    public static int getAlpha(int color) {
       // The unsigned shift keeps only the top byte, so 0x80FF0000 yields 128 instead of a
       // negative number.
       return color >>> 24;
    }

    public static int withAlpha(int color, int alpha) {
        int a = alpha << 24;
        int mask = a | 0xFFFFFF;
        // Keeps the low 24 colour bits and puts alpha in the top byte, so withAlpha(0x12345678,
        // 0xFF) gives 0xFF345678.
        return (color & 0xFFFFFF) | a;
    }

    private static int toProgress(int opacity) {
        // Inverse of the listener mapping: alpha 200 gives progress 72, anything below 128 pins
        // the bar at 0, and anything above 255 pins it at 127.
        int progress = opacity - MIN_OPACITY;
        if(progress < 0) {
            progress = 0;
        } else if(progress > 127) {
            progress = 127;
        }
        return progress;
    }

    public void setOnColorChangeListener(OpacityPicker.OnOpacityChangedListener listener) {
        this.listener = listener;
    }

    public interface OnOpacityChangedListener {
        void onOpacityChanged(int opacity);
    }
}
