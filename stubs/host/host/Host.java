package host;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * The Android host's part that Robolectric leaves out, for the start and the tests: the manifest's
 * provider, fresh WorkManager singletons, the stand-in's seed state, and starting the activities
 * that the app asks for.
 */
public final class Host {
	private Host() {
	}

	/** Clears the static singletons of the last run, then installs the manifest's provider. */
	public static void boot() {
		clear(WorkManagerImpl.class, "sDelegatedInstance");
		clear(WorkManagerImpl.class, "sDefaultInstance");
		clear(AppInitializer.class, "sInstance");
		Robolectric.setupContentProvider(InitializationProvider.class, "com.fw.mongoose4g.androidx-startup");
	}

	/** Reloads the tracker stand-in's seed data, waiting for it to listen. */
	public static void resetStandIn() {
		for (int i = 0; ; i++) {
			try {
				HttpURLConnection c = (HttpURLConnection) new URL("http://www.trackhub.example/reset").openConnection();
				try (InputStream in = c.getInputStream()) {
					in.readAllBytes();
				}
				return;
			} catch (Exception e) {
				if (i == 100)
					throw new IllegalStateException("the tracker stand-in does not answer", e);
				try {
					Thread.sleep(200);
				} catch (InterruptedException ignored) {
				}
			}
		}
	}

	/** Starts, resumes and shows the activity that the app asked for last, or returns null. */
	public static Activity startNext() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = shadowOf(app).getNextStartedActivity();
		if (intent == null || intent.getComponent() == null)
			return null;
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
			return controller.setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The activity's class and the texts it shows. */
	public static String describe(Activity activity) {
		StringBuilder text = new StringBuilder(activity.getClass().getSimpleName()).append(':');
		texts(activity.getWindow().getDecorView(), text);
		return text.toString();
	}

	private static void texts(View view, StringBuilder text) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView) {
			CharSequence s = ((TextView) view).getText();
			if (s.length() > 0)
				text.append(" [").append(s).append(']');
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), text);
	}

	private static void clear(Class<?> type, String name) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
