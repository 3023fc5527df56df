package stubs;

// Stand-in for the device WebView provider's FileChooserParams.parseResult, which Robolectric does
// not have: the picked URIs of an OK result (its data, else its clip items), null otherwise.

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {
    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null) {
            return null;
        }
        if (data.getData() != null) {
            return new Uri[] {data.getData()};
        }
        if (data.getClipData() == null) {
            return null;
        }
        Uri[] uris = new Uri[data.getClipData().getItemCount()];
        for (int i = 0; i < uris.length; i++) {
            uris[i] = data.getClipData().getItemAt(i).getUri();
        }
        return uris;
    }
}
