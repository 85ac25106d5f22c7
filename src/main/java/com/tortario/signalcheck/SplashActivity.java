/*
 * Entry screen that shows a one-time disclosure. On the first run, when "disclosure" is false, it
 * shows the splash layout, records the disclosure, saves the version name, fills default settings
 * and stays open until closeDisclosure finishes it. On later runs it shows nothing and forwards to
 * SignalCheckActivity, passing CALLED_FROM_APP on when the launch intent has extras, then finishes
 * so it is not left in the back stack.
 */
package com.tortario.signalcheck;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class SplashActivity extends AppCompatActivity {
    @Override
    @SuppressLint("ApplySharedPref")
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = getSharedPreferences(getString(R.string.sharedprefsname), MODE_PRIVATE);
        if (!prefs.getBoolean("disclosure", false)) {
            setContentView(R.layout.splash_layout);
            Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(myToolbar);
            if (getSupportActionBar() != null) {
                setTitle("");
            }
            // commit writes synchronously, so disclosure is stored before the defaults are filled;
            // the lint warning for commit is suppressed on onCreate.
            prefs.edit().putBoolean("disclosure", true).commit();
            prefs.edit().putString("prefs_version", BuildConfig.VERSION_NAME).apply();
            SettingsUtil.setDefaultPrefs(this, prefs);
            return;
        }
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // getBoolean gives false when the extras lack CALLED_FROM_APP.
            Intent intent = new Intent(getApplicationContext(), SignalCheckActivity.class).putExtra("CALLED_FROM_APP", extras.getBoolean("CALLED_FROM_APP"));
            startActivity(intent);
        } else {
            startActivity(new Intent(getApplicationContext(), SignalCheckActivity.class));
        }
        finish();
    }

    /**
     * Only closes the splash; the next launch takes the forwarding path because disclosure is now
     * true.
     */
    public void closeDisclosure(View view) {
        finish();
    }
}
