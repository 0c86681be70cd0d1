/*
 * Pulls the quality, itag, sig, url and fallback_host values out of one entry of a stream
 * description string, URL-decodes the url, and can pick an entry from a list by quality group.
 * Values are found by plain text search. Each value starts after the first occurrence of its key
 * and ends at the nearest escaped ampersand, comma or escaped quote, or at the end of the string.
 */
package com.tm.speedtest;

import com.tm.monitoring.Monitor;

import java.net.URLDecoder;
import java.util.List;

public final class VideoUrlParser {
    String fallbackHost;
    String itag;
    String extra = null;
    String quality;
    String signature;
    String type;
    String url;

    public static VideoUrlParser parse(String query) {
        VideoUrlParser p = new VideoUrlParser();
        p.quality = extractParam("quality=", query);
        p.itag = extractParam("itag=", query);
        p.signature = extractParam("sig=", query);
        p.url = extractParam("url=", query);
        
        // A failed decode is reported to Monitor and leaves url in its encoded form.
        if (p.url != null) {
            try {
                p.url = URLDecoder.decode(p.url, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
                Monitor.handleException(e);
            }
        }
        p.fallbackHost = extractParam("fallback_host=", query);
        return p;
    }

    private static String extractParam(String key, String query) {
        // indexOf finds the first occurrence anywhere in the query, including inside a longer
        // parameter name; when the key is absent idx is -1, the searches below start from 0, and
        // the result is null.
        int idx = query.indexOf(key);
        // The literals are the six characters backslash, u, 0, 0, 2, 6, and the same with a second
        // backslash in front; when both match one delimiter the doubled form starts one position
        // earlier, so choosing it keeps the extra backslash out of the value.
        int amp = query.indexOf("\\u0026", idx);
        int doubleBackslashAmp = query.indexOf("\\\\u0026", idx);
        
        if (doubleBackslashAmp != -1 && doubleBackslashAmp < amp) {
            amp = doubleBackslashAmp;
        }
        
        int comma = query.indexOf(",", idx);
        int quote = query.indexOf("\\\"", idx);
        
        int end = comma;
        if (quote != -1 && (quote < comma || comma == -1)) {
            end = quote;
        }
        
        // the value ends at the nearest delimiter found, or at the end of the query if there is none
        if (amp == -1 && end == -1) {
            amp = query.length();
        } else if ((amp >= end || amp == -1) && end != -1) {
            amp = end;
        }
        
        return idx >= 0 && amp >= 0 && idx + key.length() < amp
                ? query.substring(idx + key.length(), amp) : null;
    }

    /**
     * Groups 1 to 5 map to fixed itag strings, and any other group returns null. The list is
     * scanned in order, so the first entry whose url contains any target wins, using a substring
     * test on the decoded url.
     */
    public static VideoUrlParser findByItagGroup(List<VideoUrlParser> list, int group) {
        String[] targets = null;
        switch(group) {
            case 1: targets = new String[]{"itag=37", "itag=137"}; break;
            case 2: targets = new String[]{"itag=22", "itag=136"}; break;
            case 3: targets = new String[]{"itag=18", "itag=134"}; break;
            case 4: targets = new String[]{"itag=36", "itag=133"}; break;
            case 5: targets = new String[]{"itag=17"}; break;
        }
        
        if (targets != null) {
            for (VideoUrlParser p : list) {
                for (String target : targets) {
                    if (p.url != null && target != null && p.url.contains(target)) {
                        return p;
                    }
                }
            }
        }
        return null;
    }
}
