/*
 * Drives UnitOfMeasuresPanel on the Swing thread against the fixture data, which has four units.
 * The add test checks that a blank unit is refused and nothing is saved. The delete test checks
 * that a click with no selection changes nothing and that deleting a selected row removes it from
 * both the table and the database.
 */
package ixveTec.modules.maintenance.UOM.face.panels;

import static ixveTec.modules.uomChooser.Fixture.*;
import static org.junit.Assert.*;

import java.sql.ResultSet;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ixveTec.modules.uomChooser.subjects.UOMChooserService;

public class UnitOfMeasuresPanelTest {
	
	private UnitOfMeasuresPanel panel;
	
	@Before
	public void setUp() throws Exception {
		reset();
		panel = new UnitOfMeasuresPanel();
		edt(() -> panel.login());
	}
	
	@After
	public void tearDown() throws Exception {
		disposeAll();
	}
	
	@Test
	public void addWithEmptyUnitSavesNothingAndSaysSo() throws Exception {
		final JTextField group = find(panel, "groupField");
		final JTextField unit = find(panel, "unitField");
		final JButton add = find(panel, "addButton");
		edt(() -> {
			group.setText("Weight");
			unit.setText("  ");
		});
		// invokeLater instead of edt, because the message dialog is modal and would block
		// invokeAndWait until it closed.
		SwingUtilities.invokeLater(() -> add.doClick());
		final JDialog message = showing(JDialog.class);
		edt(() -> message.dispose());
		// Still four units, as the fixture left it.
		assertEquals(4, UOMChooserService.haveIt().getUnitCount());
	}
	
	@Test
	public void deleteRemovesSelectedUnit() throws Exception {
		final JTable table = find(panel, "unitTable");
		final JButton delete = find(panel, "deleteButton");
		// Nothing is selected, so this click returns early and all four rows remain.
		edt(() -> delete.doClick());
		assertEquals(4, table.getRowCount());
		edt(() -> {
			table.setRowSelectionInterval(0, 0);
			delete.doClick();
		});
		// Row 0 was Volume/l. After it is deleted, Volume/ml moves up to row 0.
		assertEquals(3, table.getRowCount());
		assertEquals("ml", table.getValueAt(0, 1));
		ResultSet rs = db().createStatement().executeQuery(
				"SELECT COUNT(*) FROM UNIT_OF_MEASURE WHERE NAME = 'l'");
		rs.next();
		assertEquals(0, rs.getInt(1));
	}
}
