/*
 * Offers three image buttons, each opening BLEModelAddActivity with a fixed sub_device string and
 * then closing this screen. The screen opens with an open animation, and the on-screen back
 * button, the back key and each choice all finish it with the close animation. The top bar is
 * reduced to its back button, with an empty title and the other two buttons hidden.
 */
package com.zallatec.xqb.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallatec.xqb.MyView.BoldBtnTopbar;
import com.zallatec.xqb.R;
import com.zallatec.xqb.xingqubangApp;

public class ManChoiceModelActivity extends Activity implements View.OnClickListener{
    private BoldBtnTopbar topBar;
    private ImageView stretchImage;
    private ImageView strockImage;
    private ImageView koroImage;

    xingqubangApp app;

    private void initViews() {
        app = (xingqubangApp)getApplicationContext();

        topBar = (BoldBtnTopbar) findViewById(R.id.topBar);
        topBar.setVisibility(View.VISIBLE);
        ((TextView)findViewById(R.id.tvTitle)).setText("");
        ((TextView)findViewById(R.id.boldbtn_topbar_pub)).setVisibility(View.GONE);
        ((TextView)findViewById(R.id.btnMore)).setVisibility(View.GONE);
        ((ImageView)findViewById(R.id.btnBack)).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                finish();
                // overridePendingTransition right after finish applies the close animation to this
                // exit; 0 means the screen underneath gets no enter animation.
                closeWithAnimation();
            }
        });

        stretchImage = (ImageView)findViewById(R.id.strech_img);
        strockImage = (ImageView)findViewById(R.id.strock_img);
        koroImage = (ImageView)findViewById(R.id.koro_img);

        stretchImage.setOnClickListener(this);
        strockImage.setOnClickListener(this);
        koroImage.setOnClickListener(this);
    }

    private void closeWithAnimation(){
        overridePendingTransition(0, R.anim.activity_close);
    }

    @Override
    public void onClick(View v) {
        // Each choice button is told apart by its view id; any other id falls to default and does
        // nothing.
        int id = v.getId();

        switch (id){
            case R.id.strech_img:
                Intent intent = new Intent(getApplicationContext(), BLEModelAddActivity.class);
                // sub_device is passed as a string, using the same extra key that
                // ILikeSchemeActivity fills from the sub-device type. The other buttons send "4" and
                // "3".
                intent.putExtra("sub_device", "2");
                startActivity(intent);
                // Finishing after starting the add screen removes this chooser from the back
                // stack, so back from the add screen skips it.
                finish();
                closeWithAnimation();
                break;
            case R.id.strock_img:
                Intent intent2 = new Intent(getApplicationContext(), BLEModelAddActivity.class);
                intent2.putExtra("sub_device", "4");
                startActivity(intent2);
                finish();
                closeWithAnimation();

                break;
            case R.id.koro_img:
                Intent intent3 = new Intent(getApplicationContext(), BLEModelAddActivity.class);
                intent3.putExtra("sub_device", "3");
                startActivity(intent3);
                finish();
                closeWithAnimation();

                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_man_choice_model);
        // The open animation is set right after the content view for this screen's entry.
        overridePendingTransition(R.anim.activity_open, R.anim.activity_open);

        initViews();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes with the close animation; the event is still passed to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK ) {
            finish();
            closeWithAnimation();
        }
        return super.onKeyDown(keyCode, event);
    }
}
