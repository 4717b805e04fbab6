// Stand-in for ShareSDK's OnekeyShare share sheet (cn.sharesdk.onekeyshare, not served by any registry): a plain share sheet.
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.content.Intent;

/**
 * The one-key share sheet. show(context) records this share in {@link #lastShared} and opens the
 * system share chooser (ACTION_SEND, text/plain) with the title, text and url.
 */
public class OnekeyShare {

    /** The last share shown (for tests), or null. */
    public static volatile OnekeyShare lastShared;

    private String title;
    private String titleUrl;
    private String text;
    private String imageUrl;
    private String url;

    public void setTitle(String title) {
        this.title = title;
    }

    /** The link behind the title. */
    public void setTitleUrl(String titleUrl) {
        this.titleUrl = titleUrl;
    }

    public void setText(String text) {
        this.text = text;
    }

    /** A picture to share, by its web address. */
    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    /** The page shared (used by the WeChat platforms in the real SDK). */
    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public String getTitleUrl() {
        return titleUrl;
    }

    public String getText() {
        return text;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getUrl() {
        return url;
    }

    /** Shows the share sheet. */
    public void show(Context context) {
        // Unlike the real OnekeyShare, which opens its own panel of share platforms, this stub
        // goes straight to the system chooser, and the image URL it stores is never passed on.
        lastShared = this;
        StringBuilder body = new StringBuilder();
        append(body, text);
        append(body, url != null ? url : titleUrl);
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        if (title != null) {
            send.putExtra(Intent.EXTRA_SUBJECT, title);
        }
        send.putExtra(Intent.EXTRA_TEXT, body.length() > 0 ? body.toString() : (title == null ? "" : title));
        Intent chooser = Intent.createChooser(send, title);
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    private static void append(StringBuilder sb, String s) {
        if (s != null && s.length() > 0) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(s);
        }
    }
}
