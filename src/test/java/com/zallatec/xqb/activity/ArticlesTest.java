/*
 * Drives the app's article screens end to end under Robolectric, starting from a launch with a
 * saved session in "china" mode. From the channel grids on the main screen it walks into a channel
 * page, its article cards, the article page with its comments, the favourites, comment and label
 * lists, and the ad banner's web page. Each test seeds server state, either through farSide
 * requests as member ME or by replacing a route's reply, then acts through Host clicks, taps and
 * waits. It checks both the views and the backend's records: liked, followed and collected sets,
 * recorded calls and last requests. ArticleRoutes.pageSize is shared static state that tests lower
 * to 2 to force paging, and standIns puts it back before every test.
 */
package com.zallatec.xqb.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.andview.refreshview.XRefreshView;
import com.andview.refreshview.recyclerview.BaseRecyclerAdapter;
import com.bigkoo.convenientbanner.ConvenientBanner;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zallatec.xqb.MyView.ItemRemoveRecyclerView;
import com.zallatec.xqb.R;
import com.zallatec.xqb.util.PrefsUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import cn.sharesdk.onekeyshare.OnekeyShare;
import standin.ArticleRoutes;
import standin.Backend;
import standin.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.Host.text;

/** Articles and channels on the "china" main screen: jobs G1-G9, from the launcher icon. */
@RunWith(RobolectricTestRunner.class)
public class ArticlesTest {

    /**
     * The member every request is made as: the session saved by toChannelsTab is for this member,
     * and the backend's likedBy, followedBy, collections and complaints are checked for this id.
     */
    private static final long ME = 9002;
    /**
     * JUnit 4 creates a new test-class instance for each test method, so each test gets its own
     * Backend.start() result and its own recorded calls.
     */
    private final Backend backend = Backend.start();

    @Before
    public void standIns() {
        // Runs before every test so that state left behind by the previous test does not carry
        // over into this one.
        Host.resetStandIns();
        // Several tests lower the page size to 2 to get several pages from the five articles of
        // channel 11; without this reset the next test would see that value.
        ArticleRoutes.pageSize = 20;
    }

    // ---- the user's way in ----

    private ArticleRoutes articles() {
        // Gives the backend's article data (articles, channels, comments, complaints) so
        // assertions can check what the server holds, not only what the views show.
        return ArticleRoutes.of(backend);
    }

    /** A request of this member's own app on another phone (or an earlier run). */
    private void farSide(String path, String... kv) throws Exception {
        // Sends a request straight to the backend as member ME, without the UI, so the server
        // already holds this state when the app is launched; kv lists parameter names and values
        // in alternating order.
        backend.call(path, ME, kv);
    }

    /** The app started in "china" mode (as BannerActivity saves it) by member 9002; the channel grids shown. */
    private static Host toChannelsTab() {
        // The session and the language preference are written before launch, so the launched app
        // starts signed in and on the channel screen.
        Host.savedSession("phone-b", "13900009002", "token");
        PrefsUtil.putString(RuntimeEnvironment.getApplication(), "islanguse", "china");
        Host host = Host.launch();
        host.waitForScreen(MainActivity.class, 30000);
        // The grid lookup can return null until the channel screen's views exist, which is why it
        // is null-checked before its children are counted; up to 30 seconds are allowed for the
        // first load.
        assertTrue(host.waitFor(() -> grid(host, R.id.gvCustomerChannels) != null
                && grid(host, R.id.gvCustomerChannels).getChildCount() > 0, 30000));
        return host;
    }

    /**
     * Looks the id up in whatever activity is current, so callers must already be on the screen
     * that owns the grid.
     */
    private static ViewGroup grid(Host host, int id) {
        return (ViewGroup) host.current().findViewById(id);
    }

    /**
     * Joins each grid item's channel name with a ';' after every name, so two items "A" and "B"
     * give "A;B;" and an empty grid gives "".
     */
    private static String channelNames(ViewGroup grid) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < grid.getChildCount(); i++) {
            sb.append(((TextView) grid.getChildAt(i).findViewById(R.id.tvChannelname)).getText()).append(';');
        }
        return sb.toString();
    }

    /**
     * Items are matched with endsWith because the shown name carries its parent as a prefix, so
     * "健康知识" matches the item "两性健康 / 健康知识".
     */
    private static ChannelsInfoActivity openChannel(Host host, String name) {
        ViewGroup grid = grid(host, R.id.gvCustomerChannels);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View item = grid.getChildAt(i);
            if (((TextView) item.findViewById(R.id.tvChannelname)).getText().toString().endsWith(name)) {
                // The tap goes to the item's root layout, which is the view that opens the channel
                // page.
                host.click(item.findViewById(R.id.llGridRoot));
                ChannelsInfoActivity channel = host.waitForScreen(ChannelsInfoActivity.class, 10000);
                // Returns only once at least one article row has arrived, so callers can read
                // cards right away.
                assertTrue(host.waitFor(() -> rows(channel) > 0, 10000));
                return channel;
            }
        }
        // With no match, the failure message lists the names that were shown, built by
        // channelNames.
        throw new AssertionError("no channel " + name + " in " + channelNames(grid));
    }

    private static RecyclerView list(Activity a) {
        // Every list screen used here keeps its list under this same id, so the helper serves
        // channel pages, favourites and label lists alike.
        return (RecyclerView) a.findViewById(R.id.recycler_view);
    }

    /** Article rows of the channel page (the header is not one). */
    private static int rows(ChannelsInfoActivity a) {
        // Counts only the adapter's data items, which leaves the header row out; card() adds one
        // to a row index for the same reason.
        return a.adapter.getAdapterItemCount();
    }

    /** The view with this id in the card of article row i of a channel page (its header is row -1). */
    private static <T extends View> T card(Host host, ChannelsInfoActivity a, int row, int id) {
        // Adapter position 0 is the header, so article row 0 is position 1, and row -1 reaches the
        // header itself.
        return item(host, list(a), row + 1, id);
    }

    /** The view with this id in item pos of a list, its items laid out as on a tall screen. */
    private static <T extends View> T item(Host host, RecyclerView rv, int pos, int id) {
        // Lets pending main-thread work run first, so the adapter holds its latest data before the
        // list is laid out.
        host.step();
        // The list is measured 480 pixels wide and up to 4000 tall, so rows that would be off a
        // phone screen still get laid out and own a view holder.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        rv.layout(rv.getLeft(), rv.getTop(), rv.getLeft() + 480, rv.getTop() + rv.getMeasuredHeight());
        // findViewHolderForAdapterPosition gives null for a position that is not laid out; the
        // assertion then fails, and titles() relies on exactly that failure.
        RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(pos);
        assertNotNull("item " + pos, h);
        return h.itemView.findViewById(id);
    }

    /** The display's part: the view animation running on v advanced frame by frame for about ms milliseconds. */
    private static void animate(Host host, View v, long ms) {
        // Measured on the wall clock, so about ms milliseconds pass no matter how many frames that
        // takes.
        long end = System.currentTimeMillis() + ms;
        // A do-while makes at least one pass even when ms is zero or tiny.
        do {
            // Each pass runs the host for 30 ms, then pushes the current animation time into the
            // view's running animation, as the display would on each frame.
            host.run(30);
            if (v.getAnimation() != null) {
                v.getAnimation().getTransformation(AnimationUtils.currentAnimationTimeMillis(),
                        new Transformation());
            }
        } while (System.currentTimeMillis() < end);
        // A final step lets work posted by the animation's end, such as visibility changes, run
        // before the caller checks the view.
        host.step();
    }

    /** A view of the channel page's header (scrolled back into sight). */
    private static <T extends View> T header(Host host, ChannelsInfoActivity a, int id) {
        // Reaching the header through card() with row -1 lays the list out again, so the header
        // has a view holder even after the list was scrolled.
        return card(host, a, -1, id);
    }

    private static int drawable(ImageView v) {
        // Returns the resource id the ImageView's drawable was created from, read through
        // Robolectric's shadow, so tests can compare an icon with an R.drawable id.
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    // ---- G1 ----

    /** G1: the ad banner and the two grids (mine apart from the others); a pull-down reloads both. */
    @Test
    public void channelsTabShowsBannerAndGridsAndRefreshes() throws Exception {
        // Following one channel before launch splits the grids: that channel shows alone in
        // gvMyLike and the other three show in the lower grid.
        farSide("/api/article/setmycollectchannels", "channel_id", "12");
        Host host = toChannelsTab();
        assertEquals("两性健康 / 睡眠与放松;", channelNames(grid(host, R.id.gvMyLike)));
        assertEquals("两性健康 / 健康知识;情感生活 / 恋爱心理;情感生活 / 婚姻相处;",
                channelNames(grid(host, R.id.gvCustomerChannels)));
        ConvenientBanner<?> banner = host.find(R.id.convenientBanner);
        // The banner's first child holds the page view at index 0 and the indicator row at index
        // 1, so two dots mean two ad pages.
        assertEquals(2, ((ViewGroup) ((ViewGroup) banner.getChildAt(0)).getChildAt(1)).getChildCount()); // a dot a page

        // A second follow made from outside the app, which the pull-down must pick up: the upper
        // grid grows to 2 and the lower one shrinks from 3 to 2.
        farSide("/api/article/setmycollectchannels", "channel_id", "21");
        // Cleared so that containsAll below sees only the requests made by this refresh.
        backend.calls.clear();
        ((XRefreshView) host.find(R.id.xrefreshview)).startRefresh();
        assertTrue(host.waitFor(() -> grid(host, R.id.gvMyLike).getChildCount() == 2, 10000));
        assertTrue(backend.calls.containsAll(Arrays.asList("/api/ads/adsList", "/api/member/firstpageall")));
        assertEquals("两性健康 / 健康知识;情感生活 / 婚姻相处;", channelNames(grid(host, R.id.gvCustomerChannels)));
        // The refresh must also end its own spinner once both replies are handled.
        assertFalse(((XRefreshView) host.find(R.id.xrefreshview)).isRefreshing());
    }

    /** G1: with the server unreachable the last replies are shown again, after the error toast. */
    @Test
    public void unreachableServerShowsTheCachedChannels() {
        // The first launch, made online, leaves the replies that the second launch falls back on.
        toChannelsTab();
        backend.offline = true;
        Host again = Host.launch();
        again.waitForScreen(MainActivity.class, 30000);
        // With no channel followed, all four channels come back in the lower grid, here shown from
        // the earlier replies.
        assertTrue(again.waitFor(() -> grid(again, R.id.gvCustomerChannels) != null
                && grid(again, R.id.gvCustomerChannels).getChildCount() == 4, 30000));
        assertTrue(ShadowToast.showedToast(text(R.string.network_error)));
    }

    /** G1: the ads reply that comes after the main screen has gone is dropped. */
    @Test
    public void adsReplyAfterTheChannelsTabHasGoneIsDropped() {
        // Holds the ads reply back until the main screen has been finished, so the reply reaches a
        // screen that is already gone.
        CountDownLatch sent = new CountDownLatch(1);
        backend.route("/api/ads/adsList", r -> {
            synchronized (backend) { // the server's lock, given up while waiting, so it answers the others
                while (sent.getCount() > 0) {
                    backend.wait(50);
                }
            }
            // An ads reply with success code 1 and no ads, sent only after the latch is released.
            return Backend.reply(1, new JsonArray());
        });
        Host host = toChannelsTab();
        // The main screen is finished and stepped before the latch is released, so the reply can
        // only come afterwards.
        host.current().finish();
        host.step();
        sent.countDown();
        // Waits until the backend has recorded the ads call, so the reply is on its way.
        assertTrue(host.waitFor(() -> backend.calls.contains("/api/ads/adsList"), 10000));
        // Gives the late reply time to be delivered; the test passes as long as handling it raises
        // nothing.
        host.run(500);
    }

    // ---- G2, G9 ----

    /** A tap on the ad page shown in the banner; returns the banner's current item. */
    private static int tapShownAd(Host host) {
        ConvenientBanner<?> banner = host.find(R.id.convenientBanner);
        // The banner's page view is the first child of its first child, the same layout that the
        // indicator count in the G1 test relies on.
        ViewPager pages = (ViewPager) ((ViewGroup) banner.getChildAt(0)).getChildAt(0);
        // Automatic turning is stopped first, or the page could change between finding it and
        // tapping it.
        banner.stopTurning();
        // a turn may still be scrolling: the page shown is the current one only once it settles
        host.waitFor(() -> pages.getScrollX() == pages.getCurrentItem() * pages.getWidth(), 5000);
        View shown = null;
        for (int i = 0; i < pages.getChildCount(); i++) {
            // The page shown is the child whose left edge matches the pager's scroll offset, for
            // example the child at 480 when the pager is scrolled to 480.
            if (pages.getChildAt(i).getLeft() == pages.getScrollX()) {
                shown = pages.getChildAt(i);
            }
        }
        // The current item is read before the tap, while this page is still the one selected.
        int item = banner.getCurrentItem();
        host.click(shown);
        return item;
    }

    /** The ad page shown in the banner, tapped; returns the web page it opens and the ad's link. */
    private BannerActivity openShownAd(Host host, String[] link) {
        // The ad's link is built from the banner's position: item 0 gives "/assets/ads/1.html",
        // item 1 gives "/assets/ads/2.html". The array carries it back to the caller, since the
        // method returns the activity.
        link[0] = backend.baseUrl() + "/assets/ads/" + (tapShownAd(host) + 1) + ".html";
        return host.waitForScreen(BannerActivity.class, 10000);
    }

    /** The WebView follows a link of its page, as a tap on it would: a new history entry. */
    private static void followLink(WebView web, String url) {
        // The page being left is pushed into history first, so the WebView can go back to it after
        // the link.
        shadowOf(web).pushEntryToHistory(shadowOf(web).getLastLoadedUrl());
        // The client is asked, as a tap would ask it, before the new url counts as loaded.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
        shadowOf(web).pushEntryToHistory(url);
    }

    /** G2, G9: a banner ad opens its page; after following a link, back returns to the ad, then leaves. */
    @Test
    public void bannerAdOpensItsPageAndBackStepsThroughIt() {
        Host host = toChannelsTab();
        String[] link = new String[1];
        BannerActivity page = openShownAd(host, link);
        // The ad link travels to the web screen in the "imageurl" extra, and the WebView loads
        // exactly that url.
        assertEquals(link[0], page.getIntent().getStringExtra("imageurl"));
        WebView web = (WebView) page.findViewById(R.id.activity_banner_webview);
        assertEquals(link[0], shadowOf(web).getLastLoadedUrl());
        // The main screen's language switch must not be found here, which shows the web screen is
        // in front.
        assertNull(host.find(R.id.txLanguse));

        String other = backend.baseUrl() + "/assets/ads/9.html";
        followLink(web, other);
        assertEquals(other, shadowOf(web).getLastLoadedUrl());
        // With a history entry behind it, btnBack goes back inside the page once and keeps the
        // screen open.
        host.click(R.id.btnBack);
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(page.isFinishing());
        // After that, txBack leaves, and the web screen is destroyed rather than only stopped.
        host.click(R.id.txBack);
        host.waitForScreen(MainActivity.class, 2000);
        assertTrue(page.isDestroyed());
    }

    /** G9: the back key goes back in the page first; close leaves whatever the history. */
    @Test
    public void webPageBackKeyGoesBackAndCloseLeaves() {
        Host host = toChannelsTab();
        BannerActivity page = openShownAd(host, new String[1]);
        WebView web = (WebView) page.findViewById(R.id.activity_banner_webview);
        followLink(web, backend.baseUrl() + "/assets/ads/9.html");
        // The device back key behaves like btnBack: it goes back in the page while there is
        // history.
        host.back();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(page.isFinishing());
        followLink(web, backend.baseUrl() + "/assets/ads/8.html");
        // txClose leaves even though the history holds an entry after the second link.
        host.click(R.id.txClose);
        host.waitForScreen(MainActivity.class, 2000);
    }

    /** G2: an ad without a link is shown, and a tap on it opens nothing. */
    @Test
    public void bannerAdWithoutALinkOpensNothing() {
        // Each ad carries only a thumb and no link field, so a tap has no page to open.
        backend.route("/api/ads/adsList", r -> Backend.reply(1, Arrays.asList(
                Collections.singletonMap("thumb", "/upload/ads/1.png"),
                Collections.singletonMap("thumb", "/upload/ads/2.png"))));
        Host host = toChannelsTab();
        tapShownAd(host);
        // Time for any screen that the tap might start, before checking that the main screen is
        // still in front.
        host.run(300);
        assertTrue(host.current() instanceof MainActivity);
    }

    // ---- G3 ----

    /** G3: a channel's header and its articles page by page, then follow and unfollow after confirming. */
    @Test
    public void channelShowsHeaderAndPagesAndIsFollowedAndUnfollowed() {
        // With two articles a page, the five articles of channel 11 come as pages of 2, 2 and 1.
        ArticleRoutes.pageSize = 2;
        Host host = toChannelsTab();
        ChannelsInfoActivity channel = openChannel(host, "健康知识");
        assertEquals("健康知识", host.shown(R.id.tvChannelName));
        assertEquals("两性健康", host.shown(R.id.tvChannelParentName));
        // The follower count is the number followed by the collect_channels text, with no "my"
        // suffix while ME does not follow.
        assertEquals("2" + text(R.string.collect_channels), host.shown(R.id.tvFollows));
        assertEquals(text(R.string.project_leader) + "林医生", host.shown(R.id.tvChangelHead));
        assertEquals(2, rows(channel));
        assertEquals("换季如何不感冒", ((TextView) card(host, channel, 0, R.id.tvArticleName)).getText().toString());

        XRefreshView refresh = host.find(R.id.xrefreshview);
        refresh.startLoadMore();
        // The second page adds two rows, then the third page adds the last one, for five rows in
        // all.
        assertTrue(host.waitFor(() -> rows(channel) == 4, 10000));
        refresh.startLoadMore();
        assertTrue(host.waitFor(() -> rows(channel) == 5, 10000));
        assertEquals("运动后多久适合休息", ((TextView) card(host, channel, 4, R.id.tvArticleName)).getText().toString());

        host.click(R.id.ivCollect);
        // Clicking the follow icon must reach the server: channel 11's follower set gains ME.
        assertTrue(host.waitFor(() -> articles().channels.get(11).followedBy.contains(ME), 10000));
        host.run(200);
        assertEquals(text(R.string.collect_success), ShadowToast.getTextOfLatestToast());
        // Following adds one to the count (2 to 3) and appends the collect_channels_my text.
        assertEquals("3" + text(R.string.collect_channels) + text(R.string.collect_channels_my),
                ((TextView) header(host, channel, R.id.tvFollows)).getText().toString());
        assertEquals(R.drawable.collected, drawable(host.find(R.id.ivCollect)));

        host.click(R.id.ivCollect);
        // Unfollowing asks first: the dialog is shown and the server still counts ME as a follower
        // until it is confirmed.
        assertEquals(text(R.string.following_unfollow_now), host.dialogMessage());
        assertTrue(articles().channels.get(11).followedBy.contains(ME));
        host.tap(text(R.string.ok));
        // After the dialog is confirmed, the count drops back to 2 and the icon returns to
        // collect.
        assertTrue(host.waitFor(() -> !articles().channels.get(11).followedBy.contains(ME), 10000));
        host.run(200);
        assertEquals("2" + text(R.string.collect_channels), ((TextView) header(host, channel, R.id.tvFollows)).getText().toString());
        assertEquals(R.drawable.collect, drawable(host.find(R.id.ivCollect)));

        // opened again, the page starts no more request threads
        host.back();
        host.waitForScreen(MainActivity.class, 10000);
        // Counted after returning to the main screen, so reopening the channel page can be checked
        // against it.
        long threads = Host.volleyThreads();
        openChannel(host, "健康知识");
        assertEquals(threads, Host.volleyThreads());
    }

    /** G3: a channel missing a field still binds its header; a refresh answered with an error or no articles ends. */
    @Test
    public void channelHeaderBindsWithoutAFieldAndFailedRefreshesEnd() throws Exception {
        String path = "/api/article/getchannelarticles";
        // Page 1 of channel 11 is fetched once as ME; its nested channel object then loses its
        // portrait field.
        JsonObject page = backend.call(path, ME, "channel_id", "11", "page_index", "1");
        JsonObject data = page.getAsJsonObject("data").getAsJsonObject("data");
        data.getAsJsonObject("channel").remove("portrait");
        // Every later request for channel articles gets this same edited reply, so the header
        // binds without the portrait.
        backend.route(path, r -> page);
        Host host = toChannelsTab();
        ChannelsInfoActivity channel = openChannel(host, "健康知识");
        assertEquals("健康知识", host.shown(R.id.tvChannelName));
        assertEquals("2" + text(R.string.collect_channels), host.shown(R.id.tvFollows));

        XRefreshView refresh = host.find(R.id.xrefreshview);
        // A reply with error code 0 and no data: the refresh must still end.
        backend.route(path, r -> Backend.reply(0, null));
        refresh.startRefresh();
        assertTrue(host.waitFor(() -> !refresh.isRefreshing(), 10000));
        // Gson returns the stored member, so data is part of page and this empty articles list
        // changes the reply that the next route returns.
        data.add("articles", new JsonArray());
        backend.route(path, r -> page);
        refresh.startRefresh();
        assertTrue(host.waitFor(() -> !refresh.isRefreshing(), 10000));
        // After both refreshes the header still works: its like icon opens the favourites screen.
        host.click(header(host, channel, R.id.ivLike));
        host.waitForScreen(CollectedArticlesActivity.class, 10000);
    }

    // ---- G4 ----

    /** G4: each action on an article card: like, collect, report, share, comments, open. */
    @Test
    public void articleCardActions() {
        Host host = toChannelsTab();
        ChannelsInfoActivity channel = openChannel(host, "健康知识");
        // Article 105 is the first card of channel 11, and its server record is read for the
        // checks below.
        ArticleRoutes.Article first = articles().articles.get(105L);

        host.click(card(host, channel, 0, R.id.ivLike));
        assertTrue(host.waitFor(() -> first.likedBy.contains(ME), 10000));
        host.run(200);
        // Liking shows a count of 1 and the dianzanok icon, so article 105 starts with no likes.
        assertEquals("1", ((TextView) card(host, channel, 0, R.id.tvLikeNum)).getText().toString());
        assertEquals(R.drawable.dianzanok, drawable(card(host, channel, 0, R.id.ivLike)));

        host.click(card(host, channel, 0, R.id.ivFollowImg));
        assertTrue(host.waitFor(() -> first.collections.containsKey(ME), 10000));
        host.run(200);
        assertEquals(text(R.string.collect_success), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.xiaiok, drawable(card(host, channel, 0, R.id.ivFollowImg)));
        // The header's channel collection count becomes 3 after this collect, so it was 2 before.
        assertEquals("3", ((TextView) header(host, channel, R.id.tvArticleOfChannelCollections)).getText().toString());

        // The report icon only reveals the tvReport button, which fades in and must be animated
        // before it shows.
        host.click(card(host, channel, 0, R.id.ivReport));
        View report = card(host, channel, 0, R.id.tvReport);
        animate(host, report, 800); // the button fades in
        assertTrue(report.isShown());
        host.click(report);
        // The complaint is recorded as "memberId/articleId", here "9002/105".
        assertTrue(host.waitFor(() -> articles().complaints.contains(ME + "/105"), 10000));
        host.run(200);
        assertEquals(text(R.string.report_success), ShadowToast.getTextOfLatestToast());

        host.click(card(host, channel, 0, R.id.ivShare));
        // The share sheet is filled from the card: its title, and a url that ends with the
        // article's id.
        assertEquals("换季如何不感冒", OnekeyShare.lastShared.getTitle());
        assertTrue(OnekeyShare.lastShared.getUrl().endsWith("article_id=105"));
        // Sharing starts a chooser intent, the first one recorded in external.
        assertEquals(Intent.ACTION_CHOOSER, host.external.get(0).getAction());

        host.click(card(host, channel, 0, R.id.ivCommentico));
        ArticleInfoActivity article = host.waitForScreen(ArticleInfoActivity.class, 10000);
        assertEquals(105L, article.articleId);
        // Opened from the comment icon, the article page receives type "2"; opened by a tap on the
        // card body it receives type "1".
        assertEquals("2", article.getIntent().getStringExtra("type"));
        host.back();
        host.waitForScreen(ChannelsInfoActivity.class, 10000);
        // Back on the channel page, the test waits for all five rows again before tapping the
        // second card.
        assertTrue(host.waitFor(() -> rows(channel) == 5, 10000));
        host.click(card(host, channel, 1, R.id.recycler_view_test_item_person_view));
        article = host.waitForScreen(ArticleInfoActivity.class, 10000);
        assertEquals(104L, article.articleId);
        assertEquals("1", article.getIntent().getStringExtra("type"));
    }

    // ---- G5, G6 ----

    /** The article page of the last card of channel 11 (article 101), opened from the start, its page loaded. */
    private ArticleInfoActivity openArticle101(Host host) {
        ChannelsInfoActivity channel = openChannel(host, "健康知识");
        // Card 4 is the fifth row, which is article 101 when a page holds all five articles.
        host.click(card(host, channel, 4, R.id.recycler_view_test_item_person_view));
        ArticleInfoActivity article = host.waitForScreen(ArticleInfoActivity.class, 10000);
        // A WebViewClient is set once the article page has loaded its content into the WebView.
        assertTrue(host.waitFor(() -> shadowOf(article.webView).getWebViewClient() != null, 10000));
        return article;
    }

    /** WebView is the host's: it tells the page has finished, as it would once the HTML is shown. */
    private static void pageFinished(Host host, ArticleInfoActivity a) {
        // The page is reported finished for the article page's client; the comment list is only
        // loaded after this call.
        shadowOf(a.webView).getWebViewClient().onPageFinished(a.webView, "about:blank");
        // A step runs whatever work the page-finished callback has posted.
        host.step();
    }

    /** G5: the article in the server's template, its header, like, collect, share, label and source link. */
    @Test
    public void articlePageRendersAndActs() {
        Host host = toChannelsTab();
        ArticleInfoActivity article = openArticle101(host);
        // The page's assets are fetched from the server: scripts, stylesheet and the appstyle.htm
        // template.
        assertTrue(backend.calls.containsAll(Arrays.asList("/assets/js/jquery.min.js",
                "/assets/css/bootstrap.min.css", "/assets/js/bootstrap.min.js", "/assets/appstyle.htm")));
        // The HTML handed to loadDataWithBaseURL is the template with the article filled in.
        String html = shadowOf(article.webView).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("<div class=\"article\"><p>运动之后，身体需要一段时间恢复。</p>"));
        // Content image paths are made absolute with MainActivity.wwwUrl as the prefix.
        assertTrue(html.contains("src=\"" + MainActivity.wwwUrl + "/upload/article/content/101-1.png\""));
        assertTrue(html.contains("function onPageReady(fn)"));
        // No "{$" placeholder of the template may remain after it is filled in.
        assertFalse(html.contains("{$"));
        assertEquals("运动后多久适合休息", host.shown(R.id.tvTitle));
        assertEquals(text(R.string.author) + "林医生", host.shown(R.id.tvAuthor));
        assertEquals("健康周刊", host.shown(R.id.tvFromname));
        assertEquals("2", host.shown(R.id.tvDianZanNum));

        host.click(R.id.ivDianzan);
        // Liking on the article page raises the count shown from 2 to 3 and is recorded on article
        // 101.
        assertTrue(host.waitFor(() -> host.shown(R.id.tvDianZanNum).equals("3"), 10000));
        assertTrue(articles().articles.get(101L).likedBy.contains(ME));
        assertEquals(R.drawable.dianzanok, drawable(host.find(R.id.ivDianzan)));

        host.click(R.id.article_info_xiai);
        assertTrue(host.waitFor(() -> articles().articles.get(101L).collections.containsKey(ME), 10000));
        host.run(200);
        assertEquals(text(R.string.collect_success), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.xiaiok, drawable(host.find(R.id.article_info_xiai)));

        host.click(R.id.ivShare);
        assertEquals("运动后多久适合休息", OnekeyShare.lastShared.getTitle());

        // Tapping a label opens that label's article list, with the label held in the activity's
        // label field.
        host.tap("运动");
        LabelArticlesActivity label = host.waitForScreen(LabelArticlesActivity.class, 10000);
        assertEquals("运动", label.label);
        host.back();
        host.waitForScreen(ArticleInfoActivity.class, 10000);
        // The source link opens in the same web screen as the ads, loading the article's source
        // url.
        host.click(R.id.tvFromurl);
        BannerActivity source = host.waitForScreen(BannerActivity.class, 10000);
        assertEquals("http://www.example.com/health/101",
                shadowOf((WebView) source.findViewById(R.id.activity_banner_webview)).getLastLoadedUrl());
        host.back();
        host.waitForScreen(ArticleInfoActivity.class, 10000);
        // The top back arrow returns to the channel page the article was opened from.
        host.click(R.id.ivTopback);
        host.waitForScreen(ChannelsInfoActivity.class, 10000);
    }

    /** G6: the comments listed, one posted on top, a comment liked and liked again. */
    @Test
    public void commentsAreListedPostedAndLiked() {
        Host host = toChannelsTab();
        ArticleInfoActivity article = openArticle101(host);
        pageFinished(host, article);
        // The comments load after the page has finished: two comments, and the count shows as
        // "(2)".
        assertTrue(host.waitFor(() -> article.commentAdapter != null && article.commentAdapter.getAdapterItemCount() == 2, 10000));
        assertEquals(text(R.string.comments_text) + "(2)", host.shown(R.id.tvCommentnum));
        assertEquals("拉伸真的很重要。", ((TextView) item(host, article.commentList, 0, R.id.tvContext)).getText().toString());

        // There is no send button while the input is empty; it appears only once there is text.
        assertNull(host.find(R.id.btnSend));
        type(article, "说得对");
        host.click(R.id.btnSend);
        assertTrue(host.waitFor(() -> article.commentAdapter.getAdapterItemCount() == 3, 10000));
        assertEquals(text(R.string.comments_text) + "(3)", host.shown(R.id.tvCommentnum));
        // A new comment goes to the top of the list, shown as the user's own comment, and the
        // input is cleared.
        assertEquals("说得对", ((TextView) item(host, article.commentList, 0, R.id.tvContext)).getText().toString());
        assertEquals(text(R.string.my_comments), ((TextView) item(host, article.commentList, 0, R.id.tvCommentuser)).getText().toString());
        assertEquals("", ((EditText) host.find(R.id.etMsg)).getText().toString());
        assertNull(host.find(R.id.btnSend));
        // On the server side, the newest comment is at index 0 of the comment list.
        assertEquals(ME, articles().comments.get(0).memberId);
        assertEquals("说得对", articles().comments.get(0).contents);

        // the oldest comment (liked once already) liked, then liked again
        host.click(item(host, article.commentList, 2, R.id.ivDianzan));
        assertTrue(host.waitFor(() -> text(R.string.praise_succuss).equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals("2", ((TextView) item(host, article.commentList, 2, R.id.tvLikenum)).getText().toString());
        // Counted before the second like, to check that a refused like starts no new request
        // thread.
        long threads = Host.volleyThreads();
        host.click(item(host, article.commentList, 2, R.id.ivDianzan));
        // Liking again is refused with praise_already and the count stays at 2.
        assertTrue(host.waitFor(() -> text(R.string.praise_already).equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals("2", ((TextView) item(host, article.commentList, 2, R.id.tvLikenum)).getText().toString());
        assertEquals(threads, Host.volleyThreads()); // the second like started no request threads
    }

    /** Typing: the text inserted at the cursor, as the keyboard does. */
    private static void type(ArticleInfoActivity a, String s) {
        // Text goes in through the field's own Editable, the same way keyboard input arrives, so
        // the field's limits and text listeners apply to it.
        EditText input = a.commentInput;
        input.requestFocus();
        // Inserts at the cursor, or at the end when there is no selection (-1).
        input.getText().insert(input.getSelectionEnd() < 0 ? input.length() : input.getSelectionEnd(), s);
    }

    // ---- G7 ----

    /** G7: a channel's favourites page by page, one removed with its swipe menu; then my comments. */
    @Test
    public void favouritesAndMyCommentsOfAChannel() throws Exception {
        // Articles 101, 102 and 103 are collected in that order; the favourites list shows the
        // newest first, so page 1 is 103 and 102 and page 2 is 101.
        for (String id : new String[]{"101", "102", "103"}) {
            farSide("/api/article/setcollection", "article_id", id);
        }
        String text = "我也这样做";
        // A comment on article 102 made from outside the app, so the "my comments" list has one
        // entry; flag is Backend.encode over the request's fields.
        farSide("/api/article/addarticlecomments", "article_id", "102", "member_id", "" + ME, "contents", text,
                "author", "网友", "flag", Backend.encode("member_id=" + ME + "&article_id=102&author=x&contents=" + text));
        ArticleRoutes.pageSize = 2;
        Host host = toChannelsTab();
        ChannelsInfoActivity channel = openChannel(host, "健康知识");
        host.click(header(host, channel, R.id.ivLike));
        CollectedArticlesActivity favourites = host.waitForScreen(CollectedArticlesActivity.class, 10000);
        // The list loads asynchronously, so its titles are polled until the first page of two
        // shows.
        assertTrue(host.waitFor(() -> titles(host, favourites).equals("久坐族的五分钟操;每天喝多少水合适;"), 10000));
        assertEquals(text(R.string.my_favorite), host.shown(R.id.title_layout_text));
        // Counted before load-more, and checked again once the second list screen has opened.
        long threads = Host.volleyThreads();
        ((XRefreshView) host.find(R.id.xrefreshview)).startLoadMore();
        assertTrue(host.waitFor(() -> titles(host, favourites).equals("久坐族的五分钟操;每天喝多少水合适;运动后多久适合休息;"), 10000));

        // Row 1 is article 102; its swipe menu removes it from the favourites.
        swipeOpenAndTapMenu(host, favourites, 1);
        assertTrue(host.waitFor(() -> !articles().articles.get(102L).collections.containsKey(ME), 10000));
        host.run(300);
        assertEquals(text(R.string.cancel_collect_success), ShadowToast.getTextOfLatestToast());
        // Removing a row leaves the other two in their order, without a reload from page 1.
        assertEquals("久坐族的五分钟操;运动后多久适合休息;", titles(host, favourites));

        host.back();
        host.waitForScreen(ChannelsInfoActivity.class, 10000);
        // The header's comment icon opens the same list screen, this time listing the articles ME
        // commented on.
        host.click(header(host, channel, R.id.ivComment));
        CollectedArticlesActivity mine = host.waitForScreen(CollectedArticlesActivity.class, 10000);
        assertTrue(host.waitFor(() -> titles(host, mine).equals("每天喝多少水合适;"), 10000));
        assertEquals("我的评论", host.shown(R.id.title_layout_text));
        assertEquals(threads, Host.volleyThreads()); // the second list screen started no request threads
    }

    /** G7: a load-more of the favourites that fails (an error code, then no network) ends and is asked for again. */
    @Test
    public void favouritesLoadMoreThatFailsIsAskedForAgain() throws Exception {
        Host host = threeFavouritesOpened();
        String path = "/api/article/getchannelcollectionedarticles";
        // The next load-more is answered with error code 0; it must end without showing rows.
        backend.route(path, r -> Backend.reply(0, null));
        backend.calls.clear();
        XRefreshView refresh = host.find(R.id.xrefreshview);
        refresh.startLoadMore();
        // Calls were cleared first, so this waits for the failing request itself.
        assertTrue(host.waitFor(() -> backend.calls.contains(path), 10000));
        host.run(300);

        backend.offline = true;
        ShadowToast.reset();
        refresh.startLoadMore();
        // With the server unreachable, load-more shows the network error toast.
        assertTrue(host.waitFor(() -> ShadowToast.showedToast(text(R.string.network_error)), 10000));
        backend.offline = false;
        backend.lastRequests.clear();
        refresh.startLoadMore();
        assertTrue(host.waitFor(() -> backend.lastRequests.containsKey(path), 10000));
        // Neither failed attempt moved the page counter: the next load-more still asks for page 2.
        assertEquals("2", backend.lastRequests.get(path).param("page_index"));
    }

    private static String titles(Host host, Activity a) {
        RecyclerView rv = list(a);
        // The count comes from the adapter's data items, so a header or footer is not counted.
        int n = ((BaseRecyclerAdapter<?>) rv.getAdapter()).getAdapterItemCount();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            TextView t;
            try {
                t = item(host, rv, i, R.id.tvArticleName);
            } catch (AssertionError notLaidOutYet) {
                return "";
            }
            // Rows without an article title are skipped.
            if (t != null) {
                sb.append(t.getText()).append(';');
            }
        }
        return sb.toString();
    }

    /** A finger drags row i to the left until its menu shows, lifts, then taps the menu. */
    private static void swipeOpenAndTapMenu(Host host, Activity a, int i) {
        RecyclerView rv = list(a);
        // The content view's parent is the whole row, which also holds the item_delete menu.
        View row = item(host, rv, i, R.id.layout_content);
        View rowView = (View) row.getParent();
        // The drag must go past the menu's width; the finger starts 20 pixels in from the row's
        // right edge.
        int menu = rowView.findViewById(R.id.item_delete).getWidth();
        float y = rowView.getTop() + rowView.getHeight() / 2f;
        float x = rowView.getRight() - 20;
        long t = SystemClock.uptimeMillis();
        touch(rv, t, MotionEvent.ACTION_DOWN, x, y);
        // Five moves, 16 ms apart, each (menu + 20) / 5 pixels to the left; for a 120-pixel menu
        // that is 28 pixels a move, 140 in all.
        for (int k = 1; k <= 5; k++) {
            touch(rv, t + k * 16, MotionEvent.ACTION_MOVE, x - k * (menu + 20) / 5f, y);
        }
        touch(rv, t + 100, MotionEvent.ACTION_UP, x - menu - 20, y);
        // The list's static state is checked for the value 3 once the swipe has ended.
        assertEquals(3, ItemRemoveRecyclerView.state);
        // The tap lands in the middle of the menu, half its width in from the row's right edge.
        float mx = rowView.getRight() - menu / 2f;
        touch(rv, t + 300, MotionEvent.ACTION_DOWN, mx, y);
        touch(rv, t + 350, MotionEvent.ACTION_UP, mx, y);
        host.step();
    }

    private static void touch(View v, long time, int action, float x, float y) {
        // The event's down time and event time are both set to time, with no modifier keys.
        MotionEvent e = MotionEvent.obtain(time, time, action, x, y, 0);
        v.dispatchTouchEvent(e);
        // Obtained events are recycled after being dispatched.
        e.recycle();
    }

    // ---- G8 ----

    /** G8: the articles of a label, page by page; one opened. */
    @Test
    public void labelArticlesPageByPage() {
        Host host = toChannelsTab();
        // Article 101 is opened while pages still hold 20 articles; only the label list below is
        // paged by 2.
        openArticle101(host);
        ArticleRoutes.pageSize = 2;
        host.tap("健康");
        LabelArticlesActivity label = host.waitForScreen(LabelArticlesActivity.class, 10000);
        // The label "健康" has four articles, paged two at a time.
        assertTrue(host.waitFor(() -> titles(host, label).equals("睡前一小时放下手机;体检报告怎么看;"), 10000));
        assertEquals("健康" + text(R.string.related_articles), host.shown(R.id.title_layout_text));
        XRefreshView refresh = host.find(R.id.xrefreshview);
        refresh.startLoadMore();
        assertTrue(host.waitFor(() -> titles(host, label).equals("睡前一小时放下手机;体检报告怎么看;每天喝多少水合适;运动后多久适合休息;"), 10000));
        // A third load-more finds no more articles and leaves four.
        refresh.startLoadMore();
        host.run(1000);
        assertEquals(4, label.articles.size());

        // Row 1 of the label list is article 104.
        host.click(item(host, list(label), 1, R.id.layout_content));
        ArticleInfoActivity article = host.waitForScreen(ArticleInfoActivity.class, 10000);
        assertEquals(104L, article.articleId);
        host.back();
        host.waitForScreen(LabelArticlesActivity.class, 10000);
        // Back on the label list, it shows its first page again.
        assertTrue(host.waitFor(() -> titles(host, label).equals("睡前一小时放下手机;体检报告怎么看;"), 10000));
    }

    // ---- the rules the jobs rest on ----

    /** A comment holds 140 characters at most: the send button only with text; typing past 140 is refused. */
    @Test
    public void commentInputIsLimitedTo140Characters() {
        Host host = toChannelsTab();
        ArticleInfoActivity article = openArticle101(host);
        assertNull(host.find(R.id.btnSend));
        StringBuilder full = new StringBuilder();
        // Builds 140 characters cycling from 'a' to 'z': i = 26 gives 'a' again.
        for (int i = 0; i < 140; i++) {
            full.append((char) ('a' + i % 26));
        }
        type(article, full.toString());
        // At 140 characters the send button is shown.
        assertNotNull(host.find(R.id.btnSend));
        // One more character is refused: the text is unchanged and max_comments is shown.
        type(article, "X");
        assertEquals(full.toString(), article.commentInput.getText().toString());
        assertEquals(text(R.string.max_comments), ShadowToast.getTextOfLatestToast());

        // typing into the middle of a full comment is refused the same way
        ShadowToast.reset();
        // The cursor is moved to position 10, to check an insert in the middle of the text.
        article.commentInput.setSelection(10);
        type(article, "Y");
        assertEquals(full.toString(), article.commentInput.getText().toString());
        assertEquals(text(R.string.max_comments), ShadowToast.getTextOfLatestToast());

        // Clearing the input hides the send button again.
        article.commentInput.setText("");
        assertNull(host.find(R.id.btnSend));
    }

    /** A second tap on a card's like or star takes it back: icon, count and the channel's collections. */
    @Test
    public void cardLikeAndCollectToggleBack() {
        Host host = toChannelsTab();
        ChannelsInfoActivity channel = openChannel(host, "健康知识");
        ArticleRoutes.Article first = articles().articles.get(105L);
        host.click(card(host, channel, 0, R.id.ivLike));
        assertTrue(host.waitFor(() -> first.likedBy.contains(ME), 10000));
        host.click(card(host, channel, 0, R.id.ivLike));
        assertTrue(host.waitFor(() -> !first.likedBy.contains(ME), 10000));
        host.run(200);
        // A second like takes it back: the count returns to 0 and the icon to dianzan.
        assertEquals("0", ((TextView) card(host, channel, 0, R.id.tvLikeNum)).getText().toString());
        assertEquals(R.drawable.dianzan, drawable(card(host, channel, 0, R.id.ivLike)));

        host.click(card(host, channel, 0, R.id.ivFollowImg));
        assertTrue(host.waitFor(() -> first.collections.containsKey(ME), 10000));
        host.run(200);
        host.click(card(host, channel, 0, R.id.ivFollowImg));
        assertTrue(host.waitFor(() -> !first.collections.containsKey(ME), 10000));
        host.run(200);
        assertEquals(text(R.string.cancel_collect_success), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.xiai, drawable(card(host, channel, 0, R.id.ivFollowImg)));
        // The channel's collection count returns to 2 after the star is taken back.
        assertEquals("2", ((TextView) header(host, channel, R.id.tvArticleOfChannelCollections)).getText().toString());
    }

    /** The same on the article page: like and star taken back by a second tap. */
    @Test
    public void articlePageLikeAndCollectToggleBack() {
        Host host = toChannelsTab();
        openArticle101(host);
        ArticleRoutes.Article a = articles().articles.get(101L);
        host.click(R.id.ivDianzan);
        assertTrue(host.waitFor(() -> host.shown(R.id.tvDianZanNum).equals("3"), 10000));
        host.click(R.id.ivDianzan);
        // The count goes from 2 to 3 and back to 2, and the server no longer has ME in likedBy.
        assertTrue(host.waitFor(() -> host.shown(R.id.tvDianZanNum).equals("2"), 10000));
        assertFalse(a.likedBy.contains(ME));
        assertEquals(R.drawable.dianzan, drawable(host.find(R.id.ivDianzan)));

        host.click(R.id.article_info_xiai);
        assertTrue(host.waitFor(() -> a.collections.containsKey(ME), 10000));
        host.run(200);
        host.click(R.id.article_info_xiai);
        assertTrue(host.waitFor(() -> !a.collections.containsKey(ME), 10000));
        host.run(200);
        assertEquals(text(R.string.cancel_collect_success), ShadowToast.getTextOfLatestToast());
        // The star is taken back: cancel_collect_success is shown and the icon returns to xiai.
        assertEquals(R.drawable.xiai, drawable(host.find(R.id.article_info_xiai)));
    }

    /** Paging: a pull-down after more pages shows the first page again; an empty page ends loading more. */
    @Test
    public void channelPagingRestartsOnRefreshAndEndsWithAnEmptyPage() {
        ArticleRoutes.pageSize = 2;
        Host host = toChannelsTab();
        ChannelsInfoActivity channel = openChannel(host, "健康知识");
        XRefreshView refresh = host.find(R.id.xrefreshview);
        // Inside the lambda, rows(channel) calls the helper and the bare rows is the loop value;
        // with pages of two the list grows to 4, then to 5.
        for (int rows : new int[]{4, 5}) {
            refresh.startLoadMore();
            assertTrue(host.waitFor(() -> rows(channel) == rows, 10000));
        }
        // This load-more gets an empty page, after which loading more ends.
        refresh.startLoadMore();
        host.run(1000);
        backend.calls.clear();
        refresh.startLoadMore();
        host.run(500);
        // Once the end has been reached, a further load-more sends no request, and the five rows
        // stay.
        assertFalse(backend.calls.contains("/api/article/getchannelarticles"));
        assertEquals(5, rows(channel));

        refresh.startRefresh();
        // A pull-down starts again from page 1: two rows, with the first article back on top.
        assertTrue(host.waitFor(() -> rows(channel) == 2 && !refresh.isRefreshing(), 10000));
        assertEquals("换季如何不感冒", ((TextView) card(host, channel, 0, R.id.tvArticleName)).getText().toString());
    }

    /** Articles 101-103 collected, two a page: the channel's favourites opened from the start, the first page shown. */
    private Host threeFavouritesOpened() throws Exception {
        // Collected in this order, the articles appear as 103 and 102 on page 1 and 101 on page 2.
        for (String id : new String[]{"101", "102", "103"}) {
            farSide("/api/article/setcollection", "article_id", id);
        }
        ArticleRoutes.pageSize = 2;
        Host host = toChannelsTab();
        ChannelsInfoActivity channel = openChannel(host, "健康知识");
        host.click(header(host, channel, R.id.ivLike));
        CollectedArticlesActivity favourites = host.waitForScreen(CollectedArticlesActivity.class, 10000);
        // split drops trailing empty strings, so "a;b;" gives 2 entries, and "" (not laid out yet)
        // gives 1.
        assertTrue(host.waitFor(() -> titles(host, favourites).split(";").length == 2, 10000));
        return host;
    }

    /** Paging: back on the favourites after more pages, they start again from the first page. */
    @Test
    public void favouritesShownAgainStartFromTheFirstPage() throws Exception {
        Host host = threeFavouritesOpened();
        CollectedArticlesActivity favourites = host.current(CollectedArticlesActivity.class);
        ((XRefreshView) host.find(R.id.xrefreshview)).startLoadMore();
        assertTrue(host.waitFor(() -> titles(host, favourites).split(";").length == 3, 10000));

        // Row 2 is article 101; a short down-up at x = 100 is a tap, not a swipe.
        View row = (View) item(host, list(favourites), 2, R.id.layout_content).getParent();
        long t = SystemClock.uptimeMillis();
        float y = row.getTop() + row.getHeight() / 2f;
        touch(list(favourites), t, MotionEvent.ACTION_DOWN, 100, y);
        touch(list(favourites), t + 80, MotionEvent.ACTION_UP, 100, y);
        assertEquals(101L, host.waitForScreen(ArticleInfoActivity.class, 10000).articleId);
        host.back();
        host.waitForScreen(CollectedArticlesActivity.class, 10000);
        // Back from the article, the favourites start again from page 1 with two titles.
        assertTrue(host.waitFor(() -> titles(host, favourites).equals("久坐族的五分钟操;每天喝多少水合适;"), 10000));
    }

    /**
     * Cached replies: the next article uses the saved page template; with the server unreachable the
     * channel, the article and its comments are shown from their last replies.
     */
    @Test
    public void channelAndArticlePagesFallBackToTheirCachedReplies() {
        Host host = toChannelsTab();
        ArticleInfoActivity article = openArticle101(host);
        pageFinished(host, article);
        // Waiting for the comments here means the article's comments reply has been received
        // before the server is taken offline later.
        assertTrue(host.waitFor(() -> article.commentAdapter != null, 10000));
        host.click(R.id.ivTopback);
        ChannelsInfoActivity channel = host.waitForScreen(ChannelsInfoActivity.class, 10000);
        // Time for the channel page to settle before the calls are cleared.
        host.run(500);
        backend.calls.clear();
        // Card 3 is article 102; its page is built from the template saved earlier, so
        // appstyle.htm is not fetched again.
        host.click(card(host, channel, 3, R.id.recycler_view_test_item_person_view));
        host.waitForScreen(ArticleInfoActivity.class, 10000);
        assertTrue(host.waitFor(() -> "每天喝多少水合适".equals(host.shown(R.id.tvTitle)), 10000));
        assertFalse(backend.calls.contains("/assets/appstyle.htm"));
        host.back();
        host.waitForScreen(ChannelsInfoActivity.class, 10000);
        host.run(500);

        // From here on the server is unreachable.
        backend.offline = true;
        ShadowToast.reset();
        XRefreshView refresh = host.find(R.id.xrefreshview);
        refresh.startRefresh();
        assertTrue(host.waitFor(() -> !refresh.isRefreshing(), 10000));
        assertTrue(ShadowToast.showedToast(text(R.string.network_error)));
        // The failed refresh keeps the five rows from the last reply.
        assertEquals(5, rows(channel));
        host.click(card(host, channel, 4, R.id.recycler_view_test_item_person_view));
        ArticleInfoActivity again = host.waitForScreen(ArticleInfoActivity.class, 10000);
        assertTrue(host.waitFor(() -> "运动后多久适合休息".equals(host.shown(R.id.tvTitle)), 10000));
        assertTrue(host.waitFor(() -> shadowOf(again.webView).getWebViewClient() != null, 10000));
        pageFinished(host, again);
        // With the server still unreachable, article 101 shows its title, page and two comments
        // from the last replies.
        assertTrue(host.waitFor(() -> again.commentAdapter != null && again.commentAdapter.getAdapterItemCount() == 2, 10000));
    }
}
