/*
 * Shows a screen with an auto-turning ad banner above two grids of channels: the user's own
 * channels and the remaining ones. onCreateView builds the views and adapters and posts the ad
 * request, while onResume starts the banner turning and posts the channel request; pull-down
 * refresh repeats both. Each Volley reply is stored in preferences under its endpoint path, and on
 * a network error the last stored reply is parsed instead, so the screen can fill from cache. Ad
 * replies feed loadBanner, which keeps image URLs and links in index-aligned lists. Channel
 * replies feed parseChannels, which refills the lists the grid adapters were built on and decides
 * which sections are visible.
 */
package com.zallatec.xqb.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.andview.refreshview.XRefreshView;
import com.andview.refreshview.XScrollView;
import com.bigkoo.convenientbanner.ConvenientBanner;
import com.bigkoo.convenientbanner.holder.CBViewHolderCreator;
import com.bigkoo.convenientbanner.listener.OnItemClickListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.zallatec.xqb.MyView.MyGridView;
import com.zallatec.xqb.R;
import com.zallatec.xqb.adapter.ChannelAdapter;
import com.zallatec.xqb.base.HorizontalFragment;
import com.zallatec.xqb.view.BannerImageHolder;
import com.zallatec.xqb.model.ChannelModel;
import com.zallatec.xqb.util.LogUtil2;
import com.zallatec.xqb.util.ToastUtil;
import com.zallatec.xqb.util.PrefsUtil;
import com.zallatec.xqb.util.VolleyErrorUtil;
import com.zallatec.xqb.config.NetConfig;
import com.zallatec.xqb.http.RequestHeaders;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements three listener interfaces, but only onPageSelected and the single-argument
 * onItemClick do anything, and each of them just shows a toast.
 */
public class TalikeFragment extends HorizontalFragment implements
        ViewPager.OnPageChangeListener, AdapterView.OnItemClickListener, OnItemClickListener {
    View rootView;
    AVLoadingIndicatorView loadingView;
    XScrollView scrollView;
    XRefreshView refreshView;
    MyGridView myLikeGrid;
    MyGridView channelGrid;

    ChannelAdapter myLikeAdapter;
    ChannelAdapter channelAdapter;
    private Activity activity;
    private ConvenientBanner banner;
    /**
     * Image URLs for the banner pages, set from the latest ad reply. bannerLinks holds the link
     * for the same index, or null where that entry failed to parse.
     */
    private List<String> bannerImages;
    private List<String> bannerLinks;
    private TextView spaceView;
    private RelativeLayout myLikeLayout;
    private RelativeLayout systemLayout;
    private RequestQueue requestQueue;
    /**
     * Both lists are created once and handed to the grid adapters in initGrids. parseChannels
     * clears and refills them rather than assigning new lists, so each adapter keeps working with
     * the same list object.
     */
    List<ChannelModel> channels = new ArrayList<ChannelModel>();
    List<ChannelModel> myLikeChannels = new ArrayList<ChannelModel>();

    @Override
    public void onLazyInitView(Bundle bundle) {
        super.onLazyInitView(bundle);
        LogUtil2.log(getClass().getName() + " fragment event talike onLazyInitView");
    }

    @Override
    public void onAttach(Context c) {
        super.onAttach(c);
        // Kept for later use by initImageLoader, initGrids, the toasts and the banner Intent; it
        // is set before onCreateView runs.
        activity = (Activity) c;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Order matters: initImageLoader reads activity, and initViews creates the request queue
        // that loadAd adds to. initGrids must create the adapters before onResume triggers
        // loadChannels, because that reply calls notifyDataSetChanged on them.
        rootView = inflater.inflate(R.layout.fragment_talike, container, false);
        initImageLoader();
        initViews();
        initRefresh();
        loadAd();
        initGrids();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The ad and channel replies still pending would reach a detached fragment.
        requestQueue.cancelAll(this);
        LogUtil2.log("talikefragment", "app destory");

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        Toast.makeText(activity, "监听到翻到第" + position + "了",
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Given to the banner as its page-change listener; all three callbacks do nothing.
     */
    ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int arg0) {
        }
    };

    /**
     * Makes a tap on the refresh view's empty view run the given listener; nothing happens when no
     * empty view is present.
     */
    private void setEmptyClickListener(XRefreshView refreshView,
                                       View.OnClickListener emptyClickListener) {
        View emptyView = refreshView.getEmptyView();
        if (emptyView != null) {
            emptyView.setOnClickListener(emptyClickListener);
        }
    }

    /**
     * Configures pull-down refresh and installs the listener. Pull-up loading and automatic
     * load-more end up off. The empty view layout is set here, before initRefresh calls
     * setEmptyClickListener.
     */
    private void setupRefresh(final XRefreshView refreshView,
                              final XRefreshView.SimpleXRefreshListener waterfallviewListener) {

        refreshView.setPullLoadEnable(true);
        refreshView.setPinnedTime(1000);

        refreshView.setPullLoadEnable(false);
        refreshView.setMoveForHorizontal(true);
        refreshView.setAutoLoadMore(false);
        refreshView.setEmptyView(R.layout.layout_emptyview);
        refreshView.setXRefreshViewListener(waterfallviewListener);
    }

    /**
     * Expects a JSON object whose data array holds entries with thumb and link strings, and
     * rebuilds the banner pages from them. If the outer object fails to parse, the error is logged
     * and the banner stays as it was.
     */
    private void loadBanner(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            JSONArray adList = jsonObject.getJSONArray("data");

            String[] adImages = new String[adList.length()];
            String[] bannerUrls = new String[adList.length()];

            for (int i = 0; i < adList.length(); i++) {
                // Each entry is parsed on its own, so one bad entry leaves null at its index in
                // both arrays while the other entries still load.
                try {

                    JSONObject jsonObj = (JSONObject) adList.get(i);// 遍历数组节点

                    String orgadimg = jsonObj.getString("thumb");

                    // Keeps the thumb path from /upload/ onward and prefixes the app image base; a
                    // thumb of files/upload/2/a.jpg becomes MainActivity.appImgUrl plus
                    // /upload/2/a.jpg. For a thumb without /upload/, indexOf returns -1, substring
                    // throws, and the inner catch skips that entry.
                    String adimg = MainActivity.appImgUrl
                            + orgadimg.substring(orgadimg.indexOf("/upload/"));

                    Log.d("getad", "getad adimg " + adimg);

                    adImages[i] = adimg;

                    bannerUrls[i] = jsonObj.getString("link");
                    LogUtil2.log(logTag, "bannerUrl:" + bannerUrls[i]);

                } catch (Exception e) {

                }
            }

            // With an empty data array this index throws, the outer catch logs it, and setPages is
            // never reached.
            Log.d("TalikesFragmeng", " ad images0:" + adImages[0]);

            // Arrays.asList wraps each array as a fixed-size list, so the banner page at index i
            // and bannerLinks at index i come from the same ad entry.
            bannerImages = Arrays.asList(adImages);

            bannerLinks= Arrays.asList(bannerUrls);


            // Each page is drawn by a BannerImageHolder, the dots sit at the right, and taps go to
            // bannerListener. setCanLoop passes the banner's current looping flag back, so looping
            // is left unchanged.
            banner.setPages(new CBViewHolderCreator<BannerImageHolder>() {
                        @Override
                        public BannerImageHolder createHolder() {
                            return new BannerImageHolder();
                        }
                    }, bannerImages)

            .setPageIndicatorAlign(ConvenientBanner.PageIndicatorAlign.ALIGN_PARENT_RIGHT)
                    .setOnPageChangeListener(pageListener)
                    .setOnItemClickListener(bannerListener)
               .setPointViewVisible(true)
               .setPageIndicator(new int[]{R.drawable.yuandian, R.drawable.yuandian2})
            .setCanLoop(banner.isCanLoop());
        } catch (Exception e) {
            Log.d("MainActivity", NetConfig.ADS_LIST_PATH
                    + " getAD error " + e.getMessage());
        }
    }

    OnItemClickListener bannerListener = new OnItemClickListener() {
        @Override
        public void onItemClick(int position) {
            // position counts from 0 over the pages passed to setPages, which is the order of
            // bannerLinks. An entry whose link is missing or failed to parse has a null link and
            // opens nothing.
            if (bannerLinks.get(position) == null) {
                return;
            }
            // Opens BannerActivity with the link in the imageurl extra and isshowlanguage set to
            // false.
            Intent intent = new Intent(activity, BannerActivity.class);
            intent.putExtra("isshowlanguage", false);
            intent.putExtra("imageurl", bannerLinks.get(position).toString());
            startActivity(intent);
        }
    };

    String logTag = "TalikesFragment";

    /**
     * Reads data.mychannels into myLikeChannels and data.channels into channels, then removes from
     * channels each entry the user already has. After that it sets section visibility and
     * refreshes both grids. A missing or malformed array empties only its own list; a reply with
     * no data object throws before either list is touched and is only logged.
     */
    private void parseChannels(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            JSONObject objData = jsonObject.getJSONObject("data");
            try {
                JSONArray jsonArray = objData.getJSONArray("mychannels");
                myLikeChannels.clear();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    ChannelModel model = new ChannelModel(obj);
                    myLikeChannels.add(model);
                }
            } catch (Exception e) {
                myLikeChannels.clear();
            }
            try {
                JSONArray jsonArray = objData.getJSONArray("channels");
                channels.clear();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    ChannelModel model = new ChannelModel(obj);
                    channels.add(model);
                }
            } catch (Exception e) {
                channels.clear();
            }
            // Channels are matched by channelId using ==; for mychannels ids [3] and channels ids
            // [1, 3, 5], channels ends as [1, 5].
            if (myLikeChannels != null && myLikeChannels.size() > 0) {
                for (int i = 0; i < myLikeChannels.size(); i++) {
                    if (myLikeChannels.get(i) != null) {
                        for (int j = 0; j < channels.size(); j++) {
                            if (channels.get(j) != null) {
                                if (myLikeChannels.get(i).channelId == channels.get(j).channelId) {
                                    channels.remove(j);
                                }
                            }
                        }
                    }
                }
            }
            LogUtil2.log(logTag, "channellist size:" + channels.size());
            LogUtil2.log(logTag, "channelMyLikeList size:" + myLikeChannels.size());
            // There are four cases. When both lists are non-empty, both sections and the spacer
            // between them are shown. When only the user's list has entries, only that section is
            // shown. When only the remaining list has entries, only the system section is shown.
            // When neither has entries, all three views are hidden.
            if (myLikeChannels != null && myLikeChannels.size() > 0) {
                if (channels != null && channels.size() > 0) {
                    myLikeLayout.setVisibility(View.VISIBLE);
                    spaceView.setVisibility(View.VISIBLE);
                    systemLayout.setVisibility(View.VISIBLE);
                } else {
                    //有自定义频道 系统没有
                    myLikeLayout.setVisibility(View.VISIBLE);
                    spaceView.setVisibility(View.GONE);
                    systemLayout.setVisibility(View.GONE);
                }
            } else {
                if (channels != null && channels.size() > 0) {
                    //有系统 无自定义
                    myLikeLayout.setVisibility(View.GONE);
                    spaceView.setVisibility(View.GONE);
                    systemLayout.setVisibility(View.VISIBLE);
                } else {
                    //无系统 无自定义
                    myLikeLayout.setVisibility(View.GONE);
                    spaceView.setVisibility(View.GONE);
                    systemLayout.setVisibility(View.GONE);
                }
            }
            // Called even when a list was emptied, so the matching grid clears as well.
            myLikeAdapter.notifyDataSetChanged();
            channelAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            Log.d("MainActivity", "MainActivity getfirstall" + e.getMessage());

        }
    }

    private void initViews() {
        banner = (ConvenientBanner) rootView.findViewById(R.id.convenientBanner);
        // One queue serves this fragment; both loaders add to it, and onDestroy cancels everything
        // tagged with this fragment.
        requestQueue = Volley.newRequestQueue(getActivity());
        loadingView = (AVLoadingIndicatorView) rootView.findViewById(R.id.aviBle);
        spaceView = (TextView) rootView.findViewById(R.id.rl_space);
        myLikeLayout = (RelativeLayout) rootView.findViewById(R.id.rlMyLove);
        systemLayout = (RelativeLayout) rootView.findViewById(R.id.rlSystem);
        // The indicator stays until loadChannels gets a reply or an error; ad replies do not hide
        // it.
        loadingView.show();
        loadingView.setVisibility(View.VISIBLE);
    }

    private void initRefresh() {
        refreshView = (XRefreshView) rootView.findViewById(R.id.xrefreshview);
        scrollView = (XScrollView) rootView.findViewById(R.id.xSView);
        // Pull-down reloads the ads and calls onResume, which restarts banner turning and posts
        // the channel request. That request's callbacks then call stopRefresh to end the refresh
        // animation.
        setupRefresh(refreshView, new XRefreshView.SimpleXRefreshListener() {

            @Override
            public void onRefresh() {
                loadAd();
                onResume();

            }

            @Override
            public void onLoadMore(boolean silence) {
                // Load-more is answered at once: it is stopped now, then stopped again and marked
                // complete 1 ms later on a Handler bound to the current thread's looper.
                refreshView.stopLoadMore();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshView.stopLoadMore();
                        refreshView.setLoadComplete(true);
                    }
                }, 1);
            }

        });

        setEmptyClickListener(refreshView, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the empty view turns the empty view off.
                refreshView.enableEmptyView(false);
            }
        });
    }

    /**
     * Configures the process-wide ImageLoader singleton with a logo placeholder while loading,
     * memory and disk caching, and one cached size per image in memory. Disk files are MD5-named,
     * and LIFO order loads the most recently requested image first.
     */
    private void initImageLoader() {

        DisplayImageOptions displayOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.logo
        ).cacheInMemory(
                true
        ).cacheOnDisk(true).build();
        ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(
                activity.getApplicationContext())
                .defaultDisplayImageOptions(displayOptions)
                .threadPriority(3)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator())
                .tasksProcessingOrder(
                        QueueProcessingType.LIFO).build();
        ImageLoader.getInstance().init(configuration);

    }
    /**
     * Posts the ad request with fixed member_id and article_id values. A reply is stored under
     * ADS_LIST_PATH before parsing. On error, a toast shows the error text if there is any, and
     * the stored reply is parsed instead, so ads that loaded once can still show offline. If
     * nothing was stored, the empty default does not parse, and loadBanner logs the failure.
     */
    private void loadAd() {

        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                MainActivity.apiUrl + NetConfig.ADS_LIST_PATH, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                Log.d("getAD", " getAD ok ");

                Log.d("sss", "getAD adadadadadad " + response);
                PrefsUtil.putString(getActivity(),
                        NetConfig.ADS_LIST_PATH, response.toString());

                loadBanner(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String errStr = VolleyErrorUtil.getErrorMessage(error, getActivity());
                if (errStr != null && errStr.length() > 0) {
                    if (errStr.equals(getActivity()
                            .getResources().getString(R.string.server_error))) {
                        ToastUtil.show(getActivity()
                                .getResources().getString(
                                        R.string.server_error), getActivity());
                    } else {
                        ToastUtil.show(errStr, getActivity());
                    }
                }

                String response = PrefsUtil.getString(getActivity(),
                        NetConfig.ADS_LIST_PATH, "");

                loadBanner(response);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return RequestHeaders.buildHeaders(getActivity());
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> requestParams = new HashMap<String, String>();
                requestParams.put("member_id", "62");
                requestParams.put("article_id", "165");
                return requestParams;
            }
        };
        // The tag lets the cancelAll call in onDestroy drop this request.
        stringRequest.setTag(this);
        requestQueue.add(stringRequest);

    }

    /**
     * Posts the channel request for the stored user. Either outcome hides the loading indicator
     * and ends the pull-down refresh before parsing. Success stores the reply under
     * FIRST_PAGE_ALL_PATH; an error shows a toast when there is error text and parses the last
     * stored reply.
     */
    private void loadChannels() {
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                MainActivity.apiUrl + NetConfig.FIRST_PAGE_ALL_PATH, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                loadingView.hide();
                refreshView.stopRefresh();
                Log.d(logTag, "getfirstall ok ");
                PrefsUtil.putString(getActivity(),
                        NetConfig.FIRST_PAGE_ALL_PATH, response.toString());

                Log.d(logTag, "getfirstall:" + response);
                parseChannels(response);

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String errStr = VolleyErrorUtil.getErrorMessage(error, getActivity());
                if (errStr != null && errStr.length() > 0) {
                    if (errStr.equals(getActivity()
                            .getResources().getString(R.string.server_error))) {
                        ToastUtil.show(getActivity()
                                .getResources().getString(
                                        R.string.server_error), getActivity());
                    } else {
                        ToastUtil.show(errStr, getActivity());
                    }
                }

                loadingView.hide();
                refreshView.stopRefresh();
                String response = PrefsUtil.getString(getActivity(),
                        NetConfig.FIRST_PAGE_ALL_PATH, "");

                parseChannels(response);

            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return RequestHeaders.buildHeaders(getActivity());
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> requestParams = new HashMap<String, String>();
                // USER_ID is read as a long and sent as text; a stored 42 is sent as "42", and
                // with nothing stored the default 0 is sent as "0".
                requestParams.put("member_id",
                        PrefsUtil.getLong(activity, "USER_ID", 0L) + "");
                return requestParams;
            }
        };
        stringRequest.setTag(this);
        requestQueue.add(stringRequest);

    }

    /**
     * Each adapter gets one of the two shared lists, and focus is turned off on both grids.
     */
    private void initGrids() {
        myLikeAdapter = new ChannelAdapter(activity,
                myLikeChannels);
        channelAdapter = new ChannelAdapter(activity,
                channels);
        myLikeGrid = (MyGridView) rootView.findViewById(R.id.gvMyLike);
        myLikeGrid.setFocusable(false);
        myLikeGrid.setAdapter(myLikeAdapter);

        channelGrid = (MyGridView) rootView.findViewById(R.id.gvCustomerChannels);
        channelGrid.setFocusable(false);
        channelGrid.setAdapter(channelAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // 开始自动翻页
        banner.startTurning(2000L);

        // Channels reload on every resume, including each pull-down refresh, since onRefresh calls
        // onResume.
        loadChannels();

    }

    @Override
    public void onPause() {
        super.onPause();
        banner.stopTurning();
    }

    /**
     * Banner taps go to bannerListener; this method only shows a toast with the clicked position.
     */
    @Override
    public void onItemClick(int position) {
        Toast.makeText(activity, "点击了第"+position+"个", Toast.LENGTH_SHORT).show();
    }
}
