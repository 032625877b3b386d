/*
 * The app's start in the host: starts the launcher by its MAIN/LAUNCHER intent, prints the screen list
 * and checks it against R.array.activity_000_classes; with -Dscreen=<Class> it taps that screen, prints
 * its title and what it shows (page URLs, texts), and with -Dpng=<file> saves a picture of it. The
 * stand-in audio server (stubs/) runs while a screen is open; the services the audio screens bind are
 * created and handed to them as the system would.
 */
package com.mivorio.dev661033.app734710;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    /** Starts the activity that the intent resolves to, as the system would. */
    static Activity start(Intent intent) throws Exception {
        String name = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0).activityInfo.name;
        Activity a = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    static LauncherActivity launcher() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        return (LauncherActivity) start(main);
    }

    private static int startId;

    /** The bound services by class name, made afresh by each open(). */
    static final Map<String, Service> services = new HashMap<>();

    /** Has bindService with the audio screens' START intents hand out these services' binders. */
    static void bindServices() {
        services.clear();
        bind(AudioService.class, "com.mivorio.dev661033.app734710.audio.action.START");
        bind(AudioCacheService.class, "com.mivorio.dev661033.app734710.AudioCache.action.START");
    }

    private static void bind(Class<? extends Service> type, String action) {
        Application app = RuntimeEnvironment.getApplication();
        Service service = Robolectric.buildService(type).create().get();
        Intent intent = new Intent(action, null, app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.onBind(intent));
        services.put(type.getName(), service);
    }

    /**
     * Runs the services the app starts, as the system would (one instance a class, the bound ones
     * included), and the main looper, until done holds; false when it has not after millis.
     */
    static boolean runServices(BooleanSupplier done, long millis) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
                String name = i.getComponent().getClassName();
                Service service = services.get(name);
                if (service == null) {
                    service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), i).create().get();
                    services.put(name, service);
                }
                service.onStartCommand(i, 0, ++startId);
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
        }
        return false;
    }

    /** Opens a screen from the launcher as a tap would. */
    static Activity open(String screen) throws Exception {
        bindServices();
        LauncherActivity launcher = launcher();
        ListView list = findList(launcher.getWindow().getDecorView());
        String[] names = launcher.getResources().getStringArray(R.array.activity_000_classes);
        shadowOf(list).performItemClick(java.util.Arrays.asList(names).indexOf(screen));
        return start(shadowOf(launcher).getNextStartedActivity());
    }

    private static ListView findList(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = findList(((ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        }
        return null;
    }

    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof WebView) System.out.println("  page: " + ((WebView) v).getUrl());
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) System.out.println("  text: " + ((TextView) v).getText());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }

    @Test
    public void start() throws Exception {
        LauncherActivity launcher = launcher();
        ListView list = findList(launcher.getWindow().getDecorView());
        String[] names = launcher.getResources().getStringArray(R.array.activity_000_classes);
        assertEquals(names.length, list.getCount());
        System.out.println("Screens:");
        for (int i = 0; i < names.length; i++) {
            assertEquals(launcher.getString(launcher.getResources().getIdentifier(names[i] + "_activity_title", "string",
                    launcher.getPackageName())), list.getItemAtPosition(i));
            System.out.println("  " + names[i] + ": " + list.getItemAtPosition(i));
        }
        String screen = System.getProperty("screen");
        if (screen == null || screen.isEmpty()) return;
        // The audio screens' remote tracks and live streams come from the stand-in server.
        AudioStreamServer.start(launcher);
        // The host's media player plays any track it is given, as a device's would.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
        Activity a = open(screen);
        // What the screen started (an audio screen's playlist manager) has a while to answer.
        runServices(() -> false, 3000);
        System.out.println(screen + ": " + a.getTitle());
        View root = a.getWindow().getDecorView();
        print(root);
        String png = System.getProperty("png");
        if (png != null && !png.isEmpty()) {
            Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(b));
            try (FileOutputStream o = new FileOutputStream(png)) {
                b.compress(Bitmap.CompressFormat.PNG, 100, o);
            }
            System.out.println("picture: " + png);
        }
        AudioStreamServer.stop();
    }
}
