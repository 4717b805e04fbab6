/*
 * Shows which of three bluetooth connection problems occurred and helps the user fix it, based on
 * the string extra "status". onCreate clears the app's bluetooth service, finds the views, reads
 * the status and registers a receiver that closes the screen on the close broadcast; onDestroy
 * unregisters that receiver. Status "1" asks the system to turn bluetooth on, and onResume moves
 * the shown step to "2" once the adapter reports it is enabled. The retry button either sends a
 * connect broadcast and closes, or repeats the enable request while bluetooth is still off. Each
 * exit path pairs finish() with the same close animation.
 */
package com.zallatec.xqb.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallatec.xqb.MyView.BoldBtnTopbar;
import com.zallatec.xqb.R;
import com.zallatec.xqb.blelib.BleConnectionManager;
import com.zallatec.xqb.util.ActivityUtil;
import com.zallatec.xqb.util.ToastUtil;
import com.zallatec.xqb.xingqubangApp;

/**
 * Explains why a bluetooth connection failed and lets the user retry. Any code can also close it
 * by sending the "com.zallatec.xqb.closebleactivity" broadcast.
 */
public class BlueConnActivity extends Activity {
    BoldBtnTopbar topBar;
    xingqubangApp app;
    /**
     * Holds this same instance, so the anonymous listeners and the status code can reach the
     * activity's methods through one field.
     */
    Activity activity;

    private TextView blueNotOpenText, deviceNotOpenText, identifierErrorText;
    private Button connAgainButton;
    /**
     * Set once from the launching intent; onResume can later change "1" to "2". Each use calls
     * equals on it, so the launching intent must supply the extra.
     */
    private String status;
    /**
     * Closes the screen when another component sends the close broadcast; the action check matches
     * the single action the filter is registered for.
     */
    private BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.zallatec.xqb.closebleactivity")) {
                finish();
                closeWithAnimation();
            }
        }
    };

    private void registerCloseReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zallatec.xqb.closebleactivity");

        // Registered against the application context; onDestroy unregisters the same receiver
        // object, so the pair must stay matched or the receiver outlives the screen.
        ActivityUtil.registerOwnReceiver(getApplicationContext(), closeReceiver, filter);
    }

    private void readStatusExtra() {
        status = getIntent().getStringExtra("status");
    }

    // Highlights the row matching the status: "1" bluetooth off, "2" device off, "3" identifier error.
    private void updateStatusViews() {
        // Each branch gives exactly one row the error colour and the yuandian_blue_two dot and
        // resets the other two rows to grey with yuandian_blue. For example, status "2" highlights
        // only deviceNotOpenText. Any other value leaves the rows as the layout defines them.
        if (status.equals("1")) {
            Intent enableBtIntent = new Intent
                    (BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // The result of this system prompt is not read here. When the prompt closes, onResume
            // runs again and checks the adapter state instead.
            activity.startActivityForResult(enableBtIntent, 1);
            blueNotOpenText.setTextColor(activity.getResources().getColor(R.color.blue_conn_error));
            Drawable topDraw = getResources().getDrawable(R.drawable.yuandian_blue_two);
            // setCompoundDrawables draws a drawable using its own bounds, so the bounds are set to
            // its minimum size first; without this the dot would not be drawn.
            topDraw.setBounds(0, 0, topDraw.getMinimumWidth(), topDraw.getMinimumHeight());
            blueNotOpenText.setCompoundDrawables(topDraw, null, null, null);

            deviceNotOpenText.setTextColor(activity.getResources().getColor(R.color.color_black_666666));
            Drawable topDraw1 = getResources().getDrawable(R.drawable.yuandian_blue);
            topDraw1.setBounds(0, 0, topDraw1.getMinimumWidth(), topDraw1.getMinimumHeight());
            deviceNotOpenText.setCompoundDrawables(topDraw1, null, null, null);

            identifierErrorText.setTextColor(activity.getResources().getColor(R.color.color_black_666666));
            Drawable topDraw2 = getResources().getDrawable(R.drawable.yuandian_blue);
            topDraw2.setBounds(0, 0, topDraw2.getMinimumWidth(), topDraw2.getMinimumHeight());
            identifierErrorText.setCompoundDrawables(topDraw2, null, null, null);
        } else if (status.equals("2")) {
            blueNotOpenText.setTextColor(activity.getResources().getColor(R.color.color_black_666666));
            Drawable topDraw = getResources().getDrawable(R.drawable.yuandian_blue);
            topDraw.setBounds(0, 0, topDraw.getMinimumWidth(), topDraw.getMinimumHeight());
            blueNotOpenText.setCompoundDrawables(topDraw, null, null, null);

            deviceNotOpenText.setTextColor(activity.getResources().getColor(R.color.blue_conn_error));
            Drawable topDraw1 = getResources().getDrawable(R.drawable.yuandian_blue_two);
            topDraw1.setBounds(0, 0, topDraw1.getMinimumWidth(), topDraw1.getMinimumHeight());
            deviceNotOpenText.setCompoundDrawables(topDraw1, null, null, null);

            identifierErrorText.setTextColor(activity.getResources().getColor(R.color.color_black_666666));
            Drawable topDraw2 = getResources().getDrawable(R.drawable.yuandian_blue);
            topDraw2.setBounds(0, 0, topDraw2.getMinimumWidth(), topDraw2.getMinimumHeight());
            identifierErrorText.setCompoundDrawables(topDraw2, null, null, null);
        } else if (status.equals("3")) {
            blueNotOpenText.setTextColor(activity.getResources().getColor(R.color.color_black_666666));
            Drawable topDraw = getResources().getDrawable(R.drawable.yuandian_blue);
            topDraw.setBounds(0, 0, topDraw.getMinimumWidth(), topDraw.getMinimumHeight());
            blueNotOpenText.setCompoundDrawables(topDraw, null, null, null);

            deviceNotOpenText.setTextColor(activity.getResources().getColor(R.color.color_black_666666));
            Drawable topDraw1 = getResources().getDrawable(R.drawable.yuandian_blue);
            topDraw1.setBounds(0, 0, topDraw1.getMinimumWidth(), topDraw1.getMinimumHeight());
            deviceNotOpenText.setCompoundDrawables(topDraw1, null, null, null);

            identifierErrorText.setTextColor(activity.getResources().getColor(R.color.blue_conn_error));
            Drawable topDraw2 = getResources().getDrawable(R.drawable.yuandian_blue_two);
            topDraw2.setBounds(0, 0, topDraw2.getMinimumWidth(), topDraw2.getMinimumHeight());
            identifierErrorText.setCompoundDrawables(topDraw2, null, null, null);
        }
    }

    private void initViews() {
        topBar = (BoldBtnTopbar) findViewById(R.id.topBar);
        topBar.setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.tvTitle)).setText(getApplicationContext().getResources().getString(R.string.bluetooth_connected));
        ((TextView) findViewById(R.id.btnMore)).setVisibility(View.GONE);

        ImageView btnBack = (ImageView) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                closeWithAnimation();
            }
        });

        connAgainButton = (Button) findViewById(R.id.conn_again);
        connAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With bluetooth on, the screen always closes. It first asks for a connection only
                // when no bluetooth service has been stored on the app since onCreate cleared it.
                if (BleConnectionManager.bluetoothAdapter.isEnabled()) {
                    if (app.getBluetoothService() == null) {
                        ToastUtil.show(getApplicationContext().getResources().getString(R.string.connect_loading), activity);
                        // The connection is requested by broadcast rather than a direct call, so
                        // whichever receiver handles "com.zallatec.xqb.connectbleonly" does the
                        // connecting after this screen has gone.
                        Intent intentConnect = new Intent("com.zallatec.xqb.connectbleonly");
                        getApplicationContext().sendBroadcast(intentConnect);
                    }
                    finish();
                    closeWithAnimation();
                } else {
                    // Bluetooth is still off, so the screen stays open and shows the system enable
                    // prompt again with the same request code as updateStatusViews.
                    Intent enableBtIntent = new Intent
                            (BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    activity.startActivityForResult(enableBtIntent, 1);
                    activity.overridePendingTransition(R.anim.activity_open, 0);
                }
            }
        });

        blueNotOpenText = (TextView) findViewById(R.id.blue_not_open);
        deviceNotOpenText = (TextView) findViewById(R.id.device_not_open);
        identifierErrorText = (TextView) findViewById(R.id.set_identifier_error);
    }

    private void closeWithAnimation() {
        // Called right after finish() so the exit uses the close animation with no enter animation
        // for the screen underneath.
        overridePendingTransition(0, R.anim.activity_close);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blue_conn);

        activity = this;
        activity.overridePendingTransition(R.anim.activity_open, 0);

        app = (xingqubangApp) activity.getApplication();
        // Clears any stored service on entry. The retry button then treats a null service as "not
        // connected yet".
        app.setBluetoothService(null);

        // initViews must run before updateStatusViews because the three row TextViews are looked
        // up there, and readStatusExtra must run before the status checks below.
        initViews();
        readStatusExtra();
        registerCloseReceiver();

        // If status is "1" but bluetooth is already on, there is nothing to fix, so the screen
        // closes at once without drawing a state.
        if (status.equals("1")) {
            if (!BleConnectionManager.bluetoothAdapter.isEnabled()) {
                updateStatusViews();
                Log.d("BLE", "startActivityForResult !mBluetoothAdapter.isEnabled()");
                ToastUtil.show(getApplicationContext().getResources().getString(R.string.open_ble_device), activity);
            } else {
                finish();
                closeWithAnimation();
            }
        } else if (status.equals("2") || status.equals("3")) {
            updateStatusViews();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration done in registerCloseReceiver during onCreate.
        getApplicationContext().unregisterReceiver(closeReceiver);
        closeWithAnimation();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first key-down event of a back press closes the screen; auto-repeat events from
        // a held key skip it and go straight to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            finish();
            closeWithAnimation();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Once bluetooth has been switched on, move on to the "device not open" step.
        if (BleConnectionManager.bluetoothAdapter.isEnabled()) {
            // Only the bluetooth-off step advances. A status that is already "2" or "3" keeps its
            // highlighted row.
            if (status.equals("1")) {
                status = "2";
                if (status.equals("2") || status.equals("3")) {
                    updateStatusViews();
                }
            }
        }
    }

}
