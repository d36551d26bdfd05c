/*
 * Robolectric tests of the account screens, each driven from a signed-in BaseActivity against the
 * server that AppTestBase starts fresh for every test. A test taps a dashboard card through open
 * and runs the main looper until the screen's reply has filled a view. It then compares the texts
 * the screen shows with the server's seed data. Expected dates are built from day offsets to today
 * with day and dmy, so the checks hold on any run date. Helpers at the end open screens, pick date
 * ranges and read list rows as lists of strings.
 */
package com.calrelia.milmaagents;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CalendarView;
import android.widget.ListView;
import android.widget.TextView;
import android.webkit.WebView;

import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Account jobs (issue 4): profile, ledger, invoice lines, bills, pending orders. */
public class AccountsTest extends AppTestBase {

    @Test
    public void profileShowsTheSignedInAgent() throws Exception {
        View v = open(signIn(), R.id.btnprof, profile.class).getView();
        // A non-empty phone field is taken as the sign that the profile reply has been applied.
        waitFor(() -> text(v, R.id.ph).length() > 0);
        assertEquals("ravi.kumar@example.com", text(v, R.id.id));
        assertEquals("Ravi Kumar\n", text(v, R.id.agent_name));
        assertEquals("TVM-1001", text(v, R.id.agent_code));
        assertEquals("14 Temple Road, Palayam, Thiruvananthapuram", text(v, R.id.baddr));
        assertEquals("9847000001", text(v, R.id.ph));
    }

    @Test
    public void profileLeavesNullFieldsBlank() throws Exception {
        // This seed agent has a null email and address, which the screen must show as empty text.
        View v = open(signIn("9847000004", "agent321"), R.id.btnprof, profile.class).getView();
        waitFor(() -> text(v, R.id.ph).length() > 0);
        assertEquals("", text(v, R.id.id));
        assertEquals("", text(v, R.id.baddr));
        assertEquals("Mini Joseph", text(v, R.id.agent_name));
        assertEquals("KTM-1004", text(v, R.id.agent_code));
    }

    @Test
    public void ledgerLoadsTodayThenAPickedRange() throws Exception {
        BaseActivity main = signIn();
        Balance2 today = ledger(open(main, R.id.acc, Balance2.class));
        // today's pending orders (mgrp "2") move neither the list nor the total
        assertEquals(Arrays.asList(row(0, "Opening Balance", "0.00", "0.00", "2433.00")), rows(today));
        assertEquals(" Balance : 2433.00", text(today.getView(), R.id.tot_bal));
        assertEquals("Dealer : 1001 - Ravi Kumar", text(today.getView(), R.id.aname));

        // Thirty to twenty days back, each running balance adds the credit and subtracts the
        // debit: 1850.00 + 1296.00 = 3146.00, then 3146.00 - 2000.00 = 1146.00, then 1146.00 +
        // 988.80 = 2134.80.
        Balance2 range = pickLedgerRange(main, today, -30, -20);
        // The title shows both ends of the picked range in dd-MM-yyyy form.
        assertEquals("Ledger for the Period\n From " + dmy(-30) + " To " + dmy(-20), text(range.getView(), R.id.title));
        assertEquals(Arrays.asList(row(-30, "Opening Balance", "0.00", "0.00", "1850.00"),
                row(-28, "Invoice INV5001", "1296.00", "0.00", "3146.00"),
                row(-25, "Cash receipt RC301", "0.00", "2000.00", "1146.00"),
                row(-21, "Invoice INV5002", "988.80", "0.00", "2134.80")), rows(range));
        assertEquals(" Balance : 2134.80", text(range.getView(), R.id.tot_bal));
    }

    @Test
    public void ledgerInvoiceRowOpensItsLinesAndBackReturns() throws Exception {
        BaseActivity main = signIn();
        Balance2 range = pickLedgerRange(main, ledger(open(main, R.id.acc, Balance2.class)), -12, -7);
        List<View> shown = rowViews(range);
        // only grp "4" rows with a gid link: not the posting (grp "0", gid 0) nor the receipt (grp "0", gid 302)
        assertFalse(shown.get(1).findViewById(R.id.descn).hasOnClickListeners());
        assertFalse(shown.get(2).findViewById(R.id.descn).hasOnClickListeners());
        click(shown.get(3), R.id.descn);
        showInv inv = invoice(main);
        assertEquals("Invoice INV5004", text(inv.getView(), R.id.title));
        // Each total is qty × rate plus GST percent: 40 × 24.0 = 960.00; 4 × 50.0 = 200.00, plus
        // 12% = 224.00; 6 × 18.0 = 108.00, plus 5% = 113.40.
        assertEquals(Arrays.asList(Arrays.asList("1", "Toned Milk 500 ml", "40", "24.0", "0", "960.00"),
                Arrays.asList("2", "Butter 100 g", "4", "50.0", "12", "224.00"),
                Arrays.asList("3", "Lassi 200 ml", "6", "18.0", "5", "113.40")), rows(inv.getView()));

        // Back pops showInv and shows the same Balance2 instance again, so the wait compares
        // identity and waits for its total to be refilled.
        main.onBackPressed();
        waitFor(() -> current(main) == range && text(range.getView(), R.id.tot_bal).length() > 0);
        assertEquals(" Balance : 2764.20", text(range.getView(), R.id.tot_bal));
    }

    @Test
    public void billsListDefaultAndPickedRangesAndLinkInvoices() throws Exception {
        BaseActivity main = signIn();
        bill b = open(main, R.id.bill, bill.class);
        // The default range starts two days back and holds one bill. Its description names the
        // first product and counts the rest, as in "and 1 more".
        waitFor(() -> rowViews(b.getView()).size() == 1);
        assertEquals(dmy(-2), text(b.getView(), R.id.fromdt));
        assertEquals(Arrays.asList(Arrays.asList(day(-2), "INV5005", "Standardised Milk 1 L and 1 more", "868.80")), rows(b.getView()));

        pickBillRange(b, -15, -9);
        waitFor(() -> rowViews(b.getView()).size() == 2);
        assertEquals(Arrays.asList(Arrays.asList(day(-14), "INV5003", "Double Toned Milk 500 ml and 1 more", "982.00"),
                Arrays.asList(day(-10), "RC302", "Bank deposit RC302", "1500.00")), rows(b.getView()));
        // The receipt row RC302 has no listener on invno, so only the invoice row opens its lines.
        assertFalse(rowViews(b.getView()).get(1).findViewById(R.id.invno).hasOnClickListeners());
        click(rowViews(b.getView()).get(0), R.id.invno);
        showInv inv = invoice(main);
        // With 0% GST the totals are plain products: 36 × 22.0 = 792.00 and 20 × 9.5 = 190.00.
        assertEquals(Arrays.asList(Arrays.asList("1", "Double Toned Milk 500 ml", "36", "22.0", "0", "792.00"),
                Arrays.asList("2", "Buttermilk 200 ml", "20", "9.5", "0", "190.00")), rows(inv.getView()));
    }

    @Test
    public void pendingOrdersListOpeningBalanceAndOrdersAndPlaceOrder() throws Exception {
        BaseActivity main = signIn();
        Indents ind = pending(main);
        View v = ind.getView();
        // Pending orders add to the opening balance in turn: 2433.00 + 1120.00 = 3553.00, then +
        // 240.00 = 3793.00.
        assertEquals(Arrays.asList(row(0, "Opening Balance", "2433.00", "0.00", "2433.00"),
                row(-1, "Pending order 7002", "1120.00", "0.00", "3553.00"),
                row(0, "Pending order 7003", "240.00", "0.00", "3793.00")), rows(v));
        assertEquals(" Balance : 3793.00", text(v, R.id.tot_bal));
        assertEquals("Dealer Code : 1001", text(v, R.id.acode));
        assertEquals("Dealer Name : Ravi Kumar", text(v, R.id.aname));
        assertEquals("Pending Orders as on " + dmy(0), text(v, R.id.title));

        Robolectric.setupContentProvider(PicassoProvider.class); // the catalogue's images; a merged manifest would start it
        click(v, R.id.porder);
        waitFor(() -> current(main) instanceof show_products);
        // Place order passes today's date to show_products in ISO form (yyyy-MM-dd) as sel_dt.
        assertEquals(LocalDate.now().toString(), current(main).getArguments().getString("sel_dt"));
    }

    @Test
    public void pendingBalanceOpensPaymentPageForIt() throws Exception {
        BaseActivity main = signIn();
        // Tapping the total opens pay, whose WebView loads the payment form with the balance as a
        // double, 3793.0.
        click(pending(main).getView(), R.id.tot_bal);
        waitFor(() -> current(main) instanceof pay && current(main).getView() != null);
        WebView web = current(main).getView().findViewById(R.id.webview);
        assertEquals(server.baseUrl() + "paymentform?balance=3793.0", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void quietRangesShowTheOpeningBalanceAndNoBills() throws Exception {
        BaseActivity main = signIn();
        // Nothing is posted between the receipt (25 days back, balance 1146.00) and the next
        // invoice (21 days back), so this range shows only the opening row carrying 1146.00.
        Balance2 range = pickLedgerRange(main, ledger(open(main, R.id.acc, Balance2.class)), -24, -22);
        // no posting in the range: the statement still starts from the balance brought forward
        assertEquals(Arrays.asList(row(-24, "Opening Balance", "0.00", "0.00", "1146.00")), rows(range));
        assertEquals(" Balance : 1146.00", text(range.getView(), R.id.tot_bal));
        assertEquals("Dealer : 1001 - Ravi Kumar", text(range.getView(), R.id.aname));

        main.findViewById(R.id.backbtn).performClick();
        bill b = open(main, R.id.bill, bill.class);
        waitFor(() -> rowViews(b.getView()).size() == 1);
        // Yesterday to today holds no bill, so the toast must appear and the list be hidden with
        // INVISIBLE rather than GONE.
        pickBillRange(b, -1, 0);
        waitForToast("No Data Found");
        assertEquals(View.INVISIBLE, b.getView().findViewById(R.id.listView).getVisibility());
    }

    @Test
    public void screensLeftBeforeTheirRepliesLeaveTheDashboardShowing() throws Exception {
        BaseActivity main = signIn();
        // Each screen is left before its replies arrive. Afterwards the dashboard must still be
        // current, so late replies must not replace it.
        leaveBeforeReplies(main, () -> open(main, R.id.btnprof, profile.class));
        leaveBeforeReplies(main, () -> open(main, R.id.ppp, Indents.class));
        leaveBeforeReplies(main, () -> open(main, R.id.bill, bill.class));
        assertTrue(current(main) instanceof SuccessActivity);
    }

    @Test
    public void expiredSessionReturnsToDashboard() throws Exception {
        BaseActivity main = signIn();
        Fragment dashboard = current(main);
        waitFor(() -> main.findViewById(R.id.acc).getVisibility() == View.VISIBLE);
        // Overwrites the saved token. The next request is refused, and the app shows the
        // AuthFailure toast and places a new dashboard.
        RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit()
                .putString("nameKey", "expired").commit();
        main.findViewById(R.id.acc).performClick();
        waitForToast("AuthFailure Try Again");
        // The inequality requires a fresh SuccessActivity instance, not the original dashboard
        // left in place.
        waitFor(() -> current(main) != dashboard && current(main) instanceof SuccessActivity);
    }

    // ---- the screens' steps ----

    /** Taps a dashboard card once the access flags have shown it. */
    static <T extends Fragment> T open(BaseActivity main, int card, Class<T> screen) throws Exception {
        // Cards become visible only after the access flags arrive, so the wait keeps the click
        // from hitting a hidden view.
        waitFor(() -> current(main) instanceof SuccessActivity && main.findViewById(card).getVisibility() == View.VISIBLE);
        main.findViewById(card).performClick();
        waitFor(() -> screen.isInstance(current(main)) && current(main).getView() != null);
        return screen.cast(current(main));
    }

    /**
     * tot_bal is filled from the reply, so a non-empty total means the ledger has loaded.
     */
    static Balance2 ledger(Balance2 l) throws Exception {
        waitFor(() -> text(l.getView(), R.id.tot_bal).length() > 0);
        return l;
    }

    static Indents pending(BaseActivity main) throws Exception {
        Indents ind = open(main, R.id.ppp, Indents.class);
        waitFor(() -> text(ind.getView(), R.id.tot_bal).length() > 0);
        return ind;
    }

    static showInv invoice(BaseActivity main) throws Exception {
        // Waiting for at least one row waits for the invoice reply, not only for the fragment to
        // appear.
        waitFor(() -> current(main) instanceof showInv && rowViews(current(main).getView()).size() > 0);
        return (showInv) current(main);
    }

    /** From-date, to-date in the calendar dialog, then GO: a new Balance2 for the range. */
    static Balance2 pickLedgerRange(BaseActivity main, Balance2 shown, int from, int to) throws Exception {
        // Each date field opens the calendar dialog and pick sets the day through its listener; GO
        // then applies the range.
        click(shown.getView(), R.id.fromdt);
        pick(from);
        click(shown.getView(), R.id.todt);
        pick(to);
        click(shown.getView(), R.id.btnGO);
        // GO replaces the screen with a new Balance2, so the wait checks for an instance other
        // than the one shown.
        waitFor(() -> current(main) != shown && current(main) instanceof Balance2 && current(main).getView() != null);
        return ledger((Balance2) current(main));
    }

    /**
     * The bills screen stays the same fragment after GO, so callers wait on its rows instead of a
     * new instance.
     */
    static void pickBillRange(bill b, int from, int to) {
        click(b.getView(), R.id.fromdt);
        pick(from);
        click(b.getView(), R.id.todt);
        pick(to);
        click(b.getView(), R.id.btnGO);
    }


    // ---- reading the screens ----


    static List<View> rowViews(Fragment f) {
        return rowViews(f.getView());
    }

    /** The rows the list view shows, as its adapter makes them (whatever fits the test screen). */
    static List<View> rowViews(View root) {
        ListView list = root.findViewById(R.id.listView);
        List<View> out = new ArrayList<>();
        // A hidden list or one with no adapter counts as no rows; this is how the empty bill range
        // shows up as an empty list.
        if (list.getVisibility() != View.VISIBLE || list.getAdapter() == null) return out;
        // The adapter is asked directly with a null convertView, so each row's view is built
        // without scrolling the list.
        for (int i = 0; i < list.getAdapter().getCount(); i++) out.add(list.getAdapter().getView(i, null, list));
        return out;
    }

    static List<List<String>> rows(Fragment f) {
        return rows(f.getView());
    }

    static List<List<String>> rows(View root) {
        List<List<String>> out = new ArrayList<>();
        for (View row : rowViews(root)) out.add(texts(row));
        return out;
    }

    static List<String> row(int day, String descn, String cr, String dr, String balance) {
        return Arrays.asList(day(day), descn, cr, dr, balance);
    }

    static String day(int offset) {
        // Only the two-digit day of the month is compared with the row, matching the day column
        // the lists show.
        return LocalDate.now().plusDays(offset).format(DateTimeFormatter.ofPattern("dd"));
    }

    static String dmy(int offset) {
        return LocalDate.now().plusDays(offset).format(DateTimeFormatter.ofPattern("dd-MM-yyyy"));
    }
}
