/*
 * Binds a list of ArticleInfo records into a RecyclerView through the refresh library's
 * BaseRecyclerAdapter, which tells real item rows apart from a header view. Item holders are
 * inflated from one layout. A tap on an item's content area or portrait opens ArticleInfoActivity
 * for that article's id, while the header holder has no child views and a listener that only logs.
 * Binding stores the row position as a tag on the clickable views, and onClick reads that tag back
 * to find the article, so a row must be bound before a tap can resolve. Binding, counting and
 * click handling all share the article list, which setArticles can replace.
 */
package com.zallatec.xqb.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zallatec.xqb.util.DensityUtil;
import com.zallatec.xqb.R;
import com.zallatec.xqb.activity.ArticleInfoActivity;
import com.zallatec.xqb.activity.MainActivity;
import com.zallatec.xqb.model.ArticleInfo;
import com.zallatec.xqb.util.BitmapUtils;
import com.zallatec.xqb.util.LogUtil2;

import java.util.List;

public class ArticleAdapter2 extends com.andview.refreshview.recyclerview.BaseRecyclerAdapter{
    /**
     * Pixel heights for the content area in a staggered grid, converted once in the constructor
     * from 150dp and 100dp.
     */
    private int tallHeight;
    private int shortHeight;
    private List<ArticleInfo> articles;
    /**
     * Shared by every portrait load: cached in memory and on disk, and decoded as RGB_565, which
     * uses two bytes per pixel instead of four.
     */
    DisplayImageOptions imageOptions = new DisplayImageOptions.Builder() //
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .bitmapConfig(Bitmap.Config.RGB_565) //
            .build();
    Context context;
    /**
     * The context is kept because the dp conversion and the later startActivity both use it; the
     * list is stored by reference, so later changes to it show up on the next bind.
     */
    public ArticleAdapter2(List<ArticleInfo> articles,Context context) {
        this.articles = articles;
        tallHeight = DensityUtil.dpToPx(context,  150.0F);
        shortHeight = DensityUtil.dpToPx(context,  100.0F);
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder getViewHolder(View headerView) {
        return createPlainHolder(headerView);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType, boolean isItem) {
         return createArticleHolder(parent,viewType, isItem);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, boolean isItem) {
              bindArticleItem((ArticleViewHolder)holder, position,isItem);
    }

    //绑定
    public void bindArticleItem(final ArticleViewHolder holder, int position, boolean isItem) {
        // The whole bind is wrapped so that a bad record or a missing view only logs and leaves
        // the row partly filled, instead of breaking the list.
        try{
            ArticleInfo articleInfo = articles.get(position);
            String title = articleInfo.getTitle();
            //设置标题
            holder.titleText.setText(title);
            String subtitle = articleInfo.getSubtitle();
            holder.subtitleText.setText(subtitle);
            // Paths that BitmapUtils.isHttpUrl does not accept are treated as relative and
            // prefixed with MainActivity.appImgUrl.
            String channelPortraitUrl = articleInfo.getPortraitUrl();
            if(!BitmapUtils.isHttpUrl(channelPortraitUrl)){
                channelPortraitUrl = MainActivity.appImgUrl +   channelPortraitUrl;
            }
            Log.d("getView","channelPortraitUrl "+channelPortraitUrl);
            // Resetting to the placeholder first stops a recycled holder from showing the previous
            // row's portrait while the new one loads.
            holder.portraitView.setImageResource(R.drawable.default_nopic);
            holder.contentLayout.setClickable(true);
            // Both clickable views carry the position as a tag, and onClick reads it back to pick
            // the article.
            holder.contentLayout.setTag(position);

            holder.portraitView.setClickable(true);
            holder.portraitView.setTag(position);

            // Every callback is empty, so success and failure leave whatever ImageLoader itself
            // puts in the view.
            ImageLoader.getInstance().displayImage(channelPortraitUrl, holder.portraitView,imageOptions, new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                }
                @Override
                public void onLoadingComplete(String imageUri, View view,   Bitmap loadedImage) {
                }
                @Override
                public void onLoadingFailed(String imageUri, View view,   com.nostra13.universalimageloader.core.assist.FailReason failReason) {
                }
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                }
            });
            //无头像地址时 隐藏头像
            if(!TextUtils.isEmpty(articleInfo.getPortraitUrl())){
                holder.portraitView.setVisibility(View.VISIBLE);
            }else{
                holder.portraitView.setVisibility(View.GONE);
            }

            // Applies only under a StaggeredGridLayoutManager: odd positions get the tall height
            // and even ones the short, e.g. position 3 gives 3 % 2 = 1, so 150dp, and position 4
            // gives 100dp.
            if (holder.itemView.getLayoutParams() instanceof StaggeredGridLayoutManager.LayoutParams) {
                holder.contentLayout.getLayoutParams().height = position % 2 != 0 ? tallHeight : shortHeight;
            }
        }catch (Exception e){
            Log.d("onBindViewHolder","onBindViewHolder "+e.getMessage());
        }

    }

    //重置列表
    public void setArticles(List<ArticleInfo>  artices) {
        this.articles = artices;

        // Refreshes every row, then also signals an insert at getItemCount(), the index just past
        // the last item.
        notifyDataSetChanged();
        notifyItemInserted(getItemCount());
    }

    public  ArticleViewHolder createArticleHolder(  ViewGroup parent,   int viewType, boolean isItemHolder){
        // Inflated with attachToRoot false so that the RecyclerView can attach the view itself.
        View view=LayoutInflater.from(parent.getContext()).inflate(R.layout.item_conlect_articles,parent,false);
        // Passing true makes the holder look up its child views and register itself as their click
        // listener.
        return new ArticleViewHolder(view,true, new ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                Log.d("LabelAdapterViewHolder"," onCreateViewHolder " +  position);
                Intent intent = new Intent();
                intent.setClass(context, ArticleInfoActivity.class);
                // ArticleInfoActivity gets type "1" and the id of the article at the tapped
                // position, read from the current list at tap time.
                intent.putExtra("type","1");
                //id
                intent.putExtra("articleid",articles.get(position).getId() );
                intent.setFlags( Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                context.startActivity(intent);
            }
        });
    }
    public  ArticleViewHolder createPlainHolder(  View headerView){
        return new ArticleViewHolder(headerView,false, new ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                LogUtil2.debug("CollectedArticlesAdapterViewHolder"," getViewHolder " +  position);

            }
        });
    }
    @Override
    public int getAdapterItemViewType(int position) {
        return 0;
    }

    @Override
    public int getAdapterItemCount() {
        // Counts only the articles; a null list would throw here, so callers pass an empty list
        // instead.
        return articles.size();
    }

    /**
     * Holds the four child views of an item row; for a header holder they stay null and no click
     * listener is set on them.
     */
    public class ArticleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        public android.widget.LinearLayout contentLayout;
        public ImageView portraitView;
        public TextView titleText;
        public TextView subtitleText;
        ItemClickListener listener;
        public ArticleViewHolder(View view,boolean hasContent, ItemClickListener listener) {
            super(view);
            this.listener = listener;
            if(hasContent){
                contentLayout = view.findViewById( R.id.layout_content );
                titleText = view.findViewById( R.id.tvArticleName );
                subtitleText = view.findViewById( R.id.tvArticleSubName );
                portraitView = view.findViewById( R.id.ivArticlePortrait );
                contentLayout .setOnClickListener(this);
                portraitView.setOnClickListener(this);
            }
        }

         @Override
        public void onClick(View view) {
            Log.d("onBindViewHolder","onBindViewHolder onClick "+view.getId());

             if(view.getId() == R.id.ivArticlePortrait){
                 // A tap on the portrait and a tap on the content area both lead to the same item
                 // action with the bound position.
                 listener.onItemClick(  (Integer)view.getTag());
             }
             if(view.getId() == R.id.layout_content){
                 listener.onItemClick(   (Integer)view.getTag());
             }
        }
    }
    /**
     * 自定义  条目点击监听器
     */
    private interface ItemClickListener {
        public void onItemClick(int position);
    }
}
