// Stand-in for the utility's customer-portal server: outage reports and service requests
// (multipart: description, emergency flag, photos file1..file5).
package portal;

import static portal.PortalServer.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class ServiceRoutes {
    private ServiceRoutes() {
    }

    static void register() {
        on("route_report_outage", "POST", false, ServiceRoutes::reportOutage);
        on("route_request_service_state", "GET", false, r -> {
            account(r, 1);
            return obj("serviceRequestsEnabled", b(m(data.get("utility")).get("serviceRequestsEnabled")));
        });
        on("route_request_service", "POST", false, ServiceRoutes::requestService);
    }

    /** Reports an outage at one of the user's locations; the next outage status shows it. */
    static Object reportOutage(Req r) {
        for (Object name : l(r.user.get("accounts"))) {
            Map<String, Object> a = AccountRoutes.byName((String) name);
            if (!r.arg(1).equals(a.get("location"))) continue;
            String response = switch (s(a.get("outage"))) {
                case "HAS_OUTAGE" -> "ALREADY_HAS_OUTAGE";
                case "NO_OUTAGE" -> "SUCCESS";
                default -> "INVALID_ACCOUNT";
            };
            if (response.equals("SUCCESS")) {
                a.put("outage", "HAS_OUTAGE");
                l(data.get("outageReports")).add(obj("account", name));
            }
            return obj("response", response);
        }
        return obj("response", "INVALID_ACCOUNT");
    }

    static Object requestService(Req r) {
        Map<String, Object> a = account(r, 1);
        if (!b(m(data.get("utility")).get("serviceRequestsEnabled"))) {
            throw fail(400, "serviceRequestsEnabled", "Service requests are not available");
        }
        String description = r.field("description");
        if (description == null) throw fail(400, "description", "Describe the service you need");
        List<Object> photos = new ArrayList<>();
        for (Object[] f : r.files) photos.add(obj("content", f[1]));
        l(data.get("serviceRequests")).add(obj("account", AccountRoutes.name(a), "description", description,
                "emergency", "true".equals(r.field("emergency")), "photos", photos));
        return null;
    }
}
