/*
 * Robolectric tests drive the agent's order screens against a stub server. They cover signing in,
 * opening My Orders from the drawer, searching a date range and expanding an order's lines. From
 * the order detail they cancel the order, add a product, change the remarks, or edit and delete a
 * line. The static helpers chain together: myOrders opens the screen and shownOrders waits for its
 * rows; search picks both dates and presses GO; expand taps a row and waits for its lines panel;
 * detail follows that panel's cancel link, and loadedDetail waits for the detail's list. Expected
 * texts are built from TODAY with dmy, dd and day, so every assertion tracks the seeded dates
 * relative to the run's date.
 */
package com.calrelia.milmaagents;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Order management (jobs 18-20): My Orders, order detail (cancel, add product, remarks), editing or deleting a line.
 * Seed orders of agent 1001: 7001 five days ago (supplied), 7002 yesterday (three lines ahead), 7003 today (one line).
 */
public class OrdersTest extends AppTestBase {
    /**
     * Taken once when the class loads; every expected date in the assertions is an offset from it.
     */
    static final LocalDate TODAY = LocalDate.now();

    @Test
    public void myOrdersListsTodayThenPickedRangeAndExpandsAnOrder() throws Exception {
        // My Orders first lists only today's orders: the single row is 7003, dated today with a
        // total of 240.00 rupees.
        orders o = myOrders(signIn());
        assertEquals(Collections.singletonList(dmy(TODAY) + " \u20B9 240.00"), orderRows(o));
        // Counts Volley network threads before any search, so the last assertion can show that
        // later searches added no new dispatchers.
        long dispatchers = volleyThreads();

        // Yesterday through today gives two orders, 7002 then 7003; the 2 makes search wait until
        // the adapter holds both.
        search(o, TODAY.minusDays(1), TODAY, 2);
        assertEquals(Arrays.asList(dmy(TODAY.minusDays(1)) + " \u20B9 1120.00", dmy(TODAY) + " \u20B9 240.00"), orderRows(o));
        // Row 0 is order 7002, whose lines are all for tomorrow or later.
        View order = o.Listview.getChildAt(0);
        ViewGroup lines = expand(order);
        LocalDate next = TODAY.plusDays(1);
        // The panel holds a header, three lines and the edit link. Each total is rate times
        // quantity: 30 × 25.00 = 750.00, 10 × 23.00 = 230.00 and 1 × 140.00 = 140.00. These add up
        // to the 1120.00 in the row above.
        assertEquals(Arrays.asList("Day", "Shift", "Product", "Rate", "Qty", "Total",
                dd(next), "1", "M01-Toned Milk 500 ml", "25.00", "30", "750.00",
                dd(next), "2", "M02-Double Toned Milk 500 ml", "23.00", "10", "230.00",
                dd(next.plusDays(1)), "1", "G01-Ghee 200 ml", "140.00", "1", "140.00", "Edit / Cancel order"), texts(lines));
        // A second tap on the same row collapses it, hiding the panel found earlier.
        order.performClick();
        assertEquals(View.GONE, lines.getVisibility());

        // Ten to fifteen days back holds no seed order. A count of 0 skips search's wait, so the
        // toast is awaited instead, and the list is left invisible rather than empty.
        search(o, TODAY.minusDays(15), TODAY.minusDays(10), 0);
        waitForToast("No Orders found.");
        assertEquals(View.INVISIBLE, o.Listview.getVisibility());
        assertEquals("requests share one queue", dispatchers, volleyThreads());
    }

    @Test
    public void myOrdersLeftBeforeTheReplyLeavesTheDashboardShowing() throws Exception {
        // The drawer action runs through leaveBeforeReplies; the dashboard is then expected to
        // stay current.
        BaseActivity main = signIn();
        leaveBeforeReplies(main, () -> fromDrawer(main, R.id.nav_orders, orders.class));
        assertTrue(current(main) instanceof SuccessActivity);
    }

    @Test
    public void orderPaymentAndCartLinksOpenTheirScreens() throws Exception {
        Robolectric.setupContentProvider(PicassoProvider.class); // the catalogue's images
        BaseActivity main = signIn("9847000021", "agent789"); // agent 1021 of the seed: no orders, a cart
        // links and screens are parallel arrays: the order link leads to show_products, payment to
        // pay, and the cart link to viewCart.
        int[] links = {R.id.order, R.id.payment, R.id.vcart};
        Class<?>[] screens = {show_products.class, pay.class, viewCart.class};
        for (int i = 0; i < links.length; i++) {
            // My Orders is reopened from the drawer on each pass, since the previous link left it.
            drawer(main, R.id.nav_orders);
            // Agent 1021 has no orders, so this waits only for the fragment's view; shownOrders
            // would wait for list rows that never come.
            waitFor(() -> current(main) instanceof orders && current(main).getView() != null);
            click(current(main).getView(), links[i]);
            // Copied into a local so the lambda below captures an effectively final value.
            Class<?> screen = screens[i];
            waitFor(() -> screen.isInstance(current(main)));
            settle(); // its own requests answered before leaving it
        }
        // After the loop the cart screen is current, and its list must fill from agent 1021's
        // seeded cart.
        ListView cart = current(main).getView().findViewById(R.id.listview);
        waitFor(() -> cart.getAdapter() != null && cart.getAdapter().getCount() > 0);
    }

    @Test
    public void orderDetailListsLinesAndRemarks() throws Exception {
        BaseActivity main = signIn();
        // Row 0 of today's list is order 7003.
        cancel_order d = detail(main, myOrders(main), 0);
        // The detail shows the day of the month unpadded, via day, and puts the unit on a second
        // line under the quantity; 24 × 10.00 gives 240.00.
        assertEquals(Collections.singletonList(Arrays.asList(day(TODAY.plusDays(1)), "2", "C02-Buttermilk 200 ml", "10.00", "24\n(Packet)", "240.00")),
                detailRows(d));
        assertEquals("Evening delivery please", text(d.getView(), R.id.remarks));
    }

    @Test
    public void cancelOrderAsksThenCancelsOnYes() throws Exception {
        BaseActivity main = signIn();
        orders o = myOrders(main);
        search(o, TODAY.minusDays(1), TODAY, 2);
        // Both rows must be laid out before getChildAt(1) is read.
        waitFor(() -> o.Listview.getChildCount() == 2);
        View second = o.Listview.getChildAt(1);
        // Both orders are expanded, so the detail opened next must be the first one's, 7002, even
        // though 7003's lines arrive later.
        ViewGroup first = expand(o.Listview.getChildAt(0));
        expand(second); // 7003's lines, with its remarks, arrive last
        first.findViewById(R.id.cancel).performClick();
        // With null as before, any order detail counts as the new one.
        cancel_order d = loadedDetail(main, null);
        assertEquals("", text(d.getView(), R.id.remarks)); // 7002 has no remarks

        // Answering No must close the alert without a request: the same detail stays current and
        // no toast appears.
        click(d.getView(), R.id.cancel);
        assertEquals("Do you want to cancel the order completely??", shadowOf(d.alert).getMessage().toString());
        press(d.alert, "No");
        waitFor(() -> !d.alert.isShowing());
        // Lets any requests still pending be answered before the checks.
        settle();
        assertSame(d, current(main));
        assertEquals(0, ShadowToast.shownToastCount());

        // Yes cancels 7002. The same two-day search then waits for a single order, leaving only
        // today's 7003.
        click(d.getView(), R.id.cancel);
        press(d.alert, "Yes");
        toasted("Your Order Cancelled Successfully");
        orders after = shownOrders(main);
        search(after, TODAY.minusDays(1), TODAY, 1);
        assertEquals(Collections.singletonList(dmy(TODAY) + " \u20B9 240.00"), orderRows(after));
    }

    @Test
    public void addProductRefusesZeroThenAddsTwoForPickedShiftAndDate() throws Exception {
        BaseActivity main = signIn();
        cancel_order d = detail(main, myOrders(main), 0);
        Dialog add = addPopup(d);
        Spinner products = add.findViewById(R.id.pname);
        // The add popup's spinner lists nine products; index 8 is the last one, butter.
        assertEquals(9, products.getAdapter().getCount());
        assertEquals("M01-Toned Milk 500 ml (Packet)", products.getAdapter().getItem(0));
        products.setSelection(8);
        // Choosing a product sets the detail's pgid field, 302 for butter; the test waits for it
        // before typing a quantity.
        waitFor(() -> "302".equals(d.pgid));
        assertEquals("B01-Butter 100 g (Pack)", products.getSelectedItem());

        // A quantity of 0 must be refused before any request is made.
        type(add.getWindow().getDecorView(), R.id.qty, "0");
        click(add.getWindow().getDecorView(), R.id.add);
        waitForToast("Invalid Qty");
        assertSame(add, ShadowDialog.getLatestDialog()); // no request: no loading dialog

        type(add.getWindow().getDecorView(), R.id.qty, "2");
        // radio2 picks shift 2, and the caption switches to that shift's hours.
        add.findViewById(R.id.radio2).performClick();
        assertEquals("Time from 3 PM to 6 PM", text(add.getWindow().getDecorView(), R.id.shftcap));
        LocalDate next = TODAY.plusDays(2);
        // The supply date is set two days ahead.
        pickSupplyDate(add.findViewById(R.id.supply_dt), next);
        // The label keeps two trailing spaces after the date.
        assertEquals("Supply Date : " + dmy(next) + "  ", text(add.getWindow().getDecorView(), R.id.supply_dt));
        click(add.getWindow().getDecorView(), R.id.add);
        toasted("Product Added Successfully");
        // Passing d as before makes the wait skip the detail that is still current and take the
        // reloaded one.
        cancel_order reloaded = loadedDetail(main, d);
        // The new line comes second, with 2 × 55.00 = 110.00.
        assertEquals(Arrays.asList(day(next), "2", "B01-Butter 100 g", "55.00", "2\n(Pack)", "110.00"), detailRows(reloaded).get(1));

        // Back returns to My Orders, where 7003's total grows by the new line: 240.00 + 110.00 =
        // 350.00.
        click(reloaded.getView(), R.id.backbtn);
        assertEquals(Collections.singletonList(dmy(TODAY) + " \u20B9 350.00"), orderRows(shownOrders(main)));
    }

    @Test
    public void updateRemarksNeedsTextThenSavesThem() throws Exception {
        BaseActivity main = signIn();
        cancel_order d = detail(main, myOrders(main), 0);
        View link = d.getView().findViewById(R.id.upd_remarks);
        // The update link starts hidden and is expected to appear once remarks are typed.
        assertEquals(View.GONE, link.getVisibility());
        // With empty remarks, a click on the still-hidden link must give the refusal toast rather
        // than send a request.
        type(d.getView(), R.id.remarks, "");
        link.performClick();
        waitForToast("Enter Any Remarks to Update ");

        type(d.getView(), R.id.remarks, "Leave at the gate");
        assertEquals(View.VISIBLE, link.getVisibility());
        link.performClick();
        toasted("Remarks updated Successfully");
        // Reopening the detail from the shown list reads the saved remarks back from the server.
        cancel_order again = detail(main, shownOrders(main), 0);
        assertEquals("Leave at the gate", text(again.getView(), R.id.remarks));
    }

    @Test
    public void editOrderLineShowsItThenSavesQuantityShiftAndDate() throws Exception {
        BaseActivity main = signIn();
        cancel_order d = detail(main, myOrders(main), 0);
        ExpandListChild line = d.ordList.get(0); // its shift captions are the settings' when the lines arrived
        // The tap switches to the ViewOrderDet screen, and its edit dialog is returned.
        Dialog edit = lineDialog(main, d, 0);
        View v = edit.getWindow().getDecorView();
        // Unlike the add popup's label, this supply date has no space after the colon; it also
        // keeps two trailing spaces.
        assertEquals(Arrays.asList("C02-Buttermilk 200 ml", "Rate: 10.00", "24", "Packet", "Supply Date :" + dmy(TODAY.plusDays(1)) + "  ", "240.00"),
                Arrays.asList(text(v, R.id.pname), text(v, R.id.rate), text(v, R.id.qty), text(v, R.id.nos), text(v, R.id.supply_dt), text(v, R.id.order_amt)));
        // The line is on shift 2, so radio2 starts checked and the caption uses getS2.
        assertTrue(((RadioButton) edit.findViewById(R.id.radio2)).isChecked());
        assertEquals("Time from " + line.getS2(), text(v, R.id.shftcap));

        // The amount follows the quantity: 30 × 10.00 = 300.00.
        type(v, R.id.qty, "30");
        assertEquals("300.00", text(v, R.id.order_amt));
        // Shift 1 and today's date are picked and then saved with update; the reloaded detail
        // shows all three changes.
        edit.findViewById(R.id.radio1).performClick();
        assertEquals("Time from " + line.getS1(), text(v, R.id.shftcap));
        pickSupplyDate(edit.findViewById(R.id.supply_dt), TODAY);
        click(v, R.id.update);
        toasted("Updated Successfully");
        assertEquals(Collections.singletonList(Arrays.asList(day(TODAY), "1", "C02-Buttermilk 200 ml", "10.00", "30\n(Packet)", "300.00")),
                detailRows(loadedDetail(main, d)));
    }

    @Test
    public void deleteOrderLineReturnsToDetailThenLastLineCancelsOrder() throws Exception {
        BaseActivity main = signIn();
        orders o = myOrders(main);
        // Yesterday alone gives order 7002 with its three lines.
        search(o, TODAY.minusDays(1), TODAY.minusDays(1), 1);
        cancel_order d = detail(main, o, 0);
        // Deleting row 1 removes the double toned milk line, leaving M01 and G01 in that order.
        click(lineDialog(main, d, 1).getWindow().getDecorView(), R.id.del);
        toasted("Product removed from the order");
        List<List<String>> left = detailRows(loadedDetail(main, d));
        assertEquals(Arrays.asList("M01-Toned Milk 500 ml", "G01-Ghee 200 ml"), Arrays.asList(left.get(0).get(2), left.get(1).get(2)));

        // Today's 7003 has a single line. Deleting it cancels the whole order and returns to My
        // Orders, which then finds no orders for today.
        cancel_order today = detail(main, myOrders(main), 0);
        click(lineDialog(main, today, 0).getWindow().getDecorView(), R.id.del);
        toasted("Product removed; the order had no other products and is cancelled");
        waitFor(() -> current(main) instanceof orders);
        waitForToast("No Orders found.");
    }

    @Test
    public void suppliedOrderShowsServerRefusalOfCancelAndAddRefusalKeepsPopup() throws Exception {
        BaseActivity main = signIn();
        orders o = myOrders(main);
        // Five days back holds only 7001, which is already supplied.
        search(o, TODAY.minusDays(5), TODAY.minusDays(5), 1);
        cancel_order d = detail(main, o, 0);
        assertEquals("Deliver before 6 AM", text(d.getView(), R.id.remarks));
        click(d.getView(), R.id.cancel);
        press(d.alert, "Yes");
        // The server's refusal shows in the detail's err view rather than as a toast, and the
        // detail stays current.
        waitFor(() -> d.getView().findViewById(R.id.err).getVisibility() == View.VISIBLE);
        assertEquals("This order has already been supplied and cannot be cancelled", text(d.getView(), R.id.err));
        assertSame(d, current(main));

        Dialog add = addPopup(d);
        ((Spinner) add.findViewById(R.id.pname)).setSelection(6); // Lassi: evening shift only
        // 203 is the group the detail records for Lassi once it is selected.
        waitFor(() -> "203".equals(d.pgid));
        type(add.getWindow().getDecorView(), R.id.qty, "3");
        click(add.getWindow().getDecorView(), R.id.add);
        // No shift radio is touched and the refusal names shift 1; the popup stays open so the
        // choice can be changed.
        waitForToast("Shift 1 is not available for Lassi 200 ml");
        assertTrue(add.isShowing());
    }

    @Test
    public void suppliedLineRefusesUpdateInDialogAndDeleteReturnsToDetail() throws Exception {
        BaseActivity main = signIn();
        orders o = myOrders(main);
        search(o, TODAY.minusDays(5), TODAY.minusDays(5), 1);
        cancel_order d = detail(main, o, 0);
        // Opens the edit dialog of 7001's first line.
        Dialog edit = lineDialog(main, d, 0);
        type(edit.getWindow().getDecorView(), R.id.qty, "25");
        click(edit.getWindow().getDecorView(), R.id.update);
        waitForToast("This line has already been supplied and cannot be changed");
        assertTrue(edit.isShowing());

        // Cleared so that the delete's toast cannot be satisfied by the one the update already
        // showed.
        ShadowToast.reset();
        // Delete is refused too, and the detail that follows still holds both of 7001's lines.
        click(edit.getWindow().getDecorView(), R.id.del);
        waitForToast("This line has already been supplied and cannot be changed");
        assertEquals(2, detailRows(loadedDetail(main, d)).size());
    }

    @Test
    public void lostSessionOnSearchReturnsToDashboard() throws Exception {
        BaseActivity main = signIn();
        orders o = myOrders(main);
        server.stop();
        server = StubServer.start(PORT); // a fresh server knows no token
        // A count of 0 is passed because no list is expected: the auth failure toast comes first,
        // then the return to the dashboard.
        search(o, TODAY.minusDays(1), TODAY, 0);
        waitForToast("AuthFailure Try Again");
        waitFor(() -> current(main) instanceof SuccessActivity);
    }

    // ---- screens ----


    /** Drawer, My Orders: the screen once today's orders are listed. */
    static orders myOrders(BaseActivity main) throws Exception {
        drawer(main, R.id.nav_orders);
        return shownOrders(main);
    }

    /**
     * Waits in two steps: first for the orders fragment with its Listview field set, then for an
     * adapter and at least one laid-out row. It cannot be used when no orders are listed.
     */
    static orders shownOrders(BaseActivity main) throws Exception {
        waitFor(() -> current(main) instanceof orders && ((orders) current(main)).Listview != null);
        orders o = (orders) current(main);
        waitFor(() -> o.Listview.getAdapter() != null && o.Listview.getChildCount() > 0);
        return o;
    }

    /** Picks both dates on the calendar popups, presses GO and waits for the given number of orders. */
    static void search(orders o, LocalDate from, LocalDate to, int count) throws Exception {
        // Each date button opens its calendar popup, and pick taps the day on it.
        pick(o.getView().findViewById(R.id.fromdt), from);
        pick(o.getView().findViewById(R.id.todt), to);
        // Toasts are cleared before GO, so a toast awaited after a search can only come from that
        // search.
        ShadowToast.reset();
        click(o.getView(), R.id.btnGO);
        // With count 0 it returns at once and callers wait on a toast or a screen change. Both
        // conditions are needed: the adapter count shows the data arrived, and the child count
        // shows rows were laid out for getChildAt.
        if (count > 0) waitFor(() -> o.Listview.getAdapter().getCount() == count && o.Listview.getChildCount() > 0);
    }

    /** Taps a date button of My Orders and then a day on its calendar popup. */
    static void pick(View button, LocalDate day) throws Exception {
        button.performClick();
        // The day is chosen by its offset in days from now; for example, TODAY.minusDays(1) gives
        // -1.
        pick((int) ChronoUnit.DAYS.between(LocalDate.now(), day));
    }

    /** Each listed order as "date total". */
    static List<String> orderRows(orders o) {
        List<String> out = new ArrayList<>();
        // Rows are built from the adapter rather than read from the ListView, so rows not laid out
        // on screen are included too.
        for (int i = 0; i < o.Listview.getAdapter().getCount(); i++) {
            View row = o.Listview.getAdapter().getView(i, null, o.Listview);
            out.add(text(row, R.id.tvDate) + " " + text(row, R.id.tvTot));
        }
        return out;
    }

    /** Taps an order row and returns its lines panel once they are loaded. */
    static ViewGroup expand(View order) throws Exception {
        order.performClick();
        ViewGroup lines = order.findViewById(R.id.ll_child);
        // Loaded means more than two children with the llink row last, matching the header, line
        // rows and link seen in the first test.
        waitFor(() -> lines.getChildCount() > 2 && lines.getChildAt(lines.getChildCount() - 1).getId() == R.id.llink);
        return lines;
    }

    /** Expands the order at the row and follows its cancel link to the order detail. */
    static cancel_order detail(BaseActivity main, orders o, int row) throws Exception {
        // The cancel link inside the expanded panel opens the order detail.
        expand(o.Listview.getChildAt(row)).findViewById(R.id.cancel).performClick();
        return loadedDetail(main, null);
    }

    /** The order detail shown in place of the given one, once its lines are listed. */
    static cancel_order loadedDetail(BaseActivity main, cancel_order before) throws Exception {
        // Passing the detail being replaced makes the wait skip it while it is still current; null
        // accepts any detail.
        waitFor(() -> current(main) instanceof cancel_order && current(main) != before && current(main).getView() != null);
        cancel_order d = (cancel_order) current(main);
        waitFor(() -> d.listView.getAdapter() != null && d.listView.getChildCount() > 0);
        return d;
    }

    /** Each line of the order detail: day, shift, product, rate, quantity (unit), total. */
    static List<List<String>> detailRows(cancel_order d) {
        List<List<String>> out = new ArrayList<>();
        for (int i = 0; i < d.listView.getAdapter().getCount(); i++) {
            // As in orderRows, each row is inflated fresh from the adapter.
            View r = d.listView.getAdapter().getView(i, null, d.listView);
            out.add(Arrays.asList(text(r, R.id.supply_dt), text(r, R.id.shift), text(r, R.id.pdtname), text(r, R.id.rate), text(r, R.id.qty), text(r, R.id.total)));
        }
        return out;
    }

    /** Opens the add popup (once the settings have arrived, as a user is slower), once its product spinner is filled. */
    static Dialog addPopup(cancel_order d) throws Exception {
        // A getMaxsupdate above 0 is taken as the sign that the settings have arrived.
        waitFor(() -> d.fn.getMaxsupdate() > 0);
        click(d.getView(), R.id.add);
        waitFor(() -> d.spinner.getAdapter() != null && d.myDialog.isShowing());
        return d.myDialog;
    }

    /** Taps a line of the order detail: its edit dialog. */
    static Dialog lineDialog(BaseActivity main, cancel_order d, int row) throws Exception {
        // The tap replaces the detail with ViewOrderDet; the wait is for that screen's dialog
        // field to be set and showing.
        d.listView.getChildAt(row).performClick();
        waitFor(() -> current(main) instanceof ViewOrderDet && ((ViewOrderDet) current(main)).myDialog != null
                && ((ViewOrderDet) current(main)).myDialog.isShowing());
        return ((ViewOrderDet) current(main)).myDialog;
    }

    /** Picks a supply date on the date picker. */
    static void pickSupplyDate(View date, LocalDate day) throws Exception {
        date.performClick();
        // The date view opens a DatePickerDialog, found as the latest dialog shown.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months run from 0, so LocalDate's month 1 to 12 is reduced by one; March
        // becomes 2.
        picker.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !picker.isShowing());
    }

    /** Presses the dialog button with the given caption. */
    static void press(AlertDialog dialog, String caption) {
        // Buttons are searched by caption across the three standard slots, so a test does not
        // depend on which slot holds Yes or No.
        for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
            Button b = dialog.getButton(which);
            if (b != null && caption.equals(b.getText().toString())) {
                b.performClick();
                return;
            }
        }
        throw new AssertionError("no button " + caption);
    }

    /** Waits until a toast has shown the text, even if a later toast followed it. */
    static void toasted(String text) throws Exception {
        // showedCustomToast checks every toast shown so far for this text in its customToastText
        // view.
        waitFor(() -> ShadowToast.showedCustomToast(text, R.id.customToastText));
    }


    /** Volley's network threads now running. */
    static long volleyThreads() {
        // Counts live NetworkDispatcher threads across the whole JVM, whichever queue started
        // them.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher && t.isAlive()).count();
    }

    static String dmy(LocalDate d) {
        // Day and month padded to two digits, then the four-digit year, split by slashes, as My
        // Orders shows order dates.
        return d.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
    }

    static String dd(LocalDate d) {
        // Two-digit day of the month, as the expanded lines show it; the seventh gives 07.
        return d.format(DateTimeFormatter.ofPattern("dd"));
    }

    /** The day of the month as the order detail shows it. */
    static String day(LocalDate d) {
        // Unpadded, so the seventh gives 7 rather than 07.
        return String.valueOf(d.getDayOfMonth());
    }
}
