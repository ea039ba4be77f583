package com.w38s;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.provider.FirebaseInitProvider;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import stub.StubServer;

/**
 * The app's start on this machine: runs the stand-in server, then launches StartupActivity under
 * Robolectric (the app's host here) and follows the screens it opens, as Android would, logging
 * in first when -Dstart.username and -Dstart.password are given. Prints the screen it reaches
 * (the activity and its visible texts) and saves a screenshot to target/start/screen.png.
 * Run: mvn -B test -Dtest=StartExample -Dsurefire.redirect=false [-Dstart.username=budi -Dstart.password=rahasia1]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start(StubServer.PORT);
        try {
            // the host's part: Android creates the manifest's content providers before any screen
            Robolectric.setupContentProvider(PicassoProvider.class);
            Robolectric.setupContentProvider(FirebaseInitProvider.class);
            String username = System.getProperty("start.username", "");
            String password = System.getProperty("start.password", "");

            Intent next = new Intent(RuntimeEnvironment.getApplication(), StartupActivity.class);
            Activity screen = null;
            for (int hop = 0; next != null && hop < 6; hop++) {
                if (next.getComponent().getClassName().equals(LoginActivity.class.getName()) && !username.isEmpty()) {
                    next.putExtra("username", username).putExtra("password", password);
                    username = "";
                }
                System.out.println("-> " + next.getComponent().getClassName());
                @SuppressWarnings("unchecked")
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                screen = Robolectric.buildActivity(type, next).setup().get();
                next = awaitNextScreen();
            }
            report(screen);
        } finally {
            server.stop();
        }
    }

    /** Runs the main looper until the screen starts another one, or a few quiet seconds pass. */
    private static Intent awaitNextScreen() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 8_000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent != null && intent.getComponent() != null) return intent;
            Thread.sleep(50);
        }
        return null;
    }

    private static void report(Activity screen) throws Exception {
        View root = screen.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println("Screen: " + screen.getClass().getName());
        for (String text : texts) System.out.println("  " + text);

        File out = new File("target/start/screen.png");
        out.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screenshot: " + out.getAbsolutePath());
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
