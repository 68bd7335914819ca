package org.valrorex.spotlight.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app on a phone, under Robolectric (README: mvn -q test-compile exec:java@screen [-Dexec.args=STUDY]): the
 * application from the manifest, its launcher activity created and resumed, and with a study's name the study
 * chosen from the list. Prints the texts on the screen and saves a PNG of it (target/screen.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneScreen {

    public static void main(String[] args) {
        // The test runs in Robolectric's class loader, with classes of its own: the study goes as a property.
        if (args.length > 0)
            System.setProperty("screen.study", args[0]);
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // JUnitCore runs the class through its @RunWith runner, so Robolectric sets up the app.
        Result result = new JUnitCore().run(PhoneScreen.class);
        for (Failure failure : result.getFailures())
            System.err.println(failure.getTrace());
        // Robolectric leaves threads running: the run ends here.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void show() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The activity the manifest marks as launcher.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = start(launch);
        String study = System.getProperty("screen.study");
        if (study != null) {
            // The first ListView in the view tree; the study name is matched against each item's
            // text, ignoring case.
            ListView list = (ListView) find(activity.getWindow().getDecorView(), ListView.class);
            for (int i = 0; i < list.getCount(); i++)
                if (study.equalsIgnoreCase(list.getItemAtPosition(i).toString()))
                    list.performItemClick(null, i, i);
            // The click started an activity; it is created and resumed like the first one.
            activity = start(shadowOf(activity).getNextStartedActivity());
        }
        View screen = activity.getWindow().getDecorView();
        printTexts(screen);
        // The decor view has its size after setup; the NATIVE graphics mode draws real pixels into
        // the bitmap.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // Relative to the working directory.
        File png = new File("target/screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png);
    }

    /** The activity the intent names, created and resumed, once the data it asked for has come. */
    static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Twenty rounds of at least 25 ms (500 ms or more), so results loaded off the main thread
        // get posted and run.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    static View find(View view, Class<?> type) {
        // Depth first: the view itself before its children, the first match wins; null when none.
        if (type.isInstance(view))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    static void printTexts(View view) {
        // A view that is not visible is skipped with all its children.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
