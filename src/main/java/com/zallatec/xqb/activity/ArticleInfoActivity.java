/*
 * Shows one article and its comments. renderPage posts the article request, parseArticle turns the
 * response's data object into an ArticleInfo2, and bindArticle fills the header views and renders
 * the decoded HTML into the WebView through the inherited htmlTemplate. When that page finishes
 * loading, loadComments fetches the comment list, showComments fills the RecyclerView, and
 * scrollToComment jumps to the comments when the opening type is "2". Every article and comment
 * response that reaches a success listener is cached with PrefsUtil, keyed by the article id, and
 * the error listeners parse that cached copy instead. Like, collect, cancel-collect and comment
 * requests share one Volley queue, send member_id and article_id, and update collectState and the
 * displayed like and comment counts.
 */
package com.zallatec.xqb.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.google.gson.reflect.TypeToken;
import com.zallatec.xqb.MyView.MyScrollView;
import com.zallatec.xqb.R;
import com.zallatec.xqb.adapter.CommentsAdapter;
import com.zallatec.xqb.config.IntentKeys;
import com.zallatec.xqb.config.NetConfig;
import com.zallatec.xqb.http.RequestHeaders;
import com.zallatec.xqb.model.ArticleInfo2;
import com.zallatec.xqb.model.Comment;
import com.zallatec.xqb.util.BitmapUtils;
import com.zallatec.xqb.util.JsonUtil;
import com.zallatec.xqb.util.LogUtil2;
import com.zallatec.xqb.util.PrefsUtil;
import com.zallatec.xqb.util.ShareUtil;
import com.zallatec.xqb.util.ToastUtil;
import com.zallatec.xqb.util.VolleyErrorUtil;
import com.zallatec.xqb.util.codec.ParamEncoder;
import com.zhy.view.flowlayout.FlowLayout;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文章详情页面
 */
public class ArticleInfoActivity extends HtmlBaseActivity {

    ImageView backImage; // 顶部返回按钮
    TextView upText; // 顶部标题
    ImageView shareImage; // 分享按钮
    RelativeLayout headerLayout; // 头部布局，用于计算标题高度
    RelativeLayout rootLayout; // 整个布局
    ImageView likeImage; // 点赞按钮
    TagFlowLayout tagFlowLayout; // 如 #互联网# 
    TextView fromNameText; // 文章来源名称
    TextView fromUrlText; // 访问来源网站链接
    RecyclerView commentList; // 底部评论内容显示
    TextView commentNumText; // 评论数量显示  如 评论(10)
    TextView likeCountText; // 点赞数量显示
    RelativeLayout topLayout; // 顶部布局
    EditText commentInput;
    Button sendButton;
    /**
     * Header height in pixels that the scroll listener compares scrollY against. It is read once
     * in initViews and read again whenever the window gains focus, because the value read in
     * initViews comes before any layout pass.
     */
    int titleHeight = 0;
    MyScrollView scrollView;
    List<String> labels = new ArrayList<String>(); // 用于显示标签，放到flowLayout里面
    TextView titleText; // 文章标题
    TextView liteTitleText; // 次级标题
    ImageView portraitImage; // 文章头部图片
    TextView authorText; // 作者信息
    TextView portraitDesText; // 图像描述
    /**
     * Holds "1" after a collect and "0" after a cancel; otherwise it is "" + articleInfoModel.getCollectId()
     * from bindArticle. The collect button reads it to decide which request to send.
     */
    String collectState;

    /**
     * Receives the loading placeholder in renderPage and is later replaced by the article HTML
     * built in bindArticle.
     */
    WebView webView;
    /**
     * Stays null until parseArticle decodes a response, so the scroll, share and scrollToComment
     * code checks for null before reading the title.
     */
    ArticleInfo2 articleInfoModel;
    /**
     * showComments replaces it on every comment load. The send handler creates one only when none
     * exists yet.
     */
    CommentsAdapter commentAdapter;
    /**
     * Replaced by the parsed list in showComments. A newly posted comment is inserted at index 0
     * of this same list, which the adapter also holds.
     */
    List<Comment> comments = new ArrayList<Comment>();

    /**
     * 打开类型，为 "2" 时加载评论后滚动到评论
     */
    private String type = "";

    /**
     * Comes from the "articleid" intent extra, with 0 as the default. It is sent with every
     * request and also forms the cache keys, "42" for the article and "42comments" for its
     * comments.
     */
    long articleId = 0;
    /**
     * Page number sent as page_index by loadComments. It starts at 1.
     */
    int pageIndex = 1;
    /**
     * Set in renderPage from the stored user id, defaulting to 0. It is read later, when each
     * request's getParams runs at dispatch time.
     */
    public long memberId = 0;
    /**
     * Created anew on each loadComments call, with a single column and vertical scrolling switched
     * off.
     */
    GridLayoutManager layoutManager;

    /**
     * Created in initViews. Every request in this activity goes through it, so initViews must run
     * before renderPage or any click handler sends a request.
     */
    private RequestQueue requestQueue;
    /**
     * Cursor positions captured by commentWatcher. Only selectionEnd is used when trimming the
     * text.
     */
    private int selectionStart;
    private int selectionEnd;
    //当前输入框文字内容
    private CharSequence lastText;
    /**
     * Keeps the comment box within 140 characters and shows the send button only while the box
     * holds text.
     */
    private TextWatcher commentWatcher = new TextWatcher() {

        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {

            lastText = s;
            selectionStart = commentInput.getSelectionStart();

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
            // Clearing the box after a successful send comes back through here with length 0, and
            // that hides the send button again.
            if (s.length() > 0)
                sendButton.setVisibility(View.VISIBLE);
            else
                sendButton.setVisibility(View.INVISIBLE);

        }

        @Override
        public void afterTextChanged(Editable s) {

            selectionEnd = commentInput.getSelectionEnd();
            // The limit is 140 characters. Text over it, typed just before the cursor, is deleted, the
            // cursor is set to the selection end read before the delete, and a toast explains the
            // limit.
            if (lastText.length() > 140) {
                // The excess is removed from just before the cursor. With 143 characters and the
                // cursor at 50, characters 47 to 50 are deleted, leaving 140.
                s.delete(selectionEnd - (s.length() - 140), selectionEnd);

                commentInput.setSelection(selectionEnd);
                // The R.string.max_comments text is shown after each trim.
                ToastUtil.show(
                        getApplicationContext().getResources().getString(
                                R.string.max_comments),
                        getApplicationContext());
            }

        }
    };

    private LinearLayout spaceLayout;

    // 标签显示控制部分
    private LinearLayout labelsLayoutTitle;
    /**
     * Portrait images are cached in memory and on disk and decoded as RGB_565, which takes two
     * bytes per pixel and has no alpha channel.
     */
    DisplayImageOptions imageOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
            .cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565)
            .build();

    // 评论布局
    private LinearLayout commentLayout;

    // 顶部图片描述显示
    private RelativeLayout portraitDesLayout;
    /**
     * Kept as a string. showComments sets it from the server's page count, and a successful send
     * parses it and adds one, so it must hold an integer.
     */
    private String commentCount = "0";

    // 文章显示的框架
    private LinearLayout articleLayout;

    // 收藏图标
    private ImageView collectImage;

    /**
     * Turns a raw article response, either fresh or from the cache, into articleInfoModel and then
     * binds it. A malformed or empty string, such as a missing cache entry returning "", makes the
     * JSONObject constructor throw, and the outer catch only logs it, so nothing is bound.
     */
    private void parseArticle(String response) {
        JSONObject object = null;
        JSONObject dataJobject = null;
        try {
            object = new JSONObject(response);
            dataJobject = object.getJSONObject("data");
            try {
                String content = dataJobject.toString();
                // Only the "data" object is mapped to ArticleInfo2. Any other top-level fields are
                // ignored.
                articleInfoModel = JsonUtil.fromJson(content,
                        ArticleInfo2.class);
                LogUtil2.debug("articleInfoModel", articleInfoModel.toString());
                LogUtil2.debug("articleInfoModel", content);
            } catch (Exception e) {
                LogUtil2.error("", "JsonUtils.fromJson error "
                        + e.getMessage());
                // If mapping fails, binding is skipped and articleInfoModel keeps its previous
                // value.
                return;
            }
            // Runs inside the outer try, so an exception thrown while binding, such as a
            // non-numeric collect id, is logged and the rest of the binding stops.
            bindArticle();
        } catch (Exception e) {
            Log.d("MainActivity", " error" + e.getMessage());
        }
    }

    /**
     * Reads data.page.count for the header count and data.data as the comment array, then sets a
     * new adapter. scrollToComment runs after the try, so it runs even when parsing fails.
     */
    private void showComments(String response) {
        JSONObject object = null;
        JSONObject dataObject = null;
        try {
            object = new JSONObject(response);
            dataObject = object.getJSONObject("data");
            JSONObject pageObject = dataObject.getJSONObject("page");
            // commentCount is stored before the list is parsed, so a bad comment array still
            // leaves the count text updated.
            commentCount = pageObject.getString("count");
            commentNumText.setText(getApplicationContext().getResources()
                    .getString(R.string.comments_text)
                    + "("
                    + pageObject.getString("count") + ")");

            // Gson's TypeToken carries the generic List<Comment> type that a plain class literal
            // cannot express.
            comments = JsonUtil.fromJson(
                    dataObject.getJSONArray("data").toString(),
                    new TypeToken<List<Comment>>() {
                    }.getType());
            // A fresh adapter on each load replaces whatever rows were shown before.
            commentAdapter = new CommentsAdapter(comments,
                    ArticleInfoActivity.this);
            commentList.setAdapter(commentAdapter);
            Log.d("", "comments count:" + comments.size());
        } catch (Exception e) {
            Log.d("MainActivity", "comments error:" + e.getMessage());
        }
        // Called whether or not parsing succeeded, so an opening type of "2" still scrolls to the
        // bottom.
        scrollToComment();
    }

    // 收藏
    private void collect() {
        // Posts member_id and article_id to the set-collection path. Success is read from
        // data.result, where "ok" means newly collected and "exists" means it was already
        // collected.
        final StringRequest request = new StringRequest(
                Request.Method.POST, MainActivity.wwwUrl
                        + NetConfig.SET_COLLECTION_PATH,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        Log.d("", "setCollection " + s);
                        JSONObject object = null;
                        JSONObject dataObject = null;

                        try {
                            object = new JSONObject(s);
                            dataObject = object
                                    .getJSONObject("data");

                            // Both "ok" and "exists" leave the article collected, so each sets
                            // collectState to "1" and the next tap cancels.
                            if (dataObject.getString("result").equals("ok")) {
                                ToastUtil.show(
                                        getApplicationContext()
                                                .getResources()
                                                .getString(
                                                        R.string.collect_success),
                                        ArticleInfoActivity.this);
                                collectState = "1";
                            } else if (dataObject.getString("result").equals(
                                    "exists")) {
                                ToastUtil.show(
                                        getApplicationContext()
                                                .getResources()
                                                .getString(
                                                        R.string.collect_already),
                                        ArticleInfoActivity.this);
                                collectState = "1";
                            }
                            // Runs after the result check for every response that parses, so the
                            // collected icon is shown even when the result is neither "ok" nor
                            // "exists".
                            collectImage.setImageDrawable(getApplicationContext()
                                    .getResources().getDrawable(R.drawable.xiaiok));

                        } catch (Exception e) {
                            Log.d("",
                                    "setCollection StrToJSONObjectErr "
                                            + e.getMessage());
                        }
                    }
                },  new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // Error handling shared by the requests here: an empty or null message
                        // shows nothing, the generic server error is replaced by an
                        // action-specific message, and any other message is shown as it is.
                        String errStr = VolleyErrorUtil.getErrorMessage(volleyError, getApplicationContext());
                        if(errStr != null && errStr.length() > 0){
                            if(errStr.equals(getApplicationContext().getResources()
                                    .getString(
                                            R.string.server_error))){
                                ToastUtil.show(
                                        getApplicationContext()
                                                .getResources()
                                                .getString(
                                                        R.string.collect_error),
                                        ArticleInfoActivity.this);
                            } else {
                                ToastUtil.show(errStr, getApplicationContext());
                            }
                        }

                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {

                return RequestHeaders.buildHeaders(getApplicationContext());
            }

            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();
                // Volley calls getParams when it sends the request, so memberId and articleId are
                // read at that moment, not when the request object is built.
                params.put("member_id", "" + memberId);
                params.put("article_id", "" + articleId);
                return params;
            }
        };
        // The request runs asynchronously. Its listeners are delivered on the main thread, which
        // is why they can touch views directly.
        requestQueue.add(request);
    }

    // 标签显示
    private void showLabels(String labelstr) {

        Log.d("", "labels:" + labelstr);
        // An empty string or "0" means no labels, and the label title row is hidden.
        if (!TextUtils.isEmpty(labelstr) && !labelstr.equals("0")) {
            labelsLayoutTitle.setVisibility(View.VISIBLE);
            // Comma-separated labels become tags, so "a,b" gives two tags. Arrays.asList gives a
            // fixed-size list backed by the split array.
            labels = Arrays.asList(labelstr.split(","));
            try {
                final LayoutInflater inflater = getLayoutInflater();
                // The tag views are inflated with tagFlowLayout as the parent for layout params
                // but not attached to it (false), because the flow layout adds them itself.
                tagFlowLayout
                        .setAdapter(new TagAdapter(labels) {

                            @Override
                            public View getView(FlowLayout parent, int position, Object o) {
                                View v = inflater.inflate(R.layout.tvtags,
                                        tagFlowLayout, false);
                                TextView t = (TextView) v
                                        .findViewById(R.id.tvtag);
                                // The anonymous adapter has no generic type here, so the label is
                                // read from the labels field by position and cast to String.
                                t.setText((String) labels.get(position));
                                v.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        // Tapping a tag opens LabelArticlesActivity with the
                                        // tapped label text under the "label" extra.
                                        Intent intent = new Intent(
                                                ArticleInfoActivity.this,
                                                LabelArticlesActivity.class);
                                        intent.putExtra("label", labels.get(position));
                                        ArticleInfoActivity.this
                                                .startActivity(intent);
                                    }
                                });
                                return v;
                            }
                        });
            } catch (Exception e) {
                Log.d("MainActivity", "flTags error" + e.getMessage());
            }
        } else {
            labelsLayoutTitle.setVisibility(View.GONE);
        }
    }

    // 取消收藏
    private void cancelCollect() {
        // Mirrors collect against the unset-collection path. "ok" and "exists" both leave the
        // article uncollected, so each stores "0" and the next tap collects again.
        final StringRequest request = new StringRequest(
                Request.Method.POST, MainActivity.wwwUrl
                        + NetConfig.UNSET_COLLECTION_PATH,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        Log.d("", "setCollection " + s);
                        JSONObject object = null;
                        JSONObject dataObject = null;

                        try {
                            object = new JSONObject(s);
                            dataObject = object
                                    .getJSONObject("data");

                            if (dataObject.getString("result").equals("ok")) {
                                ToastUtil.show(
                                        getApplicationContext()
                                                .getResources()
                                                .getString(
                                                        R.string.cancel_collect_success),
                                        ArticleInfoActivity.this);
                                collectState = "0";
                            } else if (dataObject.getString("result").equals(
                                    "exists")) {
                                ToastUtil.show(
                                        getApplicationContext()
                                                .getResources()
                                                .getString(
                                                        R.string.null_collect_success),
                                        ArticleInfoActivity.this);
                                collectState = "0";
                            }
                            // As in collect, the uncollected icon is set for every response that
                            // parses, whatever its result value.
                            collectImage.setImageDrawable(getApplicationContext()
                                    .getResources().getDrawable(R.drawable.xiai));

                        } catch (Exception e) {
                            // Unlike collect, a response that cannot be parsed here also shows the
                            // collect_error toast.
                            ToastUtil.show(
                                    getApplicationContext()
                                            .getResources()
                                            .getString(
                                                    R.string.collect_error),
                                    ArticleInfoActivity.this);
                            Log.d("",
                                    "setCollection StrToJSONObjectErr "
                                            + e.getMessage());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        String errStr = VolleyErrorUtil.getErrorMessage(volleyError, getApplicationContext());
                        if(errStr != null && errStr.length() >0 ){
                            if(errStr.equals(getApplicationContext().getResources()
                                    .getString(
                                            R.string.server_error))){
                                ToastUtil.show(
                                        getApplicationContext()
                                                .getResources()
                                                .getString(
                                                        R.string.cancel_collect_error),
                                        ArticleInfoActivity.this);
                            } else {
                                ToastUtil.show(errStr, getApplicationContext());
                            }
                        }

                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {

                return RequestHeaders.buildHeaders(getApplicationContext());
            }

            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();
                params.put("member_id", "" + memberId);
                params.put("article_id", "" + articleId);
                return params;
            }
        };
        requestQueue.add(request);
    }

    /**
     * Only an opening type of exactly "2" scrolls. null or any other value leaves the page at the
     * top.
     */
    private void scrollToComment() {
        if (type != null && type.length() > 0
                && type.equals("2")) {

            // Posting to the main looper moves the scroll to a later message, after the adapter
            // change in showComments has been handed to the RecyclerView.
            Handler mHandler = new Handler();
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    // FOCUS_DOWN scrolls to the bottom, where the comment list sits.
                    scrollView.fullScroll(MyScrollView.FOCUS_DOWN);
                    scrollView.setFocusable(false);
                    scrollView.setFocusableInTouchMode(false);

                    // The bar is given the same colour the scroll listener uses once the header
                    // has been scrolled past, because the jump to the bottom passes that point.
                    topLayout.setBackgroundColor(0xE0333333);
                    // The same guard as in the scroll listener: the top text is set only when
                    // articleInfoModel.getTitle() is non-empty.
                    if (articleInfoModel != null
                            && articleInfoModel.getTitle() != null
                            && articleInfoModel.getTitle().length() > 0) {
                        upText.setText(articleInfoModel.getTitle());
                    }
                    // Focus moves from the now non-focusable scroll view to the top bar.
                    topLayout.setFocusable(true);
                    topLayout.setFocusableInTouchMode(true);
                    topLayout.requestFocus();
                }
            });
        }
    }

    // 界面元素初始化
    private void initViews() {

        // Views are looked up in the layout set by onCreate, so initViews must run after
        // setContentView.
        requestQueue = Volley.newRequestQueue(this);
        spaceLayout = (LinearLayout) findViewById(R.id.llSpace);
        labelsLayoutTitle = (LinearLayout) findViewById(R.id.llTagstitle);
        collectImage = (ImageView) findViewById(R.id.article_info_xiai);
        scrollView = (MyScrollView) findViewById(R.id.svFather);
        topLayout = (RelativeLayout) findViewById(R.id.rlTop);
        portraitDesLayout = (RelativeLayout) findViewById(R.id.rlPortraitDes);
        headerLayout = (RelativeLayout) findViewById(R.id.rlHeader);
        rootLayout = (RelativeLayout) findViewById(R.id.rlRoot);
        tagFlowLayout = (TagFlowLayout) findViewById(R.id.flTags);
        fromNameText = (TextView) findViewById(R.id.tvFromname);
        fromUrlText = (TextView) findViewById(R.id.tvFromurl);
        commentList = (RecyclerView) findViewById(R.id.rvCommentView);
        commentNumText = (TextView) findViewById(R.id.tvCommentnum);
        articleLayout = (LinearLayout) findViewById(R.id.llArticleInfo);
        commentLayout = (LinearLayout) findViewById(R.id.llComment);
        // Reads 0 here because no layout pass has run yet, and onWindowFocusChanged replaces it
        // with the measured height.
        titleHeight = headerLayout.getHeight();
        webView = (WebView) findViewById(R.id.webview);

        portraitImage = (ImageView) findViewById(R.id.ivArticlePortraitTitle);
        upText = (TextView) findViewById(R.id.tvUP);
        // Switches the top bar between transparent and filled, and shows the title once the header
        // is scrolled well out of view.
        scrollView.setOnScrollListener(new MyScrollView.OnScrollListener() {

            @Override
            public void onScroll(int scrollY) {
                Log.d("", "scrollY：" + scrollY + "  " + titleHeight);

                // With titleHeight 600 and a 100-pixel top bar, the bar fills from scrollY 500,
                // the title shows from 700, and between 500 and 699 the title text is cleared.
                if (scrollY >= titleHeight - topLayout.getHeight()) {
                    topLayout.setBackgroundColor(0xE0333333);

                    // 顶部文字显示
                    if (scrollY >= titleHeight + topLayout.getHeight()) {
                        if (articleInfoModel != null
                                && articleInfoModel.getTitle() != null
                                && articleInfoModel.getTitle().length() > 0) {
                            upText.setText(articleInfoModel
                                    .getTitle());
                        }
                    } else {
                        upText.setText("");
                    }
                } else {
                    // The bar turns transparent again but keeps any title text, which is cleared
                    // only in the 500 to 699 band of the example above.
                    topLayout.setBackgroundColor(Color.TRANSPARENT);
                }
            }
        });
        titleText = (TextView) findViewById(R.id.tvTitle);
        liteTitleText = (TextView) findViewById(R.id.tvLiteTitle);
        authorText = (TextView) findViewById(R.id.tvAuthor);
        portraitDesText = (TextView) findViewById(R.id.tvPortraitDes);
        backImage = (ImageView) findViewById(R.id.ivTopback);
        backImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Back only finishes this activity. Any requests still queued are not cancelled
                // here.
                finish();
            }
        });
        likeImage = (ImageView) findViewById(R.id.ivDianzan);
        likeImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each tap sends a like request, and the server's answer decides whether the count
                // goes up or down.
                toggleLike();

            }
        });
        likeCountText = (TextView) findViewById(R.id.tvDianZanNum);
        commentInput = (EditText) findViewById(R.id.etMsg);
        // The watcher is attached before any text is set, so it also sees the programmatic clear
        // after a send.
        commentInput.addTextChangedListener(commentWatcher);
        sendButton = (Button) findViewById(R.id.btnSend);
        shareImage = (ImageView) findViewById(R.id.ivShare);

        collectImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // A non-empty state other than "0" counts as collected, and the tap cancels. A
                // null, "" or "0" state collects. After bindArticle, a null articleInfoModel.getCollectId()
                // is stored as the string "null", which takes the cancel branch.
                if (collectState != null && collectState.length() > 0
                        && !collectState.equals("0")) {
                    cancelCollect();
                } else {
                    collect();
                }
            }
        });

        shareImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Sharing does nothing until an article with a non-empty articleInfoModel.getTitle() has
                // been bound.
                if (articleInfoModel != null && articleInfoModel.getTitle() != null
                        && articleInfoModel.getTitle().length() > 0) {
                    // The article id is sent as a string, and the portrait path is passed exactly
                    // as stored, without the appImgUrl prefix that bindArticle adds for display.
                    ShareUtil.share(getApplicationContext(), ""
                            + articleInfoModel.getId(), articleInfoModel
                            .getTitle(), articleInfoModel
                            .getPortrait());
                }
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Posts the typed comment. Success here uses a different response shape from
                // collect and like: result.errcode must be 1, and data holds the created comment.
                final StringRequest request = new StringRequest(
                        Request.Method.POST,
                        MainActivity.wwwUrl
                                + NetConfig.ADD_ARTICLE_COMMENT_PATH,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                Log.d("", "setComment result: " + response);
                                JSONObject object = null;
                                JSONObject jsonObjectResult = null;
                                JSONObject dataObject = null;
                                Comment newcm = null;
                                try {
                                    object = new JSONObject(response);
                                    // getJSONObject throws when "result" is missing and never
                                    // returns null, so a response without it lands in the outer
                                    // catch and shows the server error.
                                    jsonObjectResult = object.getJSONObject("result");
                                    if(jsonObjectResult != null){
                                        if(jsonObjectResult.getInt("errcode") == 1){
                                            try {
                                                dataObject = object.getJSONObject("data");

                                                newcm = JsonUtil
                                                        .fromJson(
                                                                dataObject.toString(),
                                                                Comment.class);

                                                if (newcm == null) {
                                                    Log.d("", " newcm is null ");
                                                } else {
                                                    if (comments == null) {
                                                        Log.d("", " listComments is null ");
                                                    } else {
                                                        // Index 0 puts the newest comment at the top of the
                                                        // existing list, which the current adapter already
                                                        // holds.
                                                        comments.add(0, newcm);

                                                        if (commentAdapter == null) {
                                                            LogUtil2.debug("ArticleInfoActivity", " adapter is null and new");
                                                            commentAdapter = new CommentsAdapter(
                                                                    comments,
                                                                    ArticleInfoActivity.this);
                                                        }
                                                        // The soft keyboard is hidden once the comment is
                                                        // accepted.
                                                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                                        imm.hideSoftInputFromWindow(commentInput.getWindowToken(), 0);
                                                        // Setting the adapter again makes the list redraw
                                                        // with the inserted row.
                                                        commentList.setAdapter(commentAdapter);
                                                        // A count of "10" becomes 11 and is shown as the
                                                        // comments label followed by "(11)".
                                                        int newCount = Integer
                                                                .parseInt(commentCount) + 1;
                                                        commentCount = "" + newCount;
                                                        commentNumText
                                                                .setText(getApplicationContext()
                                                                        .getResources()
                                                                        .getString(
                                                                                R.string.comments_text)
                                                                        + "("
                                                                        + commentCount
                                                                        + ")");
                                                        // Clearing the box makes commentWatcher hide the
                                                        // send button.
                                                        commentInput.setText("");
                                                    }

                                                }
                                            } catch (Exception e) {
                                                Log.d("",
                                                        getApplicationContext()
                                                                .getResources()
                                                                .getString(
                                                                        R.string.server_error)
                                                                + e.getMessage());
                                                ToastUtil.show(
                                                        getApplicationContext()
                                                                .getResources()
                                                                .getString(
                                                                        R.string.server_error),
                                                        ArticleInfoActivity.this);
                                            }
                                        }else{
                                            // An errcode other than 1 shows the generic server
                                            // error, and the typed text stays in the box.
                                            ToastUtil.show(
                                                    getApplicationContext()
                                                            .getResources()
                                                            .getString(
                                                                    R.string.server_error),
                                                    ArticleInfoActivity.this);
                                        }
                                    }else{
                                        ToastUtil.show(
                                                getApplicationContext()
                                                        .getResources()
                                                        .getString(
                                                                R.string.server_error),
                                                ArticleInfoActivity.this);
                                    }

                                } catch (Exception e) {
                                    ToastUtil.show(
                                            getApplicationContext()
                                                    .getResources()
                                                    .getString(
                                                            R.string.server_error),
                                            ArticleInfoActivity.this);
                                    Log.d("",
                                            "setCommentContext error : "
                                                    + e.getMessage());
                                }

                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        String errStr = VolleyErrorUtil.getErrorMessage(volleyError, getApplicationContext());
                        if(errStr != null && errStr.length() > 0){
                            if(errStr.equals(getApplicationContext().getResources()
                                    .getString(
                                            R.string.server_error))){
                                ToastUtil.show(
                                        getApplicationContext()
                                                .getResources()
                                                .getString(
                                                        R.string.server_error),
                                        ArticleInfoActivity.this);
                            } else {
                                ToastUtil.show(errStr, getApplicationContext());
                            }
                        }

                    }
                }
                ) {
                    @Override
                    public Map<String, String> getHeaders() {

                        return RequestHeaders.buildHeaders(getApplicationContext());
                    }

                    @Override
                    protected Map<String, String> getParams() {

                        Map<String, String> params = new HashMap<String, String>();
                        // The flag is ParamEncoder's encoding of a query-style string of
                        // member_id, article_id, author and contents in that order, so changing
                        // any of those parts changes the flag.
                        String unsignedStr = "member_id=" + memberId
                                + "&article_id=" + articleId
                                + "&author=exampleuser&contents="
                                + commentInput.getText().toString();
                        String flag = ParamEncoder.encode(unsignedStr);
                        params.put("member_id", "" + memberId);
                        params.put("article_id", "" + articleId);
                        params.put("author", getApplicationContext()
                                .getResources().getString(
                                        R.string.my_network_comments));
                        // The contents are read from the input when Volley builds the body, so
                        // they are whatever the box holds at dispatch.
                        params.put("contents", commentInput.getText().toString());
                        LogUtil2.debug("contents", commentInput.getText().toString());
                        params.put("flag", flag);
                        return params;
                    }
                };
                requestQueue.add(request);
            }
        });
    }

    // 点赞值切换
    private void toggleLike() {
        // Posts a like toggle. data.result "ok" means the like was added, and "exists" means it
        // was already there and has been removed.
        final StringRequest request = new StringRequest(
                Request.Method.POST, MainActivity.wwwUrl
                        + NetConfig.SET_LIKE_PATH,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {

                        Log.d("", "resutlStr " + s);
                        JSONObject dataobject = null;
                        JSONObject object = null;
                        String result = null;
                        try {
                            object = new JSONObject(s);
                            dataobject = object.getJSONObject("data");
                            if (dataobject != null) {
                                result = dataobject.getString("result");
                                if (result.equals("ok")) {
                                    // The new count is derived from the displayed text, so a shown
                                    // "12" becomes 13 on "ok" and 11 on "exists". The text must
                                    // hold an integer, as bindArticle sets it.
                                    int likeCount = Integer.parseInt(likeCountText
                                            .getText().toString()) + 1;
                                    likeCountText.setText(String
                                            .valueOf(likeCount));
                                    likeImage
                                            .setImageDrawable(getApplicationContext()
                                                    .getResources()
                                                    .getDrawable(
                                                            R.drawable.dianzanok));
                                    likeCountText
                                            .setTextColor(getApplicationContext()
                                                    .getResources()
                                                    .getColor(
                                                            R.color.subTextColor_red));

                                } else if (result.equals("exists")) {
                                    int likeCount = Integer.parseInt(likeCountText
                                            .getText().toString()) - 1;
                                    likeCountText.setText(String
                                            .valueOf(likeCount));

                                    likeImage
                                            .setImageDrawable(getApplicationContext()
                                                    .getResources()
                                                    .getDrawable(
                                                            R.drawable.dianzan));
                                    likeCountText
                                            .setTextColor(getApplicationContext()
                                                    .getResources()
                                                    .getColor(
                                                            R.color.subTextColor));

                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        String errStr = VolleyErrorUtil.getErrorMessage(volleyError, getApplicationContext());
                        // The generic server error is suppressed here, so only other non-empty
                        // messages appear as a toast.
                        if(errStr != null && errStr.length() > 0
                                && !errStr.equals(getApplicationContext().getResources()
                                .getString(
                                        R.string.server_error))){
                            ToastUtil.show(errStr, getApplicationContext());
                        }

                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {

                return RequestHeaders.buildHeaders(getApplicationContext());
            }

            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();
                params.put("member_id", "" + memberId);
                params.put("article_id", "" + articleId);
                LogUtil2.debug("articleinfoactivity", "setlike" + memberId + articleId);
                return params;
            }
        };
        requestQueue.add(request);
    }

    /**
     * Copies articleInfoModel into the views, sets collectState, renders the article HTML and
     * installs the WebViewClient that starts the comment load. It is called only from
     * parseArticle, after articleInfoModel has been set.
     */
    private void bindArticle() {

        String contents = articleInfoModel.getContents();
        showLabels(articleInfoModel.getLabels());
        articleLayout.setVisibility(View.VISIBLE);
        titleText.setText(articleInfoModel.getTitle());
        // 点赞状态
        if (articleInfoModel.getIsLike() != null
                && articleInfoModel.getIsLike().length() > 0) {
            likeImage.setImageDrawable(getApplicationContext().getResources()
                    .getDrawable(R.drawable.dianzanok));
            likeCountText.setTextColor(getApplicationContext().getResources()
                    .getColor(R.color.subTextColor_red));
        } else {
            likeImage.setImageDrawable(getApplicationContext().getResources()
                    .getDrawable(R.drawable.dianzan));
            likeCountText.setTextColor(getApplicationContext().getResources()
                    .getColor(R.color.subTextColor));
        }

        // The like count is shown as text, and toggleLike later parses that same text to adjust
        // it.
        likeCountText.setText("" + articleInfoModel.getLikes());
        // The collected icon requires articleInfoModel.getCollectId() to parse as an integer above 0. A
        // non-numeric value throws, and the catch in parseArticle stops the rest of the binding.
        if (articleInfoModel.getCollectId() != null
                && articleInfoModel.getCollectId().length() > 0
                && Integer.parseInt(articleInfoModel.getCollectId()) > 0) {
            collectImage.setImageDrawable(getApplicationContext()
                    .getResources().getDrawable(R.drawable.xiaiok));
        } else {
            collectImage.setImageDrawable(getApplicationContext()
                    .getResources().getDrawable(R.drawable.xiai));
        }
        // Stored after the icon is chosen. A collect id of "5" becomes "5" and a null one becomes
        // "null", both of which the collect button treats as collected.
        collectState = "" + articleInfoModel.getCollectId();

        // 次级标题显示
        liteTitleText.setText(articleInfoModel.getLittleTitle());
        authorText.setText(getApplicationContext().getResources().getString(
                R.string.author)
                + articleInfoModel.getAuthor());
        portraitDesText.setText(articleInfoModel.getPortraitDes());

        // 文章来源
        if (articleInfoModel.getSource() != null
                && articleInfoModel.getSource().length() > 0) {
            spaceLayout.setVisibility(View.VISIBLE);
            fromNameText.setText(articleInfoModel.getSource());
            String source = getApplicationContext().getResources().getString(
                    R.string.access_source_site);
            // Html.fromHtml renders the label underlined. LinkMovementMethod lets the text receive
            // link clicks.
            fromUrlText.setText(Html.fromHtml("<u>" + source + "</u>"));
            fromUrlText.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            // 让文章来源部分隐藏  如果来源部分隐藏的话，设置空格部分同样隐藏
            spaceLayout.setVisibility(View.GONE);
        }

        // This listener is set whether or not the source section is shown. It passes
        // articleInfoModel.getSourceUrl() to BannerActivity as "imageurl".
        fromUrlText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                LogUtil2.debug("articleinfoactivity", "open:" + articleInfoModel.getSourceUrl());
                // The source URL is opened in BannerActivity, with isshowlanguage set to false.
                Intent intent = new Intent(getApplicationContext(), BannerActivity.class);
                intent.putExtra("isshowlanguage", false);
                intent.putExtra("imageurl", articleInfoModel.getSourceUrl());
                startActivity(intent);
            }
        });

        //图像
        String portraitUrl = articleInfoModel.getPortrait();
        String url;
        boolean isHttp = BitmapUtils.isHttpUrl(portraitUrl);
        if (isHttp) {
            url = portraitUrl;
        } else {
            url = MainActivity.appImgUrl + portraitUrl;
        }
        ImageLoader.getInstance().displayImage(url, portraitImage,
                imageOptions);

        // 图像描述
        if (articleInfoModel.getPortraitDes() != null
                && articleInfoModel.getPortraitDes().length() > 0) {
            portraitDesLayout.setVisibility(View.VISIBLE);
        } else {
            portraitDesLayout.setVisibility(View.GONE);
        }

        try {
            // URL-decoding turns %XX escapes back into UTF-8 characters and '+' into spaces. If
            // the encoding is rejected, the contents stay as received.
            contents = URLDecoder.decode(contents, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // 预处理 加上域名
        String contentsDis = contents.replace("src=\"/", "src=\""
                + MainActivity.wwwUrl + "/");

        // The inherited htmlTemplate must contain the literal {$contents} placeholder. Without it
        // the article body is not inserted.
        String htmlString = htmlTemplate.replace("{$contents}",
                contentsDis);
        // The background colour has a zero alpha byte and its alpha is forced to 0, so the layout
        // behind the WebView shows through.
        webView.setBackgroundColor(0x00FF0000);
        webView.getBackground().setAlpha(0);

        // A null base URL with a null MIME type loads the string as HTML with no origin, which is
        // why the image paths are made absolute above.
        webView.loadDataWithBaseURL(null, htmlString, null, "utf-8", null);

        // The client is set after the load call, but it still takes effect for this page's
        // finished callback, because load callbacks arrive in later main-thread messages.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Comments load only after the article page has finished, and every later page
                // finished in this WebView starts another comment load.
                loadComments();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }
        });
    }

    /**
     * Sets up the comment list's layout and posts the comment request for pageIndex. On success
     * the raw response is cached and shown, and on failure the cached copy is shown instead.
     */
    private void loadComments() {
        // One column with vertical scrolling disabled makes the RecyclerView lay out all its rows,
        // and the enclosing MyScrollView does the scrolling.
        layoutManager = new GridLayoutManager(this, 1) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
        commentList.setLayoutManager(layoutManager);

        //加载评论信息
        final StringRequest request = new StringRequest(
                Request.Method.POST, MainActivity.wwwUrl
                        + NetConfig.ARTICLE_COMMENTS_PATH,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        Log.d("getComments", " getComments ok ");

                        LogUtil2.error("", "comments s:"
                                + response);

                        // The comments cache key adds "comments" to the article id, so it stays
                        // separate from the article cache under the bare id.
                        PrefsUtil.putString(
                                getApplicationContext(), articleId
                                        + "comments",
                                                        response.toString());
                        showComments(response);

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        String errStr = VolleyErrorUtil.getErrorMessage(volleyError, getApplicationContext());
                        if(errStr != null && errStr.length() > 0){
                            if(errStr.equals(getApplicationContext().getResources()
                                    .getString(
                                            R.string.server_error))){
                                ToastUtil.show(
                                        getApplicationContext()
                                                .getResources()
                                                .getString(
                                                        R.string.server_error),
                                        ArticleInfoActivity.this);
                            } else {
                                ToastUtil.show(errStr, getApplicationContext());
                            }
                        }
                        // A missing cache entry gives "", which showComments fails to parse and
                        // only logs before still calling scrollToComment.
                        String cachedComments = PrefsUtil
                                .getString(
                                        getApplicationContext(),
                                        articleId
                                                + "comments", "");
                        showComments(cachedComments);
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {

                return RequestHeaders.buildHeaders(getApplicationContext());
            }

            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();
                params.put("member_id", "" + memberId);
                params.put("article_id", "" + articleId);
                params.put("page_index", "" + pageIndex);
                return params;
            }
        };
        requestQueue.add(request);

    }

    /**
     * Configures the WebView, shows a loading page, reads the member id, then requests the
     * article. Each response, fresh or cached, goes to parseArticle.
     */
    @SuppressLint("NewApi")
    @Override
    public void renderPage() {
        Log.d("getContents", " getContents ");

        // JavaScript, wide viewport and overview mode are enabled, and the layout is set to single
        // column, for the article HTML that bindArticle loads later.
        WebSettings webSettings = webView.getSettings();

        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setSupportZoom(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setBlockNetworkImage(false);
        webView.setBackgroundColor(0x00FF0000);
        webView.getBackground().setAlpha(0);
        // The WebView is drawn with a software layer.
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        String defaultContent = getApplicationContext()
                .getResources()
                .getString(
                        R.string.loading);
        // The loading string shows as HTML until bindArticle replaces the page.
        webView.loadDataWithBaseURL(null, defaultContent, "text/html",
                "utf-8", null);

        // memberId must be set before the queue dispatches any request, because every getParams in
        // this activity sends it.
        memberId = PrefsUtil.getLong(ArticleInfoActivity.this,
                IntentKeys.USER_ID_KEY, 0L);

        // The bare article id is the cache key, for example "42".
        final String articleIdKey = "" + articleId;
        //  加载文章信息
        final StringRequest request = new StringRequest(
                Request.Method.POST, articleInfoUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        Log.d("getContents", " getContents ok ");
                        LogUtil2.error("getContents", " getContents ok "
                                + response.toString());
                        // The raw response is cached before parsing, so even a response that later
                        // fails to parse replaces the previous cache.
                        PrefsUtil.putString(getApplicationContext(), articleIdKey, response.toString());
                        parseArticle(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                String errStr = VolleyErrorUtil.getErrorMessage(volleyError, getApplicationContext());
                if(errStr != null && errStr.length() > 0){
                    if(errStr.equals(getApplicationContext().getResources()
                            .getString(
                                    R.string.server_error))){
                        ToastUtil.show(
                                getApplicationContext()
                                        .getResources()
                                        .getString(
                                                R.string.server_error),
                                ArticleInfoActivity.this);
                    } else {
                        ToastUtil.show(errStr, getApplicationContext());
                    }
                }
                // When the request fails, the last cached response is parsed instead. With no
                // cache, the empty default fails to parse and nothing is bound.
                String cachedContents = PrefsUtil
                        .getString(getApplicationContext(), articleIdKey, "");
                parseArticle(cachedContents);
            }
        }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                return RequestHeaders.buildHeaders(getApplicationContext());
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("member_id", "" + memberId);
                params.put("article_id", "" + articleId);
                return params;
            }
        };
        requestQueue.add(request);
    }

    /**
     * Reads the article id and opening type from the intent, then wires the views before the
     * inherited loadHtmlFrame runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article_info);

        Intent intent = getIntent();
        articleId = intent.getLongExtra("articleid", 0);
        // type can be null when the extras have no "type" entry, and scrollToComment handles that.
        type = intent.getExtras().getString("type");
        Log.d("", "ArticleInfoActivity article_id " + articleId);
        // initViews must come before loadHtmlFrame so the views and requestQueue exist before
        // anything that depends on them runs.
        initViews();

        loadHtmlFrame();

    }

    /**
     * Focus is first gained after the layout pass, so headerLayout now has its real height, and
     * later focus changes read it again.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            titleHeight = headerLayout.getHeight();
        }
    }

}
