/*
 * Shows the home layout with the app version from Utils.getVersionName, and its begin-test view
 * clears Constants.AUTO_START_TEST before opening MainActivity.
 */
package com.ixnebex.netpulsemain.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ixnebex.netpulsemain.R;
import com.ixnebex.netpulsemain.utils.Constants;
import com.ixnebex.netpulsemain.utils.Utils;

import androidx.appcompat.app.AppCompatActivity;

public final class HomeActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_new);

        findViewById(R.id.iv_begin_test).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Constants.AUTO_START_TEST = false;
                startActivity(new Intent(HomeActivity.this, MainActivity.class));
                // Finishing removes the home screen from the back stack, so Back from MainActivity
                // does not return here.
                finish();
            }
        });

        TextView tv_app_version = findViewById(R.id.tv_app_version);
        tv_app_version.setText(Utils.getVersionName(getApplicationContext()));
    }
}
