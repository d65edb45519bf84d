/*
 * Drives the in-app cash purchase under Robolectric. The home screen's menu opens the cash screen,
 * the test checks its grid of eight products, and it buys with IabHelper's testing switch set to
 * unpaid or paid. Each test creates its own user with StandIns.newUser. It then reads the purchase
 * ledger through ShouCashPaymentProvider.queryPayments for states 0 to 2, and the user's credited
 * cash through UserAPI. The paid switch is set through a static call, so the @After method puts it
 * back to unpaid before the next test.
 */
package com.zenmelix.shou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.zenmelix.shou.api.UserAPI;
import com.zenmelix.shou.api.model.ShouCash;
import com.zenmelix.shou.api.model.ShouCashPayment;
import com.zenmelix.shou.api.model.User;
import com.zenmelix.shou.provider.ShouCashPaymentProvider;
import com.zenmelix.shou.service.ShouCashService;

import io.vec.util.billing.IabHelper;
import io.vec.util.billing.Purchase;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Issue 11: buying cash from the home screen's menu, the purchase ledger and its recovery. */
@RunWith(RobolectricTestRunner.class)
public class CashTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void unpaid() {
        // Without this reset, a test that turned paying on would make the next test's first
        // purchase succeed instead of failing.
        IabHelper.setPaidForTesting(false);
    }

    /** Home screen -> menu "cash" -> the cash screen, its products listed. */
    private GridView openCashScreen() {
        // setup() carries the activity through create, start and resume, so its options menu
        // exists before the click.
        ScreenActivity screen = Robolectric.buildActivity(ScreenActivity.class).setup().get();
        shadowOf(screen).clickMenuItem(R.id.action_cash);
        // The menu click only records the intent it starts; the cash activity has to be built from
        // that intent here.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(ShouCashActivity.class.getName(), intent.getComponent().getClassName());
        ShouCashActivity activity = Robolectric.buildActivity(ShouCashActivity.class, intent).setup().get();
        GridView grid = (GridView) activity.findViewById(R.id.shoucash_grid_view);
        // Products arrive asynchronously, so the grid is waited on until its adapter holds at
        // least one item.
        StandIns.idleUntil(() -> grid.getAdapter().getCount() > 0);
        return grid;
    }

    private void buy(GridView grid, int position) {
        // Clearing first makes the wait below end only on a toast raised by this click, not one
        // left from an earlier step.
        ShadowToast.reset();
        // The view is passed as null and the position doubles as the item id.
        grid.performItemClick(null, position, position);
        StandIns.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
    }

    /** Sends a receipt to the server as the cash screen does after the store's consume; its toast. */
    private String verify(GridView grid, Purchase receipt) {
        ShadowToast.reset();
        ((ShouCashFragment) ((ShouCashActivity) grid.getContext()).getSupportFragmentManager()
                .findFragmentByTag("single_pane")).verifyPurchase(receipt);
        // Because of the reset above, the text returned is the answer to this receipt alone.
        StandIns.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    private int cashOf(User user) {
        // A one-element array lets the lambda hand back the user it receives, since a captured
        // local must be effectively final.
        final User[] shown = new User[1];
        // The user is fetched again from the server, so num_cash reflects credits made after the
        // passed user object was created.
        new UserAPI(context).show(user.id).subscribe(u -> shown[0] = u);
        StandIns.idleUntil(() -> shown[0] != null);
        return shown[0].num_cash;
    }

    @Test
    public void cashScreenListsProductsAndUnpaidPurchaseLeavesNoRow() {
        User user = StandIns.newUser("cash");
        GridView grid = openCashScreen();

        // The grid must list exactly these SKUs, in this order.
        String[] skus = {"shoucash1", "shoucash2", "shoucash5", "shoucash10",
                "shoucash20", "shoucash35", "shoucash50", "shoucash100"};
        assertEquals(skus.length, grid.getAdapter().getCount());
        for (int i = 0; i < skus.length; i++) {
            ShouCash product = (ShouCash) grid.getAdapter().getItem(i);
            assertEquals(skus[i], product.productId);
            View cell = grid.getAdapter().getView(i, null, grid);
            // The cell's money label must show the product's price text unchanged, and the next
            // line requires that text to start with a dollar sign.
            assertEquals(product.price, ((TextView) cell.findViewById(R.id.shoucash_item_money)).getText().toString());
            assertTrue(product.price.startsWith("$"));
        }

        // Paying is still off, so buying the first product must end in the error status toast.
        buy(grid, 0);
        assertEquals(context.getString(R.string.toast_msg_buy_shou_cash_status,
                context.getString(R.string.toast_msg_buy_shou_cash_status_value_error)), ShadowToast.getTextOfLatestToast());
        // A failed purchase must leave no ledger row in any of the three states.
        for (int state = 0; state <= 2; state++) {
            assertTrue(ShouCashPaymentProvider.queryPayments(context, user.id, state).isEmpty());
        }
        assertEquals(0, cashOf(user));
    }

    @Test
    public void paidPurchaseGoesThroughTheLedgerAndCreditsTheUser() {
        User user = StandIns.newUser("cash");
        GridView grid = openCashScreen();
        final List<Integer> states = new ArrayList<>();
        // For every change under the provider URI, descendants included, the observer appends each
        // state that then holds a row for this user. The assertion of [0, 1, 2] below therefore
        // holds when each change finds the single row in one state, advancing 0, then 1, then 2.
        context.getContentResolver().registerContentObserver(ShouCashPaymentProvider.CONTENT_URI, true,
                new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange) {
                        for (int state = 0; state <= 2; state++) {
                            if (!ShouCashPaymentProvider.queryPayments(context, user.id, state).isEmpty()) {
                                states.add(state);
                            }
                        }
                    }
                });

        IabHelper.setPaidForTesting(true);
        // Index 2 of the SKU list above is shoucash5.
        buy(grid, 2); // shoucash5
        // The success text is formatted with 500 and 5, and the credit of 5 is checked through the
        // server below.
        assertEquals(context.getString(R.string.fragment_shou_cash_success_msg, 500, 5), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(0, 1, 2), states);
        // The purchase ends as exactly one row in state 2.
        assertEquals(1, ShouCashPaymentProvider.queryPayments(context, user.id, 2).size());
        assertEquals(5, cashOf(user));

        // The sold receipt sent again is not credited twice; one the store never sold is refused, its row unverified.
        ShouCashPayment row = ShouCashPaymentProvider.queryPayments(context, user.id, 2).get(0);
        // The receipt is rebuilt from the stored row's order id, product id and token, as the
        // store would hand it back.
        Purchase receipt = new Purchase();
        receipt.setOrderId(row.orderId);
        receipt.setProductId(row.productId);
        receipt.setToken(row.purchaseToken);
        // Resending the same receipt still gets the success text, but the cash check at the end
        // shows it is not credited a second time.
        assertEquals(context.getString(R.string.fragment_shou_cash_success_msg, 500, 5), verify(grid, receipt));
        receipt.setOrderId("GPA.never-sold-" + user.id);
        // The altered order's row is put in state 1 first, so after the refusal exactly one row
        // must remain in state 1 instead of moving on to 2.
        ShouCashPaymentProvider.updatePaymentState(context, receipt, 1, user.id);
        assertEquals(context.getString(R.string.toast_msg_buy_shou_cash_status,
                context.getString(R.string.toast_msg_buy_shou_cash_status_value_error)), verify(grid, receipt));
        assertEquals(1, ShouCashPaymentProvider.queryPayments(context, user.id, 1).size());
        assertEquals(5, cashOf(user));
    }

    @Test
    public void cashServiceFinishesAConsumedButUnverifiedPurchase() {
        User user = StandIns.newUser("cash");
        IabHelper.setPaidForTesting(true);
        // A separate IabHelper, with null as its second argument, drives the store directly, with
        // no screen involved.
        IabHelper store = new IabHelper(context, null);
        final Purchase[] sold = new Purchase[1];
        // The purchase listener consumes what was bought at once, and the consume listener keeps
        // the consumed purchase so the wait below can end.
        store.launchPurchaseFlow(null, "shoucash10", 10001,
                (result, bought) -> store.consumeAsync(bought, (consumed, done) -> sold[0] = consumed), user.id);
        StandIns.idleUntil(() -> sold[0] != null);
        Purchase purchase = sold[0];
        // The row is inserted and moved to state 1. This leaves a purchase that is consumed but
        // not yet verified, which ShouCashService has to finish.
        ShouCashPaymentProvider.insertPayment(context, ShouCashPayment.initConvertToShouCashPayment(purchase, user.id));
        ShouCashPaymentProvider.updatePaymentState(context, purchase, 1, user.id);

        // Setting up the home screen is what gets ShouCashService started, as the assertion after
        // runServices checks.
        Robolectric.buildActivity(ScreenActivity.class).setup();
        StandIns.runServices();
        assertTrue(StandIns.service(ShouCashService.class) != null);
        // The service must move the row to state 2, leave nothing in state 1 and credit all 10.
        StandIns.idleUntil(() -> !ShouCashPaymentProvider.queryPayments(context, user.id, 2).isEmpty());
        assertTrue(ShouCashPaymentProvider.queryPayments(context, user.id, 1).isEmpty());
        assertEquals(10, cashOf(user));
    }
}
