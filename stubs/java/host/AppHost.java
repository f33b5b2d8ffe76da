/*
 * Runs the app here, doing only the part of Android's launcher and of the device: it starts the
 * backend server replacement (stubs/java/backend) on the address the app's api_url setting names,
 * gives the device its Android id, launches the launcher activity SplashScreen under Robolectric
 * as the launcher would, lets it reach the screen it opens and prints what that screen shows.
 * Run it with: mvn -q test -Dtest=AppHost
 */
package host;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.anonimo.R;
import app.anonimo.SplashScreen;
import backend.BackendServer;

import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void launch() throws Exception {
        Activity app = Robolectric.buildActivity(Activity.class).get();
        BackendServer server = BackendServer.start(new URL(app.getString(R.string.api_url)).getPort());
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "robolectric-device");
        try {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            Activity splash = Robolectric.buildActivity(SplashScreen.class, launcher).setup().get();
            Intent next = null;
            for (int i = 0; i < 300 && next == null; i++) {
                Thread.sleep(100);
                shadowOf(splash.getMainLooper()).idle();
                next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            if (next == null) throw new IllegalStateException("SplashScreen opened no screen");
            Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            System.out.println("Screen: " + screen.getClass().getSimpleName() + " - " + screen.getTitle());
            print(screen.getWindow().getDecorView());
        } finally {
            server.stop();
        }
    }

    private void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
