package hu.evdalin.adelehu.service;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Bizonylatra nyomtatandó szabad sor: szöveg, vonalkód vagy QR kód.
 */
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
@XmlType(name = "FreeLine")
public class FreeLine {

    /**
     *  Megadja, hogy szabad szöveg, vonalkód vagy QR kód nyomtatandó.
     */
    @XmlElement(required = true)
    public FreeLineTypes FreeLineType;

    public int ItemIndex;

    /**
     * A nyomtatandó szöveg.
     */
    public String FreeLineText;

    /**
     * Megadja, hogy milyen grafikus változatban legyen nyomtatva a sor.
     */
    @XmlElement(name = "FreeLineFormat_2", required = true)
    public FreeLineFormat FreeLineFormat;

    /**
     * Megadja, hogy milyen irányban legyen igazítva a szöveges sor.
     */
    @XmlElement(name = "FreeLineAlignment_2", required = true)
    public FreeLineAlignment FreeLineAlignment;
    /**
     * A sor jobbra igazított szövege.
     */
    public String FreeLineRightAlignedText;

    /**
     * Megadja, hogy milyen típusú vonalkódot kell nyomtatni.
     */
    @XmlElement(required = true)
    public BarcodeTypes BarcodeType;

    /**
     * A vonalkód adattartalma.
     */
    public String BarcodeData;

    /**
     * A vonalkód szélessége.
     */
    public int BarcodeWidth;
    /**
     * A vonalkód magassága.
     */
    public int BarcodeHeight;

    /**
     *  A vonalkód szöveges megfelelőjének helye.
     */
    @XmlElement(required = true)
    public BarcodeHRIPositions BarcodeHRIPosition;

    /**
     *  A vonalkód szöveges megfelelőjének betűtípusa.
     */
    public int BarcodeHRIFont;

    /**
     * A vonalkód igazítása.
     */
    @XmlElement(required = true)
    public BarcodeAlignments BarcodeAlignment;

    /**
     * QR kód modell.
     */
    public int QRModel;
    /**
     *  A QR kód mérete.
     */
    public int QRSize;
    /**
     * QR kód hibajavítási szintje.
     */
    public int QRCorrectionLevel;

    /**
     *  A QR kód adattartalma.
     */
    public String QRData;

    /**
     * JAXB calls this constructor before setting fields from XML. Elements absent from the input
     * therefore keep these defaults: no format, left aligned, text line.
     */
    public FreeLine()
    {
        if (FreeLineFormat == null)
            FreeLineFormat = FreeLineFormat.None;
        if (FreeLineAlignment == null)
            FreeLineAlignment = FreeLineAlignment.LeftAligned;
        if (FreeLineType == null)
            FreeLineType = FreeLineTypes.FreeLineText;

    }

    public FreeLine(String FreeLineText)
    {
        this();
        this.FreeLineText=FreeLineText;
    }
    public FreeLine(String FreeLineText, FreeLineAlignment Alignment )
    {
        this();
        this.FreeLineText=FreeLineText;
        this.FreeLineAlignment=Alignment;
    }

    /**
     * Left and right texts share one line. The alignment stays LeftAligned.
     */
    public FreeLine(String LeftText, String RightText)
    {
        this(LeftText);
        FreeLineRightAlignedText = RightText;
    }

    // A \, ? és ; karaktereket hexa escape formára cseréli
    public String GetFreeLineText()
    {
        // Backslash must be escaped first. Otherwise the backslashes added for ? and ; would be
        // escaped again. "a;b" becomes "a\x3Bb". A null FreeLineText throws NullPointerException.
        return FreeLineText.replaceAll("\\\\", "\\\\x5C").
                replaceAll("[?]", "\\\\x3F").
                replaceAll("[;]","\\\\x3B");
    }
    public String GetFreeLineRightAlignedText()
    {
        // Same escaping and order as GetFreeLineText. It throws NullPointerException when no
        // right-aligned text is set.
        return FreeLineRightAlignedText.replaceAll("\\\\", "\\\\x5C").
                replaceAll("[?]", "\\\\x3F").
                replaceAll("[;]","\\\\x3B");
    }

}
