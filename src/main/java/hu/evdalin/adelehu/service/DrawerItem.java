/*
 * Holds one drawer entry, which is a payment type with its name, another name and an amount; the
 * constructor sets all four public fields.
 */
package hu.evdalin.adelehu.service;

/**
 * A fiók tartalmának egy tétele fizetési módonként.
 */
public class DrawerItem {
    public DrawerItem(PaymentType paymentType, String paymentName, String otherName, double value) {
        PaymentType = paymentType;
        OtherName = otherName;
        Value = value;
        PaymentName = paymentName;
    }
    
    public PaymentType PaymentType;
    public  String     PaymentName;
    public  String     OtherName;

    public  double     Value;
}
