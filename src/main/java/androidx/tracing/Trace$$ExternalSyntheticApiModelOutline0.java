/*
 * Static helpers that each build one Android or java.nio.file object from their argument or set
 * one EditorInfo field; the class holds no state, so calls may come in any order.
 */
package androidx.tracing;

import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.webkit.TracingConfig;

import java.nio.file.FileSystemException;
import java.nio.file.FileSystemLoopException;
import java.util.Map;

public final /* synthetic */ class Trace$$ExternalSyntheticApiModelOutline0 {
    /**
     * Passes the map unchanged to the TouchDelegateInfo constructor.
     */
    public static /* synthetic */ AccessibilityNodeInfo.TouchDelegateInfo m(Map map) {
        return new AccessibilityNodeInfo.TouchDelegateInfo(map);
    }

    public static /* synthetic */ TracingConfig.Builder m() {
        return new TracingConfig.Builder();
    }

    public static /* synthetic */ FileSystemException m(String str) {
        return new FileSystemException(str);
    }

    /**
     * Like the String overload above, but builds the loop-specific subclass of
     * FileSystemException.
     */
    public static /* synthetic */ FileSystemLoopException m_2(String str) {
        return new FileSystemLoopException(str);
    }

    public static /* synthetic */ void m_3() {
    }

    public static /* synthetic */ void m(EditorInfo editorInfo, String[] strArr) {
        // Replaces the editor's content MIME types with the given array; a null editorInfo throws
        // NullPointerException.
        editorInfo.contentMimeTypes = strArr;
    }

    /**
     * Empty body, so calling it has no effect.
     */
    public static /* synthetic */ void m$1() {
    }
}
