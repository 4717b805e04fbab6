/*
 * Lists play modes as icon rows; a tap fetches the chosen mode's command packages from the server
 * and hands them to PlayByVoiceActivity. A row whose timestamp is -1 is drawn as an add button,
 * while the others load a circular icon and show a shortened title and a relative update time.
 * What a tap does depends on the user's sex setting: with 1, only the last row reacts and opens
 * ManChoiceModelActivity; otherwise the row index goes into selectedIndex and the row's timestamp
 * is sent as the model id. The response is built into an Article2 of Node items. It is launched
 * only when a Bluetooth service exists and the sub-device type is neither 0, 1 nor -1.
 */
package com.zallatec.xqb.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.zallatec.xqb.R;
import com.zallatec.xqb.activity.MainActivity;
import com.zallatec.xqb.activity.ManChoiceModelActivity;
import com.zallatec.xqb.activity.PlayByVoiceActivity;
import com.zallatec.xqb.model.Article2;
import com.zallatec.xqb.model.Node;
import com.zallatec.xqb.model.PackageCommands;
import com.zallatec.xqb.blelib.BleCommandSender;
import com.zallatec.xqb.config.NetConfig;
import com.zallatec.xqb.http.RequestHeaders;
import com.zallatec.xqb.util.BitmapUtils;
import com.zallatec.xqb.util.DateUtils;
import com.zallatec.xqb.util.LogUtil2;
import com.zallatec.xqb.util.ToastUtil;
import com.zallatec.xqb.util.VolleyErrorUtil;
import com.zallatec.xqb.view.ViewUtil;
import com.zallatec.xqb.xingqubangApp;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 模式列表适配器 (HimeSpace)
 */
public class SchemeListAdapter extends BaseAdapter {
    private Context context;
    /**
     * The rows shown; the entry at selectedIndex supplies the title and timestamp of the launched
     * model.
     */
    private List<Article2> schemes;
    xingqubangApp app;
    /**
     * One Volley queue per adapter, created in the constructor and used for every command request.
     */
    private RequestQueue requestQueue;
    DisplayImageOptions imageOptions = new DisplayImageOptions.Builder() //
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .bitmapConfig(Bitmap.Config.RGB_565) //
            .build();

    /**
     * Set on tap, before the request is sent. The request takes its row at once, and its response
     * copies title and timestamp from that row, even if another tap lands before the reply.
     */
    private int selectedIndex = 0;
    /**
     * Buffer for the packages of the latest response; it is cleared before each parse, so it only
     * ever holds the newest reply.
     */
    List<PackageCommands> commands = new ArrayList<PackageCommands>();
    public SchemeListAdapter(Context context, List<Article2> schemes) {
        this.context = context;
        this.schemes = schemes;
        app = (xingqubangApp) context.getApplicationContext();
        requestQueue = Volley.newRequestQueue(context);
    }

    /*
    获取模式动作指令
     */
    private void loadModelCommands(final long modelid){
        final Article2 scheme = schemes.get(selectedIndex);
        // POSTs model_id to the package-commands endpoint with the headers from RequestHeaders.
        StringRequest request = new StringRequest(Request.Method.POST,
                MainActivity.apiUrl +   NetConfig.GET_PACKAGE_COMMANDS_PATH, new Response.Listener<String>() { // 处理 server 返回
            @Override
            public void onResponse(String responseBody) {
                try{
                    LogUtil2.debug("MyModelInfoActivity","getItemCommands responseBody:"+responseBody);
                    JSONObject jso = new JSONObject(responseBody);
                    try{
                        JSONArray entries = jso.getJSONArray("data");
                        commands.clear();
                        for (int i = 0; i < entries.length(); i++) {
                            JSONObject  entry = entries.getJSONObject(i);
                            // Each entry of the data array becomes a PackageCommands; if the data
                            // array is missing, the call throws into the inner catch, which shows
                            // the model-data message.
                            PackageCommands cmd = new PackageCommands(entry);
                            commands.add(cmd);
                        }
                        Article2 model = null;
                        // An empty data array leaves model null; on a ready device the setTitle
                        // call then throws into the inner catch, and the user sees the model-data
                        // message instead of playback.
                        if(commands!=null && commands.size()>0){
                            model = new Article2();
                            List<Node> itemDetail = new ArrayList<Node>();//指令列表
                            // The like-count field carries the number of packages received.
                            model.setLikeCount(commands.size());
                            for (int i = 0; i < commands.size(); i++) {
                                Node item = new Node();
                                if(commands.get(i)!=null){
                                    if(commands.get(i).getCommands()!=null && commands.get(i).getCommands().length()>0){
                                        String commandStr = commands.get(i).getCommands();
                                        // A package with a command string gets its parsed speed
                                        // steps as children and keeps the raw string as its name;
                                        // without one, the node carries only its package index as
                                        // id.
                                        item.setChildren(BleCommandSender.parseSpeedSteps(commandStr));
                                        item.setName(commandStr);
                                    }
                                    item.setId(commands.get(i).getPackageIndex());
                                    // Null packages are skipped, so the node list can be shorter
                                    // than the like count set above.
                                    itemDetail.add(item);
                                }
                            }
                            model.setItems(itemDetail);
                        }
                        //已经连接蓝牙
                        if (app.getBluetoothService() != null) {
                            // Sub-device type 0 or 1 means not connected, and -1 means charging. Any
                            // other value counts as ready to play.
                            if(app.getSubDeviceType()==0 || app.getSubDeviceType()==1){ //如果未连接上单车
                                ToastUtil.show(context.getResources().getString(R.string.link_device_first), context);
                            }else if(app.getSubDeviceType()==-1){ //正在充电
                                ToastUtil.show(context.getResources().getString(R.string.charging), context);
                            }else{
                                // Title and timestamp come from the row captured when the request
                                // was built, not from the current selectedIndex.
                                model.setTitle(scheme.getTitle());
                                model.setTimestamp(scheme.getTimestamp());

                                Intent intent = new Intent(context, PlayByVoiceActivity.class);
                                Bundle mBundle = new Bundle();
                                // PlayByVoiceActivity receives status 1, history false and the
                                // assembled model as a Serializable extra.
                                mBundle.putInt("status", 1);
                                mBundle.putBoolean("history", false);
                                mBundle.putSerializable("model",model);
                                intent.putExtras(mBundle);
                                context.startActivity(intent);
                                LogUtil2.log("blecommandmodelnew"+model.toString());
                            }
                        }else {
                            ToastUtil.show(context.getResources().getString(R.string.link_ble_device), context);
                            // Besides the toast, the connectbleonly broadcast is sent for a
                            // receiver elsewhere in the app to handle.
                            Intent intent = new Intent();
                            intent.setAction("com.zallatec.xqb.connectbleonly");
                            context.sendBroadcast(intent);
                        }
                    }catch(Exception dataError){
                        ToastUtil.show(context.getResources().getString(R.string.model_data_null), context);
                        Log.d("MyModelInfoActivity","MyModelInfoActivity error: " + dataError.getMessage());
                    }
                }catch(Exception e){
                    ToastUtil.show(context.getResources().getString(R.string.server_error), context);
                    Log.d("MyModelInfoActivity","MyModelInfoActivity error: " + e.getMessage());
                }
            }
        }, new Response.ErrorListener() { // 处理错误
            @Override
            public void onErrorResponse(VolleyError error) {
                // VolleyErrorUtil turns network and HTTP failures into text; both branches show
                // that text, and a null or empty result shows nothing.
                String errorMsg = VolleyErrorUtil.getErrorMessage(error,context);
                if(errorMsg!=null && errorMsg.length()>0){
                    if(errorMsg.equals(context.getResources().getString(R.string.server_error))){
                        ToastUtil.show(context.getResources().getString(R.string.server_error), context);
                    }else{
                        ToastUtil.show(errorMsg, context);
                    }
                }
            }
        }){
            @Override
            public Map<String,String> getHeaders(){return RequestHeaders.buildHeaders(context);}
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>(); // 请求参数
                // Sent as decimal text; the caller passes the row's timestamp here.
                params.put("model_id", modelid+"");
                return params;
            }};
        requestQueue.add(request);
    }

    @Override
    public int getCount() {
        // The count includes the -1 placeholder row when the list holds one.
        return schemes.size();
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
            convertView = LayoutInflater.from(context).inflate(R.layout.my_hime_space_item, parent, false);
        }
        // 方案名
        TextView tvSchemeName = ViewUtil.findView(convertView, R.id.tvSchemeName);
        TextView tvSchemeNameSub = ViewUtil.findView(convertView, R.id.tvSchemeNameSub);
        // 模式图标
        ImageView ivScheme = ViewUtil.findView(convertView, R.id.ivScheme);
        // A timestamp of -1 marks the placeholder row: add icon, empty title and a fixed subtitle.
        if(schemes.get(position).getTimestamp()==-1){
            // 假按钮
            ivScheme.setImageBitmap(BitmapUtils.drawableToBitmap(this.context.getResources().getDrawable(R.drawable.tianjia_low)));
            tvSchemeName.setText("");
            tvSchemeNameSub.setText("自定义模式");
        } else{
            // Setting the placeholder first keeps a recycled row from showing another mode's icon
            // while the new one loads.
            ivScheme.setImageResource(R.drawable.defaultnopic);
            if (!TextUtils.isEmpty(schemes.get(position).getImageUrl())) {
                String imgurl =  schemes.get(position).getImageUrl();
                if(!TextUtils.isEmpty(imgurl)){
                    LogUtil2.info("","imgurl:"+imgurl);
                    String fullUrl = imgurl;
                    // Relative paths are prefixed with MainActivity.apiUrl; paths that
                    // BitmapUtils.isHttpUrl accepts are used as they are.
                    if(!BitmapUtils.isHttpUrl(imgurl)){
                        fullUrl = MainActivity.apiUrl +  imgurl;
                    }
                    ImageLoader.getInstance().displayImage(fullUrl, ivScheme,imageOptions, new ImageLoadingListener() {
                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {}
                        @Override
                        public void onLoadingComplete(String imageUri, View view,   Bitmap loadedImage) {
                            LogUtil2.info("","onLoadingComplete");
                            // On success the bitmap is cropped to a circle and replaces what
                            // ImageLoader displayed.
                            Bitmap cicleimg = BitmapUtils.cropToCircle(loadedImage);
                            ((ImageView) view).setImageBitmap(cicleimg);
                        }
                        @Override
                        public void onLoadingFailed(String imageUri, View view,   com.nostra13.universalimageloader.core.assist.FailReason failReason) {
                            LogUtil2.error("","onLoadingFailed:"+imageUri);
                            ((ImageView) view).setImageResource(R.drawable.defaultnopic);
                        }
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {}
                    });
                }
            };
            String schemeName = schemes.get(position).getTitle();
            // Titles longer than four characters keep only the first four, e.g. a six-character
            // title keeps characters 0 to 3; the result is then passed through Html.fromHtml.
            tvSchemeName.setText(Html.fromHtml( schemeName.length()>4? (schemeName.substring(0,4)):schemeName));
            if (!TextUtils.isEmpty(schemes.get(position).getBody())) {
                // The body field holds a date-time string here, which is shown relative to the
                // current time.
                Date schemetime = DateUtils.parseDateTime(schemes.get(position).getBody());
                Date currntime = new Date();
                tvSchemeNameSub.setText(DateUtils.relativeTimeText(schemetime, currntime));
            }else{
                LogUtil2.log("update time is null");
            }
        }

        ivScheme.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The return value is discarded; only the call itself happens on each tap.
                app.getBluetoothService();
                int LAST_POSITION = schemes.size()-1;
                // With sex 1, only the last row reacts and opens the model chooser. Every
                // other row ignores the tap.
                if(app.getSex()==1){
                    if(position==LAST_POSITION) {
                        Intent intent = new Intent(context, ManChoiceModelActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        context.startActivity(intent);
                    }
                }else{
                    selectedIndex = position;//模式指令下标
                    // The row's timestamp serves as the model id for the command request.
                    loadModelCommands(schemes.get(position).getTimestamp());
                }
            }
        });
        return convertView;
    }

}
