// Stand-in for the native library "jni" behind NATIVELib, a licence-like check (tests and the start command only).
package standin;

import com.dalvevex.visu.NATIVELib;

import java.security.SecureRandom;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * A STAND-IN for NATIVELib's native code, which is not in this project: a Robolectric shadow, named
 * with shadows= in robolectric.properties. Its one called member, en32 (the unlock code for a
 * machine's number), gives no usable code: a fresh random number on each call that nobody knows, so
 * the unlock refuses every code typed here.
 */
@Implements(NATIVELib.class)
public class StandInNativeLib {
    private static final SecureRandom RANDOM = new SecureRandom();

    @Implementation
    protected long en32(long in) {
        return RANDOM.nextLong();
    }
}
