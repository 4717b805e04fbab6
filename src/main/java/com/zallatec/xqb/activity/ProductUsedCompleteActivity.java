/*
 * Collects a post-use rating on five seek bars, shows the use time passed in by the launching
 * intent, and posts the ratings as feedback. initViews makes this activity the change listener of
 * every bar and draws each bar's thumb as a bitmap labelled with its current number.
 * onProgressChanged keeps five int fields and those labels in step with the bars. closeUse sends
 * those fields along with three text views, the member id and the time count. The screen closes on
 * a result of "1", on a reply that cannot be parsed, or on any network error.
 */
package com.zallatec.xqb.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.zallatec.xqb.MyView.TitleLayout;
import com.zallatec.xqb.R;
import com.zallatec.xqb.config.NetConfig;
import com.zallatec.xqb.http.RequestHeaders;
import com.zallatec.xqb.util.LogUtil2;
import com.zallatec.xqb.util.SeekThumbFactory;
import com.zallatec.xqb.util.ToastUtil;
import com.zallatec.xqb.util.VolleyErrorUtil;
import com.zallatec.xqb.xingqubangApp;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 使用完成界面
 */

public class ProductUsedCompleteActivity extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener {

    TitleLayout titleLayout;
    TextView useTimeText;
    private TextView apointText;
    private TextView strongText;
    private TextView keepLevelText;
    private SeekBar climaxBar, relaxBar, humidityBar, satisfactionBar, gpointBar;
    private String useTime;
    /**
     * Last known value of each bar. Each is seeded from the layout in initViews and updated in
     * onProgressChanged, and closeUse sends these fields rather than reading the bars.
     */
    private int moodProgress, climaxProgress, secretionProgress, gpointProgress, satisfactionProgress;
    /**
     * Base image for every thumb, decoded once in initViews and reused each time a label is
     * redrawn.
     */
    Bitmap thumbBitmap;
    /**
     * Use time from the intent's "timecount" extra, 0 when the extra is absent; it is sent as
     * time_long.
     */
    private int timeLong;
    private RequestQueue requestQueue;
    private xingqubangApp app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_used_complete);
        initViews();
    }

    /**
     * Must run after setContentView, because every view lookup depends on the layout. The Volley
     * queue is also created here, so closeUse has nothing to add its request to before this has
     * run.
     */
    private void initViews() {
        requestQueue = Volley.newRequestQueue(this);
        app = (xingqubangApp) getApplication();
        apointText = (TextView) findViewById(R.id.used_complete_apoint);
        strongText = (TextView) findViewById(R.id.used_complete_strong);
        keepLevelText = (TextView) findViewById(R.id.used_complete_keeplevel);
        useTimeText = (TextView) findViewById(R.id.tvUsertime);
        Button btnRefuse = (Button) findViewById(R.id.btnRefuse);
        btnRefuse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        titleLayout = (TitleLayout) findViewById(R.id.topbar);
        titleLayout.setTitle(getApplicationContext().getResources().getString(R.string.user_research));
        thumbBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bianjimoshi);

        climaxBar = (SeekBar) findViewById(R.id.seekbarClimax);
        climaxBar.setOnSeekBarChangeListener(this);
        // The value is read before the thumb is set so that the first label shows the layout's
        // starting value; the same three steps repeat for each bar below.
        climaxProgress = climaxBar.getProgress();
        climaxBar.setThumb(SeekThumbFactory.createThumb(climaxProgress + "", this, thumbBitmap));
        relaxBar = (SeekBar) findViewById(R.id.seekbarRelax);
        relaxBar.setOnSeekBarChangeListener(this);
        moodProgress = relaxBar.getProgress();
        relaxBar.setThumb(SeekThumbFactory.createThumb(moodProgress + "", this, thumbBitmap));
        humidityBar = (SeekBar) findViewById(R.id.seekbarHumidity);
        humidityBar.setOnSeekBarChangeListener(this);
        secretionProgress = humidityBar.getProgress();
        humidityBar.setThumb(SeekThumbFactory.createThumb(secretionProgress + "", this, thumbBitmap));
        gpointBar = (SeekBar) findViewById(R.id.seekbarGDian);
        gpointBar.setOnSeekBarChangeListener(this);
        gpointProgress = gpointBar.getProgress();
        gpointBar.setThumb(SeekThumbFactory.createThumb(gpointProgress + "", this, thumbBitmap));
        satisfactionBar = (SeekBar) findViewById(R.id.seekbarSatisfaction);
        satisfactionBar.setOnSeekBarChangeListener(this);
        satisfactionProgress = satisfactionBar.getProgress();
        satisfactionBar.setThumb(SeekThumbFactory.createThumb(satisfactionProgress + "", this, thumbBitmap));

        // useTime is shown exactly as passed, with no formatting, and timeLong falls back to 0
        // when "timecount" is missing.
        Intent intent = getIntent();
        if (intent != null) {
            useTime = intent.getStringExtra("usetime");
            useTimeText.setText(useTime);
            timeLong = intent.getIntExtra("timecount", 0);
        }
    }

    /**
     * Sends the feedback as a form POST. It takes a View so that its signature fits a layout click
     * handler.
     */
    public void closeUse(View v) {
        StringRequest request = new StringRequest(Request.Method.POST, MainActivity.apiUrl
                + NetConfig.SAVE_PLAY_FEEDBACK_PATH,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String responseBody) {
                        LogUtil2.debug("ProductUsedCompleteActivity", "saveplayfeedback responseBody:" + responseBody);
                        try {
                            JSONObject jsbody = new JSONObject(responseBody);
                            JSONObject data = jsbody.getJSONObject("data");
                            String result = data.getString("result");
                            // Any result other than "1" leaves the screen open and shows nothing.
                            if (result.equals("1")) {
                                finish();
                            }
                        } catch (Exception e) {
                            LogUtil2.error(
                                    "ProductUsedCompleteActivity",
                                    "saveplayfeedback error: "
                                            + e.getMessage());
                            // A malformed reply, or one without data.result, is logged and the
                            // screen closes just as it does on success.
                            finish();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                String errorStr = VolleyErrorUtil.getErrorMessage(error, getApplicationContext());
                // Empty messages and the generic server error text are not toasted; the screen
                // closes in every error case.
                if (errorStr != null && errorStr.length() > 0) {
                    if (!errorStr
                            .equals(getApplicationContext()
                                    .getResources()
                                    .getString(R.string.server_error)))
                        ToastUtil.show(errorStr, getApplicationContext());
                }
                finish();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return RequestHeaders.buildHeaders(getApplicationContext());
            }

            // Volley calls this when it builds the body, so the values sent are those at send
            // time. Progress values go as decimal strings: a satisfaction bar at 6 sends
            // model_satisfaction=6.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("member_id", app.getMemberId() + "");
                // These three are sent as whatever text their views hold; nothing in this class
                // sets them.
                params.put("apoint", apointText.getText().toString());
                params.put("strong", strongText.getText().toString());
                params.put("keeplevel", keepLevelText.getText().toString());
                params.put("mood", moodProgress + "");
                params.put("climax", climaxProgress + "");
                params.put("secretion", secretionProgress + "");
                params.put("gpoint", gpointProgress + "");
                params.put("model_satisfaction", satisfactionProgress + "");
                params.put("time_long", timeLong + "");
                return params;
            }
        };
        requestQueue.add(request);
    }


    /**
     * Matches the bar by view id, stores its new value, then redraws that bar's thumb with the
     * number. Dragging the climax bar to 7 sets climaxProgress to 7 and its thumb label to "7".
     * fromUser is not checked, so changes made in code update the fields too.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (seekBar.getId() == relaxBar.getId()) {
            moodProgress = progress;
        }
        if (seekBar.getId() == climaxBar.getId()) {
            climaxProgress = progress;
        }
        if (seekBar.getId() == humidityBar.getId()) {
            secretionProgress = progress;
        }
        if (seekBar.getId() == gpointBar.getId()) {
            gpointProgress = progress;
        }
        if (seekBar.getId() == satisfactionBar.getId()) {
            satisfactionProgress = progress;
        }


        // A new thumb bitmap is built on every change, using the value stored in the first pass.
        if (seekBar.getId() == relaxBar.getId()) {
            seekBar.setThumb(SeekThumbFactory.createThumb(moodProgress + "", this, thumbBitmap));
        }
        if (seekBar.getId() == climaxBar.getId()) {
            seekBar.setThumb(SeekThumbFactory.createThumb(climaxProgress + "", this, thumbBitmap));
        }
        if (seekBar.getId() == humidityBar.getId()) {
            seekBar.setThumb(SeekThumbFactory.createThumb(secretionProgress + "", this, thumbBitmap));
        }
        if (seekBar.getId() == gpointBar.getId()) {
            seekBar.setThumb(SeekThumbFactory.createThumb(gpointProgress + "", this, thumbBitmap));
        }
        if (seekBar.getId() == satisfactionBar.getId()) {
            seekBar.setThumb(SeekThumbFactory.createThumb(satisfactionProgress + "", this, thumbBitmap));
        }

    }

    /**
     * Both tracking callbacks are required by the listener interface; values are taken only from
     * onProgressChanged.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
