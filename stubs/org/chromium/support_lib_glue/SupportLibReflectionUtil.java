// Stand-in for the WebView engine's side of androidx.webkit (the glue that a WebView APK ships), which Robolectric
// lacks: it reports the web message listener and document-start scripts, keeps what the app registers for each
// WebView, and hands a page's message to the registered listeners as the engine delivers a page's postMessage.
package org.chromium.support_lib_glue;

import android.net.Uri;
import android.webkit.WebView;
import java.lang.reflect.InvocationHandler;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;

public final class SupportLibReflectionUtil {
    public record Listener(Set<String> origins, InvocationHandler handler) {}

    /** Per WebView: listener name to its origins and handler; document-start script to its origins. */
    public static final Map<WebView, Map<String, Listener>> LISTENERS = new WeakHashMap<>();
    public static final Map<WebView, Map<String, Set<String>>> SCRIPTS = new WeakHashMap<>();

    private interface Call {
        Object answer(String method, Object[] args) throws Exception;
    }

    private static InvocationHandler handler(Call call) {
        return (proxy, method, args) -> call.answer(method.getName(), args);
    }

    /** Looked up by androidx.webkit through WebView.getWebViewClassLoader(). */
    public static InvocationHandler createWebViewProviderFactory() {
        return handler((method, args) -> switch (method) {
            case "getSupportedFeatures" -> new String[] {"WEB_MESSAGE_LISTENER", "DOCUMENT_START_SCRIPT:1"};
            case "createWebView" -> provider((WebView) args[0]);
            default -> null;
        });
    }

    private static InvocationHandler provider(WebView view) {
        return handler((method, args) -> switch (method) {
            case "addWebMessageListener" -> LISTENERS.computeIfAbsent(view, key -> new HashMap<>())
                .put((String) args[0], new Listener(Set.of((String[]) args[1]), (InvocationHandler) args[2]));
            case "addDocumentStartJavaScript" -> {
                SCRIPTS.computeIfAbsent(view, key -> new HashMap<>()).put((String) args[0], Set.of((String[]) args[1]));
                yield handler((scriptMethod, scriptArgs) -> null);
            }
            default -> null;
        });
    }

    /** Delivers a page's message, as the engine does, to each listener registered on the view. */
    public static void postMessage(WebView view, String data, Uri sourceOrigin, boolean isMainFrame) {
        InvocationHandler message = handler((method, args) -> method.equals("getData") ? data : new InvocationHandler[0]);
        InvocationHandler replyProxy = handler((method, args) ->
            method.equals("getOrCreatePeer") ? ((Callable<?>) args[0]).call() : null);
        for (Listener listener : LISTENERS.getOrDefault(view, Map.of()).values()) {
            BoundaryInterfaceReflectionUtil.castToSuppLibClass(WebMessageListenerBoundaryInterface.class, listener.handler())
                .onPostMessage(view, message, sourceOrigin, isMainFrame, replyProxy);
        }
    }
}
