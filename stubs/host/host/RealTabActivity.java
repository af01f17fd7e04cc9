package host;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Host part: an empty shadow that takes the place of Robolectric's built-in fake of
 * android.app.TabActivity, so that the real Android code runs.
 * It extends ShadowActivity as every activity's shadow must (Robolectric's ActivityController casts
 * to it).
 */
@Implements(android.app.TabActivity.class)
public class RealTabActivity extends ShadowActivity {
}
