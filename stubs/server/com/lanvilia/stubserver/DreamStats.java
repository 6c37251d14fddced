/*
 * Part of the stand-in API server (see ApiServer): computes the statistics and the similar dreams
 * of one user from that user's stored dreams (IQIDream JSON as the app sends it).
 */
package com.lanvilia.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class DreamStats {

    static final String[] MOODS = {"PLEASANT", "NEUTRAL", "UNPLEASANT"};
    static final String[] TYPES = {"NORMAL", "RECURRENT", "NIGHTMARE", "LUCID DREAM"};
    static final String[] WORD_LISTS = {"things", "places", "people"};
    /** Palette colours (IQIColor) standing for a mood when a dream has no colour of its own. */
    private static final Map<String, String> MOOD_COLOURS = new LinkedHashMap<String, String>();
    static {
        MOOD_COLOURS.put("PLEASANT", "39b24e");
        MOOD_COLOURS.put("NEUTRAL", "666666");
        MOOD_COLOURS.put("UNPLEASANT", "ea222c");
    }
    private static final int LATEST = 10;
    private static final int TOP_WORDS = 20;
    private static final long WEEK_MS = 7L * 24 * 60 * 60 * 1000;

    private DreamStats() {}

    /** The IQIStatitics object for the given dreams (newest first, at least one). */
    static JsonObject statistics(List<ApiServer.Dream> dreams, Date now) {
        int n = dreams.size();
        Map<String, Integer> moods = new LinkedHashMap<String, Integer>();
        Map<String, Integer> types = new LinkedHashMap<String, Integer>();
        Map<String, Integer> colours = new LinkedHashMap<String, Integer>();
        Map<String, Integer> emotions = new LinkedHashMap<String, Integer>();
        Map<Integer, Integer> weekdays = new TreeMap<Integer, Integer>();
        Map<String, Integer> months = new TreeMap<String, Integer>();
        List<Map<String, Integer>> words = new ArrayList<Map<String, Integer>>();
        for (String list : WORD_LISTS) {
            words.add(new LinkedHashMap<String, Integer>());
        }
        int mainCharacter = 0;
        Date oldest = now;
        Date newest = now;
        SimpleDateFormat monthFormat = new SimpleDateFormat("yyyy-MM");
        Calendar c = Calendar.getInstance();
        for (ApiServer.Dream dream : dreams) {
            JsonObject d = dream.json;
            count(moods, mood(d));
            countAll(types, names(d, "types"));
            countAll(colours, colours(d));
            countAll(emotions, names(d, "emotions"));
            for (int i = 0; i < WORD_LISTS.length; i++) {
                countAll(words.get(i), names(d, WORD_LISTS[i]));
            }
            JsonElement main = d.get("is_main_character");
            if (main != null && main.isJsonPrimitive() && main.getAsBoolean()) {
                mainCharacter++;
            }
            c.setTime(dream.date);
            count(weekdays, c.get(Calendar.DAY_OF_WEEK));
            count(months, monthFormat.format(dream.date));
            oldest = dream.date.before(oldest) ? dream.date : oldest;
            newest = dream.date.after(newest) ? dream.date : newest;
        }

        JsonArray global = new JsonArray();
        global.add(pair("name", "tracked_dreams", "value", (double) n));
        double weeks = Math.max(1.0, (newest.getTime() - oldest.getTime()) / (double) WEEK_MS);
        global.add(pair("name", "dreams_week", "value", round(n / weeks)));
        // The app adds this many days to 2011-01-01 and shows only the weekday of the result.
        c.clear();
        c.set(2011, Calendar.JANUARY, 1);
        global.add(pair("name", "dreamiest_day", "value", (double) ((top(weekdays) - c.get(Calendar.DAY_OF_WEEK) + 7) % 7)));
        global.add(pair("name", "dreamiest_month", "value", top(months)));

        JsonArray latest = new JsonArray();
        for (ApiServer.Dream dream : dreams.subList(0, Math.min(LATEST, n))) {
            String mood = mood(dream.json) == null ? "NEUTRAL" : mood(dream.json);
            List<String> own = colours(dream.json);
            String colour = own.isEmpty() ? MOOD_COLOURS.get(mood) : own.get(0);
            latest.add(pair("colour", colour == null ? "666666" : colour, "mood", mood.toLowerCase()));
        }

        JsonObject stats = new JsonObject();
        stats.add("global", global);
        stats.add("latest_colours", latest);
        stats.add("moods", percentages(moods, MOODS, n));
        stats.add("types", percentages(types, TYPES, n));
        stats.add("colours", ranked(colours, "colour", Integer.MAX_VALUE, 0));
        stats.add("emotions", ranked(emotions, "name", Integer.MAX_VALUE, n));
        for (int i = 0; i < WORD_LISTS.length; i++) {
            stats.add(WORD_LISTS[i], ranked(words.get(i), "name", TOP_WORDS, 0));
        }
        stats.add("roles", array(pair("name", "is_main_character", "value", round(100.0 * mainCharacter / n))));
        return stats;
    }

    /**
     * Dreams of the same owner that share at least one emotion, word or colour with the given one,
     * best first: one point per shared emotion, word, colour and non-normal type, one for the same mood.
     */
    static List<ApiServer.Dream> similar(ApiServer.Dream dream, List<ApiServer.Dream> candidates, int max) {
        final Map<ApiServer.Dream, Integer> scores = new LinkedHashMap<ApiServer.Dream, Integer>();
        for (ApiServer.Dream other : candidates) {
            if (other.id == dream.id) {
                continue;
            }
            int shared = common(names(dream.json, "emotions"), names(other.json, "emotions"))
                    + common(colours(dream.json), colours(other.json));
            for (String list : WORD_LISTS) {
                shared += common(names(dream.json, list), names(other.json, list));
            }
            if (shared == 0) {
                continue;
            }
            List<String> types = names(dream.json, "types");
            types.remove("NORMAL");
            int score = shared + common(types, names(other.json, "types"));
            String mood = mood(dream.json);
            if (mood != null && mood.equals(mood(other.json))) {
                score++;
            }
            scores.put(other, score);
        }
        List<ApiServer.Dream> result = new ArrayList<ApiServer.Dream>(scores.keySet());
        // Stable sort: equal scores keep the candidates' order (newest first).
        Collections.sort(result, new Comparator<ApiServer.Dream>() {
            @Override
            public int compare(ApiServer.Dream a, ApiServer.Dream b) {
                return scores.get(b) - scores.get(a);
            }
        });
        return result.size() > max ? result.subList(0, max) : result;
    }

    /** The upper-case mood name of a dream, or null. */
    static String mood(JsonObject dream) {
        String name = Exchange.str(Exchange.obj(dream, "mood"), "name");
        return Exchange.isEmpty(name) ? null : name.trim().toUpperCase();
    }

    /** The distinct upper-case "name"s of a list member ([{name: ...}]). */
    static List<String> names(JsonObject dream, String list) {
        return values(dream, list, "name", null);
    }

    /** The distinct lower-case hex codes of a dream's colours ("hex", else "name"). */
    static List<String> colours(JsonObject dream) {
        List<String> hexes = values(dream, "colours", "hex", "name");
        for (int i = 0; i < hexes.size(); i++) {
            hexes.set(i, hexes.get(i).toLowerCase());
        }
        return hexes;
    }

    private static List<String> values(JsonObject dream, String list, String field, String fallback) {
        List<String> out = new ArrayList<String>();
        JsonElement e = dream.get(list);
        if (e == null || !e.isJsonArray()) {
            return out;
        }
        for (JsonElement item : e.getAsJsonArray()) {
            JsonObject o = item.isJsonObject() ? item.getAsJsonObject() : null;
            String value = Exchange.str(o, field);
            if (Exchange.isEmpty(value) && fallback != null) {
                value = Exchange.str(o, fallback);
            }
            if (!Exchange.isEmpty(value) && !out.contains(value.trim().toUpperCase())) {
                out.add(value.trim().toUpperCase());
            }
        }
        return out;
    }

    private static int common(List<String> a, List<String> b) {
        int n = 0;
        for (String s : a) {
            n += b.contains(s) ? 1 : 0;
        }
        return n;
    }

    /** Adds one to the key's count and returns it; a null key is not counted (0). */
    static <K> int count(Map<K, Integer> counts, K key) {
        if (key == null) {
            return 0;
        }
        Integer old = counts.get(key);
        counts.put(key, old == null ? 1 : old + 1);
        return counts.get(key);
    }

    /** The keys, the highest count first. */
    static List<String> byCount(final Map<String, Integer> counts) {
        List<String> keys = new ArrayList<String>(counts.keySet());
        Collections.sort(keys, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return counts.get(b) - counts.get(a);
            }
        });
        return keys;
    }

    private static void countAll(Map<String, Integer> counts, List<String> keys) {
        for (String key : keys) {
            count(counts, key);
        }
    }

    /** The key with the highest count; on a tie the later key in the map's order. */
    private static <K> K top(Map<K, Integer> counts) {
        K best = null;
        for (Map.Entry<K, Integer> e : counts.entrySet()) {
            if (best == null || e.getValue() >= counts.get(best)) {
                best = e.getKey();
            }
        }
        return best;
    }

    /** [{name, value %}] for each of the given names, in that order. */
    private static JsonArray percentages(Map<String, Integer> counts, String[] names, int total) {
        JsonArray out = new JsonArray();
        for (String name : names) {
            Integer c = counts.get(name);
            out.add(pair("name", name, "value", round(100.0 * (c == null ? 0 : c) / total)));
        }
        return out;
    }

    /** [{key, value}] by descending count, at most max; value is a % of total, or the count when total is 0. */
    private static JsonArray ranked(Map<String, Integer> counts, String key, int max, int total) {
        List<String> names = byCount(counts);
        JsonArray out = new JsonArray();
        for (String name : names.subList(0, Math.min(max, names.size()))) {
            int c = counts.get(name);
            out.add(pair(key, name, "value", total == 0 ? (double) c : round(100.0 * c / total)));
        }
        return out;
    }

    private static JsonObject pair(String key, String name, String valueKey, Object value) {
        JsonObject o = new JsonObject();
        o.addProperty(key, name);
        if (value instanceof Number) {
            o.addProperty(valueKey, (Number) value);
        } else {
            o.addProperty(valueKey, (String) value);
        }
        return o;
    }

    private static JsonArray array(JsonElement... items) {
        return Exchange.array(items);
    }

    private static double round(double value) {
        return Math.round(value * 10) / 10.0;
    }
}
