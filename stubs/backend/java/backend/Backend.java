package backend;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The stand-in backend's data and every answer it gives, computed from the data file plus what
 * the POST calls change (kept in memory only). Not thread-safe: BackendServer locks it per call.
 */
final class Backend {
    static final String IMG = "http://threesixty.us/backend/img/";
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final int PAGE = 20;

    private final List<Map<String, Object>> places;
    private final List<Map<String, Object>> areas;
    private final List<Map<String, Object>> users;
    private final Map<String, Map<String, Object>> placeById = new LinkedHashMap<>();
    private final Map<String, Map<String, Integer>> votes = new HashMap<>();     // place -> fb_id -> 5 or 0
    private final Map<String, Map<String, String>> favourites = new HashMap<>(); // fb_id -> place -> created
    private final Map<String, List<Map<String, Object>>> tips = new HashMap<>(); // place -> tips, oldest first
    final List<Map<String, String>> reports = new ArrayList<>();
    final Map<String, Map<String, String>> logins = new LinkedHashMap<>();      // fb_id -> last login fields

    Backend(Object data) {
        Map<String, Object> d = obj(data);
        places = objs(d.get("places"));
        areas = objs(d.get("areas"));
        users = objs(d.get("users"));
        for (Map<String, Object> p : places) {
            String id = s(p, "id");
            placeById.put(id, p);
            Map<String, Integer> v = new LinkedHashMap<>();
            if (p.get("votes") != null) obj(p.get("votes")).forEach((k, x) -> v.put(k, ((Number) x).intValue()));
            votes.put(id, v);
            List<Map<String, Object>> t = new ArrayList<>();
            for (Map<String, Object> x : objs(p.get("tips"))) {
                t.add(row("content", s(x, "content"), "created", s(x, "created"), "name", s(x, "user"), "user_id", s(x, "user_id")));
            }
            t.sort(Comparator.comparing((Map<String, Object> x) -> s(x, "created")));
            tips.put(id, t);
        }
        for (Map<String, Object> u : users) {
            Map<String, String> f = new LinkedHashMap<>();
            for (Map<String, Object> x : objs(u.get("favourites"))) f.put(s(x, "place_id"), s(x, "created"));
            favourites.put(s(u, "fb_id"), f);
        }
    }

    // ---- GET calls: route is the two path segments after /backend, q the key/value segments ----

    Object get(String route, Map<String, String> q) {
        String pid = q.get("place_id");
        Map<String, Object> p = pid == null ? null : placeById.get(pid);
        switch (route) {
            case "rest/recommend": return recommend(q);
            case "rest/nearby_merchant": return nearbyMerchant(q);
            case "rest_search/nearby_category": return nearbyCategory(q);
            case "rest_search/place": return search(q, false);
            case "rest_search/place_location": return search(q, true);
            case "rest/tag_area": return tagArea(q.getOrDefault("state", ""));
            case "rest_search/explore": return explore(q);
            case "rest/promotion": return promotions();
            case "rest/favourite": return favouriteList(q.getOrDefault("fb_id", ""));
            case "rest/place": return p == null ? list() : list(details(p));
            case "rest/bizhour_v2": return p == null ? list() : list(p.getOrDefault("bizhour", row()));
            case "rest/tipplace": return tipList(pid, q.get("sort"));
            case "rest/tipplace_v2": return row("result", tipList(pid, q.get("sort")), "penangLangUrl", p == null ? "" : s(p, "penanglang_url"));
            case "rest/rating_user": {
                Integer v = votes.getOrDefault(pid, Collections.emptyMap()).get(q.get("fb_id"));
                return v == null ? list() : list(row("rate", String.valueOf(v)));
            }
            case "rest/check_favourite": return row("fav_status", favStatus(pid, q.get("fb_id")));
            case "rest/promotion_place": {
                Map<String, Object> pr = promo(p);
                return row("promo", s(pr, "promo"), "promo_desc", s(pr, "promo_desc"), "show_entitle", s(pr, "show_entitle"), "content", s(pr, "terms"));
            }
            case "rest/photo": {
                List<Object> out = new ArrayList<>();
                if (p != null) for (Map<String, Object> ph : objs(p.get("photos"))) out.add(row("imgurl", s(ph, "imgurl"), "primary_pic", s(ph, "primary_pic")));
                return out;
            }
            default: return null;
        }
    }

    private Object recommend(Map<String, String> q) {
        String fb = q.getOrDefault("fb_id", "0");
        double lat = num(q, "lat"), lon = num(q, "lon");
        List<Map<String, Object>> found = near(lat, lon, num(q, "distance"), q.get("cat"), "1".equals(q.get("bizhour")));
        found.sort(Comparator.comparingDouble((Map<String, Object> p) -> -avg(p))
                .thenComparingInt(p -> -votes.get(s(p, "id")).size())
                .thenComparingDouble(p -> km(p, lat, lon)));
        List<Object> result = new ArrayList<>();
        for (Map<String, Object> p : found.subList(0, Math.min(PAGE, found.size()))) {
            Map<String, Object> r = card(p, fb);
            List<Map<String, Object>> t = tips.get(s(p, "id"));
            Map<String, Object> last = t.isEmpty() ? row() : t.get(t.size() - 1);
            r.put("tips", s(last, "content"));
            r.put("tips_name", s(last, "name"));
            result.add(r);
        }
        return row("result", result);
    }

    private Object nearbyMerchant(Map<String, String> q) {
        double lat = num(q, "lat"), lon = num(q, "lon");
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> p : near(lat, lon, Double.MAX_VALUE, null, false)) {
            if (!Boolean.TRUE.equals(p.get("sponsored"))) continue;
            Map<String, Object> r = card(p, q.getOrDefault("fb_id", "0"));
            r.put("distance", km(p, lat, lon));
            out.add(r);
        }
        return out;
    }

    private Object nearbyCategory(Map<String, String> q) {
        double lat = num(q, "lat"), lon = num(q, "lon");
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> p : page(near(lat, lon, num(q, "distance"), q.get("c"), "1".equals(q.get("bizhour"))), q)) {
            out.add(row("imgurl", image(p), "name", s(p, "name"), "address", s(p, "address"), "cuisine", names(p, "cuisine", ""),
                    "dining", names(p, "dining", ""), "features", names(p, "features", ""), "pid", s(p, "id"),
                    "avg_rating", avg(p), "distance", km(p, lat, lon)));
        }
        return out;
    }

    /** Every word of the query must appear in the name, the address or a category name. */
    private Object search(Map<String, String> q, boolean located) {
        String[] words = q.getOrDefault("query", "").trim().toLowerCase(Locale.ROOT).split("\\s+");
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> p : places) {
            String hay = (s(p, "name") + " " + s(p, "address") + " " + names(p, "cuisine", "") + " "
                    + names(p, "dining", "") + " " + names(p, "features", "")).toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String w : words) all &= hay.contains(w);
            if (all) found.add(p);
        }
        double lat = located ? num(q, "lat") : 0, lon = located ? num(q, "lon") : 0;
        if (located) found.sort(Comparator.comparingDouble(p -> km(p, lat, lon)));
        else found.sort(Comparator.comparing(p -> s(p, "name")));
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> p : found) {
            Map<String, Object> r = row("imgurl", image(p), "name", s(p, "name"), "address", s(p, "address"), "pid", s(p, "id"),
                    "cuisine", names(p, "cuisine", ""), "dining", names(p, "dining", ""), "features", names(p, "features", ""),
                    "avg_rating", avg(p));
            if (located) r.put("distance", km(p, lat, lon));
            out.add(r);
        }
        return out;
    }

    private Object tagArea(String state) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> a : areas) {
            if (s(a, "state").equalsIgnoreCase(state.trim())) out.add(row("name", s(a, "name"), "tag_location_id", s(a, "tag_location_id")));
        }
        return out;
    }

    private Object explore(Map<String, String> q) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> p : places) {
            if (s(p, "area").equals(q.get("tag_id")) && s(p, "state").equalsIgnoreCase(q.getOrDefault("location", "").trim())) found.add(p);
        }
        found.sort(Comparator.comparing(p -> s(p, "name")));
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> p : page(found, q)) {
            out.add(row("imgurl", image(p), "place_name", s(p, "name"), "pid", s(p, "id"), "cuisine", names(p, "cuisine", ""),
                    "dining", names(p, "dining", ""), "features", names(p, "features", "")));
        }
        return out;
    }

    private Object promotions() {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> p : places) {
            Map<String, Object> pr = promo(p);
            if (!pr.isEmpty()) out.add(row("place_id", s(p, "id"), "promo", s(pr, "promo"), "promo_desc", s(pr, "promo_desc")));
        }
        return out;
    }

    private Object favouriteList(String fb) {
        List<Object> out = new ArrayList<>();
        for (Map.Entry<String, String> f : favourites.getOrDefault(fb, Collections.emptyMap()).entrySet()) {
            Map<String, Object> p = placeById.get(f.getKey());
            out.add(row("created", f.getValue(), "pid", f.getKey(), "name", s(p, "name"), "imgurl", image(p),
                    "cuisine", names(p, "cuisine", ""), "dining", names(p, "dining", ""), "features", names(p, "features", "")));
        }
        return out;
    }

    private Map<String, Object> details(Map<String, Object> p) {
        Map<String, Object> geo = obj(p.get("geo"));
        String all = String.join(", ", nonEmpty(names(p, "cuisine", ""), names(p, "dining", ""), names(p, "features", "")));
        return row("pid", s(p, "id"), "name", s(p, "name"), "address", s(p, "address"), "avg_rating", avg(p),
                "geo_lat", s(geo, "lat"), "geo_lon", s(geo, "lon"), "cat_name_list", all.isEmpty() ? "null" : all,
                "phone_mobile", s(p, "phone_mobile"), "phone_office", s(p, "phone_office"), "open_now", openNow(p) ? "Y" : "N",
                "penanglang_url", s(p, "penanglang_url"), "voted_count", String.valueOf(votes.get(s(p, "id")).size()),
                "cuisine", names(p, "cuisine", "null"), "dining", names(p, "dining", "null"), "features", names(p, "features", "null"));
    }

    /** Oldest first; "desc" gives newest first. */
    private List<Object> tipList(String pid, String sort) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> t : tips.getOrDefault(pid, Collections.emptyList())) {
            out.add(row("content", t.get("content"), "created", t.get("created"), "place_id", pid, "name", t.get("name"), "user_id", t.get("user_id")));
        }
        if ("desc".equals(sort)) Collections.reverse(out);
        return out;
    }

    // ---- POST calls ----

    boolean tokenOk(Map<String, String> form) {
        Map<String, Object> u = user(form.get("fb_id"));
        return u != null && s(u, "token").equals(form.get("token"));
    }

    /** Answers null for an unknown call or place (404); IllegalArgumentException means 400. */
    Object post(String route, Map<String, String> f) {
        String fb = f.get("fb_id"), pid = f.get("place_id");
        Map<String, String> kept = new LinkedHashMap<>(f);
        kept.remove("token");
        kept.put("at", now());
        if (route.equals("login_check/check")) {
            logins.put(fb, kept);
            return row("status", "ok", "fb_id", fb);
        }
        Map<String, Object> p = pid == null ? null : placeById.get(pid);
        if (p == null) return null;
        switch (route) {
            case "rest/like": {
                String st = f.getOrDefault("status", "");
                if (!st.equals("1") && !st.equals("-1")) throw new IllegalArgumentException("status must be 1 or -1");
                votes.get(pid).put(fb, st.equals("1") ? 5 : 0);
                return row("avg_rating", avg(p), "voted_count", String.valueOf(votes.get(pid).size()));
            }
            case "rest/favourite":
                favourites.computeIfAbsent(fb, k -> new LinkedHashMap<>()).putIfAbsent(pid, now());
                return row("fav_status", "Y");
            case "rest/unfavourite":
                favourites.computeIfAbsent(fb, k -> new LinkedHashMap<>()).remove(pid);
                return row("fav_status", "N");
            case "rest/tip": {
                String content = f.getOrDefault("tip_content", "").trim();
                if (content.isEmpty()) throw new IllegalArgumentException("tip_content is empty");
                Map<String, String> login = logins.getOrDefault(fb, Collections.emptyMap());
                String name = login.getOrDefault("name", "").isEmpty() ? s(obj(user(fb).get("profile")), "name") : login.get("name");
                Map<String, Object> t = row("content", content, "created", now(), "name", name, "user_id", fb);
                tips.get(pid).add(t);
                return row("status", "ok", "tip", t);
            }
            case "rest/report_data":
                reports.add(kept);
                return row("status", "ok");
            default:
                return null;
        }
    }

    /** Graph's "me" for an access token, or null when no user has it. */
    Object graphMe(String token) {
        // Only tokens listed with a user in the data file are recognised here, and that user's
        // stored profile is returned exactly as written there. The real Graph API instead checks
        // tokens that it issued itself, and it answers an unknown or expired token with an error
        // response rather than with nothing.
        for (Map<String, Object> u : users) if (token != null && s(u, "token").equals(token)) return u.get("profile");
        return null;
    }

    // ---- helpers ----

    /** Places of category cat (any when null) within km of (lat, lon), open now if asked, nearest first. */
    private List<Map<String, Object>> near(double lat, double lon, double maxKm, String cat, boolean openOnly) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> p : places) {
            if (cat != null && !((List<?>) p.getOrDefault("category_ids", list())).contains(cat)) continue;
            if (km(p, lat, lon) > maxKm || (openOnly && !openNow(p))) continue;
            out.add(p);
        }
        out.sort(Comparator.comparingDouble(p -> km(p, lat, lon)));
        return out;
    }

    private Map<String, Object> card(Map<String, Object> p, String fb) {
        Map<String, Object> pr = promo(p);
        String pid = s(p, "id");
        Integer v = votes.get(pid).get(fb);
        return row("url", image(p), "name", s(p, "name"), "address", s(p, "address"), "place_id", pid,
                "voted_count", String.valueOf(votes.get(pid).size()), "open_now", openNow(p) ? "Y" : "N",
                "promo_title", s(pr, "promo"), "promo_desc", s(pr, "promo_desc"), "show_entitle", s(pr, "show_entitle"),
                "terms_content", s(pr, "terms"), "like_status", v == null ? "-1" : String.valueOf(v),
                "fav_status", favStatus(pid, fb), "avg_rating", avg(p));
    }

    private static List<Map<String, Object>> page(List<Map<String, Object>> all, Map<String, String> q) {
        int n;
        try {
            n = Math.max(1, Integer.parseInt(q.getOrDefault("page", "1").trim()));
        } catch (NumberFormatException e) {
            n = 1;
        }
        int from = Math.min(all.size(), (n - 1) * PAGE);
        return all.subList(from, Math.min(all.size(), from + PAGE));
    }

    /** Haversine distance in km. */
    static double km(Map<String, Object> p, double lat, double lon) {
        Map<String, Object> geo = obj(p.get("geo"));
        double la = Math.toRadians(((Number) geo.get("lat")).doubleValue()), lo = Math.toRadians(((Number) geo.get("lon")).doubleValue());
        double dla = la - Math.toRadians(lat), dlo = lo - Math.toRadians(lon);
        double h = Math.pow(Math.sin(dla / 2), 2) + Math.cos(la) * Math.cos(Math.toRadians(lat)) * Math.pow(Math.sin(dlo / 2), 2);
        return 2 * 6371.0 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /**
     * Open now from the business hours: day codes "0" Sunday .. "6" Saturday, longer codes such as
     * "1b" another period that day; open_always "Y" is all day; an end not after the begin runs
     * past midnight into the next day.
     */
    static boolean openNow(Map<String, Object> p) {
        LocalDateTime now = LocalDateTime.now(ZoneId.of(System.getProperty("backend.zone", ZoneId.systemDefault().getId())));
        int today = now.getDayOfWeek().getValue() % 7, yesterday = (today + 6) % 7;
        int mins = now.getHour() * 60 + now.getMinute();
        Object hours = p.get("bizhour");
        if (hours == null) return false;
        for (Map.Entry<String, Object> e : obj(hours).entrySet()) {
            int day = e.getKey().charAt(0) - '0';
            Map<String, Object> h = obj(e.getValue());
            if (day == today && "Y".equals(h.get("open_always"))) return true;
            if (h.get("hour_begin") == null || h.get("hour_end") == null) continue;
            int begin = minutes(s(h, "hour_begin")), end = minutes(s(h, "hour_end"));
            if (day == today && mins >= begin && (mins < end || end <= begin)) return true;
            if (day == yesterday && end <= begin && mins < end) return true;
        }
        return false;
    }

    private static int minutes(String hhmm) {
        String[] t = hhmm.split(":");
        return Integer.parseInt(t[0].trim()) * 60 + Integer.parseInt(t[1].trim());
    }

    private double avg(Map<String, Object> p) {
        Map<String, Integer> v = votes.get(s(p, "id"));
        return v.isEmpty() ? 0.0 : v.values().stream().mapToInt(Integer::intValue).average().getAsDouble();
    }

    private String favStatus(String pid, String fb) {
        return favourites.getOrDefault(fb, Collections.emptyMap()).containsKey(pid) ? "Y" : "N";
    }

    private static Map<String, Object> promo(Map<String, Object> p) {
        return p == null || p.get("promotion") == null ? row() : obj(p.get("promotion"));
    }

    /** The primary photo's URL, else the first photo's, else a generic image of the stand-in. */
    private static String image(Map<String, Object> p) {
        String first = null;
        for (Map<String, Object> ph : objs(p == null ? null : p.get("photos"))) {
            if ("1".equals(ph.get("primary_pic"))) return s(ph, "imgurl");
            if (first == null) first = s(ph, "imgurl");
        }
        return first != null ? first : IMG + "place.png";
    }

    /** The names in one of cuisine, dining, features joined with ", ", or none when empty. */
    private static String names(Map<String, Object> p, String key, String none) {
        List<String> n = new ArrayList<>();
        for (Object x : (List<?>) (p == null ? list() : p.getOrDefault(key, list()))) n.add(String.valueOf(x));
        return n.isEmpty() ? none : String.join(", ", n);
    }

    private static List<String> nonEmpty(String... parts) {
        List<String> out = new ArrayList<>();
        for (String x : parts) if (!x.isEmpty()) out.add(x);
        return out;
    }

    private Map<String, Object> user(String fb) {
        for (Map<String, Object> u : users) if (s(u, "fb_id").equals(fb)) return u;
        return null;
    }

    private static double num(Map<String, String> q, String k) {
        try {
            return Double.parseDouble(q.getOrDefault(k, "").trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(k + " must be a number");
        }
    }

    private static String now() {
        return LocalDateTime.now().format(STAMP);
    }

    static Map<String, Object> row(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int k = 0; k + 1 < kv.length; k += 2) m.put((String) kv[k], kv[k + 1]);
        return m;
    }

    private static List<Object> list(Object... items) {
        List<Object> l = new ArrayList<>();
        Collections.addAll(l, items);
        return l;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> obj(Object o) {
        return (Map<String, Object>) o;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> objs(Object o) {
        return o == null ? new ArrayList<>() : (List<Map<String, Object>>) o;
    }

    static String s(Map<String, ?> m, String k) {
        Object v = m == null ? null : m.get(k);
        return v == null ? "" : v.toString();
    }
}
