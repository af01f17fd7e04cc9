package host;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host part: an empty shadow that takes the place of Robolectric's built-in fake of
 * android.widget.TabHost, so that the real Android code runs.
 * It extends ShadowViewGroup as a view group's shadow must.
 */
@Implements(android.widget.TabHost.class)
public class RealTabHost extends ShadowViewGroup {
}
