package ru.telsadex.pravorostamobile.PayAlfabank.model.json;

/**
 * One entry of the card choice: a saved card (a gateway binding) or the "newcard" entry. A Java
 * bean, so the view model's setX/getX calls and the screens' property reads both reach it.
 */
public class AlfabankCardJSON {
    private String bindingId = "";
    private String maskedPan = "";
    private String expiryDate = "";
    private String paymentWay = "";
    private String displayLabel = "";
    private String bindingCategory = "";
    private boolean selected = false;

    public String getBindingId() { return bindingId; }
    public void setBindingId(String bindingId) { this.bindingId = bindingId; }
    public String getMaskedPan() { return maskedPan; }
    public void setMaskedPan(String maskedPan) { this.maskedPan = maskedPan; }
    public String getExpiryDate() { return expiryDate; }
    public void setExpiryDate(String expiryDate) { this.expiryDate = expiryDate; }
    public String getPaymentWay() { return paymentWay; }
    public void setPaymentWay(String paymentWay) { this.paymentWay = paymentWay; }
    public String getDisplayLabel() { return displayLabel; }
    public void setDisplayLabel(String displayLabel) { this.displayLabel = displayLabel; }
    public String getBindingCategory() { return bindingCategory; }
    public void setBindingCategory(String bindingCategory) { this.bindingCategory = bindingCategory; }
    public boolean isSelected() { return selected; }
    public void setSelected(boolean selected) { this.selected = selected; }
}
