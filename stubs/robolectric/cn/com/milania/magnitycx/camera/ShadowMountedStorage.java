// STAND-IN for the host: Robolectric reports external storage as removed; this shadow, registered
// in robolectric.properties, reports it mounted, as on a phone, so the app makes its milania/Cx
// folders in Robolectric's external storage directory.
package cn.com.milania.magnitycx.camera;

import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

@Implements(Environment.class)
public class ShadowMountedStorage extends ShadowEnvironment {
    @Implementation
    protected static String getExternalStorageState() {
        return Environment.MEDIA_MOUNTED;
    }
}
