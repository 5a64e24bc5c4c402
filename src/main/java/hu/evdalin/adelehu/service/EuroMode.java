package hu.evdalin.adelehu.service;

/**
 * Az euró átállás üzemmódjai.
 */
public enum EuroMode
{ Forint, Preparation, Transition, Euro
}
