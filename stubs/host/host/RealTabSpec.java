package host;

import org.robolectric.annotation.Implements;

/**
 * Host part: an empty shadow that takes the place of Robolectric's built-in fake of
 * android.widget.TabHost.TabSpec, so that the real Android code runs.
 */
@Implements(android.widget.TabHost.TabSpec.class)
public class RealTabSpec {
}
