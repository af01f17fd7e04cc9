package host;

import org.robolectric.annotation.Implements;

/**
 * Host part: an empty shadow that takes the place of Robolectric's built-in fake of
 * android.app.TabActivity, so that the real Android code runs. It extends the shadow of its
 * superclass, as Robolectric's ActivityController takes every activity's shadow for a ShadowActivity.
 */
@Implements(android.app.TabActivity.class)
public class RealTabActivity extends RealActivityGroup {
}
