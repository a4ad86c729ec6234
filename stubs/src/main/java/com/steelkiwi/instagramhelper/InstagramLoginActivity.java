// Stand-in for InstagramHelper's login screen (com.steelkiwi:instagramhelper), which no registry serves. Instagram
// sign-in has no server here, so the screen only says so and the user can only cancel: it always finishes with
// RESULT_CANCELED (its Cancel button or Back). Needs an <activity> entry in the app's manifest.
package com.steelkiwi.instagramhelper;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class InstagramLoginActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        TextView message = new TextView(this);
        message.setText("Instagram sign-in is not available.");
        message.setGravity(Gravity.CENTER);
        Button cancel = new Button(this);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        layout.addView(message);
        layout.addView(cancel);
        setContentView(layout);
    }
}
