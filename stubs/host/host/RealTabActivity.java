package host;

import org.robolectric.annotation.Implements;

/**
 * Host part: an empty shadow (a ShadowActivity, as Robolectric's ActivityController needs) that
 * takes the place of Robolectric's built-in fake of android.app.TabActivity, so that the real
 * Android code runs.
 */
@Implements(android.app.TabActivity.class)
public class RealTabActivity extends RealActivityGroup {
}
