// Part of the WebView engine stand-in: Robolectric's WebView with the engine's class loader, so that androidx.webkit
// finds SupportLibReflectionUtil. Listed in src/test/resources/robolectric.properties.
package org.chromium.support_lib_glue;

import android.webkit.WebView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowGlueWebView extends ShadowWebView {
    @Implementation
    protected static ClassLoader getWebViewClassLoader() {
        return SupportLibReflectionUtil.class.getClassLoader();
    }

    @Resetter
    public static void reset() {
        ShadowWebView.reset();
        SupportLibReflectionUtil.LISTENERS.clear();
        SupportLibReflectionUtil.SCRIPTS.clear();
    }
}
