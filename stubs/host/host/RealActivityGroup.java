package host;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Host part: an empty shadow that takes the place of Robolectric's built-in fake of
 * android.app.ActivityGroup, so that the real Android code runs. It extends ShadowActivity, as
 * Robolectric's ActivityController takes every activity's shadow for one.
 */
@Implements(android.app.ActivityGroup.class)
public class RealActivityGroup extends ShadowActivity {
}
