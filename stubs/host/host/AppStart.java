package host;

import android.app.Activity;
import android.content.Intent;

import com.fw.mongoose4g.activity.Loading;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/**
 * The start: runs the app from its launcher with Robolectric as its Android host, and prints each
 * screen it reaches in turn (mvn test -Dtest=AppStart).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() {
		Host.boot();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Activity screen = Robolectric.buildActivity(Loading.class, launcher).setup().get();
		while (screen != null) {
			System.out.println("screen " + Host.describe(screen));
			shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
			screen = Host.startNext();
		}
	}
}
