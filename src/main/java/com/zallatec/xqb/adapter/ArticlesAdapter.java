/*
 * Binds a list of Article objects to rows of a RecyclerView, through a refresh-view base adapter,
 * and turns taps on a row's icons into screen launches, sharing or POST requests. bindItem fills
 * each row from articles.get(position) and stores that position as the tag of each clickable view.
 * ArticleViewHolder.onClick reads the tag back and passes it, with an action code, to the
 * ItemEventListener built in createItemHolder. That listener calls likeArticle, collectArticle,
 * cancelCollection or reportArticle, which queue Volley requests on one static queue. On success,
 * the like and collect handlers change the Article in place and notify row position+1, so the next
 * bind redraws it.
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
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.Button;
import android.widget.ImageView;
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
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.zallatec.xqb.util.DensityUtil;
import com.zallatec.xqb.R;
import com.zallatec.xqb.activity.ArticleInfoActivity;
import com.zallatec.xqb.activity.ChannelsInfoActivity;
import com.zallatec.xqb.activity.MainActivity;
import com.zallatec.xqb.config.IntentKeys;
import com.zallatec.xqb.config.NetConfig;
import com.zallatec.xqb.http.RequestHeaders;

import com.zallatec.xqb.model.Article;
import com.zallatec.xqb.util.BitmapUtils;
import com.zallatec.xqb.util.LogUtil2;
import com.zallatec.xqb.util.PrefsUtil;
import com.zallatec.xqb.util.ShareUtil;
import com.zallatec.xqb.util.ToastUtil;
import com.zallatec.xqb.util.VolleyErrorUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 文章列表适配器
 */
public class ArticlesAdapter extends com.andview.refreshview.recyclerview.BaseRecyclerAdapter {

	/**
	 * Holds the report button whose fade-in animateButton most recently started.
	 */
	public Button lastAnimatedButton;

	private static RequestQueue requestQueue;

	Context context;
    Article currentArticle;
    /**
     * Used for every image load in bindItem: decoded images are cached in memory and on disk, and
     * RGB_565 stores two bytes per pixel instead of four, with no alpha channel.
     */
    DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
    .cacheInMemory(true).cacheOnDisk(true)
    .bitmapConfig(Bitmap.Config.RGB_565)
    .build();

	/**
	 * Indexed by the positions that bindItem stores as view tags; every click handler and request
	 * body looks articles up here by that index.
	 */
	private List<Article> articles;

	/**
	 * Both heights are pixel values converted from dp once, using the density of the context
	 * passed to the constructor.
	 */
	private int tallHeight;
    private int shortHeight;

	/**
	 * The context kept here starts activities, shows toasts and resolves resources for every row;
	 * the collection handlers also cast it to ChannelsInfoActivity.
	 */
	public ArticlesAdapter(List<Article> articles,Context context) {
		super();
		this.articles = articles;

        this.tallHeight = DensityUtil.dpToPx(context,150);
        this.shortHeight = DensityUtil.dpToPx(context,100);
        this.context = context;
			// One queue serves every adapter instance; the first one makes it.
			if (requestQueue == null) {
				requestQueue = Volley.newRequestQueue(context);
			}
	}

	@Override
	public int getAdapterItemCount() {
		return articles.size();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewtype, boolean isItem) {
		return createItemHolder(parent, viewtype, isItem);
	}

	@Override
	public RecyclerView.ViewHolder getViewHolder(View notCarryView) {
		return createPlainHolder(notCarryView);
	}

	/**
	 * There is a single view type, so every item row is built by createItemHolder.
	 */
	@Override
	public int getAdapterItemViewType(int position) {
		return 0;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position,boolean isItem) {
		bindItem((ArticleViewHolder) holder, position,isItem);
	}

	/**
	 * Any exception while binding is caught and only logged, which leaves the row with whatever
	 * values were set before the failure.
	 */
	public void bindItem(ArticleViewHolder holder, int position,boolean isItem) {
		try{
			// currentArticle is a field shared by all binds, so after a pass it holds only the
			// last bound article; the click handlers do not use it and read articles instead.
			currentArticle = articles.get(position);
			holder.articleName.setText(currentArticle.getArticleName());
			// A null or empty sub name hides the view with GONE, so it takes no space in the row.
			if (currentArticle.getArticleSubName()!=null && currentArticle.getArticleSubName().length()>0){
				holder.articleSubName.setVisibility(View.VISIBLE);
				holder.articleSubName.setText(currentArticle.getArticleSubName());
			} else {
				holder.articleSubName.setVisibility(View.GONE);
			}

			if (currentArticle.getPortraitDesc()!=null && currentArticle.getPortraitDesc().length()>0){
				holder.portraitDescLayout.setVisibility(View.VISIBLE);
				holder.portraitDesc.setText(currentArticle.getPortraitDesc());
			} else {
				holder.portraitDescLayout.setVisibility(View.GONE);
			}
			// A value that BitmapUtils does not take for an HTTP URL is treated as relative and
			// prefixed: a stored path img/1.jpg becomes MainActivity.appImgUrl + img/1.jpg.
			String channelPortraitUrl = currentArticle.getPortraitUrl();
			if(!BitmapUtils.isHttpUrl(channelPortraitUrl)){
					channelPortraitUrl = MainActivity.appImgUrl+channelPortraitUrl;
			}
			Log.d("getView", "channelPortraitUrl " + channelPortraitUrl);  // 打印出图片链接
			// The placeholder is set before the asynchronous load, so a recycled view does not
			// keep showing the previous row's picture.
			holder.portraitImage
					.setImageResource(R.drawable.default_nopic);

			// These tags carry the list index to ArticleViewHolder.onClick, which unboxes them
			// back to int.
			holder.personView.setClickable(true);
			holder.personView.setTag(position);
			holder.portraitImage.setClickable(true);
			holder.portraitImage.setTag(position);


			// Null, empty or "0" all count as not collected; onItemAction uses the same test to
			// choose between collecting and cancelling.
			if(currentArticle.getCollected()==null || currentArticle.getCollected().length()<=0 || currentArticle.getCollected().equals("0")){
				holder.followIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.xiai));
			} else {
				holder.followIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.xiaiok));
			}

			// Any non-empty liked value, including the "0" that likeArticle writes on success,
			// shows the liked icon and the red count.
			if(currentArticle.getLiked()==null || currentArticle.getLiked().length()<=0){
				holder.likeIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.dianzan));
				holder.likeCount.setTextColor(context.getResources().getColor(R.color.subTextColor));
			} else {
				holder.likeIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.dianzanok));
				holder.likeCount.setTextColor(context.getResources().getColor(R.color.subTextColor_red));
			}

			holder.followIcon.setTag(position);
			// The report icon's tag is the report button, not a position, because onClick hands it
			// to animateButton to toggle that button.
			holder.reportIcon.setTag(holder.reportButton);
			holder.reportButton.setTag(position);
			holder.likeIcon.setTag(position);
			holder.commentIcon.setTag(position);
			holder.followIcon.setClickable(true);
			holder.shareIcon.setTag(position);


			// The listener callbacks do nothing; the loader itself puts the image into
			// portraitImage.
			ImageLoader.getInstance().displayImage(channelPortraitUrl, holder.portraitImage
					, imageOptions ,new ImageLoadingListener(){

						@Override
						public void onLoadingStarted(String imageUri, View view) {
							// Load start
						}

						@Override
						public void onLoadingFailed(String imageUri, View view,
													FailReason failReason) {
							// Load image failed
						}

						@Override
						public void onLoadingComplete(String imageUri,
													  View view, Bitmap loadedImage) {
							// Load image complete
						}

						@Override
						public void onLoadingCancelled(String imageUri, View view) {
							// Load canceled
						}

					});

			// Visibility depends on the raw URL: an empty one hides the image even though the
			// prefixed URL was still handed to the loader.
			if(!TextUtils.isEmpty(currentArticle.getPortraitUrl())){
				holder.portraitImage.setVisibility(View.VISIBLE);
			} else {
				holder.portraitImage.setVisibility(View.GONE);
			}
			// Both counts are written as plain numbers with no formatting.
			holder.commentCount.setText(String.valueOf(currentArticle.getCommentNum()));
			holder.likeCount.setText(String.valueOf(currentArticle.getLikeNum()));
			// This applies only under a staggered grid. Even positions get shortHeight (100dp) and
			// odd ones get tallHeight (150dp), so rows 0, 1, 2, 3 get 100, 150, 100, 150dp.
			if ( holder.itemView.getLayoutParams() instanceof StaggeredGridLayoutManager.LayoutParams){
					holder.contentView.getLayoutParams().height = position%2==0 ? shortHeight : tallHeight;
			}
		} catch (Exception err) {
			Log.d("onBindViewHolder","onBindViewHolder "+err.getMessage());
		}
	}

	public void setArticles(List<Article> articles) {
		// The caller's list object itself is kept. Later changes to it are seen by getAdapterItemCount() and by
		// every position lookup, including requests still in flight.
		this.articles = articles;
		// A full refresh is requested first; notifyItemInserted then reports an insertion at index
		// getItemCount().
		notifyDataSetChanged();
		notifyItemInserted(getItemCount());
	}


	/**
	 * 创建item类型的ViewHolder
	 * @param parent
	 * @param viewType
	 * @param isItem
	 * @return
	 */
	public ArticleViewHolder createItemHolder(ViewGroup parent, int viewType, boolean isItem) {
		// 注意，这里让v赋值的是一个有宽高的view
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recylerview, parent, false);
		// Item holders route their clicks through this listener, which maps action codes to
		// navigation, sharing and network calls.
		return new ArticleViewHolder(v, true, new ItemEventListener() {
			@Override
			public void onItemClick(int position) {
				LogUtil2.debug("ArticlesAdapterViewHolder"," onCreateViewHolder "+position);
				// Tapping the row or its portrait opens the article with type "1"; the comment
				// action below opens the same screen with type "2".
				Intent i = new Intent(context,ArticleInfoActivity.class);
				i.putExtra("type", "1");
				i.putExtra("articleid", articles.get(position).getArticleId());
				context.startActivity(i);
			}

			@Override
			public void onItemAction(int position, int actionCode) {

				if (actionCode== 1){
					likeArticle(position);
				}

				if (actionCode== 4){
					// The current flag decides the request: a not-collected article (null, empty
					// or "0") goes to collectArticle, anything else goes to cancelCollection.
					if(articles.get(position).getCollected()==null || articles.get(position).getCollected().length()<=0 || articles.get(position).getCollected().equals("0")){
						collectArticle(position);
					} else {
						cancelCollection(position);
					}
				}

				if (actionCode== 3){
					reportArticle(position);
				}

				if (actionCode== 5){
					// Shares the article id as a string, the article name and the unprefixed
					// portrait URL.
					ShareUtil.share(context,""+articles.get(position).getArticleId(), articles.get(position).getArticleName(),articles.get(position).getPortraitUrl());
				}
				if (actionCode== 6){
					Intent i = new Intent(context,ArticleInfoActivity.class);
					i.putExtra("articleid", articles.get(position).getArticleId());
					i.putExtra("type", "2");
					context.startActivity(i);
				}
			}

			@Override
			public void animateButton(final Button btnReport) {
					// Toggles the report button: a visible button is hidden at once, while a
					// hidden one fades from 10% to full opacity over 500 ms and becomes VISIBLE
					// only when the fade ends.
					if (btnReport.getVisibility() == View.VISIBLE) {
							btnReport.setVisibility(View.INVISIBLE);
					} else {
							AlphaAnimation alpha = new AlphaAnimation(0.1f, 1.0f);
							AnimationSet ansetRemoveLeave = new AnimationSet(true);
							ansetRemoveLeave.addAnimation(alpha);
							ansetRemoveLeave.setDuration(500);
							ansetRemoveLeave.setAnimationListener(new Animation.AnimationListener() {
									@Override
									public void onAnimationStart(Animation animation) {
									}

									@Override
									public void onAnimationEnd(Animation animation) {
											btnReport.setVisibility(View.VISIBLE);
									}

									@Override
									public void onAnimationRepeat(Animation animation) {
									}
							});
							btnReport.startAnimation(ansetRemoveLeave);
							lastAnimatedButton = btnReport;
					}
			}
		});
	}


	/**
	 * 创建Plain类型的ViewHolder
	 *
	 * @param view
	 * @return
	 */
	public ArticleViewHolder createPlainHolder(View view) {
		return new ArticleViewHolder(view, false, new ItemEventListener() {
			@Override
			public void onItemClick(int position) {
				LogUtil2.debug("ArticlesAdapterViewHolder"," getViewHolder "+position);
			}

			@Override
			public void onItemAction(int position, int actionCode) {
				if (actionCode==3){
					likeArticle(position);
				}
			}

			@Override
			public void animateButton(final Button btnReport) {
				btnReport.setVisibility(View.INVISIBLE);
			}
		});
	}


	/**
	 * 列表项的点击与操作回调。
	 * actionCode: 1 点赞, 3 投诉, 4 收藏/取消收藏, 5 分享, 6 评论
	 */
	private interface ItemEventListener {
		void onItemClick(int position);
		void onItemAction(int position, int actionCode);
		void animateButton(final Button reportButton);
	}
	/**
	 * 列表文章ViewHolder
	 */
	public class ArticleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		public View contentView;
		public ImageView portraitImage,likeIcon,reportIcon,commentIcon,followIcon;
		private ImageView shareIcon;
		public RelativeLayout portraitDescLayout;
		public TextView portraitDesc;
		public TextView articleName;
		public TextView articleSubName;
		public TextView commentCount;
		public TextView likeCount;
		public Button reportButton;
		private RelativeLayout personView;

		ItemEventListener listener;

		public ArticleViewHolder(View itemView,boolean isItemHolder,ItemEventListener listener) {
			super(itemView);
			this.listener=listener;
			// Only item holders look up views and register click listeners; a plain holder leaves
			// every view field null.
			if(isItemHolder){


				contentView = itemView.findViewById(R.id.recycler_item_view);
				portraitDescLayout = (RelativeLayout)
						itemView.findViewById(R.id.rlPortraitDes_item);
				portraitDesc = (TextView) itemView.findViewById(R.id.tvPortraitDes);
				articleName = (TextView) itemView.findViewById(R.id.tvArticleName);
				articleSubName = (TextView) itemView.findViewById(R.id.tvArticleSubName);
				likeCount = (TextView) itemView.findViewById(R.id.tvLikeNum);
				commentCount = (TextView) itemView.findViewById(R.id.tvCommentnum);
				portraitImage = (ImageView)itemView.findViewById(R.id.ivArticlePortrait);

				personView =  (RelativeLayout) itemView.findViewById(R.id.recycler_view_test_item_person_view);
				personView.setClickable(true);
				personView.setOnClickListener(this);
				portraitImage.setOnClickListener(this);
				followIcon = (ImageView)itemView.findViewById(R.id.ivFollowImg);
				followIcon.setClickable(true);
				followIcon.setOnClickListener(this);
				reportIcon = (ImageView)itemView.findViewById(R.id.ivReport);
				reportIcon.setClickable(true);
				reportIcon.setOnClickListener(this);
				shareIcon = (ImageView)itemView.findViewById(R.id.ivShare);
				shareIcon.setClickable(true);
				shareIcon.setOnClickListener(this);
				likeIcon = (ImageView)itemView.findViewById(R.id.ivLike);
				likeIcon.setClickable(true);
				likeIcon.setOnClickListener(this);
				commentIcon = (ImageView)itemView.findViewById(R.id.ivCommentico);
				commentIcon.setClickable(true);
				commentIcon.setOnClickListener(this);
				reportButton = (Button) itemView.findViewById(R.id.tvReport);
				reportButton.setClickable(true);
				reportButton.setOnClickListener(this);
			}

		}

		@Override
		public void onClick(final View v) {
			Log.d("onBindViewHolder","onBindViewHolder onClick "+v.getId());
			if (v.getId() == R.id.recycler_view_test_item_person_view){
				listener.onItemClick((int) v.getTag());
			}
			if(v.getId()== R.id.ivArticlePortrait) {
				listener.onItemClick((int) v.getTag());
			}
			if(v.getId()== R.id.ivFollowImg){
				listener.onItemAction((int) v.getTag(),4);
			}
			// Here the tag is the report button itself, set in bindItem, not a position.
			if(v.getId()== R.id.ivReport){
				listener.animateButton((Button) v.getTag());
			}

			if(v.getId()== R.id.ivShare){
				listener.onItemAction((int) v.getTag(),5);
			}
			if(v.getId()== R.id.ivLike){
				listener.onItemAction((int) v.getTag(),1);
			}
			if(v.getId()== R.id.ivCommentico){
				listener.onItemAction((int) v.getTag(),6);
			}
			// Tapping the report button fades it out over 500 ms and hides it when the fade ends,
			// while the complaint is sent at once without waiting for the fade.
			if (v.getId() == R.id.tvReport){
				AlphaAnimation alpha = new AlphaAnimation(1.0f, 0f);
				AnimationSet ansetRemoveLeave = new AnimationSet(true);
				ansetRemoveLeave.addAnimation(alpha);
				ansetRemoveLeave.setDuration(500);
				ansetRemoveLeave.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						v.setVisibility(View.INVISIBLE);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}
				});
				v.startAnimation(ansetRemoveLeave);

				listener.onItemAction((int) v.getTag(),3);
			}
		}
	}

	/**
	 * 投诉
	 */
	private void reportArticle(final int position){
		// Posts a complaint with an empty key and empty content; the server's data.result value
		// picks which toast is shown.
		StringRequest request = new StringRequest(Request.Method.POST,
				MainActivity.wwwUrl + NetConfig.ARTICLE_COMPLAINT_PATH, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				Log.d("", "articlecomplaint " + response);
				try {
					// A reply that is not JSON or lacks data.result lands in the catch and shows
					// the report error toast; a result other than "0", "1" or "2" shows nothing.
					JSONObject resp = new JSONObject(response).getJSONObject("data");
					if (resp.getString("result").equals("1")) {
						//result "1": 成功 "0":失败 "2":已经投诉
						ToastUtil.show(context.getResources().getString(R.string.report_success), context);
					} else if (resp.getString("result").equals("0")) {
						ToastUtil.show(context.getResources().getString(R.string.report_error), context);
					} else if (resp.getString("result").equals("2")) {
						ToastUtil.show(context.getResources().getString(R.string.report_already), context);
					}
				} catch (Exception err2) {
					ToastUtil.show(context.getResources().getString(R.string.report_error), context);
					LogUtil2.error("ArticlesAdapter", "articlecomplaint StrToJSONObjectErr " + err2.getMessage());
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// A null or empty description shows nothing; the generic server error text is
				// replaced by a report-specific message, and any other text is shown as it is.
				String errDescription = VolleyErrorUtil.getErrorMessage(error, context);
				if (errDescription != null && errDescription.length() > 0) {
					if (errDescription.equals(context.getResources().getString(R.string.server_error))) {
						ToastUtil.show(context.getResources().getString(R.string.report_fail), context);
					} else {
						ToastUtil.show(errDescription, context);
					}
				}
			}
		}
		) {

			@Override
			public Map<String, String> getHeaders() {
				return RequestHeaders.buildHeaders(context);
			}

			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<>();
				// getParams runs when Volley sends the request, so the article is looked up by
				// position at that moment, not at the moment of the tap.
				long articleid = articles.get(position).getArticleId();
				// A user id that is not stored in preferences is sent as 0.
				long userid = PrefsUtil.getLong(context, IntentKeys.USER_ID_KEY, 0);
				params.put("complaint_key", "");
				params.put("complaint_content", "");
				params.put("member_id", "" + userid);
				params.put("article_id", "" + articleid);

				return params;
			}
		};
		requestQueue.add(request);

	}


	/**
	 * 取消收藏
	 * @param position
	 */
	private void cancelCollection(final int position) {
		StringRequest request = new StringRequest(Request.Method.POST,
				MainActivity.wwwUrl + NetConfig.UNSET_COLLECTION_PATH, new Response.Listener<String>() {
			@Override
			public void onResponse(final String response) {
				Log.d("", "unsetCollection " + response);
				try {
					JSONObject resp = new JSONObject(response).getJSONObject("data");
					// On "ok" the flag is reset, the activity's follow count is lowered and the
					// row is redrawn; on "exists" only the flag is reset, so the icon changes at
					// the next bind.
					if (resp.getString("result").equals("ok")) {
						ToastUtil.show(context.getResources().getString(R.string.cancel_collect_success), context);
						((ChannelsInfoActivity)context).decrementFollowCount();

						// The cast above needs the context to be a ChannelsInfoActivity; with any
						// other context it throws, the catch logs the exception and the flag is
						// left unchanged.
						articles.get(position).setCollected("0");
											// Notifies position+1, which is one past the list
											// index used everywhere else in this class.
											notifyItemChanged(position+1);
					} else if (resp.getString("result").equals("exists")) {
						ToastUtil.show(context.getResources().getString(R.string.null_collect_success), context);
						articles.get(position).setCollected("0");
					}
				} catch (Exception err2) {
					Log.d("", "unsetCollection StrToJSONObjectErr " + err2.getMessage());
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				String errDescription = VolleyErrorUtil.getErrorMessage(error, context);
				if (errDescription != null && errDescription.length() > 0) {
					if (errDescription.equals(context.getResources().getString(R.string.server_error))) {
						// A generic server error gets the cancellation-specific toast; other
						// non-empty descriptions are shown as they are.
						ToastUtil.show(context.getResources().getString(R.string.cancel_collect_error), context);
					} else {
						ToastUtil.show(errDescription, context);
					}
				}
			}
		}
		) {
			@Override
			public Map<String, String> getHeaders() {
				return RequestHeaders.buildHeaders(context);
			}

			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<>();
				long articleId = articles.get(position).getArticleId();
				long userid = PrefsUtil.getLong(context, IntentKeys.USER_ID_KEY, 0);
				params.put("member_id", "" + userid);
				params.put("article_id", "" + articleId);
				return params;
			}

		};
		requestQueue.add(request);
	}

	/**
	 * 收藏
	 * @param position
	 */
	private void collectArticle(final int position) {
		StringRequest request = new StringRequest(Request.Method.POST,
				MainActivity.wwwUrl + NetConfig.SET_COLLECTION_PATH, new Response.Listener<String>() {
						@Override
						public void onResponse(final String response) {
								Log.d("", "setCollection " + response);
								try {
										JSONObject resp = new JSONObject(response).getJSONObject("data");
										// Mirrors cancelCollection: "ok" sets the flag to "1",
										// raises the follow count through the activity cast and
										// redraws row position+1, while "exists" only sets the
										// flag.
										if (resp.getString("result").equals("ok")) {
												ToastUtil.show(context.getResources().getString(R.string.collect_success), context);
												((ChannelsInfoActivity)context).incrementFollowCount();

												articles.get(position).setCollected("1");
												notifyItemChanged(position+1);
										} else if (resp.getString("result").equals("exists")) {
												ToastUtil.show(context.getResources().getString(R.string.collect_already), context);
												articles.get(position).setCollected("1");
										}
								} catch (Exception err2) {
										Log.d("", "setCollection StrToJSONObjectErr " + err2.getMessage());
								}
						}
				}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
								String errDescription = VolleyErrorUtil.getErrorMessage(error, context);
								if (errDescription != null && errDescription.length() > 0) {
										if (errDescription.equals(context.getResources().getString(R.string.server_error))) {
												ToastUtil.show(context.getResources().getString(R.string.collect_error), context);
										} else {
												ToastUtil.show(errDescription, context);
										}
								}
						}
				}
		) {
				@Override
				public Map<String, String> getHeaders() {
						return RequestHeaders.buildHeaders(context);
				}

				@Override
				protected Map<String, String> getParams() {
						Map<String, String> params = new HashMap<>();
						// The article id is read by position when the request is sent, as in the
						// other requests.
						long articleId = articles.get(position).getArticleId();
						long userid = PrefsUtil.getLong(context, IntentKeys.USER_ID_KEY, 0);
						params.put("member_id", "" + userid);
						params.put("article_id", "" + articleId);
						return params;
				}

		};
		requestQueue.add(request);
	}

	/**
	 * 赞/取消赞 文章
	 * @param position
	 */
	public void likeArticle(final int position){
		StringRequest request = new StringRequest(Request.Method.POST,
				MainActivity.wwwUrl + NetConfig.SET_LIKE_PATH, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				Log.d("", "setlike " + response);
				try {
					JSONObject resp = new JSONObject(response).getJSONObject("data");
					// The same endpoint toggles the like: "ok" marks the article liked and adds
					// one, so 5 becomes 6, while "exists" clears the flag and subtracts one, so 5
					// becomes 4.
					if (resp.getString("result").equals("ok")) {
						articles.get(position).setLiked("0");
						int dnum = articles.get(position).getLikeNum();
						articles.get(position).setLikeNum(dnum+1);
						// The new count and icon appear when row position+1 is rebound.
						notifyItemChanged(position+1);
					} else if (resp.getString("result").equals("exists")) {
						//取消
						articles.get(position).setLiked("");
						int dnum = articles.get(position).getLikeNum();
						articles.get(position).setLikeNum(dnum-1);
						notifyItemChanged(position+1);
					}
				} catch (Exception err2) {
					Log.d("", "setlike dianZanStrToJSONObjectErr " + err2.getMessage());
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				String errDescription = VolleyErrorUtil.getErrorMessage(error, context);
				if (errDescription != null && errDescription.length() > 0) {
					// Unlike the other requests, a generic server error produces no toast here;
					// only other non-empty descriptions are shown.
					if (!errDescription.equals(context.getResources().getString(R.string.server_error))) {
						ToastUtil.show(errDescription, context);
					}
				}
			}
		}
		) {
			@Override
			public Map<String, String> getHeaders() {
				return RequestHeaders.buildHeaders(context);
			}

			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<>();
				// The member and article ids go as form fields; the article is looked up by
				// position when the request is sent.
				long articleId = articles.get(position).getArticleId();
				long userid = PrefsUtil.getLong(context, IntentKeys.USER_ID_KEY, 0);
				params.put("member_id", "" + userid);
				params.put("article_id", "" + articleId);
				return params;
			}
		};
		requestQueue.add(request);
	}
}
