/*
 * Opens the ShareSDK one-key share dialog for an article. The same detail URL serves as both the
 * title link and the shared link, and the title serves as both title and text.
 */
package com.zallatec.xqb.util;

import android.content.Context;

import com.zallatec.xqb.activity.MainActivity;

import cn.sharesdk.onekeyshare.OnekeyShare;

/**
 * 文章分享（ShareSDK 一键分享）。分享链接是文章详情地址：
 * MainActivity.wwwUrl + "/api/article/getarticleinfo?article_id=" + articleId.
 */
public class ShareUtil {

    public static void share(Context context, String articleId, String title, String imageUrl) {
        // articleId is concatenated as given, so a null id puts the text null into the URL.
        String url = MainActivity.wwwUrl + "/api/article/getarticleinfo?article_id=" + articleId;
        OnekeyShare share = new OnekeyShare();
        share.setTitle(title);
        share.setTitleUrl(url);
        share.setText(title);
        // A null or empty imageUrl shares without an image.
        if (imageUrl != null && imageUrl.length() > 0) {
            // 相对地址拼上图片服务器地址
            share.setImageUrl(BitmapUtils.isHttpUrl(imageUrl) ? imageUrl : MainActivity.appImgUrl + imageUrl);
        }
        share.setUrl(url);
        share.show(context);
    }
}
