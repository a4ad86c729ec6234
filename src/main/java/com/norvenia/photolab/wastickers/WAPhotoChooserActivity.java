package com.norvenia.photolab.wastickers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.norvenia.camera.activities.CameraPhotoChooserActivity;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;

/**
 * Photo chooser for WhatsApp stickers. The "isChange" extra from createIntent is read back in
 * onCreate.
 */
public class WAPhotoChooserActivity extends CameraPhotoChooserActivity {

    public static final String TAG = Utils.getTag(WAPhotoChooserActivity.class);

    private boolean isChange;

    public static Intent createIntent(Context context, boolean isChange) {
        Intent intent = new Intent(context, WAPhotoChooserActivity.class);
        intent.putExtra("isChange", isChange);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra or a missing intent leaves isChange false.
            isChange = intent.getBooleanExtra("isChange", false);
        }
    }

    @Override
    public final void trackPhotoSelection(boolean isFaceDetected) {
        AnalyticsEvent.photoChooserAction(this, "select_photo");
    }
}
