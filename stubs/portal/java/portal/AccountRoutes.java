// Stand-in for the utility's customer-portal server: account summary, outage state, statements
// (with generated PDFs) and shared documents.
package portal;

import static portal.PortalServer.*;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class AccountRoutes {
    private AccountRoutes() {
    }

    static void register() {
        on("route_home_state", "GET", false, AccountRoutes::homeState);
        on("route_outage_status", "GET", false, r -> obj("status", account(r, 1).get("outage")));
        on("route_statement_history", "POST", false, AccountRoutes::statementHistory);
        on("route_statement_detail_info", "GET", false, r -> statementDetails(statement(r)));
        on("route_download_pdf", "GET", false, r -> statementPdf(account(r, 1), statement(r)));
        on("route_shared_documents", "GET", false, AccountRoutes::documents);
        on("route_download_document", "GET", false, r -> documentPdf(document(r)));
    }

    /** The account "location-customer", or null. */
    static Map<String, Object> byName(String name) {
        for (Map<String, Object> a : maps(data.get("accounts"))) {
            if (name(a).equals(name)) return a;
        }
        return null;
    }

    static String name(Map<String, Object> account) {
        return account.get("location") + "-" + account.get("customer");
    }

    /** AccountDetail as listed in the user's info. */
    static Map<String, Object> detail(Map<String, Object> a) {
        PaymentRoutes.Totals t = PaymentRoutes.totals(a);
        return obj("location", a.get("location"), "customer", a.get("customer"),
                "address1", a.get("address1"), "address2", a.get("address2"),
                "currentBalance", money(d(a.get("currentBalance"))),
                "processingPaymentTotal", t.processing(),
                "prepay", b(a.get("prepay")), "externalPrepay", b(a.get("externalPrepay")), "eft", b(a.get("eft")),
                "billDeliveryPreference", a.get("billDeliveryPreference"));
    }

    static Map<String, Object> latestStatement(Map<String, Object> a) {
        Map<String, Object> latest = null;
        for (Map<String, Object> s : maps(a.get("statements"))) {
            if (latest == null || s(s.get("statementDate")).compareTo(s(latest.get("statementDate"))) > 0) latest = s;
        }
        return latest;
    }

    static double statementAmount(Map<String, Object> s) {
        double total = d(s.get("balanceForward")) + d(s.get("penaltyAmount")) + d(s.get("loanAmount"));
        for (Map<String, Object> c : maps(s.get("charges"))) total += d(c.get("total"));
        return money(total);
    }

    static Object homeState(Req r) {
        Map<String, Object> a = account(r, 1);
        PaymentRoutes.Totals t = PaymentRoutes.totals(a);
        Map<String, Object> latest = latestStatement(a);
        double pastDue = Math.max(0, money(d(a.get("pastDue")) - t.processing() - t.scheduled()));
        double depositBalance = 0;
        for (Map<String, Object> dep : maps(a.get("deposits"))) depositBalance += d(dep.get("balance"));
        boolean prepay = b(a.get("prepay"));
        String dueDate = latest == null ? null : s(latest.get("statementDueDate"));
        String disconnect = s(a.get("disconnectDate"));
        String status = disconnect != null && pastDue > 0 ? "DISCONNECT_LIST" : pastDue > 0 ? "PAST_DUE" : "CURRENT";
        return obj("statementFile", latest == null ? null : latest.get("statementFile"),
                "statementBalance", latest == null ? 0.0 : statementAmount(latest),
                "dueDate", dueDate,
                "scheduledPaymentCount", t.scheduledCount(),
                "scheduledPaymentTotal", t.scheduled(),
                "scheduledPaymentDate", t.scheduledDate(),
                "processingPaymentTotal", t.processing(),
                "processingDepositPaymentTotal", t.depositProcessing(),
                "depositBalance", money(depositBalance - t.depositProcessing()),
                "inWork", b(a.get("inWork")),
                "accountAmountDue", t.amountDue(),
                "budgetType", a.get("budgetType"),
                "enrolledInAutopay", b(PaymentRoutes.autopay(a).get("active")),
                "pastDue", pastDue,
                "showPastDue", pastDue > 0,
                "prepayDisconnect", prepay && t.amountDue() > 0,
                "accountStatus", obj("dueDate", dueDate, "disconnectDate", pastDue > 0 ? disconnect : null,
                        "accountStatus", status,
                        "specialPaymentAgreement", b(a.get("specialPaymentAgreement")),
                        "reconnectionAmount", money(pastDue > 0 ? Math.max(d(a.get("reconnectionAmount")), pastDue) : 0)));
    }

    // ---------------------------------------------------------------- statements

    static Map<String, Object> statement(Req r) {
        for (Map<String, Object> s : maps(account(r, 1).get("statements"))) {
            if (r.arg(2).equals(s.get("statementFile"))) return s;
        }
        throw fail(404, "statementFile", "No statement " + r.arg(2));
    }

    static Object statementHistory(Req r) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> s : maps(account(r, 1).get("statements"))) {
            rows.add(obj("id", s.get("id"), "statementTotal", statementAmount(s),
                    "statementDate", s.get("statementDate"), "statementFile", s.get("statementFile"),
                    "pdfAvailable", b(s.get("pdfAvailable"))));
        }
        return page(rows, r.json());
    }

    static Map<String, Object> statementDetails(Map<String, Object> s) {
        List<Object> charges = new ArrayList<>();
        for (Map<String, Object> c : maps(s.get("charges"))) {
            charges.add(obj("serviceType", c.get("serviceType"), "total", money(d(c.get("total")))));
        }
        return obj("statementFile", s.get("statementFile"), "statementDate", s.get("statementDate"),
                "statementDueDate", s.get("statementDueDate"),
                "balanceForward", money(d(s.get("balanceForward"))), "budgetAmount", money(d(s.get("budgetAmount"))),
                "penaltyAmount", money(d(s.get("penaltyAmount"))), "loanAmount", money(d(s.get("loanAmount"))),
                "statementAmount", statementAmount(s), "charges", charges, "pdfAvailable", b(s.get("pdfAvailable")));
    }

    static byte[] statementPdf(Map<String, Object> a, Map<String, Object> s) {
        if (!b(s.get("pdfAvailable"))) throw fail(404, "statementFile", "No PDF for this statement yet");
        List<String> lines = new ArrayList<>(List.of(
                "Account " + name(a) + "  " + a.get("fullName"),
                a.get("address1") + ", " + a.get("address2"),
                "Statement date: " + s.get("statementDate") + "   Due date: " + s.get("statementDueDate"),
                "Balance forward: " + usd(d(s.get("balanceForward")))));
        for (Map<String, Object> c : maps(s.get("charges"))) {
            lines.add(String.valueOf(c.get("serviceType")).replace('_', ' ') + ": " + usd(d(c.get("total"))));
        }
        if (d(s.get("penaltyAmount")) != 0) lines.add("Penalty: " + usd(d(s.get("penaltyAmount"))));
        lines.add("Amount due: " + usd(statementAmount(s)));
        return pdf("Statement " + s.get("statementFile"), lines);
    }

    static String usd(double v) {
        return String.format(Locale.US, "$%.2f", v);
    }

    // ---------------------------------------------------------------- shared documents

    static Object documents(Req r) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> doc : maps(data.get("documents"))) {
            if (n(doc.get("userId")) != r.userId()) continue;
            LocalDate created = LocalDate.parse(s(doc.get("created")));
            out.add(obj("id", doc.get("id"), "description", doc.get("description"),
                    "decodedSize", (long) documentPdf(doc).length,
                    "creationDateFormattedFriendly", created.format(DateTimeFormatter.ofPattern("MMMM d, yyyy", Locale.US)),
                    "filename", doc.get("filename")));
        }
        return out;
    }

    static Map<String, Object> document(Req r) {
        for (Map<String, Object> doc : maps(data.get("documents"))) {
            if (String.valueOf(doc.get("id")).equals(r.arg(1)) && n(doc.get("userId")) == r.userId()) return doc;
        }
        throw fail(404, "id", "No document " + r.arg(1));
    }

    static byte[] documentPdf(Map<String, Object> doc) {
        List<String> lines = new ArrayList<>();
        for (Object line : l(doc.get("lines"))) lines.add(String.valueOf(line));
        return pdf(s(doc.get("description")), lines);
    }
}
