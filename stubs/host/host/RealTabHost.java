package host;

import org.robolectric.annotation.Implements;

/**
 * Host part: an empty shadow (a ShadowViewGroup, as Robolectric needs of a view) that takes the
 * place of Robolectric's built-in fake of android.widget.TabHost, so that the real Android code
 * runs.
 */
@Implements(android.widget.TabHost.class)
public class RealTabHost extends org.robolectric.shadows.ShadowViewGroup {
}
