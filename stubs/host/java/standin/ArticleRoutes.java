// Stand-in for the app's REST backend, article reader part (/api/ads/adsList, /api/member/firstpageall,
// /api/article/*, and the page template and scripts under /assets): working state in memory, seeded from
// stubs/host/data (channels.json, articles.json, comments.json, ads.json, assets/).
package standin;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

/**
 * Channels (with their parents), articles, comments and ads. Likes, collections, channel follows, comments,
 * comment likes and complaints change per member: the member is the {@code member_id} the app posts, or the
 * Authorization header when that is absent or 0. Writes need a member (id &gt; 0). Paged lists start at
 * {@code page_index} 1 (0 counts as 1) and hold {@link #pageSize} rows. Image paths are relative (the app puts
 * appImgUrl before them); each one is served as a small plain-coloured PNG.
 */
public class ArticleRoutes {

    /** Rows per page of every paged list (the channel page declares pageSize = 20). Tests may lower it. */
    public static int pageSize = 20;

    public static class Channel {
        public int id;
        public int parentId;
        public String name;
        public String portrait;
        public String sign;
        public String head;
        public Set<Long> followedBy = new LinkedHashSet<>();
    }

    public static class Article {
        public long id;
        public int channelId;
        public String title;
        public String littleTitle;
        public String portrait;
        public String portraitDes;
        public String author;
        public String source;
        public String sourceUrl;
        /** Comma-separated; "" or "0" for none. */
        public String labels;
        /** Plain HTML (sent URL-encoded by getarticleinfo). */
        public String contents;
        public Set<Long> likedBy = new LinkedHashSet<>();
        List<Long> collectedBy;
        /** member -> collect id (ids grow with time). */
        public final transient Map<Long, Integer> collections = new LinkedHashMap<>();
    }

    public static class Comment {
        public int id;
        public long articleId;
        public long memberId;
        public String author;
        public String contents;
        public String createDate;
        public Set<Long> likedBy = new LinkedHashSet<>();
    }

    static class Parent {
        int id;
        String name;
    }

    static class Ad {
        int id;
        String thumb;
        String link;
        String page;
    }

    static class ChannelSeed {
        List<Parent> parents;
        List<Channel> channels;
    }

    private static final Gson SEED = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

    private final Backend backend;
    final Map<Integer, String> parents = new LinkedHashMap<>();
    public final Map<Integer, Channel> channels = new LinkedHashMap<>();
    /** Newest first. */
    public final Map<Long, Article> articles = new LinkedHashMap<>();
    /** Newest first. */
    public final List<Comment> comments = new ArrayList<>();
    final List<Ad> ads;
    /** "member/article" of every complaint made. */
    public final Set<String> complaints = new HashSet<>();
    private int nextCommentId = 1;
    private int nextCollectId = 1;

    /** The state of the running backend's article routes. */
    public static ArticleRoutes of(Backend b) {
        return (ArticleRoutes) b.state.get("articles");
    }

    static void register(Backend b) {
        ArticleRoutes s = new ArticleRoutes(b);
        b.state.put("articles", s);
        b.route("/api/ads/adsList", s::ads);
        b.route("/api/member/firstpageall", s::firstPageAll);
        b.route("/api/article/getchannelarticles", s::channelArticles);
        b.route("/api/article/setmycollectchannels", s::followChannel);
        b.route("/api/article/unsetmycollectchannels", s::unfollowChannel);
        b.route("/api/article/setlike", s::like);
        b.route("/api/article/setcollection", s::collect);
        b.route("/api/article/unsetcollection", s::uncollect);
        b.route("/api/article/articlecomplaint", s::complain);
        b.route("/api/article/getarticleinfo", s::articleInfo);
        b.route("/api/article/articlecomments", s::articleComments);
        b.route("/api/article/addarticlecomments", s::addComment);
        b.route("/api/article/setCommentLike", s::likeComment);
        b.route("/api/article/getchannelcollectionedarticles", s::collectedArticles);
        b.route("/api/article/getchannelcommentarticles", s::commentedArticles);
        b.route("/api/article/getlabelarticles", s::labelArticles);
    }

    private ArticleRoutes(Backend b) {
        backend = b;
        ChannelSeed cs = SEED.fromJson(Backend.seed("channels.json"), ChannelSeed.class);
        for (Parent p : cs.parents) {
            parents.put(p.id, p.name);
        }
        for (Channel c : cs.channels) {
            channels.put(c.id, c);
        }
        List<Article> as = SEED.fromJson(Backend.seed("articles.json"), new TypeToken<List<Article>>() {
        }.getType());
        Collections.sort(as, new Comparator<Article>() {
            @Override
            public int compare(Article x, Article y) {
                return Long.compare(y.id, x.id);
            }
        });
        for (Article a : as) {
            for (Long m : a.collectedBy) {
                a.collections.put(m, nextCollectId++);
            }
            articles.put(a.id, a);
        }
        List<Comment> seededComments = SEED.fromJson(Backend.seed("comments.json"), new TypeToken<List<Comment>>() {
        }.getType());
        for (Comment c : seededComments) {
            comments.add(c);
            nextCommentId = Math.max(nextCommentId, c.id + 1);
        }
        Collections.sort(comments, new Comparator<Comment>() {
            @Override
            public int compare(Comment x, Comment y) {
                return Integer.compare(y.id, x.id);
            }
        });
        ads = SEED.fromJson(Backend.seed("ads.json"), new TypeToken<List<Ad>>() {
        }.getType());

        // the page template and the scripts HtmlBaseActivity inlines into it
        for (String f : new String[]{"appstyle.htm", "js/jquery.min.js", "css/bootstrap.min.css", "js/bootstrap.min.js"}) {
            b.files.put("/assets/" + f, Backend.seed("assets/" + f).getBytes(StandardCharsets.UTF_8));
        }
        // ad landing pages and a placeholder picture for every image path the data names
        Set<String> images = new LinkedHashSet<>();
        for (Ad ad : ads) {
            b.files.put(ad.link, ad.page.getBytes(StandardCharsets.UTF_8));
            images.add(ad.thumb);
        }
        for (Channel c : channels.values()) {
            images.add(c.portrait);
        }
        Pattern src = Pattern.compile("src=\"(/[^\"]+)\"");
        for (Article a : articles.values()) {
            images.add(a.portrait);
            Matcher m = src.matcher(a.contents);
            while (m.find()) {
                images.add(m.group(1));
            }
        }
        for (String path : images) {
            if (path != null && path.startsWith("/")) {
                b.files.put(path, placeholder(path));
            }
        }
    }

    // ---- ads and the channels tab ----

    JsonObject ads(Backend.Request r) {
        JsonArray list = new JsonArray();
        for (Ad ad : ads) {
            list.add(obj("id", ad.id, "thumb", ad.thumb, "link", backend.baseUrl() + ad.link));
        }
        return Backend.reply(1, list);
    }

    JsonObject firstPageAll(Backend.Request r) {
        long m = member(r);
        JsonArray mine = new JsonArray();
        JsonArray all = new JsonArray();
        for (Channel c : channels.values()) {
            if (c.followedBy.contains(m)) {
                mine.add(channelItem(c));
            }
            all.add(channelItem(c));
        }
        return Backend.reply(1, obj("mychannels", mine, "channels", all));
    }

    /** A grid entry: the channel with its newest article's title and subtitle. */
    private JsonObject channelItem(Channel c) {
        List<Article> list = channelArticles(c.id);
        Article newest = list.isEmpty() ? null : list.get(0);
        return obj("id", c.id, "parent_name", parents.get(c.parentId), "name", c.name,
                "title", newest == null ? "" : newest.title,
                "little_title", newest == null ? "" : newest.littleTitle, "portrait", c.portrait);
    }

    // ---- a channel ----

    JsonObject channelArticles(Backend.Request r) {
        Channel c = channels.get(intParam(r, "channel_id"));
        if (c == null) {
            return fail(1002, "no channel");
        }
        long m = member(r);
        JsonArray list = new JsonArray();
        for (Article a : page(channelArticles(c.id), r)) {
            Integer collectId = a.collections.get(m);
            list.add(obj("id", a.id, "title", a.title, "little_title", a.littleTitle, "portrait", a.portrait,
                    "portrait_des", a.portraitDes, "likes", "" + a.likedBy.size(),
                    "islike", a.likedBy.contains(m) ? "1" : "", "comments", "" + commentsOf(a.id).size(),
                    "collection", "" + a.collections.size(), "collectid", collectId == null ? "0" : "" + collectId));
        }
        int collections = 0;
        int commentCount = 0;
        for (Article a : channelArticles(c.id)) {
            collections += a.collections.size();
            commentCount += commentsOf(a.id).size();
        }
        JsonObject channel = obj("id", c.id, "name", c.name, "parent_name", parents.get(c.parentId),
                "portrait", c.portrait, "sign", c.sign, "head", c.head,
                "follow", "" + collections, "comment", "" + commentCount,
                "collectionnum", "" + c.followedBy.size(), "isCollect", c.followedBy.contains(m) ? "1" : "");
        return Backend.reply(1, obj("data", obj("articles", list, "channel", channel)));
    }

    JsonObject followChannel(Backend.Request r) {
        return follow(r, true);
    }

    JsonObject unfollowChannel(Backend.Request r) {
        return follow(r, false);
    }

    private JsonObject follow(Backend.Request r, boolean on) {
        Channel c = channels.get(intParam(r, "channel_id"));
        long m = member(r);
        if (c == null || m <= 0) {
            return fail(1002, c == null ? "no channel" : "no member");
        }
        boolean changed = on ? c.followedBy.add(m) : c.followedBy.remove(m);
        if (!changed) {
            return fail(1004, on ? "exists" : "not exists");
        }
        return Backend.reply(1, obj("msg", "set succ"));
    }

    // ---- an article ----

    JsonObject like(Backend.Request r) {
        Article a = article(r);
        long m = member(r);
        if (a == null || m <= 0) {
            return fail(1002, a == null ? "no article" : "no member");
        }
        // the same call toggles: "ok" when now liked, "exists" when the like is taken back
        boolean liked = a.likedBy.add(m);
        if (!liked) {
            a.likedBy.remove(m);
        }
        return result(liked ? "ok" : "exists");
    }

    JsonObject collect(Backend.Request r) {
        Article a = article(r);
        long m = member(r);
        if (a == null || m <= 0) {
            return fail(1002, a == null ? "no article" : "no member");
        }
        if (a.collections.containsKey(m)) {
            return result("exists");
        }
        a.collections.put(m, nextCollectId++);
        return result("ok");
    }

    JsonObject uncollect(Backend.Request r) {
        Article a = article(r);
        long m = member(r);
        if (a == null || m <= 0) {
            return fail(1002, a == null ? "no article" : "no member");
        }
        // "exists" answers a removal of what was not collected
        return result(a.collections.remove(m) != null ? "ok" : "exists");
    }

    /** result "1" done, "2" this member already reported the article, "0" not possible. */
    JsonObject complain(Backend.Request r) {
        Article a = article(r);
        long m = member(r);
        if (a == null || m <= 0) {
            return result("0");
        }
        return result(complaints.add(m + "/" + a.id) ? "1" : "2");
    }

    JsonObject articleInfo(Backend.Request r) throws IOException {
        Article a = article(r);
        if (a == null) {
            return fail(1002, "no article");
        }
        long m = member(r);
        Integer collectId = a.collections.get(m);
        return Backend.reply(1, obj("id", a.id, "channel_id", a.channelId, "title", a.title,
                "little_title", a.littleTitle, "portrait", a.portrait, "portrait_des", a.portraitDes,
                "author", a.author, "source", a.source, "source_url", a.sourceUrl,
                "contents", URLEncoder.encode(a.contents, "UTF-8"), "labels", a.labels,
                "likes", "" + a.likedBy.size(), "islike", a.likedBy.contains(m) ? "1" : "",
                "collectid", collectId == null ? "0" : "" + collectId));
    }

    // ---- comments ----

    JsonObject articleComments(Backend.Request r) {
        Article a = article(r);
        if (a == null) {
            return fail(1002, "no article");
        }
        List<Comment> all = commentsOf(a.id);
        JsonArray list = new JsonArray();
        for (Comment c : page(all, r)) {
            list.add(commentJson(c));
        }
        return Backend.reply(1, obj("page", obj("count", "" + all.size(), "page_index", "" + pageIndex(r),
                "page_size", "" + pageSize), "data", list));
    }

    /**
     * The app signs "member_id=M&amp;article_id=A&amp;author=X&amp;contents=C" but posts another author than the
     * signed X: the signed text must carry the posted member, article and contents; X is taken as signed.
     */
    JsonObject addComment(Backend.Request r) {
        String head = "member_id=" + r.param("member_id") + "&article_id=" + r.param("article_id") + "&author=";
        String tail = "&contents=" + r.param("contents");
        String signed;
        try {
            signed = Backend.decode(r.param("flag"));
        } catch (IllegalArgumentException e) {
            signed = "";
        }
        if (!signed.startsWith(head) || !signed.endsWith(tail) || signed.length() < head.length() + tail.length()
                || !Backend.flagMatches(r.param("flag"),
                head + signed.substring(head.length(), signed.length() - tail.length()) + tail)) {
            return fail(1001, "flag error");
        }
        Article a = article(r);
        long m = member(r);
        String text = r.param("contents");
        if (a == null || m <= 0 || text.trim().isEmpty() || text.length() > 140) {
            return fail(1002, a == null ? "no article" : m <= 0 ? "no member" : "bad contents");
        }
        Comment c = new Comment();
        c.id = nextCommentId++;
        c.articleId = a.id;
        c.memberId = m;
        c.author = r.param("author");
        c.contents = text;
        c.createDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        comments.add(0, c);
        return Backend.reply(1, commentJson(c));
    }

    JsonObject likeComment(Backend.Request r) {
        long m = member(r);
        int id = intParam(r, "comment_id");
        for (Comment c : comments) {
            if (c.id == id && m > 0) {
                return result(c.likedBy.add(m) ? "ok" : "repeat");
            }
        }
        return result("fail");
    }

    private JsonObject commentJson(Comment c) {
        return obj("id", c.id, "article_id", c.articleId, "member_id", c.memberId, "author", c.author,
                "contents", c.contents, "create_date", c.createDate, "likes", "" + c.likedBy.size());
    }

    // ---- lists of articles: a member's favourites / comments in a channel, a label ----

    JsonObject collectedArticles(Backend.Request r) {
        final long m = member(r);
        int channelId = intParam(r, "channel_id");
        List<Article> list = new ArrayList<>();
        for (Article a : articles.values()) {
            if (a.channelId == channelId && a.collections.containsKey(m)) {
                list.add(a);
            }
        }
        // newest favourite first
        Collections.sort(list, new Comparator<Article>() {
            @Override
            public int compare(Article x, Article y) {
                return Integer.compare(y.collections.get(m), x.collections.get(m));
            }
        });
        return articleList(list, r);
    }

    JsonObject commentedArticles(Backend.Request r) {
        long m = member(r);
        int channelId = intParam(r, "channel_id");
        // in the order of the member's newest comment on each
        Set<Article> list = new LinkedHashSet<>();
        for (Comment c : comments) {
            Article a = articles.get(c.articleId);
            if (c.memberId == m && a != null && a.channelId == channelId) {
                list.add(a);
            }
        }
        return articleList(new ArrayList<>(list), r);
    }

    JsonObject labelArticles(Backend.Request r) {
        String label = r.param("label").trim();
        List<Article> list = new ArrayList<>();
        for (Article a : articles.values()) {
            if (!label.isEmpty() && Arrays.asList(a.labels.split(",")).contains(label)) {
                list.add(a);
            }
        }
        return articleList(list, r);
    }

    private JsonObject articleList(List<Article> list, Backend.Request r) {
        JsonArray rows = new JsonArray();
        for (Article a : page(list, r)) {
            rows.add(obj("id", a.id, "channel_id", a.channelId, "title", a.title, "little_title", a.littleTitle,
                    "portrait", a.portrait));
        }
        return Backend.reply(1, obj("data", rows));
    }

    // ---- helpers ----

    private List<Article> channelArticles(int channelId) {
        List<Article> list = new ArrayList<>();
        for (Article a : articles.values()) {
            if (a.channelId == channelId) {
                list.add(a);
            }
        }
        return list;
    }

    public List<Comment> commentsOf(long articleId) {
        List<Comment> list = new ArrayList<>();
        for (Comment c : comments) {
            if (c.articleId == articleId) {
                list.add(c);
            }
        }
        return list;
    }

    private Article article(Backend.Request r) {
        try {
            return articles.get(Long.parseLong(r.param("article_id").trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The member_id the app posts, or the Authorization header when that is absent or 0. */
    static long member(Backend.Request r) {
        try {
            long m = Long.parseLong(r.param("member_id").trim());
            if (m > 0) {
                return m;
            }
        } catch (NumberFormatException e) {
            // fall through
        }
        return r.authMember();
    }

    private static int intParam(Backend.Request r, String name) {
        try {
            return Integer.parseInt(r.param(name).trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static int pageIndex(Backend.Request r) {
        return Math.max(1, intParam(r, "page_index"));
    }

    private static <T> List<T> page(List<T> list, Backend.Request r) {
        int from = (pageIndex(r) - 1) * pageSize;
        return from >= list.size() ? new ArrayList<T>() : list.subList(from, Math.min(list.size(), from + pageSize));
    }

    private static JsonObject result(String result) {
        return Backend.reply(1, obj("result", result));
    }

    private static JsonObject fail(int errcode, String errmsg) {
        JsonObject o = Backend.reply(errcode, null);
        o.getAsJsonObject("result").addProperty("errmsg", errmsg);
        return o;
    }

    /** A JSON object from key, value pairs (values: JsonElement, Number or anything as text). */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v instanceof JsonElement) {
                o.add((String) kv[i], (JsonElement) v);
            } else if (v instanceof Number) {
                o.addProperty((String) kv[i], (Number) v);
            } else {
                o.addProperty((String) kv[i], v == null ? "" : v.toString());
            }
        }
        return o;
    }

    /** A small PNG of one colour, different for each path. */
    static byte[] placeholder(String path) {
        BufferedImage img = new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB);
        int rgb = java.awt.Color.HSBtoRGB((path.hashCode() & 0xff) / 255f, 0.35f, 0.9f);
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
