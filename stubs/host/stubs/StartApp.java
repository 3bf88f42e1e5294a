package stubs;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrevel.clubdroid.MainActivity;
import com.dorrevel.clubdroid.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import com.ralnevan.android.sdk.MainService;

/**
 * The start command (README): runs the app in its host, Robolectric, with the web and push stand-ins running.
 * Launches MainActivity as the launcher intent would, lets the first feed page load and prints the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WebStandIn web = new WebStandIn();
        web.start();
        Host.serveSampleWeb(web);
        PushStandIn push = new PushStandIn(app.getPackageName());
        ServiceController<MainService> sdk = Host.bindSdkService(app, push.start());

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        ListView list = activity.getListView();
        Host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 20000);

        System.out.println("== Club Droid ==");
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog: " + org.robolectric.Shadows.shadowOf(dialog).getTitle());
        }
        TextView message = activity.findViewById(R.id.emptyListMessage);
        System.out.println("message: " + message.getText());
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            System.out.println("- " + text(row, R.id.title) + " | " + text(row, R.id.dateTime) + " | "
                    + text(row, R.id.description));
        }
        sdk.destroy();
        push.stop();
        web.stop();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
