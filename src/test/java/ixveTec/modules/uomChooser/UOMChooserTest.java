/*
 * UOMChooserDialog and UOMChooserService are run against the fixture data. The tests cover startup
 * through main with Escape, picking a unit, preselecting one by its text, caching one dialog per
 * parent, reading units committed by another connection, and adding a unit through the maintenance
 * dialog opened from the chooser. Each test starts from reset data and disposes every window when
 * it ends.
 */
package ixveTec.modules.uomChooser;

import static ixveTec.modules.uomChooser.Fixture.*;
import static org.junit.Assert.*;

import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.Permission;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JRootPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

import org.jdesktop.swingx.JXTreeTable;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ixveTec.modules.share.utils.CenterViewDialog;
import ixveTec.modules.share.utils.CloseDialog;
import ixveTec.modules.uomChooser.face.dialogs.UOMChooserDialog;
import ixveTec.modules.uomChooser.subjects.UOMChooserService;
import ixveTec.modules.uomChooser.subjects.impl.DefaultUOMChooserService;

public class UOMChooserTest {
	
	@Before
	public void setUp() throws Exception {
		reset();
	}
	
	@After
	public void tearDown() throws Exception {
		disposeAll();
	}
	
	/** Every row's text with all groups expanded. */
	static List<String> rows(final JXTreeTable tree) throws Exception {
		final List<String> rows = new ArrayList<String>();
		edt(() -> {
			tree.expandAll();
			for (int row = 0; row < tree.getRowCount(); row++) {
				rows.add(tree.getValueAt(row, 0).toString());
			}
		});
		return rows;
	}
	
	static UOMChooserDialog shown() throws Exception {
		// Passes false, so the dialog is not modal and setVisible returns inside edt.
		final UOMChooserDialog dialog = UOMChooserDialog.create(new JFrame(), false);
		edt(() -> dialog.setVisible(true));
		return dialog;
	}
	
	@Test
	public void mainShowsSortedGroupsAndEscapeEndsProgram() throws Exception {
		final List<Integer> exits = new ArrayList<Integer>();
		// Allows every permission but records each exit status and throws, so System.exit leaves
		// the test JVM running.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission perm) {
			}
			
			public void checkExit(int status) {
				exits.add(status);
				throw new SecurityException("exit " + status);
			}
		});
		try {
			UOMChooserDialog.main(new String[0]);
			final UOMChooserDialog dialog = showing(UOMChooserDialog.class);
			// The expected order is groups sorted by name, with each group's units sorted below
			// it. Empty, the group with no units, does not appear.
			assertEquals(Arrays.asList("Volume", "l", "ml", "Weight", "g", "kg"),
					rows(find(dialog, "uomTreeTable")));
			edt(() -> {
				JRootPane root = dialog.getRootPane();
				root.dispatchEvent(new KeyEvent(root, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0,
						KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED));
			});
			// Waits up to ten seconds for the Escape key to reach an exit call.
			for (int i = 0; i < 100 && exits.isEmpty(); i++) {
				Thread.sleep(100);
			}
			assertFalse(dialog.isVisible());
			assertEquals(Arrays.asList(0), exits);
		} finally {
			// Always restores the default, so other tests can exit normally.
			System.setSecurityManager(null);
		}
	}
	
	@Test
	public void pickingUnitEnablesUseAndHandsValueToCallback() throws Exception {
		final UOMChooserDialog dialog = shown();
		final List<Object> passed = new ArrayList<Object>();
		dialog.setCallback(new UOMChooserDialog.Callback() {
			public void passSelectedValue(CloseDialog closeHandle, String value) {
				passed.add(value);
				closeHandle.close();
			}
		});
		final JXTreeTable tree = find(dialog, "uomTreeTable");
		final JButton use = find(dialog, "useButton");
		// Expands the tree so the indexes are 0 Volume, 1 l, 2 ml, 3 Weight, 4 g, 5 kg.
		rows(tree);
		final List<Boolean> enabled = new ArrayList<Boolean>();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// Captures standard output so the printed "selectedValue" line can be checked. It is
		// restored in finally.
		System.setOut(new PrintStream(out, true));
		try {
			edt(() -> {
				// Row 5 is kg, a unit, which enables Use. Row 3 is the group Weight, which
				// disables it.
				tree.setRowSelectionInterval(5, 5);
				enabled.add(use.isEnabled());
				tree.setRowSelectionInterval(3, 3);
				enabled.add(use.isEnabled());
				tree.setRowSelectionInterval(5, 5);
				use.doClick();
			});
		} finally {
			System.setOut(stdout);
		}
		// The callback receives the value as "group: unit" and closes the dialog through the
		// handle it is given.
		assertEquals(Arrays.asList(true, false), enabled);
		assertTrue(out.toString().contains("selectedValue: Weight: kg"));
		assertEquals(Arrays.asList("Weight: kg"), passed);
		assertFalse(dialog.isVisible());
	}
	
	@Test
	public void loadSelectedUomSelectsThatUnit() throws Exception {
		final UOMChooserDialog dialog = shown();
		final JXTreeTable tree = find(dialog, "uomTreeTable");
		final List<Object> selected = new ArrayList<Object>();
		edt(() -> {
			dialog.loadSelectedUom("Volume: ml");
			selected.add(tree.getTreeSelectionModel().getSelectionPath().getLastPathComponent());
			// An empty string leaves the earlier selection unchanged, as the assertSame below
			// checks.
			dialog.loadSelectedUom("");
			selected.add(tree.getTreeSelectionModel().getSelectionPath().getLastPathComponent());
		});
		assertEquals("ml", selected.get(0).toString());
		assertSame(selected.get(0), selected.get(1));
		assertTrue(((JButton) find(dialog, "useButton")).isEnabled());
	}
	
	@Test
	public void createKeepsOneDialogPerParent() throws Exception {
		JFrame frame = new JFrame();
		UOMChooserDialog first = UOMChooserDialog.create(frame, true);
		// The same frame returns the cached dialog, and the later false flag is applied to it.
		assertSame(first, UOMChooserDialog.create(frame, false));
		assertFalse(first.isModal());
		UOMChooserDialog forDialog = UOMChooserDialog.create(new JDialog(), true);
		assertNotNull(forDialog);
		assertNotSame(first, forDialog);
		// A JWindow parent and a null parent both give null.
		assertNull(UOMChooserDialog.create(new JWindow(), true));
		assertNull(UOMChooserDialog.create(null, true));
		// Drops the cached dialog, so the next create for this frame builds a new one.
		UOMChooserDialog.clearUpFirst(frame);
		assertNotSame(first, UOMChooserDialog.create(frame, true));
	}
	
	@Test
	public void serviceSeesUnitsCommittedElsewhere() throws Exception {
		UOMChooserService service = UOMChooserService.haveIt();
		assertTrue(service instanceof DefaultUOMChooserService);
		assertEquals(4, service.getUnitCount());
		assertEquals("{Volume=[l, ml], Weight=[g, kg]}", service.getUomGroups().toString());
		// A separate connection adds lb to Weight. The service's next reads show it, counting 5
		// units.
		try (Connection conn = db()) {
			conn.createStatement().executeUpdate(
					"INSERT INTO UNIT_OF_MEASURE (NAME, UNIT_OF_MEASURE_CATEGORY_ID) VALUES ('lb', 1)");
		}
		assertEquals(5, service.getUnitCount());
		assertEquals("{Volume=[l, ml], Weight=[g, kg, lb]}", service.getUomGroups().toString());
	}
	
	@Test
	public void uomButtonAddsUnitAndCloseReloadsChooser() throws Exception {
		final UOMChooserDialog dialog = shown();
		final JButton uom = find(dialog, "uomButton");
		// invokeLater, because the maintenance dialog opened by this click is modal and would
		// block edt.
		SwingUtilities.invokeLater(() -> uom.doClick(0));
		CenterViewDialog maintenance = showing(CenterViewDialog.class);
		assertEquals("Unit Of Measure", maintenance.getTitle());
		final JTable table = find(maintenance, "unitTable");
		assertEquals(4, table.getRowCount());
		final JTextField group = find(maintenance, "groupField");
		final JTextField unit = find(maintenance, "unitField");
		final JButton add = find(maintenance, "addButton");
		final JButton close = find(maintenance, "closeButton");
		edt(() -> {
			group.setText("Length");
			// The group Length does not exist yet, so add creates it. The unit is saved trimmed to
			// "m".
			unit.setText(" m ");
			add.doClick();
		});
		assertEquals(5, table.getRowCount());
		edt(() -> close.doClick());
		assertFalse(maintenance.isVisible());
		// Closing the maintenance dialog reloads the chooser, so Length now sorts before Volume.
		assertEquals(Arrays.asList("Length", "m", "Volume", "l", "ml", "Weight", "g", "kg"),
				rows(find(dialog, "uomTreeTable")));
	}
}
