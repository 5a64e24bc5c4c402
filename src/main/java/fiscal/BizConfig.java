/*
 * Holds the settings for one kind of fiscal document: a bizTipus, a display name, start and close
 * command strings, a set of BizFlag options, a footer position and a negative-cash switch. The
 * constructor sets all of them. Every field except the type also has a setter, so the type cannot
 * change once the object is built.
 */
package fiscal;

import java.util.EnumSet;

public class BizConfig
{
    private bizTipus _bizTipus;
    private String _name;
    private String _startCommand;
    private String _closeCommand;
    /**
     * The getter returns this same EnumSet instance, so a caller that adds or removes flags
     * changes this configuration directly.
     */
    private EnumSet<BizFlag> _bizFlags;
    private int footerposition;
    private boolean negativecash;

    public bizTipus getBizTipus() {
        return _bizTipus;
    }

    public String getName() {
        return _name;
    }

    public void setName(String _name) {
        this._name = _name;
    }

    public String getStartCommand() {
        return _startCommand;
    }

    public void setStartCommand(String _startCommand) {
        this._startCommand = _startCommand;
    }

    public String getCloseCommand() {
        return _closeCommand;
    }

    public void setCloseCommand(String _closeCommand) {
        this._closeCommand = _closeCommand;
    }

    public EnumSet<BizFlag> getBizFlags() {
        return _bizFlags;
    }

    public void setBizFlags(EnumSet<BizFlag> _bizFlags) {
        this._bizFlags = _bizFlags;
    }

    public int getFooterposition() {
        return footerposition;
    }

    public void setFooterposition(int footerposition) {
        this.footerposition = footerposition;
    }

    /**
     * @return the NegativeCash
     */
    public boolean isNegativecash() {
        return negativecash;
    }

    /**
     * @param negativecash the negativecash to set
     */
    public void setNegativecash(boolean negativecash) {
        this.negativecash = negativecash;
    }

    /**
     * Values are stored as given, with no checks; a null flag set stays null and getBizFlags
     * returns it.
     */
    public BizConfig(bizTipus _bizTipus, String _name, String _startCommand, String _closeCommand, EnumSet<BizFlag> _bizFlags, int footerposition, boolean negativecash)
    {
        this._bizTipus = _bizTipus;
        this._name = _name;
        this._startCommand = _startCommand;
        this._closeCommand = _closeCommand;
        this._bizFlags = _bizFlags;
        this.footerposition = footerposition;
        this.negativecash = negativecash;
    }
}
