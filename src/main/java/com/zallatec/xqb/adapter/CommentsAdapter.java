/*
 * Shows a list of Comment rows in a RecyclerView and lets the user like a comment through a POST
 * request. The refresh library's base adapter calls getViewHolder, onCreateViewHolder and
 * onBindViewHolder. Real rows come from createViewHolder, which looks up the child views and
 * attaches a listener that sends the like. Binding writes the row's data, plus a ClickTag holding
 * its position, onto the like button, and a click reads that tag back and passes the position to
 * the listener. On an "ok" reply the comment's likeNum is raised in the shared list and the row is
 * rebound.
 */
package com.zallatec.xqb.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.zallatec.xqb.util.DensityUtil;
import com.zallatec.xqb.R;
import com.zallatec.xqb.activity.ArticleInfoActivity;
import com.zallatec.xqb.activity.MainActivity;
import com.zallatec.xqb.model.Comment;
import com.zallatec.xqb.config.NetConfig;
import com.zallatec.xqb.http.RequestHeaders;
import com.zallatec.xqb.util.BitmapUtils;
import com.zallatec.xqb.util.DateUtils;
import com.zallatec.xqb.util.LogUtil2;
import com.zallatec.xqb.util.ToastUtil;
import com.zallatec.xqb.util.VolleyErrorUtil;
import com.zallatec.xqb.xingqubangApp;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CommentsAdapter extends com.andview.refreshview.recyclerview.BaseRecyclerAdapter {
    /**
     * The caller's list itself, not a copy. The like handler changes likeNum in it, and every
     * position indexes into it.
     */
    private List<Comment> comments;
    Context context;
    /**
     * Pixel heights worked out once from 150dp and 100dp. They are used only for rows inside a
     * staggered grid.
     */
    private int tallHeight;
    private int shortHeight;
    String tag = "ArticleCommentsAdapter";
    /**
     * Static, so one Volley queue serves every adapter instance. It is made from the context of
     * the first like click.
     */
    private static RequestQueue requestQueue;
    xingqubangApp app ;

    DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();

    public CommentsAdapter(List<Comment> comments, Context context) {
        this.comments = comments;
        this.tallHeight = DensityUtil.dpToPx(context, 150.0F);
        this.shortHeight = DensityUtil.dpToPx(context, 100.0F);
        this.context = context;
        // The cast throws ClassCastException if the application object is not an xingqubangApp.
        this.app = (xingqubangApp) context.getApplicationContext();

    }


    @Override
    public int getAdapterItemViewType(int position) {
        // Every row has the same type, so one layout serves all positions.
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder getViewHolder(View itemView) {
        // Wraps a view the base class supplies. The holder finds no child views and attaches no
        // click listener.
        return createSimpleViewHolder(itemView);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType, boolean isItem) {
        return createViewHolder(parent, viewType, isItem);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position,boolean isItem) {
        // The cast sits outside bindCommentViewHolder's try, so a holder of any other class throws
        // here.
        bindCommentViewHolder((CommentViewHolder) holder, position,isItem);
    }


    @Override
    public int getAdapterItemCount() {
        return comments.size();
    }


    /**
     * Fills the holder from comments[position]. The whole body sits in one try, so a bad position
     * or null child views only log and leave the row partly filled. isItem is not used.
     */
    public void bindCommentViewHolder(final CommentViewHolder holder, final int position,boolean isItem) {
        Log.d(tag, tag + "onBindViewHolder: ");

        try {

            final Comment comment = comments.get(position);

            // A comment counts as the user's own when its member id equals getMemberId. Own
            // comments get a fixed image and the my_comments label.
            if  ( comment.getMemberId() == this.app.getMemberId() )
            {
                holder.headerImage.setImageBitmap( BitmapUtils.drawableToBitmap(context.getResources().getDrawable(R.drawable.mao_small_five)) );
                holder.userNameView.setText(context.getResources().getString(R.string.my_comments));
            }
            else {
                // The argument repeats every 20 rows: positions 3, 23 and 43 all pass 3.
                holder.headerImage.setImageBitmap(BitmapUtils.getSmallMaoBitmap(context, position%20));
                holder.userNameView.setText(context.getResources().getString(R.string.my_network_comments));
            }

            String createDataFormat = DateUtils.formatMonthDayTime(comment.getCreateDate());

            holder.dateView.setText(createDataFormat);

            // Holders are reused, so the tag is replaced on every bind, and a click reads the
            // position the row shows now.
            ClickTag clickTag = new ClickTag(position, holder.likeCountView);
            holder.likeButton.setTag(clickTag);

            holder.contentView.setText(comment.getContent());

            String txt = String.valueOf(comment.getLikeNum());
            // An empty like count is shown as 0.
            final String likeCount = TextUtils.isEmpty(txt) ? "0" : txt;
            holder.likeCountView.setText(likeCount);



            // alternate item heights in a staggered grid
            if ( holder.itemView.getLayoutParams() instanceof StaggeredGridLayoutManager.LayoutParams ) {

                // The check is on itemView's params, but the height is set on rootView. Even
                // positions get the short height and odd ones the tall one: position 4 gets 100dp,
                // position 5 gets 150dp.
                holder.rootView.getLayoutParams().height = position % 2 == 0 ? shortHeight : tallHeight;
            }
        } catch (Exception e) {
            Log.d("onBindViewHolder", "onBindViewHolder " + e.getMessage());
        }
    }



    /**
     * isItem is ignored and true is passed to the holder, so child views are always looked up.
     * Inflating with attachToRoot false uses the parent's layout params and leaves attaching to
     * the RecyclerView.
     */
    public CommentViewHolder createViewHolder(ViewGroup parent, int viewType, boolean isItem) {
        Log.d(tag, tag + "onCreateViewHolder: ");
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.comments_item_view, parent, false);


        return new CommentViewHolder(view, true, new LikeListener() {
            @Override
            public void onLikeClick(int position, TextView likeCountView) {
                LogUtil2.debug("ArticlesAdapterViewHolder", " onCreateViewHolder "+position);
                // The queue is made on the first click and serves every later one. Like requests go
                // to wwwUrl, not apiUrl.
                if (requestQueue == null) {
                    requestQueue = Volley.newRequestQueue(context);
                }
                // Headers come from RequestHeaders and the body from getParams below. Both are
                // read when the queue sends the request.
                StringRequest stringRequest = new StringRequest(Request.Method.POST, MainActivity.wwwUrl + NetConfig.SET_COMMENT_LIKE_PATH,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                LogUtil2.debug("", "setCommentLike result: "+response);

                                try {
                                    JSONObject apiResult = new JSONObject(response);
                                    // A reply without "data" or "result" throws JSONException,
                                    // which is caught below, so the user sees no toast.
                                    JSONObject dataObj = apiResult.getJSONObject("data");

                                    if (dataObj != null) {
                                        String result = dataObj.getString("result");


                                        // There are three outcomes: "ok" counts the like, "repeat"
                                        // says it was already liked, and anything else shows the
                                        // error text.
                                        if (result.equals("ok")) {
                                            // Example: likeNum "7" becomes "8", and
                                            // notifyItemChanged rebinds the row so it shows 8. A
                                            // non-numeric count throws NumberFormatException,
                                            // caught below without a toast.
                                            int likeNum = Integer.parseInt(comments.get(position).getLikeNum());
                                            int newLikeNum = likeNum + 1;
                                            comments.get(position).setLikeNum(String.valueOf(newLikeNum));
                                            notifyItemChanged(position);

                                            ToastUtil.show(context.getResources().getString(R.string.praise_succuss), context);
                                        }
                                        else if (result.equals("repeat"))
                                        {
                                            ToastUtil.show(context.getResources().getString(R.string.praise_already), context);
                                        }
                                        else {

                                            ToastUtil.show(  context.getResources().getString(R.string.praise_error), context);
                                        }
                                    }
                                } catch (Exception je) {
                                    Log.d("", "setCommentLike error : " + je.getMessage());

                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        String errorMsg = VolleyErrorUtil.getErrorMessage(error, context);

                        // A null or empty message shows nothing. The generic server error text is
                        // swapped for the like-failed text, and other messages are shown as given.
                        if ( errorMsg != null && errorMsg.length() > 0 ) {
                            if (errorMsg.equals(context.getResources().getString(R.string.server_error)) )
                            {
                                ToastUtil.show(context.getResources().getString(R.string.praise_error), context);
                            }
                            else
                            {
                                ToastUtil.show(errorMsg, context);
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
                        // The position is the one captured at click time. member_id is read from
                        // the hosting activity, so context must be an ArticleInfoActivity or this
                        // cast throws when the request is sent.
                        HashMap hashMap = new HashMap();

                        int commentId = comments.get(position).getId();
                        hashMap.put("member_id", ""+((ArticleInfoActivity)context).memberId);
                        hashMap.put("comment_id",""+commentId);

                        return hashMap;
                    }
                }

                ;
                // Volley delivers onResponse and onErrorResponse on the main thread, so they can
                // touch views and the list.
                requestQueue.add(stringRequest);

            }
        });
    }

    /**
     * Built with isItem false, so no child views are looked up, its view fields stay null and like
     * clicks are not wired.
     */
    public CommentViewHolder createSimpleViewHolder(View itemView) {

        return new CommentViewHolder(itemView, false, new LikeListener() {
            @Override
            public void onLikeClick(int position, TextView likeCountView) {
                LogUtil2.debug("ArticlesAdapterViewHolder", " getViewHolder "+position);



            }
        });
    }

    /**
     * Receives the position and the count view stored in the ClickTag.
     */
    private interface LikeListener {
        void onLikeClick(int position, TextView likeCountView);
    }

    public class CommentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public View rootView;
        public ImageView headerImage;
        public TextView userNameView;
        public TextView dateView;
        public TextView contentView;
        public TextView likeCountView;
        public ImageView likeButton;
        LikeListener listener;

        public CommentViewHolder(View itemView, boolean isItem, LikeListener listener) {
            super(itemView);

            this.listener = listener;

            // When false, every view field stays null and the like button gets no listener.
            if (isItem) {

                rootView =  itemView.findViewById(R.id.rlRoot);
                headerImage = (ImageView) itemView.findViewById(R.id.ivHeader);
                userNameView = (TextView) itemView.findViewById(R.id.tvCommentuser);
                dateView = (TextView) itemView.findViewById(R.id.tvCreatedate);
                likeCountView = (TextView) itemView.findViewById(R.id.tvLikenum);
                contentView = (TextView) itemView.findViewById(R.id.tvContext);

                likeButton = (ImageView) itemView.findViewById(R.id.ivDianzan);
                likeButton.setClickable(true);
                likeButton.setOnClickListener(this);
            }
        }

        @Override
        public void onClick(View v) {
            Log.d("onBindViewHolder", "onBindViewHolder onClick " + v.getId());

            if (v.getId() == R.id.ivDianzan) {
                // The tag is set in bindCommentViewHolder, so a click relies on the row having
                // been bound first.
                ClickTag clickTag = (ClickTag) likeButton.getTag();

                listener.onLikeClick(clickTag.position, clickTag.likeCountView);
            }
        }
    }


    /**
     * Pairs a row's position with its like-count view, and is stored as the like button's tag.
     */
    class ClickTag {
        public int position;
        public TextView likeCountView;

        public ClickTag(int position, TextView likeCountView) {
            this.position = position;
            this.likeCountView = likeCountView;
        }
    }


}
