/*
 * Shows the articles tagged with the label passed in the "label" extra, as a pull-to-refresh list
 * that loads more pages on demand. onResume and pull-to-refresh request page 1; load-more
 * increments pageIndex and requests the next page. A good reply's data.data array is turned into
 * ArticleInfo objects with Gson: page 1 replaces the list and ends the refresh, later pages append
 * and end the load. The pageIndex field, not the page argument, decides which of the two endings
 * runs, so it must still hold the requested page when the reply arrives.
 */
package com.zallatec.xqb.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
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
import com.zallatec.xqb.MyView.TitleLayout;
import com.zallatec.xqb.R;
import com.zallatec.xqb.adapter.ArticleAdapter2;
import com.zallatec.xqb.config.IntentKeys;
import com.zallatec.xqb.config.NetConfig;
import com.zallatec.xqb.http.RequestHeaders;
import com.zallatec.xqb.model.ArticleInfo;
import com.zallatec.xqb.util.JsonUtil;
import com.zallatec.xqb.util.PrefsUtil;
import com.zallatec.xqb.util.ToastUtil;
import com.zallatec.xqb.util.VolleyErrorUtil;
import com.wang.avi.AVLoadingIndicatorView;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LabelArticlesActivity extends AppCompatActivity {
    RecyclerView recyclerView;
    TitleLayout titleLayout;
    AVLoadingIndicatorView loadingIndicator;
    TextView shadowText;
    XRefreshView refreshView;

    ArticleAdapter2 articleAdapter;
    Boolean refreshing = true;
    /**
     * Page counter shared by the refresh listener and the reply handler. Example: after page 1, a
     * load-more sets it to 2 and requests page_index "2"; if that reply has errcode other than "1"
     * or the request fails, it steps back to 1 so the next load-more asks for page 2 again.
     */
    int pageIndex = 1;

    /**
     * Static, so the queue created by the first instance is reused by every later instance of this
     * screen.
     */
    private static RequestQueue requestQueue;
    List<ArticleInfo> articles = new ArrayList<>();
    Intent intent;
    String label;

    private void initViews() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }

        shadowText = (TextView) findViewById(R.id.tvShadow);
        loadingIndicator = (AVLoadingIndicatorView) findViewById(R.id.aviBle);
        loadingIndicator.show();
        loadingIndicator.setVisibility(View.VISIBLE);


        titleLayout = (TitleLayout) findViewById(R.id.rlTop);
        // The title is the label followed by the related-articles text.
        titleLayout.setTitle(label + getApplicationContext().getResources().getString(R.string.related_articles));

        refreshView = (XRefreshView) findViewById(R.id.xrefreshview);
        // Enables load-more, which triggers onLoadMore in the listener below.
        refreshView.setPullLoadEnable(true);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        //设置固定大小
        recyclerView.setHasFixedSize(true);
        //创建单列网格布局
        GridLayoutManager layoutManager = new GridLayoutManager(this, 1);
        //给RecyclerView设置布局管理器
        recyclerView.setLayoutManager(layoutManager);
        //创建适配器，并且设置
        articleAdapter = new ArticleAdapter2(articles, this);
        recyclerView.setAdapter(articleAdapter);

        refreshView.setPinnedTime(1000);
        refreshView.setMoveForHorizontal(true);
        // The custom footer is attached to the list and given to the adapter as its load-more
        // view.
        CustomerFooter footer = new CustomerFooter(LabelArticlesActivity.this);
        footer.setRecyclerView(recyclerView);
        articleAdapter.setCustomLoadMoreView(footer);

        refreshView.setXRefreshViewListener(new XRefreshView.SimpleXRefreshListener() {
            @Override
            public void onRefresh() {
                refreshing = true;
                pageIndex = 1;
                loadArticles(pageIndex);
            }

            @Override
            public void onLoadMore(boolean isSilence) {
                pageIndex++;
                loadArticles(pageIndex);
            }
        });
    }

    private void loadArticles(final int page) {
        StringRequest request = new StringRequest(Request.Method.POST, (MainActivity.apiUrl + NetConfig.LABEL_ARTICLES_PATH), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Any reply hides the loading indicator and the shadow text, whether or not it
                // parses.
                loadingIndicator.hide();
                shadowText.setVisibility(View.INVISIBLE);
                Log.d("getLabelArticles", " getLabelArticles ok ");

                try {
                    Log.d("", "labelarticles:  " + response);
                    JSONObject res = new JSONObject(response);
                    JSONObject result = res.getJSONObject("result");
                    // errcode is read as a string. Any value other than "1" leaves the list as it
                    // is and ends the refresh or load-more as a failed request does.
                    if (result.getString("errcode").equals("1")) {
                        JSONObject object = res.getJSONObject("data");

                        try {
                            String rows = object.getJSONArray("data").toString();

                            JSONArray array = object.getJSONArray("data");
                            // An empty page marks loading as complete, so no further load-more is
                            // offered; parsing still continues and adds nothing.
                            if(array.length() == 0){
                                refreshView.setLoadComplete(true);
                            }

                            Type listType = new TypeToken<List<ArticleInfo>>() {
                            }.getType();
                            List<ArticleInfo> articlesList = JsonUtil.fromJson(rows, listType);

                            // Page 1 swaps in the new list and hands it to the adapter; later
                            // pages append to the current list and only notify the adapter.
                            if (pageIndex == 1) articles = articlesList; else articles.addAll(articlesList);

                            Log.d("", "listArticles.size() :" + articles.size());

                            if (pageIndex == 1) {
                                articleAdapter.setArticles(articles);
                                refreshView.stopRefresh();
                            } else {
                                for (int i = 0; i < articles.size(); i++) {
                                    articleAdapter.notifyDataSetChanged();
                                }
                                refreshView.stopLoadMore(true);
                            }
                        } catch (Exception err) {
                            // A reply that fails to parse ends the refresh or load but leaves
                            // pageIndex where it is.
                            if(pageIndex == 1) {

                                refreshView.stopRefresh();
                            }else{
                                refreshView.stopLoadMore(true);
                            }
                        }
                    } else if (pageIndex == 1) {
                        refreshView.stopRefresh();
                    } else {
                        pageIndex--;
                        refreshView.stopLoadMore(true);
                    }
                } catch (Exception err) {
                    Log.d("", "getLabelArticles err " + err.getMessage());
                    // An unreadable reply, such as one without "result", ends the pending refresh
                    // or load chosen by pageIndex.
                    if(pageIndex == 1) {

                        refreshView.stopRefresh();
                    }else{
                        refreshView.stopLoadMore(true);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                String errMsg = VolleyErrorUtil.getErrorMessage(volleyError, getApplicationContext());

                if (errMsg != null && errMsg.length() > 0) {
                    if (errMsg.equals(getApplicationContext().getResources().getString(R.string.server_error))) {
                        ToastUtil.show(getApplicationContext().getResources().getString(R.string.server_error), getApplicationContext());
                    } else {
                        ToastUtil.show(errMsg, getApplicationContext());
                    }
                }

                // Network errors also end the pending refresh or load, chosen by the current
                // pageIndex; a failed load steps the page back so the next one asks for it again.
                if(pageIndex == 1){refreshView.stopRefresh();}else{pageIndex--; refreshView.stopLoadMore(true);}

                loadingIndicator.hide();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("member_id", "" + PrefsUtil.getLong(LabelArticlesActivity.this, IntentKeys.USER_ID_KEY, 0L));
                // label comes from the launching intent; the server filters articles by it.
                params.put("label", label);
                params.put("page_index", page + "");
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                return RequestHeaders.buildHeaders(getApplicationContext());
            }
        };

        requestQueue.add(request);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_label_articles);

        intent = getIntent();
        label = intent.getStringExtra("label");

        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onResume resets to page 1 each time, so the first load after onCreate and every return
        // to the screen reload from the start.
        pageIndex = 1;
        loadArticles(1);
    }
}
