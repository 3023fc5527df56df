/*
 * Tests components on their own, without a launched app, each under Robolectric. They cover a
 * per-day record of values kept in a CacheStore under LruStore keys, the EdgeScrollListener that
 * scrolls a list while a press rests near its edge, pasting through TextViewContentReceiver,
 * ObjectWrapper, and the byte-counted BitmapCache. The record tests write through ResponseCallback
 * or BuildStateCallback and read everything back with read(). The scrolling tests build a
 * hundred-row list with list() and feed it raw events through touch().
 */
package com.valrovio.es;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipData;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import androidx.core.view.ContentInfoCompat;
import androidx.core.view.ViewCompat;
import androidx.datastore.preferences.core.Preferences;

import app.ui.BitmapCache;
import app.ui.BuildStateCallback;
import app.ui.ResponseCallback;
import app.wrapper.ObjectWrapper;

import cache.LruStore;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import storage.CacheStore;
import ui.touch.EdgeScrollListener;
import ui.touch.TextViewContentReceiver;
import util.AppLog;

@RunWith(RobolectricTestRunner.class)
public class PartsTest {
    /**
     * Copies every key inside an edit so the values can be checked after the edit returns; an edit
     * is the only way this file reaches the store.
     */
    private static Map<Preferences.Key<?>, Object> read(CacheStore store) {
        Map<Preferences.Key<?>, Object> values = new HashMap<>();
        store.edit(prefs -> {
            values.putAll(prefs.asMap());
            return null;
        });
        return values;
    }

    @Test
    public void valueIsRecordedUnderTodayAndTheSameDayMovesToTheNewValue() {
        CacheStore store = new CacheStore(RuntimeEnvironment.getApplication());
        LruStore lru = new LruStore();
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date());
        // For the first value of the day, v1 becomes the current value, its date set holds today,
        // the day count is 1 and the last day is today.
        new ResponseCallback(2, lru, "v1").invoke(store);
        Map<Preferences.Key<?>, Object> values = read(store);
        assertEquals("v1", values.get(LruStore.KEY));
        assertEquals(Set.of(today), values.get(AppLog.stringSetKey("v1")));
        assertEquals(1L, values.get(LruStore.COUNT_KEY));
        assertEquals(today, values.get(LruStore.LAST_KEY));

        // A second value on the same day moves today from v1's set to v2's set; the count stays 1
        // because it counts days, not values.
        new ResponseCallback(2, lru, "v2").invoke(store);
        values = read(store);
        assertEquals("v2", values.get(LruStore.KEY));
        assertEquals(Set.of(), values.get(AppLog.stringSetKey("v1")));
        assertEquals(Set.of(today), values.get(AppLog.stringSetKey("v2")));
        assertEquals(1L, values.get(LruStore.COUNT_KEY));
    }

    @Test
    public void theThirtiethDayDropsTheOldest() {
        CacheStore store = new CacheStore(RuntimeEnvironment.getApplication());
        LruStore lru = new LruStore();
        // Thirty day entries cycle the value through v1, v2 and v0 by day % 3, so day 1 and day 4
        // both belong to v1.
        for (int day = 1; day <= 30; day++) {
            store.edit(new BuildStateCallback(lru, String.format("2026-01-%02d", day), "v" + day % 3,
                    AppLog.stringSetKey("v" + day % 3), 2));
        }
        Map<Preferences.Key<?>, Object> values = read(store);
        // The thirtieth day leaves the count at 29 by dropping the oldest day, day 1, from v1's
        // set, while day 4 stays in it.
        assertEquals(29L, values.get(LruStore.COUNT_KEY));
        assertEquals("2026-01-30", values.get(LruStore.LAST_KEY));
        assertFalse(((Set<?>) values.get(AppLog.stringSetKey("v1"))).contains("2026-01-01"));
        assertTrue(((Set<?>) values.get(AppLog.stringSetKey("v1"))).contains("2026-01-04"));
    }

    private static ListView list() {
        // A real activity gives the list a window, so the list lays out and has a height once the
        // looper idles.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < 100; i++) {
            items.add("item " + i);
        }
        ListView list = new ListView(activity);
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, items));
        activity.setContentView(list);
        Robo.idle(50);
        return list;
    }

    private static void touch(ListView list, int action, float y) {
        long now = SystemClock.uptimeMillis();
        // Each event sits at the list's horizontal middle, with both its down time and event time
        // set to now.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, action, list.getWidth() / 2f, y, 0));
    }

    @Test
    public void pressNearAnEdgeScrollsTheListThatWay() {
        ListView list = list();
        EdgeScrollListener listener = new EdgeScrollListener(list);
        // The listener starts disabled, so it is switched on before the press.
        listener.enabled = true;
        list.setOnTouchListener(listener);
        // The press is held 2 pixels above the bottom edge; idling 30 seconds lets the scroll run
        // to the last of the 100 rows, index 99, by which point scrolling has stopped.
        touch(list, MotionEvent.ACTION_DOWN, list.getHeight() - 2);
        Robo.idle(30000);
        assertEquals(99, list.getLastVisiblePosition());
        assertFalse(listener.scrolling);
        // After the release the first visible row is noted, and a press 2 pixels below the top
        // then scrolls back up within 1.5 seconds.
        touch(list, MotionEvent.ACTION_UP, list.getHeight() - 2);
        int bottom = list.getFirstVisiblePosition();
        touch(list, MotionEvent.ACTION_DOWN, 2);
        Robo.idle(1500);
        assertTrue(list.getFirstVisiblePosition() < bottom);
    }

    @Test
    public void tapOrDisabledListenerDoesNotScroll() {
        ListView list = list();
        EdgeScrollListener listener = new EdgeScrollListener(list);
        list.setOnTouchListener(listener);
        // With enabled left at its default value, the held press scrolls nothing.
        touch(list, MotionEvent.ACTION_DOWN, list.getHeight() - 2);
        Robo.idle(1500);
        assertEquals(0, list.getFirstVisiblePosition());
        touch(list, MotionEvent.ACTION_UP, list.getHeight() - 2);
        listener.enabled = true;
        // A press released at once, a tap, starts no scroll even with the listener switched on.
        touch(list, MotionEvent.ACTION_DOWN, list.getHeight() - 2);
        touch(list, MotionEvent.ACTION_UP, list.getHeight() - 2);
        Robo.idle(1500);
        assertEquals(0, list.getFirstVisiblePosition());
        float h = list.getHeight();
        // With the second argument at half the height the delta is 0; with it at 1, next to the
        // top edge, the delta is negative.
        assertEquals(0f, listener.computeScrollDelta(1, h / 2, h, h), 0f);
        assertTrue(listener.computeScrollDelta(1, 1, h, h) < 0);
    }

    @Test
    public void pastedItemsReplaceTheSelectionOnNewLines() {
        EditText edit = new EditText(RuntimeEnvironment.getApplication());
        ViewCompat.setOnReceiveContentListener(edit, new String[] {"text/*"}, new TextViewContentReceiver());
        edit.setText("hello world");
        // The selection runs from 5 back to 0, so the paste replaces "hello".
        edit.setSelection(5, 0);
        SpannableString bold = new SpannableString("B");
        bold.setSpan(new StyleSpan(Typeface.BOLD), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The two clip items, a plain A and a bold B, end up joined by a newline in the pasted
        // text.
        ClipData clip = new ClipData("c", new String[] {"text/plain"}, new ClipData.Item("A"));
        clip.addItem(new ClipData.Item(bold));

        ContentInfoCompat plain = new ContentInfoCompat.Builder(clip, ContentInfoCompat.SOURCE_CLIPBOARD)
                .setFlags(ContentInfoCompat.FLAG_CONVERT_TO_PLAIN_TEXT).build();
        // Null means the receiver consumed the whole payload, and the plain-text flag drops the
        // bold span.
        assertNull(ViewCompat.performReceiveContent(edit, plain));
        assertEquals("A\nB world", edit.getText().toString());
        assertEquals(0, edit.getText().getSpans(0, edit.length(), StyleSpan.class).length);

        // Without the flag, the bold span survives the paste.
        ViewCompat.performReceiveContent(edit, new ContentInfoCompat.Builder(clip, ContentInfoCompat.SOURCE_CLIPBOARD).build());
        assertEquals(1, ((Spanned) edit.getText()).getSpans(0, edit.length(), StyleSpan.class).length);
        ContentInfoCompat fromKeyboard = new ContentInfoCompat.Builder(clip, ContentInfoCompat.SOURCE_INPUT_METHOD).build();
        String before = edit.getText().toString();
        // Content from an input method is handed back unchanged, and the text stays as it was.
        assertSame(fromKeyboard, new TextViewContentReceiver().onReceiveContent(edit, fromKeyboard));
        assertEquals(before, edit.getText().toString());
    }

    @Test
    public void objectWrapperAnswersItsDescriptorWithItself() {
        Object wrapped = new Object();
        ObjectWrapper wrapper = new ObjectWrapper(wrapped);
        // Asked for its interface descriptor, the wrapper returns itself, and asBinder does the
        // same; the wrapped object is kept in the binder field.
        assertSame(wrapper, wrapper.queryLocalInterface("com.google.android.gms.dynamic.IObjectWrapper"));
        assertSame(wrapper, wrapper.asBinder());
        assertSame(wrapped, wrapper.binder);
    }

    @Test
    public void bitmapCacheCountsBytes() {
        // The 800 is a byte budget. Each 10x10 ARGB_8888 bitmap takes 10 × 10 × 4 = 400 bytes, so
        // the third put brings the total to 1200 and evicts key 0, leaving two bitmaps and 800
        // bytes.
        BitmapCache cache = new BitmapCache(800);
        for (int i = 0; i < 3; i++) {
            cache.put(i, Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        }
        assertNull(cache.get(0));
        assertEquals(800, cache.size());
    }
}
