/*
 * Robolectric tests cover the payment screens against the stub server: the pay WebView and its
 * JavaScript bridge, payment history, password change, the complaint form and the PDF viewer. For
 * the pay flow the test plays the browser. browse fetches the page the WebView was told to load,
 * with the same headers, submits its form and follows redirects over real HTTP connections. Each
 * URL is then fed to the WebView client's page callbacks, so the app reacts to where the gateway
 * ended. History rows are read through the adapter with listed and row, and status colours are
 * checked against RED and GREEN.
 */
package com.calrelia.milmaagents;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.CalendarView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calrelia.milmaagents.Webservices.WebServiceConstants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.StubServer;

import static android.os.Looper.getMainLooper;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Pay (job 21), payment history (22), change password (23), complaint (26) and the PDF viewer (27). */
public class PaymentTest extends AppTestBase {
    /**
     * ARGB colours expected on the history status text: opaque red for failed payments and dark
     * green, 0x006400, for successful ones.
     */
    static final int RED = 0xffff0000, GREEN = 0xff006400;

    @Test
    public void payEndsFailedAndHistoryListsTheNewPaymentInRed() throws Exception {
        BaseActivity main = signIn();
        WebView view = openPay(main);
        ShadowWebView web = shadowOf(view);
        Map<String, String> headers = web.getLastAdditionalHttpHeaders();
        assertEquals(WebServiceConstants.PAY_URL, web.getLastLoadedUrl());
        // The token saved under nameKey at sign-in must go out as the bearer header.
        assertEquals("Bearer " + main.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).getString("nameKey", null), headers.get("Authorization"));
        assertEquals("production", headers.get("environment"));
        assertTrue(view.getSettings().getJavaScriptEnabled());
        assertTrue(web.getJavascriptInterface("Android") instanceof CFWebIntentJSInterface);

        // 250.00 replaces whatever amount the form offered.
        List<String> urls = browse(web.getLastLoadedUrl(), headers, "250.00");
        for (int i = 0; i < urls.size(); i++) {
            // only the page the gateway ends on may name an outcome
            assertEquals(urls.get(i), i == urls.size() - 1, urls.get(i).matches(".*(paymentsuccess|fail|pending).*"));
            // Each URL is replayed through the client's start and finish callbacks in order, as a
            // WebView would report the navigation.
            web.getWebViewClient().onPageStarted(view, urls.get(i), null);
            web.getWebViewClient().onPageFinished(view, urls.get(i));
        }
        // The final page ends the payment as failed. The app then shows the history with the new
        // payment as its only row, in red.
        waitForToast("Transaction Failed");
        waitFor(() -> current(main) instanceof Transactions && listed(current(main)) == 1);
        View row = row(current(main), 0);
        assertEquals("250.00", text(row, R.id.pamt));
        assertEquals(RED, ((TextView) row.findViewById(R.id.status)).getCurrentTextColor());
    }

    @Test
    public void indentsBalanceAndMyOrdersPaymentLinkOpenPay() throws Exception {
        BaseActivity main = signIn();
        // ppp is the dashboard card that leads to Indents.
        View card = current(main).getView().findViewById(R.id.ppp);
        waitFor(() -> card.getVisibility() == View.VISIBLE);
        card.performClick();
        waitFor(() -> current(main) instanceof Indents && text(current(main).getView(), R.id.tot_bal).contains("Balance : "));
        // Keeps only the figure after the label.
        String balance = text(current(main).getView(), R.id.tot_bal).replaceAll(".*Balance : ", "");
        click(current(main).getView(), R.id.tot_bal);
        waitFor(() -> current(main) instanceof pay && current(main).getView() != null);
        ShadowWebView web = shadowOf((WebView) current(main).getView().findViewById(R.id.webview));
        // The balance is parsed as a double before it is appended, so 1200.00 goes out as 1200.0
        // and 1200.50 as 1200.5.
        assertEquals(WebServiceConstants.PAY_URL + "?balance=" + Double.parseDouble(balance), web.getLastLoadedUrl());
        // the form offers the balance as the amount
        assertTrue(read(connect(web.getLastLoadedUrl(), web.getLastAdditionalHttpHeaders())).contains("value=\"" + balance + "\""));

        // The payment link on My Orders opens pay without a balance parameter, but still with the
        // bearer header.
        View myOrders = fromDrawer(main, R.id.nav_orders, orders.class).getView();
        waitFor(() -> ((ListView) myOrders.findViewById(R.id.list)).getAdapter() != null);
        click(myOrders, R.id.payment);
        waitFor(() -> current(main) instanceof pay && current(main).getView() != null);
        web = shadowOf((WebView) current(main).getView().findViewById(R.id.webview));
        assertEquals(WebServiceConstants.PAY_URL, web.getLastLoadedUrl());
        assertTrue(web.getLastAdditionalHttpHeaders().get("Authorization").startsWith("Bearer "));
    }

    @Test
    public void bridgeListsAndOpensUpiAppsAndUpiLinksLeaveTheWebView() throws Exception {
        BaseActivity main = signIn();
        WebView view = openPay(main);
        CFWebIntentJSInterface bridge = (CFWebIntentJSInterface) shadowOf(view).getJavascriptInterface("Android");
        // With no app registered for upi links, the bridge returns an empty JSON array.
        assertEquals("[]", bridge.getAppList("upi://pay"));

        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "in.example.upi";
        app.activityInfo.name = "in.example.upi.PayActivity";
        app.activityInfo.applicationInfo = new ApplicationInfo();
        app.activityInfo.applicationInfo.packageName = "in.example.upi";
        app.activityInfo.applicationInfo.nonLocalizedLabel = "Example UPI";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("upi://pay")), app);
        assertEquals("[{\"appName\":\"Example UPI\",\"appPackage\":\"in.example.upi\"}]", bridge.getAppList("upi://pay"));
        bridge.openApp("upi://pay", "in.example.upi"); // the page's call: the link, then the app it picked
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals("in.example.upi.PayActivity", opened.getComponent().getClassName());
        assertEquals("upi://pay", opened.getDataString());

        String link = "upi://pay?pa=dairy@bank&am=250.00";
        // WebResourceRequest is an interface, so a dynamic proxy answers getUrl with the link and
        // null for every other method.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (p, m, a) -> m.getName().equals("getUrl") ? Uri.parse(link) : null);
        // Returning true keeps the upi link out of the WebView; the client hands it to the system
        // as a view intent instead.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, request));
        Intent sent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals(link, sent.getDataString());

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // as on a device with no UPI app
        // Robolectric now fails starts that no app resolves, and the app registered above matches
        // only the bare link. The client must still claim the URL and start nothing.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, request));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void paymentHistoryListsThePickedRangeAndOpensTheLedger() throws Exception {
        BaseActivity main = signIn();
        Fragment history = fromDrawer(main, R.id.nav_transactions, Transactions.class);
        View v = history.getView();
        // History titles use dashes, unlike the slashes of My Orders.
        String today = LocalDate.now().format(DateTimeFormatter.ofPattern("dd-MM-yyyy"));
        // The default range is today alone, which the seed leaves empty.
        waitFor(() -> "No Data Found".equals(text(v, R.id.title_msg)));
        assertEquals("Payment From " + today + " to " + today, text(v, R.id.title));

        // pick takes day offsets from today: from three days back to yesterday.
        click(v, R.id.fromdt);
        pick(-3);
        click(v, R.id.todt);
        pick(-1);
        click(v, R.id.btnGO);
        // Two seeded payments fall in that range, and the older one is listed first.
        waitFor(() -> listed(history) == 2);
        assertEquals(View.GONE, v.findViewById(R.id.title_msg).getVisibility());
        DateTimeFormatter dm = DateTimeFormatter.ofPattern("dd/MM");
        View paid = row(history, 0), failed = row(history, 1);
        // A row reads time, amount, reference and status; the failed payment shows NA as its
        // reference.
        assertEquals(Arrays.asList(LocalDate.now().minusDays(3).format(dm) + " 10:15 AM", "1200.00", "BR88231001", "Payment successful"), texts(paid));
        assertEquals(GREEN, ((TextView) paid.findViewById(R.id.status)).getCurrentTextColor());
        assertEquals(Arrays.asList(LocalDate.now().minusDays(1).format(dm) + " 06:02 PM", "800.00", "NA", "Payment failed"), texts(failed));
        assertEquals(RED, ((TextView) failed.findViewById(R.id.status)).getCurrentTextColor());

        // The bal link opens the ledger, Balance2.
        click(v, R.id.bal);
        waitFor(() -> current(main) instanceof Balance2);
    }

    @Test
    public void paymentHistoryWithAnExpiredSessionReturnsToTheDashboard() throws Exception {
        BaseActivity main = signIn();
        // Overwriting the saved token makes the next request fail authorisation.
        main.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit().putString("nameKey", "expired").commit();
        Fragment dashboard = current(main);
        drawer(main, R.id.nav_transactions);
        waitForToast("AuthFailure Try Again");
        // A new dashboard instance must be shown, not the one captured before.
        waitFor(() -> current(main) instanceof SuccessActivity && current(main) != dashboard);
    }

    @Test
    public void changePasswordThenOnlyTheNewOneSignsIn() throws Exception {
        BaseActivity main = signIn();
        View v = fromDrawer(main, R.id.nav_change_pwd, change_pwd.class).getView();
        type(v, R.id.opwd, PASSWORD);
        type(v, R.id.pwd1, "milma2025");
        type(v, R.id.pwd2, "milma2025");
        click(v, R.id.cpwdbtn);
        waitForToast("Successfully Changed your Password");
        follow(main, BaseActivity.class);
        // After the change the signed-in activity is finishing, so the next sign-in starts from a
        // fresh login screen.
        assertTrue(main.isFinishing());

        // The old password is refused on the new login screen, and only then does the new one sign
        // in.
        home1 login = Robolectric.buildActivity(home1.class).setup().get();
        type(login.getWindow().getDecorView(), R.id.logname, MOBILE);
        type(login.getWindow().getDecorView(), R.id.pwd, PASSWORD);
        click(login.getWindow().getDecorView(), R.id.loginbtn);
        waitForToast("Invalid User Name or Password");
        signIn(MOBILE, "milma2025");
    }

    @Test
    public void changePasswordRefusesEmptyFieldsAndAWrongExistingPassword() throws Exception {
        BaseActivity main = signIn();
        View v = fromDrawer(main, R.id.nav_change_pwd, change_pwd.class).getView();
        // Shown dialogs are counted because a request shows a loading dialog, so any request sent
        // would raise the count.
        int dialogs = ShadowDialog.getShownDialogs().size();
        click(v, R.id.cpwdbtn);
        for (int id : new int[] {R.id.opwd, R.id.pwd1, R.id.pwd2}) {
            assertEquals("This field is required", String.valueOf(((EditText) v.findViewById(id)).getError()));
        }
        // The main looper is drained so that any posted work has shown its dialog before the count
        // is compared.
        shadowOf(getMainLooper()).idle();
        assertEquals("no request sent", dialogs, ShadowDialog.getShownDialogs().size());

        type(v, R.id.opwd, "wrong-one");
        type(v, R.id.pwd1, "milma2025");
        type(v, R.id.pwd2, "milma2025");
        click(v, R.id.cpwdbtn);
        // The refusal text is read from a customToastText view found within the form's view.
        waitFor(() -> "Existing Password Wrong".equals(text(v, R.id.customToastText)));
        signIn();

        server.stop(); // no reply at all
        // With the server stopped the request gets no reply and the form shows Server Error. A new
        // server is then started on the same port.
        click(v, R.id.cpwdbtn);
        waitFor(() -> "Server Error".equals(text(v, R.id.customToastText)));
        server = StubServer.start(PORT);
    }

    @Test
    public void complaintOpensItsForm() throws Exception {
        BaseActivity main = signIn();
        View v = fromDrawer(main, R.id.nav_complaint, complaint.class).getView();
        // The complaint button, its text and the activity's back button must all be visible.
        assertEquals(View.VISIBLE, v.findViewById(R.id.compbtn).getVisibility());
        assertEquals(View.VISIBLE, v.findViewById(R.id.comptxt).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.backbtn).getVisibility());
    }

    @Test
    public void pdfViewerLoadsItsDocumentInTheViewer() throws Exception {
        BaseActivity main = signIn();
        WebView view = fromDrawer(main, R.id.nav_openpdf, openpdf.class).getView().findViewById(R.id.webview);
        String url = shadowOf(view).getLastLoadedUrl();
        // The viewer loads a fixed PDF URL through an embedded online document viewer.
        assertEquals("https://drive.google.com/viewerng/viewer?embedded=true&url=http://www.adobe.com/devnet/acrobat/pdfs/pdf_open_parameters.pdf", url);
        assertTrue(view.getSettings().getJavaScriptEnabled());
        shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
        // Starting the page shows a ProgressDialog, found as the latest dialog, and finishing it
        // dismisses that dialog.
        ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
        assertFalse(loading.isShowing());
    }

    // ---- helpers ----



    /** The dashboard's pay card: its WebView. */
    static WebView openPay(BaseActivity main) throws Exception {
        // Once the pay card is visible, a tap opens the pay fragment, whose WebView is returned.
        View card = current(main).getView().findViewById(R.id.pay);
        waitFor(() -> card.getVisibility() == View.VISIBLE);
        card.performClick();
        waitFor(() -> current(main) instanceof pay && current(main).getView() != null);
        return current(main).getView().findViewById(R.id.webview);
    }

    /**
     * Plays the browser for the pay WebView: loads the page with the app's headers, submits its form
     * with the amount typed in, follows the redirects. Returns each page URL in order.
     */
    static List<String> browse(String url, Map<String, String> headers, String amount) throws Exception {
        // The starting URL is the first entry, so the list matches the pages the WebView would
        // visit.
        List<String> urls = new ArrayList<>(Arrays.asList(url));
        String page = read(connect(url, headers));
        // The form's action and each input's name and value are taken by regex, which expects name
        // to come before value in each input tag.
        Matcher action = Pattern.compile("<form[^>]*action=\"([^\"]*)\"").matcher(page);
        assertTrue(page, action.find());
        Matcher input = Pattern.compile("<input[^>]*name=\"([^\"]*)\"[^>]*value=\"([^\"]*)\"").matcher(page);
        StringBuilder form = new StringBuilder();
        while (input.find()) {
            // Inputs are joined as URL-encoded name=value pairs with & between them. Only the
            // input named amount gets the given amount; the others keep the values served.
            String value = input.group(1).equals("amount") ? amount : input.group(2);
            form.append(form.length() == 0 ? "" : "&").append(input.group(1)).append('=').append(URLEncoder.encode(value, "UTF-8"));
        }
        // The action is resolved against the page URL, so a relative action keeps the page's host.
        urls.add(url = new URL(new URL(url), action.group(1)).toString());
        HttpURLConnection c = connect(url, new HashMap<>()); // the app's headers go with the first load only
        // Setting doOutput and writing a body makes HttpURLConnection send a POST.
        c.setDoOutput(true);
        c.getOutputStream().write(form.toString().getBytes(UTF_8));
        // Any 3xx reply is followed by hand, since connect turns off automatic redirects. Each
        // Location is resolved against the current URL and fetched with a GET and no headers.
        while (c.getResponseCode() / 100 == 3) {
            urls.add(url = new URL(new URL(url), c.getHeaderField("Location")).toString());
            c = connect(url, new HashMap<>());
        }
        assertEquals(200, c.getResponseCode());
        return urls;
    }

    static HttpURLConnection connect(String url, Map<String, String> headers) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so browse can record every URL along the way.
        c.setInstanceFollowRedirects(false);
        headers.forEach(c::setRequestProperty);
        return c;
    }

    static String read(HttpURLConnection c) throws Exception {
        try (Scanner s = new Scanner(c.getInputStream(), "UTF-8")) {
            // The \A delimiter matches only at the start of input, so next returns the whole body;
            // an empty body would throw NoSuchElementException.
            return s.useDelimiter("\\A").next();
        }
    }


    static int listed(Fragment f) {
        ListView list = f.getView().findViewById(R.id.listView);
        // Returns zero while the list has no adapter, so waits can poll it before the data
        // arrives.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    static View row(Fragment f, int i) {
        ListView list = f.getView().findViewById(R.id.listView);
        // Inflates the row fresh from the adapter, so it works for rows not laid out on screen.
        return list.getAdapter().getView(i, null, list);
    }

}
