/*
 * Stand-in for the payment server behind the request documents (not served): the app asks for
 * payments, payouts and Stripe account changes by writing a request document and listening until
 * the server writes "id" (done) or "error" (refused, a message) into it. The store hands this
 * server every write the app makes under users/{uid}/donations, purchase_credits, withdraws and
 * users/{uid}/stripe/{card, add_set_default_bank, add_set_default_card, bankInfo}. No payments
 * can be made here, so by default each request is answered with an error; only a test may switch
 * it to accept, and then it answers with a new id. Answers are written on the main looper, after
 * the write's own task has completed.
 */
package com.google.firebase.firestore;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public final class BillingServer {

    /** The "error" written into every request while refusing. */
    public static final String REFUSED_MESSAGE =
            "Payments are not available: the payment server did not process this request.";

    private static final List<String> REQUEST_COLLECTIONS =
            Arrays.asList("donations", "purchase_credits", "withdraws");
    private static final List<String> STRIPE_REQUESTS =
            Arrays.asList("card", "add_set_default_bank", "add_set_default_card", "bankInfo");

    private static volatile boolean accepting;

    private BillingServer() {}

    /** For tests: true makes the server accept requests written from now on; false (the default) refuses them. */
    public static void setAccepting(boolean accept) {
        accepting = accept;
    }

    static void requestWritten(FirebaseFirestore firestore, String path) {
        if (!isRequest(path)) return;
        boolean accept = accepting;
        FirebaseFirestore.post(() -> answer(firestore, path, accept));
    }

    private static void answer(FirebaseFirestore firestore, String path, boolean accept) {
        Map<String, Object> request = firestore.read(path);
        // a request deleted before the server got to it is not answered
        if (request == null) return;
        // the answer replaces any earlier one left in the document
        if (accept) {
            request.remove("error");
            request.put("id", firestore.newId());
        } else {
            request.remove("id");
            request.put("error", REFUSED_MESSAGE);
        }
        firestore.write(path, request, false);
    }

    private static boolean isRequest(String path) {
        String[] segments = path.split("/");
        if (segments.length != 4 || !"users".equals(segments[0])) return false;
        return REQUEST_COLLECTIONS.contains(segments[2])
                || ("stripe".equals(segments[2]) && STRIPE_REQUESTS.contains(segments[3]));
    }
}
