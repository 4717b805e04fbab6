/*
 * Lets the user build a sequence of timed steps for one device mode and preview them as a line
 * chart before going on to save them. The mode comes from the sub_device extra ("2", "3" or "4").
 * It decides which sliders are shown, which speeds each new Counter step gets and which lines the
 * chart draws. Slider moves update the current strength and duration values. The add button turns
 * those values into a step placed after the previous one, rebuilds the chart and counts down the
 * remaining steps. After confirmation, the reset button removes the last step or clears them all.
 * The top bar's next button passes the step list to BLEModelsetPortraitActivity.
 */
package com.zallatec.xqb.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.zallatec.xqb.MyView.BoldBtnTopbar;
import com.zallatec.xqb.MyView.DialogHelper;
import com.zallatec.xqb.R;
import com.zallatec.xqb.listener.DialogClickListener;
import com.zallatec.xqb.model.Counter;
import com.zallatec.xqb.util.ActivityStack;
import com.zallatec.xqb.util.SeekThumbFactory;
import com.zallatec.xqb.util.ToastUtil;
import com.zallatec.xqb.xingqubangApp;

import java.util.ArrayList;

public class BLEModelAddActivity  extends android.support.v7.app.AppCompatActivity implements SeekBar.OnSeekBarChangeListener, DialogClickListener {

    /**
     * Current slider values. strokeOne and strokeTwo feed the first and second vibration speeds,
     * stretchValue feeds the stretch speed, and timeLong is the step duration as slider progress
     * plus 1. remaining counts the steps still allowed.
     */
    int strokeOne,strokeTwo, stretchValue,timeLong, remaining = 15;

    BoldBtnTopbar topBar;
    Button resetButton;
    Bitmap thumbBackground;

    private SeekBar seekStrokeOne,seekStrokeTwo, seekStretch, seekTimeLong;
    private Button addButton;
    private String subDevice;
    /**
     * Steps built so far, in time order. Each step's end time is the next step's start time. The
     * whole list is sent to the next screen.
     */
    ArrayList<Counter> actions= new ArrayList<Counter>();
    xingqubangApp app;
    /**
     * Static reference to the most recently created instance. It is set in onCreate and never
     * cleared in this class.
     */
    public static BLEModelAddActivity currentInstance;
    TextView remainText;
    private LineChart chart;
    private Typeface chartTypeface;
    /**
     * The last data built by initChart. onDialogClickOK removes data sets from it before
     * rebuilding.
     */
    protected com.github.mikephil.charting.data.ChartData<?> chartData;

    private LinearLayout layoutStretch, layoutStrokeOne,layoutStrokeTwo;
    private TextView textStrokeTwo, textStrokeOne;
    private ActivityStack activityStack = ActivityStack.getInstance(this);

    /**
     * Shows the sliders the mode uses: mode 2 shows stretch and the first strength, mode 3 shows
     * both strengths with new titles, and mode 4 shows only the second strength. Any other value
     * leaves visibility unchanged. subDevice must be non-null, or equals throws
     * NullPointerException.
     */
    private void updateModeLayout() {
        if (subDevice.equals("2")) {
            layoutStretch.setVisibility(View.VISIBLE);
            layoutStrokeOne.setVisibility(View.VISIBLE);
            layoutStrokeTwo.setVisibility(View.GONE);
        }
        else if (subDevice.equals("3")) {
            layoutStretch.setVisibility(View.GONE);
            layoutStrokeOne.setVisibility(View.VISIBLE);
            layoutStrokeTwo.setVisibility(View.VISIBLE);

            textStrokeTwo.setText(getApplicationContext().getResources().getString(R.string.yibration_intensity_two));
            textStrokeOne.setText(getApplicationContext().getResources().getString(R.string.yibration_intensity_one));
        }
        else if (subDevice.equals("4")) {
            layoutStretch.setVisibility(View.GONE);
            layoutStrokeOne.setVisibility(View.GONE);
            layoutStrokeTwo.setVisibility(View.VISIBLE);
        }

    }
    private void initViews(){
        chart=(LineChart)findViewById(R.id.chart1);

        layoutStretch = (LinearLayout)findViewById(R.id.ssll);
        layoutStrokeOne = (LinearLayout)findViewById(R.id.stll);
        layoutStrokeTwo = (LinearLayout)findViewById(R.id.stll_two);

        remainText=(TextView)findViewById(R.id.tvRemain);

        textStrokeTwo = (TextView)findViewById(R.id.strock_two);

        textStrokeOne = (TextView)findViewById(R.id.strock_one);

        topBar=(BoldBtnTopbar)findViewById(R.id.topTitle);
        topBar.setTitle(getApplicationContext().getResources().getString(R.string.edit_mode));
        topBar.setRightTitle(getApplicationContext().getResources().getString(R.string.next_step));
        // The next button stays hidden until the first add. With no steps it only shows a hint
        // toast.
        topBar.rightButton.setVisibility(View.GONE);
        topBar.rightButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) 
            {
                if(actions.size()==0)
                {
                    ToastUtil.show(getApplicationContext().getResources().getString(R.string.add_action_and_next), BLEModelAddActivity.this);
                }
                else
                {
                    Intent in=new Intent(BLEModelAddActivity.this, BLEModelsetPortraitActivity.class);
                    in.setAction("savemodel");
                    in.putExtra("sub_device", subDevice);
                    // An ArrayList goes through putExtra's Serializable overload, so the Counter
                    // items must be serializable to be delivered.
                    in.putExtra("BLEModels", actions);
                    startActivity(in);
                }
            }
        });


        // One background bitmap is passed to SeekThumbFactory for every thumb, together with the
        // value text.
        thumbBackground = BitmapFactory.decodeResource(getResources(), R.drawable.bianjimoshi);
        
        seekStrokeOne=(SeekBar)findViewById(R.id.sbStrock);
        seekStrokeOne.setOnSeekBarChangeListener(this);
        strokeOne = seekStrokeOne.getProgress();
        seekStrokeOne.setThumb(SeekThumbFactory.createThumb(strokeOne + "", BLEModelAddActivity.this, thumbBackground));

        seekStrokeTwo=(SeekBar)findViewById(R.id.sbStrock_two);
        seekStrokeTwo.setOnSeekBarChangeListener(this);
        strokeTwo = seekStrokeTwo.getProgress();
        seekStrokeTwo.setThumb(SeekThumbFactory.createThumb(strokeTwo + "", BLEModelAddActivity.this, thumbBackground));

        seekStretch=(SeekBar)findViewById(R.id.sbStrech);
        seekStretch.setOnSeekBarChangeListener(this);
        stretchValue = seekStretch.getProgress();
        seekStretch.setThumb(SeekThumbFactory.createThumb(stretchValue + "", BLEModelAddActivity.this, thumbBackground));

        seekTimeLong=(SeekBar)findViewById(R.id.sbTimelong);
        seekTimeLong.setOnSeekBarChangeListener(this);
        // Duration is progress plus 1, so progress 0 gives a step of length 1 and a duration is
        // never 0.
        timeLong = seekTimeLong.getProgress() + 1;
        seekTimeLong.setThumb(SeekThumbFactory.createThumb(timeLong + "", BLEModelAddActivity.this, thumbBackground));

        chart.setContentDescription("ContentDescription");
        
        resetButton =(Button)findViewById(R.id.btnReset);
        resetButton.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
                if(actions.size()==0)
                {
                    String changestr=getApplicationContext().getResources().getString(R.string.add_action_and_back);
                    ToastUtil.show(changestr, BLEModelAddActivity.this);
                }
                else
                {
                    // Deletion waits for the OK/Cancel dialog. The reset button view is passed
                    // along so onDialogClickOK can tell which button asked.
                    DialogHelper dialogHelper=new DialogHelper(BLEModelAddActivity.this,BLEModelAddActivity.this);
                    String ss=getApplicationContext().getResources().getString(R.string.continnue_dele_action);
                    String tt=getApplicationContext().getResources().getString(R.string.system_prompt);
                    dialogHelper.showOkCancelDialog(ss, tt, v);
                }
            }
        });
        
        addButton = (Button) findViewById(R.id.btnAdd);
        addButton.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
                // The next button is shown on every press, before the limit check.
                topBar.rightButton.setVisibility(View.VISIBLE);
                // After onCreate, remaining is 14. Each accepted add shows the current value and
                // then sets remaining to 14 minus the new size, so the first add shows 14 and
                // leaves 13. At 14 steps remaining is 0, and one more add is still accepted,
                // giving 15 steps and -1. Adds are refused after that, so a mode has at most 15
                // steps.
                if(remaining<0)
                {
                    String max=getApplicationContext().getResources().getString(R.string.max_action);
                    ToastUtil.show(max, BLEModelAddActivity.this);
                }
                else
                {
                    remainText.setText(Html.fromHtml(getApplicationContext().getResources().getString(R.string.remaining)+" <font color='#0000ff'>"+remaining+"</font> "+getApplicationContext().getResources().getString(R.string.action)) );
                    // For a mode other than 2, 3 or 4 no speed setter is called; only the times
                    // are set.
                    Counter step = new Counter();
                    
                    // Progress is scaled by 10, so progress 7 is stored as 70. Mode 2 fills the
                    // stretch and first vibration speeds, 3 both vibration speeds, 4 the second only.
                    if (Integer.parseInt(subDevice) == 2) {
                        step.setStretchSpeed(stretchValue*10);
                        step.setFirstVibrationSpeed(strokeOne * 10);
                        step.setSecondVibrationSpeed(0);
                    }
                    else if (Integer.parseInt(subDevice) == 3) {
                        step.setStretchSpeed(0);
                        step.setFirstVibrationSpeed(strokeOne * 10);
                        step.setSecondVibrationSpeed(strokeTwo * 10);
                    }
                    else if (Integer.parseInt(subDevice) == 4) {
                        step.setStretchSpeed(0);
                        step.setFirstVibrationSpeed(0);
                        step.setSecondVibrationSpeed(strokeTwo * 10);
                    }
                    
                    // Steps form one timeline: startTime is the previous step's end, or
                    // 0 for the first, and endTime the end. Durations 3 then 2 give 0 to 3 and
                    // 3 to 5.
                    int iDt = 0;
                    if(actions.size()>0) {
                        iDt = actions.get(actions.size()-1).getEndTime();
                    }
                    step.setStartTime(iDt);
                    step.setEndTime(iDt+timeLong);

                    actions.add(step);

                    remaining=14-actions.size();

                    // The whole chart is rebuilt from actions on every add rather than one point
                    // being appended.
                    initChart();
                }
                
            }
        }); 
    }


    /**
     * Sets both vertical axes to start at 0, replaces the chart data with a fresh buildChartData
     * result and animates it. It loads the typeface asset again on each call, which happens on
     * every add and every removal.
     */
    private void initChart() {
        chartTypeface = Typeface.createFromAsset(getAssets(), "OpenSans-Regular.ttf");

        XAxis xAxis = chart.getXAxis(); //类似X轴
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTypeface(chartTypeface);
        xAxis.setDrawGridLines(false);
        xAxis.setDrawAxisLine(true);

        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setTypeface(chartTypeface);
        leftAxis.setLabelCount(5, false);
        leftAxis.setAxisMinimum(0f);

        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setTypeface(chartTypeface);
        rightAxis.setLabelCount(5, false);
        rightAxis.setDrawGridLines(false);
        rightAxis.setAxisMinimum(0f);

        chart.animateX(1000);
        chart.setNoDataText(getApplicationContext().getResources().getString(R.string.setting_action));
        Description d=new Description();
        d.setText(getApplicationContext().getResources().getString(R.string.preview_model));
        chart.setDescription(d);
        chartData=buildChartData();
        chart.setData((LineData) chartData);
        chart.animateX(750);
    }

    /**
     * Plots one point per step, at the step's end time, with the scaled speed as the height. In
     * mode 2, steps of duration 3 and 2 with stretch progress 7 give the stretch points (3, 70)
     * and (5, 70). subDevice is parsed at every check, so a non-numeric value throws
     * NumberFormatException.
     */
    private LineData buildChartData() {
        ArrayList<Entry> firstLineValues = new ArrayList<Entry>();
        ArrayList<Entry> secondLineValues = new ArrayList<Entry>();

        int count = actions.size();
        for (int i = 0; i < count; i++) {
            if (Integer.parseInt(subDevice) == 2) {
                firstLineValues.add(new Entry(actions.get(i).getEndTime(), actions.get(i).getStretchSpeed()));
                secondLineValues.add(new Entry(actions.get(i).getEndTime(), actions.get(i).getFirstVibrationSpeed()));
            }
            else if (Integer.parseInt(subDevice) == 3) {
                firstLineValues.add(new Entry(actions.get(i).getEndTime(), actions.get(i).getFirstVibrationSpeed()));
                secondLineValues.add(new Entry(actions.get(i).getEndTime(), actions.get(i).getSecondVibrationSpeed()));
            }
            else if (Integer.parseInt(subDevice) == 4)  {
                secondLineValues.add(new Entry(actions.get(i).getEndTime(), actions.get(i).getSecondVibrationSpeed()));
            }
        }

        // firstLine stays null in mode 4 and is then neither styled nor added.
        LineDataSet firstLine = null;
        LineDataSet secondLine = null;

        if (Integer.parseInt(subDevice) == 2) {
            firstLine = new LineDataSet(firstLineValues, getApplicationContext().getResources().getString(R.string.stretching_speed));
            secondLine = new LineDataSet(secondLineValues, getApplicationContext().getResources().getString(R.string.yibration_intensity_speed));
        }
        else if (Integer.parseInt(subDevice) == 3) {
            firstLine = new LineDataSet(firstLineValues, getApplicationContext().getResources().getString(R.string.yibration_intensity_speed_one));
            secondLine = new LineDataSet(secondLineValues, getApplicationContext().getResources().getString(R.string.yibration_intensity_speed_two));
        }
        else if (Integer.parseInt(subDevice) == 4)  {
            secondLine = new LineDataSet(secondLineValues, getApplicationContext().getResources().getString(R.string.yibration_intensity_speed_two));
        }

        if (firstLine != null) {
            firstLine.setLineWidth(2.5f);
            firstLine.setCircleRadius(4.5f);
            firstLine.setHighLightColor(Color.rgb(244, 117, 117));
            firstLine.setDrawValues(true);
        }

        // The second line gets the first VORDIPLOM colour; the first line keeps the library's
        // default colour.
        if (secondLine != null) {
            secondLine.setLineWidth(2.5f);
            secondLine.setCircleRadius(4.5f);
            secondLine.setHighLightColor(Color.rgb(244, 117, 117));
            secondLine.setColor(com.github.mikephil.charting.utils.ColorTemplate.VORDIPLOM_COLORS[0]);
            secondLine.setCircleColor(com.github.mikephil.charting.utils.ColorTemplate.VORDIPLOM_COLORS[0]);
            secondLine.setDrawValues(true);
        }

        ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();

        // Sets are added in the same order for each mode, so the last data set is always the
        // second line.
        if (Integer.parseInt(subDevice) == 2) {
            dataSets.add(firstLine);
            dataSets.add(secondLine);
        }
        else if (Integer.parseInt(subDevice) == 3) {
            dataSets.add(firstLine);
            dataSets.add(secondLine);
        }
        else if (Integer.parseInt(subDevice) == 4) {
            dataSets.add(secondLine);
        }

        LineData data = new LineData(dataSets);
        return data;
    }
    
    
    /**
     * Empties the step list and the chart and shows the full count of 15. It then sets remaining
     * to 14, so the next add displays 14.
     */
    private void resetActions()
    {
        remaining=15;
        actions.clear();
        Counter step = new Counter();
        step.setStartTime(0);
        step.setEndTime(0);
        step.setFirstVibrationSpeed(0);
        step.setStretchSpeed(0);

        // After clear, the chart shows the setting_action hint as its no-data text.
        chart.clear();
        chart.setNoDataText(getApplicationContext().getResources().getString(R.string.setting_action));
        remainText.setText(Html.fromHtml(getApplicationContext().getResources().getString(R.string.remaining)+" <span style='color:#ff0000;'>"+remaining+"</span> "+getApplicationContext().getResources().getString(R.string.action)));

        remaining=14;

    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        // subDevice is read before updateModeLayout and any listener use it. initViews must run
        // before resetActions, which uses chart and remainText.
        currentInstance = this;
        app = (xingqubangApp) getApplicationContext();
        Intent intent = getIntent();
        subDevice = intent.getStringExtra("sub_device");
        setContentView(R.layout.activity_blemodel_add);

        
        initViews();
        resetActions();

        updateModeLayout();

        activityStack.addActivity(this);
    }

    /**
     * Each slider matched by id updates its value and redraws its thumb with the new number. Only
     * timeLong adds 1, so progress 4 shows 5.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromUser) {
        if(seekBar.getId()==seekStretch.getId()){
            stretchValue=progress;
        }
        if(seekBar.getId()==seekStrokeOne.getId()){
            strokeOne=progress;
        }
        if(seekBar.getId()==seekStrokeTwo.getId()) {
            strokeTwo=progress;
        }
        if(seekBar.getId()==seekTimeLong.getId()){

            timeLong=progress + 1;
        }
        if (seekBar.getId() == seekStretch.getId()) {
            seekBar.setThumb(SeekThumbFactory.createThumb(stretchValue + "", BLEModelAddActivity.this, thumbBackground));
        }

        if (seekBar.getId() == seekStrokeOne.getId()) {
            seekBar.setThumb(SeekThumbFactory.createThumb(strokeOne + "", BLEModelAddActivity.this, thumbBackground));
        }

        if (seekBar.getId() == seekStrokeTwo.getId()) {
            seekBar.setThumb(SeekThumbFactory.createThumb(strokeTwo + "", BLEModelAddActivity.this, thumbBackground));
        }

        if (seekBar.getId() == seekTimeLong.getId()) {
            seekBar.setThumb(SeekThumbFactory.createThumb(timeLong + "", BLEModelAddActivity.this, thumbBackground));
        }
    }
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) 
    {
    }
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) 
    {
    }
    @Override
    public void onDialogClickOK(View view) 
    {
        // Only the reset button's confirmation does anything. With a single step left it clears
        // everything and hides the next button; otherwise it drops the last step and initChart
        // rebuilds the chart from the steps that remain.
        if(view.getId()==resetButton.getId())
        {
            //只剩一个动作时，清空所有数据
            if(actions.size()==1 )
            {
                topBar.rightButton.setVisibility(View.GONE);
                resetActions();
            }
            else
            {
                actions.remove(actions.size()-1);
                ((LineData) chart.getData()).removeDataSet(chartData.getDataSets().size()-1);
                chartData.removeDataSet(chartData.getDataSets().size()-1);

                initChart();
                int num=remaining+1;
                num=num+1;
                remainText.setText(Html.fromHtml(getApplicationContext().getResources().getString(R.string.remaining)+" <font color='#0000ff'>"+num+"</font> "+getApplicationContext().getResources().getString(R.string.action)) );
                remaining=14-actions.size();
            }
           
        }
    }
    /**
     * Cancelling keeps every step unchanged.
     */
    @Override
    public void onDialogClickCancel(View view) {

    }
}
