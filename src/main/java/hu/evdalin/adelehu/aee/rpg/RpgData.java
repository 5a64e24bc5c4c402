/*
 * Holds one immutable RPG record; Lombok @Value makes the fields private final and adds getters,
 * equals, hashCode and toString. The annotated constructor lets Jackson rebuild records from the
 * stored JSON map, with each property name tied to one parameter.
 */
package hu.evdalin.adelehu.aee.rpg;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Value;

@Value
public class RpgData {

    String ap;
    String navver;
    String ver;
    String hash;

    /**
     * These four are the only fields composeFiscalCommand puts into its output, in this order.
     */
    String rpg_hwtip;
    String rpg_hvrev;
    String rpg_swver;
    String rpg_swhash;

    @JsonCreator
    public RpgData(
            @JsonProperty("ap") String ap,
            @JsonProperty("navver") String navver,
            @JsonProperty("ver") String ver,
            @JsonProperty("hash") String hash,
            @JsonProperty("rpg_hwtip") String rpg_hwtip,
            @JsonProperty("rpg_hvrev") String rpg_hvrev,
            @JsonProperty("rpg_swver") String rpg_swver,
            @JsonProperty("rpg_swhash") String rpg_swhash)
    {
        this.ap = ap;
        this.navver = navver;
        this.ver = ver;
        this.hash = hash;

        this.rpg_hwtip = rpg_hwtip;
        this.rpg_hvrev = rpg_hvrev;
        this.rpg_swver = rpg_swver;
        this.rpg_swhash = rpg_swhash;
    }
}
