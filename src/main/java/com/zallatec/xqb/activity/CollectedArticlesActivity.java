/*
 * Shows one channel's paged article list: either the user's favorites (listType 1) or the articles
 * they commented on (listType 2), chosen from the launching intent. onCreate reads the extras and
 * calls initViews, which wires the recycler view, the adapter and the pull-to-refresh listener,
 * and onResume then asks for page 1. The refresh and load-more listeners set the shared pageIndex
 * field and call loadCollectedArticles or loadMyComments. Their Volley callbacks read that field
 * back to decide whether to replace or extend the shared articles list, and step it back when a
 * later page fails. Picking an item's menu entry calls cancelCollect, which posts the removal and
 * drops the row once the server answers "ok".
 */
package com.zallatec.xqb.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.andview.refreshview.XRefreshView;
import com.google.gson.reflect.TypeToken;
import com.zallatec.xqb.MyView.CustomerFooter;
import com.zallatec.xqb.MyView.ItemRemoveRecyclerView;
import com.zallatec.xqb.MyView.SelectionListener;
import com.zallatec.xqb.MyView.TitleLayout;
import com.zallatec.xqb.R;
import com.zallatec.xqb.adapter.ArticleAdapter;
import com.zallatec.xqb.config.IntentKeys;
import com.zallatec.xqb.config.NetConfig;
import com.zallatec.xqb.http.RequestHeaders;

import com.zallatec.xqb.model.ArticleInfo;
import com.zallatec.xqb.util.CustomItemAnimator;
import com.zallatec.xqb.util.JsonUtil;
import com.zallatec.xqb.util.PrefsUtil;
import com.zallatec.xqb.util.ToastUtil;
import com.zallatec.xqb.util.VolleyErrorUtil;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CollectedArticlesActivity extends android.support.v7.app.AppCompatActivity {
    XRefreshView refreshView;
    ItemRemoveRecyclerView recyclerView;
    TextView shadowView;
    TitleLayout titleLayout;
    Intent intent;
    int channelId;
    /**
     * 1 selects favorites and 2 selects comments; any other value sets no title and loads nothing.
     */
    private int listType;
    Boolean isRefresh = true;
    /**
     * Page most recently asked for. Response callbacks read this field, not their own parameter,
     * so callers must set it before starting a load.
     */
    int pageIndex = 1;
    /**
     * The list the adapter is given. A page-1 response replaces it with the freshly parsed list,
     * and later pages are added at its end.
     */
    List<ArticleInfo> articles = new ArrayList<>();
    ArticleAdapter adapter;
    private static RequestQueue requestQueue;
    /**
     * Shown while the first load runs; the first response or error hides it.
     */
    AVLoadingIndicatorView loadingIndicator;


    /**
     * Needs setContentView to have run so that the views can be found, and needs listType to be
     * set so that the title is chosen.
     */
    private void initViews() {

        // One queue serves every instance of this screen; the first one makes it.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }
        shadowView = (TextView) findViewById(R.id.tvShadow);
        loadingIndicator = (AVLoadingIndicatorView) findViewById(R.id.aviBle);
        loadingIndicator.show();
        loadingIndicator.setVisibility(View.VISIBLE);

        titleLayout = (TitleLayout) findViewById(R.id.rlTop);

        if (listType == 1) {
            titleLayout.setTitle(getApplicationContext().getResources().getString(R.string.my_favorite));
        } else if (listType == 2) {
            titleLayout.setTitle("我的评论");
        }


        refreshView = (XRefreshView) findViewById(R.id.xrefreshview);
        // Turns on pull-up load-more, which reaches onLoadMore below.
        refreshView.setPullLoadEnable(true);
        recyclerView = (ItemRemoveRecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new CustomItemAnimator());

        // The adapter starts on the same list object as the field; page-1 loads later hand it a
        // new list through setArticles.
        adapter = new ArticleAdapter(articles, CollectedArticlesActivity.this);
        recyclerView.setAdapter(adapter);
        recyclerView.setOnItemClickListener(new SelectionListener() {

            @Override
            public void onSelected(int position) {
                // The row position is passed on as it stands when the menu entry is picked.
                cancelCollect(position);
            }

            @Override
            public void onItemClick(View view, int position) {
                // state 3: an item's menu is open, so a click only closes it
                if (ItemRemoveRecyclerView.state == 3)
                    ItemRemoveRecyclerView.closeMenu();
                else {
                    // Opens the detail screen with type "1" and the id of the article in the
                    // clicked row.
                    Intent intent = new Intent(getApplicationContext(), ArticleInfoActivity.class);
                    intent.putExtra("type", "1");
                    intent.putExtra("articleid", articles.get(position).getId());
                    startActivity(intent);
                }
            }


        });

        refreshView.setPinnedTime(1000);
        refreshView.setMoveForHorizontal(true);


        // Custom load-more footer; it is tied to the recycler view and set as the adapter's
        // load-more view.
        CustomerFooter footer = new CustomerFooter(CollectedArticlesActivity.this);
        footer.setRecyclerView(recyclerView);

        adapter.setCustomLoadMoreView(footer);

        refreshView.setXRefreshViewListener(new XRefreshView.SimpleXRefreshListener() {
            @Override
            public void onRefresh() {

                // Closes any open item menu before the rows are reloaded underneath it.
                ItemRemoveRecyclerView.closeMenu();

                isRefresh = true;
                // Set before the call because the callbacks compare the field with 1 to decide
                // between replacing the list and appending to it.
                pageIndex = 1;
                if (listType == 1) {
                    loadCollectedArticles(pageIndex);
                } else if (listType == 2) {
                    loadMyComments(pageIndex);
                }


            }

            @Override
            public void onLoadMore(boolean isSlience) {

                ItemRemoveRecyclerView.closeMenu();

                // For example, from 2 to 3. If page 3 fails, the error handling moves the field
                // back to 2, so the next load-more asks for 3 again.
                pageIndex++;
                if (listType == 1) {
                    loadCollectedArticles(pageIndex);
                } else if (listType == 2) {
                    loadMyComments(pageIndex);
                }
            }
        });

    }


    /**
     * 取消收藏
     */
    private void cancelCollect(final int position) {
        // Posts the member id and article id to the unset-collection path. Only a "result" of "ok"
        // inside "data" removes the row; any other result or a malformed body leaves the list
        // unchanged.
        StringRequest request = new
                StringRequest(Request.Method.POST, MainActivity.wwwUrl + NetConfig.UNSET_COLLECTION_PATH,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {


                        // Every outcome of the parse is logged with the raw response.
                        Log.d("", "unsetCollection " + response);
                        try {

                            JSONObject jsonObject = new JSONObject(response);
                            JSONObject json = jsonObject.getJSONObject("data");
                            String result = json.getString("result");
                            if (result.equals("ok")) {
                                ToastUtil.show(getApplicationContext().getResources()
                                        .getString(R.string.cancel_collect_success), getApplicationContext());


                                // Removing the item and then notifying the same index lets the
                                // recycler animate just that row away.
                                articles.remove(position);
                                adapter.notifyItemRemoved(position);

                            }


                        } catch (Exception e) {
                            // A body that does not parse is only logged; the user sees no message.
                            Log.d("", "unsetCollection StrToJSONObjectErr " + e.getMessage());
                        }

                    }


                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // A null or empty message shows nothing. The generic server-error text is swapped
                // for the cancel-specific message, and any other text is shown as it is.
                String result = VolleyErrorUtil.getErrorMessage
                        (error, getApplicationContext());
                if (result != null && result.length() > 0) {
                    if (result.equals(getApplicationContext().getResources()
                            .getString(R.string.server_error))) {
                        ToastUtil.show(getApplicationContext().getResources()
                                .getString(R.string.cancel_collect_error), getApplicationContext());
                    } else {
                        ToastUtil.show(result, getApplicationContext());
                    }
                }

            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                // Every request on this screen uses the same shared header builder.
                return RequestHeaders.buildHeaders(getApplicationContext());
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                //提交userid 和 articleId
                long userId = PrefsUtil.getLong(getApplicationContext(),
                        IntentKeys.USER_ID_KEY, 0L);
                // Reads the article at the captured position, so it depends on the list still
                // holding that row when the params are built.
                long articleId = articles.get(position).getId();
                params.put("member_id", "" + userId);
                params.put("article_id", "" + articleId);
                return params;
            }


        };
        requestQueue.add(request);


    }


    /**
     * load articles
     *
     * @param pageIndex page to request
     */
    private void loadCollectedArticles(final int pageIndex) {
        // The pageIndex parameter only fills "page_index"; the callbacks below look at the field
        // instead.
        StringRequest request = new
                StringRequest(Request.Method.POST, MainActivity.wwwUrl + NetConfig.CHANNEL_COLLECTED_ARTICLES_PATH,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {

                        loadingIndicator.hide();
                        Log.d("getCollectArticles", " GetChannelData ok ");
                        try {

                            Log.d("", "getCollectArticles request str  " + response);
                            JSONObject jsonObject = new JSONObject(response);
                            // Expected shape: a "result" object holding "errcode", and a "data"
                            // object holding an array that is also named "data".
                            JSONObject json = jsonObject.getJSONObject("result");
                            String errcode = json.getString("errcode");

                            // Only errcode "1" counts as success. Any other code leaves the list
                            // as it is and ends the refresh or load-more as a failed request does.
                            if (errcode.equals("1")) {


                                JSONObject articleJson = jsonObject.getJSONObject("data");
                                try {
                                    JSONArray jsonArticles = articleJson.getJSONArray("data");

                                    // An empty page marks loading as complete, so load-more stops
                                    // asking. On page 1 this also leaves an empty list.
                                    if (jsonArticles.length() == 0) {
                                        // no more
                                        refreshView.setLoadComplete(true);
                                    }
                                    // On page 1 the old rows are dropped before the new page takes
                                    // their place.
                                    if (CollectedArticlesActivity.this.pageIndex == 1 && articles != null && articles.size() > 0) {
                                        articles.clear();
                                    }
                                    List<ArticleInfo> pageArticles = JsonUtil.fromJson(jsonArticles.toString(),
                                            new TypeToken<List<ArticleInfo>>() {
                                            }.getType());
                                    Log.d("", "listArticles.size() :" + articles.size());

                                    if (CollectedArticlesActivity.this.pageIndex == 1) {
                                        // The assignment points both the field and the adapter at
                                        // the parsed page, so the two keep sharing one list for
                                        // later appends.
                                        adapter.setArticles(articles = pageArticles);
                                        refreshView.stopRefresh();
                                    } else {
                                        for (int i = 0; i < pageArticles.size(); i++) {
                                            // articles.size() is passed as the position, so each
                                            // item goes to the end of the list the field holds.
                                            adapter.insertArticle(pageArticles.get(i), articles.size());
                                            adapter.notifyDataSetChanged();
                                        }

                                        // Ends the load-more animation once the page has been
                                        // appended.
                                        refreshView.stopLoadMore(true);

                                    }


                                } catch (Exception e1) {
                                    // A parse failure inside "data" on page 1 shows an empty list.
                                    // On a later page it only ends load-more, and pageIndex keeps
                                    // its new value.
                                    Log.d("", "getCollectArticles err " + e1.getMessage());
                                    if (CollectedArticlesActivity.this.pageIndex == 1) {
                                        articles.clear();
                                        adapter.setArticles(articles);
                                        refreshView.stopRefresh();

                                    } else {
                                        refreshView.stopLoadMore(true);
                                    }


                                }

                            } else if (CollectedArticlesActivity.this.pageIndex == 1) {
                                // A non-"1" errcode on page 1 only ends the refresh and keeps the
                                // current rows.
                                refreshView.stopRefresh();
                            } else {
                                // On a later page the index steps back, so the next load-more asks
                                // for the same page again.
                                CollectedArticlesActivity.this.pageIndex--;
                                refreshView.stopLoadMore(true);
                            }


                        } catch (Exception e) {
                            // Bad JSON or missing keys at the top level end the running refresh or
                            // load-more, but pageIndex is left unchanged.
                            Log.d("", "getCollectArticles err " + e.getMessage());
                            if (CollectedArticlesActivity.this.pageIndex == 1) {
                                refreshView.stopRefresh();

                            } else {
                                refreshView.stopLoadMore(true);
                            }

                        }

                    }


                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                String result = VolleyErrorUtil.getErrorMessage
                        (error, getApplicationContext());
                if (result != null && result.length() > 0) {
                    if (result.equals(getApplicationContext().getResources()
                            .getString(R.string.server_error))) {
                        // Repeats the generic server-error text with the activity as context;
                        // other messages are shown as they arrive.
                        ToastUtil.show(getApplicationContext().getResources()
                                .getString(R.string.server_error), CollectedArticlesActivity.this);
                    } else {
                        ToastUtil.show(result, getApplicationContext());
                    }
                }
                // Network and server errors still update the refresh view for the current page, in
                // the same way as a response that fails to parse; a failed load-more also steps the
                // page back.
                if (CollectedArticlesActivity.this.pageIndex == 1) {
                    refreshView.stopRefresh();
                } else {
                    CollectedArticlesActivity.this.pageIndex--;
                    refreshView.stopLoadMore(true);
                }
                // Hidden here as well, since no response callback runs when the request fails.
                loadingIndicator.hide();

            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return RequestHeaders.buildHeaders(getApplicationContext());
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // The member id, the channel from the intent and the requested page make up the
                // whole body; a first load-more sends "page_index" 2.
                long userId = PrefsUtil.getLong(CollectedArticlesActivity.this,
                        IntentKeys.USER_ID_KEY, 0L);
                params.put("member_id", "" + userId);
                params.put("channel_id", "" + channelId);
                params.put("page_index", "" + pageIndex);
                return params;
            }
        };
        requestQueue.add(request);


    }



    /*
    评论
     */

    private void loadMyComments(final int pageIndex) {

        // Same flow as loadCollectedArticles against the commented-articles path. It has no inner
        // try, so a missing "data" array falls to the outer catch.
        StringRequest request = new
                StringRequest(Request.Method.POST, MainActivity.wwwUrl + NetConfig.CHANNEL_COMMENTED_ARTICLES_PATH,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {

                        loadingIndicator.hide();
                        // The log tags and messages are shared with the favorites loader.
                        Log.d("getCollectArticles", " GetChannelData ok ");
                        try {

                            Log.d("", "getCollectArticles request str  " + response);
                            JSONObject jsonObject = new JSONObject(response);
                            JSONObject json = jsonObject.getJSONObject("result");
                            String errcode = json.getString("errcode");

                            // As in the favorites loader, only "1" counts as success.
                            if (errcode.equals("1")) {


                                JSONObject articleJson = jsonObject.getJSONObject("data");
                                JSONArray jsonArticles = articleJson.getJSONArray("data");

                                if (jsonArticles.length() == 0) {
                                    // no more
                                    refreshView.setLoadComplete(true);
                                }
                                List<ArticleInfo> pageArticles = JsonUtil.fromJson(jsonArticles.toString(),
                                        new TypeToken<List<ArticleInfo>>() {
                                        }.getType());
                                Log.d("", "listArticles.size() :" + articles.size());

                                if (CollectedArticlesActivity.this.pageIndex == 1) {
                                    // Page 1 replaces both the field and the adapter's list with
                                    // the parsed page; other pages are appended below.
                                    adapter.setArticles(articles = pageArticles);
                                    refreshView.stopRefresh();
                                } else {
                                    for (int i = 0; i < pageArticles.size(); i++) {
                                        adapter.insertArticle(pageArticles.get(i), articles.size());
                                        adapter.notifyDataSetChanged();
                                    }

                                    refreshView.stopLoadMore(true);

                                }

                            } else if (CollectedArticlesActivity.this.pageIndex == 1) {
                                refreshView.stopRefresh();
                            } else {
                                CollectedArticlesActivity.this.pageIndex--;
                                refreshView.stopLoadMore(true);
                            }


                        } catch (Exception e) {
                            // Unlike the favorites loader, a parse failure ends both the refresh
                            // and the load-more whatever the page, and it leaves pageIndex
                            // unchanged.
                            Log.d("", "getCollectArticles err " + e.getMessage());
                            refreshView.stopRefresh();

                            refreshView.stopLoadMore(true);
                        }

                    }


                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                String result = VolleyErrorUtil.getErrorMessage
                        (error, getApplicationContext());
                if (result != null && result.length() > 0) {
                    // The same message mapping as the favorites loader uses.
                    if (result.equals(getApplicationContext().getResources()
                            .getString(R.string.server_error))) {
                        ToastUtil.show(getApplicationContext().getResources()
                                .getString(R.string.server_error), CollectedArticlesActivity.this);
                    } else {
                        ToastUtil.show(result, getApplicationContext());
                    }
                }
                if (CollectedArticlesActivity.this.pageIndex == 1) {
                    refreshView.stopRefresh();
                } else {
                    // The failed page is asked for again by the next load-more.
                    CollectedArticlesActivity.this.pageIndex--;
                    refreshView.stopLoadMore(true);
                }
                // Hides the indicator in case this error is the first answer since the screen
                // opened.
                loadingIndicator.hide();

            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return RequestHeaders.buildHeaders(getApplicationContext());
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                long userId = PrefsUtil.getLong(CollectedArticlesActivity.this,
                        IntentKeys.USER_ID_KEY, 0L);
                // Same body as the favorites request, so both lists are scoped by member, channel
                // and page.
                params.put("member_id", "" + userId);
                params.put("channel_id", "" + channelId);
                params.put("page_index", "" + pageIndex);
                return params;
            }
        };
        requestQueue.add(request);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews looks up its views.
        setContentView(R.layout.activity_collected_articles);
        intent = getIntent();
        // A missing channel defaults to 0 and closes the screen. finish() does not end this
        // method, so initViews below still runs.
        channelId = intent.getIntExtra("channel_id", 0);
        if (channelId == 0) {
            finish();
        }
        // The list type is read from the int extra keyed "articleId"; when it is absent it is 0,
        // which selects no list.
        listType = intent.getIntExtra("articleId", 0);
        // listType is already set here, which initViews needs to choose the title.
        initViews();
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Closes any item menu left open, for example before going to the detail screen.
        ItemRemoveRecyclerView.closeMenu();

        // Page 1 is requested again, and the field is reset with it so the response replaces the list.
        pageIndex = 1;
        // This is the first load after onCreate, and it also reloads page 1 each time the user
        // comes back, for example from the article detail screen.
        if (listType == 1) {
            // load collect articles
            loadCollectedArticles(1);
        } else if (listType == 2) {
            //comments
            loadMyComments(1);
        }

    }

}
