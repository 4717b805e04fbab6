/*
 * Lists Article2 entries as scheme tiles in one of two display modes and lets the user delete
 * them. getView fills each tile. An entry with timestamp -1 shows an add icon with blank text,
 * while the others load an image and show a shortened title with a count formatted for
 * displayMode. In edit mode, tapping a tile's delete button records its position and opens a
 * confirm dialog. OK calls deleteModel, which POSTs the entry's timestamp as model_id along with
 * the stored user id. When the result contains "ok", it removes that entry from the shared list
 * and refreshes the tiles.
 */
package com.zallatec.xqb.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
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
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.zallatec.xqb.MyView.DialogHelper;
import com.zallatec.xqb.MyView.RoundImageView;
import com.zallatec.xqb.R;
import com.zallatec.xqb.activity.MainActivity;
import com.zallatec.xqb.listener.DialogClickListener;
import com.zallatec.xqb.model.Article2;
import com.zallatec.xqb.http.RequestHeaders;
import com.zallatec.xqb.config.NetConfig;
import com.zallatec.xqb.util.BitmapUtils;
import com.zallatec.xqb.util.DateUtils;
import com.zallatec.xqb.util.LogUtil2;
import com.zallatec.xqb.util.PrefsUtil;
import com.zallatec.xqb.util.ToastUtil;
import com.zallatec.xqb.util.VolleyErrorUtil;
import com.zallatec.xqb.view.ViewUtil;
import com.zallatec.xqb.xingqubangApp;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SchemeAdapter extends BaseAdapter {

    private Context context;
    private List<Article2> schemes;
    /**
     * Position of the row whose delete button was tapped last. deleteModel takes its entry when
     * the delete is confirmed, so a later tap does not change which entry is sent and removed.
     */
    private int selectedIndex;
    DisplayImageOptions imageOptions;
    xingqubangApp app;
    /**
     * Holds the delete button of the tile bound most recently; every getView call overwrites it
     * and sets that tile's own click listener.
     */
    ImageButton deleteButton;
    /**
     * 0 and 1 choose between the two tile formats in getView; any other value leaves the delete
     * button and the text of non-add tiles as the layout or recycling left them.
     */
    private int displayMode;
    private boolean editMode;
    /**
     * Each adapter builds its own Volley queue from the context given to the constructor;
     * deleteModel is the only user shown.
     */
    private RequestQueue requestQueue;

    public SchemeAdapter(Context context, List<Article2> schemes, int displayMode) {
        this.context = context;
        this.schemes = schemes;
        this.displayMode = displayMode;

        imageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        app = (xingqubangApp) context.getApplicationContext();
        this.requestQueue = Volley.newRequestQueue(context);

    }

    @Override
    public int getCount() {
        return schemes.size();
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        // The refresh makes getView run again, so delete buttons appear or disappear on every
        // visible tile.
        this.notifyDataSetChanged();
    }

    @Override
    public Object getItem(int i) {
        // Returns the position itself rather than the Article2 at that position.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Cancel does nothing, so the selectedIndex recorded by the tap stays unused until the next
     * confirmed delete.
     */
    DialogClickListener dialogListener = new DialogClickListener() {
        @Override
        public void onDialogClickCancel(View view) {

        }

        @Override
        public void onDialogClickOK(View view) {
            //delete model
            deleteModel();
        }
    };

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        if (view == null)
            view = LayoutInflater.from(context).inflate(
                    R.layout.scheme_item, parent, false);

        TextView tvName = ViewUtil.findView(view, R.id.tvSchemeName);
        TextView tvNameSub = ViewUtil.findView(view, R.id.tvSchemeNameSub);
        final RoundImageView ivScheme = ViewUtil.findView(view, R.id.ivScheme);
        deleteButton = ViewUtil.findView(view,
                R.id.grid_item_delte);
        // In mode 0 the last tile never shows a delete button. In both modes the button shows only
        // in edit mode and only for entries whose avatar is not "1".
        if (displayMode == 0) {
            if (position == schemes.size() - 1) {
                deleteButton.setVisibility(View.GONE);
            } else {
                deleteButton.setVisibility(editMode && !schemes.get(position).getAvatar().equals("1") ? View.VISIBLE
                        : View.GONE);
            }
        } else if (displayMode == 1) {
            deleteButton.setVisibility(editMode && !schemes.get(position).getAvatar().equals("1") ? View.VISIBLE
                    : View.GONE);
        }
        // A timestamp of -1 marks the add tile: it gets the add icon, empty text, and no image
        // load.
        if (schemes.get(position).getTimestamp() == -1) {
            ivScheme.setImageResource(R.drawable.tianjia_low);
            tvName.setText("");
            tvNameSub.setText("");
        } else {

            // The default picture is set first so a recycled tile does not keep another entry's
            // image while loading or when the entry has no image URL.
            ivScheme.setImageResource(R.drawable.defaultnopic);
            if (!TextUtils.isEmpty(schemes.get(position).getImageUrl())) {
                String imgurl = schemes.get(position).getImageUrl();
                if (!TextUtils.isEmpty(imgurl)) {
                    LogUtil2.info("", "imgurl:" + imgurl);
                    // Relative image paths here are joined to apiUrl, not to appImgUrl.
                    if (!BitmapUtils.isHttpUrl(imgurl))
                        imgurl = MainActivity.apiUrl + imgurl;

                    ImageLoader.getInstance().displayImage(imgurl, ivScheme, imageOptions, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String arg0, View arg1) {

                        }

                        @Override
                        public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
                            LogUtil2.error("", "onLoadingFailed:" + arg0);
                            // On failure the default picture is shown again.
                            ImageView iv = (ImageView) arg1;
                            iv.setImageResource(R.drawable.defaultnopic);
                        }

                        @Override
                        public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
                            LogUtil2.info("", "onLoadingComplete");
                            // The view passed back is ivScheme, so it is cast to RoundImageView
                            // and given the loaded bitmap wrapped in a drawable.
                            RoundImageView imageView = (RoundImageView) arg1;
                            BitmapDrawable drawable = new BitmapDrawable(arg2);
                            imageView.setImageDrawable(drawable);

                        }

                        @Override
                        public void onLoadingCancelled(String arg0, View arg1) {

                        }
                    });
                }
            }
            String modelTitle = schemes.get(position).getTitle();
            // The count comes from getAuthor and is turned into a string so both modes can trim or
            // parse it.
            String usedCount = schemes.get(position).getAuthor() + "";

            if (displayMode == 1) {
                // In mode 1 the title is cut to two characters and counts above 99 become "99+".
                // For example, "Running" with count 150 shows "Ru/99+" followed by the times
                // string, in pink.
                if (modelTitle.length() > 2)
                    modelTitle = modelTitle.substring(0, 2);
                int count = Integer.parseInt(usedCount);
                tvName.setText(Html.fromHtml(modelTitle + "/" + "<font color='#e13396'>"
                        + (count > 99 ? "99+" : count + "") + " " + context.getResources().getString(R.string.times) + "</font>"));
                tvName.setSingleLine();
                // The subtitle shows the entry's date as month and day. With no date it is only
                // logged, and the subtitle keeps whatever text the reused view had.
                if (!TextUtils.isEmpty(schemes.get(position).getDate())) {
                    tvNameSub.setText(DateUtils.formatMonthDay(DateUtils.parseDateTime(schemes.get(position).getDate())));
                } else {
                    LogUtil2.info("update time is null");
                }
            } else if (displayMode == 0) {
                // In mode 0 the title keeps at most four characters, and the count string keeps
                // its first two characters rather than being capped, e.g. "150" shows as "15".
                if (!(modelTitle.length() <= 4)) {
                    modelTitle = modelTitle.substring(0, 4);
                }
                if (!(usedCount.length() <= 2)) {
                    usedCount = usedCount.substring(0, 2);
                }

                // An empty count is shown as "0".
                if (usedCount == null || usedCount.length() <= 0) {
                    usedCount = "0";
                }

                tvName.setText(modelTitle);
                tvNameSub.setText(usedCount + " " + context.getResources().getString(R.string.users));
            }

        }
        // Every tile gets a listener, including tiles whose button is hidden. It records this
        // tile's position when the button is tapped.
        deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectedIndex = position;
                DialogHelper dialogHelper = new DialogHelper(context, dialogListener);
                dialogHelper.showOkCancelDialog(context.getResources().getString(R.string.delete_this_model), context.getResources().getString(R.string.system_prompt), null);
            }

        });
        return view;
    }

    private void deleteModel() {
        final Article2 model = schemes.get(selectedIndex);

        // The request body comes from getParams and the headers from RequestHeaders.buildHeaders,
        // both defined on this anonymous request below.
        StringRequest request = new StringRequest(Request.Method.POST, MainActivity.apiUrl + NetConfig.DELETE_BLE_MODEL_PATH,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String arg0) {
                        try {
                            LogUtil2.info("blemodelusedadapter", "deleteblemodel" + arg0);
                            JSONObject jsonObject = new JSONObject(arg0);
                            JSONObject dataObject = jsonObject.getJSONObject("data");
                            // The response is expected as {"data":{"result":...}}, and any result
                            // text containing "ok" counts as success. A missing key or bad JSON
                            // throws; the catch logs it and leaves the list unchanged.
                            if (dataObject.getString("result").contains("ok")) {
                                // Removes the entry this delete was sent for.
                                schemes.remove(model);
                                SchemeAdapter.this.notifyDataSetChanged();
                                ToastUtil.show(context.getResources().getString(R.string.delete_success), context);
                            }
                        } catch (Exception e) {
                            LogUtil2.info("blemodelusedadapter", "deleteblemodel" + e.getMessage());

                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

                String errorString = VolleyErrorUtil.getErrorMessage(volleyError, context);
                // An empty or null message shows no toast. The generic server-error message is
                // replaced by the delete-failed text, and any other message is shown as it is.
                if (errorString != null && errorString.length() > 0) {
                    if (errorString.equals(context.getResources().getString(R.string.server_error))) {
                        ToastUtil.show(context.getResources().getString(R.string.delete_fail), context);
                    } else {
                        ToastUtil.show(errorString, context);
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return RequestHeaders.buildHeaders(context);
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // If no user id is stored, 0 is sent as member_id.
                Long uniqueId = PrefsUtil.getLong(context, "USER_ID", 0L);
                // The entry's timestamp is sent as the model id.
                params.put("model_id", "" + model.getTimestamp());
                params.put("member_id", "" + uniqueId);
                return params;
            }
        };
        requestQueue.add(request);
    }
}
