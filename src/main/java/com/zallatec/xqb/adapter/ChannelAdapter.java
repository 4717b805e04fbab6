/*
 * Shows ChannelModel entries in an AdapterView. Each row has the channel portrait, a two-colour
 * "parent / name" label, the article title and the short title. Rows are inflated once and then
 * reused through convertView. A click on a row's root layout opens ChannelsInfoActivity, with the
 * channel passed as a serializable extra.
 */
package com.zallatec.xqb.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zallatec.xqb.R;
import com.zallatec.xqb.activity.ChannelsInfoActivity;
import com.zallatec.xqb.activity.MainActivity;
import com.zallatec.xqb.model.ChannelModel;
import com.zallatec.xqb.util.BitmapUtils;
import com.zallatec.xqb.view.ViewUtil;

import java.util.List;

public class ChannelAdapter extends BaseAdapter {

    private Context context;
    private List<ChannelModel> channels;
    DisplayImageOptions imageOptions;
    public ChannelAdapter(Context context,List<ChannelModel> channels){
        this.context=context;
        this.channels=channels;
        imageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    @Override
    public int getCount() {
        return channels.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the position itself rather than the ChannelModel at that position.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int i, View convertView, ViewGroup viewGroup) {
        // Inflation happens only when there is no recycled row. A reused row has all its fields
        // and its click listener set again below.
        if(convertView==null){
            convertView= LayoutInflater.from(context).inflate(R.layout.firstpage_ilike_recycleviewitem, viewGroup, false);
        }
        final ChannelModel channel=channels.get(i);
        TextView tvChannelName= ViewUtil.findView(convertView,R.id.tvChannelname);
        TextView tvArticleName= ViewUtil.findView(convertView,R.id.tvArticleName);
        TextView tvArticleSubName= ViewUtil.findView(convertView,R.id.tvArticlesubname);
        ImageView ivChannelPic= ViewUtil.findView(convertView,R.id.ivChannelpic);
        String channelPortraitUrl=channel.portrait;
        // Relative portrait paths are joined to appImgUrl; values that already pass
        // BitmapUtils.isHttpUrl are used as they are.
        if(!BitmapUtils.isHttpUrl(channelPortraitUrl)){
            channelPortraitUrl= MainActivity.appImgUrl+channelPortraitUrl;
        }
        Log.d("getView", "channelPortraitUrl "+channelPortraitUrl);
        ImageLoader.getInstance().displayImage(channelPortraitUrl,ivChannelPic,imageOptions);
        // The parent name is drawn in grey and the channel name in pink, separated by " / ", e.g.
        // parentName "Sports" and name "Football" give "Sports / Football".
        tvChannelName.setText(Html.fromHtml("<font color='#777777'>"+channel.parentName+"</font>"+" / "+"<font color='#ed5d97'>"+channel.name+"</font>"));
        tvArticleName.setText(channel.title);
        tvArticleSubName.setText(channel.littleTitle);
        LinearLayout linearLayout= ViewUtil.findView(convertView,R.id.llGridRoot);
        // The listener is replaced on every getView, so a recycled row opens the channel for its
        // current position.
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The model is read from the list at click time, so the activity gets whatever
                // entry sits at index i when the row is tapped.
                ChannelModel model=channels.get(i);
                Intent intent = new Intent(context, ChannelsInfoActivity.class);
                Bundle bundle = new Bundle();
                // putSerializable requires ChannelModel to implement Serializable.
                bundle.putSerializable("channel", model);
                intent.putExtras(bundle);
                context.startActivity(intent);
            }
        });
        return convertView;
    }

}
