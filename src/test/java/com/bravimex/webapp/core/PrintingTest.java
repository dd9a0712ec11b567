/*
 * Checks the page's two print paths through WebAppInterface. printDocument loads the HTML into a
 * WebView and hands it to the system print service. printRaw either sends the raw data to a
 * printer on a SharedResourceHost or calls the page's printContent with escaped arguments. Two
 * Robolectric shadows record the outcomes in static fields: Printer keeps the job name passed to
 * PrintManager.print, and LoadingWebView keeps the loaded HTML. Each test starts the app itself,
 * so the host can be configured and started first.
 */
package com.bravimex.webapp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import sharedreshost.SharedResourceHost;

/**
 * Registering both shadows on the class replaces PrintManager.print and
 * WebView.loadDataWithBaseURL in every test here.
 */
@Config(shadows = {PrintingTest.Printer.class, PrintingTest.LoadingWebView.class})
public class PrintingTest extends WebAppTestBase {

    private final SharedResourceHost host = new SharedResourceHost("10.203.0.7", SharedResourceHost.DEFAULT_PORT);

    // the system print service: records the job handed to it
    @Implements(PrintManager.class)
    public static class Printer {
        /**
         * Static, so the test reads it without the shadow instance; stopHost clears it, while
         * LoadingWebView.html is left from the previous test.
         */
        static String job;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            job = name;
            // No PrintJob object is returned; the tests check only the name.
            return null;
        }
    }

    // a WebView whose loaded data "finishes loading"
    @Implements(WebView.class)
    public static class LoadingWebView extends ShadowWebView {
        static String html;

        @Implementation
        @Override
        protected void loadDataWithBaseURL(String base, String data, String mime, String enc, String history) {
            html = data;
            // The shadow does not report a finished load by itself; firing the client callbacks
            // here lets code that waits for the page to finish run during idle().
            performSuccessfulPageLoadClientCallbacks();
            super.loadDataWithBaseURL(base, data, mime, enc, history);
        }
    }

    // The base class's @Before still calls this method by name, so overriding it with an empty
    // body builds no activity until a test calls super.startApp().
    @Override
    public void startApp() {
        // each test starts the app itself: the LAN host must be up before the helper probes
    }

    @After
    public void stopHost() {
        host.stop();
        // Reset after each test so a later test cannot pass on an earlier job name.
        Printer.job = null;
    }

    @Test
    public void printDocumentStartsASystemPrintJob() {
        super.startApp();
        page.printDocument("<p>Bill</p>");
        idle();
        assertEquals("<p>Bill</p>", LoadingWebView.html);
        // The job name is the app's name followed by " Document".
        assertEquals(activity.getString(R.string.app_name) + " Document", Printer.job);
    }

    @Test
    public void printRawGoesToTheLanPrinterOrTheSystemChoice() throws Exception {
        host.setRawPrinter("Receipt", "Q0ZH");
        host.start();
        super.startApp();
        // supportsRawPrinting turns true only after the background probe finds the host, hence
        // await rather than a single idle().
        await(page::supportsRawPrinting);
        assertEquals("Q0ZH", page.getEncodedPrinterConfig());
        // The title is it's \o/ at run time; the expected page call shows the quote escaped as \'
        // and the backslash doubled, so the JavaScript string literal stays intact.
        page.printRaw("{\"t\":1}", true, "it's \\o/", "5");
        idle();
        assertTrue(find(dialogView(), "Receipt") != null);
        View row = find(dialogView(), "Android System");
        // The matched TextView itself is not clickable; climb to the row that takes the click.
        while (!row.isClickable()) {
            row = (View) row.getParent();
        }
        row.performClick();
        assertEquals("javascript:printContent('it\\'s \\\\o/','5')", lastPageCall());
        // With false the bytes go to the host's printer, as the received job below shows.
        page.printRaw("{\"t\":1}", false, "it's", "5");
        // Waits up to 5000 ms for one job; the bytes arrive as the UTF-8 of the data string.
        assertTrue(host.waitForPrintJobs(1, 5000));
        assertEquals("{\"t\":1}", new String(host.getLastPrintJob(), "UTF-8"));
    }

    @Test
    public void withoutARawPrinterThePagePrintsTheText() {
        super.startApp();
        assertFalse(page.supportsRawPrinting());
        assertNull(page.getEncodedPrinterConfig());
        page.printRaw("{}", false, "Total", "2");
        assertEquals("javascript:printContent('Total','2')", lastPageCall());
    }

    private static View dialogView() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    // Depth-first search for the first TextView whose text equals the string; non-groups run the
    // loop zero times, and null means no match.
    private static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
