/*
 * Starts the app's launcher activity under Robolectric and drives any services it starts. It then
 * prints the screen name, the title and the track rows. The test asserts nothing; its output is
 * what it is run for.
 */
package com.valdedex.lagureligiislamioffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start in its host, Robolectric: opens the launcher screen (or the one named by
 * -Dscreen) as Android does, runs the services it starts, and prints the screen's title and
 * tracks. Run: mvn -B test -Dtest=AppLauncher [-Dscreen=Audioplayer_1587655393_d2d3f00dd7]
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    /** Hands each intent started with startService to its service, as Android would. */
    static void runStartedServices() throws Exception {
        Intent intent;
        // Pending main-looper work runs first, so services started from posted callbacks are
        // recorded before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            @SuppressWarnings("unchecked")
            Class<? extends Service> service = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(service))
                Robolectric.buildIntentService(service.asSubclass(IntentService.class), intent).create().handleIntent();
            else
                Robolectric.buildService(service, intent).create().startCommand(0, 1);
            // Idling after each service lets its broadcasts and posts run, and those may start
            // more services, which the loop then picks up.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> screens = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
        String screen = screens.get(0).activityInfo.name;
        // Without -Dscreen the property is null, so the suffix is ".null" and the first launcher
        // activity is kept. When several match, the last one wins.
        for (ResolveInfo info : screens)
            if (info.activityInfo.name.endsWith("." + System.getProperty("screen")))
                screen = info.activityInfo.name;
        launch.setClassName(RuntimeEnvironment.getApplication(), screen);

        Activity activity = Robolectric.buildActivity(Class.forName(screen).asSubclass(Activity.class), launch)
                .create().start().resume().visible().get();
        runStartedServices();

        System.out.println("Screen: " + screen);
        System.out.println("Title: " + activity.getTitle());
        RecyclerView tracks = activity.findViewById(R.id.tracks);
        // getChildCount counts only the rows laid out as child views, not every adapter item, and
        // each row is cast to TextView.
        for (int i = 0; i < tracks.getChildCount(); i++)
            System.out.println("Track: " + ((TextView) tracks.getChildAt(i)).getText());
    }
}
