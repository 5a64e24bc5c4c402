/*
 * Carries up to eight header lines, the first two being the first and second printed lines, and an
 * optional tax id that starts as null.
 */
package hu.evdalin.adelehu.service;

public class IdentityData {

	public String Header1;// elsõ nyomtatott sor
	public String Header2;// második nyomtatott sor
	public String Header3;
	public String Header4;
	public String Header5;
	public String Header6;
	public String Header7;
	public String Header8;
	
	public String Taxid=null;
	
}
