// Stand-in for the utility's customer-portal server: profile, password, bill delivery, linked
// accounts, deactivation, registration (sign-up) and forgotten passwords.
package portal;

import static portal.PortalServer.*;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ProfileRoutes {
    private ProfileRoutes() {
    }

    static void register() {
        on("route_profile_settings", "GET", false, r -> profile(r.user));
        on("route_update_user_preferences", "PATCH", false, ProfileRoutes::notifications);
        on("route_profile_email", "PATCH", false, ProfileRoutes::email);
        on("route_update_profile_name", "POST", false, ProfileRoutes::name);
        on("route_profile_phone", "PATCH", false, r -> phone(r, false));
        on("route_update_profile_review", "PATCH", false, r -> phone(r, true));
        on("route_change_password", "PATCH", false, ProfileRoutes::changePassword);
        on("route_set_bill_delivery_preference", "PATCH", false, ProfileRoutes::billDelivery);
        on("route_profile_accounts", "GET", false, ProfileRoutes::accounts);
        on("route_set_default", "PATCH", false, r -> linked(r, false));
        on("route_detach_customer", "PATCH", false, r -> linked(r, true));
        on("route_add_account", "POST", false, ProfileRoutes::addAccount);
        on("route_deactivate_profile", "POST", false, r -> {
            r.user.put("active", false);
            endSessions(r.userId());
            return null;
        });
        on("route_forgot_password", "POST", true, ProfileRoutes::forgotPassword);
        on("route_registration_settings", "GET", true, r -> data.get("registration"));
        on("route_sign_up", "POST", true, ProfileRoutes::signUp);
        on("route_sign_up_new", "POST", true, ProfileRoutes::signUpNew);
        on("route_resend_activation", "POST", true, ProfileRoutes::resendActivation);
    }

    static Map<String, Object> user(long id) {
        for (Map<String, Object> u : maps(data.get("users"))) {
            if (n(u.get("id")) == id) return u;
        }
        return null;
    }

    static Map<String, Object> userByEmail(String email) {
        for (Map<String, Object> u : maps(data.get("users"))) {
            if (s(u.get("email")).equalsIgnoreCase(email)) return u;
        }
        return null;
    }

    static Map<String, Object> profile(Map<String, Object> u) {
        return obj("email", u.get("email"), "createDate", u.get("createDate"), "phoneCell", u.get("phone"),
                "fullName", u.get("name"), "allowSms", b(u.get("allowSms")), "active", b(u.get("active")),
                "locked", b(u.get("locked")), "mdmEnabled", b(m(data.get("utility")).get("mdmEnabled")),
                "allowEmail", b(u.get("allowEmail")));
    }

    static boolean validEmail(String email) {
        return email != null && email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    /** Null when the password is acceptable: 8+ characters with a letter and a digit. */
    static String passwordProblem(String password) {
        if (password == null || password.length() < 8) return "The password must have at least 8 characters";
        if (!password.matches(".*[A-Za-z].*") || !password.matches(".*\\d.*")) {
            return "The password must contain a letter and a digit";
        }
        return null;
    }

    static Object notifications(Req r) {
        for (String key : List.of("allowSms", "allowEmail")) {
            String v = r.field(key);
            if (v != null && !v.equals("true") && !v.equals("false")) throw fail(400, key, "Expected true or false");
            if (v != null) r.user.put(key, v.equals("true"));
        }
        return null;
    }

    static Object email(Req r) {
        String email = r.field("updatedEmail");
        if (!validEmail(email)) throw fail(400, "updatedEmail", "Enter a valid email address");
        Map<String, Object> other = userByEmail(email);
        if (other != null && other != r.user) throw fail(400, "updatedEmail", "This email address is already in use");
        r.user.put("email", email);
        return null;
    }

    static Object name(Req r) {
        String name = r.field("updatedProfileName");
        if (name == null) throw fail(400, "updatedProfileName", "Enter your name");
        r.user.put("name", name);
        return null;
    }

    /** Mobile phone change; from the post-sign-in review it also completes the review. */
    static Object phone(Req r, boolean review) {
        String phone = r.field("updatedMobilePhone");
        if (phone == null || !phone.matches("\\d{10}")) throw fail(400, "updatedMobilePhone", "Enter a 10 digit phone number");
        r.user.put("phone", phone);
        if (review) r.user.put("reviewRequired", false);
        return null;
    }

    static Object changePassword(Req r) {
        Map<String, String> errors = new LinkedHashMap<>();
        String current = r.form().get("currentPassword"), next = r.form().get("newPassword");
        if (current == null || !current.equals(r.user.get("password"))) errors.put("currentPassword", "The current password is incorrect");
        String problem = passwordProblem(next);
        if (problem != null) errors.put("newPassword", problem);
        else if (next.equals(current)) errors.put("newPassword", "The new password must differ from the current one");
        if (next != null && !next.equals(r.form().get("newPasswordConfirmation"))) {
            errors.put("newPasswordConfirmation", "The passwords do not match");
        }
        check(errors);
        r.user.put("password", next);
        r.user.put("passwordExpired", false);
        return null;
    }

    /** accountBillPrefs = "location_customer_code;..." with code N (paper), Y (email) or B (both). */
    static Object billDelivery(Req r) {
        String prefs = r.field("accountBillPrefs");
        if (prefs == null) throw fail(400, "accountBillPrefs", "Choose a bill delivery preference");
        boolean both = b(m(data.get("utility")).get("billDeliveryPreferencesAllowBoth"));
        Map<Map<String, Object>, String> changes = new LinkedHashMap<>();
        for (String entry : prefs.split(";")) {
            String[] p = entry.split("_");
            String name = p.length == 3 ? p[0] + "-" + p[1] : "?";
            if (!l(r.user.get("accounts")).contains(name)) throw fail(400, "accountBillPrefs", "Unknown account " + entry);
            if (!p[2].matches(both ? "[NYB]" : "[NY]")) throw fail(400, "accountBillPrefs", "Invalid preference " + p[2]);
            changes.put(AccountRoutes.byName(name), p[2]);
        }
        changes.forEach((a, code) -> a.put("billDeliveryPreference", code));
        r.user.put("billDeliveryPreferenceReviewRequired", false);
        return null;
    }

    // ---------------------------------------------------------------- linked accounts

    static Object accounts(Req r) {
        List<Object> out = new ArrayList<>();
        for (Object name : l(r.user.get("accounts"))) {
            Map<String, Object> a = AccountRoutes.byName((String) name);
            out.add(obj("customer", a.get("customer"), "fullName", a.get("fullName"), "customerId", a.get("customerId"),
                    "location", a.get("location"), "defaultAccount", name.equals(r.user.get("defaultAccount"))));
        }
        return out;
    }

    /** Makes the account with that customerId the default, or detaches it (never the last one). */
    static Object linked(Req r, boolean detach) {
        List<Object> names = l(r.user.get("accounts"));
        for (Object name : names) {
            if (!String.valueOf(AccountRoutes.byName((String) name).get("customerId")).equals(r.arg(2))) continue;
            if (!detach) {
                r.user.put("defaultAccount", name);
            } else {
                if (names.size() == 1) throw fail(400, "customerId", "The only account of a profile cannot be detached");
                names.remove(name);
                if (name.equals(r.user.get("defaultAccount"))) r.user.put("defaultAccount", names.get(0));
            }
            return null;
        }
        throw fail(404, "customerId", "No linked account " + r.arg(2));
    }

    /** Proof of ownership: the SSN's last 4 digits, the last statement amount, or the phone number. */
    static String proofProblem(Map<String, Object> a, String ssn, String amount, String phone) {
        if (ssn != null) return ssn.equals(a.get("ssnLast4")) ? null : "ssn";
        if (phone != null) return phone.replaceAll("\\D", "").equals(a.get("phone")) ? null : "phoneNumber";
        if (amount != null) {
            Map<String, Object> latest = AccountRoutes.latestStatement(a);
            try {
                double v = Double.parseDouble(amount.replace("$", "").replace(",", ""));
                return latest != null && Math.abs(v - AccountRoutes.statementAmount(latest)) < 0.005 ? null : "amount";
            } catch (NumberFormatException e) {
                return "amount";
            }
        }
        return "ssn";
    }

    static Map<String, Object> lookup(String location, String customer, Map<String, String> errors) {
        if (location == null) errors.put("location", "Enter the location number");
        if (customer == null) errors.put("customer", "Enter the customer number");
        Map<String, Object> a = location == null || customer == null ? null : AccountRoutes.byName(location + "-" + customer);
        if (a == null && errors.isEmpty()) errors.put("customer", "No account matches this location and customer number");
        return a;
    }

    static final Map<String, String> PROOF_MESSAGES = Map.of(
            "ssn", "The last 4 digits of the SSN do not match our records",
            "amount", "The amount does not match the last statement",
            "phoneNumber", "The phone number does not match our records");

    static Object addAccount(Req r) {
        Map<String, String> errors = new LinkedHashMap<>();
        Map<String, Object> a = lookup(r.field("location"), r.field("customer"), errors);
        if (a != null && r.field("ssn") == null && r.field("amount") == null) {
            errors.put("ssn", "Enter the last 4 digits of the SSN or the last statement amount");
        } else if (a != null) {
            String bad = proofProblem(a, r.field("ssn"), r.field("amount"), null);
            if (bad != null) errors.put(bad, PROOF_MESSAGES.get(bad));
            else if (l(r.user.get("accounts")).contains(AccountRoutes.name(a))) {
                errors.put("customer", "This account is already linked to your profile");
            }
        }
        check(errors);
        l(r.user.get("accounts")).add(AccountRoutes.name(a));
        return null;
    }

    // ---------------------------------------------------------------- pre-sign-in

    static Object forgotPassword(Req r) {
        String email = s(r.json().get("email"));
        if (email == null || email.isBlank()) throw new Fail(400, obj("message", "Enter your email address"));
        Map<String, Object> u = userByEmail(email.trim());
        if (u == null || !b(u.get("active"))) throw new Fail(404, obj("message", "No active profile uses this email address"));
        l(data.get("emails")).add(obj("to", u.get("email"), "subject", "Reset your password"));
        return null;
    }

    /** Step 1: the account and one proof of ownership; remembered in the (new) session. */
    static Object signUp(Req r) {
        Map<String, String> errors = new LinkedHashMap<>();
        // The app's reCAPTCHA tokens name the action they were issued for.
        String token = r.field("reCaptcha");
        // This stub accepts any token that carries this prefix, provided the type field is
        // ANDROID, and never asks the reCAPTCHA service to verify it. A genuine reCAPTCHA token
        // can only be confirmed by that service's server-side verification.
        if (token == null || !token.startsWith("android-androidVerifyAccount-") || !"ANDROID".equals(r.field("reCaptchaType"))) {
            throw fail(400, "reCaptcha", "reCAPTCHA verification failed");
        }
        Map<String, Object> a = lookup(r.field("location"), r.field("customer"), errors);
        if (a != null) {
            Map<String, Object> settings = m(data.get("registration"));
            String ssn = b(settings.get("allowSocialSecurityNumber")) ? r.field("ssn") : null;
            String amount = b(settings.get("allowStatementAmount")) ? r.field("amount") : null;
            String phone = b(settings.get("allowPhoneNumber")) ? r.field("phoneNumber") : null;
            String bad = proofProblem(a, ssn, amount, phone);
            if (bad != null) errors.put(bad, PROOF_MESSAGES.get(bad));
            else if (hasProfile(AccountRoutes.name(a))) errors.put("customer", "This account already has a profile");
        }
        check(errors);
        Session s = r.session != null ? r.session : newSession(r, null);
        s.signUp = obj("account", AccountRoutes.name(a));
        return null;
    }

    static boolean hasProfile(String account) {
        for (Map<String, Object> u : maps(data.get("users"))) {
            if (l(u.get("accounts")).contains(account)) return true;
        }
        return false;
    }

    /** Step 2: creates the profile for the account verified in step 1. */
    static Object signUpNew(Req r) {
        Map<String, String> errors = new LinkedHashMap<>();
        String account = r.field("location") + "-" + r.field("customer");
        if (r.session == null || r.session.signUp == null || !account.equals(r.session.signUp.get("account"))) {
            throw fail(400, "customer", "Please verify your account first");
        }
        String email = r.field("email"), phone = r.field("phone"), p1 = r.form().get("password1");
        if (r.field("name") == null) errors.put("name", "Enter your name");
        if (!validEmail(email)) errors.put("email", "Enter a valid email address");
        else if (userByEmail(email) != null) errors.put("email", "This email address is already registered");
        if (phone == null || !phone.matches("\\d{10}")) errors.put("phone", "Enter a 10 digit phone number");
        String problem = passwordProblem(p1);
        if (problem != null) errors.put("password1", problem);
        if (p1 != null && !p1.equals(r.form().get("password2"))) errors.put("password2", "The passwords do not match");
        check(errors);
        maps(data.get("users")).add(obj("id", nextId(), "email", email, "password", p1, "name", r.field("name"),
                "phone", phone, "createDate", today().toString(), "accessLevel", "OWNER", "active", true,
                "locked", false, "allowSms", false, "allowEmail", true, "passwordExpired", false,
                "reviewRequired", false, "billDeliveryPreferenceReviewRequired", false,
                "accounts", new ArrayList<>(List.of(account)), "defaultAccount", account,
                "paymentMethods", new ArrayList<>()));
        r.session.signUp = obj("account", account, "email", email);
        sendActivation(email);
        return null;
    }

    static void sendActivation(String email) {
        // In this stub, an email is only appended to the in-memory emails list and is never
        // delivered. The same holds for the reset mail that forgotPassword records.
        l(data.get("emails")).add(obj("to", email, "subject", "Activate your profile"));
    }

    static Object resendActivation(Req r) {
        if (r.session == null || r.session.signUp == null || r.session.signUp.get("email") == null) {
            throw fail(400, "email", "No registration in progress");
        }
        sendActivation(s(r.session.signUp.get("email")));
        return null;
    }
}
