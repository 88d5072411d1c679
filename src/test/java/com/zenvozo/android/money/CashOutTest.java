/*
 * Tests the cash tab, the funding sheet, the transfer screen, adding a bank account or card, and
 * account verification, all from a signed-in home_activity. The Money helpers seed and read
 * documents, find shown fragments and their sheets, and move the clock. Before each test the user
 * is given a stored credit balance of 5000, shown as 500 credits. Stored amounts here are ten
 * times the credits displayed, and one displayed credit is worth $0.10. BillingServer's accepting
 * flag decides whether server writes succeed. putServer turns it on only while it seeds a
 * document, so requests the app makes later in a test are refused unless a test turns the flag on
 * again.
 */
package com.zenvozo.android.money;

import static com.zenvozo.android.money.Money.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.firebase.firestore.BillingServer;
import com.zenvozo.android.R;
import com.zenvozo.android.TestApp;
import com.zenvozo.android.activity.AddBankAccountActivity;
import com.zenvozo.android.activity.TransferActivity;
import com.zenvozo.android.activity.home_activity;
import com.zenvozo.android.fragment.MoreCustomerInfoFragment;
import com.zenvozo.android.fragment.SelectFundingFragment;
import com.zenvozo.android.fragment.WithdrawFragment;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Jobs 23 (cash tab), 24 (bank account), 25 (instant-payout card), 26 (withdraw), 27 (verification). */
@RunWith(RobolectricTestRunner.class)
// card.io's classes have no stack map frames: instrumenting adds them. A tall screen leaves room for the earnings list.
@Config(instrumentedPackages = "io.card.payment", qualifiers = "w360dp-h800dp")
public class CashOutTest {
    /**
     * The signed-in home screen. Every test opens its cash tab and sheets from here.
     */
    private home_activity home;

    @Before
    public void setUp() {
        TestApp.boot();
        home = signedInHome();
        // A stored 5000 is shown as 500 credits, which is the balance the withdrawal limits below
        // are checked against.
        put("credits/" + uid(), "balance", 5000);
    }

    @Test
    public void cashTabShowsTheBalanceAndEarningsPerPost() {
        Map<String, Object> type = new HashMap<>();
        type.put("type", "IMAGE");
        type.put("blurType", "ONE");
        // The stored 500 raised and 1000 goal are shown as 50 and 100. The 200 donation below is
        // shown as 20.
        put("posts/mine", "id", "mine", "userId", uid(), "title", "Song", "postType", type,
                "createdAt", new Date(), "donationAmount", 500, "donationGoal", 1000, "contentMD5Hash", "h");
        put("donations/d1", "postId", "mine", "userId", "bob", "amount", 200, "createdAt", new Date());

        View cash = openCash();
        assertEquals("Available balance: 500 credits", text(cash, R.id.tv_cash_balance));
        RecyclerView posts = cash.findViewById(R.id.rv_cash_posts);
        assertEquals(1, posts.getAdapter().getItemCount());
        settle(); // the list lays its rows out on a later frame
        View row = posts.getChildAt(0);
        assertEquals("50", text(row, R.id.tv_raised_value));
        assertEquals("100", text(row, R.id.tv_goal_value));
        assertEquals("20", text(row, R.id.tv_fund_value));
        // With no verification document seeded, the "account info needed" row stays hidden.
        assertEquals(View.GONE, cash.findViewById(R.id.ll_account_info_needed).getVisibility());
        click(cash, R.id.btn_cash_withdraw);
        shown(home, SelectFundingFragment.class);
    }

    @Test
    public void withdrawalToTheBankIsRequestedAndTheRefusalShown() {
        // Seeds the default bank account as the server's answer and keeps the id the server gave
        // it.
        String bank = putServer("users/" + uid() + "/stripe/add_set_default_bank", "last4", "6789",
                "bank_name", "First Bank");
        View funding = openFunding();
        assertEquals("Bank Account 6789", text(funding, R.id.tv_bank_number));
        // Continue stays disabled until an account is selected.
        assertFalse(funding.findViewById(R.id.btn_continue).isEnabled());
        click(funding, R.id.iv_bank_selected);
        click(funding, R.id.btn_continue);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(bank, next.getStringExtra(TransferActivity.DESTINATION_ACCOUNT_ID));
        // Choosing a bank account always leads to a STANDARD withdrawal.
        assertEquals("STANDARD", next.getStringExtra(TransferActivity.WITHDRAW_TYPE));

        TransferActivity transfer = transfer(next);
        View screen = transfer.getWindow().getDecorView();
        assertEquals("Available balance: 500 credits", text(screen, R.id.tv_balance_amount));
        amount(screen, "400");
        click(screen, R.id.btn_withdraw);
        View confirm = sheet(shown(transfer, WithdrawFragment.class));
        // 400 credits are $40.00. The $1.20 fee is 3% of that, and $40.00 minus $1.20 leaves
        // $38.80. That matches no fixed fee on this route.
        assertEquals("$1.20 Fee", text(confirm, R.id.tv_fee));
        assertEquals("$38.80", text(confirm, R.id.tv_get));
        click(confirm, R.id.btn_confirm);
        // One simulated second lets the request and its answer complete.
        pass(1);

        List<Map<String, Object>> withdraws = docs("users/" + uid() + "/withdraws");
        assertEquals(1, withdraws.size());
        // Typed as 400 but stored as 4000, the same tenfold scale as the balance.
        assertEquals(4000L, ((Number) withdraws.get(0).get("amount")).longValue());
        assertEquals("standard", withdraws.get(0).get("method"));
        assertEquals(bank, withdraws.get(0).get("destination"));
        // putServer left the server refusing, so the screen shows the failure container.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rl_failure_container).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.rl_success_container).getVisibility());
    }

    @Test
    public void acceptedWithdrawalShowsSuccess() {
        // The server stays accepting for the whole of this test, so the withdrawal succeeds.
        BillingServer.setAccepting(true);
        // A zero fixed fee. Only the 3% part applies.
        TransferActivity transfer = transfer(transferIntent("Bank", "Free", 0.0, "STANDARD"));
        View screen = transfer.getWindow().getDecorView();
        amount(screen, "300");
        click(screen, R.id.btn_withdraw);
        click(sheet(shown(transfer, WithdrawFragment.class)), R.id.btn_confirm);
        pass(1);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rl_success_container).getVisibility());
    }

    /** 300 <= amount <= balance / 10 (credits); the fee is the fixed fee plus 3% of the amount's value. */
    @Test
    public void withdrawalAmountLimitsAndFee() {
        // Fixed fee $1.00. For 300 credits ($30.00) the 3% part is $0.90, and $1.00 plus $0.90
        // gives $1.90.
        TransferActivity transfer = transfer(transferIntent("Debit", "$1.00 Fee", 1.0, "INSTANT"));
        View screen = transfer.getWindow().getDecorView();
        View withdraw = screen.findViewById(R.id.btn_withdraw);
        // 299 is one below the 300 minimum, and 501 is one above the 500 balance. Both ends, 300
        // and 500, are allowed.
        amount(screen, "299");
        assertFalse(withdraw.isEnabled());
        amount(screen, "501");
        assertFalse(withdraw.isEnabled());
        amount(screen, "500");
        assertTrue(withdraw.isEnabled());
        amount(screen, "300");
        assertTrue(withdraw.isEnabled());
        assertEquals("$1.90 Fee", text(screen, R.id.tv_withdraw_fee));
    }

    /** An amount typed before the balance arrives meets the same limits and fee once it does. */
    @Test
    public void amountTypedBeforeTheBalanceArrivesIsCheckedWhenItDoes() {
        for (String amount : new String[]{"501", "300"}) {
            // Only create() runs, so the amount is typed before start and resume load the balance.
            ActivityController<TransferActivity> controller = Robolectric.buildActivity(TransferActivity.class,
                    transferIntent("Debit", "$1.00 Fee", 1.0, "INSTANT")).create();
            TransferActivity transfer = controller.get();
            View screen = transfer.getWindow().getDecorView();
            amount(screen, amount);
            controller.start().resume().visible();
            settle();
            // Once the balance arrives, 501 is still refused and 300 is accepted with the same
            // fee.
            assertEquals(amount.equals("300"), screen.findViewById(R.id.btn_withdraw).isEnabled());
            if (amount.equals("300")) {
                click(screen, R.id.btn_withdraw);
                assertEquals("$1.90 Fee", text(sheet(shown(transfer, WithdrawFragment.class)), R.id.tv_fee));
            }
        }
    }

    /** Stripe's servers can't be reached: a valid bank account goes as far as tokenizing, whose failure is shown. */
    @Test
    public void bankAccountIsTokenizedAndTheFailureShown() throws Exception {
        // Add bank is reached from the funding sheet, and the activity it starts is built from
        // that intent.
        click(openFunding(), R.id.rl_add_bank);
        AddBankAccountActivity add = Robolectric.buildActivity(AddBankAccountActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        // 011000015 passes the routing check: 0,1,1,0,0,0,0,1 weighted 7,3,9,7,3,9,7,3 sums to 15,
        // and 15 mod 10 is 5.
        View screen = fillBank(add, "011000015");
        click(screen, R.id.btn_add);
        // The toast appears only after the tokenizing request fails, so the test polls for it.
        waitFor(() -> toast() != null && toast().startsWith("Unable to set bank info: "));
        // No field error shows that the routing check passed before the request was made.
        assertNull(((EditText) screen.findViewById(R.id.input_routing)).getError());
        assertTrue(docs("users/" + uid() + "/stripe").isEmpty());
        assertFalse(add.isFinishing());
    }

    /** A routing number is 9 digits whose 9th is 7, 3, 9 times the others, summed, mod 10 (011000015 passes, above). */
    @Test
    public void routingNumberFailingTheAbaCheckIsRefused() {
        // 011000016 has check digit 6 where 5 is needed. 01100001 has only 8 digits.
        for (String routing : new String[]{"011000016", "01100001"}) {
            View screen = fillBank(Robolectric.buildActivity(AddBankAccountActivity.class).setup().get(), routing);
            click(screen, R.id.btn_add);
            assertEquals("Routing number is not valid",
                    String.valueOf(((EditText) screen.findViewById(R.id.input_routing)).getError()));
        }
        // Both are refused on the form, before any request, so no toast appears and nothing is
        // written.
        assertNull(toast());
        assertTrue(docs("users/" + uid() + "/stripe").isEmpty());
    }

    /** The instant-payout card: scanned, then tokenized, whose failure (no Stripe here) is shown. */
    @Test
    public void scannedDebitCardIsTokenizedAndTheFailureShown() throws Exception {
        click(openFunding(), R.id.rl_add_card);
        Intent scan = shadowOf(home).getNextStartedActivity();
        assertEquals(CardIOActivity.class.getName(), scan.getComponent().getClassName());
        // Hands back card.io's scan result, as the scanner would after reading the card.
        shadowOf(home).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(CardIOActivity.EXTRA_SCAN_RESULT,
                new CreditCard("4000056655665556", 12, 2030, "123", null, null)));
        waitFor(() -> toast() != null && toast().startsWith("Could not add the card: "));
        assertTrue(docs("users/" + uid() + "/stripe").isEmpty());
    }

    @Test
    public void storedDebitCardPaysOutInstantlyOnlyIfItCan() {
        String card = putServer("users/" + uid() + "/stripe/add_set_default_card", "brand", "Visa",
                "last4", "5556", "available_payout_methods", Arrays.asList("standard", "instant"));
        View funding = openFunding();
        assertEquals("Visa (Supports Instant Payouts)", text(funding, R.id.tv_card_type));
        click(funding, R.id.iv_card_selected);
        click(funding, R.id.btn_continue);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals("INSTANT", next.getStringExtra(TransferActivity.WITHDRAW_TYPE));
        assertEquals(card, next.getStringExtra(TransferActivity.DESTINATION_ACCOUNT_ID));
        assertEquals("$1.00 Fee", next.getStringExtra("fee"));

        // Overwrites the same default-card document with a standard-only card.
        putServer("users/" + uid() + "/stripe/add_set_default_card", "brand", "Visa",
                "last4", "1881", "available_payout_methods", Arrays.asList("standard"));
        funding = openFunding();
        assertEquals("Visa (Standard Payouts Only)", text(funding, R.id.tv_card_type));
        // A standard-only card cannot be selected for a withdrawal.
        assertFalse(funding.findViewById(R.id.iv_card_selected).isEnabled());
    }

    @Test
    public void accountVerificationSendsTheMissingDetails() {
        Map<String, Object> verification = new HashMap<>();
        // Each field the server says is needed decides which inputs the form shows. City is not
        // listed, so it stays hidden, while first name and phone are shown.
        verification.put("fields_needed", Arrays.asList("legal_entity.first_name", "legal_entity.ssn_last_4",
                "legal_entity.personal_id_number", "legal_entity.phone_number"));
        verification.put("due_by", "2027-01-31");
        putServer("users/" + uid() + "/stripe/bankInfo", "verification", verification);
        View cash = openCash();
        assertEquals(View.VISIBLE, cash.findViewById(R.id.ll_account_info_needed).getVisibility());
        click(cash, R.id.ll_account_info_needed);

        View form = sheet(shown(home, MoreCustomerInfoFragment.class));
        assertTrue(form.findViewById(R.id.input_firstname).isShown());
        assertFalse(form.findViewById(R.id.input_city).isShown());
        assertTrue(form.findViewById(R.id.input_phone_number).isShown());
        ((EditText) form.findViewById(R.id.input_firstname)).setText("Ann");
        ((EditText) form.findViewById(R.id.input_last4ssn)).setText("1234");
        ((EditText) form.findViewById(R.id.input_fullssn)).setText("123451234");
        ((EditText) form.findViewById(R.id.input_phone_number)).setText("5550100");
        // Submitting sends the details. The server is refusing at this point.
        form.findViewById(R.id.btn_submit_info).performClick();
        // Pressing back while the save is running leaves the sheet open.
        shown(home, MoreCustomerInfoFragment.class).getDialog().onBackPressed(); // no closing while saving
        shown(home, MoreCustomerInfoFragment.class);
        // After the refusal the sheet closes and shows the server's message as a toast.
        pass(1);

        Map<String, Object> sent = docs("users/" + uid() + "/stripe").get(0);
        assertEquals("Ann", sent.get("firstName"));
        assertEquals("1234", sent.get("ssnL4"));
        assertEquals("123451234", sent.get("personalIdNumber"));
        assertEquals("5550100", sent.get("phoneNumber"));
        // "individual" is added by the form; it was never typed.
        assertEquals("individual", sent.get("type"));
        assertEquals("Unable to add info: " + BillingServer.REFUSED_MESSAGE, toast());
        assertNull(shownOrNull(home, MoreCustomerInfoFragment.class));
    }

    @Test
    public void removingTheSelectedAccountDisablesContinue() {
        putServer("users/" + uid() + "/stripe/add_set_default_bank", "last4", "6789", "bank_name", "First Bank");
        putServer("users/" + uid() + "/stripe/add_set_default_card", "brand", "Visa", "last4", "5556",
                "available_payout_methods", Arrays.asList("standard", "instant"));
        View funding = openFunding();
        // Removing the selected card leaves nothing selected, so Continue is disabled. The same
        // holds for the bank account.
        click(funding, R.id.iv_card_selected);
        click(funding, R.id.btn_remove_card);
        assertFalse(funding.findViewById(R.id.btn_continue).isEnabled());
        click(funding, R.id.iv_bank_selected);
        click(funding, R.id.btn_remove_bank_account);
        assertFalse(funding.findViewById(R.id.btn_continue).isEnabled());
    }

    /** Sheets closed before their requests answer: the answers change nothing and crash nothing. */
    @Test
    public void sheetsClosedBeforeTheirAnswersArrive() {
        putServer("users/" + uid() + "/stripe/add_set_default_bank", "last4", "6789", "bank_name", "First Bank");
        openCash().findViewById(R.id.btn_cash_withdraw).performClick();
        // Runs the pending transaction so the sheet is attached and can be found before it is
        // dismissed.
        home.getSupportFragmentManager().executePendingTransactions();
        shown(home, SelectFundingFragment.class).dismiss();
        settle();
        assertNull(shownOrNull(home, SelectFundingFragment.class));

        Map<String, Object> verification = new HashMap<>();
        verification.put("fields_needed", Arrays.asList("legal_entity.first_name"));
        putServer("users/" + uid() + "/stripe/bankInfo", "verification", verification);
        click(openCash(), R.id.ll_account_info_needed);
        MoreCustomerInfoFragment form = shown(home, MoreCustomerInfoFragment.class);
        sheet(form).findViewById(R.id.btn_submit_info).performClick();
        // The form is dismissed while its refused request is still waiting. pass lets the answer
        // arrive, and no toast may follow.
        form.dismiss();
        pass(1);
        assertNull(toast());
    }

    private View openCash() {
        // Opening the cash tab replaces the content of fragmentContainer, which is returned for
        // lookups.
        click(home.getWindow().getDecorView(), R.id.navigation_cash);
        return home.findViewById(R.id.fragmentContainer);
    }

    private View openFunding() {
        // The withdraw button opens the funding sheet. Its view is returned.
        click(openCash(), R.id.btn_cash_withdraw);
        return sheet(shown(home, SelectFundingFragment.class));
    }

    /** A document the server wrote as its answer to an accepted request; returns the id it gave. */
    private static String putServer(String path, Object... fields) {
        // Accepting is on only for this seeding write. Switching it back off makes later requests
        // in the test refused.
        BillingServer.setAccepting(true);
        put(path, fields);
        BillingServer.setAccepting(false);
        return (String) doc(path).get("id");
    }

    private Intent transferIntent(String accountType, String fee, double feeActual, String payoutType) {
        // Builds the intent the funding sheet would send, so tests can open TransferActivity with
        // a chosen fee and payout type. The destination id is fixed as "ba_1".
        return new Intent(home, TransferActivity.class).putExtra("account_type", accountType)
                .putExtra("account_num", "**** 6789").putExtra("fee", fee).putExtra("fee_actual", feeActual)
                .putExtra(TransferActivity.DESTINATION_ACCOUNT_ID, "ba_1")
                .putExtra(TransferActivity.WITHDRAW_TYPE, payoutType);
    }

    private static TransferActivity transfer(Intent intent) {
        // The settle lets the balance load before amounts are typed.
        TransferActivity transfer = Robolectric.buildActivity(TransferActivity.class, intent).setup().get();
        settle();
        return transfer;
    }

    private static void amount(View screen, String amount) {
        ((EditText) screen.findViewById(R.id.et_withdraw_amount)).setText(amount);
    }

    private static View fillBank(Activity add, String routing) {
        // The account number stays the same and index 1 is chosen in both spinners, so only the
        // routing number varies between tests.
        View screen = add.getWindow().getDecorView();
        ((EditText) screen.findViewById(R.id.input_routing)).setText(routing);
        ((EditText) screen.findViewById(R.id.input_account)).setText("000123456789");
        ((Spinner) screen.findViewById(R.id.spn_country)).setSelection(1);
        ((Spinner) screen.findViewById(R.id.spn_currency)).setSelection(1);
        return screen;
    }
}
