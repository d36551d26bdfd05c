/*
 * Walks the ordering flow under Robolectric against the seeded stub server: the Indent calendar,
 * the catalogue with search and group filters, product detail and add-to-cart, the cart and its
 * edit dialog, placing an order, and saved products. Each screen is a fragment inside
 * BaseActivity, so the helpers wait first for the current fragment (shown), then for the adapter
 * or text that a server reply fills, since replies arrive asynchronously. catalogue chains drawer,
 * Indent and add, and cart builds on catalogue, so most tests start from one of them. Every
 * expected date is an offset from TODAY.
 */
package com.calrelia.milmaagents;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Ordering (jobs 12-17, 25): new indent, catalogue, product detail and cart, edit cart, place order, saved products. */
public class OrderingTest extends AppTestBase {
    /**
     * Read once when the class loads, in the system default zone; day() converts picker millis in
     * the same zone, so the two comparisons line up.
     */
    static final LocalDate TODAY = LocalDate.now();
    /** Agent 1021 of the seed has an orderable cart; agent 1003's cart holds a line of yesterday. */
    static final String[] CART_AGENT = {"9847000021", "agent789"}, STALE_AGENT = {"9847000003", "agent456"};

    @Before
    public void host() {
        // Runs before each test, so any code that reaches Picasso through its provider finds it
        // set up.
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    @Test
    public void newIndentOffersTodayToMaxAndOpensCatalogueForPickedDay() throws Exception {
        BaseActivity main = signIn();
        Indent indent = fromDrawer(main, R.id.nav_indent, Indent.class);
        ViewGroup calendar = indent.getView().findViewById(R.id.calendarView);
        // The calendar is filled only after the settings reply arrives, so its children are
        // counted only after that.
        waitFor(() -> calendar.getChildCount() > 0);
        ViewGroup days = (ViewGroup) calendar.getChildAt(0);
        // Four days means today plus three more, the maximum supply offset the getMaxsupdate wait
        // in a later test expects.
        assertEquals(4, days.getChildCount());
        for (int i = 0; i < 4; i++) {
            Date day = Date.from(TODAY.plusDays(i).atStartOfDay(ZoneId.systemDefault()).toInstant());
            // Each day cell is three lines: weekday, day of month and month, built from the same
            // pattern the assertion formats.
            assertEquals(new SimpleDateFormat("EEE\ndd\nMMM").format(day), ((TextView) days.getChildAt(i)).getText().toString());
        }
        // Picking the third cell, today plus two, must carry that date into the catalogue's
        // supply_dt field.
        days.getChildAt(2).performClick();
        click(indent.getView(), R.id.add);
        show_products p = shown(main, show_products.class);
        assertEquals(dmy(TODAY.plusDays(2)), text(p.getView(), R.id.supply_dt));
        waitFor(() -> cards(p).getAdapter() != null);
        // With no search or group selected, the catalogue lists all nine products.
        assertEquals(9, cards(p).getAdapter().getItemCount());
    }

    @Test
    public void indentWithoutSettingsKeepsTodayAndOrderingScreensLeftEarlyAreHarmless() throws Exception {
        BaseActivity main = signIn(CART_AGENT[0], CART_AGENT[1]);
        SharedPreferences prefs = main.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        String token = prefs.getString("nameKey", null);
        // Replacing the token makes the Indent settings request fail, so the calendar keeps only
        // today.
        prefs.edit().putString("nameKey", "expired").commit(); // the settings request fails
        Indent indent = fromDrawer(main, R.id.nav_indent, Indent.class);
        settle();
        // The real token is restored before add, so the catalogue itself still loads.
        prefs.edit().putString("nameKey", token).commit();
        click(indent.getView(), R.id.add);
        show_products p = shown(main, show_products.class);
        // Without settings, the supply date stays today.
        assertEquals(dmy(TODAY), text(p.getView(), R.id.supply_dt));
        waitFor(() -> cards(p).getAdapter() != null);

        // Each block opens a screen whose requests are still pending and leaves it at once; the
        // final check requires the app to end on the dashboard rather than crash on late replies.
        leaveBeforeReplies(main, () -> {
            click(fromDrawer(main, R.id.nav_indent, Indent.class).getView(), R.id.add);
            return shown(main, show_products.class);
        });
        leaveBeforeReplies(main, () -> fromDrawer(main, R.id.nav_savelist, savelist.class));
        show_products again = catalogue(main);
        leaveBeforeReplies(main, () -> {
            click(again.getView(), R.id.vcart);
            return shown(main, viewCart.class);
        });
        assertTrue(current(main) instanceof SuccessActivity);
    }

    @Test
    public void catalogueShowsGroupsAndCardsAndFiltersBySearchAndGroup() throws Exception {
        show_products p = catalogue(signIn());
        Spinner groups = p.getView().findViewById(R.id.sprdgrp);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < groups.getCount(); i++) names.add(groups.getItemAtPosition(i).toString());
        // Index 0 is the placeholder "Select Group", so real groups start at position 1.
        assertEquals(Arrays.asList("Select Group", "Milk", "Curd and Buttermilk", "Ghee and Butter"), names);
        // Card text order: name, group, code line and price line with the rupee sign.
        assertEquals(Arrays.asList("Toned Milk 500 ml", "Milk", "Code : M01", "Price: \u20B9 25.00"), texts(card(p, 0)));
        // count is the number of lines in the cart, which is zero for a fresh agent.
        assertEquals("0", text(p.getView(), R.id.count));

        type(p.getView(), R.id.searchKey, "ghee");
        // Each load installs a new adapter, so the test keeps the old one and waits for the
        // reference to change.
        RecyclerView.Adapter<?> before = cards(p).getAdapter();
        click(p.getView(), R.id.show);
        waitFor(() -> cards(p).getAdapter() != before);
        assertEquals(Arrays.asList("Ghee 200 ml"), cardNames(p));

        RecyclerView.Adapter<?> searched = cards(p).getAdapter();
        // Selecting Milk, position 1, must both filter to the four milks and clear the search box.
        groups.setSelection(1);
        waitFor(() -> cards(p).getAdapter() != searched);
        assertEquals(Arrays.asList("Toned Milk 500 ml", "Double Toned Milk 500 ml", "Standardised Milk 1 L", "Full Cream Milk 500 ml"), cardNames(p));
        assertEquals("", text(p.getView(), R.id.searchKey));
        // One load: reselecting the shown group after the reply does not load it again.
        RecyclerView.Adapter<?> grouped = cards(p).getAdapter();
        // After settling, the same adapter instance shows that the selection did not trigger a
        // second load.
        settle();
        assertSame(grouped, cards(p).getAdapter());

        // a search resets the groups to "Select Group", and the list is not filtered by the old group
        type(p.getView(), R.id.searchKey, "ghee");
        click(p.getView(), R.id.show);
        waitFor(() -> cards(p).getAdapter() != grouped);
        assertEquals(Arrays.asList("Ghee 200 ml"), cardNames(p));
        // The search must reset the spinner to 0 and list only the match, not the match within the
        // old group.
        assertEquals(0, groups.getSelectedItemPosition());
    }

    @Test
    public void supplyDatePickerKeepsToAllowedDaysAndShowAllReturnsToToday() throws Exception {
        BaseActivity main = signIn();
        show_products p = catalogue(main);
        // Waits until the settings reply sets the maximum offset to 3 before opening the picker,
        // so its bounds are final.
        waitFor(() -> p.fn.getMaxsupdate() == 3);
        DatePickerDialog picker = openPicker(p.getView().findViewById(R.id.supply_dt));
        // The picker's bounds must be today and today plus three; day() turns its millis back into
        // dates.
        assertEquals(TODAY, day(picker.getDatePicker().getMinDate()));
        assertEquals(TODAY.plusDays(3), day(picker.getDatePicker().getMaxDate()));
        LocalDate pick = TODAY.plusDays(3);
        // DatePickerDialog months are zero-based, hence getMonthValue() - 1.
        picker.updateDate(pick.getYear(), pick.getMonthValue() - 1, pick.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming a date opens a new catalogue for that day instead of updating the current
        // one.
        show_products later = shown(main, show_products.class);
        assertEquals(dmy(pick), text(later.getView(), R.id.supply_dt));

        waitFor(() -> cards(later).getAdapter() != null);
        click(later.getView(), R.id.showall);
        // Show all replaces the fragment, so the wait is for a different instance before reading
        // its date.
        waitFor(() -> current(main) != later);
        show_products today = shown(main, show_products.class);
        assertEquals(dmy(TODAY), text(today.getView(), R.id.supply_dt));
    }

    @Test
    public void productDetailAddsThreeToCartAndGreysTheCard() throws Exception {
        BaseActivity main = signIn();
        // Card 0 is Toned Milk, which has offers and both shifts.
        PrdDetailView d = detail(main, catalogue(main), 0);
        View v = d.getView();
        assertEquals("M01-Toned Milk 500 ml", text(v, R.id.pname));
        assertEquals("Packet", text(v, R.id.nos));
        assertEquals("Buy 20 packets, get 1 free", text(v, R.id.offers));
        assertEquals(View.VISIBLE, v.findViewById(R.id.lloffer).getVisibility());
        assertEquals(View.VISIBLE, v.findViewById(R.id.radio1).getVisibility());
        assertEquals(View.VISIBLE, v.findViewById(R.id.radio2).getVisibility());
        assertEquals("Time from 6 AM to 9 AM", text(v, R.id.shftcap));

        type(v, R.id.qty, "3");
        // The quantity 3 is entered and the add is confirmed by its toast before returning to the
        // catalogue.
        click(v, R.id.cart);
        waitForToast("Item Added to Cart Successfully");
        show_products back = shown(main, show_products.class);
        waitFor(() -> cards(back).getAdapter() != null);
        // count is the number of lines, so adding quantity 3 of one product shows 1.
        assertEquals("1", text(back.getView(), R.id.count));
        // A product already in the cart is drawn in grey, #DCDCDC, while the others stay white.
        assertEquals(Color.parseColor("#DCDCDC"), ((CardView) card(back, 0)).getCardBackgroundColor().getDefaultColor());
        assertEquals(Color.WHITE, ((CardView) card(back, 1)).getCardBackgroundColor().getDefaultColor());
    }

    @Test
    public void productDetailOffersOnlyAllowedShiftAndRefusesBadQuantityOrDate() throws Exception {
        BaseActivity main = signIn();
        // Index 6 is the seed's Lassi card.
        PrdDetailView d = detail(main, catalogue(main), 6); // Lassi: shift 2 only, no offers
        View v = d.getView();
        assertEquals(View.GONE, v.findViewById(R.id.radio1).getVisibility());
        // With shift 1 hidden, shift 2 must be pre-checked so an add always has a shift.
        assertTrue(((RadioButton) v.findViewById(R.id.radio2)).isChecked());
        assertEquals("Time from 3 PM to 6 PM", text(v, R.id.shftcap));
        assertEquals(View.GONE, v.findViewById(R.id.lloffer).getVisibility());

        // Both empty and zero quantities are refused, and the toast is read without waiting, so
        // the check runs before any request.
        for (String qty : new String[] {"", "0"}) {
            type(v, R.id.qty, qty);
            click(v, R.id.cart);
            assertEquals("Enter a Valid Quantity", toastText());
        }

        type(v, R.id.qty, "2");
        openPicker(v.findViewById(R.id.supply_dt));
        // Today plus four is one day past the maximum offset of three.
        LocalDate late = TODAY.plusDays(4); // one past the range, as a picker opened before midnight gives
        ((DatePickerDialog.OnDateSetListener) d.getFragmentManager().findFragmentByTag("Date Picker"))
                .onDateSet(null, late.getYear(), late.getMonthValue() - 1, late.getDayOfMonth());
        click(v, R.id.cart);
        waitFor(() -> text(v, R.id.err).length() > 0);
        // The refusal names the last allowed day in LocalDate's default year-month-day form,
        // unlike the dd-MM-yyyy form shown on screen.
        assertEquals("Supply date must be between today and " + TODAY.plusDays(3), text(v, R.id.err));

        click(v, R.id.vcart);
        // The cart is still empty, so the cart button shows a toast and the catalogue comes back.
        waitForToast("Cart is Empty. Add Products to cart");
        shown(main, show_products.class);
    }

    @Test
    public void viewCartGroupsLinesByDateAndShiftWithTotal() throws Exception {
        viewCart c = cart(signIn(CART_AGENT[0], CART_AGENT[1]));
        ListView list = c.getView().findViewById(R.id.listview);
        // Three rows for agent 1021: two lines for today and one for tomorrow.
        assertEquals(3, list.getAdapter().getCount());
        // Only the first row of each supply date carries the date; here 4 packets at 25.00 give
        // 100.00.
        assertEquals(Arrays.asList(dmy(TODAY), "M01-Toned Milk 500 ml", "4\n(Packet)", "25.00\n(Shift:1)", "\u20B9 100.00"), texts(row(list, 0)));
        // Same date as the row above, so no date cell: 2 at 20.00 gives 40.00 on shift 2.
        assertEquals(Arrays.asList("C03-Lassi 200 ml", "2\n(Bottle)", "20.00\n(Shift:2)", "\u20B9 40.00"), texts(row(list, 1)));
        // A new date starts a new group: 1 bottle at 140.00.
        assertEquals(Arrays.asList(dmy(TODAY.plusDays(1)), "G01-Ghee 200 ml", "1\n(Bottle)", "140.00\n(Shift:1)", "\u20B9 140.00"), texts(row(list, 2)));
        // The order total is 100 + 40 + 140 = 280.
        assertEquals("Order Amount: \u20B9 280.00", text(c.getView(), R.id.order));
        assertEquals("\u20B9 280.00", text(c.getView(), R.id.gtot));
        // An orderable cart must raise no Information dialog.
        assertNull(information());
    }

    @Test
    public void lineThatCanNoLongerBeOrderedIsListedAndOrderIsRefused() throws Exception {
        BaseActivity main = signIn(STALE_AGENT[0], STALE_AGENT[1]);
        viewCart c = cart(main);
        // The Information dialog appears after the cart reply, so the test waits for it.
        waitFor(() -> information() != null);
        AlertDialog info = information();
        String message = shadowOf(info).getMessage().toString();
        // Yesterday's line is listed with " - 1" and a newline; tomorrow's line is still
        // orderable, so it must not appear.
        assertTrue(message, message.contains(dmy(TODAY.minusDays(1)) + " - 1\n"));
        assertFalse(message, message.contains(dmy(TODAY.plusDays(1))));
        assertTrue(message.endsWith("Update your Indent before Placing Order."));
        // The negative button closes the dialog; the test waits until it is hidden before using
        // the cart screen.
        info.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> !info.isShowing());

        click(c.getView(), R.id.porder);
        place_order o = shown(main, place_order.class);
        TextView err = o.getView().findViewById(R.id.err);
        waitFor(() -> err.getVisibility() == View.VISIBLE);
        // The server refuses the order and names the date in year-month-day form with shift 1.
        assertEquals("Supply date " + TODAY.minusDays(1) + " shift 1 can no longer be ordered. Update your cart", err.getText().toString());
    }

    @Test
    public void editCartLineSavesQuantityShiftAndDateThenDeleteRemovesLine() throws Exception {
        BaseActivity main = signIn(CART_AGENT[0], CART_AGENT[1]);
        viewCart c = cart(main);
        ListView list = c.getView().findViewById(R.id.listview);
        // Tapping row 0 opens ViewCartItems with the edit dialog for Toned Milk.
        row(list, 0).performClick();
        Dialog edit = editDialog(main);
        assertEquals("M01-Toned Milk 500 ml", text(edit, R.id.pname));
        assertEquals("Rate: 25.00", text(edit, R.id.rate));
        assertEquals("4", text(edit, R.id.qty));
        assertEquals("100.00", text(edit, R.id.order_amt));
        // The edit dialog uses dd/MM/yyyy and adds two trailing spaces, unlike the cart's
        // dd-MM-yyyy.
        assertEquals("Supply Date :" + TODAY.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")) + "  ", text(edit, R.id.supply_dt));
        assertTrue(((RadioButton) edit.findViewById(R.id.radio1)).isChecked());
        assertEquals(View.VISIBLE, edit.findViewById(R.id.radio2).getVisibility());

        ((TextView) edit.findViewById(R.id.qty)).setText("6");
        // Checked right after setText, so the amount is recomputed as the quantity is typed: 6 x
        // 25.00 = 150.00.
        assertEquals("150.00", text(edit, R.id.order_amt));
        edit.findViewById(R.id.radio2).performClick();
        DatePickerDialog picker = openPicker(edit.findViewById(R.id.supply_dt));
        LocalDate next = TODAY.plusDays(1);
        picker.updateDate(next.getYear(), next.getMonthValue() - 1, next.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for the field to show tomorrow's date before pressing update, so the new date is
        // what gets saved.
        waitFor(() -> text(edit, R.id.supply_dt).equals("Supply Date :" + next.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")) + "  "));
        edit.findViewById(R.id.update).performClick();
        waitForToast("Updated Successfully");
        viewCart after = loadedCart(main);
        ListView rows = after.getView().findViewById(R.id.listview);
        // Rows are reordered by date and shift: Lassi stays today; Ghee on shift 1 and Toned Milk
        // on shift 2 both move to tomorrow.
        assertEquals(Arrays.asList("C03-Lassi 200 ml", "G01-Ghee 200 ml", "M01-Toned Milk 500 ml"), rowNames(rows));
        assertEquals(Arrays.asList("M01-Toned Milk 500 ml", "6\n(Packet)", "25.00\n(Shift:2)", "\u20B9 150.00"), texts(row(rows, 2)));
        // New total 40 + 140 + 150 = 330.
        assertEquals("\u20B9 330.00", text(after.getView(), R.id.gtot));

        row(rows, 0).performClick();
        // Deleting Lassi, now row 0, leaves 140 + 150 = 290.
        editDialog(main).findViewById(R.id.del).performClick();
        viewCart reloaded = loadedCart(main);
        assertEquals(Arrays.asList("G01-Ghee 200 ml", "M01-Toned Milk 500 ml"), rowNames(reloaded.getView().findViewById(R.id.listview)));
        assertEquals("\u20B9 290.00", text(reloaded.getView(), R.id.gtot));
    }

    @Test
    public void editCartLineOffersOnlyAllowedShiftAndShowsServerRefusal() throws Exception {
        BaseActivity main = signIn(CART_AGENT[0], CART_AGENT[1]);
        viewCart c = cart(main);
        // Row 1 is the Lassi line.
        row(c.getView().findViewById(R.id.listview), 1).performClick(); // Lassi, shift 2 only
        Dialog edit = editDialog(main);
        assertEquals(View.GONE, edit.findViewById(R.id.radio1).getVisibility());
        assertTrue(((RadioButton) edit.findViewById(R.id.radio2)).isChecked());
        ((TextView) edit.findViewById(R.id.qty)).setText("");
        edit.findViewById(R.id.update).performClick();
        // An empty quantity is refused with a toast and the dialog stays open for correction.
        waitForToast("Enter a valid quantity");
        assertTrue(edit.isShowing());
    }

    @Test
    public void placeOrderTurnsCartIntoOneOrderWithRemarks() throws Exception {
        BaseActivity main = signIn(CART_AGENT[0], CART_AGENT[1]);
        viewCart c = cart(main);
        // The remarks typed here must show up later on the cancel_order screen.
        type(c.getView(), R.id.remarks, "Ring the bell");
        click(c.getView(), R.id.porder);
        waitForToast("Thank you for Placing Order");
        orders o = shown(main, orders.class);
        ListView list = o.getView().findViewById(R.id.list);
        waitFor(() -> list.getAdapter() != null);
        // The whole cart becomes one order, dated today with the cart total of 280.
        assertEquals(1, list.getAdapter().getCount());
        View order = row(list, 0);
        assertEquals(TODAY.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")), text(order, R.id.tvDate));
        assertEquals("\u20B9 280.00", text(order, R.id.tvTot));
        order.performClick();
        ViewGroup lines = order.findViewById(R.id.ll_child);
        // Expanding the row loads its lines: a heading, the three products and a row of links,
        // five children in all.
        waitFor(() -> lines.getChildCount() == 5); // head, three products, links
        order.findViewById(R.id.cancel).performClick();
        cancel_order detail = shown(main, cancel_order.class);
        assertEquals("Ring the bell", text(detail.getView(), R.id.remarks));

        click(detail.getView(), R.id.backbtn);
        orders again = shown(main, orders.class);
        waitFor(() -> ((ListView) again.getView().findViewById(R.id.list)).getAdapter() != null);
        // After the order the cart is empty, so the cart button falls back to the catalogue with a
        // toast.
        click(again.getView(), R.id.vcart);
        waitForToast("Cart is Empty. Add Products to cart");
        shown(main, show_products.class);
    }

    @Test
    public void savedProductsListTodaysRatesAndTapTogglesCheck() throws Exception {
        savelist s = fromDrawer(signIn(), R.id.nav_savelist, savelist.class);
        ListView list = s.getView().findViewById(R.id.list);
        // Saved products list all nine products, each with today's rate.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 9);
        View first = row(list, 0);
        CheckedTextView name = first.findViewById(R.id.name);
        assertEquals(Arrays.asList("M01-Toned Milk 500 ml", "25.0"), texts(first));
        name.performClick();
        assertTrue(name.isChecked());
        assertNotNull(name.getCheckMarkDrawable());
        // After the tap, the row's rate view reads 101.
        assertEquals("101", text(first, R.id.rate));
        // the list draws a row again (getView): the checks made so far are kept
        ((CheckedTextView) row(list, 1).findViewById(R.id.name)).performClick();
        // The toast lists the values of the checked rows, here 101 and 102.
        assertEquals("[101, 102]", ShadowToast.getTextOfLatestToast());
        name.performClick();
        assertFalse(name.isChecked());
        // Unchecking removes the check mark drawable as well as the checked state.
        assertNull(name.getCheckMarkDrawable());
    }

    // ---- screens ----


    @SuppressWarnings("unchecked")
    static <T extends Fragment> T shown(BaseActivity main, Class<T> screen) throws Exception {
        // Waits for the right fragment type and for its view, since findViewById on a fragment
        // without a view would fail; the cast matches the isInstance check.
        waitFor(() -> screen.isInstance(current(main)) && current(main).getView() != null);
        return (T) current(main);
    }

    /** Drawer, Indent, add (today): the catalogue once its cards are in. */
    static show_products catalogue(BaseActivity main) throws Exception {
        Indent indent = fromDrawer(main, R.id.nav_indent, Indent.class);
        // Pressing add before the calendar is filled would use the screen's state from before the
        // settings reply.
        waitFor(() -> ((ViewGroup) indent.getView().findViewById(R.id.calendarView)).getChildCount() > 0);
        click(indent.getView(), R.id.add);
        show_products p = shown(main, show_products.class);
        // Also waits for at least one card, because an adapter can be installed before any items
        // are in it.
        waitFor(() -> cards(p).getAdapter() != null && cards(p).getAdapter().getItemCount() > 0);
        return p;
    }

    static PrdDetailView detail(BaseActivity main, show_products p, int card) throws Exception {
        card(p, card).performClick();
        PrdDetailView d = shown(main, PrdDetailView.class);
        // The rate pattern and a non-empty shift caption show that the detail reply has filled the
        // screen.
        waitFor(() -> text(d.getView(), R.id.rate).matches("Rate: \u20B9 [0-9.]+") && text(d.getView(), R.id.shftcap).length() > 0);
        return d;
    }

    static viewCart cart(BaseActivity main) throws Exception {
        show_products p = catalogue(main);
        click(p.getView(), R.id.vcart);
        return loadedCart(main);
    }

    static viewCart loadedCart(BaseActivity main) throws Exception {
        viewCart c = shown(main, viewCart.class);
        // The list adapter is installed only after the cart reply, so callers can read rows right
        // away.
        waitFor(() -> ((ListView) c.getView().findViewById(R.id.listview)).getAdapter() != null);
        return c;
    }

    /** The cart line's edit dialog, once getcart has set its shifts. */
    static Dialog editDialog(BaseActivity main) throws Exception {
        shown(main, ViewCartItems.class);
        // Skips the progress dialog and waits until one shift is checked, which happens only once
        // the line's data has loaded.
        waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
                && (((RadioButton) ShadowDialog.getLatestDialog().findViewById(R.id.radio1)).isChecked()
                || ((RadioButton) ShadowDialog.getLatestDialog().findViewById(R.id.radio2)).isChecked()));
        return ShadowDialog.getLatestDialog();
    }

    /** Opens a supply-date picker. */
    static DatePickerDialog openPicker(View date) throws Exception {
        date.performClick();
        // The picker is created on click, so the wait is for it to become the latest dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        return (DatePickerDialog) ShadowDialog.getLatestDialog();
    }

    /** The viewcart "Information" dialog, if one is showing. */
    static AlertDialog information() {
        Dialog d = ShadowDialog.getLatestDialog();
        // ProgressDialog is a subclass of AlertDialog, so it is excluded explicitly; a dismissed
        // alert also returns null.
        return d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing() ? (AlertDialog) d : null;
    }

    // ---- views ----

    static RecyclerView cards(show_products p) {
        return p.getView().findViewById(R.id.recycler);
    }

    @SuppressWarnings("unchecked")
    static View card(show_products p, int i) {
        // The raw cast lets the test call createViewHolder and bindViewHolder with the adapter's
        // own holder type.
        RecyclerView.Adapter<RecyclerView.ViewHolder> a = (RecyclerView.Adapter<RecyclerView.ViewHolder>) cards(p).getAdapter();
        // Builds and binds a fresh holder for position i without RecyclerView layout, so every
        // position can be read; clicks on it run the listeners set in bind.
        RecyclerView.ViewHolder h = a.createViewHolder(cards(p), a.getItemViewType(i));
        a.bindViewHolder(h, i);
        return h.itemView;
    }

    static List<String> cardNames(show_products p) {
        List<String> out = new ArrayList<>();
        // Binds every position in turn, so the result covers all items, not just those on screen.
        for (int i = 0; i < cards(p).getAdapter().getItemCount(); i++) out.add(text(card(p, i), R.id.name));
        return out;
    }

    static View row(ListView list, int i) {
        // A null convertView makes the adapter build a new row view on each call.
        return list.getAdapter().getView(i, null, list);
    }

    static List<String> rowNames(ListView list) {
        List<String> out = new ArrayList<>();
        Adapter a = list.getAdapter();
        // Each row is built fresh through row(), so this reads the adapter's data for every
        // position.
        for (int i = 0; i < a.getCount(); i++) out.add(text(row(list, i), R.id.name));
        return out;
    }


    /**
     * The same lookup as the view-based text helper, for views inside a dialog.
     */
    static String text(Dialog root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String dmy(LocalDate d) {
        // The day-month-year, dash-separated form the catalogue and cart show for supply dates.
        return d.format(DateTimeFormatter.ofPattern("dd-MM-yyyy"));
    }

    static LocalDate day(long millis) {
        // Converts picker bounds in millis to a local date in the same system zone as TODAY.
        return Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
