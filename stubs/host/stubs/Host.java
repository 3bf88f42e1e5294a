package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.ralnevan.android.sdk.MainService;

import java.io.IOException;
import java.net.ContentHandler;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * Android's part of the host under Robolectric: creates the SDK's service and routes bindService to it, as the
 * system would, and runs the main looper while the app's threads work. Also starts the server stand-ins with the
 * sample web content of stubs/data.
 */
public final class Host {
    static {
        // As on Android, URLConnection.getContent() hands back the response stream, whatever its type.
        try {
            URLConnection.setContentHandlerFactory(type -> new ContentHandler() {
                public Object getContent(URLConnection connection) throws IOException {
                    return connection.getInputStream();
                }
            });
        } catch (Error alreadySet) {
        }
    }

    private Host() {
    }

    /** Creates MainService, pointed at the push stand-in, and hands its binder to every bindService for it. */
    public static ServiceController<MainService> bindSdkService(Application app, int pushPort) {
        app.getSharedPreferences("SdkPreferences", 0).edit()
                .putString("SERVER_HOST", "127.0.0.1").putInt("SERVER_PORT", pushPort).commit();
        ServiceController<MainService> controller = Robolectric.buildService(MainService.class).create();
        Intent intent = new Intent(app, MainService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MainService.class), controller.get().onBind(intent));
        return controller;
    }

    /** Serves the sample feeds and images of stubs/data at the app's fixed TV page URL and the feed's own links. */
    public static void serveSampleWeb(WebStandIn web) throws Exception {
        web.serve("http://pipes.yahoo.com/pipes/pipe.run?_id=479fdbbfe83ee51932ad78fd0710a6e0&_render=rss",
                read("tv.rss"), "application/rss+xml");
        web.serve("http://www.feeds.example/weekly.rss", read("weekly.rss"), "application/rss+xml");
        web.serve("http://www.feeds.example/img/roof.png", read("roof.png"), "image/png");
        web.serve("http://www.feeds.example/img/weekly.png", read("weekly.png"), "image/png");
    }

    static byte[] read(String name) throws Exception {
        return Files.readAllBytes(Paths.get("stubs/data", name));
    }

    /** Runs the main looper until the condition holds or the time (ms) is up; returns the condition. */
    public static boolean runUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean() || System.currentTimeMillis() > end) {
                return condition.getAsBoolean();
            }
            Thread.sleep(20);
        }
    }
}
