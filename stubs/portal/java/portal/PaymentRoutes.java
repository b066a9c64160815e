// Stand-in for the utility's customer-portal server: payment state, payment submission and
// history, saved payment methods (cards, bank accounts) and autopay enrolment.
package portal;

import static portal.PortalServer.*;

import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class PaymentRoutes {
    private PaymentRoutes() {
    }

    static void register() {
        on("route_payment_state", "GET", false, PaymentRoutes::paymentState);
        on("route_submit_payment", "POST", false, PaymentRoutes::submit);
        on("route_unified_payments", "POST", false, PaymentRoutes::history);
        on("route_cancel_payment", "PATCH", false, PaymentRoutes::cancel);
        on("route_payment_methods", "GET", false,
                r -> obj("paymentMethods", methodsJson(r.user), "paymentProviderHost", settings().get("paymentProviderHost")));
        on("route_payment_method", "GET,DELETE", false, PaymentRoutes::paymentMethod);
        on("route_new_credit_card", "PUT", false, r -> newMethod(r, true));
        on("route_new_bank_account", "PUT", false, r -> newMethod(r, false));
        on("route_autopay_enrollment", "GET", false, r -> enrollment(r, account(r, 1)));
        on("route_manage_autopay", "POST", false, PaymentRoutes::manageAutopay);
    }

    static Map<String, Object> settings() {
        return m(data.get("paymentSettings"));
    }

    /**
     * Pending payments dated today or earlier are processing, later ones are scheduled; deposit
     * payments are counted apart. The amount due is the balance less both.
     */
    record Totals(double processing, double scheduled, int scheduledCount, String scheduledDate,
                  double depositProcessing, double amountDue) {
    }

    static Totals totals(Map<String, Object> a) {
        double processing = 0, scheduled = 0, deposit = 0;
        int count = 0;
        String first = null;
        for (Map<String, Object> p : payments(a)) {
            if (!"Pending".equals(p.get("status"))) continue;
            double amount = d(p.get("amount"));
            String date = s(p.get("paymentDate"));
            if (p.get("depositId") != null) {
                deposit += amount;
            } else if (LocalDate.parse(date).isAfter(today())) {
                scheduled += amount;
                count++;
                if (first == null || date.compareTo(first) < 0) first = date;
            } else {
                processing += amount;
            }
        }
        return new Totals(money(processing), money(scheduled), count, first, money(deposit),
                money(d(a.get("currentBalance")) - processing - scheduled));
    }

    static List<Map<String, Object>> payments(Map<String, Object> a) {
        return maps(a.computeIfAbsent("payments", k -> new ArrayList<>()));
    }

    static Map<String, Object> autopay(Map<String, Object> a) {
        return m(a.get("autopay"));
    }

    // ---------------------------------------------------------------- payment methods

    static List<Map<String, Object>> methods(Map<String, Object> user) {
        return maps(user.get("paymentMethods"));
    }

    static Map<String, Object> method(Map<String, Object> user, Object id) {
        for (Map<String, Object> pm : methods(user)) {
            if (String.valueOf(pm.get("id")).equals(String.valueOf(id))) return pm;
        }
        return null;
    }

    static Map<String, Object> methodJson(Map<String, Object> pm) {
        return obj("id", pm.get("id"), "source", pm.get("source"), "token", pm.get("token"),
                "payeeName", pm.get("payeeName"), "expirationDate", pm.get("expirationDate"));
    }

    static List<Object> methodsJson(Map<String, Object> user) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> pm : methods(user)) out.add(methodJson(pm));
        return out;
    }

    static boolean isBank(Object source) {
        return "ECHK".equals(source) || "ESAV".equals(source);
    }

    static String label(Map<String, Object> pm) {
        String token = s(pm.get("token"));
        return pm.get("source") + " " + token.substring(Math.max(0, token.length() - 4));
    }

    static Object paymentMethod(Req r) {
        Map<String, Object> pm = method(r.user, r.arg(2));
        if (pm == null) throw fail(404, "paymentMethodId", "No payment method " + r.arg(2));
        if (r.method.equals("GET")) return List.of(methodJson(pm));
        for (Object name : l(r.user.get("accounts"))) {
            Map<String, Object> ap = autopay(AccountRoutes.byName((String) name));
            if (b(ap.get("active")) && String.valueOf(ap.get("paymentMethodId")).equals(r.arg(2))) {
                throw fail(400, "paymentMethodId", "This payment method is used for autopay on account " + name);
            }
        }
        methods(r.user).remove(pm);
        return null;
    }

    /** PUT card (token, source, expirationDate MMYY, cardVerificationValue, payeeName, zip) or bank account. */
    static Object newMethod(Req r, boolean card) {
        Map<String, String> errors = new LinkedHashMap<>();
        String token = r.field("token"), source = r.field("source"), expiration = r.field("expirationDate");
        if (token == null || token.length() < 4) errors.put("token", "The account number could not be verified");
        else if (methods(r.user).stream().anyMatch(pm -> token.equals(pm.get("token")))) {
            errors.put("token", "This payment method is already saved");
        }
        if (source == null || isBank(source) == card) errors.put("source", "Unsupported payment type");
        if (card) {
            if (expiration == null || !expiration.matches("(0[1-9]|1[0-2])\\d\\d")
                    || YearMonth.of(2000 + Integer.parseInt(expiration.substring(2)), Integer.parseInt(expiration.substring(0, 2)))
                    .isBefore(YearMonth.from(today()))) {
                errors.put("expirationDate", "Enter a valid expiration date (MMYY)");
            }
            if (r.field("cardVerificationValue") == null || !r.field("cardVerificationValue").matches("\\d{3,4}")) {
                errors.put("cardVerificationValue", "Enter the 3 or 4 digit security code");
            }
            if (r.field("zip") == null || !r.field("zip").matches("\\d{5}(-?\\d{4})?")) errors.put("zip", "Enter a valid ZIP code");
        }
        if (r.field("payeeName") == null) errors.put("payeeName", "Enter the name on the account");
        if (r.field("reCaptcha") == null) errors.put("reCaptcha", "reCAPTCHA verification failed");
        check(errors);
        Map<String, Object> pm = obj("id", nextId(), "source", source, "token", token, "payeeName", r.field("payeeName"),
                "expirationDate", card ? expiration : null);
        methods(r.user).add(pm);
        return new Reply(201, methodJson(pm));
    }

    // ---------------------------------------------------------------- payments

    /** Card payments made this month over all the user's accounts (against the monthly card limit). */
    static double cardMonthSum(Map<String, Object> user) {
        double sum = 0;
        String month = YearMonth.from(today()).toString();
        for (Object name : l(user.get("accounts"))) {
            for (Map<String, Object> p : payments(AccountRoutes.byName((String) name))) {
                String status = s(p.get("status"));
                if (s(p.get("paymentDate")).startsWith(month) && !status.equals("Canceled") && !status.equals("Failure")
                        && !isBank(s(p.get("source")).split(" ")[0])) {
                    sum += d(p.get("amount"));
                }
            }
        }
        return money(sum);
    }

    static double depositLeft(Map<String, Object> a, Map<String, Object> dep) {
        double left = d(dep.get("balance"));
        for (Map<String, Object> p : payments(a)) {
            if ("Pending".equals(p.get("status")) && String.valueOf(dep.get("id")).equals(String.valueOf(p.get("depositId")))) {
                left -= d(p.get("amount"));
            }
        }
        return money(left);
    }

    /** PaymentState; also issues the authorization code the submit must carry. */
    static Object paymentState(Req r) {
        Map<String, Object> a = account(r, 1), ps = settings();
        Totals t = totals(a);
        String code = token(16);
        r.session.authCodes.put(AccountRoutes.name(a), code);
        Map<String, Object> latest = AccountRoutes.latestStatement(a);
        List<Object> deposits = new ArrayList<>();
        double depositTotal = 0;
        for (Map<String, Object> dep : maps(a.get("deposits"))) {
            double left = depositLeft(a, dep);
            depositTotal += left;
            deposits.add(obj("id", dep.get("id"), "serviceType", dep.get("serviceType"), "balance", left));
        }
        Map<String, Object> out = obj("applicationUserFullName", r.user.get("name"),
                "autopay", b(autopay(a).get("active")), "authorizationCode", code,
                "statementDetails", latest == null ? null : AccountRoutes.statementDetails(latest),
                "paymentMethods", methodsJson(r.user),
                "processingPaymentTotal", t.processing(), "scheduledPaymentTotal", t.scheduled(),
                "currentBalance", money(d(a.get("currentBalance"))),
                "pastDue", Math.max(0, money(d(a.get("pastDue")) - t.processing() - t.scheduled())),
                "amountDue", t.amountDue(), "depositRequired", b(a.get("depositRequired")), "deposits", deposits,
                "ccMonthlyPaymentSum", cardMonthSum(r.user), "totalDepositBalance", money(depositTotal),
                "inWork", b(a.get("inWork")));
        for (String key : List.of("nonCheckingMinimum", "nonCheckingMaximum", "checkingMinimum", "checkingMaximum",
                "allowPartial", "paymentRestriction", "allowPastDue", "convenienceFee", "paymentProviderHost", "feeType",
                "serviceStatus", "enableMonthlyLimit", "ccMonthlyLimit", "futurePaymentEnabled", "autopaySource",
                "creditCardAllowed")) {
            out.put(key, ps.get(key));
        }
        return out;
    }

    /** Form of PaymentViewModel.getPaymentMap(); answers ScheduledPaymentConfirmation. */
    static Object submit(Req r) {
        Map<String, Object> a = account(r, 1), ps = settings();
        String name = AccountRoutes.name(a);
        String code = r.field("authorizationCode");
        if (code == null || !code.equals(r.session.authCodes.get(name))) {
            throw fail(400, "authorizationCode", "This payment has expired; please start it again");
        }
        if (b(autopay(a).get("active"))) throw fail(400, "autopay", "This account is paid by autopay");
        Map<String, String> errors = new LinkedHashMap<>();
        Map<String, Object> pm = method(r.user, r.field("paymentMethodId"));
        if (pm == null) errors.put("paymentMethodId", "Choose a payment method");
        double amount = 0;
        try {
            amount = money(Double.parseDouble(r.field("amount")));
        } catch (NullPointerException | NumberFormatException e) {
            errors.put("amount", "Enter an amount");
        }
        LocalDate date = date(r.field("paymentDate"), "paymentDate");
        long ahead = today().until(date, java.time.temporal.ChronoUnit.DAYS);
        if (ahead > n(ps.get("futurePaymentDays"))) errors.put("paymentDate", "The payment date is too far ahead");
        Map<String, Object> deposit = null;
        if (r.field("depositId") != null) {
            for (Map<String, Object> dep : maps(a.get("deposits"))) {
                if (String.valueOf(dep.get("id")).equals(r.field("depositId"))) deposit = dep;
            }
        }
        check(errors);
        String confirmation = token(10).toUpperCase(Locale.US);
        payments(a).add(0, obj("id", nextId(), "amount", amount, "paymentDate", date.toString(), "status", "Pending",
                "confirmationNumber", confirmation, "source", label(pm), "autopay", false,
                "depositId", deposit == null ? null : deposit.get("id")));
        r.session.authCodes.remove(name);
        return obj("accepted", true,
                "text", String.format(Locale.US, "Your payment of $%.2f from %s is scheduled for %s.", amount, label(pm), date),
                "authorizationCode", code, "quickPay", false, "confirmationNumber", confirmation);
    }

    static Object history(Req r) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> p : payments(account(r, 1))) rows.add(unified(p));
        return page(rows, r.json());
    }

    static Map<String, Object> unified(Map<String, Object> p) {
        return obj("id", p.get("id"), "amount", money(d(p.get("amount"))), "paymentDate", p.get("paymentDate"),
                "status", p.get("status"), "confirmationNumber", p.get("confirmationNumber"),
                "source", p.get("source"), "autopay", b(p.get("autopay")));
    }

    static Object cancel(Req r) {
        for (Map<String, Object> p : payments(account(r, 1))) {
            if (!String.valueOf(p.get("id")).equals(r.arg(2))) continue;
            if (!"Pending".equals(p.get("status"))) throw fail(400, "status", "Only pending payments can be cancelled");
            p.put("status", "Canceled");
            return null;
        }
        throw fail(404, "paymentId", "No payment " + r.arg(2));
    }

    // ---------------------------------------------------------------- autopay

    /** AutopayEnrollmentViewModel of the account. */
    static Object enrollment(Req r, Map<String, Object> a) {
        Map<String, Object> ap = autopay(a), ps = settings();
        Map<String, Object> pm = method(r.user, ap.get("paymentMethodId"));
        Totals t = totals(a);
        String next = null;
        Map<String, Object> latest = AccountRoutes.latestStatement(a);
        if (b(ap.get("active")) && latest != null) {
            LocalDate date = LocalDate.parse(s(latest.get("statementDueDate"))).minusDays(n(ap.get("autopayDaysPrior")));
            while (date.isBefore(today())) date = date.plusMonths(1);
            next = date.toString();
        }
        return obj("active", b(ap.get("active")), "paymentTokenId", pm == null ? 0L : n(pm.get("id")),
                "source", pm == null ? null : pm.get("source"),
                "description", pm == null ? null : label(pm),
                "paymentRestriction", ps.get("paymentRestriction"), "autopaySource", ps.get("autopaySource"),
                "paymentProviderHost", ps.get("paymentProviderHost"), "paymentMethods", methodsJson(r.user),
                "convenienceFee", ps.get("convenienceFee"), "nextAutopayDate", next,
                "existingPaymentCount", t.scheduledCount(), "existingPaymentTotal", t.scheduled(),
                "enableMonthlyLimit", ps.get("enableMonthlyLimit"), "ccMonthlyLimit", ps.get("ccMonthlyLimit"),
                "autopayDaysPrior", n(ap.get("autopayDaysPrior")));
    }

    /** Form active, paymentMethodId, autopayDaysPrior (the last two empty when cancelling). */
    static Object manageAutopay(Req r) {
        Map<String, Object> a = account(r, 1), ap = autopay(a);
        if (!"true".equals(r.field("active"))) {
            ap.put("active", false);
            return null;
        }
        Map<String, String> errors = new LinkedHashMap<>();
        Map<String, Object> pm = method(r.user, r.field("paymentMethodId"));
        if (pm == null) errors.put("paymentMethodId", "Choose a payment method");
        check(errors);
        ap.put("active", true);
        ap.put("paymentMethodId", pm.get("id"));
        ap.put("autopayDaysPrior", Long.parseLong(r.field("autopayDaysPrior")));
        return null;
    }
}
