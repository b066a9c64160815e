package com.dalviro.customerportalapp.model.customerportal;

/**
 * A stored card or bank account. It is passed between screens through JSONUtil.toJSONObject, which
 * writes a key for each getter, so every property here has one.
 */
public class PaymentMethod {
    /**
     * An int, while UnifiedPayment ids are longs.
     */
    private int id;
    /**
     * A PaymentType name, e.g. VISA or ECHK; unknown names read as OTHER.
     */
    private String source;
    /**
     * The gateway token; its last four characters are shown to the user.
     */
    private String token;
    private String payeeName;
    /**
     * "MMYY" for cards, empty or null for bank accounts.
     */
    private String expirationDate;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getPayeeName() {
        return payeeName;
    }

    public void setPayeeName(String payeeName) {
        this.payeeName = payeeName;
    }

    /**
     * Check for both null and empty before treating a method as a card. TextUtil.isEmpty covers
     * both, and blank text as well.
     */
    public String getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(String expirationDate) {
        this.expirationDate = expirationDate;
    }

    /**
     * Writes the whole token, unlike the screens, which show only its last four characters.
     */
    @Override
    public String toString() {
        return "PaymentMethod{" +
                "id=" + id +
                ", source='" + source + '\'' +
                ", token='" + token + '\'' +
                ", payeeName='" + payeeName + '\'' +
                ", expirationDate='" + expirationDate + '\'' +
                '}';
    }
}
