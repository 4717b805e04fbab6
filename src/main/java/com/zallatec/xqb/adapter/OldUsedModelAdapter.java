/*
 * Shows a list of usage records, each row giving the date a record was used and how long the
 * session lasted. The date is parsed from the record's use date-time and written as an abbreviated
 * month, a two-digit day and the year. The duration is the difference between start and end times,
 * shown in hours and minutes, in minutes, or in seconds. When a record's fields are null or empty,
 * the matching text view is not set, so a recycled row keeps its old text.
 */
package com.zallatec.xqb.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zallatec.xqb.R;
import com.zallatec.xqb.model.UseRecords;
import com.zallatec.xqb.util.DateUtils;
import com.zallatec.xqb.view.ViewUtil;
import com.zallatec.xqb.xingqubangApp;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class OldUsedModelAdapter extends BaseAdapter {
    private Context context;
    private List<UseRecords> usageRecords;

    xingqubangApp app;

    public OldUsedModelAdapter(Context context, List<UseRecords> usageRecords) {
        this.context = context;
        this.usageRecords = usageRecords;
        app = (xingqubangApp) context.getApplicationContext();
    }

    @Override
    public int getCount() {
        // A null or empty list counts as zero rows, so the adapter can be built before any records
        // arrive.
        if (usageRecords != null && usageRecords.size() > 0) {
            return usageRecords.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.listviewitem_blemodel_oldused, parent, false);
        }
        // 使用日期
        TextView tvmodeldate = ViewUtil.findView(convertView, R.id.tvdate);
        TextView tvTimelong = ViewUtil.findView(convertView, R.id.tvTimelong);
        if (usageRecords != null && usageRecords.size() > 0) {
            if (usageRecords.get(position) != null) {
                // Needs a non-empty date string; otherwise the date view is not touched.
                if (usageRecords.get(position).getUseDatetime() != null && usageRecords.get(position).getUseDatetime().length() > 0) {
                    //日期转换
                    Date udatetime = DateUtils.parseDateTime(usageRecords.get(position).getUseDatetime());
                    Calendar calendar = Calendar.getInstance();//日历对象
                    calendar.setTime(udatetime);//设置使用日期
                    int year   = calendar.get(Calendar.YEAR);  //获取年
                    int month = calendar.get(Calendar.MONTH) + 1;   //获取月份，0表示1月份
                    int day = calendar.get(Calendar.DAY_OF_MONTH);    // 获取日
                    String dateline = year+"";
                    // The day is padded to two digits, so day 5 becomes "05" while day 12 stays
                    // "12"; month abbreviation, day and year are joined with full-width commas.
                    tvmodeldate.setText( DateUtils.monthAbbreviation(month) + "，" + ((day < 10) ? "0" + day : day + "")+"，" + dateline);
                }
                //使用时间
                if (usageRecords.get(position).getStartUseTime() != null && usageRecords.get(position).getStartUseTime().length() > 0
                        && usageRecords.get(position).getEndUseTime() != null && usageRecords.get(position).getEndUseTime().length() > 0) {
                    // Both start and end must be non-empty; the helper's result is read as four
                    // parts, days, hours, minutes and seconds, by index below.
                    long[] durationParts = DateUtils.diffPartsWithSeconds(DateUtils.parseDateTime(usageRecords.get(position).getStartUseTime()),
                            DateUtils.parseDateTime(usageRecords.get(position).getEndUseTime()));
                    long days =  durationParts[0];  //天
                    long hours = durationParts[1];//小时
                    long minutes = durationParts[2];//分钟
                    long seconds = durationParts[3];//秒钟
                    // Days are folded into hours, so a session of 1 day 2 hours shows as 26 hours.
                    hours = hours +  days*24;
                    //小时
                    if(hours>0){
                        // With any hours, minutes are shown too and seconds are dropped, e.g. 26
                        // hours 5 minutes; with zero hours only minutes are shown, and with zero
                        // hours and zero minutes only seconds.
                        tvTimelong.setText(context.getResources().getString(R.string.uses) + " " + hours + " " + context.getResources().getString(R.string.hours) + minutes + " " + context.getResources().getString(R.string.minutes));
                    }else{//分钟
                        if(minutes>0){
                            tvTimelong.setText(context.getResources().getString(R.string.uses) + " " + minutes + " " + context.getResources().getString(R.string.minutes));
                        }else{//秒钟
                            tvTimelong.setText(context.getResources().getString(R.string.uses) + " " + seconds + " " + context.getResources().getString(R.string.seconds));
                        }
                    }
                }
            }
        }
        return convertView;
    }

}
