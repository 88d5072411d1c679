/*
 * Robolectric tests that drive the donation sheet from a signed-in home screen whose feed holds
 * post p1, against a billing server that refuses requests unless a test sets it to accept. Most
 * tests open the sheet through send(), which writes the credit balance, opens the sheet from the
 * feed card, picks an amount page and sends. The looper is then run long enough for requests to
 * return. Outcomes are read from the sheet's text views, the user's donations and purchase_credits
 * documents, and the latest toast.
 */
package com.zenvozo.android.money;

import static com.zenvozo.android.money.Money.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ViewFlipper;

import com.google.firebase.firestore.BillingServer;
import com.zenvozo.android.R;
import com.zenvozo.android.TestApp;
import com.zenvozo.android.activity.StatsActivity;
import com.zenvozo.android.activity.home_activity;
import com.zenvozo.android.fragment.donation.DonationSelectFragment;
import com.zenvozo.android.views.ScrollableViewPager;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Jobs 18 (donate), 19 (add a payment card) and 20 (buy credits), all from the donation sheet. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "io.card.payment") // card.io's classes have no stack map frames; instrumenting adds them
public class DonationAndCreditsTest {
    /**
     * Built once per test by setUp; root is its window's decor view, where the feed's views are
     * looked up.
     */
    private home_activity home;
    private View root;

    @Before
    public void setUp() {
        TestApp.boot();
        // Donation amount 0 and goal 1000, so the post is open to donations from the start.
        putPost("p1", 0, 1000);
        home = signedInHome();
        root = home.getWindow().getDecorView();
    }

    /** 1000 units are 100 credits; the 1-credit donation asks the server for 10 units. */
    @Test
    public void donationFromTheFeedIsRequestedAndTheRefusalShown() {
        // 1000 units on page 0, the 1-credit amount.
        View sheet = send(1000, 0);
        assertEquals("Credit Balance", text(sheet, R.id.donation_payment_source_display));
        // 100 credits held, less the 1 credit being donated, leaves 99.
        assertEquals("99", text(sheet, R.id.available_credits_display_t));

        // Unlike click(), performClick does not run the looper afterwards, so the back press below
        // follows at once.
        sheet.findViewById(R.id.btn_accept).performClick();
        shown(home, DonationSelectFragment.class).getDialog().onBackPressed(); // no closing mid-payment
        assertTrue(sheetShown());
        // pass(1.5) runs three half-second looper passes.
        pass(1.5);

        List<Map<String, Object>> donations = docs("users/" + uid() + "/donations");
        assertEquals(1, donations.size());
        assertEquals("p1", donations.get(0).get("postId"));
        assertEquals(10L, ((Number) donations.get(0).get("amount")).longValue());
        assertEquals("BALANCE", donations.get(0).get("type"));
        // The server was never set to accept, so it refuses, and the refusal closes the sheet.
        assertEquals("Unable to donate to post: " + BillingServer.REFUSED_MESSAGE, toast());
        assertFalse(sheetShown());
    }

    @Test
    public void acceptedDonationFromAPostsDetailIsReportedDone() {
        // Only this test and acceptedPurchaseGoesOnToTheDonation turn acceptance on.
        BillingServer.setAccepting(true);
        // 2000 units are 200 credits.
        put("credits/" + uid(), "balance", 2000);
        click(root, R.id.post_content_box);
        click(root, R.id.expand_post_view_parent);
        click(root, R.id.clickable_donations);
        View sheet = sheet(shown(home, DonationSelectFragment.class));
        page(sheet, R.id.scrollable_view_pager, 2);
        click(sheet, R.id.btn_send_credits);
        pass(1.5);
        // Page 2 donates 100 credits, so 200 less 100 leaves 100.
        assertEquals("100", text(sheet, R.id.available_credits_display_t));

        click(sheet, R.id.btn_accept);
        pass(1.5);

        // 100 credits at 10 units each are stored as 1000 units.
        assertEquals(1000L, ((Number) docs("users/" + uid() + "/donations").get(0).get("amount")).longValue());
        assertEquals("Successful donation", toast());
        assertFalse(sheetShown());
    }

    /** 1 credit = 10 units: 55 units are 5 credits; top-ups that can't cover the donation, and 1, are not offered. */
    /** A post's stats screen stays open and shows its donation gauge. */
    @Test
    public void statsScreenStaysOpenWithItsGauge() {
        StatsActivity stats = Robolectric.buildActivity(StatsActivity.class,
                new Intent(home, StatsActivity.class).putExtra("post_id", "p1")).setup().get();
        settle();
        assertFalse(stats.isFinishing());
        assertTrue(stats.findViewById(R.id.cp_donations).isShown());
    }

    @Test
    public void shortBalanceOffersOnlyTopUpsThatCoverTheDonation() {
        // 55 units on page 2, a 100-credit donation the balance cannot cover.
        View sheet = send(55, 2);
        // 55 units divided by 10 shows as 5 whole credits.
        assertEquals("5", text(sheet, R.id.available_credits_display));
        assertEquals("100", text(sheet, R.id.credits_donating_display));
        ScrollableViewPager topUps = sheet.findViewById(R.id.scrollable_add_view_pager);
        // Only two top-up pages pass the filter described in the comment above the stats test.
        assertEquals(2, topUps.getAdapter().getCount());
        assertEquals("is equal to $10.00 in USD value", text(sheet, R.id.add_local_value_amount));
        // no stored card: the add-card prompt, and no purchase without one
        assertEquals(1, ((ViewFlipper) sheet.findViewById(R.id.card_adder_view_flipper)).getDisplayedChild());
        assertFalse(sheet.findViewById(R.id.btn_add_credits).isEnabled());
    }

    @Test
    public void buyingCreditsForADonationRequestsThePurchaseAndShowsTheRefusal() {
        putCard();
        // Balance 0 on page 1, a 10-credit donation, so credits must be bought first.
        View sheet = send(0, 1);
        assertEquals("Visa 4242", text(sheet, R.id.card_info_display));

        click(sheet, R.id.btn_add_credits);
        pass(1.5);
        assertEquals("10", text(sheet, R.id.credits_purchased_display));
        assertEquals("Debit card ending in 4242", text(sheet, R.id.donation_payment_source_display));
        // The balance stays at 0 credits until the purchase goes through.
        assertEquals("0", text(sheet, R.id.available_credits_display_t));
        click(sheet, R.id.btn_accept);
        pass(1.5);

        List<Map<String, Object>> purchases = docs("users/" + uid() + "/purchase_credits");
        assertEquals(1, purchases.size());
        // 10 credits bought are requested as 100 units.
        assertEquals(100L, ((Number) purchases.get(0).get("amount")).longValue());
        assertEquals("CUSTOMER", purchases.get(0).get("type"));
        // A refused purchase writes no donation document.
        assertTrue(docs("users/" + uid() + "/donations").isEmpty());
        assertEquals("Unable to add credits to your account: " + BillingServer.REFUSED_MESSAGE, toast());
    }

    @Test
    public void acceptedPurchaseGoesOnToTheDonation() {
        putCard();
        // putCard left acceptance off, so it is turned on again here.
        BillingServer.setAccepting(true);
        View sheet = send(0, 1);
        click(sheet, R.id.btn_add_credits);
        pass(1.5);
        click(sheet, R.id.btn_accept);
        // pass(2) gives four passes, time for the purchase and then the donation to return.
        pass(2);

        assertEquals(1, docs("users/" + uid() + "/purchase_credits").size());
        assertEquals(100L, ((Number) docs("users/" + uid() + "/donations").get(0).get("amount")).longValue());
        assertEquals("Successful donation", toast());
    }

    /** Stripe's servers can't be reached here: the scanned card goes as far as tokenizing, whose failure is shown. */
    @Test
    public void scannedCardIsTokenizedAndTheFailureShown() throws Exception {
        View sheet = send(0, 1);
        click(sheet, R.id.add_credit_card_btn);
        Intent scan = shadowOf(home).getNextStartedActivity();
        assertEquals(CardIOActivity.class.getName(), scan.getComponent().getClassName());

        // A scan result as CardIOActivity would return it, delivered straight to the home
        // activity.
        Intent result = new Intent().putExtra(CardIOActivity.EXTRA_SCAN_RESULT,
                new CreditCard("4242424242424242", 12, 2030, "123", null, null));
        shadowOf(home).receiveResult(scan, Activity.RESULT_OK, result);
        ViewFlipper cardSelector = sheet.findViewById(R.id.card_adder_view_flipper);
        // Child 0 is the card view, shown while the scanned card is being added.
        assertEquals(0, cardSelector.getDisplayedChild());
        // waitFor polls for up to 900 steps of 100 ms.
        waitFor(() -> toast() != null && toast().startsWith("Could not add the card: "));

        // After the failure the flipper is back on the add-card prompt and no card is stored.
        assertEquals(1, cardSelector.getDisplayedChild());
        assertTrue(docs("users/" + uid() + "/stripe").isEmpty());
    }

    /** Opens the sheet from the feed card with the given balance, picks the amount page and sends. */
    private View send(int balance, int page) {
        // The balance is written to credits/{uid} in units, 10 to a credit.
        put("credits/" + uid(), "balance", balance);
        click(root, R.id.post_content_box);
        click(root, R.id.donation_clickable);
        View sheet = sheet(shown(home, DonationSelectFragment.class));
        page(sheet, R.id.scrollable_view_pager, page);
        click(sheet, R.id.btn_send_credits);
        pass(1.5);
        return sheet;
    }

    private static void page(View sheet, int pagerId, int page) {
        ((ScrollableViewPager) sheet.findViewById(pagerId)).setCurrentItem(page, false);
        settle();
    }

    /** A card the server has stored: its answer to an accepted stripe/card request. */
    private void putCard() {
        // Acceptance is on only while the card document is written, then turned off so the test's
        // later requests are refused unless it turns it on again.
        BillingServer.setAccepting(true);
        put("users/" + uid() + "/stripe/card", "id", "card_1", "brand", "Visa", "last4", "4242",
                "available_payout_methods", Arrays.asList("standard"));
        BillingServer.setAccepting(false);
    }

    private boolean sheetShown() {
        return shownOrNull(home, DonationSelectFragment.class) != null;
    }
}
