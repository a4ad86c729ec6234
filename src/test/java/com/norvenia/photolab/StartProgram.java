package com.norvenia.photolab;

import android.app.Activity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The program's start (README): starts the stand-in server, points the app at it, launches the
 * launcher activity, lets config sync and the first screen load, prints what the screen shows and
 * writes the window as app/target/start-screen.png. Run: mvn -pl app -am test -Dtest=StartProgram
 * -Dsurefire.failIfNoSpecifiedTests=false (not part of the test suite: its name is no test name).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WaitingSystemClock.class, qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram {

    @Rule
    public final StandInServer server = new StandInServer();

    @Test
    public void run() throws Exception {
        Activity activity = AppHost.launch().get();
        AppHost.settle(activity, null, 5000, 60000);

        System.out.println("== " + activity.getClass().getName() + " shows:");
        for (String line : AppHost.describe(activity.getWindow().getDecorView())) {
            System.out.println(line);
        }
        File png = new File(System.getProperty("start.png", "target/start-screen.png")).getAbsoluteFile();
        AppHost.writePng(activity, png);
        System.out.println("== window written to " + png);
    }
}
