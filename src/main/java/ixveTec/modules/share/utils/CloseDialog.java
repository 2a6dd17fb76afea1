package ixveTec.modules.share.utils;

import java.awt.Dialog;

/**
 * Handed to a caller with a chosen value, so the caller can close the dialog that chose it.
 */
public class CloseDialog {
	
	private Dialog dialog;
	
	public CloseDialog(Dialog dialog) {
		this.dialog = dialog;
	}
	
	public void close() {
		dialog.setVisible(false);
	}
}
