/*
 * Alignment styles for slip rows; each has a bold variant, and there is also a standalone Bold.
 */
package hu.evdalin.adelehu.eft;

public enum EFTPrinteredRowFormat {
	Center,
	Right,
	Left,
	Justify,
	Bold,
	Paragraph,
	CenterBold,
	RightBold,
	LeftBold,
	JustifyBold,
	ParagraphBold
}
