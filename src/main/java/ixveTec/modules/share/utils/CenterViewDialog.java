/*
 * A JDialog owned by another dialog, built only through the superclass constructor.
 */
package ixveTec.modules.share.utils;

import java.awt.Dialog;

import javax.swing.JDialog;

public class CenterViewDialog extends JDialog {
	
	public CenterViewDialog(Dialog owner, String title, boolean modal) {
		super(owner, title, modal);
	}
}
