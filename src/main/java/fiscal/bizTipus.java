package fiscal;

// <editor-fold defaultstate="collapsed" desc="This is to be used as bizTipus"> 
public enum bizTipus
{
    /// <summary>
    /// Technical codes
    /// </summary>
    Napnyitas, Befizetes, Kifizetes, Nyugta, Eszamla, Sztorno, Visszaru, Gongyoleg, Napzaras, Penztarjelentes, Egeszsegkartya, EgeszsegkartyaSztorno, UzemanyagKartya, UzemanyagKartyaSztorno
}
// </editor-fold>
