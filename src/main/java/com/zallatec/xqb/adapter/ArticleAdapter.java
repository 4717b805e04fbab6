/*
 * Feeds a list of ArticleInfo entries into a refreshable RecyclerView whose base adapter tells
 * article items apart from other views such as headers. Article items get a holder inflated from
 * the article layout with its views looked up, while other views get a holder whose view fields
 * stay null. bindArticle fills in the title, subtitle and portrait, puts the app image base URL in
 * front of relative image paths, and alternates row heights when the list is laid out as a
 * staggered grid. The adapter keeps the caller's list reference, so setArticles swaps the list
 * that is counted and bound.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.zallatec.xqb.util.DensityUtil;
import com.zallatec.xqb.R;
import com.zallatec.xqb.activity.MainActivity;
import com.zallatec.xqb.model.ArticleInfo;
import com.zallatec.xqb.util.BitmapUtils;

import java.util.List;

public class ArticleAdapter extends com.andview.refreshview.recyclerview.BaseRecyclerAdapter {

    private List<ArticleInfo> articles;
    Context context;
    DisplayImageOptions imageOptions;
    private static RequestQueue requestQueue;
    /**
     * Pixel heights for staggered-grid rows, converted once from 150 and 100 dp in the constructor
     * so binding does no conversion.
     */
    private int tallHeight;
    private int shortHeight;

    public ArticleAdapter(List<ArticleInfo> articles, Context context) {
        this.articles = articles;
        // Images are cached in memory and on disk and decoded as RGB_565, which uses two bytes per
        // pixel instead of four and has no alpha channel.
        imageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        tallHeight = DensityUtil.dpToPx(context, 150);
        shortHeight = DensityUtil.dpToPx(context, 100);
        this.context = context;
        // One queue serves every adapter of this kind; the first one makes it.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }
    }

    // holder for a view without article content
    @Override
    public RecyclerView.ViewHolder getViewHolder(View headerView) {
        // Builds the holder with item=false, so contentLayout, nameView, subNameView and
        // portraitView are left null for this view.
        return newHolder(headerView);
    }

    // holder for an article item
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType, boolean isItem) {
        // viewType and isItem are not used here: newItemHolder always inflates the article layout
        // and looks up its views.
        return newItemHolder(parent, viewType, isItem);
    }

    // all items share one view type
    @Override
    public int getAdapterItemViewType(int position) {
        return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, boolean isItem) {
        // The cast holds for every holder this adapter creates, since both factory methods return
        // ArticleViewHolder.
        bindArticle((ArticleViewHolder) holder, position, isItem);

    }

    public void insertArticle(ArticleInfo articleInfo, int index) {
        // Passes the adapter's current list to the base adapter's insert helper together with the
        // new entry and its index.
        insert(articles, articleInfo, index);
    }

    // number of articles
    @Override
    public int getAdapterItemCount() {
        // Reads the size of whatever list setArticles last stored, so the count follows a swapped
        // list.
        return articles.size();
    }

    public void bindArticle(ArticleViewHolder holder, int position, boolean isItem) {
        try {

            // An index outside the list throws here. The catch below logs it and leaves the holder
            // showing whatever it had before.
            final ArticleInfo articleInfo = articles.get(position);
            String title = articleInfo.getTitle();
            holder.nameView.setText(title);

            String subtitle = articleInfo.getSubtitle();
            holder.subNameView.setText(subtitle);

            String url = articleInfo.getPortraitUrl();
            // Only non-http paths get the prefix, e.g. a portrait value "img/a.png" becomes
            // appImgUrl + "img/a.png".
            if (!BitmapUtils.isHttpUrl(url)) {
                url = MainActivity.appImgUrl + url;
            }

            Log.d("getView", "channelPortraitUrl " + url);
            // The placeholder is set before loading so a recycled row does not show the previous
            // article's picture while the new one loads.
            holder.portraitView.setImageResource(R.drawable.default_nopic);
            ImageLoader.getInstance().displayImage(url, holder.portraitView, imageOptions, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String arg0, View arg1) {
                }

                @Override
                public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
                }

                @Override
                public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
                }

                @Override
                public void onLoadingCancelled(String arg0, View arg1) {
                }
            });

            // Visibility is based on the unprefixed value from the model, not on url, which has
            // already had the base prepended.
            if (!TextUtils.isEmpty(articleInfo.getPortraitUrl())) {
                holder.portraitView.setVisibility(View.VISIBLE);
            } else {
                holder.portraitView.setVisibility(View.GONE);
            }
            // This applies only in a staggered grid. Odd positions such as 1 and 3 get tallHeight,
            // and even ones such as 0 and 2 get shortHeight. Under other layout managers the
            // layout's own height is left untouched.
            if (holder.itemView.getLayoutParams() instanceof StaggeredGridLayoutManager.LayoutParams) {
                // alternate item heights for the staggered grid
                holder.contentLayout.getLayoutParams().height = position % 2 != 0 ? tallHeight : shortHeight;
            }
        } catch (Exception e) {
            // Any failure while binding is only logged, so the row may be left partly filled.
            Log.d("onBindViewHolder", "onBindViewHolder " + e.getMessage());
        }
    }

    /**
     * A marker type with no methods; each holder receives an empty anonymous instance of it.
     */
    private interface ViewHolderListener {

    }

    public class ArticleViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout contentLayout;
        public TextView nameView;
        public TextView subNameView;
        public ImageView portraitView;
        ViewHolderListener listener;

        public ArticleViewHolder(View itemView, boolean item, ViewHolderListener listener) {
            super(itemView);
            this.listener = listener;
            // Views are looked up only for article items; holders for other views keep these
            // fields null.
            if (item) {
                contentLayout = (LinearLayout) itemView.findViewById(R.id.layout_content);
                nameView = (TextView) itemView.findViewById(R.id.tvArticleName);
                subNameView = (TextView) itemView.findViewById(R.id.tvArticleSubName);
                portraitView = (ImageView) itemView.findViewById(R.id.ivArticlePortrait);
            }
        }
    }

    public void setArticles(List<ArticleInfo> articles) {
        this.articles = articles;
        notifyDataSetChanged();
        // After the full refresh, the base adapter is also told that an item was inserted at the
        // position equal to getItemCount().
        notifyItemInserted(getItemCount());
    }

    public ArticleViewHolder newItemHolder(ViewGroup parent, int viewType, boolean isItem) {
        // attachToRoot is false because RecyclerView attaches the item view itself; parent is
        // passed only so the layout params resolve.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_conlect_articles, parent, false);
        return new ArticleViewHolder(view, true, new ViewHolderListener() {
        });
    }

    public ArticleViewHolder newHolder(View itemView) {
        return new ArticleViewHolder(itemView, false, new ViewHolderListener() {
        });
    }

}
