/*
 * Stand-in for the system WebView's statics, the host's part: under Robolectric there is no WebView
 * provider, so WebChromeClient.FileChooserParams.parseResult would throw. This Robolectric shadow,
 * registered in src/test/resources/robolectric.properties, does what the platform documents: the
 * picked files' URIs when the picker answers RESULT_OK, null on a cancel or with no data.
 */
package local.shum.stub;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {
  /** The ClipData items' URIs of a multiple pick, else the data URI; null when there are none. */
  @Implementation
  protected static Uri[] parseResult(int resultCode, Intent data) {
    if (resultCode != Activity.RESULT_OK || data == null) return null;
    List<Uri> files = new ArrayList<>();
    ClipData clip = data.getClipData();
    if (clip != null) {
      for (int index = 0; index < clip.getItemCount(); index++) {
        if (clip.getItemAt(index).getUri() != null) files.add(clip.getItemAt(index).getUri());
      }
    } else if (data.getData() != null) {
      files.add(data.getData());
    }
    return files.isEmpty() ? null : files.toArray(new Uri[0]);
  }
}
