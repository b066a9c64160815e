// Stand-in for the utility's customer-portal server: sign-in, session and utility config routes.
package portal;

import static portal.PortalServer.*;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class SessionRoutes {
    private SessionRoutes() {
    }

    static void register() {
        on("route_login", "POST", true, SessionRoutes::login);
        on("route_logout", "GET", true, r -> {
            endSession(r.session);
            return null;
        });
        on("route_keep_alive", "GET", false, r -> null);
        on("route_user_info", "GET", false, r -> userInfo(r.user));
        on("route_utility_details", "GET", true, r -> data.get("utility"));
        on("route_refresh_state", "GET", false, SessionRoutes::refreshState);
    }

    /** Form email + password; sets the PLAY_SESSION cookie. */
    static Object login(Req r) {
        String email = r.field("email");
        String password = r.form().get("password");
        Map<String, String> errors = new LinkedHashMap<>();
        if (email == null) errors.put("email", "Enter your email address");
        if (password == null || password.isEmpty()) errors.put("password", "Enter your password");
        check(errors);
        Map<String, Object> user = ProfileRoutes.userByEmail(email);
        if (user == null || !password.equals(user.get("password"))) {
            throw fail(400, "password", "The email or password is incorrect");
        }
        if (!b(user.get("active"))) throw fail(403, "email", "This profile has been deactivated");
        newSession(r, n(user.get("id")));
        return null;
    }

    /** AuthorizedUserInfo: the default account comes first. */
    static Map<String, Object> userInfo(Map<String, Object> user) {
        List<Object> names = new ArrayList<>(l(user.get("accounts")));
        Object def = user.get("defaultAccount");
        if (names.remove(def)) names.add(0, def);
        List<Object> accounts = new ArrayList<>();
        for (Object name : names) accounts.add(AccountRoutes.detail(AccountRoutes.byName((String) name)));
        return obj("name", user.get("name"),
                "accessLevel", user.get("accessLevel"),
                "applicationUserId", user.get("id"),
                "applicationUserEmail", user.get("email"),
                "multiAccount", accounts.size() > 1,
                "passwordExpired", b(user.get("passwordExpired")),
                "reviewRequired", b(user.get("reviewRequired")),
                "billDeliveryPreferenceReviewRequired", b(user.get("billDeliveryPreferenceReviewRequired")),
                "accounts", accounts);
    }

    /** The first poll of an account in a session finds its data being loaded, later polls find it ready. */
    static Object refreshState(Req r) {
        Map<String, Object> account = account(r, 1);
        int polls = r.session.polls.merge(r.arg(1), 1, Integer::sum);
        String status = polls == 1 ? "PROCESSING_PHASE_ONE" : "COMPLETE";
        if (polls == 2) account.put("lastRefresh", today().toString());
        return obj("status", status);
    }
}
