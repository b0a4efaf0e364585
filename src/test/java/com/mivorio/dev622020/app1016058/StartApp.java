/*
 * Launches the app's launcher activity under Robolectric with native graphics, waits for the home
 * cards' images, and draws the screen to a PNG. It then clicks the first card and renders the
 * activity that click starts. Robolectric does not run services on its own, so a binding to
 * AudioService is answered with an instance built here. Services the new screen starts are created
 * and given onStartCommand in a loop that also pumps the main looper. Every image goes under
 * target/screens through write.
 */
package com.mivorio.dev622020.app1016058;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.StationServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start on its host: resolves the MAIN/LAUNCHER activity from the manifest, launches it
 * under Robolectric and writes what it shows to target/screens/home.png; then taps the home's
 * first card and writes the screen it opens to target/screens/<screen>.png.
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The package restriction limits the query to this app's own manifest. get(0) below throws
        // if it declares no launcher activity.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0);
        String name = found.get(0).activityInfo.name;
        main.setClassName(RuntimeEnvironment.getApplication(), name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
        // setup takes the activity through create, start and resume to visible, so the decor view
        // is laid out with a size that write can draw.
        Activity activity = Robolectric.buildActivity(type, main).setup().get();
        // Glide decodes the card images on its own threads, then sets them on the main thread.
        for (int i = 0; i < 50 && !cardImagesShown(activity); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        write(activity, "home");
        System.out.println("Started " + name);
        openFirstCard(activity);
    }

    /**
     * Returns true only when each visible card's image has a drawable. It also returns true when
     * the list is missing or empty, which ends the wait at once. Each child is expected to contain
     * card_image.
     */
    private static boolean cardImagesShown(Activity home) {
        RecyclerView cards = home.findViewById(R.id.recycler);
        for (int i = 0; cards != null && i < cards.getChildCount(); i++) {
            ImageView image = (ImageView) cards.getChildAt(i).findViewById(R.id.card_image);
            if (image.getDrawable() == null) {
                return false;
            }
        }
        return true;
    }

    /** Taps the first card as a user would; the services the screen starts run as Android would run them. */
    private static void openFirstCard(Activity home) throws Exception {
        RecyclerView cards = home.findViewById(R.id.recycler);
        if (cards == null || cards.getChildCount() == 0) {
            return;
        }
        // The playlists name the station stand-in on port 8000; one may run there already.
        StationServer station = new StationServer(new File("stubs/media"), 8000);
        // If the port is already taken, start throws IOException and the server already running
        // there is used instead; only a server started here is stopped at the end.
        try {
            station.start();
        } catch (IOException e) {
            station = null;
        }
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(app, AudioService.class);
        Map<String, Service> services = new HashMap<String, Service>();
        // Kept in the map so that a later startService for AudioService reaches the same instance
        // whose binder was handed out here.
        services.put(AudioService.class.getName(), Robolectric.buildService(AudioService.class, bind).create().get());
        // Robolectric's bindService answers with whatever binder is registered for the component,
        // so the screen's binding gets this instance's onBind result.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                services.get(AudioService.class.getName()).onBind(bind));

        cards.getChildAt(0).performClick();
        // The shadow only records the started activity without launching it, so it is built by
        // hand below. A click that starts nothing leaves this null.
        Intent intent = shadowOf(home).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(type, intent).setup().get();
        // Thirty rounds of idling, draining started services and sleeping 100 ms, about three
        // seconds in all.
        for (int i = 0; i < 30; i++) {
            ShadowLooper.idleMainLooper();
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                String service = started.getComponent().getClassName();
                if (!services.containsKey(service)) {
                    @SuppressWarnings("unchecked")
                    Class<? extends Service> cls = (Class<? extends Service>) Class.forName(service);
                    // Each service class is created once, without an intent, and then reused for
                    // every later start request.
                    services.put(service, Robolectric.buildService(cls).create().get());
                }
                // The start id is the round number plus one, so requests drained in the same round
                // share an id.
                services.get(service).onStartCommand(started, 0, i + 1);
            }
            Thread.sleep(100);
        }
        write(screen, type.getSimpleName());
        if (station != null) {
            station.stop();
        }
    }

    private static void write(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        // createBitmap throws IllegalArgumentException if the decor view was never laid out and
        // has a width or height of zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screens/" + name + ".png");
        out.getParentFile().mkdirs();
        FileOutputStream stream = new FileOutputStream(out);
        // PNG is lossless, so the quality value has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        stream.close();
        System.out.println("Screen written to " + out.getAbsolutePath());
    }
}
