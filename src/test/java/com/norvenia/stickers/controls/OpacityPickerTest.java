/*
 * Checks that OpacityPicker turns seek bar progress into an opacity offset by 0x80, reports only
 * user changes, and places the thumb from a color's alpha.
 */
package com.norvenia.stickers.controls;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;
import android.widget.SeekBar;

import com.norvenia.stickers.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OpacityPickerTest {

    @Test
    public void userStepMapsProgressToOpacityFromHalfUpwards() {
        OpacityPicker picker = new OpacityPicker(RuntimeEnvironment.getApplication());
        SeekBar seekBar = picker.findViewById(R.id.seekBar);
        // An array so the listener lambda can write to it; -1 means nothing was reported.
        int[] reported = {-1};
        picker.setOnColorChangeListener(opacity -> reported[0] = opacity);

        // 0x40 lies below the 0x80 start of the range, so the progress clamps to 0.
        picker.setAlpha(0x40);
        assertEquals("an alpha below the picker's range puts the thumb at its start", 0, seekBar.getProgress());
        assertEquals("setting the alpha is not a user change", -1, reported[0]);

        // A DPAD_RIGHT key press moves the bar as a user would, so the listener reports 0x80 plus
        // the new progress.
        seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(0x80 + seekBar.getProgress(), reported[0]);

        picker.setColor(0xFF123456);
        // An alpha of 0xFF gives a progress of 0xFF - 0x80 = 127.
        assertEquals(127, seekBar.getProgress());
    }
}
