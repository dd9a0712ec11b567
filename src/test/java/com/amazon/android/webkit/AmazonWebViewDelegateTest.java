/*
 * Checks that the web view delegate passes touch, overscroll, scroll-changed, URL-load and
 * scrolling callbacks to whatever listeners are set, and that its loading URL falls back to the
 * page URL once it is cleared. The base class is abstract, so a minimal concrete subclass is
 * generated with ASM at run time and defined in this package through a method-handle lookup. The
 * test then calls the delegate's callback methods directly, first with no listeners and then with
 * recording ones. Robolectric supplies the Android view and the motion event.
 */
package com.amazon.android.webkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AmazonWebViewDelegateTest {

    // a subclass adding only its constructor and getUrl(), made as bytecode (the base has 121 abstract members)
    private static AmazonWebViewDelegate delegate(AmazonWebView view) throws Exception {
        String base = "com/amazon/android/webkit/AmazonWebViewDelegate";
        String init = "(Lcom/amazon/android/webkit/AmazonWebView;)V";
        // Flag 0 asks ASM to compute neither frames nor maximums, so each method gives its own
        // visitMaxs values; both methods are straight-line code, so no stack map frames are
        // needed.
        ClassWriter cw = new ClassWriter(0);
        // The generated class has to sit in this test's package, because
        // MethodHandles.lookup().defineClass only defines classes in the lookup class's own
        // package.
        cw.visit(Opcodes.V17, Opcodes.ACC_PUBLIC, "com/amazon/android/webkit/PlainDelegate", null, base, null);
        MethodVisitor m = cw.visitMethod(Opcodes.ACC_PUBLIC, "<init>", init, null, null);
        m.visitVarInsn(Opcodes.ALOAD, 0);
        m.visitVarInsn(Opcodes.ALOAD, 1);
        // The constructor only forwards the view: it loads this and the argument and calls the
        // base constructor, which needs two stack slots and two locals.
        m.visitMethodInsn(Opcodes.INVOKESPECIAL, base, "<init>", init, false);
        m.visitInsn(Opcodes.RETURN);
        m.visitMaxs(2, 2);
        // The only override: getUrl always returns a fixed file URL, which the loading-URL checks
        // at the end expect to see when no loading URL is set.
        m = cw.visitMethod(Opcodes.ACC_PROTECTED, "getUrl", "()Ljava/lang/String;", null, null);
        m.visitLdcInsn("file:///page.html");
        m.visitInsn(Opcodes.ARETURN);
        m.visitMaxs(1, 1);
        // Any abstract member left unimplemented throws AbstractMethodError if it is called, so
        // the test only calls members that the base class implements.
        Class<?> c = MethodHandles.lookup().defineClass(cw.toByteArray());
        return (AmazonWebViewDelegate) c.getConstructor(AmazonWebView.class).newInstance(view);
    }

    /**
     * Distinct digits let the recorded strings show that each argument reached its listener in the
     * order it was passed.
     */
    private static void fire(AmazonWebViewDelegate d) {
        d.onWebViewOverScrollBy(1, 2, 3, 4, 5, 6, 7, 8, true);
        d.onWebViewScrollChanged(1, 2);
        d.onUrlLoadRequested("http://a/");
        d.onWebViewScrolling(1, 2, 3, 4);
    }

    @Test
    public void viewEventsReachTheListeners() throws Exception {
        AmazonWebView view = new AmazonWebView(RuntimeEnvironment.getApplication());
        AmazonWebViewDelegate d = delegate(view);
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 2, 0);
        // nobody listening: the touch is not consumed and nothing fails
        assertFalse(d.onWebViewTouchEvent(down));
        fire(d);
        List<String> heard = new ArrayList<>();
        // Returns true only for this exact view and event, so a true result below proves both were
        // handed through unchanged.
        d.setOnTouchOverride((v, e) -> v == view && e == down);
        d.setOnOverscrollByListener((a, b, c, e, f, g, h, i, t) -> heard.add("over " + a + b + c + e + f + g + h + i + t));
        d.setOnScrollChangedListener((x, y) -> heard.add("changed " + x + y));
        d.setOnUrlLoadRequested((v, url) -> heard.add("url " + (v == view) + " " + url));
        d.setOnScrollingListener((x, y, ox, oy) -> heard.add("scrolling " + x + y + ox + oy));
        assertTrue(d.onWebViewTouchEvent(down));
        fire(d);
        // Each listener joins its arguments by string concatenation: overscroll with 1 to 8 and
        // true gives "over 12345678true". The order of the list shows each callback reached its
        // own listener.
        assertEquals(Arrays.asList("over 12345678true", "changed 12", "url true http://a/", "scrolling 1234"), heard);
        // the loading url stands until cleared, then the page's url again
        assertEquals("file:///page.html", d.getLoadingUrl());
        d.setLoadingUrl("http://b/");
        assertEquals("http://b/", d.getLoadingUrl());
        d.setLoadingUrl(null);
        assertEquals("file:///page.html", d.getLoadingUrl());
    }
}
