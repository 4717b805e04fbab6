/*
 * Shows one channel: a header with the channel's picture, names, counts and follow state, above a
 * paged list of its articles. Pull-to-refresh reloads the list from page 1, and load-more extends
 * it. onResume and each refresh call loadArticles, which posts member, channel and page, caches
 * the raw reply in preferences under the channel id and hands it to parseChannelData. That checks
 * the envelope and passes the article array and channel object to parseArticles, which fills the
 * list and, on page 1 only, calls bindChannelInfo to fill the header. The follow button runs
 * collectChannel directly, or asks for confirmation and runs cancelCollectChannel from
 * onDialogClickOK; the shared field pageIndex picks the page, decides replace versus append, and
 * advances only after a non-empty page parses.
 */
package com.zallatec.xqb.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.andview.refreshview.XRefreshView;
import com.andview.refreshview.XRefreshViewFooter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zallatec.xqb.MyView.CustomGifHeader;
import com.zallatec.xqb.MyView.DialogHelper;
import com.zallatec.xqb.R;
import com.zallatec.xqb.adapter.ArticlesAdapter;
import com.zallatec.xqb.listener.DialogClickListener;
import com.zallatec.xqb.model.Article;
import com.zallatec.xqb.model.ChannelModel;
import com.zallatec.xqb.config.IntentKeys;
import com.zallatec.xqb.config.NetConfig;
import com.zallatec.xqb.http.RequestHeaders;

import com.zallatec.xqb.util.CustomItemAnimator;
import com.zallatec.xqb.util.DensityUtil;
import com.zallatec.xqb.util.LogUtil2;
import com.zallatec.xqb.util.PrefsUtil;
import com.zallatec.xqb.util.ToastUtil;
import com.zallatec.xqb.util.VolleyErrorUtil;
import com.wang.avi.AVLoadingIndicatorView;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChannelsInfoActivity extends AppCompatActivity implements DialogClickListener {

    GridLayoutManager layoutManager;
    XRefreshView refreshView;
    RecyclerView recyclerView;
    ArticlesAdapter adapter;

    /**
     * Member id sent with follow and unfollow requests. It is refreshed from preferences,
     * defaulting to 0, each time loadArticles builds its parameters, so the follow requests send
     * whatever that last read stored.
     */
    long memberId;

    private View headerView;
    private ImageView channelImage;
    private TextView channelNameText;
    private TextView parentNameText;
    TextView followsText;
    TextView collectionsText;
    TextView commentText;
    private TextView signText;
    private TextView headText;
    ImageView collectButton;
    private ImageView commentButton;
    private ImageView likeButton;
    /**
     * Text shown in followsText: the follower count followed by the collect_channels string and,
     * when the member follows the channel, collect_channels_my.
     */
    private String collectCountLabel;
    /**
     * The bare follower count as a decimal string, kept apart from the label so follow and
     * unfollow can parse it, add or subtract one and rebuild the label.
     */
    private String collectCountCache;
    AVLoadingIndicatorView loadingIndicator;
    /**
     * Static, so one Volley queue is created by the first instance whose initView runs and is then
     * shared by every later instance of this activity.
     */
    private static RequestQueue requestQueue;
    /**
     * Channel passed in the launching intent; its channelId keys requests and the cache, and its
     * selected flag records whether the member follows it.
     */
    ChannelModel channelInfo;

    TextView shadowView;


    RelativeLayout topBar;
    TextView topTitle;
    ImageView backButton;

    /**
     * Next page to request, starting at 1. Page 1 replaces the list and binds the header; after
     * the first page parses this becomes 2, so the next load-more asks for page 2.
     */
    private int pageIndex = 1;


    List<Article> articles = new ArrayList<Article>();

    /**
     * The parameter, not the field, is sent as page_index, while the log line and the error
     * listener read the field; both callers pass the field, so the two agree.
     */
    private void loadArticles(final int pageIndex) {
        LogUtil2.debug("setChannelArticlesRecyclerViewItem", String.format("setChannelArticlesRecyclerViewItem pageindex %s listsum %s:", this.pageIndex, articles.size()));
        final int channel_id = channelInfo.channelId;
        // The channel id as text is the preference key for the last raw reply, so each channel
        // keeps one cached body.
        final String cacheKey = channel_id + "";
        StringRequest request = new StringRequest(
                Request.Method.POST, MainActivity.wwwUrl + NetConfig.CHANNEL_ARTICLES_PATH, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Hides the spinner and overlay before parsing, so they go away even when parsing
                // fails.
                loadingIndicator.hide();
                shadowView.setVisibility(View.INVISIBLE);

                LogUtil2.debug("GetChannelData", " GetChannelData ok ");

                LogUtil2.debug("GetChannelData", "GetChannelData result str: " + response);
                // Every reply body is stored before it is checked, including ones whose errcode
                // marks failure; the error path below reuses it.
                PrefsUtil.putString(getApplicationContext(), cacheKey, response.toString());

                parseChannelData(response);


            }
        },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {


                        String errString = VolleyErrorUtil.getErrorMessage(error, getApplicationContext());
                        if (errString != null && errString.length() > 0) {
                            if (errString.equals(getApplicationContext().getResources().getString(R.string.server_error))) {
                                ToastUtil.show(getApplicationContext().getResources().getString(R.string.server_error), getApplicationContext());
                            } else {
                                ToastUtil.show(errString, getApplicationContext());
                            }
                        }
                        // Stops whichever gesture is pending: the field is 1 during the first load
                        // and after a pull-to-refresh, and higher during load-more.
                        if (ChannelsInfoActivity.this.pageIndex == 1) {
                            refreshView.stopRefresh();
                        } else {
                            refreshView.stopLoadMore(true);
                        }
                        loadingIndicator.hide();
                        shadowView.setVisibility(View.INVISIBLE);
                        // Only page 1 falls back to the cache. With nothing cached the default is
                        // "", which the JSONObject constructor rejects, so parseChannelData ends
                        // in its more_data_null toast.
                        String cacheText = PrefsUtil.getString(getApplicationContext(), cacheKey, "");
                        if (ChannelsInfoActivity.this.pageIndex == 1) {


                            parseChannelData(cacheText);
                        }
                    }
                }
        ) {
            /**
             * Passing some request headers
             * */

            @Override
            public Map<String, String> getHeaders() {

                return RequestHeaders.buildHeaders(getApplicationContext());
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                // The member id is read when Volley builds the body and kept in the field for the
                // follow requests; 0 is sent when none is stored.
                memberId = PrefsUtil.getLong(ChannelsInfoActivity.this, IntentKeys.USER_ID_KEY, 0L);


                params.put("member_id", "" + memberId + "");
                params.put("channel_id", "" + channel_id + "");
                params.put("page_index", "" + pageIndex + "");

                return params;
            }

        };

        // Volley's default queue delivers both callbacks on the main thread, so they update views
        // directly.
        requestQueue.add(request);
    }

    /**
     * Expects {"result":{"errcode":...},"data":{"data":{"articles":[...],"channel":{...}}}}. Any
     * missing key, a non-object body or an errcode other than 1 ends in the same more_data_null
     * toast, and the refresh or load-more that asked for the page is stopped.
     */
    private void parseChannelData(String response) {

        // The nested tries only change the log message: the outer one catches a non-JSON body or a
        // missing result, the next an unreadable errcode, the inner one missing data keys.
        // Exceptions inside parseArticles are caught there, not here.
        try {
            JSONObject jsonObject = new JSONObject(response);
            LogUtil2.debug("GetChannelData", "GetChannelData JSONObject");


            JSONObject result = jsonObject.getJSONObject("result");


            try {
                int errcode = result.getInt("errcode");

                if (errcode == 1) {
                    JSONObject jsondata = jsonObject.getJSONObject("data");
                    try {
                        // Articles and channel sit two levels down, under data.data. The channel
                        // object is required even on later pages, though only page 1 uses it.
                        JSONObject jsonObjdata = jsondata.getJSONObject("data");

                        JSONArray articlejsonlist = jsonObjdata.getJSONArray("articles");
                        LogUtil2.debug("GetChannelData", "GetChannelData size:" + articlejsonlist.length());

                        JSONObject channeljson = jsonObjdata.getJSONObject("channel");


                        LogUtil2.debug("", "channlejson :" + channeljson.toString());
                        parseArticles(articlejsonlist, channeljson);
                    } catch (final Exception e) {

                        LogUtil2.debug("GetChannelData", "GetChannelData 解析详细数据失败");
                        ToastUtil.show(getApplicationContext().getResources().getString(R.string.more_data_null), ChannelsInfoActivity.this);
                        refreshView.stopRefresh();
                        refreshView.stopLoadMore(true);

                    }
                } else {
                    LogUtil2.debug("GetChannelData", "GetChannelData 获取数据服务端确定失败");
                    ToastUtil.show(getApplicationContext().getResources().getString(R.string.more_data_null), ChannelsInfoActivity.this);
                    refreshView.stopRefresh();
                    refreshView.stopLoadMore(true);
                }
            } catch (Exception e) {
                LogUtil2.debug("GetChannelData", "GetChannelData 判断数据返回有效性失败");
                ToastUtil.show(getApplicationContext().getResources().getString(R.string.more_data_null), ChannelsInfoActivity.this);
                refreshView.stopRefresh();
                refreshView.stopLoadMore(true);

            }

        } catch (Exception e) {
            LogUtil2.debug("GetChannelData", "GetChannelData 获取数据解析失败");
            ToastUtil.show(getApplicationContext().getResources().getString(R.string.more_data_null), ChannelsInfoActivity.this);
            refreshView.stopRefresh();
            refreshView.stopLoadMore(true);

        }


    }

    /**
     * Appends one page of articles and, on the first page, binds the channel header. Nothing
     * changes on an empty page except the end-of-data state and the end of a pending refresh, and
     * pageIndex stays where it is.
     */
    private void parseArticles(JSONArray articlejsonlist, JSONObject channeljson) {

        // An empty page 1 leaves the previously shown list in place, since articles is only
        // replaced in the branch below.
        if (articlejsonlist.length() == 0) {
            hasMore = false;
            refreshView.setLoadComplete(true);
            refreshView.stopRefresh();
        } else {
            try {
                if (pageIndex == 1) {
                    // A fresh list on page 1 keeps a refresh from stacking the same articles
                    // twice; it is handed to the adapter below.
                    articles = new ArrayList<Article>();
                }
                for (int i = 0; i < articlejsonlist.length(); i++) {

                    JSONObject item = articlejsonlist.getJSONObject(i);

                    // getLong and getString throw on a missing key, jumping to the catch below:
                    // items added before the bad one stay in the list, pageIndex does not advance
                    // and the adapter is not notified.
                    long articleId = item.getLong("id");
                    String title = item.getString("title");
                    String likestr = item.getString("likes");
                    String liked = item.getString("islike");
                    String subtitle = item.getString("little_title");
                    String portraitstrItem = item.getString("portrait");
                    String commstr = item.getString("comments");
                    String collectionstr = item.getString("collection");
                    String icollectid = item.getString("collectid");
                    String portait_desstr = item.getString("portrait_des");

                    int intCommn = 0;
                    int collectionNum = 0;
                    int intLikes = 0;
                    // The three counts parse in order inside one try, so one bad value zeroes it
                    // and every count after it: comments "12", collection "abc", likes "5" gives
                    // 12, 0 and 0.
                    try {
                        intCommn = Integer.parseInt(commstr);
                        collectionNum = Integer.parseInt(collectionstr);
                        intLikes = Integer.parseInt(likestr);
                    } catch (Exception err) {
                        LogUtil2.debug("", "articleListItemList.add intCommn's or intFollown's  type error " + err.getMessage());
                    }
                    Article articleItem = new Article(articleId, title, subtitle, portraitstrItem, intCommn, collectionNum, intLikes, icollectid, portait_desstr, liked);

                    articles.add(articleItem);

                }


                // Only the first page calls setArticles and rebinds the header. Later pages just
                // append to articles.
                if (pageIndex <= 1) {
                    adapter.setArticles(articles);
                    bindChannelInfo(channeljson);
                    refreshView.stopRefresh();
                    LogUtil2.debug("", "setChannelArticlesRecyclerViewItem xRefreshView.stopRefresh();");

                } else {
                    LogUtil2.debug("", "setChannelArticlesRecyclerViewItem xRefreshView.stopLoadMore();");
                    refreshView.stopLoadMore(true);
                }
                // Advances only after a whole page parsed, so the next onLoadMore asks for the
                // following page.
                pageIndex++;
                adapter.notifyDataSetChanged();
                adapter.notifyItemInserted(adapter.getItemCount());

            } catch (Exception err) {
                LogUtil2.debug("setChannelArticlesRecyclerViewItem", " setChannelArticlesRecyclerViewItem err :" + err.getMessage());
                refreshView.stopRefresh();
                refreshView.stopLoadMore(true);
            }
        }


    }

    /**
     * Fills the header from the channel JSON. A missing key reads as "", so the fields after it
     * and the click listeners below are still set.
     */
    private void bindChannelInfo(JSONObject channeljson) {
        // Any exception here lands in the empty catch at the end, leaving the rest of the header
        // and its click listeners as they were.
        try {

            // Header views are looked up inside headerView, which the adapter inflated in
            // initView, not in the activity layout.
            channelImage = (ImageView) headerView.findViewById(R.id.channelImg);

            String portraitstr = channeljson.optString("portrait");
            // Each "./" in the portrait path becomes "/" before joining the image base URL:
            // "./img/c.png" loads appImgUrl + "/img/c.png".
            String url = MainActivity.appImgUrl + portraitstr.replace("./", "/");
            ImageLoader.getInstance().displayImage(url, channelImage, imageOptions);


            channelNameText = (TextView) headerView.findViewById(R.id.tvChannelName);
            parentNameText = (TextView) headerView.findViewById(R.id.tvChannelParentName);

            parentNameText.setText(channeljson.optString("parent_name"));
            channelNameText.setText(channeljson.optString("name"));


            followsText = (TextView) headerView.findViewById(R.id.tvFollows);
            collectionsText = (TextView) headerView.findViewById(R.id.tvArticleOfChannelCollections);
            // collectionsText shows the channel's follow value; incrementFollowCount and
            // decrementFollowCount parse this text.
            collectionsText.setText(channeljson.optString("follow"));

            // 评论
            commentText = (TextView) headerView.findViewById(R.id.tvArticleOfChannelComment);
            commentText.setText(channeljson.optString("comment"));

            signText = (TextView) headerView.findViewById(R.id.tvChannelSign);
            signText.setText(channeljson.optString("sign"));

            // 管理者
            headText = (TextView) headerView.findViewById(R.id.tvChangelHead);
            // The head value is prefixed with the project_leader string.
            headText.setText(getApplicationContext().getResources().getString(R.string.project_leader) + channeljson.optString("head"));

            collectCountLabel = channeljson.optString("collectionnum");

            if(TextUtils.isEmpty(collectCountLabel)) {
                collectCountLabel = "0";
                this.collectCountCache = "0";
            }

            // Example: collectionnum "7" with a non-empty isCollect keeps "7" in the cache and
            // shows "7" plus collect_channels plus collect_channels_my; an empty collectionnum
            // shows a count of 0.
            collectCountCache = collectCountLabel;
            collectCountLabel += getApplicationContext().getResources().getString(R.string.collect_channels);
            // Any non-empty isCollect counts as followed. It sets selected, which the follow
            // button reads to choose between following and asking to unfollow.
            if (!TextUtils.isEmpty(channeljson.optString("isCollect"))) {
                collectCountLabel +=  getApplicationContext().getResources().getString(R.string.collect_channels_my);
                channelInfo.selected = true;
                collectButton.setImageDrawable(getApplicationContext().getResources().getDrawable(R.drawable.collected));
            } else {
                collectButton.setImageDrawable(getApplicationContext().getResources().getDrawable(R.drawable.collect));
                channelInfo.selected = false;
            }
            followsText.setText(collectCountLabel);


            // 点赞事件与 评论事件
            likeButton = (ImageView) headerView.findViewById(R.id.ivLike);
            commentButton = (ImageView) headerView.findViewById(R.id.ivComment);

            likeButton.setClickable(true);
            commentButton.setClickable(true);

            likeButton.setOnClickListener(new View.OnClickListener() {



                @Override
                public void onClick(View v) {
                    // Both header icons open CollectedArticlesActivity for this channel; the
                    // articleId extra, 1 here and 2 for the comment icon, tells the two apart.
                    Intent intent =  new Intent(ChannelsInfoActivity.this, CollectedArticlesActivity.class);
                    intent.putExtra("channel_id", channelInfo.channelId);
                    intent.putExtra("articleId", 1);
                    startActivity(intent);
                }
            });

            commentButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent =  new Intent(ChannelsInfoActivity.this, CollectedArticlesActivity.class);
                    intent.putExtra("channel_id", channelInfo.channelId);
                    intent.putExtra("articleId", 2);
                    startActivity(intent);
                }
            });

            // Redraws the list so the rebuilt header shows.
            adapter.notifyDataSetChanged();
        } catch (Exception e) {

        }
    }

    /**
     * Must run after channelInfo is set, because the click handlers and the first loadArticles
     * read it.
     */
    private void initView() {


        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }
        shadowView = (TextView) findViewById(R.id.tvShadow);
        loadingIndicator = (AVLoadingIndicatorView) findViewById(R.id.aviBle);

        // The spinner starts visible and is hidden by the first reply or error of loadArticles.
        loadingIndicator.setVisibility(View.VISIBLE);
        loadingIndicator.show();

        backButton = (ImageView) findViewById(R.id.ivTopback);
        collectButton = (ImageView) findViewById(R.id.ivCollect);
        collectButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // When followed, the OK/cancel dialog reports back through this activity's
                // onDialogClickOK, which unfollows; otherwise the follow request goes out at once.
                if (channelInfo.selected) {
                    new DialogHelper(ChannelsInfoActivity.this, ChannelsInfoActivity.this).showOkCancelDialog(getApplicationContext().getResources().getString(R.string.following_unfollow_now), getApplicationContext().getResources().getString(R.string.system_prompt), v);

                } else {

                    collectChannel();
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ChannelsInfoActivity.this.finish();
            }
        });

        topBar = (RelativeLayout) findViewById(R.id.rlTop);

        refreshView = (XRefreshView) findViewById(R.id.xrefreshview);
        // 设置时候可以上拉加载
        try {
            // An exception here is only logged, so the rest of the setup still runs.
            refreshView.setPullLoadEnable(true);
        } catch (Exception err) {
            Log.d("", "initView 311 " + err.getMessage());
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);


        adapter = new ArticlesAdapter(articles, this);
        layoutManager = new GridLayoutManager(this, 1);
        recyclerView.setLayoutManager(layoutManager);
        // The header is inflated by the adapter from bannerimageview into the recycler view;
        // bindChannelInfo and the scroll listener both read it.
        headerView = adapter.setHeaderView(R.layout.bannerimageview, recyclerView);

        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new CustomItemAnimator());


        CustomGifHeader header = new CustomGifHeader(this);
        refreshView.setCustomHeaderView(header);
        // Load-more runs only on an explicit pull, not automatically when the list end comes into
        // view.
        refreshView.setAutoLoadMore(false);
        refreshView.setPinnedTime(1000);
        refreshView.setMoveForHorizontal(true);
        // 设置footer view
        XRefreshViewFooter footerView = new XRefreshViewFooter(this);
        adapter.setCustomLoadMoreView(footerView);

        refreshView.setXRefreshViewListener(
                new XRefreshView.SimpleXRefreshListener() {
                    @Override
                    public void onRefresh() {

                        // Refresh restarts paging at 1, so the reply replaces the list and rebinds
                        // the header.
                        hasMore = true;
                        pageIndex = 1;
                        loadArticles(pageIndex);

                    }


                    @Override
                    public void onLoadMore(boolean isSilence) {
                        // Requests the page held in pageIndex, which parseArticles has already
                        // advanced past the last parsed page.
                        loadArticles(pageIndex);
                    }


                }
        );


        topTitle = (TextView) findViewById(R.id.tvUP);

        // ScrollListener is declared abstract, so it is created through this empty anonymous
        // subclass.
        recyclerView.addOnScrollListener(new ScrollListener() {
        });
    }

    /**
     * Pauses image loading while the user drags and resumes it when the list rests, and switches
     * the top bar style by how far the header has scrolled.
     */
    abstract class ScrollListener extends RecyclerView.OnScrollListener {
        int scrollOffset = 0;
        ImageLoader imageLoader = ImageLoader.getInstance();

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // SCROLL_STATE_SETTLING has no case, so loading stays paused through a fling until the
            // list goes idle.
            switch (newState) {
                case RecyclerView.SCROLL_STATE_IDLE:
                    imageLoader.resume();
                    break;
                case RecyclerView.SCROLL_STATE_DRAGGING:
                    imageLoader.pause();
                    // While dragging, the adapter's last animated button, if still visible, fades
                    // out over 500 ms. The end callback then hides it, since an alpha animation
                    // alone does not change a view's visibility.
                    if (adapter != null && adapter.lastAnimatedButton != null && adapter.lastAnimatedButton.getVisibility() == View.VISIBLE) {
                        AlphaAnimation animationFadeOut = new AlphaAnimation(1.0f, 0.0f);
                        AnimationSet setFadeOut = new AnimationSet(true);
                        setFadeOut.addAnimation(animationFadeOut);
                        setFadeOut.setDuration(500);
                        setFadeOut.setAnimationListener(new Animation.AnimationListener() {

                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                adapter.lastAnimatedButton.setVisibility(View.INVISIBLE);
                            }
                        });

                        adapter.lastAnimatedButton.startAnimation(setFadeOut);
                    }
                    break;
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // once the header has scrolled far enough, darken the top bar and show the channel name
            scrollOffset = DensityUtil.px2dip(ChannelsInfoActivity.this, headerView.getTop());


            // headerView.getTop() goes below zero as the header scrolls up. After
            // DensityUtil.px2dip, a magnitude of 160 or more darkens the bar and titles it with
            // the channel name; anything less clears the title and makes the bar fully
            // transparent.
            if (Math.abs(scrollOffset) >= 160) {
                topBar.setBackgroundColor(Color.parseColor("#e0333333"));
                topTitle.setText(channelNameText.getText().toString().trim());
                Log.d("", "1111111111:" + scrollOffset);
            } else {

                topTitle.setText("");
                topBar.setBackgroundColor(Color.parseColor("#00000000"));
                Log.d("", "2222222222:" + scrollOffset);
            }
        }
    }


    /**
     * Success needs errcode "1", compared as a string, and data.msg "set succ". Then the cached
     * count goes up by one, the label gets both suffixes, selected turns true and the icon
     * changes: cache "7" becomes "8".
     */
    private void collectChannel() {


        StringRequest request = new StringRequest(
                Request.Method.POST, MainActivity.wwwUrl + NetConfig.SET_MY_COLLECT_CHANNELS_PATH, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                LogUtil2.debug("GetChannelData", " GetChannelData ok ");

                try {
                    LogUtil2.debug("", "setmycollectchannels request str  " + response);

                    JSONObject jsonObject = new JSONObject(response);
                    JSONObject jresult = jsonObject.getJSONObject("result");

                    String errcode = jresult.getString("errcode");
                    // errcode 1004 whose errmsg contains "exists" means the channel is already
                    // followed and shows a toast; 1004 with other text shows nothing.
                    if (errcode.equals("1004")) {

                        String errmsg = jresult.getString("errmsg");
                        if (errmsg.contains("exists")) {
                            ToastUtil.show(getApplicationContext().getResources().getString(R.string.attention_column_already), ChannelsInfoActivity.this);
                        }

                    } else if (errcode.equals("1")) {
                        JSONObject jresultdata = jsonObject.getJSONObject("data");
                        if (jresultdata.getString("msg").equals("set succ")) {
                            ToastUtil.show(getApplicationContext().getResources().getString(R.string.collect_success), ChannelsInfoActivity.this);
                            if (collectCountCache != null && collectCountCache.length() > 0) {
                                int num = Integer.parseInt(collectCountCache) + 1;
                                collectCountLabel = "" + num;
                                collectCountCache = "" + num;
                            }
                            collectCountLabel = collectCountLabel + getApplicationContext().getResources().getString(R.string.collect_channels) + getApplicationContext().getResources().getString(R.string.collect_channels_my);
                            followsText.setText(collectCountLabel);
                            channelInfo.selected = true;
                            collectButton.setImageDrawable(getApplicationContext().getResources().getDrawable(R.drawable.collected));
                        } else {
                            ToastUtil.show(getApplicationContext().getResources().getString(R.string.server_error), ChannelsInfoActivity.this);
                        }

                    } else {
                        ToastUtil.show(getApplicationContext().getResources().getString(R.string.server_error), ChannelsInfoActivity.this);
                    }


                } catch (Exception err) {
                    // Unparseable replies are only logged; no toast appears and the follow state
                    // is unchanged.
                    LogUtil2.debug("", "setmycollectchannels " + err.getMessage());

                }
            }
        },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

                        String errString = VolleyErrorUtil.getErrorMessage(error, getApplicationContext());
                        if (errString != null && errString.length() > 0) {
                            if (errString.equals(getApplicationContext().getResources().getString(R.string.server_error))) {
                                ToastUtil.show(getApplicationContext().getResources().getString(R.string.server_error), ChannelsInfoActivity.this);
                            } else {
                                ToastUtil.show(errString, getApplicationContext());
                            }
                        }

                        loadingIndicator.hide();
                    }
                }
        ) {
            /**
             * Passing some request headers
             * */

            @Override
            public Map<String, String> getHeaders() {

                return RequestHeaders.buildHeaders(getApplicationContext());
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // memberId is the value loadArticles last read from preferences.
                params.put("member_id", memberId + "");
                params.put("channel_id", "" + channelInfo.channelId);
                LogUtil2.debug("Channelinfo", "ChannelInfo" + memberId + "," + channelInfo.channelId);

                return params;
            }

        };

        requestQueue.add(request);
    }

    /**
     * In this class it is called from onDialogClickOK. It reads the reply like collectChannel but
     * subtracts one and drops the collect_channels_my suffix: cache "8" becomes "7". Then selected
     * turns false and the plain icon returns.
     */
    private void cancelCollectChannel() {


        StringRequest request = new StringRequest(
                Request.Method.POST, MainActivity.wwwUrl + NetConfig.UNSET_MY_COLLECT_CHANNELS_PATH, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Both outcomes call hide(), pairing with the show() call made in onDialogClickOK just
                // before this request.
                loadingIndicator.hide();

                Log.d("GetChannelData", " GetChannelData ok ");
                // new URLDecoder(); (never used; its constructor is private on the JDK)
                try {
                    Log.d("", "setmycollectchannels request str  " + response);
                    JSONObject jsonObject = new JSONObject(response);
                    JSONObject jresult = jsonObject.getJSONObject("result");

                    String errcode = jresult.getString("errcode");
                    if (errcode.equals("1004")) {

                        String errmsg = jresult.getString("errmsg");
                        if (errmsg.contains("exists")) {
                            ToastUtil.show(getApplicationContext().getResources().getString(R.string.attention_column_already), ChannelsInfoActivity.this);
                        }

                    } else if (errcode.equals("1")) {
                        JSONObject jresultdata = jsonObject.getJSONObject("data");
                        if (jresultdata.getString("msg").equals("set succ")) {
                            if (collectCountCache != null && collectCountCache.length() > 0) {
                                int num = Integer.parseInt(collectCountCache) - 1;
                                collectCountLabel = "" + num;
                                collectCountCache = "" + num;
                            }
                            collectCountLabel = collectCountLabel + getApplicationContext().getResources().getString(R.string.collect_channels);
                            followsText.setText(collectCountLabel);
                            channelInfo.selected = false;
                            collectButton.setImageDrawable(getApplicationContext().getResources().getDrawable(R.drawable.collect));
                        } else {
                            ToastUtil.show(getApplicationContext().getResources().getString(R.string.server_error), ChannelsInfoActivity.this);
                        }

                    } else {
                        ToastUtil.show(getApplicationContext().getResources().getString(R.string.server_error), ChannelsInfoActivity.this);
                    }


                } catch (Exception err) {
                    Log.d("", "setmycollectchannels " + err.getMessage());

                }
            }
        },
                new Response.ErrorListener() {

                    @Override

                    public void onErrorResponse(VolleyError error) {


                        String errString = VolleyErrorUtil.getErrorMessage(error, getApplicationContext());
                        if (errString != null && errString.length() > 0) {
                            if (errString.equals(getApplicationContext().getResources().getString(R.string.server_error))) {
                                ToastUtil.show(getApplicationContext().getResources().getString(R.string.server_error), ChannelsInfoActivity.this);
                            } else {
                                ToastUtil.show(errString, getApplicationContext());
                            }
                        }
                        loadingIndicator.hide();
                    }
                }
        ) {
            /**
             * Passing some request headers
             * */

            @Override
            public Map<String, String> getHeaders() {

                return RequestHeaders.buildHeaders(getApplicationContext());
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("member_id", memberId + "");
                params.put("channel_id", "" + channelInfo.channelId);
                LogUtil2.debug("Channelinfo", "ChannelInfo" + memberId + "," + channelInfo.channelId);

                return params;
            }

        };

        requestQueue.add(request);
    }

    /**
     * Parses collectionsText as a plain integer and writes it back one lower: "12" becomes "11".
     * Non-integer text, such as "" before the header is bound, makes parseInt throw
     * NumberFormatException, uncaught here.
     */
    public void decrementFollowCount() {
        int count = Integer.parseInt(collectionsText.getText().toString()) - 1;
        collectionsText.setText(String.valueOf(count));
    }

    /**
     * Same as decrementFollowCount but one higher: "12" becomes "13", and non-integer text throws
     * the same way.
     */
    public void incrementFollowCount() {
        int count = Integer.parseInt(collectionsText.getText().toString()) + 1;
        collectionsText.setText(String.valueOf(count));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channels_info);

        // The channel must arrive as a serializable "channel" extra; loadArticles and the click
        // handlers dereference it without a null check.
        channelInfo = (ChannelModel) getIntent().getSerializableExtra("channel");
        initView();

    }


    /**
     * Images are cached in memory and on disk and decoded as RGB_565, two bytes per pixel with no
     * alpha.
     */
    DisplayImageOptions imageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
    int pageSize = 20;
    /**
     * Cleared when a page comes back empty and set again by each pull-to-refresh.
     */
    boolean hasMore = true;


    @Override
    protected void onResume() {
        super.onResume();
        // Each return to the foreground restarts paging, so the list is replaced and the header
        // rebound.
        pageIndex = 1;
        // The first request asks for page 1, as a pull-to-refresh does.
        loadArticles(pageIndex);
    }

    @Override
    public void onDialogClickOK(View v) {


        // Runs when the unfollow dialog is confirmed; the spinner shown here covers the unfollow
        // request.
        loadingIndicator.show();
        cancelCollectChannel();
    }

    /**
     * Cancelling leaves the follow state, count and icon as they were.
     */
    @Override
    public void onDialogClickCancel(View v) {

    }

}
