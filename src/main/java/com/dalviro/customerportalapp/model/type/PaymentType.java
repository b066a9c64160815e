/*
 * Lists payment methods, each tied to a drawable resource for its icon and a string resource for
 * its display name. fromName parses a name into a constant and uses OTHER as the catch-all.
 */
package com.dalviro.customerportalapp.model.type;

import com.dalviro.customerportalapp.R;

public enum PaymentType {

    VISA(R.drawable.visa, R.string.payment_type_visa),
    MC(R.drawable.mastercard, R.string.payment_type_mastercard),
    AMEX(R.drawable.amex, R.string.payment_type_american_express),
    DINERS(R.drawable.diners, R.string.payment_type_diners_card),
    DISC(R.drawable.discover, R.string.payment_type_discover),
    MAESTRO(R.drawable.maestro, R.string.payment_type_maestro),
    JCB(R.drawable.jcb, R.string.payment_type_jcb),
    /**
     * ECHK and ESAV share the same check drawable, so the icon alone cannot tell them apart; isAch
     * returns true for exactly these two.
     */
    ECHK(R.drawable.check, R.string.payment_type_echk),
    ESAV(R.drawable.check, R.string.payment_type_esav),
    OTHER(R.drawable.credit, R.string.payment_type_other);

    private final int imageResourceId;
    private final int nameResourceId;

    PaymentType(int imageResourceId, int nameResourceId) {
        this.imageResourceId = imageResourceId;
        this.nameResourceId = nameResourceId;
    }

    public int getNameResourceId() {
        return nameResourceId;
    }

    public int getImageResourceId() {
        return imageResourceId;
    }

    public boolean isAch() {
        return this == ECHK || this == ESAV;
    }

    /**
     * valueOf is exact and case-sensitive, so "VISA" gives VISA. By contrast "visa", an unknown
     * name, or null all throw inside valueOf, land in the catch, and return OTHER, so callers
     * never get null back.
     */
    public static PaymentType fromName(String name) {
        try {
            return PaymentType.valueOf(name);
        } catch (Exception e) {
            return OTHER;
        }
    }
}
