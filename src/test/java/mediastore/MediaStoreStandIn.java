// Stand-in for the device's MediaStore: installs it in a Robolectric run, which lacks one.
package mediastore;

import org.robolectric.Robolectric;

/** Registers MediaStoreProvider for the "media" authority in the current Robolectric run. */
public final class MediaStoreStandIn {

    private MediaStoreStandIn() {
    }

    /** Call once per test (Robolectric forgets providers between tests), before the app queries. */
    public static void install() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }
}
