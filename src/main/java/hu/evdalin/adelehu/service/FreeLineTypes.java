/*
 * Kinds of free line; a new FreeLine defaults to FreeLineText.
 */
package hu.evdalin.adelehu.service;

public enum FreeLineTypes {
    FreeLineText, Barcode, Qrcode }
