/*
 * Supplies the URL bar's suggestions: loadUrls reads a bundled raw text resource into an array,
 * and findMatches picks the entries of that array that contain the typed text.
 */
package io.belnetia.pojo;

import android.content.Context;

import io.belnetia.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The stored URLs that the URL bar suggests from: res/raw/url_store, one URL a line.
 */
public class UrlStore {

  public static String[] loadUrls(Context context) {
    try (InputStream in = context.getResources().openRawResource(R.raw.url_store)) {
      BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
      List<String> urls = new ArrayList<>();
      String line;
      while ((line = reader.readLine()) != null) {
        // Blank lines are dropped and every kept URL is trimmed, so stray spaces never reach a
        // match.
        if (!line.trim().isEmpty()) {
          urls.add(line.trim());
        }
      }
      return urls.toArray(new String[0]);
    } catch (IOException e) {
      // A read failure yields null, not an empty array, so callers must check before passing it to
      // findMatches.
      return null;
    }
  }

  public static String[] findMatches(String[] urls, String key, int max) {
    List<String> matches = new ArrayList<>();
    for (String url : urls) {
      // Keeps file order and stops at max; max 3 returns the first three URLs containing key, even
      // if more match.
      if (matches.size() >= max) {
        break;
      }
      if (url.contains(key)) {
        matches.add(url);
      }
    }
    return matches.toArray(new String[0]);
  }
}
