/*
 * Stand-in for the system WebView provider's WebChromeClient.FileChooserParams.parseResult, which
 * Robolectric (the Android host here) cannot reach: it turns a file picker's result into the Uris
 * handed to the page's file callback. Registered for every Robolectric run in robolectric.properties.
 */
package webkit;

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

    /** RESULT_OK gives the intent's data and each item of its ClipData; anything else gives null. */
    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null) return null;
        List<Uri> uris = new ArrayList<>();
        if (data.getData() != null) uris.add(data.getData());
        ClipData clip = data.getClipData();
        for (int i = 0; clip != null && i < clip.getItemCount(); i++) {
            Uri uri = clip.getItemAt(i).getUri();
            if (uri != null && !uris.contains(uri)) uris.add(uri);
        }
        return uris.isEmpty() ? null : uris.toArray(new Uri[0]);
    }
}
