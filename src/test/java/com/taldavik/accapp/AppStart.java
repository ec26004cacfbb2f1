/*
 * Drives a full app start inside Robolectric and is also used by CardJobsTest, which calls start
 * without screenshots. start launches the entry activity, then loops step until the app has been
 * quiet for 30 steps in a row. On the way it opens each activity the app starts, answers each new
 * waiting dialog once, and takes shots when the static save flag is on. The shots counter numbers
 * the PNGs. The uncaught list and the Arb log tag are what errors reads, so a test calls errors
 * after the work it checks.
 */
package com.taldavik.accapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import com.dalvevex.arbstandard.ArbGlobal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implements;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Starts the app the way Android starts it, with Robolectric as the host: builds the launcher
 * activity (MainApp, or the entry named by -Dentry), runs the main looper while the app's own
 * threads and timers work, answers the first-run dialogs as a user would (English; sample data, or
 * simplified where the mode offers no sample) and saves a PNG of each screen it reaches under
 * target/screens/. The rest is the app's own start-up.
 *
 *     mvn -q test -Dtest=AppStart [-Dentry=com.taldavik.smartpos.Main]
 */
@RunWith(AppStart.NewProcess.class)
@Config(sdk = 35, qualifiers = "xlarge-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        //--------------------------------------------------------------------------------------------
        MainApp main = start(System.getProperty("entry", MainApp.class.getName()), true);
        // Failing here means the loop ended while resting on a dialog it would not answer, such as
        // one asking for a server address.
        assertTrue("stopped at a dialog for the user, see target/screens", topDialog() == null);
        assertFalse(mainButtons(main).isEmpty());
        // collect with seen false gathers every shown main button whatever its size, while
        // mainButtons keeps only those wider and higher than 0.
        List<View> laidOut = new ArrayList<>();
        collect(main.findViewById(R.id.linearLayoutMain), laidOut, false);
        // Equal counts mean no shown button was laid out 0 wide or 0 high.
        assertEquals("main buttons 0 wide or 0 high", laidOut.size(), mainButtons(main).size());
        List<String> errors = errors(0);
        assertTrue(errors.toString(), errors.isEmpty());
    }

    //------------------------------------------------------------------------------------------------
    /** Each test gets its own sandbox, as each start of an app gets its own process. */
    public static class NewProcess extends RobolectricTestRunner {
        public NewProcess(Class<?> test) throws InitializationError {
            super(test);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            // Excluding a class name unique to this test method makes each method's configuration
            // differ, so Robolectric builds a fresh sandbox for each one; the named class need not
            // exist.
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .doNotAcquireClass("process." + method.getDeclaringClass().getName() + "." + method.getName()).build();
        }
    }

    /**
     * Android's own TabHost and TabSpec (robolectric.properties names them): Robolectric's stand-ins
     * keep the tabs in a list, so no tab shows and every tab's content stays hidden.
     */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    /**
     * Relative path, so it lands under the directory the tests run from.
     */
    static final File SCREENS = new File("target/screens");
    /**
     * Synchronized because the uncaught handler adds from the app's threads while the test thread
     * copies and clears the list.
     */
    static final List<String> uncaught = Collections.synchronizedList(new ArrayList<>());
    private static boolean save;
    /**
     * Prefixes each PNG file name so the files sort in the order the shots were taken.
     */
    private static int shots;

    //------------------------------------------------------------------------------------------------
    /**
     * Launches entry on a new install and runs it until it rests: on its main screen with its
     * buttons, or on a dialog that waits for what only the user knows (a server's address).
     */
    static MainApp start(String entry, boolean savePng) throws Exception {
        //--------------------------------------------------------------------------------------------
        save = savePng;
        // Earlier shots are deleted only when this start saves its own, so a start without PNGs
        // leaves them in place.
        File[] old = SCREENS.listFiles(); // those of an earlier start
        if (save && old != null) for (File file : old) file.delete();
        // The default handler catches throws on any thread without a handler of its own; errors
        // reports them.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> uncaught.add(t.getName() + ": " + Log.getStackTraceString(e)));
        Application app = RuntimeEnvironment.getApplication(); // the user allows what the app asks for
        // Grants every permission the manifest requests, so no permission prompt stops the start.
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1_000_000, 500_000, 500_000); // a device with 2 GB free
        // The cast means the entry must be MainApp or a subclass of it.
        MainApp main = (MainApp) Robolectric.buildActivity(Class.forName(entry).asSubclass(Activity.class)).setup().get();
        shot("splash", main);

        // Holds dialogs already clicked; one that stays up after its click is not clicked again
        // but counts toward quiet.
        Set<Dialog> answered = new HashSet<>();
        // Wall-clock limit of 120 s; passing it fails the start with the app's message log.
        long end = System.currentTimeMillis() + 120_000;
        // quiet counts steps in a row with nothing new; 30 of them, 3 s of looper clock, end the
        // loop.
        for (int quiet = 0; quiet < 30; ) {
            assertTrue("no main screen; log:\n" + ArbGlobal.messageMain, System.currentTimeMillis() < end);
            step();
            Intent next = shadowOf(main).getNextStartedActivity();
            Dialog dialog = topDialog();
            // A ProgressDialog is waited for, not answered, and never counts as resting.
            boolean waits = dialog != null && !(dialog instanceof ProgressDialog);
            // Intents without a component, such as the system's permission screens, are skipped.
            if (next != null && next.getComponent() != null) { // not the system's screens (permissions)
                // Each started screen is opened, captured and closed at once; main stays the
                // activity the loop watches.
                ActivityController<? extends Activity> screen = open(next);
                shot(screen.get().getClass().getSimpleName(), screen.get());
                close(screen);
                quiet = 0;
            } else if (waits && answered.add(dialog)) {
                answer(main, dialog);
                quiet = 0;
            } else {
                // quiet grows only while resting on an answered dialog, or with no dialog and the
                // main buttons laid out; any other state resets it, so a progress dialog or a main
                // screen still without buttons keeps the loop going.
                quiet = waits || dialog == null && !mainButtons(main).isEmpty() ? quiet + 1 : 0;
            }
        }
        // The closing shot is taken only when no dialog sits over the main screen.
        if (topDialog() == null) shot("main", main);
        return main;
    }

    //------------------------------------------------------------------------------------------------
    /** Clicks what a user clicks on the first-run dialogs; any other question gets its positive button. */
    private static void answer(Activity main, Dialog dialog) throws Exception {
        //--------------------------------------------------------------------------------------------
        if (dialog.findViewById(R.id.buttonEnglish) != null) {
            shot("language", main);
            dialog.findViewById(R.id.buttonEnglish).performClick();
        } else if (dialog.findViewById(R.id.buttonTrial) != null) {
            shot("data", main);
            View sample = dialog.findViewById(R.id.buttonTrial);
            (sample.isEnabled() ? sample : dialog.findViewById(R.id.buttonSimplified)).performClick();
        } else if (dialog instanceof AlertDialog) {
            shot("question", main);
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else {
            // Any other dialog is only captured; answered now holds it, so the loop counts it as
            // quiet and start ends on it, which the caller's topDialog check then reports.
            shot("dialog", main);
        }
    }

    //------------------------------------------------------------------------------------------------
    /** Runs the main looper for 100 ms of its clock and gives the app's threads a moment. */
    static void step() throws InterruptedException {
        //--------------------------------------------------------------------------------------------
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Thread.sleep(10);
    }

    //------------------------------------------------------------------------------------------------
    static void settle(int steps) throws InterruptedException {
        //--------------------------------------------------------------------------------------------
        for (int i = 0; i < steps; i++) step();
    }

    //------------------------------------------------------------------------------------------------
    /** The dialog shown last that still shows, or null. */
    static Dialog topDialog() {
        //--------------------------------------------------------------------------------------------
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Searches from the newest, so a dialog shown over an older one wins; dismissed dialogs
        // stay in the list, hence the isShowing test.
        for (int i = shown.size() - 1; i >= 0; i--)
            if (shown.get(i).isShowing()) return shown.get(i);
        return null;
    }

    //------------------------------------------------------------------------------------------------
    /** The buttons of the main screen a user sees: shown, and laid out wider and higher than 0. */
    static List<View> mainButtons(Activity main) {
        //--------------------------------------------------------------------------------------------
        List<View> buttons = new ArrayList<>();
        // When the main layout is not visible the list stays empty, which the start loop treats as
        // not yet resting.
        if (main.findViewById(R.id.linearLayoutMain).getVisibility() == View.VISIBLE)
            collect(main.findViewById(R.id.linearLayoutMain), buttons, true);
        return buttons;
    }

    /** The shown main buttons under view; when seen, only those laid out wider and higher than 0. */
    private static void collect(View view, List<View> buttons, boolean seen) {
        // With seen false the size test is skipped, so buttons laid out 0 wide or high are counted
        // too.
        if (view.getId() == R.id.arb_db_button_main && view.isShown() && (!seen || view.getWidth() > 0 && view.getHeight() > 0)) buttons.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), buttons, seen);
    }

    //------------------------------------------------------------------------------------------------
    /** Starts the activity an intent names, as Android would on startActivity. */
    static ActivityController<? extends Activity> open(Intent intent) throws Exception {
        //--------------------------------------------------------------------------------------------
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives create, start and resume; settle then runs the work the screen posted.
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent).setup();
        settle(5);
        return screen;
    }

    static void close(ActivityController<? extends Activity> screen) throws InterruptedException {
        // Takes the screen back down through its lifecycle, then settles so its closing work runs
        // before the next step.
        screen.pause().stop().destroy();
        settle(2);
    }

    //------------------------------------------------------------------------------------------------
    /** Errors the app logged (from the from-th log line on) and throws in its threads since the last call. */
    static List<String> errors(int from) {
        //--------------------------------------------------------------------------------------------
        List<String> errors = new ArrayList<>(uncaught);
        // uncaught is cleared, so each call reports only throws since the one before; the log is
        // not cleared, hence the from index.
        uncaught.clear();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Arb");
        for (int i = from; i < logs.size(); i++)
            if (logs.get(i).type == Log.ERROR) errors.add(logs.get(i).msg + " " + Log.getStackTraceString(logs.get(i).throwable));
        return errors;
    }

    //------------------------------------------------------------------------------------------------
    /** Draws the activity and each dialog showing over it, centred, into target/screens/<n>-<name>.png. */
    static void shot(String name, Activity activity) throws Exception {
        //--------------------------------------------------------------------------------------------
        if (!save) return;
        // Lets pending layout and posted work run before drawing.
        settle(2);
        List<View> windows = new ArrayList<>(Collections.singletonList(activity.getWindow().getDecorView()));
        // The LinkedHashSet drops repeated entries while keeping show order, and only dialogs
        // whose context leads to this activity are drawn.
        for (Dialog dialog : new LinkedHashSet<>(ShadowDialog.getShownDialogs()))
            if (dialog.isShowing() && activityOf(dialog.getContext()) == activity) windows.add(dialog.getWindow().getDecorView());
        // The bitmap takes the activity window's size; dialog windows are centred inside it.
        Bitmap bitmap = Bitmap.createBitmap(windows.get(0).getWidth(), windows.get(0).getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View window : windows) {
            // Before each dialog, a translucent black wash darkens everything drawn so far, as a
            // dialog's dim would.
            if (window != windows.get(0)) canvas.drawColor(Color.argb(96, 0, 0, 0));
            canvas.save();
            // Centres the window: a 600-wide dialog on a 1280-wide bitmap is shifted 340 to the
            // right.
            canvas.translate((bitmap.getWidth() - window.getWidth()) / 2f, (bitmap.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            canvas.restore();
        }
        SCREENS.mkdirs();
        // ++shots makes the first file of a process number 1.
        try (OutputStream out = new FileOutputStream(new File(SCREENS, ++shots + "-" + name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static Context activityOf(Context context) {
        while (context instanceof ContextWrapper && !(context instanceof Activity)) context = ((ContextWrapper) context).getBaseContext();
        return context;
    }
}
