/*
 * Inserts pasted or dropped clip content into a TextView's editable text, but passes content from
 * the input method back unhandled. Each item is coerced to plain text when
 * FLAG_CONVERT_TO_PLAIN_TEXT is set and to styled text otherwise. The first non-null item replaces
 * the current selection, and each later one is inserted after a newline at the selection end.
 */
package ui.touch;

import android.content.ClipData;
import android.content.Context;
import android.text.Editable;
import android.text.Selection;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.ContentInfoCompat;
import androidx.core.view.OnReceiveContentListener;

public final class TextViewContentReceiver implements OnReceiveContentListener {
	public TextViewContentReceiver() {
	}

	public final ContentInfoCompat onReceiveContent(View view, ContentInfoCompat payload) {
		if (Log.isLoggable("ReceiveContent", Log.DEBUG)) {
			Log.d("ReceiveContent", "onReceive: " + payload);
		}
		ContentInfoCompat content = payload;
		// payloads from the input method are handed back unhandled
		if (content.getSource() == ContentInfoCompat.SOURCE_INPUT_METHOD) {
			return payload;
		}
		ClipData clip = content.getClip();
		int flags = content.getFlags();
		TextView tv = (TextView) view;
		Editable editable = (Editable) tv.getText();
		Context context = tv.getContext();
		boolean didFirst = false;
		for (int i = 0; i < clip.getItemCount(); i++) {
			ClipData.Item item = clip.getItemAt(i);
			if ((flags & ContentInfoCompat.FLAG_CONVERT_TO_PLAIN_TEXT) != 0) {
				CharSequence text = item.coerceToText(context);
				// Converting a Spanned to a String drops its styling, so only plain characters are
				// inserted.
				text = (text instanceof Spanned) ? text.toString() : text;
				if (text != null) {
					if (!didFirst) {
						int selStart = Selection.getSelectionStart(editable);
						int selEnd = Selection.getSelectionEnd(editable);
						// Normalizes the selection: a reversed 5..2 becomes 2..5, and a missing
						// selection reported as -1 gives 0..0, so the text goes in at the start.
						int startIndex = Math.max(0, Math.min(selStart, selEnd));
						int endIndex = Math.max(0, Math.max(selStart, selEnd));
						// The selection is collapsed to endIndex before the replace, and later
						// items are placed relative to the selection end.
						Selection.setSelection(editable, endIndex);
						editable.replace(startIndex, endIndex, text);
						didFirst = true;
					} else {
						// Each later item is preceded by a newline, so items a, b and c become
						// "a\nb\nc".
						editable.insert(Selection.getSelectionEnd(editable), "\n");
						editable.insert(Selection.getSelectionEnd(editable), text);
					}
				}
			} else {
				CharSequence text = item.coerceToStyledText(context);
				if (text != null) {
					if (!didFirst) {
						int selStart = Selection.getSelectionStart(editable);
						int selEnd = Selection.getSelectionEnd(editable);
						int startIndex = Math.max(0, Math.min(selStart, selEnd));
						int endIndex = Math.max(0, Math.max(selStart, selEnd));
						Selection.setSelection(editable, endIndex);
						editable.replace(startIndex, endIndex, text);
						didFirst = true;
					} else {
						editable.insert(Selection.getSelectionEnd(editable), "\n");
						editable.insert(Selection.getSelectionEnd(editable), text);
					}
				}
			}
		}
		// An input-method payload is returned; everything else returns null, even when the clip is
		// empty.
		return null;
	}
}
