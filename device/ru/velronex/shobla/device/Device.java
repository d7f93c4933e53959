/*
 * Runs the app by hand inside Robolectric. main runs the one JUnit test, session, which prepares
 * the environment, opens the launcher activity and then reads commands from standard input. After
 * each command, settle pumps the main looper in step with the wall clock and calls follow. follow
 * turns the app's recorded activity and service starts into controllers on a stack of Entry
 * objects, and closes finished activities, passing their results back through back. A start that
 * resolves outside the package becomes the single pending Entry until pick, ok or back answers it.
 * Commands, settling and the printout all share stack, pending, services and the current
 * Application, and restart rebuilds them.
 */
package ru.velronex.shobla.device;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.*;
import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.graphics.*;
import android.location.*;
import android.net.Uri;
import android.os.*;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.*;
import android.view.inputmethod.EditorInfo;
import android.webkit.*;
import android.widget.*;
import java.io.*;
import java.lang.reflect.Field;
import java.nio.file.*;
import java.time.Duration;
import java.util.*;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The host's part for running the app by hand (README "Run the app"): Robolectric plays the
 * device. Starts the manifest's launcher activity, follows the activities the app starts and
 * returns their results, answers gallery/camera and other outside requests, can end the app's
 * process and open it again, and after each command read from standard input prints the screen:
 * activity, open dialog, visible views with their ids.
 * Not a test (run by scripts/run.sh through JUnitCore).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = DeviceGeocoder.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Device {

  /**
   * JUnitCore lets the Robolectric runner set up the Android environment before session runs; each
   * failure's trace goes to standard error, and the exit code is 0 only when the run succeeded.
   */
  public static void main(String[] args) {
    Result r = JUnitCore.runClasses(Device.class);
    for (Failure f : r.getFailures()) System.err.println(f.getTrace());
    System.exit(r.wasSuccessful() ? 0 : 1);
  }

  /** An activity of the app on the stack, or (c == null) a pending request to an outside app. */
  private static int created;

  /**
   * One slot of the stack: c holds the controller of an app activity, while caller, request and
   * code are what back needs to deliver a result, code >= 0 meaning a result is wanted. resumed
   * records whether this class has stopped the activity, so pause and stop are not called twice. n
   * comes from the static counter, so every Entry, outside requests included, gets a new
   * increasing number shown in the header as "#n".
   */
  static class Entry {
    ActivityController<? extends Activity> c;
    Activity caller;
    Intent request;
    int code;
    boolean resumed = true;
    int n = ++created;
    Entry(Activity caller, Intent request, int code) { this.caller = caller; this.request = request; this.code = code; }
    /**
     * Only valid for activity entries; a pending outside request has c == null.
     */
    Activity a() { return c.get(); }
  }

  /**
   * Bottom first; the last element is the top (see top()).
   */
  private final List<Entry> stack = new ArrayList<>();
  /**
   * At most one outside request waits for an answer at a time; null when none does.
   */
  private Entry pending;
  /**
   * Keyed by service class name, so each service class has one live controller.
   */
  private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
  /**
   * Counts up across all services for the whole session, restart included: 1, 2, 3, ...
   */
  private int startId;
  private final PrintStream out = System.out;
  private Application app;
  private String pkg;
  /**
   * How many toasts have already been reported, so print shows a toast only once.
   */
  private int toasts;
  /**
   * Base for relative paths given to pick and shot.
   */
  private final String cwd = System.getProperty("user.dir");

  @Test
  public void session() throws Exception {
    // app and pkg are set first because grantPermissions, launch and the view lookups all read
    // them.
    app = RuntimeEnvironment.getApplication();
    pkg = app.getPackageName();
    PackageManager pm = app.getPackageManager();
    // Every permission the manifest requests is granted before anything starts, so the app's
    // permission checks pass.
    grantPermissions();
    // The phone's camera app, so that the app's resolveActivity(ACTION_IMAGE_CAPTURE) finds one.
    ResolveInfo camera = new ResolveInfo();
    camera.activityInfo = new ActivityInfo();
    camera.activityInfo.packageName = "com.android.camera";
    camera.activityInfo.name = "com.android.camera.Camera";
    camera.activityInfo.applicationInfo = new ApplicationInfo();
    camera.activityInfo.applicationInfo.packageName = "com.android.camera";
    // With this entry, open resolves a bare ACTION_IMAGE_CAPTURE to the com.android.camera
    // package, which is not pkg, so a camera start becomes the pending request.
    shadowOf(pm).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    // Registers MediaScanner under the MediaStore authority so the scan call made when a camera
    // starts finds a provider.
    Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
    // Both providers are on before launch, so the app sees location available from its first
    // screen.
    enableLocation();

    // run catches anything, so a launch that throws is reported and commands are still read.
    run(this::launch);
    // The first screen gets at least 1 s and up to 10 s to load.
    settle(1000, 10000);
    print();
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    // Reads until end of input or "quit"; blank lines and lines starting with '#' are skipped with
    // no echo and no printout, so command scripts can carry their own notes.
    for (String line; (line = in.readLine()) != null; ) {
      line = line.trim();
      if (line.isEmpty() || line.startsWith("#")) continue;
      // The echo ties each printed screen to the command that produced it.
      out.println("> " + line);
      if (line.equals("quit")) break;
      final String cmd = line;
      run(() -> command(cmd));
      // "wait" settles for exactly 3 s (min equals max); every other command settles for 0.3 s to
      // 10 s. Settling and printing happen even when the command threw.
      if (line.equals("wait")) settle(3000, 3000); else settle(300, 10000);
      print();
    }
    out.flush();
  }

  /**
   * Opens the launcher activity from the manifest, as PackageManager.getLaunchIntentForPackage finds
   * it on a phone (Robolectric's answers null).
   */
  private void launch() throws Exception {
    // Restricted to the app's own package; if several activities match, the first one returned is
    // opened.
    Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
    List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(main, 0);
    if (launchers.isEmpty()) throw new IllegalStateException("no MAIN/LAUNCHER activity in the manifest");
    // A copy of main naming the class explicitly; a null caller and code -1 mean no result is
    // wanted.
    open(new Intent(main).setClassName(pkg, launchers.get(0).activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), null, -1);
  }

  /**
   * As when the app's process ends and a person opens the app again: its activities and services
   * are destroyed, what it held in memory is dropped (a new Application object, a new event bus),
   * only what it stored stays, and the launcher activity starts.
   */
  private void restart() throws Exception {
    // Destroys from the top down; only resumed entries need pause and stop, because hidden ones
    // were already stopped.
    for (int i = stack.size() - 1; i >= 0; i--) {
      Entry e = stack.remove(i);
      if (e.resumed) e.c.pause().stop();
      e.c.destroy();
    }
    // An open outside request is forgotten and no result is delivered.
    pending = null;
    for (ServiceController<? extends Service> sc : services.values()) sc.destroy();
    services.clear();
    while (shadowOf(app).getNextStartedService() != null) continue; // starts the old process did not run
    // Clearing EventBus's static default instance makes the next getDefault call build a new bus,
    // so subscribers registered by the old process are gone.
    Field bus = de.greenrobot.event.EventBus.class.getDeclaredField("defaultInstance");
    bus.setAccessible(true);
    bus.set(null, null);
    com.nostra13.universalimageloader.core.ImageLoader.getInstance().destroy();

    // A new Application in the package's LoadedApk, as ActivityThread.handleBindApplication makes it.
    Object apk = ReflectionHelpers.getField(app.getBaseContext(), "mPackageInfo");
    Object thread = RuntimeEnvironment.getActivityThread();
    Context base = ReflectionHelpers.callStaticMethod(Class.forName("android.app.ContextImpl"), "createAppContext",
        ClassParameter.from(thread.getClass(), thread), ClassParameter.from(apk.getClass(), apk));
    // Built through the public no-argument constructor, as the platform does.
    Application fresh = (Application) Class.forName(app.getClass().getName()).getDeclaredConstructor().newInstance();
    // The new Application is set everywhere the old one was reachable: RuntimeEnvironment, the
    // activity thread, the context's outer context and the LoadedApk. Any lookup made after this
    // returns the new one.
    RuntimeEnvironment.application = fresh;
    ReflectionHelpers.setField(thread, "mInitialApplication", fresh);
    // attach comes before onCreate, as on a phone.
    shadowOf(fresh).callAttach(base);
    ReflectionHelpers.callInstanceMethod(base, "setOuterContext", ClassParameter.from(Context.class, fresh));
    ReflectionHelpers.setField(apk, "mApplication", fresh);
    app = fresh;
    // The grants were recorded on the old Application's shadow, so they are made again for the new
    // one.
    grantPermissions();
    fresh.onCreate();
    // The stack is empty here, so the launcher activity becomes the first and only entry.
    launch();
  }

  /**
   * The phone's media provider, as far as starting a camera needs it: on this SDK, starting
   * ACTION_IMAGE_CAPTURE from an app targeting before R has the file EXTRA_OUTPUT scanned
   * (MediaStore.scanFile); the file stays the file.
   */
  public static class MediaScanner extends ContentProvider {
    @Override public Bundle call(String method, String arg, Bundle extras) {
      Bundle b = new Bundle();
      if ("scan_file".equals(method) && arg != null) b.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
      return b;
    }
    @Override public boolean onCreate() { return true; }
    /**
     * The other provider operations answer nothing: null, or 0 rows.
     */
    @Override public android.database.Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public String getType(Uri u) { return null; }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
  }

  /**
   * Lets lambdas that throw checked exceptions be passed to run.
   */
  interface Step { void run() throws Exception; }

  /**
   * Any Throwable, Errors included, is reported by error instead of ending the session.
   */
  private void run(Step s) {
    try { s.run(); } catch (Throwable t) { error(t); }
  }

  /**
   * The full stack trace is printed only with the system property device.trace=true. Otherwise one
   * line goes out for the throwable and one for each cause, each followed by at most three frames
   * from the app's own classes. Frames from this device package are left out, so the lines point
   * at app code.
   */
  private void error(Throwable t) {
    if (Boolean.getBoolean("device.trace")) t.printStackTrace(out);
    out.println("! " + t);
    for (Throwable c = t; c != null; c = c.getCause()) {
      if (c != t) out.println("!   caused by " + c);
      int n = 0;
      for (StackTraceElement e : c.getStackTrace()) {
        // n counts only matching frames, so the first three of them print, for example "!     at
        // <pkg>.ui.Main.onCreate(Main.java:40)".
        if (e.getClassName().startsWith(pkg) && !e.getClassName().startsWith(pkg + ".device") && n++ < 3) out.println("!     at " + e);
      }
      // A cause that is the throwable itself would loop forever, so the walk stops there.
      if (c.getCause() == c) break;
    }
  }

  // ---- the looper and the activity stack ----

  /**
   * Runs the main looper, with the clock moving as real time does, until the screen has not changed
   * for half a second while no background work of the app runs or is due.
   */
  private void settle(long min, long max) {
    // min and max are milliseconds of wall-clock time.
    ShadowLooper looper = shadowOf(Looper.getMainLooper());
    // busy is the last moment anything happened; tick is the last moment the looper clock was
    // moved.
    long start = System.currentTimeMillis(), busy = start, tick = start;
    String seen = "";
    while (true) {
      long now = System.currentTimeMillis();
      try {
        // Moves the looper clock by the wall time since the last pass, at least 1 ms, so delays
        // the app posts fire on a real-time schedule. For example, a 50 ms sleep plus 12 ms of
        // work gives idleFor(62 ms).
        looper.idleFor(Duration.ofMillis(Math.max(1, now - tick)));
        tick = now;
        // The non-short-circuit | makes all three run on every pass: follow must still open
        // started activities while working() is already true.
        if (follow() | working() | queued()) busy = now;
        // The whole screen text is compared, so a change in any visible view's text or state
        // counts as activity.
        String s = screen();
        if (!s.equals(seen)) { seen = s; busy = now; }
      } catch (Throwable t) {
        error(t);
        busy = now;
      }
      // Stops at max, or once min has passed and nothing happened for 500 ms. With settle(300,
      // 10000), a screen last changed at 700 ms ends near 1200 ms, and one that never stops
      // changing ends at 10 s.
      if (now - start >= max || (now - start >= min && now - busy >= 500)) break;
      // An interrupted sleep ends settling at once.
      try { Thread.sleep(50); } catch (InterruptedException e) { return; }
    }
  }

  /** True while another thread runs the app's code or its libraries' (a request, a job, a load). */
  private boolean working() {
    // Only other threads in state RUNNABLE count, so pool threads blocked while waiting for work
    // do not keep settle busy.
    for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
      if (e.getKey() == Thread.currentThread() || e.getKey().getState() != Thread.State.RUNNABLE) continue;
      for (StackTraceElement f : e.getValue()) {
        String c = f.getClassName();
        // A single frame anywhere in the stack is enough: app code outside the device package,
        // Volley, the job queue library, Universal Image Loader, AsyncTask or the support
        // library's content loaders.
        if ((c.startsWith(pkg) && !c.startsWith(pkg + ".device")) || c.startsWith("com.android.volley.")
            || c.startsWith("com.path.android.jobqueue.") || c.startsWith("com.nostra13.") || c.startsWith("android.os.AsyncTask")
            || c.startsWith("android.support.v4.content.")) return true;
      }
    }
    return false;
  }

  /**
   * True while the main thread has work queued for the next 2.5 s (a timer, a delayed load), other
   * than the views' own (frames, scroll bars fading, the cursor's blink).
   */
  private boolean queued() throws ReflectiveOperationException {
    // Walks MessageQueue's private list (the head in mMessages, then each message's next) under
    // the queue's own lock, as enqueueing does. The list is ordered by when, so the loop stops at
    // the first message beyond 2.5 s.
    MessageQueue q = Looper.getMainLooper().getQueue();
    Field head = MessageQueue.class.getDeclaredField("mMessages"), next = Message.class.getDeclaredField("next");
    head.setAccessible(true);
    next.setAccessible(true);
    synchronized (q) {
      for (Message m = (Message) head.get(q); m != null && m.getWhen() < SystemClock.uptimeMillis() + 2500; m = (Message) next.get(m)) {
        // A message with no target is a sync barrier and carries no work.
        if (m.getTarget() == null) continue; // a barrier
        // Names the posted Runnable's class, else the Handler's class. android.view.* and
        // android.widget.* ones, such as the Choreographer's frames or a View's scroll-bar fader,
        // are ignored; an app Runnable such as <pkg>.X$1 counts as work.
        String c = (m.getCallback() != null ? m.getCallback() : m.getTarget()).getClass().getName();
        if (!c.startsWith("android.view.") && !c.startsWith("android.widget.")) return true;
      }
    }
    return false;
  }

  /**
   * null when the stack is empty.
   */
  private Entry top() { return stack.isEmpty() ? null : stack.get(stack.size() - 1); }

  /** Creates the activities the app started and removes the finished ones. True if any. */
  private boolean follow() throws Exception {
    boolean any = false;
    for (boolean again = true; again; ) {
      again = false;
      // Services are followed even when no activity is left, since this check comes before the
      // break on an empty stack.
      Intent si = shadowOf(app).getNextStartedService();
      if (si != null) {
        startService(si);
        again = any = true;
        continue;
      }
      for (Map.Entry<String, ServiceController<? extends Service>> e : new ArrayList<>(services.entrySet())) {
        // A service that called stopSelf is destroyed and forgotten, so its next start creates a
        // new instance.
        if (shadowOf(e.getValue().get()).isStoppedBySelf()) { services.remove(e.getKey()).destroy(); any = true; }
      }
      Entry top = top();
      if (top == null) break;
      // Only the top activity's starts are read; a request code below 0 means no result is wanted
      // (see open).
      IntentForResult r = shadowOf(top.a()).getNextStartedActivityForResult();
      if (r != null) {
        open(r.intent, top.a(), r.requestCode);
        again = any = true;
        continue;
      }
      // Iterates over a copy because close changes the stack; after one close the pass restarts on
      // the changed stack.
      for (Entry e : new ArrayList<>(stack)) {
        if (e.a().isFinishing()) { close(e); again = any = true; break; }
      }
    }
    return any;
  }

  /** As the system does: one instance per service class, created on its first start. */
  private void startService(Intent intent) throws Exception {
    // An implicit intent is resolved through the PackageManager; a service outside pkg, or one
    // that does not resolve, is only printed.
    ComponentName cn = intent.getComponent();
    if (cn == null) {
      ResolveInfo ri = app.getPackageManager().resolveService(intent, 0);
      if (ri != null) cn = new ComponentName(ri.serviceInfo.packageName, ri.serviceInfo.name);
    }
    if (cn == null || !cn.getPackageName().equals(pkg)) { out.println("(outside service: " + intent + ")"); return; }
    ServiceController<? extends Service> sc = services.get(cn.getClassName());
    if (sc == null) {
      // create runs once per class; later starts only run the start command, with flags 0 and the
      // next startId.
      sc = Robolectric.buildService(Class.forName(cn.getClassName()).asSubclass(Service.class), intent).create();
      services.put(cn.getClassName(), sc);
    }
    sc.withIntent(intent).startCommand(0, ++startId);
  }

  /**
   * Puts an app activity on top of the stack, or records a start that goes outside the app.
   */
  private void open(Intent intent, Activity caller, int code) throws Exception {
    ComponentName cn = intent.getComponent();
    if (cn == null) {
      ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
      if (ri != null) cn = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
    }
    // The Entry is made before knowing where the intent goes, so an outside request keeps its
    // caller, intent and code for answer; it uses up a number n either way.
    Entry e = new Entry(caller, intent, code), below = top();
    if (cn == null || !cn.getPackageName().equals(pkg)) {
      // An outside start without a result (code < 0) is only printed and the screen stays. With a
      // result it becomes pending, and the current top is stopped until answer resumes it.
      out.println("(outside the app: " + intent + (code >= 0 ? ", waits for a result" : "") + ")");
      if (code < 0) return;
      pending = e;
      hide(below);
      return;
    }
    // Same order as on a phone: the old top pauses before the new one is created, and is saved and
    // stopped only once the new one has resumed.
    if (below != null && below.resumed) below.c.pause();
    Class<? extends Activity> cls = Class.forName(cn.getClassName()).asSubclass(Activity.class);
    try {
      // setup runs create, start, postCreate, resume and visible. If it throws, e.c stays null:
      // the entry is not pushed and the old top resumes, so the previous screen remains while the
      // exception goes up to run.
      e.c = Robolectric.buildActivity(cls, intent).setup();
    } finally {
      if (e.c != null) stack.add(e);
      if (below != null && below.resumed) {
        if (e.c == null) below.c.resume(); else { below.c.saveInstanceState(new Bundle()).stop(); below.resumed = false; }
      }
    }
  }

  /**
   * Pause, save state, stop; does nothing for null or for an entry already hidden.
   */
  private void hide(Entry e) {
    if (e != null && e.resumed) { e.c.pause().saveInstanceState(new Bundle()).stop(); e.resumed = false; }
  }

  /** Removes a finished activity; when it was on top, the one below gets its result and resumes. */
  private void close(Entry e) {
    // Checked before removal. A finishing activity below the top is removed without passing on its
    // result.
    boolean wasTop = e == top();
    stack.remove(e);
    if (e.resumed) e.c.pause().stop();
    e.c.destroy();
    // The result is read from the finished activity's shadow, which keeps it after destroy.
    if (wasTop) back(e, shadowOf(e.a()).getResultCode(), shadowOf(e.a()).getResultIntent());
  }

  /** Back to the top activity from e (an activity or outside app) with e's result. */
  private void back(Entry e, int code, Intent data) {
    // When the top is already resumed nothing is done. Otherwise it restarts and gets the result
    // before resuming, as onActivityResult comes before onResume on a phone. The result goes only
    // to the activity that asked: it must be the new top, with code >= 0.
    Entry top = top();
    if (top == null) { out.println("(the app's last activity finished)"); return; }
    if (top.resumed) return;
    top.c.restart();
    if (e.code >= 0 && e.caller == top.a()) shadowOf(top.a()).receiveResult(e.request, code, data);
    top.c.resume();
    top.resumed = true;
  }

  // ---- commands ----

  private void command(String line) throws Exception {
    // w has at most three parts, so w[2] keeps its spaces, and rest is everything after the first
    // space. For example, "type search hello world" gives a1 "search", w[2] "hello world" and rest
    // "search hello world"; "tap Log in" uses rest "Log in" as the key.
    String[] w = line.split("\\s+", 3);
    String a1 = w.length > 1 ? w[1] : "", rest = line.indexOf(' ') > 0 ? line.substring(line.indexOf(' ') + 1).trim() : "";
    Entry top = top();
    // While an outside screen is on top, commands that touch the app's screen are refused; screen,
    // wait, pick, ok, back, location, account, restart and shot still work.
    if (pending != null && List.of("tap", "type", "send", "item", "page", "refresh", "web", "drag").contains(w[0])) {
      throw new IllegalStateException("an outside screen is on top: answer it with pick <file>, ok or back");
    }
    switch (w[0]) {
      case "screen": return;
      case "wait": return;
      // The key is matched against ids, texts and content descriptions of any view type.
      case "tap": click(find(rest, null)); return;
      case "type": {
        EditText t = (EditText) find(a1, EditText.class);
        // Focuses the field, then replaces its whole text and puts the cursor at the end, as
        // typing would leave it; "type name" with no text clears the field.
        t.requestFocus();
        t.setText(w.length > 2 ? w[2] : "");
        t.setSelection(t.length());
        return;
      }
      case "send": {
        EditText t = (EditText) find(a1, EditText.class);
        // Search, done and go are sent as they are; any other action, for example actionNext, is
        // sent as IME_ACTION_SEND.
        int act = t.getImeOptions() & EditorInfo.IME_MASK_ACTION;
        if (act != EditorInfo.IME_ACTION_SEARCH && act != EditorInfo.IME_ACTION_DONE && act != EditorInfo.IME_ACTION_GO) act = EditorInfo.IME_ACTION_SEND;
        t.onEditorAction(act);
        return;
      }
      case "item": {
        // "item 3" clicks position 3 in the first visible list with more than 3 items; "item
        // results 3" clicks it in the list with id results. The row view is the child at n minus
        // the first visible position.
        String id = w.length > 2 ? a1 : null;
        int n = Integer.parseInt(w.length > 2 ? w[2] : a1);
        AdapterView<?> list = (AdapterView<?>) (id != null ? find(id, AdapterView.class) : firstOf(AdapterView.class, n));
        if (!list.isEnabled()) throw new IllegalStateException("that list is disabled");
        View row = list.getChildAt(n - list.getFirstVisiblePosition());
        list.performItemClick(row, n, list.getItemIdAtPosition(n));
        return;
      }
      case "ok": {
        // With a pending request, "ok" answers RESULT_OK with no data; otherwise it clicks the
        // open dialog's positive button, android.R.id.button1.
        if (pending != null) { answer(Activity.RESULT_OK, null); return; }
        Dialog d = dialog();
        if (d == null) throw new IllegalStateException("no dialog is open");
        View b = d.getWindow().getDecorView().findViewById(android.R.id.button1);
        if (b == null || !b.isShown()) throw new IllegalStateException("the dialog has no positive button");
        b.performClick();
        return;
      }
      case "back": {
        // Goes to the first that applies: the pending outside request, then the open dialog, then
        // the top activity.
        Dialog d = dialog();
        if (pending != null) answer(Activity.RESULT_CANCELED, null);
        else if (d != null) d.onBackPressed();
        else if (top != null) top.a().onBackPressed();
        return;
      }
      // "page tabs 2" makes item 2 of the pager with id tabs current.
      case "page": ((ViewPager) find(a1, ViewPager.class)).setCurrentItem(Integer.parseInt(w[2])); return;
      case "refresh": {
        // The first visible SwipeRefreshLayout is used. The listener is read from the private
        // field mListener, and it is called directly because setRefreshing(true) alone does not
        // call it.
        SwipeRefreshLayout s = (SwipeRefreshLayout) firstOf(SwipeRefreshLayout.class, -1);
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        SwipeRefreshLayout.OnRefreshListener l = (SwipeRefreshLayout.OnRefreshListener) f.get(s);
        if (!s.isEnabled() || l == null) throw new IllegalStateException("pull to refresh is off here");
        s.setRefreshing(true);
        l.onRefresh();
        return;
      }
      case "web": {
        // The first visible WebView's client may take the URL as it would a tapped link. If it
        // does not, the URL is loaded and the start and finish of the page are reported at once.
        WebView v = (WebView) firstOf(WebView.class, -1);
        WebViewClient c = shadowOf(v).getWebViewClient();
        if (c == null || !c.shouldOverrideUrlLoading(v, rest)) {
          v.loadUrl(rest);
          if (c != null) { c.onPageStarted(v, rest, null); c.onPageFinished(v, rest); }
        }
        return;
      }
      // A relative path is taken from the directory the session started in.
      case "pick": pick(new File(rest).isAbsolute() ? new File(rest) : new File(cwd, rest)); return;
      case "location": {
        // "location 55.75 37.61" turns both providers on and gives each the same fix, with 20 m
        // accuracy and the current time.
        enableLocation();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        for (String p : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
          Location l = new Location(p);
          l.setLatitude(Double.parseDouble(a1));
          l.setLongitude(Double.parseDouble(w[2]));
          l.setAccuracy(20);
          l.setTime(System.currentTimeMillis());
          l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
          shadowOf(lm).simulateLocation(l);
        }
        return;
      }
      case "account": shadowOf(AccountManager.get(app)).addAccount(new Account(rest, "com.google")); return;
      case "drag": {
        // Split on all whitespace, so the view key must be one word: "drag pager 0.9 0.1" drags
        // from 90% to 10% of its width.
        String[] d = line.split("\\s+");
        drag(find(d[1], null), Float.parseFloat(d[2]), Float.parseFloat(d[3]));
        return;
      }
      case "restart": restart(); return;
      case "shot": shot(new File(rest).isAbsolute() ? new File(rest) : new File(cwd, rest)); return;
      default: throw new IllegalArgumentException("unknown command: " + w[0]);
    }
  }

  /**
   * requestedPermissions is null when the manifest requests none.
   */
  private void grantPermissions() throws Exception {
    PackageInfo pi = app.getPackageManager().getPackageInfo(pkg, PackageManager.GET_PERMISSIONS);
    if (pi.requestedPermissions != null) shadowOf(app).grantPermissions(pi.requestedPermissions);
  }

  private void enableLocation() {
    LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
  }

  /** Answers the open gallery or camera request with the image file. */
  private void pick(File file) throws Exception {
    // act is "" when nothing is pending, which matches none of the three actions, so pick is
    // refused.
    String act = pending == null ? "" : String.valueOf(pending.request.getAction());
    if (!List.of(Intent.ACTION_PICK, Intent.ACTION_GET_CONTENT, MediaStore.ACTION_IMAGE_CAPTURE).contains(act)) {
      throw new IllegalStateException("no gallery or camera request is open");
    }
    if (!file.isFile()) throw new IllegalArgumentException("no such file: " + file);
    Uri out = pending.request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    File target;
    // A camera request with EXTRA_OUTPUT gets the file copied to that path, where a camera writes
    // its photo. Anything else gets a new file in the app's cache dir keeping the extension:
    // "cat.jpg" gives a name like picked123.jpg. A name with no dot does not match the pattern, so
    // the whole name is the suffix: "photo" gives picked123photo.
    if (MediaStore.ACTION_IMAGE_CAPTURE.equals(act) && out != null) {
      target = new File(out.getPath());
    } else {
      target = File.createTempFile("picked", file.getName().replaceAll("^.*(\\.[^.]*)$", "$1"), app.getCacheDir());
    }
    // Makes the directories of an EXTRA_OUTPUT path that does not exist yet.
    if (target.getParentFile() != null) target.getParentFile().mkdirs();
    Files.copy(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    // In both cases the result data is the file Uri of the copy.
    answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
  }

  /** A finger on the view at half its height, moved from x1 to x2 (fractions of its width). */
  private void drag(View v, float x1, float x2) {
    // Twelve events over 220 ms: DOWN at t, ten MOVEs 20 ms apart at evenly spaced x, then UP.
    // With width 360 and 0.9 to 0.1, x goes 324, 295.2, 266.4, ... down to 36.
    long t = SystemClock.uptimeMillis();
    float y = v.getHeight() / 2f, w = v.getWidth();
    v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1 * w, y, 0));
    for (int i = 1; i <= 10; i++) {
      v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, (x1 + (x2 - x1) * i / 10) * w, y, 0));
    }
    v.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x2 * w, y, 0));
  }

  /**
   * pending is cleared first; back uses p's caller, request and code to decide whether the new top
   * gets the result.
   */
  private void answer(int code, Intent data) {
    Entry p = pending;
    pending = null;
    back(p, code, data);
  }

  /**
   * Draws the top activity's decor view into a bitmap of its size, at least 1x1 even before
   * layout. An open dialog is drawn centred over a dark layer with alpha 0x99, as on a phone. The
   * result is saved as PNG.
   */
  private void shot(File file) throws Exception {
    Entry top = top();
    if (top == null) throw new IllegalStateException("no activity");
    View d = top.a().getWindow().getDecorView();
    Bitmap b = Bitmap.createBitmap(Math.max(1, d.getWidth()), Math.max(1, d.getHeight()), Bitmap.Config.ARGB_8888);
    Canvas c = new Canvas(b);
    d.draw(c);
    Dialog dl = dialog();
    if (dl != null) {
      View dv = dl.getWindow().getDecorView();
      c.drawColor(0x99000000);
      c.translate((d.getWidth() - dv.getWidth()) / 2f, (d.getHeight() - dv.getHeight()) / 2f);
      dv.draw(c);
    }
    try (FileOutputStream o = new FileOutputStream(file)) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
    out.println("(saved " + file + ", " + b.getWidth() + "x" + b.getHeight() + ")");
  }

  // ---- views ----

  /** The top activity's showing dialog, if any (the newest). */
  private Dialog dialog() {
    // Every dialog Robolectric saw shown is checked; its context is unwrapped through
    // ContextWrappers, such as a theme wrapper, down to the Activity. The last one still showing
    // for the top activity is kept, so the newest wins.
    Entry top = top();
    Dialog found = null;
    for (Dialog d : ShadowDialog.getShownDialogs()) {
      Context c = d.getContext();
      while (c instanceof ContextWrapper && !(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
      if (d.isShowing() && top != null && c == top.a()) found = d;
    }
    return found;
  }

  /** The views a person sees and can touch, in drawing order: the dialog's if one is open. */
  private List<View> shown() {
    // When a dialog is open only its views count, as the activity under it cannot be touched.
    List<View> all = new ArrayList<>();
    Dialog d = dialog();
    if (d != null) collect(d.getWindow().getDecorView(), all);
    else if (top() != null) collect(top().a().getWindow().getDecorView(), all);
    return all;
  }

  /**
   * Depth-first in drawing order. A view that is not shown, itself or through an ancestor, is
   * skipped with its whole subtree. In a ViewPager only the current page and decor views are kept,
   * because the pages next to it are laid out but off screen.
   */
  private void collect(View v, List<View> all) {
    if (!v.isShown()) return;
    all.add(v);
    if (!(v instanceof ViewGroup)) return;
    ViewGroup g = (ViewGroup) v;
    for (int i = 0; i < g.getChildCount(); i++) {
      View ch = g.getChildAt(i);
      if (g instanceof ViewPager && !currentPage((ViewPager) g, ch)) continue;
      collect(ch, all);
    }
  }

  /**
   * Reads the private position of the page's layout params; if that reflection fails the child is
   * kept, so all pages show rather than none.
   */
  private static boolean currentPage(ViewPager p, View child) {
    try {
      ViewPager.LayoutParams lp = (ViewPager.LayoutParams) child.getLayoutParams();
      Field f = ViewPager.LayoutParams.class.getDeclaredField("position");
      f.setAccessible(true);
      return lp.isDecor || f.getInt(lp) == p.getCurrentItem();
    } catch (ReflectiveOperationException e) {
      return true;
    }
  }

  /**
   * The resource entry name, "-" when the view has no id, and "#" plus the hex id when the id is
   * not a resource, as with ids made by View.generateViewId.
   */
  private String id(View v) {
    if (v.getId() == View.NO_ID || v.getId() == 0) return "-";
    try { return v.getResources().getResourceEntryName(v.getId()); } catch (Exception e) { return "#" + Integer.toHexString(v.getId()); }
  }

  /** The shown view with this id entry name, else with this text or content description. */
  private View find(String key, Class<?> type) {
    // Two passes, so an id match always beats a text match, each in drawing order. Text is
    // compared trimmed and ignoring case; content descriptions ignore case but are not trimmed.
    List<View> all = shown();
    for (View v : all) if (id(v).equals(key) && (type == null || type.isInstance(v))) return v;
    for (View v : all) {
      CharSequence t = v instanceof TextView ? ((TextView) v).getText() : null, cd = v.getContentDescription();
      if ((type == null || type.isInstance(v)) && ((t != null && t.toString().trim().equalsIgnoreCase(key)) || (cd != null && cd.toString().equalsIgnoreCase(key)))) return v;
    }
    throw new IllegalArgumentException("no visible " + (type == null ? "view" : type.getSimpleName()) + " '" + key + "'"
        + (dialog() != null ? " in the open dialog" : ""));
  }

  /**
   * needItems < 0 accepts any view of the type; otherwise the view is treated as an AdapterView
   * and needs more than needItems items, so position needItems exists.
   */
  private View firstOf(Class<?> type, int needItems) {
    for (View v : shown()) {
      if (type.isInstance(v) && (needItems < 0 || ((AdapterView<?>) v).getCount() > needItems)) return v;
    }
    throw new IllegalArgumentException("no visible " + type.getSimpleName() + (needItems >= 0 ? " with item " + needItems : ""));
  }

  /** A touch: the view's own click, else its list row's item click, else its clickable parent's. */
  private void click(View v) {
    // Walks from the view up through its parents. The first disabled view on the way ends it with
    // an error. The first clickable one, or one with a click listener, is clicked. A view whose
    // parent is an AdapterView gets an item click at its own position.
    for (View x = v; x != null; x = x.getParent() instanceof View ? (View) x.getParent() : null) {
      if (!x.isEnabled()) throw new IllegalStateException(id(x) + " is disabled");
      if (x.isClickable() || x.hasOnClickListeners()) { x.performClick(); return; }
      if (x.getParent() instanceof AdapterView) {
        AdapterView<?> list = (AdapterView<?>) x.getParent();
        int pos = list.getPositionForView(x);
        list.performItemClick(x, pos, list.getItemIdAtPosition(pos));
        return;
      }
    }
    throw new IllegalStateException("nothing there reacts to a tap");
  }

  // ---- the printout ----

  private void print() {
    // The pending request is shown first, because while it is open the screen below is the stopped
    // activity.
    if (pending != null) out.println("request: " + pending.request + " (answer: pick <file>, ok or back; account <name> works meanwhile)");
    // If several toasts appeared since the last printout, only the latest text is printed, but the
    // count covers them all.
    if (ShadowToast.shownToastCount() > toasts) {
      toasts = ShadowToast.shownToastCount();
      out.println("toast: " + ShadowToast.getTextOfLatestToast());
    }
    out.print(screen());
    out.println("--");
    out.flush();
  }

  /** The top activity, its open dialog and the views a person sees, a line each. */
  private String screen() {
    // The header reads, for example, "== ui.MainActivity #1" with the package prefix removed, plus
    // " (stopped)" while an outside request is on top. settle compares this same string to notice
    // changes.
    StringBuilder sb = new StringBuilder();
    Entry top = top();
    sb.append("== ").append(top == null ? "(no activity)" : top.a().getClass().getName().replace(pkg + ".", "")
        + " #" + top.n + (top.resumed ? "" : " (stopped)")).append('\n');
    if (top == null) return sb.toString();
    Dialog d = dialog();
    if (d != null) {
      sb.append("dialog: ").append(d.getClass().getSimpleName()).append('\n');
      lines(d.getWindow().getDecorView(), "  ", sb);
      sb.append("under the dialog:\n");
    }
    lines(top.a().getWindow().getDecorView(), "", sb);
    return sb.toString();
  }

  /**
   * Views inside list rows are skipped at top level and printed under their list instead, one line
   * per visible row, their parts joined by " | " and indexed by adapter position. Indentation
   * grows only under ViewPager, SwipeRefreshLayout and WebView, so a text in a pager inside a
   * refresh layout is indented by four spaces.
   */
  private void lines(View root, String indent, StringBuilder out) {
    List<View> all = new ArrayList<>();
    collect(root, all);
    for (View v : all) {
      if (inRow(v, root)) continue;
      String s = describe(v);
      if (s == null) continue;
      int depth = 0;
      for (View p = parentOf(v); p != null && p != root; p = parentOf(p)) {
        if (p instanceof ViewPager || p instanceof SwipeRefreshLayout || p instanceof WebView) depth++;
      }
      out.append(indent).append("  ".repeat(depth)).append(s).append('\n');
      if (v instanceof AdapterView) {
        AdapterView<?> list = (AdapterView<?>) v;
        for (int i = 0; i < list.getChildCount(); i++) {
          List<View> row = new ArrayList<>();
          collect(list.getChildAt(i), row);
          StringBuilder sb = new StringBuilder();
          for (View x : row) {
            String t = describe(x);
            if (t != null) sb.append(sb.length() > 0 ? " | " : "").append(t);
          }
          out.append(indent).append("  ".repeat(depth + 1)).append("[").append(list.getFirstVisiblePosition() + i).append("] ").append(sb).append('\n');
        }
      }
    }
  }

  private static View parentOf(View v) { return v.getParent() instanceof View ? (View) v.getParent() : null; }

  private static boolean inRow(View v, View root) {
    for (View p = parentOf(v); p != null && p != root; p = parentOf(p)) if (p instanceof AdapterView) return true;
    return false;
  }

  private String describe(View v) {
    // " (disabled)" and " *" (clickable) are added to lines; lists never get the star, since their
    // rows are reached with item. EditText, CompoundButton and Button are all TextViews, so they
    // must be tested before TextView. Empty texts, images with no id, description or click, and
    // plain containers give null and are not printed.
    String id = id(v), mark = (v.isEnabled() ? "" : " (disabled)") + (v.isClickable() && !(v instanceof AdapterView) ? " *" : "");
    if (v instanceof EditText) {
      EditText e = (EditText) v;
      return "edit " + id + " " + q(e.getText()) + (e.length() == 0 && e.getHint() != null ? " hint " + q(e.getHint()) : "") + mark;
    }
    if (v instanceof CompoundButton) return "check " + id + " " + q(((TextView) v).getText()) + (((CompoundButton) v).isChecked() ? " [x]" : " [ ]") + mark;
    if (v instanceof Button) return "button " + id + " " + q(((TextView) v).getText()) + mark;
    if (v instanceof TextView) return ((TextView) v).length() == 0 ? null : "text " + id + " " + q(((TextView) v).getText()) + mark;
    if (v instanceof ImageView) {
      CharSequence cd = v.getContentDescription();
      return id.equals("-") && cd == null && !v.isClickable() ? null : "image " + id + (cd != null ? " " + q(cd) : "") + mark;
    }
    if (v instanceof ViewPager) {
      ViewPager p = (ViewPager) v;
      int n = p.getAdapter() == null ? 0 : p.getAdapter().getCount();
      // Three pages showing the second gives "pager tabs page 1 of 0-2".
      return "pager " + id + (n == 0 ? " no pages" : " page " + p.getCurrentItem() + " of 0-" + (n - 1));
    }
    if (v instanceof AdapterView) return "list " + id + " " + ((AdapterView<?>) v).getCount() + " items" + mark;
    if (v instanceof SwipeRefreshLayout) return "refresh " + id + (((SwipeRefreshLayout) v).isRefreshing() ? " (refreshing)" : "");
    if (v instanceof WebView) return "web " + id + " " + ((WebView) v).getUrl();
    if (v instanceof ProgressBar) return "progress " + id;
    if (v.hasOnClickListeners() || (v.isClickable() && !id.equals("-"))) return "view " + id + mark;
    return null;
  }

  /**
   * Newlines become \n so each view stays on one line; text longer than 160 characters is cut and
   * ends in "...", and null prints as "null".
   */
  private static String q(CharSequence s) {
    String t = String.valueOf(s).replace("\n", "\\n");
    return "\"" + (t.length() > 160 ? t.substring(0, 160) + "..." : t) + "\"";
  }
}
