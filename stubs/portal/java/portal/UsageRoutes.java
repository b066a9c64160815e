// Stand-in for the utility's customer-portal server: usage settings and usage, cost, demand and
// ROC (received/generated energy) series, computed per meter from each account's usage profile
// in data.json for the requested service, interval and dates. Rows are
// {"date","value","meter","unit"}, the format usage.html reads.
package portal;

import static portal.PortalServer.*;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.SplittableRandom;

final class UsageRoutes {
    private UsageRoutes() {
    }

    static void register() {
        on("route_usage_settings", "GET", false, UsageRoutes::settings);
        for (String interval : List.of("monthly", "daily", "interval")) {
            on("route_" + interval + "_usage", "GET", false, r -> series(r, "consumption", interval, true));
            if (!interval.equals("interval")) on("route_" + interval + "_cost", "GET", false, r -> series(r, "cost", interval, true));
            on("route_" + interval + "_demand", "GET", false, r -> series(r, "demand", interval, false));
            on("route_" + interval + "_roc", "GET", false, r -> series(r, "roc", interval, false));
        }
    }

    static Object settings(Req r) {
        Map<String, Object> a = account(r, 1);
        return obj("settings", data.get("usageSettings"),
                "mdm", b(m(data.get("utility")).get("mdmEnabled")),
                "residential", b(a.get("residential")),
                "serviceTypes", usage(a).keySet(),
                "hasRocDevice", b(a.get("hasRocDevice")));
    }

    static Map<String, Object> usage(Map<String, Object> a) {
        return m(a.get("usage"));
    }

    /** kind: consumption | cost | demand | roc; interval: monthly | daily | interval (hourly). */
    static Object series(Req r, String kind, String interval, boolean withService) {
        Map<String, Object> a = account(r, 1);
        String service = withService ? r.arg(2).toUpperCase() : "ELECTRIC";
        int at = withService ? 3 : 2;
        LocalDate start = date(r.arg(at), "startDate"), end = date(r.arg(at + 1), "endDate");
        long days = start.until(end, ChronoUnit.DAYS) + 1;
        if (days < 1) throw fail(400, "endDate", "The end date is before the start date");
        if (days > (interval.equals("interval") ? 31 : 731)) throw fail(400, "startDate", "The date range is too long");
        Map<String, Object> cfg = m(usage(a).get(service));
        if (cfg == null) throw fail(404, "serviceType", "No " + service + " service on this account");
        if (kind.equals("roc") && !b(a.get("hasRocDevice"))) throw fail(404, "serviceType", "No ROC device on this account");
        String unit = switch (kind) {
            case "cost" -> "USD";
            case "demand" -> "kW";
            case "roc" -> "kWh";
            default -> s(cfg.get("unit"));
        };
        List<Object> meters = l(cfg.get("meters"));
        List<Object> rows = new ArrayList<>();
        Map<String, Double> monthly = new LinkedHashMap<>();
        for (LocalDate day = start; !day.isAfter(end); day = day.plusDays(1)) {
            for (Object meter : meters) {
                double value = daily(a, cfg, service, kind, day, s(meter), meters.size());
                if (interval.equals("daily")) {
                    rows.add(row(day.toString(), value, meter, unit));
                } else if (interval.equals("monthly")) {
                    String key = day.withDayOfMonth(1) + "|" + meter;
                    monthly.merge(key, value, kind.equals("demand") ? Math::max : Double::sum);
                } else {
                    for (int h = 0; h < 24; h++) {
                        double share = kind.equals("roc") ? solar(h) : load(h);
                        double v = kind.equals("demand") ? value / 2.2 * share * 24 : value * share;
                        rows.add(row(String.format("%s %02d:00", day, h), v, meter, unit));
                    }
                }
            }
        }
        monthly.forEach((key, value) -> {
            String[] k = key.split("\\|", 2);
            rows.add(row(k[0], value, k[1], unit));
        });
        return rows;
    }

    static Map<String, Object> row(String date, double value, Object meter, String unit) {
        return obj("date", date, "value", money(value), "meter", meter, "unit", unit);
    }

    /** One meter's value for one day. */
    static double daily(Map<String, Object> a, Map<String, Object> cfg, String service, String kind,
                        LocalDate day, String meter, int meterCount) {
        double noise = new SplittableRandom(Objects.hash(AccountRoutes.name(a), meter, day.toString())).nextDouble();
        int doy = day.getDayOfYear();
        if (kind.equals("roc")) {
            return d(a.get("rocDailyBase")) * (1 + 0.4 * Math.cos(2 * Math.PI * (doy - 172) / 365.0)) * (0.6 + 0.5 * noise);
        }
        double season = switch (service) {
            case "WATER" -> 1 + 0.3 * Math.cos(2 * Math.PI * (doy - 196) / 365.0);
            case "GAS" -> 1 + 0.6 * Math.cos(2 * Math.PI * (doy - 15) / 365.0);
            default -> 1 + 0.25 * Math.cos(4 * Math.PI * (doy - 15) / 365.0);
        };
        double consumption = d(cfg.get("dailyBase")) * season * (0.85 + 0.3 * noise) / meterCount;
        return switch (kind) {
            case "cost" -> consumption * d(cfg.get("rate")) + d(cfg.get("dailyCharge")) / meterCount;
            case "demand" -> consumption / 24 * (cfg.get("peakFactor") == null ? 2.0 : d(cfg.get("peakFactor")))
                    * (0.9 + 0.2 * noise);
            default -> consumption;
        };
    }

    /** Share of a day's use in hour h: morning and evening peaks. */
    static double load(int h) {
        double total = 0;
        for (int i = 0; i < 24; i++) total += loadWeight(i);
        return loadWeight(h) / total;
    }

    private static double loadWeight(int h) {
        return 0.6 + 0.5 * Math.exp(-Math.pow(h - 8, 2) / 6) + 0.9 * Math.exp(-Math.pow(h - 19, 2) / 8);
    }

    /** Share of a day's generation in hour h: daylight only. */
    static double solar(int h) {
        double total = 0;
        for (int i = 6; i <= 18; i++) total += Math.sin(Math.PI * (i - 6) / 12);
        return Math.max(0, Math.sin(Math.PI * (h - 6) / 12)) / total;
    }
}
