package com.norvenia.photolab.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.norvenia.aiportraits.R;
import com.norvenia.photolab.fragments.EasterEggDialogFragment;

/**
 * Shows the app's name and its installed version; a long press on the version opens the debug
 * menu.
 */
public class AboutActivity extends AppCompatActivity {

    public static Intent createIntent(Context context) {
        return new Intent(context, AboutActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        ((TextView) findViewById(R.id.about_app_name)).setText(R.string.app_name);
        String versionName = getVersionName(this);
        TextView version = findViewById(R.id.about_version);
        version.setText(getString(R.string.about_version, versionName != null ? versionName : ""));
        // A long press on the version line opens the debug menu.
        version.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                EasterEggDialogFragment.create(getSupportFragmentManager());
                return true;
            }
        });
    }

    /**
     * The versionName of the installed package, or null when it cannot be read.
     */
    static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }
}
