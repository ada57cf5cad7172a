// Native core stand-in for Utils (see NativeCore): a string id is given back as its own text.
package com.e1c.mobile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Utils.class)
public class ShadowUtils {
    @Implementation
    protected static String NativeLoadString(String id) {
        NativeCore.record("Utils.NativeLoadString", id);
        return id;
    }
}
