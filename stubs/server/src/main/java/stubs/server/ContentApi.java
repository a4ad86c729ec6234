/*
 * Stands in for the composition content API (client/CompositionAPI via client/RestClient: service.example/api/v1/,
 * and backend.example/api/v1/search/batch): auth, me, feeds, docs, likes/bookmarks, comments, users and follows,
 * search and tags, template feeds, community effects. State is kept in memory, seeded from the data file, so what
 * one call changes the next call shows. JSON is snake_case with dates as "yyyy-MM-dd HH:mm:ss", as RestClient's
 * Gson reads it; the user is the one whose token came in the Access-Token header (401 without one where a user is
 * needed). An account's first sign-in gives it the data file's "new_account" friends, followers and own effects.
 */
package stubs.server;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ContentApi {

    static final int PAGE = 20;
    static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private final StubServer server;
    private final Processing processing;
    private final Gson gson = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .setDateFormat(DATE_FORMAT)
            .create();

    // ---- state (guarded by this) ----

    static final class UserRec {
        int uid;
        String firstName;
        String lastName;
        String name;
        String profilePicture;
        boolean communityEffects;
        String providerKey;
        Date createdAt = new Date();
        String pushToken;
        long activitiesSeenAt;
        SocialV social;
    }

    static final class DocRec {
        long id;
        long parentId;
        Integer uid;
        String vuid;
        String description;
        Date createdAt;
        JsonArray content = new JsonArray();
        String resultUrl;
        int resultWidth;
        int resultHeight;
        JsonArray steps = new JsonArray();
        final Set<Integer> likedBy = new LinkedHashSet<>();
        final Set<Integer> bookmarkedBy = new LinkedHashSet<>();
        final List<String> abuse = new ArrayList<>();
        boolean deleted;
        // joined from the step templates
        boolean isPro, isUn, animated, faceDetection, figureDetection, clothesDetection, animalDetection, catDetection,
                dogDetection, hasSound, isSkyChanger, backgroundReplacement;
        int resultType;
    }

    static final class CommentRec {
        int id;
        long docId;
        int uid;
        Integer parentId;
        String text;
        Date createdAt = new Date();
        boolean deleted;
        final List<Integer> abuseBy = new ArrayList<>();
    }

    static final class ActivityRec {
        long id;
        String type;
        int toUid;
        int fromUid;
        long docId;
        Integer commentId;
        Date createdAt = new Date();
    }

    private final Map<Integer, UserRec> users = new TreeMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Map<Long, DocRec> docs = new TreeMap<>();
    private final Map<Integer, CommentRec> comments = new TreeMap<>();
    private final List<ActivityRec> activities = new ArrayList<>();
    /** follower uid -> (followed uid -> since). */
    private final Map<Integer, Map<Integer, Date>> follows = new HashMap<>();
    /** community effects in the config's camelCase shape, each with "owner" (uid). */
    private final List<JsonObject> effects = new ArrayList<>();
    private final Map<String, int[]> signatures = new HashMap<>();
    private int nextUid = 1;
    private long nextDocId = 1;
    private int nextCommentId = 1;
    private long nextActivityId = 1;

    ContentApi(StubServer server, Processing processing) {
        this.server = server;
        this.processing = processing;
        seed();
    }

    // ---- seeding ----

    private void seed() {
        Data data = server.data;
        for (JsonElement e : data.array("users")) {
            JsonObject o = e.getAsJsonObject();
            UserRec u = new UserRec();
            u.uid = o.get("uid").getAsInt();
            u.firstName = str(o, "first_name");
            u.lastName = str(o, "last_name");
            u.name = str(o, "name");
            u.profilePicture = str(o, "profile_picture");
            u.communityEffects = o.has("community_effects") && o.get("community_effects").getAsBoolean();
            u.createdAt = date(str(o, "created_at"), new Date());
            users.put(u.uid, u);
            nextUid = Math.max(nextUid, u.uid + 1);
        }
        for (JsonElement e : data.array("follows")) {
            JsonArray pair = e.getAsJsonArray();
            follows.computeIfAbsent(pair.get(0).getAsInt(), k -> new LinkedHashMap<>()).put(pair.get(1).getAsInt(), new Date(0));
        }
        for (JsonElement e : data.array("docs")) {
            JsonObject o = e.getAsJsonObject();
            DocRec d = new DocRec();
            d.id = o.get("id").getAsLong();
            d.parentId = o.has("parent_id") ? o.get("parent_id").getAsLong() : 0;
            d.uid = o.has("user") ? o.get("user").getAsInt() : null;
            d.description = str(o, "description");
            d.createdAt = date(str(o, "created_at"), new Date());
            long templateId = o.get("template").getAsLong();
            JsonObject effect = data.effect(templateId);
            if (effect == null) {
                throw new IllegalArgumentException("seed doc " + d.id + " names unknown template " + templateId);
            }
            // The seed doc's photo is generated and its result made by the template's own processing op.
            JsonArray colors = o.getAsJsonArray("colors");
            BufferedImage photo = Images.sample(Images.parseColor(colors.get(0).getAsString(), Color.GRAY),
                    Images.parseColor(colors.get(colors.size() - 1).getAsString(), Color.DARK_GRAY), 640, 640, d.id);
            String photoUrl = server.storeBlob("images.example", "/seed/" + d.id + ".jpg",
                    new Images.Blob(Images.encode(photo, "jpg", 0.9f), "image/jpeg"));
            BufferedImage result;
            try {
                result = processing.template(str(effect, "legacyId"), new BufferedImage[]{photo});
            } catch (Processing.TaskError err) {
                throw new IllegalArgumentException("seed doc " + d.id + ": " + err.getMessage());
            }
            d.resultUrl = server.storeBlob("images.example", "/seed/" + d.id + "_result.jpg",
                    new Images.Blob(Images.encode(result, "jpg", 0.9f), "image/jpeg"));
            d.resultWidth = result.getWidth();
            d.resultHeight = result.getHeight();
            JsonObject content = new JsonObject();
            content.addProperty("original_url", photoUrl);
            content.addProperty("url", photoUrl);
            content.add("original_size", size(photo.getWidth(), photo.getHeight()));
            content.addProperty("fixed", false);
            d.content.add(content);
            JsonObject step = new JsonObject();
            step.addProperty("id", templateId);
            step.addProperty("type", "template");
            d.steps.add(step);
            joinTemplate(d, effect);
            for (JsonElement like : arr(o, "liked_by")) {
                d.likedBy.add(like.getAsInt());
            }
            for (JsonElement b : arr(o, "bookmarked_by")) {
                d.bookmarkedBy.add(b.getAsInt());
            }
            docs.put(d.id, d);
            nextDocId = Math.max(nextDocId, d.id + 1);
        }
        for (JsonElement e : data.array("comments")) {
            JsonObject o = e.getAsJsonObject();
            CommentRec c = new CommentRec();
            c.id = nextCommentId++;
            c.docId = o.get("doc").getAsLong();
            c.uid = o.get("user").getAsInt();
            c.text = str(o, "text");
            c.createdAt = date(str(o, "created_at"), new Date());
            comments.put(c.id, c);
        }
        for (JsonElement e : data.array("community_effects")) {
            effects.add(e.getAsJsonObject().deepCopy());
        }
    }

    // ---- dispatch ----

    private static final Pattern NUM = Pattern.compile("-?\\d+");

    void handle(Http h) throws IOException {
        String p = h.path;
        if (!p.startsWith("/api/v1/")) {
            if (p.startsWith("/d/") && "GET".equals(h.method)) {
                sharePage(h, p.substring(3));
                return;
            }
            throw new Http.Status(404, "no such API path: " + p);
        }
        String[] s = p.substring("/api/v1/".length()).split("/");
        String m = h.method;
        Object answer;
        synchronized (this) {
            answer = route(h, m, s);
        }
        if (answer == NO_BODY) {
            h.send(200, null, null, null);
        } else {
            h.json(200, answer instanceof JsonElement ? answer.toString() : gson.toJson(answer));
        }
        server.log("content: " + m + " " + p + (h.query.isEmpty() ? "" : "?" + h.exchange.getRequestURI().getRawQuery()
                .replaceAll("(^|&)(app_version|version_code|device|os|os_version|os_version_code|screen_density|screen_w|"
                        + "screen_h|is_tablet|plid|country|lang|network|android_id|config_id|session_idx|localtz|aid|src|param\\d|idfa|app_id)=[^&]*", "")));
    }

    private static final Object NO_BODY = new Object();

    private Object route(Http h, String m, String[] s) throws IOException {
        String a = s[0];
        int n = s.length;
        switch (a) {
            case "auth":
                need(m, "POST");
                return auth(h.field("provider"), h.field("provider_token"), h.field("vuid"));
            case "me":
                if (n == 1) {
                    need(m, "GET");
                    UserRec me = requireUser(h);
                    return userResult(me, me, true);
                }
                switch (s[1]) {
                    case "push_token":
                        need(m, "POST");
                        requireUser(h).pushToken = h.field("push_token");
                        return NO_BODY;
                    case "feed": {
                        UserRec me = requireUser(h);
                        return page(userDocs(me.uid, h.query("mode")), h, me);
                    }
                    case "collection": {
                        UserRec me = requireUser(h);
                        return page(sorted(d -> d.bookmarkedBy.contains(me.uid), RECENT), h, me);
                    }
                    case "effects":
                        return effectsOf(requireUser(h).uid, h);
                    case "activities":
                        return activities(requireUser(h), h);
                    case "friends":
                    case "followers":
                    case "following": {
                        UserRec me = requireUser(h);
                        return userPage(relations(me.uid, s[1]), h, me);
                    }
                    default:
                        break;
                }
                break;
            case "feed": {
                UserRec viewer = optionalUser(h);
                if (n == 1) {
                    JsonObject feed = new JsonObject();
                    feed.add("feed", gson.toJsonTree(page(sorted(d -> true, trending()), h, viewer)));
                    feed.addProperty("type", "trending");
                    return feed;
                }
                switch (s[1]) {
                    case "trending":
                        return page(sorted(d -> true, trending()), h, viewer);
                    case "best":
                        return page(sorted(d -> true, BEST), h, viewer);
                    case "recent":
                        return page(sorted(d -> true, RECENT), h, viewer);
                    case "teaser":
                        return page(sorted(d -> d.isPro, trending()), h, viewer);
                    case "children":
                        if (n == 3) {
                            return children(doc(s[2]), h, viewer);
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            case "user": {
                if (n < 2) {
                    break;
                }
                UserRec viewer = optionalUser(h);
                UserRec user = user(s[1]);
                if (n == 2) {
                    need(m, "GET");
                    return userResult(user, viewer, viewer != null && viewer.uid == user.uid);
                }
                switch (s[2]) {
                    case "feed":
                        return page(userDocs(user.uid, h.query("mode")), h, viewer);
                    case "effects":
                        return effectsOf(user.uid, h);
                    case "followers":
                    case "following":
                        return userPage(relations(user.uid, s[2]), h, viewer);
                    case "follow":
                    case "unfollow": {
                        need(m, "POST");
                        UserRec me = requireUser(h);
                        if (me.uid == user.uid) {
                            throw new Http.Status(400, "cannot follow yourself");
                        }
                        Map<Integer, Date> mine = follows.computeIfAbsent(me.uid, k -> new LinkedHashMap<>());
                        if ("follow".equals(s[2])) {
                            mine.putIfAbsent(user.uid, new Date());
                        } else {
                            mine.remove(user.uid);
                        }
                        return NO_BODY;
                    }
                    case "abuse":
                        need(m, "POST");
                        server.log("content: abuse on user " + user.uid + ": " + h.field("text"));
                        return NO_BODY;
                    default:
                        break;
                }
                break;
            }
            case "doc":
                return docCall(h, m, s);
            case "authndoc":
                need(m, "POST");
                return createDoc(h.field("data"), optionalUser(h), h.field("vuid"));
            case "search":
                return search(h, m, s);
            case "template":
                if (n == 3 && "feed".equals(s[2])) {
                    long templateId = parseLong(s[1]);
                    return page(sorted(d -> usesTemplate(d, templateId), RECENT), h, optionalUser(h));
                }
                break;
            case "community-effects":
                return communityEffects(h);
            default:
                break;
        }
        throw new Http.Status(404, "no such API call: " + m + " /" + String.join("/", s));
    }

    // ---- auth and users ----

    private Object auth(String provider, String providerToken, String vuid) {
        if (provider == null || provider.isEmpty() || providerToken == null || providerToken.isEmpty()) {
            throw new Http.Status(400, "provider and provider_token are required");
        }
        // The provider's token names the account: the same provider token signs in the same user.
        String key = provider + ":" + Images.md5Hex(providerToken.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        UserRec user = null;
        for (UserRec u : users.values()) {
            if (key.equals(u.providerKey)) {
                user = u;
            }
        }
        if (user == null) {
            user = new UserRec();
            user.uid = nextUid++;
            user.providerKey = key;
            user.firstName = Character.toUpperCase(provider.charAt(0)) + provider.substring(1);
            user.lastName = "User" + user.uid;
            user.name = provider + "_" + user.uid;
            user.profilePicture = server.base + "/images.example/a/u/" + user.uid + "/256/avatar.jpg";
            SocialV social = new SocialV();
            SocialItemV item = new SocialItemV();
            item.id = key.substring(key.indexOf(':') + 1, key.indexOf(':') + 13);
            item.username = user.name;
            item.fullname = user.firstName + " " + user.lastName;
            if (provider.startsWith("f")) {
                social.fb = item;
            } else if (provider.startsWith("i")) {
                social.ig = item;
            } else {
                social.gl = item;
            }
            user.social = social;
            users.put(user.uid, user);
            newAccount(user);
        }
        // Docs posted anonymously from this device (authndoc with the same vuid) now belong to the user.
        if (vuid != null && !vuid.isEmpty()) {
            for (DocRec d : docs.values()) {
                if (d.uid == null && vuid.equals(d.vuid)) {
                    d.uid = user.uid;
                }
            }
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, user.uid);
        server.log("content: auth " + provider + " -> uid " + user.uid);
        JsonObject answer = new JsonObject();
        answer.add("me", gson.toJsonTree(userView(user, user)));
        answer.addProperty("token", token);
        return answer;
    }

    /**
     * What the data's "new_account" section gives an account at its first sign-in: friends (followed both ways),
     * followers it can follow back, and own effects (community effects under new ids).
     */
    private void newAccount(UserRec user) {
        JsonObject seed = server.data.root.getAsJsonObject("new_account");
        if (seed == null) {
            return;
        }
        for (JsonElement e : seed.getAsJsonArray("friends")) {
            follows.computeIfAbsent(user.uid, k -> new LinkedHashMap<>()).put(e.getAsInt(), new Date());
            follows.computeIfAbsent(e.getAsInt(), k -> new LinkedHashMap<>()).put(user.uid, new Date());
        }
        for (JsonElement e : seed.getAsJsonArray("followers")) {
            follows.computeIfAbsent(e.getAsInt(), k -> new LinkedHashMap<>()).put(user.uid, new Date());
        }
        long nextId = 0;
        for (JsonObject effect : effects) {
            nextId = Math.max(nextId, effect.get("id").getAsLong() + 1);
        }
        for (JsonElement effect : seed.getAsJsonArray("effects")) {
            JsonObject own = effect.getAsJsonObject().deepCopy();
            own.addProperty("id", nextId++);
            own.addProperty("owner", user.uid);
            effects.add(own);
        }
        user.communityEffects = seed.getAsJsonArray("effects").size() > 0;
    }

    private UserRec optionalUser(Http h) {
        String token = h.header("Access-Token");
        Integer uid = token == null ? null : tokens.get(token);
        return uid == null ? null : users.get(uid);
    }

    private UserRec requireUser(Http h) {
        UserRec u = optionalUser(h);
        if (u == null) {
            throw new Http.Status(401, "sign in first");
        }
        return u;
    }

    private UserRec user(String id) {
        UserRec u = users.get((int) parseLong(id));
        if (u == null) {
            throw new Http.Status(404, "no such user " + id);
        }
        return u;
    }

    private boolean isFollowing(int follower, int followed) {
        Map<Integer, Date> m = follows.get(follower);
        return m != null && m.containsKey(followed);
    }

    private List<UserRec> relations(int uid, String kind) {
        List<UserRec> out = new ArrayList<>();
        for (UserRec u : users.values()) {
            boolean following = isFollowing(uid, u.uid);
            boolean follower = isFollowing(u.uid, uid);
            if (("following".equals(kind) && following) || ("followers".equals(kind) && follower)
                    || ("friends".equals(kind) && following && follower)) {
                out.add(u);
            }
        }
        return out;
    }

    private Object userResult(UserRec user, UserRec viewer, boolean self) {
        UserResultV r = new UserResultV();
        r.user = userView(user, viewer);
        List<DocRec> own = sorted(d -> d.uid != null && d.uid == user.uid, RECENT);
        r.sumDocs = own.size();
        for (DocRec d : own) {
            r.sumLikes += d.likedBy.size();
        }
        if (self) {
            for (ActivityRec a : activities) {
                if (a.toUid == user.uid && "like".equals(a.type) && a.createdAt.getTime() > user.activitiesSeenAt) {
                    r.newLikes++;
                }
            }
            for (Map.Entry<Integer, Map<Integer, Date>> e : follows.entrySet()) {
                Date since = e.getValue().get(user.uid);
                if (since != null && since.getTime() > user.activitiesSeenAt) {
                    r.newFollowers++;
                }
            }
        }
        r.feed = new ArrayList<>();
        for (int i = 0; i < Math.min(PAGE, own.size()); i++) {
            r.feed.add(docView(own.get(i), viewer));
        }
        return r;
    }

    private UserV userView(UserRec u, UserRec viewer) {
        if (u == null) {
            return null;
        }
        UserV v = new UserV();
        v.uid = u.uid;
        v.firstName = u.firstName;
        v.lastName = u.lastName;
        v.name = u.name;
        v.profilePicture = u.profilePicture;
        v.communityEffects = u.communityEffects;
        for (DocRec d : docs.values()) {
            if (!d.deleted && d.uid != null && d.uid == u.uid) {
                v.likes += d.likedBy.size();
            }
        }
        v.following = relations(u.uid, "following").size();
        v.followers = relations(u.uid, "followers").size();
        v.isNew = System.currentTimeMillis() - u.createdAt.getTime() < 7L * 24 * 3600 * 1000;
        v.social = u.social;
        v.shareUrl = server.base + "/service.example/u/" + u.uid;
        if (viewer != null) {
            v.me = new MeV();
            v.me.isOwner = viewer.uid == u.uid;
            v.me.isFollowed = isFollowing(viewer.uid, u.uid);
            v.me.isFollowing = isFollowing(u.uid, viewer.uid);
        }
        return v;
    }

    private List<UserV> userPage(List<UserRec> list, Http h, UserRec viewer) {
        List<UserV> out = new ArrayList<>();
        String offset = h.query("offset_id");
        boolean started = offset == null;
        for (UserRec u : list) {
            if (!started) {
                started = Long.toString(u.uid).equals(offset);
                continue;
            }
            if (out.size() == PAGE) {
                break;
            }
            out.add(userView(u, viewer));
        }
        return out;
    }

    // ---- docs ----

    private static final Comparator<DocRec> RECENT = (x, y) -> {
        int c = y.createdAt.compareTo(x.createdAt);
        return c != 0 ? c : Long.compare(y.id, x.id);
    };

    private static final Comparator<DocRec> BEST = (x, y) -> {
        int c = Integer.compare(y.likedBy.size(), x.likedBy.size());
        return c != 0 ? c : RECENT.compare(x, y);
    };

    /** Likes, comments and reposts, weighed down by age in hours. */
    private Comparator<DocRec> trending() {
        long now = System.currentTimeMillis();
        Map<Long, Double> score = new HashMap<>();
        for (DocRec d : docs.values()) {
            double hours = Math.max(0, now - d.createdAt.getTime()) / 3600000.0;
            score.put(d.id, (d.likedBy.size() + 2.0 * commentCount(d.id) + 3.0 * childCount(d.id) + 1)
                    / Math.pow(hours + 2, 1.5));
        }
        return (x, y) -> {
            int c = Double.compare(score.get(y.id), score.get(x.id));
            return c != 0 ? c : RECENT.compare(x, y);
        };
    }

    private List<DocRec> sorted(Predicate<DocRec> filter, Comparator<DocRec> order) {
        List<DocRec> list = new ArrayList<>();
        for (DocRec d : docs.values()) {
            if (!d.deleted && filter.test(d)) {
                list.add(d);
            }
        }
        list.sort(order);
        return list;
    }

    /** ALL: every doc of the user; EXCLUSIVE: only the user's originals (no parent). */
    private List<DocRec> userDocs(int uid, String mode) {
        boolean exclusive = "EXCLUSIVE".equalsIgnoreCase(mode);
        return sorted(d -> d.uid != null && d.uid == uid && (!exclusive || d.parentId == 0), RECENT);
    }

    /** The page after the doc named by offset_id (the first page without one). */
    private List<DocV> page(List<DocRec> list, Http h, UserRec viewer) {
        List<DocV> out = new ArrayList<>();
        String offset = h.query("offset_id");
        boolean started = offset == null;
        for (DocRec d : list) {
            if (!started) {
                started = Long.toString(d.id).equals(offset);
                continue;
            }
            if (out.size() == PAGE) {
                break;
            }
            out.add(docView(d, viewer));
        }
        return out;
    }

    private DocRec doc(String id) {
        DocRec d = docs.get(parseLong(id));
        if (d == null || d.deleted) {
            throw new Http.Status(404, "no such doc " + id);
        }
        return d;
    }

    private int commentCount(long docId) {
        int n = 0;
        for (CommentRec c : comments.values()) {
            if (c.docId == docId && !c.deleted) {
                n++;
            }
        }
        return n;
    }

    private int childCount(long docId) {
        int n = 0;
        for (DocRec d : docs.values()) {
            if (d.parentId == docId && !d.deleted) {
                n++;
            }
        }
        return n;
    }

    private DocV docView(DocRec d, UserRec viewer) {
        DocV v = new DocV();
        v.id = d.id;
        v.parentId = d.parentId;
        long root = d.id;
        DocRec cur = d;
        while (cur != null && cur.parentId != 0) {
            root = cur.parentId;
            cur = docs.get(cur.parentId);
        }
        v.originalId = root;
        v.description = d.description;
        v.createdAt = d.createdAt;
        v.content = d.content;
        v.contentPreview = d.content.size() > 0 ? d.content.get(0) : null;
        v.resultUrl = d.resultUrl;
        if (d.resultWidth > 0) {
            v.resultSize = new SizeV(d.resultWidth, d.resultHeight);
        }
        v.shareUrl = server.base + "/service.example/d/" + d.id;
        v.childrenUrl = server.base + "/service.example/api/v1/feed/children/" + d.id;
        v.likes = d.likedBy.size();
        v.amountChildren = childCount(d.id);
        v.amountComments = commentCount(d.id);
        v.user = d.uid == null ? null : userView(users.get(d.uid), viewer);
        v.steps = d.steps;
        v.isPro = d.isPro;
        v.isUn = d.isUn;
        v.animated = d.animated;
        v.faceDetection = d.faceDetection;
        v.figureDetection = d.figureDetection;
        v.clothesDetection = d.clothesDetection;
        v.animalDetection = d.animalDetection;
        v.catDetection = d.catDetection;
        v.dogDetection = d.dogDetection;
        v.hasSound = d.hasSound;
        v.isSkyChanger = d.isSkyChanger;
        v.backgroundReplacement = d.backgroundReplacement;
        v.resultType = d.resultType;
        if (viewer != null) {
            v.me = new MeV();
            v.me.liked = d.likedBy.contains(viewer.uid);
            v.me.bookmarked = d.bookmarkedBy.contains(viewer.uid);
            v.me.isOwner = d.uid != null && d.uid == viewer.uid;
            v.me.isFollowed = d.uid != null && isFollowing(viewer.uid, d.uid);
            v.me.isFollowing = d.uid != null && isFollowing(d.uid, viewer.uid);
        }
        return v;
    }

    private Object children(DocRec d, Http h, UserRec viewer) {
        JsonObject r = new JsonObject();
        r.add("feed", gson.toJsonTree(page(sorted(c -> c.parentId == d.id, RECENT), h, viewer)));
        r.add("self", gson.toJsonTree(docView(d, viewer)));
        DocRec root = d;
        while (root.parentId != 0 && docs.containsKey(root.parentId)) {
            root = docs.get(root.parentId);
        }
        r.add("original_author", root.uid == null ? null : gson.toJsonTree(userView(users.get(root.uid), viewer)));
        return r;
    }

    private Object docCall(Http h, String m, String[] s) throws IOException {
        int n = s.length;
        if (n == 1) {
            need(m, "POST");
            return createDoc(h.field("data"), requireUser(h), null);
        }
        DocRec d = doc(s[1]);
        if (n == 2) {
            switch (m) {
                case "GET":
                    return docView(d, optionalUser(h));
                case "PUT": {
                    UserRec me = requireOwner(h, d);
                    String data = h.field("data");
                    String description = data;
                    try {
                        JsonElement e = data == null ? null : new JsonParser().parse(data);
                        if (e != null && e.isJsonObject()) {
                            JsonElement desc = e.getAsJsonObject().get("description");
                            description = desc == null || desc.isJsonNull() ? null : desc.getAsString();
                        }
                    } catch (JsonSyntaxException ignored) {
                        // plain text description
                    }
                    d.description = description;
                    server.log("content: uid " + me.uid + " edited doc " + d.id);
                    return NO_BODY;
                }
                case "DELETE":
                    requireOwner(h, d);
                    d.deleted = true;
                    return NO_BODY;
                default:
                    throw new Http.Status(405, m);
            }
        }
        String action = s[2];
        switch (action) {
            case "like":
            case "unlike":
            case "bookmark":
            case "unbookmark": {
                need(m, "POST");
                UserRec me = requireUser(h);
                if ("like".equals(action)) {
                    if (d.likedBy.add(me.uid)) {
                        activity("like", d, me.uid, null);
                    }
                } else if ("unlike".equals(action)) {
                    d.likedBy.remove(me.uid);
                } else if ("bookmark".equals(action)) {
                    d.bookmarkedBy.add(me.uid);
                } else {
                    d.bookmarkedBy.remove(me.uid);
                }
                return NO_BODY;
            }
            case "abuse": {
                need(m, "POST");
                String text = h.field("text");
                d.abuse.add(text == null ? "" : text);
                server.log("content: abuse on doc " + d.id + ": " + text);
                return NO_BODY;
            }
            case "comments":
                need(m, "GET");
                return commentFeed(d, h, optionalUser(h));
            case "comment":
                if (n == 3) {
                    need(m, "POST");
                    return addComment(d, requireUser(h), h.field("text"), h.field("parent_id"));
                }
                CommentRec c = comments.get((int) parseLong(s[3]));
                if (c == null || c.deleted || c.docId != d.id) {
                    throw new Http.Status(404, "no such comment " + s[3]);
                }
                if (n == 4 && "GET".equals(m)) {
                    return commentView(c, optionalUser(h), true);
                }
                if (n == 4 && "DELETE".equals(m)) {
                    UserRec me = requireUser(h);
                    if (me.uid != c.uid && (d.uid == null || d.uid != me.uid)) {
                        throw new Http.Status(403, "only the author or the doc owner deletes a comment");
                    }
                    c.deleted = true;
                    return NO_BODY;
                }
                if (n == 5 && "abuse".equals(s[4])) {
                    need(m, "POST");
                    UserRec me = optionalUser(h);
                    c.abuseBy.add(me == null ? 0 : me.uid);
                    server.log("content: abuse on comment " + c.id);
                    return NO_BODY;
                }
                break;
            default:
                break;
        }
        throw new Http.Status(404, "no such doc call: " + m + " " + String.join("/", s));
    }

    private UserRec requireOwner(Http h, DocRec d) {
        UserRec me = requireUser(h);
        if (d.uid == null || d.uid != me.uid) {
            throw new Http.Status(403, "not your doc");
        }
        return me;
    }

    /** POST doc / authndoc: the NewDoc JSON (camelCase or snake_case keys) becomes a doc. */
    private Object createDoc(String data, UserRec owner, String vuid) {
        if (data == null || data.isEmpty()) {
            throw new Http.Status(400, "data is required");
        }
        JsonObject in;
        try {
            JsonElement e = snake(new JsonParser().parse(data));
            if (!e.isJsonObject()) {
                throw new Http.Status(400, "data must be a JSON object");
            }
            in = e.getAsJsonObject();
        } catch (JsonSyntaxException e) {
            throw new Http.Status(400, "data is not JSON: " + e.getMessage());
        }
        String resultUrl = str(in, "result_url");
        if (resultUrl == null) {
            throw new Http.Status(400, "result_url is required");
        }
        byte[] result = server.fetchImageBytes(resultUrl);
        if (result == null) {
            throw new Http.Status(400, "result_url is not on this server: " + resultUrl);
        }
        DocRec d = new DocRec();
        d.id = nextDocId++;
        d.uid = owner == null ? null : owner.uid;
        d.vuid = owner == null ? vuid : null;
        d.description = str(in, "description");
        d.createdAt = new Date();
        d.resultUrl = resultUrl;
        BufferedImage image = Images.decode(result);
        if (image != null) {
            d.resultWidth = image.getWidth();
            d.resultHeight = image.getHeight();
        }
        long parentId = in.has("parent_id") && !in.get("parent_id").isJsonNull() ? in.get("parent_id").getAsLong() : 0;
        if (parentId > 0) {
            DocRec parent = docs.get(parentId);
            if (parent == null || parent.deleted) {
                throw new Http.Status(400, "no such parent doc " + parentId);
            }
            d.parentId = parentId;
        }
        for (JsonElement c : arr(in, "content")) {
            d.content.add(contentOf(c.getAsJsonObject()));
        }
        for (JsonElement st : arr(in, "steps")) {
            JsonObject step = st.getAsJsonObject().deepCopy();
            String type = str(step, "type");
            if ("template".equals(type)) {
                long id = step.get("id").getAsLong();
                JsonObject effect = server.data.effect(id);
                if (effect == null) {
                    throw new Http.Status(400, "no such template " + id);
                }
                joinTemplate(d, effect);
                if (step.has("intermediate_content")) {
                    JsonArray contents = new JsonArray();
                    for (JsonElement c : step.getAsJsonArray("intermediate_content")) {
                        contents.add(c.isJsonObject() ? contentOf(c.getAsJsonObject()) : c);
                    }
                    step.add("intermediate_content", contents);
                }
            } else if (!"text".equals(type)) {
                throw new Http.Status(400, "step type must be template or text");
            }
            d.steps.add(step);
        }
        docs.put(d.id, d);
        if (d.parentId > 0 && d.uid != null) {
            activity("repost", docs.get(d.parentId), d.uid, null);
        }
        server.log("content: new doc " + d.id + " by " + (d.uid == null ? "anonymous vuid " + vuid : "uid " + d.uid)
                + " steps=" + d.steps.size());
        return docView(d, owner);
    }

    /** A NewDoc content: its url becomes the original, with the size of the image there when it is here. */
    private JsonObject contentOf(JsonObject c) {
        JsonObject out = c.deepCopy();
        String url = str(c, "url");
        if (url != null && !out.has("original_url")) {
            out.addProperty("original_url", url);
        }
        String original = str(out, "original_url");
        if (original != null && !out.has("original_size")) {
            BufferedImage image = Images.decode(server.fetchImageBytes(original));
            if (image != null) {
                out.add("original_size", size(image.getWidth(), image.getHeight()));
            }
        }
        return out;
    }

    private static void joinTemplate(DocRec d, JsonObject effect) {
        d.isPro |= !"free".equals(str(effect, "type"));
        d.isUn |= flag(effect, "un");
        d.animated |= flag(effect, "animated");
        d.faceDetection |= flag(effect, "faceDetection");
        d.figureDetection |= flag(effect, "figureDetection");
        d.clothesDetection |= flag(effect, "clothesDetection");
        d.animalDetection |= flag(effect, "animalFaceDetection");
        d.catDetection |= flag(effect, "catFaceDetection");
        d.dogDetection |= flag(effect, "dogFaceDetection");
        d.hasSound |= flag(effect, "hasSound");
        d.isSkyChanger |= flag(effect, "skyChanger");
        d.backgroundReplacement |= flag(effect, "backgroundReplacement");
        d.resultType = Math.max(d.resultType, effect.has("resultType") ? effect.get("resultType").getAsInt() : 0);
    }

    private static boolean usesTemplate(DocRec d, long templateId) {
        for (JsonElement st : d.steps) {
            JsonObject step = st.getAsJsonObject();
            if ("template".equals(str(step, "type")) && step.has("id") && step.get("id").getAsLong() == templateId) {
                return true;
            }
        }
        return false;
    }

    private void activity(String type, DocRec d, int fromUid, Integer commentId) {
        if (d.uid == null || d.uid == fromUid) {
            return;
        }
        ActivityRec a = new ActivityRec();
        a.id = nextActivityId++;
        a.type = type;
        a.toUid = d.uid;
        a.fromUid = fromUid;
        a.docId = d.id;
        a.commentId = commentId;
        activities.add(a);
    }

    private Object activities(UserRec me, Http h) {
        List<ActivityRec> mine = new ArrayList<>();
        for (int i = activities.size() - 1; i >= 0; i--) {
            ActivityRec a = activities.get(i);
            DocRec d = docs.get(a.docId);
            if (a.toUid == me.uid && d != null && !d.deleted) {
                mine.add(a);
            }
        }
        String offset = h.query("offset_id");
        boolean started = offset == null;
        JsonArray out = new JsonArray();
        for (ActivityRec a : mine) {
            if (!started) {
                started = Long.toString(a.id).equals(offset);
                continue;
            }
            if (out.size() == PAGE) {
                break;
            }
            JsonObject o = new JsonObject();
            o.addProperty("id", a.id);
            o.addProperty("type", "comment".equals(a.type) ? "new_comment" : a.type);
            o.add("user", gson.toJsonTree(userView(users.get(a.fromUid), me)));
            o.add("doc", gson.toJsonTree(docView(docs.get(a.docId), me)));
            if (a.commentId != null && comments.containsKey(a.commentId)) {
                o.add("comment", gson.toJsonTree(commentView(comments.get(a.commentId), me, false)));
            }
            o.addProperty("created_at", format(a.createdAt));
            o.addProperty("is_new", a.createdAt.getTime() > me.activitiesSeenAt);
            out.add(o);
        }
        if (offset == null) {
            me.activitiesSeenAt = System.currentTimeMillis();
        }
        return out;
    }

    // ---- comments ----

    private Object commentFeed(DocRec d, Http h, UserRec viewer) {
        List<CommentRec> list = new ArrayList<>();
        for (CommentRec c : comments.values()) {
            if (c.docId == d.id && !c.deleted) {
                list.add(c);
            }
        }
        list.sort(Comparator.comparing((CommentRec c) -> c.createdAt).thenComparingInt(c -> c.id));
        String offset = h.query("offset_id");
        boolean started = offset == null;
        List<CommentV> out = new ArrayList<>();
        for (CommentRec c : list) {
            if (!started) {
                started = Integer.toString(c.id).equals(offset);
                continue;
            }
            if (out.size() == PAGE) {
                break;
            }
            out.add(commentView(c, viewer, true));
        }
        CommentFeedV feed = new CommentFeedV();
        feed.comments = out;
        // The author's description leads the thread as its first entry.
        if (offset == null && d.description != null && !d.description.isEmpty() && d.uid != null) {
            CommentV owner = new CommentV();
            owner.docId = d.id;
            owner.text = d.description;
            owner.createdAt = d.createdAt;
            owner.user = userView(users.get(d.uid), viewer);
            if (viewer != null) {
                owner.me = new MeV();
                owner.me.isOwner = viewer.uid == d.uid;
            }
            feed.commentOwner = owner;
        }
        return feed;
    }

    private CommentV commentView(CommentRec c, UserRec viewer, boolean withParent) {
        CommentV v = new CommentV();
        v.docId = c.docId;
        v.id = c.id;
        v.text = c.text;
        v.createdAt = c.createdAt;
        v.user = userView(users.get(c.uid), viewer);
        if (viewer != null) {
            v.me = new MeV();
            v.me.isOwner = viewer.uid == c.uid;
        }
        if (withParent && c.parentId != null && comments.containsKey(c.parentId)) {
            v.parent = commentView(comments.get(c.parentId), viewer, false);
        }
        return v;
    }

    private Object addComment(DocRec d, UserRec me, String text, String parentId) {
        if (text == null || text.trim().isEmpty()) {
            throw new Http.Status(400, "text is required");
        }
        CommentRec c = new CommentRec();
        c.id = nextCommentId++;
        c.docId = d.id;
        c.uid = me.uid;
        c.text = text;
        if (parentId != null && !parentId.isEmpty() && parseLong(parentId) > 0) {
            CommentRec parent = comments.get((int) parseLong(parentId));
            if (parent == null || parent.docId != d.id || parent.deleted) {
                throw new Http.Status(400, "no such parent comment " + parentId);
            }
            c.parentId = parent.id;
        }
        comments.put(c.id, c);
        activity("new_comment", d, me.uid, c.id);
        return NO_BODY;
    }

    // ---- search ----

    private static final Pattern HASHTAG = Pattern.compile("#([\\p{L}\\p{N}_]+)");

    private Object search(Http h, String m, String[] s) throws IOException {
        UserRec viewer = optionalUser(h);
        if (s.length == 1) {
            need(m, "GET");
            String q = h.query("q");
            if (q == null || q.trim().isEmpty()) {
                throw new Http.Status(400, "q is required");
            }
            String term = q.trim().toLowerCase(Locale.ROOT).replaceFirst("^#", "");
            return page(sorted(d -> d.description != null && d.description.toLowerCase(Locale.ROOT).contains(term), BEST), h, viewer);
        }
        switch (s[1]) {
            case "trending":
            case "best": {
                List<TagV> tags = tags();
                if ("best".equals(s[1])) {
                    tags.sort((x, y) -> y.amountResults - x.amountResults);
                }
                return tags;
            }
            case "hints": {
                String q = h.query("q") == null ? "" : h.query("q").trim().toLowerCase(Locale.ROOT).replaceFirst("^#", "");
                List<TagV> out = new ArrayList<>();
                for (TagV t : tags()) {
                    if (t.term.startsWith(q)) {
                        out.add(t);
                    }
                }
                return out;
            }
            case "batch": {
                List<DocV> out = new ArrayList<>();
                String ids = h.query("ids");
                if (ids != null) {
                    for (String id : ids.split(",")) {
                        if (NUM.matcher(id.trim()).matches()) {
                            DocRec d = docs.get(Long.parseLong(id.trim()));
                            if (d != null && !d.deleted) {
                                out.add(docView(d, viewer));
                            }
                        }
                    }
                }
                return out;
            }
            case "similar":
                need(m, "POST");
                return similar(h, viewer);
            default:
                throw new Http.Status(404, "no such search call: " + s[1]);
        }
    }

    /** Hashtags of live docs, ordered by the trending order of the docs that carry them. */
    private List<TagV> tags() {
        Map<String, TagV> tags = new LinkedHashMap<>();
        for (DocRec d : sorted(x -> x.description != null, trending())) {
            Matcher matcher = HASHTAG.matcher(d.description);
            Set<String> seen = new LinkedHashSet<>();
            while (matcher.find()) {
                seen.add(matcher.group(1).toLowerCase(Locale.ROOT));
            }
            for (String term : seen) {
                TagV t = tags.computeIfAbsent(term, k -> {
                    TagV v = new TagV();
                    v.term = k;
                    v.createdAt = d.createdAt;
                    return v;
                });
                t.amountResults++;
                if (d.createdAt.before(t.createdAt)) {
                    t.createdAt = d.createdAt;
                }
            }
        }
        return new ArrayList<>(tags.values());
    }

    /**
     * search/similar: the image at content_url, cropped ("l,t,r,b" fractions), flipped and rotated as sent, is
     * compared by a 4x4 colour grid with each doc's first photo; the closest come first.
     */
    private Object similar(Http h, UserRec viewer) throws IOException {
        String url = h.field("content_url");
        if (url == null) {
            throw new Http.Status(400, "content_url is required");
        }
        BufferedImage image = Images.decode(server.fetchImageBytes(url));
        if (image == null) {
            throw new Http.Status(400, "content_url is no image on this server");
        }
        String crop = h.field("crop");
        if (crop != null && !crop.isEmpty()) {
            String[] parts = crop.split(",");
            if (parts.length == 4) {
                BufferedImage cropped = Images.cropFraction(image, Float.parseFloat(parts[0]), Float.parseFloat(parts[1]),
                        Float.parseFloat(parts[2]), Float.parseFloat(parts[3]));
                if (cropped != null) {
                    image = cropped;
                }
            }
        }
        image = Images.flip(image, (int) parseLong(h.field("flip") == null ? "0" : h.field("flip")));
        image = Images.rotate(image, (int) parseLong(h.field("rotate") == null ? "0" : h.field("rotate")));
        int[] target = signature(image);
        Map<Long, Double> distance = new HashMap<>();
        for (DocRec d : docs.values()) {
            if (d.deleted || d.content.size() == 0) {
                continue;
            }
            String original = str(d.content.get(0).getAsJsonObject(), "original_url");
            int[] sig = original == null ? null : signatures.computeIfAbsent(original, u -> {
                BufferedImage img = Images.decode(server.fetchImageBytes(u));
                return img == null ? null : signature(img);
            });
            if (sig != null) {
                double sum = 0;
                for (int i = 0; i < sig.length; i++) {
                    sum += Math.abs(sig[i] - target[i]);
                }
                distance.put(d.id, sum);
            }
        }
        List<DocRec> list = sorted(d -> distance.containsKey(d.id), Comparator.comparingDouble(d -> distance.get(d.id)));
        return page(list, h, viewer);
    }

    private static int[] signature(BufferedImage image) {
        BufferedImage small = Images.scale(image, 4, 4);
        int[] sig = new int[48];
        for (int y = 0; y < 4; y++) {
            for (int x = 0; x < 4; x++) {
                int p = small.getRGB(x, y);
                int i = (y * 4 + x) * 3;
                sig[i] = (p >> 16) & 0xff;
                sig[i + 1] = (p >> 8) & 0xff;
                sig[i + 2] = p & 0xff;
            }
        }
        return sig;
    }

    // ---- effects ----

    private Object effectsOf(int uid, Http h) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject e : effects) {
            if (e.has("owner") && e.get("owner").getAsInt() == uid) {
                list.add(e);
            }
        }
        return effectPage(list, h);
    }

    private Object communityEffects(Http h) {
        String ids = h.query("ids");
        if (ids != null) {
            Set<String> wanted = new LinkedHashSet<>();
            for (String id : ids.split(",")) {
                wanted.add(id.trim());
            }
            JsonArray out = new JsonArray();
            for (JsonObject e : effects) {
                if (wanted.contains(e.get("id").getAsString())) {
                    out.add(effectView(e));
                }
            }
            return out;
        }
        return effectPage(effects, h);
    }

    /** Newest (highest id) first, PAGE at a time from the numeric offset. */
    private JsonArray effectPage(Collection<JsonObject> list, Http h) {
        List<JsonObject> sorted = new ArrayList<>(list);
        sorted.sort((x, y) -> Long.compare(y.get("id").getAsLong(), x.get("id").getAsLong()));
        int offset = Math.max(0, ImageSearch.parseInt(h.query("offset"), 0));
        JsonArray out = new JsonArray();
        for (int i = offset; i < Math.min(sorted.size(), offset + PAGE); i++) {
            out.add(effectView(sorted.get(i)));
        }
        return out;
    }

    /** The config's camelCase effect in the API's snake_case, with its owner as user. */
    private JsonElement effectView(JsonObject e) {
        JsonObject copy = e.deepCopy();
        JsonElement owner = copy.remove("owner");
        JsonObject out = snake(copy).getAsJsonObject();
        if (owner != null && users.containsKey(owner.getAsInt())) {
            out.add("user", gson.toJsonTree(userView(users.get(owner.getAsInt()), null)));
        }
        return out;
    }

    // ---- share page ----

    private void sharePage(Http h, String id) throws IOException {
        DocRec d;
        synchronized (this) {
            d = docs.get(parseLong(id));
        }
        if (d == null || d.deleted) {
            throw new Http.Status(404, "no such doc " + id);
        }
        String title = d.description == null ? "" : Processing.escape(d.description);
        h.send(200, "text/html; charset=utf-8", ("<!doctype html><html><head><title>" + title + "</title></head><body>"
                + "<img src=\"" + d.resultUrl + "\" alt=\"\"><p>" + title + "</p></body></html>")
                .getBytes(java.nio.charset.StandardCharsets.UTF_8), null);
    }

    // ---- helpers ----

    private static void need(String method, String wanted) {
        if (!wanted.equals(method)) {
            throw new Http.Status(405, wanted + " expected");
        }
    }

    private static long parseLong(String s) {
        if (s == null || !NUM.matcher(s.trim()).matches()) {
            throw new Http.Status(400, "number expected: " + s);
        }
        return Long.parseLong(s.trim());
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static JsonArray arr(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    private static boolean flag(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e == null || e.isJsonNull()) {
            return false;
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        return p.isBoolean() ? p.getAsBoolean() : p.getAsDouble() != 0;
    }

    private static JsonObject size(int w, int h) {
        JsonObject o = new JsonObject();
        o.addProperty("width", w);
        o.addProperty("height", h);
        return o;
    }

    private static Date date(String s, Date fallback) {
        if (s == null) {
            return fallback;
        }
        try {
            SimpleDateFormat f = new SimpleDateFormat(DATE_FORMAT, Locale.US);
            return f.parse(s);
        } catch (ParseException e) {
            return fallback;
        }
    }

    private static String format(Date d) {
        SimpleDateFormat f = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        f.setTimeZone(TimeZone.getDefault());
        return f.format(d);
    }

    /** Object keys camelCase -> snake_case, all the way down (keys already in snake_case stay). */
    static JsonElement snake(JsonElement e) {
        if (e.isJsonObject()) {
            JsonObject out = new JsonObject();
            for (Map.Entry<String, JsonElement> entry : e.getAsJsonObject().entrySet()) {
                out.add(toSnake(entry.getKey()), snake(entry.getValue()));
            }
            return out;
        }
        if (e.isJsonArray()) {
            JsonArray out = new JsonArray();
            for (JsonElement x : e.getAsJsonArray()) {
                out.add(snake(x));
            }
            return out;
        }
        return e;
    }

    private static final Function<String, String> SNAKE = key -> {
        StringBuilder sb = new StringBuilder();
        for (char c : key.toCharArray()) {
            if (Character.isUpperCase(c)) {
                sb.append('_').append(Character.toLowerCase(c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    };

    static String toSnake(String key) {
        return SNAKE.apply(key);
    }

    // ---- views (RestClient's Gson turns the field names into snake_case) ----

    static final class MeV {
        boolean liked, bookmarked, isOwner, isFollowed, isFollowing;
    }

    static final class SocialItemV {
        String fullname, id, profileUrl, username;
    }

    static final class SocialV {
        SocialItemV fb, ig, gl;
    }

    static final class UserV {
        int uid;
        String firstName, lastName, name, profilePicture;
        boolean communityEffects;
        int likes, following, followers;
        boolean isNew;
        MeV me;
        SocialV social;
        String shareUrl;
    }

    static final class SizeV {
        int width, height;

        SizeV(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    static final class DocV {
        long id, parentId, originalId;
        String description;
        Date createdAt;
        boolean isPro, isUn;
        String childrenUrl;
        JsonArray content;
        JsonElement contentPreview;
        String resultUrl;
        SizeV resultSize;
        String shareUrl;
        int likes, amountChildren, amountComments;
        MeV me;
        UserV user;
        JsonArray steps;
        boolean faceDetection, figureDetection, clothesDetection, animalDetection, catDetection, dogDetection, hasSound,
                isSkyChanger, backgroundReplacement, animated;
        int resultType;
        String resultVideoUrl;
    }

    static final class UserResultV {
        int sumLikes, sumDocs, newLikes, newFollowers;
        UserV user;
        List<DocV> feed;
    }

    static final class CommentV {
        long docId;
        int id;
        MeV me;
        CommentV parent;
        String text;
        Date createdAt;
        UserV user;
    }

    static final class CommentFeedV {
        List<CommentV> comments;
        CommentV commentOwner;
    }

    static final class TagV {
        Date createdAt;
        String term;
        int amountResults;
    }
}
