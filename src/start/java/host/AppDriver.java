package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.syrovia.Sigue_En_LineaCom.widget.view.HorizontialListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/**
 * The host's part of running the app under Robolectric: the launcher intent, the looper and clock,
 * the activities the app starts, the media device, and a person's actions on what is shown. It
 * creates no app class itself except through the intents the app (or the launcher) sends. Call it
 * from inside a Robolectric test method.
 */
public class AppDriver {

	/** The admin-preview extra that SplashActivity reads. */
	public static final String JSON_EXTRA = "com.syrovia.jotasondata";

	private static final long STEP = 20;

	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowLooper looper = shadowOf(Looper.getMainLooper());
	/** Activities started and not yet destroyed, oldest first. */
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	private Activity current;
	private final List<String> pending = new ArrayList<String>();
	private int toastsSeen;
	private final Map<Notification, Boolean> notesSeen = new IdentityHashMap<Notification, Boolean>();
	/** Per WebView, the last load (the loadUrl String or load-data object) already finished. */
	private final Map<WebView, Object> pages = new IdentityHashMap<WebView, Object>();
	private final Map<ShadowMediaPlayer, String> players = new IdentityHashMap<ShadowMediaPlayer, String>();

	private AppDriver() {}

	/**
	 * Starts the stand-in server and the app from its launcher intent (with the JSON as the admin
	 * extra when given), waits until the splash has started the next activity or finished, and
	 * follows it.
	 */
	public static AppDriver launch(String configJsonOrNull) {
		StubServer.start();
		System.setProperty("robolectric.bindRealServices", "true"); // the device runs the app's bound services
		AppDriver d = new AppDriver();
		d.setUpMedia();
		if (d.app.getResources().getConfiguration().smallestScreenWidthDp < 600) // a phone has telephony
			shadowOf(d.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(d.app.getPackageName());
		List<ResolveInfo> found = d.app.getPackageManager().queryIntentActivities(launcher, 0);
		if (found.isEmpty())
			throw new IllegalStateException("no launcher activity in the manifest");
		launcher.setClassName(d.app.getPackageName(), found.get(0).activityInfo.name);
		if (configJsonOrNull != null)
			launcher.putExtra(JSON_EXTRA, configJsonOrNull);
		d.pending.add("launch " + simpleName(launcher));
		d.follow(launcher);
		Activity splash = d.current;
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end && d.current == splash && !splash.isFinishing())
			d.pump();
		d.settle();
		return d;
	}

	/** The activity shown now (the last one started; stays the last one if all have finished). */
	public Activity activity() {
		return current;
	}

	/**
	 * Runs the main looper, in small steps of fake and real time together, until it and the
	 * background tasks have been quiet for 500 ms, or 6 s have passed.
	 */
	public void settle() {
		long start = System.currentTimeMillis(), quiet = start;
		while (System.currentTimeMillis() - start < 6000) {
			long t = System.currentTimeMillis();
			boolean busy = !looper.isIdle() || backgroundBusy();
			pump();
			busy |= !looper.isIdle() || backgroundBusy();
			// a long step (an activity was created) counts as busy and starts the 6 s again
			if (System.currentTimeMillis() - t > 200) {
				start = System.currentTimeMillis();
				busy = true;
			}
			if (busy)
				quiet = System.currentTimeMillis();
			else if (System.currentTimeMillis() - quiet >= 500)
				break;
		}
	}

	/** Lets ms of time pass on the device (fake clock) and in real time (java.util.Timer). */
	public void waitMs(long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end)
			pump();
		settle();
	}

	/**
	 * Runs the main looper's tasks due in the next STEP ms one at a time, the fake clock a
	 * millisecond on every 4 tasks (an animation that posts its next step with no delay, like the
	 * Gallery's fling, then moves on instead of running forever at one instant), then sleeps STEP.
	 */
	private void pump() {
		long end = SystemClock.uptimeMillis() + STEP;
		for (int n = 1; n <= 2000; n++) {
			long next = looper.getNextScheduledTaskTime().toMillis();
			if (next == 0 || next > end)
				break;
			looper.runOneTask();
			if (n % 4 == 0)
				ShadowSystemClock.advanceBy(Duration.ofMillis(1));
		}
		if (SystemClock.uptimeMillis() < end)
			ShadowSystemClock.advanceBy(Duration.ofMillis(end - SystemClock.uptimeMillis()));
		collect();
		try {
			Thread.sleep(STEP);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Whether one of the app's own threads (AsyncTask and loader pools, timers, plain threads: the
	 * non-daemon threads of the main thread's group) is running rather than waiting.
	 */
	private static boolean backgroundBusy() {
		Thread me = Thread.currentThread();
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t != me && !t.isDaemon() && t.getThreadGroup() == me.getThreadGroup()
					&& (t.getState() == Thread.State.RUNNABLE || t.getState() == Thread.State.BLOCKED))
				return true;
		return false;
	}

	/* Activities */

	@SuppressWarnings("unchecked")
	private void follow(Intent intent) {
		Class<? extends Activity> cls;
		try {
			cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName(), true, app.getClassLoader());
		} catch (ClassNotFoundException e) {
			pending.add("no such activity: " + intent.getComponent().getClassName());
			return;
		}
		ActivityController<? extends Activity> top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		if (top != null)
			top.pause();
		ActivityController<? extends Activity> next = Robolectric.buildActivity(cls, intent).setup();
		if (top != null)
			top.stop();
		stack.add(next);
		current = next.get();
	}

	/** Destroys finished activities and brings back the one below when the top one finishes. */
	private void reapFinished() {
		for (int i = stack.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> c = stack.get(i);
			if (!c.get().isFinishing())
				continue;
			boolean top = i == stack.size() - 1;
			stack.remove(i);
			pending.add("activity finished: " + c.get().getClass().getSimpleName());
			if (top)
				c.pause().stop();
			c.destroy();
			if (top && !stack.isEmpty()) {
				ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
				below.restart().resume();
				current = below.get();
				pending.add("activity shown: " + current.getClass().getSimpleName());
			} else if (top) {
				pending.add("app closed");
			}
		}
	}

	/* What a person notices */

	/** Everything new since the last call: intents, toasts, notifications, media, activities. */
	public List<String> events() {
		collect();
		List<String> out = new ArrayList<String>();
		for (String e : pending)
			out.add(e.replace("\n", "\\n"));
		pending.clear();
		return out;
	}

	private void collect() {
		Intent i;
		while ((i = shadowOf(app).getNextStartedActivity()) != null) {
			if (i.getComponent() != null && app.getPackageName().equals(i.getComponent().getPackageName())) {
				pending.add("activity started: " + simpleName(i));
				follow(i);
			} else {
				pending.add(describe(i));
			}
		}
		while ((i = shadowOf(app).getNextStartedService()) != null)
			pending.add("service started: " + simpleName(i));
		while ((i = shadowOf(app).getNextStoppedService()) != null)
			pending.add("service stopped: " + simpleName(i));
		List<Toast> toasts = shadowOf(app).getShownToasts();
		for (; toastsSeen < toasts.size(); toastsSeen++)
			pending.add("toast: \"" + ReflectionHelpers.getField(shadowOf(toasts.get(toastsSeen)), "text") + "\"");
		collectNotifications();
		for (Map.Entry<ShadowMediaPlayer, String> p : players.entrySet()) {
			String state = String.valueOf(p.getKey().getState());
			if (!state.equals(p.getValue())) {
				p.setValue(state);
				pending.add("media " + state + ": " + source(p.getKey().getDataSource()));
			}
		}
		if (current != null)
			frame(current.getWindow().getDecorView());
		reapFinished();
	}

	/**
	 * What drawing a frame and the web engine do: shown views scroll on (computeScroll, e.g. a
	 * pager settling on its page), and each new load of a WebView (a new loadUrl/loadData call)
	 * finishes at once, telling its WebViewClient (onPageStarted, onPageFinished).
	 */
	private void frame(View v) {
		if (v.isShown())
			v.computeScroll();
		if (v instanceof WebView) {
			WebView w = (WebView) v;
			Object load = shadowOf(w).getLastLoadedUrl();
			String url = (String) load;
			if (shadowOf(w).getLastLoadDataWithBaseURL() != null && load == null) {
				load = shadowOf(w).getLastLoadDataWithBaseURL();
				url = shadowOf(w).getLastLoadDataWithBaseURL().baseUrl;
			} else if (shadowOf(w).getLastLoadData() != null && load == null) {
				load = shadowOf(w).getLastLoadData();
			}
			WebViewClient client = shadowOf(w).getWebViewClient();
			if (load != null && pages.get(w) != load && client != null) {
				pages.put(w, load);
				url = url == null ? "about:blank" : url;
				client.onPageStarted(w, url, null);
				client.onPageFinished(w, url);
			}
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				frame(((ViewGroup) v).getChildAt(i));
	}

	private void collectNotifications() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> now = shadowOf(nm).getAllNotifications();
		Map<Notification, Boolean> still = new IdentityHashMap<Notification, Boolean>();
		for (Notification n : now) {
			still.put(n, true);
			if (!notesSeen.containsKey(n))
				pending.add("notification: " + describe(n));
		}
		if (now.isEmpty() && !notesSeen.isEmpty())
			pending.add("notifications cleared");
		notesSeen.clear();
		notesSeen.putAll(still);
	}

	private String describe(Notification n) {
		List<String> parts = new ArrayList<String>();
		if (n.tickerText != null)
			parts.add("ticker \"" + n.tickerText + "\"");
		Bundle x = n.extras;
		if (x != null) {
			if (x.getCharSequence(Notification.EXTRA_TITLE) != null)
				parts.add("title \"" + x.getCharSequence(Notification.EXTRA_TITLE) + "\"");
			if (x.getCharSequence(Notification.EXTRA_TEXT) != null)
				parts.add("text \"" + x.getCharSequence(Notification.EXTRA_TEXT) + "\"");
		}
		if (n.contentView != null) {
			try {
				List<String> texts = new ArrayList<String>();
				texts(n.contentView.apply(app, null), texts);
				parts.add("view " + texts);
			} catch (RuntimeException e) {
				parts.add("view (not shown: " + e + ")");
			}
		}
		return String.join(", ", parts);
	}

	private static void texts(View v, List<String> out) {
		if (v instanceof TextView && ((TextView) v).getText().length() > 0 && v.getVisibility() == View.VISIBLE)
			out.add("\"" + ((TextView) v).getText() + "\"");
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), out);
	}

	private static String describe(Intent i) {
		String action = i.getAction();
		if (Intent.ACTION_CHOOSER.equals(action)) {
			Intent in = i.getParcelableExtra(Intent.EXTRA_INTENT);
			return "chooser \"" + i.getCharSequenceExtra(Intent.EXTRA_TITLE) + "\": " + (in == null ? "-" : describe(in));
		}
		StringBuilder s = new StringBuilder(action == null ? "intent" : action.replace("android.intent.action.", "").toLowerCase());
		if (i.getData() != null)
			s.append(' ').append(i.getData());
		if (i.getType() != null)
			s.append(" type=").append(i.getType());
		String[] mail = i.getStringArrayExtra(Intent.EXTRA_EMAIL);
		if (mail != null)
			s.append(" to=").append(Arrays.toString(mail));
		if (i.hasExtra(Intent.EXTRA_SUBJECT))
			s.append(" subject=\"").append(i.getStringExtra(Intent.EXTRA_SUBJECT)).append('"');
		if (i.hasExtra(Intent.EXTRA_TEXT))
			s.append(" text=\"").append(i.getCharSequenceExtra(Intent.EXTRA_TEXT)).append('"');
		if (i.getComponent() != null)
			s.append(" component=").append(i.getComponent().flattenToShortString());
		return s.toString();
	}

	private static String simpleName(Intent i) {
		String n = i.getComponent() != null ? i.getComponent().getClassName() : String.valueOf(i);
		return n.substring(n.lastIndexOf('.') + 1);
	}

	/* Media: the MediaPlayer is the device */

	private void setUpMedia() {
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(DataSource ds) {
				String s = source(ds);
				// any stream on the network plays: three minutes long, ready after 200 ms
				return s.startsWith("http://") || s.startsWith("https://") ? new ShadowMediaPlayer.MediaInfo(180000, 200) : null;
			}
		});
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				players.put(shadow, "");
			}
		});
	}

	private static String source(DataSource ds) {
		if (ds == null)
			return "-";
		Object s = ReflectionHelpers.getField(ds, "dataSource");
		return String.valueOf(s);
	}

	/* Views */

	/** Window roots, topmost first: shown dialogs, a shown popup, the activity's window. */
	private List<View> roots() {
		List<View> roots = new ArrayList<View>();
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--)
			if (dialogs.get(i).isShowing() && dialogs.get(i).getWindow() != null)
				roots.add(dialogs.get(i).getWindow().getDecorView());
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		if (popup != null && popup.isShowing() && popup.getContentView() != null)
			roots.add(popup.getContentView().getRootView());
		if (current != null)
			roots.add(current.getWindow().getDecorView());
		return roots;
	}

	/**
	 * Shown with a size (Robolectric's WebView measures 0x0, so shown is enough for it), and not
	 * scrolled sideways out of its parent (a pager's other pages).
	 */
	private static boolean shown(View v) {
		if (v.getParent() instanceof ViewGroup) {
			ViewGroup p = (ViewGroup) v.getParent();
			if (v.getWidth() > 0 && (v.getRight() <= p.getScrollX() || v.getLeft() >= p.getScrollX() + p.getWidth()))
				return false;
		}
		return v.isShown() && (v.getWidth() > 0 && v.getHeight() > 0 || v instanceof WebView);
	}

	private void shownViews(View v, List<View> out) {
		if (!shown(v))
			return;
		out.add(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				shownViews(((ViewGroup) v).getChildAt(i), out);
	}

	private List<View> shownViews() {
		List<View> out = new ArrayList<View>();
		for (View root : roots())
			shownViews(root, out);
		return out;
	}

	private static String idName(View v) {
		if (v.getId() == View.NO_ID || (v.getId() >>> 24) == 0)
			return null;
		try {
			return v.getResources().getResourceEntryName(v.getId());
		} catch (RuntimeException e) {
			return null;
		}
	}

	/**
	 * The first shown view whose id entry name is the argument, else whose text equals it, else
	 * whose text contains it (ignoring case); null if none.
	 */
	public View find(String textOrIdName) {
		List<View> views = shownViews();
		for (View v : views)
			if (textOrIdName.equals(idName(v)))
				return v;
		for (View v : views)
			if (v instanceof TextView && ((TextView) v).getText().toString().equals(textOrIdName))
				return v;
		String low = textOrIdName.toLowerCase();
		for (View v : views)
			if (v instanceof TextView && ((TextView) v).getText().toString().toLowerCase().contains(low))
				return v;
		return null;
	}

	/**
	 * Taps the view found by find() (scrolling the shown lists to their rows if it is not shown
	 * yet): walking up from it, the first view with a touch listener gets a touch (down, up), a
	 * clickable one a click, a list or grid row the item click. False if there is no such view.
	 */
	public boolean tap(String textOrIdName) {
		View v = find(textOrIdName);
		for (View list : v == null ? shownViews() : new ArrayList<View>())
			if (list instanceof AdapterView)
				for (int i = 0; v == null && i < ((AdapterView<?>) list).getCount(); i++) {
					((AdapterView<?>) list).setSelection(i);
					pump();
					v = find(textOrIdName);
				}
		if (v == null) {
			pending.add("nothing shown matches \"" + textOrIdName + "\"");
			return false;
		}
		for (View t = v; t != null; t = t.getParent() instanceof View ? (View) t.getParent() : null) {
			Object info = ReflectionHelpers.getField(t, "mListenerInfo");
			if (info != null && ReflectionHelpers.getField(info, "mOnTouchListener") != null) {
				touch(t, t.getWidth() / 2f, t.getHeight() / 2f, t.getWidth() / 2f, t.getHeight() / 2f, 0);
				break;
			}
			if (t.isClickable() || t.hasOnClickListeners()) {
				t.performClick();
				break;
			}
			if (t.getParent() instanceof AdapterView) {
				clickRow((AdapterView<?>) t.getParent(), t);
				break;
			}
			if (!(t.getParent() instanceof View))
				touch(v, v.getWidth() / 2f, v.getHeight() / 2f, v.getWidth() / 2f, v.getHeight() / 2f, 0);
		}
		settle();
		return true;
	}

	private static void clickRow(AdapterView<?> list, View row) {
		if (row.hasOnClickListeners()) {
			row.performClick();
			return;
		}
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
	}

	/** Taps row n (0-based, without header and footer views) of the largest shown list or grid. */
	public void row(int n) {
		AdapterView<?> list = largest(AdapterView.class);
		if (list == null) {
			pending.add("no list shown");
			return;
		}
		ListView lv = list instanceof ListView ? (ListView) list : null;
		int position = n + (lv != null ? lv.getHeaderViewsCount() : 0);
		int rows = list.getCount() - (lv != null ? lv.getHeaderViewsCount() + lv.getFooterViewsCount() : 0);
		if (n >= rows) {
			pending.add("no row " + n + " (the list has " + rows + ")");
			return;
		}
		if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
			list.setSelection(position);
			for (int i = 0; i < 5; i++)
				pump();
		}
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		if (row != null && row.hasOnClickListeners())
			row.performClick();
		else
			list.performItemClick(row, position, list.getItemIdAtPosition(position));
		settle();
	}

	@SuppressWarnings("unchecked")
	private <T extends View> T largest(Class<T> type) {
		T best = null;
		for (View v : shownViews())
			if (type.isInstance(v) && (best == null || v.getWidth() * v.getHeight() > best.getWidth() * best.getHeight()))
				best = (T) v;
		return best;
	}

	/**
	 * Pulls the shown pull-to-refresh view down (from the top) or up (from the end of its list) far
	 * enough to refresh, with touch events, so the library calls the app's listener.
	 */
	public void pull(boolean down) {
		@SuppressWarnings("rawtypes")
		PullToRefreshBase ptr = largest(PullToRefreshBase.class);
		if (ptr == null) {
			pending.add("no pull-to-refresh view shown");
			return;
		}
		View inner = ptr.getRefreshableView();
		if (inner instanceof AbsListView && ((AbsListView) inner).getCount() > 0) {
			// scroll to the start or end; at the end, let its rows' images load and scroll again
			for (int i = 0; i < (down ? 1 : 2); i++) {
				((AbsListView) inner).setSelection(down ? 0 : ((AbsListView) inner).getCount() - 1);
				if (down)
					for (int j = 0; j < 5; j++)
						pump();
				else
					settle();
			}
		}
		float x = ptr.getWidth() / 2f, h = ptr.getHeight();
		float from = down ? h * 0.2f : h * 0.8f;
		touch(ptr, x, from, x, down ? from + h : from - h, 12);
		pending.add(ptr.isRefreshing() ? "pull " + (down ? "down" : "up") + ": refreshing"
				: "pull " + (down ? "down" : "up") + ": no refresh (state " + ptr.getState() + ")");
		settle();
	}

	/**
	 * A horizontal swipe on the shown pager, cover flow (Gallery) or horizontal strip: the largest
	 * of them, or the one holding the view find(target) finds when target is not null. Left shows
	 * the next page or cover, or scrolls the strip on by half its width.
	 */
	public void swipe(boolean left) {
		swipe(left, null);
	}

	public void swipe(boolean left, String target) {
		View v = target == null ? null : find(target);
		while (v != null && !swipeable(v))
			v = v.getParent() instanceof View ? (View) v.getParent() : null;
		for (View s : target == null ? shownViews() : new ArrayList<View>())
			if (swipeable(s) && (v == null || s.getWidth() * s.getHeight() > v.getWidth() * v.getHeight()))
				v = s;
		if (v == null) {
			pending.add(target == null ? "no pager, cover flow or strip shown" : "no pager, cover flow or strip holds \"" + target + "\"");
			return;
		}
		float w = v.getWidth(), y = v.getHeight() / 2f;
		if (v instanceof android.support.v4.view.ViewPager) {
			android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) v;
			int before = pager.getCurrentItem();
			touch(pager, left ? w * 0.8f : w * 0.2f, y, left ? w * 0.2f : w * 0.8f, y, 6);
			settle();
			pending.add("page " + before + " -> " + pager.getCurrentItem());
		} else if (v instanceof Gallery) {
			// a slow drag by the distance between two covers' centres; the Gallery snaps to the nearest
			Gallery g = (Gallery) v;
			int before = g.getSelectedItemPosition();
			float dx = g.getChildCount() > 1 ? g.getChildAt(1).getLeft() - g.getChildAt(0).getLeft() : w / 3;
			drag(g, left ? -dx : dx);
			settle();
			pending.add("cover " + before + " -> " + g.getSelectedItemPosition());
		} else {
			AdapterView<?> strip = (AdapterView<?>) v;
			String before = "rows " + strip.getFirstVisiblePosition() + "-" + strip.getLastVisiblePosition();
			drag(strip, left ? -w / 2 : w / 2);
			settle();
			pending.add("strip " + before + " -> " + strip.getFirstVisiblePosition() + "-" + strip.getLastVisiblePosition());
		}
	}

	private static boolean swipeable(View v) {
		return v instanceof android.support.v4.view.ViewPager || v instanceof Gallery || v instanceof HorizontialListView;
	}

	/** A slow drag across v's middle by dx (no fling): moves 100 ms apart, held still, lifted. */
	private void drag(View v, float dx) {
		float y = v.getHeight() / 2f, x0 = v.getWidth() / 2f - dx / 2;
		long t0 = SystemClock.uptimeMillis(), t = t0;
		dispatch(v, MotionEvent.obtain(t0, t, MotionEvent.ACTION_DOWN, x0, y, 0));
		for (int i = 1; i <= 8; i++) {
			t += 100;
			dispatch(v, MotionEvent.obtain(t0, t, MotionEvent.ACTION_MOVE, x0 + dx * Math.min(i, 6) / 6, y, 0));
		}
		dispatch(v, MotionEvent.obtain(t0, t + 200, MotionEvent.ACTION_UP, x0 + dx, y, 0));
	}

	/** Sends down, steps moves and up, 10 ms apart, from (x0,y0) to (x1,y1) in v's coordinates. */
	private void touch(View v, float x0, float y0, float x1, float y1, int steps) {
		long t0 = SystemClock.uptimeMillis(), t = t0;
		dispatch(v, MotionEvent.obtain(t0, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		for (int i = 1; i <= steps; i++) {
			t += 10;
			dispatch(v, MotionEvent.obtain(t0, t, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / steps, y0 + (y1 - y0) * i / steps, 0));
		}
		dispatch(v, MotionEvent.obtain(t0, t + 10, MotionEvent.ACTION_UP, x1, y1, 0));
	}

	private static void dispatch(View v, MotionEvent e) {
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** The Back key, down then up, as the platform delivers it to the activity. */
	public void back() {
		current.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		current.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		settle();
	}

	public void menu() {
		tap("menu_button");
	}

	public void share() {
		tap("share_button");
	}

	/* The device's part: the notification shade, the phone line */

	/**
	 * What the system UI does on a tap (tap) or a swipe away (dismiss) of the latest posted
	 * notification: sends its contentIntent or deleteIntent; a dismissal, or a tap on an
	 * auto-cancel notification, removes it from the shade first.
	 */
	public void notification(boolean tap) {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		StatusBarNotification latest = null;
		for (StatusBarNotification sbn : nm.getActiveNotifications())
			if (latest == null || sbn.getPostTime() >= latest.getPostTime())
				latest = sbn;
		if (latest == null) {
			pending.add("no notification shown");
			return;
		}
		Notification n = latest.getNotification();
		PendingIntent action = tap ? n.contentIntent : n.deleteIntent;
		if (!tap || (n.flags & Notification.FLAG_AUTO_CANCEL) != 0)
			nm.cancel(latest.getTag(), latest.getId());
		try {
			if (action != null)
				action.send();
			else
				pending.add("the notification has no " + (tap ? "content" : "delete") + " intent");
		} catch (PendingIntent.CanceledException e) {
			pending.add("the notification's intent was cancelled");
		}
		settle();
	}

	/**
	 * The phone rings (the app's call-state listeners hear RINGING), then the call ends (IDLE).
	 */
	public void ring() {
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "600000000");
		settle();
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
		settle();
	}

	/**
	 * The shown views, one a line, indented by depth: id entry name (or -), class, text of text
	 * views, whether an image view has a drawable, a web view's page.
	 */
	public String dump() {
		StringBuilder s = new StringBuilder();
		s.append("[").append(current == null ? "no activity" : current.getClass().getSimpleName()
				+ (current.isFinishing() ? " (finishing)" : "")).append("]\n");
		for (View root : roots())
			dump(root, 0, s);
		return s.toString();
	}

	private void dump(View v, int depth, StringBuilder s) {
		if (!shown(v))
			return;
		for (int i = 0; i < depth; i++)
			s.append("  ");
		String id = idName(v);
		String cls = v.getClass().getSimpleName();
		s.append(id == null ? "-" : id).append(' ').append(cls.isEmpty() ? v.getClass().getName() : cls);
		if (v instanceof TextView)
			s.append(" \"").append(((TextView) v).getText().toString().replace("\n", "\\n")).append('"');
		if (v instanceof ImageView)
			s.append(((ImageView) v).getDrawable() != null ? " [image]" : " [no image]");
		if (v instanceof WebView) {
			String url = shadowOf((WebView) v).getLastLoadedUrl();
			if (url == null && shadowOf((WebView) v).getLastLoadDataWithBaseURL() != null)
				url = "data: " + shadowOf((WebView) v).getLastLoadDataWithBaseURL().data;
			if (url == null && shadowOf((WebView) v).getLastLoadData() != null)
				url = "data: " + shadowOf((WebView) v).getLastLoadData().data;
			if (url != null)
				s.append(" <").append(url.length() > 100 ? url.substring(0, 100) + "..." : url).append('>');
		}
		if (v instanceof android.widget.VideoView && shadowOf((android.widget.VideoView) v).getVideoURIString() != null) // Robolectric's VideoView makes no MediaPlayer: show its video and state
			s.append(" <").append(shadowOf((android.widget.VideoView) v).getVideoURIString()).append(shadowOf((android.widget.VideoView) v).getCurrentVideoState() == org.robolectric.shadows.ShadowVideoView.START ? "> playing" : ">");
		s.append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				dump(((ViewGroup) v).getChildAt(i), depth + 1, s);
	}

	/** Writes a PNG of the activity's window (needs @GraphicsMode(NATIVE) on the running class). */
	public void screenshot(File png) throws IOException {
		View decor = current.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(b));
		if (png.getAbsoluteFile().getParentFile() != null)
			png.getAbsoluteFile().getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(png);
		try {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
	}
}
