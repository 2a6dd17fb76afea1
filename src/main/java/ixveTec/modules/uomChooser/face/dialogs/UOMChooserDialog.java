/*
 * Shows a Swing dialog that lists units of measure as a two-level tree table, with groups above
 * their units, read from UOMChooserService. When Use is pressed it passes the chosen "group: unit"
 * string to a registered Callback. create caches one dialog per parent Frame or Dialog in a static
 * map, so later calls for that window reuse it until clearUpFirst drops it. Each setVisible(true)
 * clears and rebuilds every component through initComponents and myInit, then reselects the last
 * selectedValue. A tree selection runs processSelectedValue, which stores the string and enables
 * Use only for unit rows. The UOM button opens a maintenance panel, and the tree is rebuilt
 * afterwards if the service's unit count has changed.
 */
package ixveTec.modules.uomChooser.face.dialogs;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;
import org.jdesktop.swingx.JXTreeTable;
import org.jdesktop.swingx.decorator.AlternateRowHighlighter;
import org.jdesktop.swingx.treetable.DefaultMutableTreeTableNode;
import org.jdesktop.swingx.treetable.DefaultTreeTableModel;
import org.jdesktop.swingx.treetable.TreeTableNode;

import ixveTec.modules.maintenance.UOM.face.panels.UnitOfMeasuresPanel;
import ixveTec.modules.share.utils.CenterViewDialog;
import ixveTec.modules.share.utils.CloseDialog;
import ixveTec.modules.share.utils.ComponentManager;
import ixveTec.modules.uomChooser.subjects.UOMChooserService;

public class UOMChooserDialog extends javax.swing.JDialog {
	
	/**
	 * Self reference, set only by create for a newly built dialog; nullify hides the dialog
	 * through it and then clears it.
	 */
	private UOMChooserDialog myRef;
	
	/** Creates new form UOM */
	private UOMChooserDialog(java.awt.Frame parent, boolean modal) {
		super(parent, modal);
		// Components are built here so the dialog has content and a model before it is first
		// shown, although setVisible(true) discards and rebuilds them anyway.
		initComponents();
		myInit();
	}
	
	/**
	 * Same as the Frame form; create picks this one when the parent window is a Dialog.
	 */
	private UOMChooserDialog(java.awt.Dialog parent, boolean modal) {
		super(parent, modal);
		initComponents();
		myInit();
	}
	
	/**
	 * Builds a dialog with no parent that is not put in dialogContainer, so create never returns
	 * it and myRef stays unset.
	 */
	public UOMChooserDialog() {
		
		initComponents();
		
		myInit();
		
	}
	
	private void setThisRef(UOMChooserDialog myRef) {
		this.myRef = myRef;
	}
	
	/**
	 * Holds one dialog per parent window, keyed by the window object; create adds entries and only
	 * clearUpFirst removes them, so the map keeps both the window and the dialog referenced until
	 * then.
	 */
	private static Map<Object, UOMChooserDialog> dialogContainer = new HashMap<Object, UOMChooserDialog>();
	/**
	 * Receiver of the chosen value; when none is set, Use does nothing.
	 */
	private Callback callback;
	/**
	 * Unit count from the service at the last model build; hasUomChanged compares it with the
	 * current count.
	 */
	private int lastCount;
	
	/**
	 * Only forgets the cached dialog, so the next create for this parent builds a new one; the old
	 * dialog is neither hidden nor disposed here.
	 */
	public static void clearUpFirst(Window parent) {
		if (dialogContainer.containsKey(parent)) {
			dialogContainer.remove(parent);
		}
	}
	
	/**
	 * Returns the cached dialog for this parent, or builds, caches and logs a new one. A parent
	 * that is neither a Frame nor a Dialog, including null, gets null back and nothing is cached.
	 */
	public static UOMChooserDialog create(Window parent, boolean modal) {
		if (parent instanceof Frame) {
			UOMChooserDialog dialog = dialogContainer.get(parent);
			if (dialog == null) {
				dialog = new UOMChooserDialog((Frame) parent, modal);
				dialogContainer.put(parent, dialog);
				Logger.getAnonymousLogger().info(
						"instances: " + dialogContainer.size());
				dialog.setThisRef(dialog);
				return dialog;
			} else {
				// A reused dialog takes the modality of the latest caller, so one first made modal
				// becomes modeless if create is later called with false.
				dialog.setModal(modal);
				return dialog;
			}
		} else if (parent instanceof Dialog) {
			UOMChooserDialog dialog = dialogContainer.get(parent);
			if (dialog == null) {
				dialog = new UOMChooserDialog((Dialog) parent, modal);
				dialogContainer.put(parent, dialog);
				Logger.getAnonymousLogger().info(
						"instances: " + dialogContainer.size());
				dialog.setThisRef(dialog);
				return dialog;
			} else {
				dialog.setModal(modal);
				return dialog;
			}
		} else {
			return null;
		}
	}
	
	/**
	 * Standalone launcher that shows a modal dialog over a new JFrame that is never made visible;
	 * setVisible blocks until the dialog is hidden, and the finally block then exits the JVM.
	 */
	public static void main(String args[]) {
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		java.awt.EventQueue.invokeLater(new Runnable() {
			
			public void run() {
				try {
					UOMChooserDialog dialog = UOMChooserDialog.create(
							new javax.swing.JFrame(), true);
					dialog.setVisible(true);
				} catch (Exception e) {
					throw new RuntimeException(e);
				} finally {
					System.exit(0);
				}
			}
		});
	}
	
	/**
	 * The content is rebuilt before super.setVisible(true), which blocks for a modal dialog, so
	 * each show reads the units afresh. The rebuild makes new components, so the last selected
	 * value (picked or given to loadSelectedUom) is selected again in them.
	 */
	public void setVisible(boolean visible) {
		if (visible) {
			/* rebuild the content each time the dialog is shown */
			getContentPane().removeAll();
			initComponents();
			myInit();
			// selectedValue starts empty, and in that case loadSelectedUom returns at once and
			// nothing is selected.
			loadSelectedUom(selectedValue);
			repaint();
			validate();
		}
		super.setVisible(visible);
	}
	
	public JPanel getSurface() {
		// The cast holds because initComponents only sets a layout on the default content pane,
		// which a JDialog creates as a JPanel.
		return (JPanel) this.getContentPane();
	}
	
	/**
	 * Does not remove the dialog from dialogContainer, so create still returns this same dialog
	 * for its parent.
	 */
	public void nullify() {
		this.myRef.setVisible(false);
		this.myRef = null;
	}
	
	/**
	 * Model with a single column whose cell value is the node itself, so each row shows a group
	 * name or a unit name.
	 */
	public static class UomTreeTableModel extends DefaultTreeTableModel {
		
		public UomTreeTableModel(TreeTableNode root) {
			super(root);
		}
		
		@Override
		public Object getChild(Object parent, int index) {
			try {
				// Nodes are read directly as TreeTableNode; any failure, such as a bad cast or
				// index, falls back to the superclass lookup.
				return ((TreeTableNode) parent).getChildAt(index);
			} catch (Exception ex) {
				return super.getChild(parent, index);
			}
		}
		
		@Override
		public int getChildCount(Object parent) {
			try {
				return ((TreeTableNode) parent).getChildCount();
			} catch (Exception ex) {
				return super.getChildCount(parent);
			}
		}
		
		@Override
		public int getColumnCount() {
			return 1;
		}
		
		@Override
		public String getColumnName(int column) {
			return "Unit Of Measure";
		}
		
		@Override
		public Object getValueAt(Object node, int column) {
			return node;
		}
	}
	
	/** This method is called from within the constructor to
	 * initialize the form.
	 * WARNING: Do NOT modify this code. The content of this method is
	 * always regenerated by the Form Editor.
	 */
	// <editor-fold defaultstate="collapsed" desc="Generated Code">
	//GEN-BEGIN:initComponents
	private void initComponents() {
        uomScroller = new JScrollPane();
        uomTreeTable = new JXTreeTable();
        cancelButton = new JButton();
        useButton = new JButton();
        uomButton = new JButton();

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        // These names are the keys under which initComponentManager registers the components.
        setName("IxveTec.Modules.Maintenance.PROD.UnitOfMeasureDialog");
        uomScroller.setName("IxveTec.Modules.Maintenance.PROD.UnitOfMeasureDialog.uomScroller");

        uomTreeTable.setFocusable(false);
        uomTreeTable.setName("IxveTec.Modules.Maintenance.PROD.UnitOfMeasureDialog.uomTreeTable");
        uomTreeTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Each selection change recomputes selectedValue and whether Use is enabled.
        uomTreeTable.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent evt) {
                uomTreeTableValueChanged(evt);
            }
        });
        uomScroller.setViewportView(uomTreeTable);

        cancelButton.setText("Cancel");
        cancelButton.setFocusable(false);
        cancelButton.setName("IxveTec.Modules.Maintenance.PROD.UnitOfMeasureDialog.cancelButton");
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });

        useButton.setText("Use");
        // Use stays disabled until processSelectedValue sees a unit row selected.
        useButton.setEnabled(false);
        useButton.setFocusable(false);
        useButton.setName("IxveTec.Modules.Maintenance.PROD.UnitOfMeasureDialog.useButton");
        useButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                useButtonActionPerformed(evt);
            }
        });

        uomButton.setText("UOM");
        uomButton.setFocusable(false);
        uomButton.setName("IxveTec.Modules.Maintenance.PROD.UnitOfMeasureDialog.uomButton");
        uomButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                uomButtonActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(uomScroller, GroupLayout.DEFAULT_SIZE, 226, Short.MAX_VALUE)
                    .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                        .add(uomButton)
                        .addPreferredGap(LayoutStyle.RELATED, 35, Short.MAX_VALUE)
                        .add(useButton, GroupLayout.PREFERRED_SIZE, 65, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(cancelButton)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(uomScroller, GroupLayout.PREFERRED_SIZE, 241, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED, 14, Short.MAX_VALUE)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(cancelButton)
                    .add(useButton)
                    .add(uomButton))
                .addContainerGap())
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents
	
	private void cancelButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_cancelButtonActionPerformed
		// Only hides the dialog; selectedValue keeps the last pick, so the next show selects it
		// again.
		setVisible(false);
	}//GEN-LAST:event_cancelButtonActionPerformed
	
	/**
	 * Receives the chosen "group: unit" string together with a CloseDialog made from this dialog;
	 * Use itself does not hide the dialog.
	 */
	public interface Callback {
		public void passSelectedValue(CloseDialog closeHandle, String value);
	}
	
	public void setCallback(Callback callback) {
		this.callback = callback;
	}
	
	private void useButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_useButtonActionPerformed
		System.out.println("selectedValue: " + selectedValue);
		if (callback != null) {
			callback.passSelectedValue(new CloseDialog(this), selectedValue);
		}
	}//GEN-LAST:event_useButtonActionPerformed
	
	/**
	 * Only the count is compared, so if the service reports 12 units both before and after an
	 * edit, the method reports no change.
	 */
	private boolean hasUomChanged() {
		int latestCount = UOMChooserService.haveIt().getUnitCount();
		if (lastCount != latestCount) {
			return true;
		}
		return false;
	}
	
	private void reloadUom() {
		if (!hasUomChanged()) {
			return;
		}
		// Rebuilds the model from the service and records the new count, so the next check
		// compares against what is now shown.
		initTreeTableModel();
		
	}
	
	private void uomButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_uomButtonActionPerformed
		{
			// cancel is reset here and set to true by the panel's close callback; if that callback
			// runs during login, the modal dialog is not shown.
			cancel = false;
			final CenterViewDialog dialog = new CenterViewDialog(this,
					"Unit Of Measure", true);
			UnitOfMeasuresPanel panel = new UnitOfMeasuresPanel();
			panel.setPreferredSize(new java.awt.Dimension(600, 400));
			panel.setCallback(new UnitOfMeasuresPanel.Callback() {
				
				public void close() {
					cancel = true;
					dialog.setVisible(false);
					// The reload runs after the maintenance dialog is hidden, so units added or
					// removed there appear in the tree.
					reloadUom();
				}
			});
			dialog.add(panel);
			dialog.pack();
			// it is preferable to use pack before setting the location relative
			// to the parent
			dialog.setLocationRelativeTo(this);
			panel.login();
			if (!cancel) {
				dialog.setVisible(true);
			}
		}
	}//GEN-LAST:event_uomButtonActionPerformed
	
	/**
	 * Set by the maintenance panel's close callback and checked right after login.
	 */
	private boolean cancel;
	
	/**
	 * Last chosen value in the form "group: unit", for example "Weight: kg"; it stays empty until
	 * a unit is picked or loaded.
	 */
	private String selectedValue = "";
	
	// Variables declaration - do not modify//GEN-BEGIN:variables
	private JButton cancelButton;
	private JButton uomButton;
	private JScrollPane uomScroller;
	private JXTreeTable uomTreeTable;
	private JButton useButton;
	// End of variables declaration//GEN-END:variables 
	
	private void processSelectedValue() {
		// Only a path of three nodes (root, group, unit) counts as a unit. A group row has two
		// nodes, and no selected row gives no path; both disable Use and leave selectedValue
		// unchanged.
		int row = uomTreeTable.getSelectedRow();
		TreePath treePath = uomTreeTable.getPathForRow(row);
		if (treePath == null || treePath.getPathCount() != 3) {
			useButton.setEnabled(false);
			return;
		}
		TreeNode childNode = (TreeNode) treePath.getLastPathComponent();
		TreeNode parentNode = childNode.getParent();
		String groupName = parentNode.toString();
		String unitName = childNode.toString();
		// A unit node "kg" under the group "Weight" gives "Weight: kg", the form that
		// loadSelectedUom splits at the colon.
		selectedValue = groupName + ": " + unitName;
		Logger.getAnonymousLogger().info(selectedValue);
		useButton.setEnabled(true);
	}
	
	private void uomTreeTableValueChanged(TreeSelectionEvent evt) {//GEN-FIRST:event_uomTreeTableValueChanged
		processSelectedValue();
	}//GEN-LAST:event_uomTreeTableValueChanged
	
	/**
	 * Must run after initComponents, since every step works on the components it creates.
	 */
	private void myInit() {
		initComponentManager();
		initTreeTableSelection();
		initTreeTableModel();
		initKeyShortcuts();
	}
	
	private void initKeyShortcuts() {
		getRootPane().getActionMap().put("esc", new AbstractAction("esc") {
			
			public void actionPerformed(ActionEvent e) {
				// Escape goes through the Cancel button, so it has exactly the effect of clicking
				// it.
				cancelButton.doClick();
			}
		});
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "esc");
	}
	
	/**
	 * Takes the text before the first colon as the group and the next colon-separated piece as the
	 * unit, trimming both; for "A: b: c" that gives "A" and "b". Empty input returns at once.
	 * Input without a colon makes the second nextToken throw NoSuchElementException. A name that
	 * matches nothing selects nothing.
	 */
	public void loadSelectedUom(String selection) {
		if (selection.equals("")) {
			return;
		}
		StringTokenizer token = new StringTokenizer(selection, ":");
		String groupName = token.nextToken().trim();
		String unitName = token.nextToken().trim();
		TreeNode nodeRoot = (TreeNode) uomTreeTable.getTreeTableModel().getRoot();
		Enumeration enmGroup = nodeRoot.children();
		while (enmGroup.hasMoreElements()) {
			TreeNode nodeGroup = (TreeNode) enmGroup.nextElement();
			if (groupName.equals(nodeGroup.toString())) {
				Enumeration enmUnit = nodeGroup.children();
				// The group's child index under the root is used as its table row to get the
				// group's path; for example, the third group is read from row 2.
				int idxGroup = nodeRoot.getIndex(nodeGroup);
				TreePath pathGroup = uomTreeTable.getPathForRow(idxGroup);
				while (enmUnit.hasMoreElements()) {
					TreeNode nodeUnit = (TreeNode) enmUnit.nextElement();
					if (unitName.equals(nodeUnit.toString())) {
						TreePath pathUnit = pathGroup.pathByAddingChild(nodeUnit);
						uomTreeTable.getRowForPath(pathUnit);
						// Setting the selection fires the tree selection listener, so
						// processSelectedValue updates selectedValue and enables Use.
						uomTreeTable.getTreeSelectionModel().setSelectionPath(
								pathUnit);
						uomTreeTable.scrollPathToVisible(pathUnit);
					}
				}
			}
		}
		
	}
	
	private void initTreeTableSelection() {
		uomTreeTable.setSortable(true);
		uomTreeTable
				.getTreeSelectionModel()
				.setSelectionMode(
						TreeSelectionModel.SINGLE_TREE_SELECTION);
	}
	
	/**
	 * Maps each group name to its unit names, read fresh from the service on every model build.
	 */
	private Map<String, Set<String>> getGroupMap() {
		return UOMChooserService.haveIt().getUomGroups();
	}
	
	private void initTreeTableModel() {
		noTreeIcon(uomTreeTable);
		DefaultTreeTableModel treeModel = new UomTreeTableModel(
				createNode(getGroupMap()));
		
		uomTreeTable.addHighlighter(new AlternateRowHighlighter.UIAlternateRowHighlighter());
		uomTreeTable.setTreeTableModel(treeModel);
		// Recorded after the build so that hasUomChanged compares against the units now shown.
		lastCount = UOMChooserService.haveIt().getUnitCount();
	}
	
	/**
	 * Builds a root, then one child per group key, then one leaf per unit in that group's set, in
	 * the iteration order of the map and its sets. An empty map gives a root with no children.
	 */
	private DefaultMutableTreeTableNode createNode(Map<String, Set<String>> groupMap) {
		DefaultMutableTreeTableNode top = new DefaultMutableTreeTableNode();
		Set<String> keys = groupMap.keySet();
		for (String key : keys) {
			/* add parent */
			DefaultMutableTreeTableNode groupNode = new DefaultMutableTreeTableNode(key);
			Set<String> uoms = groupMap.get(key);
			for (String uom : uoms) {
				/* add child */
				DefaultMutableTreeTableNode uomNode = new DefaultMutableTreeTableNode(
						uom);
				groupNode.add(uomNode);
			}
			top.add(groupNode);
		}
		return top;
	}
	
	/**
	 * Clears all three tree icons so rows show text only.
	 */
	private void noTreeIcon(JXTreeTable treeTable) {
		treeTable.setClosedIcon(null);
		treeTable.setOpenIcon(null);
		treeTable.setLeafIcon(null);
	}
	
	/**
	 * Registers the dialog and four of its components under their names; because it runs on every
	 * rebuild, the new components are registered again under the same names.
	 */
	private void initComponentManager() {
		ComponentManager.register(this, this.getName());
		ComponentManager.register(cancelButton, cancelButton.getName());
		ComponentManager.register(uomButton, uomButton.getName());
		
		ComponentManager.register(uomScroller, uomScroller.getName());
		ComponentManager.register(uomTreeTable, uomTreeTable.getName());
		
	}
	
}
