/*
 * Splash screen that works through a chain of permission requests and then, after three seconds,
 * opens the boot page on first launch or the main screen on later launches. checkPermissions
 * starts the chain. PermissionUtil reports each finished request back through onPermissionResult,
 * and each step checks or requests the next until startDelayedNavigation runs. A launcher start
 * into a task that already holds other activities just closes this one.
 */
package com.zallatec.xqb.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.zallatec.xqb.R;
import com.zallatec.xqb.util.PermissionUtil;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 程序启动界面
 */
public class WelcomeActivity extends AppCompatActivity implements PermissionUtil.PermissionCallback {

    /**
     * Read from the "FIRST" preference in onCreate; it stays true until the first navigation
     * writes false.
     */
    Boolean isFirstLaunch;
    SharedPreferences preferences;

    // Goes through permission steps 2, 5 and 8 in turn; once none is missing, navigation starts.
    private void checkPermissions() {
        if( PermissionUtil.checkPermission( this,
                2 ) == 0 ) {
            if( PermissionUtil.checkPermission( this,
                    5 ) != 0 ) {
                PermissionUtil.requestPermission( this,
                        5 );
            } else if( PermissionUtil.checkPermission( this,
                    8 ) != 0 ) {
                PermissionUtil.requestPermission( this,
                        8 );
            } else {
                startDelayedNavigation();
            }
        } else {
            // Step 2 is missing, so step 100 asks onPermissionResult to request it; from there the chain
            // runs 2, 5, 8.
            onPermissionResult( 100 );
        }
    }

    /**
     * The timer task runs on a background thread after 3000 ms, and it starts the next activity
     * and finishes this one from there. The flag is written with commit before BootPageActivity
     * starts, so every later launch goes to MainActivity.
     */
    private void startDelayedNavigation() {
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (isFirstLaunch) {
                    preferences.edit()
                            .putBoolean("FIRST", false).commit();
                    Intent i = new Intent(getApplicationContext(),
                            BootPageActivity.class);
                    startActivity(i);
                    finish();
                } else {
                    Intent i = new Intent(getApplicationContext(),
                            MainActivity.class);
                    // CLEAR_TOP closes any activities above an existing MainActivity in the task
                    // instead of stacking another on top.
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    finish();
                }
            }
        }, 3000);
    }

    /**
     * Step 100 is raised only by checkPermissions; the other numbers come back from
     * PermissionUtil. Each branch checks only the steps after the one reported, so a granted step
     * is skipped rather than requested again. Any other step value does nothing.
     */
    @Override
    public void onPermissionResult(int step) {
        if( step == 8 ) {
            startDelayedNavigation();
        } else if( step == 5 ) {
            if( PermissionUtil.checkPermission( this,
                    8 ) != 0 ) {
                PermissionUtil.requestPermission( this,
                        8 );
            } else {
                startDelayedNavigation();
            }
        } else if( step == 2 ) {
            if( PermissionUtil.checkPermission( this,
                    5 ) != 0 ) {
                PermissionUtil.requestPermission( this,
                        5 );
            } else if( PermissionUtil.checkPermission( this,
                    8 ) != 0 ) {
                PermissionUtil.requestPermission( this,
                        8 );
            } else {
                startDelayedNavigation();
            }
        } else if( step == 100 ) {
            PermissionUtil.requestPermission( this,
                    2 );
        }
    }

    @Override
    protected void onActivityResult( int requestCode,
                                     int resultCode,
                                     Intent data ) {
        super.onActivityResult( requestCode, resultCode, data );
        // Request code 1 restarts the whole chain from step 2; other codes are ignored.
        switch( requestCode ) {
            case 1: {
                checkPermissions();
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the launcher starts this into a task that already has activities, it closes at once
        // instead of adding a second splash. action is compared only after the category check
        // passes.
        if( !isTaskRoot() ) {
            final Intent intent = getIntent();
            final String action = intent.getAction();
            if( intent.hasCategory( Intent.CATEGORY_LAUNCHER )
                    && action.equals( Intent.ACTION_MAIN ) ) {
                finish();
                return;
            }
        }
        setContentView( R.layout.activity_welcome2 );

        preferences = getSharedPreferences("itwocats", MODE_PRIVATE);
        isFirstLaunch = preferences
                .getBoolean("FIRST", true);

        checkPermissions();
    }

    @Override
    public void onRequestPermissionsResult( int requestCode,
                                            String[] permissions,
                                            int[] grantResults ) {
        // Forwards the system result to PermissionUtil with this activity as the callback, so the
        // outcome returns through onPermissionResult.
        PermissionUtil.onRequestPermissionsResult( this,
                requestCode, permissions, grantResults, this );
    }
}
