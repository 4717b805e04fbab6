/*
 * Shows the device battery level passed in the "blectricity" string extra, and closes with the
 * same close animation when the user taps the back icon, the OK button or the back key.
 */
package com.zallatec.xqb.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallatec.xqb.MyView.BoldBtnTopbar;
import com.zallatec.xqb.R;

public class BlueCtricityActivity extends Activity implements View.OnClickListener{
    Activity activity;
    BoldBtnTopbar topBar;

    private TextView electricityText;
    private Button okButton;

    /**
     * Raw text from the intent, shown as given without parsing or formatting.
     */
    private String electricity;

    private void readElectricityExtra(){
        electricity = getIntent().getStringExtra("blectricity");
    }

    /**
     * Sets the battery text from the electricity field, so readElectricityExtra has to run first,
     * as it does in onCreate.
     */
    private void initViews(){
        topBar = (BoldBtnTopbar)findViewById(R.id.topBar);
        topBar.setVisibility(View.VISIBLE);
        ((TextView)findViewById(R.id.tvTitle)).setText(getApplicationContext().getResources().getString(R.string.device_bttery));
        ((TextView)findViewById(R.id.btnMore)).setVisibility(View.GONE);

        ImageView btnBack = (ImageView)findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                closeWithAnimation();
            }
        });

        electricityText = (TextView) findViewById(R.id.blue_ctricity_now_txt);
        electricityText.setText(electricity);
        okButton = (Button) findViewById(R.id.blue_ctricity_ok);
        okButton.setOnClickListener(this);
    }

    private void closeWithAnimation(){
        overridePendingTransition(0, R.anim.activity_close);
    }

    @Override
    public void onClick(View v) {
        // Only the OK button is routed here; the back icon has its own listener in initViews.
        switch (v.getId()) {
            case R.id.blue_ctricity_ok:
                finish();
                closeWithAnimation();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blue_ctricity);

        activity = this;
        // Plays the open animation as the screen enters, matching the close animation used on
        // every exit.
        activity.overridePendingTransition(R.anim.activity_open, 0);

        readElectricityExtra();
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        closeWithAnimation();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            finish();
            closeWithAnimation();
        }
        return super.onKeyDown(keyCode, event);
    }
}
