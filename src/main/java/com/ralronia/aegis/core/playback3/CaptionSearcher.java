/*
 * Searches the text of a caption file for a query away from the main thread. Each search call
 * starts a new thread, which loads and parses the file with WebVttParser on first use and caches
 * the parsed cue list by file URL. It then collects the cues whose text contains the query,
 * ignoring case under the default locale. Both the matches and any load failure are posted back to
 * the main looper for the listener.
 */
package com.ralronia.aegis.core.playback3;

import android.os.Handler;
import android.os.Looper;

import com.ralronia.aegis.core.dash.VdoUtils;
import com.ralronia.aegis.core.subtitle.SubtitleCueList;
import com.ralronia.aegis.media.Caption;
import com.ralronia.aegis.player.internal.subtitle.SubtitleCue;
import com.ralronia.aegis.player.internal.subtitle.SubtitleSearchListener;
import com.ralronia.aegis.player.internal.subtitle.WebVttParser;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;


public final class CaptionSearcher {
  private String tag = "Caption Search";
  /**
   * Keyed by the file URL string and concurrent because each search runs on its own thread; a
   * failed parse stores nothing, so the next search tries the load again.
   */
  private final ConcurrentHashMap captionCache = new ConcurrentHashMap();

  /**
   * A null caption is reported at once on the calling thread, while a caption with a null URL gets
   * no callback at all.
   */
  public final void search(Caption caption, String searchString, SubtitleSearchListener captionSearchResult) {
    if (caption == null) {
      captionSearchResult.onError(SubtitleSearchListener.Error.CAPTION_NOT_SELECTED);
      return;
    }
    String url = caption.getUrl();
    if (url != null) {
      startSearch(url, searchString, captionSearchResult);
    }
  }

  private static final void deliverResults(SubtitleSearchListener subtitleSearchListener, List searchResults) {
    subtitleSearchListener.onResult(searchResults);
  }

  private static final void deliverError(Exception e, SubtitleSearchListener subtitleSearchListener) {
    // UnknownHostException becomes NETWORK_ERROR, MalformedURLException becomes INVALID_FILE_URL,
    // and any other failure becomes UNABLE_TO_PARSE_CAPTION_FILE.
    subtitleSearchListener.onError(e instanceof UnknownHostException ? SubtitleSearchListener.Error.NETWORK_ERROR : e instanceof MalformedURLException ? SubtitleSearchListener.Error.INVALID_FILE_URL : SubtitleSearchListener.Error.UNABLE_TO_PARSE_CAPTION_FILE);
  }

  private final void startSearch(String fileUrl, String searchString, SubtitleSearchListener subtitleSearchListener) {
    new Thread(() -> {
      List list = new ArrayList();
      if (!this.captionCache.containsKey(fileUrl)) {
        SubtitleCueList baseSubtitleList;
        try {
          // paths without an http(s) scheme are read as local files
          URL url = (fileUrl.contains("https://") ||
                  fileUrl.contains("http://")) ? new URL(fileUrl) : new URL("file://" + fileUrl);

          baseSubtitleList = new WebVttParser().parse(url.openStream());
        }catch(final Exception e){
          VdoUtils.logVerbose(this.tag,"Subtitle parser failed with msg:" + e.getMessage());
          new Handler(Looper.getMainLooper()).post(() -> {deliverError(e, subtitleSearchListener);});
          return;
        }
        list.addAll(baseSubtitleList.getCues());
        this.captionCache.put(fileUrl, baseSubtitleList);
      } else if (this.captionCache.get(fileUrl) != null) {
        list.addAll(((SubtitleCueList) this.captionCache.get(fileUrl)).getCues());
      }
      List matches = new ArrayList();
      Iterator it = list.iterator();
      while (it.hasNext()) {
        SubtitleCue subtitleCue = (SubtitleCue) it.next();
        if (subtitleCue.getText() != null) {
          String text = subtitleCue.getText().toLowerCase(Locale.getDefault());
          // The query is lower-cased with the same locale as the cue text, so "Hello" matches a
          // cue reading "HELLO there".
          String query = searchString != null ? searchString.toLowerCase(Locale.getDefault()) : null;
          if (text.contains(String.valueOf(query))) {
            matches.add(subtitleCue);
          }
        }
      }
      // The listener receives the matches in the order the cue list holds them, including an empty
      // list when nothing matches.
      new Handler(Looper.getMainLooper()).post(() -> {
        deliverResults(subtitleSearchListener, matches);
      });
    }).start();
  }
}
