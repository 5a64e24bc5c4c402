package fiscal;

// <editor-fold defaultstate="collapsed" desc="This is to be used as BizFlag"> 
public enum BizFlag
{
    /// <summary>
    /// Technical flags
    /// </summary>
    NOTHING,
    /// <summary>
    /// print the whole Tetelek in bon
    /// </summary>
    PRINT_TETELEK,
    /// <summary>
    /// print the Payment(Teli) list in bon
    /// </summary> 
    PRINT_PAY,
    /// <summary>
    /// print the 'postai feladoveny' barcode readable text in bon
    /// </summary>
    PRINT_BCL,
    /// <summary>
    /// print SUBTOTAL line in bon
    /// </summary>
    PRINT_SUBTOTAL,
    /// <summary>
    /// print TOTAL line in bon
    /// </summary>
    PRINT_TOTAL,
    /// <summary>
    /// print PAY CHANGE back line in bon
    /// </summary>
    PRINT_CHANGE,
    /// <summary>
    /// print the summary title above the itemlist
    /// </summary>
    PRINT_TETEL_FEJLEC,
    /// <summary>
    /// print REFUND TOTAL line in bon
    /// </summary>
    PRINT_REFUNDTOTAL,
    /// <summary>
    /// print payable (invert) sign of the CHANGE line in bon
    /// </summary>
    INVERT_CHANGE,
    /// <summary>
    /// show amount of money in cashdrawer at finish button
    /// </summary>
    SHOW_MONEY,
    /// <summary>
    /// check if amount of money in cashdrawer is greater than payed amount on cancelbon
    /// </summary>
    CHECK_DRAWER_CONTENT,
    AVAILABLE_FOR_CONTRACTOR_FUEL,
    AVAILABLE_FOR_CONTRACTOR_SHOP,
    AVAILABLE_FOR_CONTRACTOR_COMMON
}
// </editor-fold>
