// Stand-in for the unavailable Bolt consumer SDK (com.bolt.consumersdk): a plain local tokeniser
// that lets the app run. It makes no network call; the token is derived from the number itself.
package com.bolt.consumersdk;

import android.os.Handler;
import android.os.Looper;

import com.bolt.consumersdk.domain.CCConsumerAccount;
import com.bolt.consumersdk.domain.CCConsumerCardInfo;
import com.bolt.consumersdk.domain.CCConsumerError;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Process-wide entry point; getApi() gives the tokeniser.
 */
public final class CCConsumer {

    private static final CCConsumer INSTANCE = new CCConsumer();

    private final Api api = new Api();

    private CCConsumer() {
    }

    public static CCConsumer getInstance() {
        return INSTANCE;
    }

    public Api getApi() {
        return api;
    }

    /**
     * True for 12 to 19 digits that pass the Luhn check, e.g. "4111111111111111".
     */
    public static boolean isCardNumberValid(String number) {
        if (number == null || !number.matches("[0-9]{12,19}")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    /**
     * Turns a card number, or a bank account given as "routing/account", into an account: a
     * 16-character token ("9", 11 digits from a SHA-256 of the number, the number's last 4 digits)
     * and an account type, the card brand or ECHK for a bank account. The result or error is
     * delivered on the main thread.
     */
    public static final class Api {

        private volatile String endPoint;

        public void setEndPoint(String endPoint) {
            this.endPoint = endPoint;
        }

        public void generateAccountForCard(CCConsumerCardInfo cardInfo, CCConsumerTokenCallback callback) {
            Handler handler = new Handler(Looper.getMainLooper());
            String number = cardInfo == null ? null : cardInfo.getCardNumber();
            String error = null;
            String accountType = null;
            String lastFour = null;

            if (!hasHost(endPoint)) {
                error = "Invalid endpoint: " + endPoint;
            } else if (number == null || number.isEmpty()) {
                error = "Card number is required";
            } else if (number.contains("/")) {
                String[] parts = number.split("/", -1);
                if (parts.length != 2 || !isRoutingNumberValid(parts[0]) || !parts[1].matches("[0-9]{4,17}")) {
                    error = "Invalid bank account";
                } else {
                    accountType = "ECHK";
                    lastFour = parts[1].substring(parts[1].length() - 4);
                }
            } else if (!isCardNumberValid(number)) {
                error = "Invalid card number";
            } else {
                accountType = brandOf(number);
                lastFour = number.substring(number.length() - 4);
            }

            if (error != null) {
                CCConsumerError consumerError = new CCConsumerError();
                consumerError.setResponseCode(400);
                consumerError.setResponseMessage(error);
                handler.post(() -> callback.onCCConsumerTokenResponseError(consumerError));
            } else {
                CCConsumerAccount account = new CCConsumerAccount(token(number, lastFour), accountType);
                handler.post(() -> callback.onCCConsumerTokenResponse(account));
            }
        }

        private static boolean hasHost(String url) {
            try {
                return url != null && new URI(url).getHost() != null;
            } catch (Exception e) {
                return false;
            }
        }

        /**
         * Nine digits whose ABA checksum (weights 3, 7, 1) is a multiple of 10, e.g. "011000015".
         */
        private static boolean isRoutingNumberValid(String routing) {
            if (!routing.matches("[0-9]{9}")) {
                return false;
            }
            int[] weights = {3, 7, 1};
            int sum = 0;
            for (int i = 0; i < 9; i++) {
                sum += (routing.charAt(i) - '0') * weights[i % 3];
            }
            return sum % 10 == 0;
        }

        /**
         * The brand from the leading digits, named as the app's PaymentType constants.
         */
        private static String brandOf(String number) {
            int two = Integer.parseInt(number.substring(0, 2));
            int three = Integer.parseInt(number.substring(0, 3));
            int four = Integer.parseInt(number.substring(0, 4));
            if (number.startsWith("4")) {
                return "VISA";
            } else if (two == 34 || two == 37) {
                return "AMEX";
            } else if ((two >= 51 && two <= 55) || (four >= 2221 && four <= 2720)) {
                return "MC";
            } else if (four == 6011 || two == 65 || (three >= 644 && three <= 649)) {
                return "DISC";
            } else if (four >= 3528 && four <= 3589) {
                return "JCB";
            } else if (two == 36 || two == 38 || (three >= 300 && three <= 305)) {
                return "DINERS";
            } else if (two == 50 || (two >= 56 && two <= 69)) {
                return "MAESTRO";
            }
            return "OTHER";
        }

        private static String token(String number, String lastFour) {
            try {
                byte[] hash = MessageDigest.getInstance("SHA-256").digest(number.getBytes(StandardCharsets.UTF_8));
                long value = 0;
                for (int i = 0; i < 8; i++) {
                    value = (value << 8) | (hash[i] & 0xff);
                }
                return String.format("9%011d%s", Long.remainderUnsigned(value, 100_000_000_000L), lastFour);
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
