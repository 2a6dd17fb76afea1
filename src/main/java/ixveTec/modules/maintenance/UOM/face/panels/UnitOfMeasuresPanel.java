/*
 * Swing panel that lists each unit of measure with its group in a table, adds a unit under a named
 * group and deletes the selected unit. Each database action takes the thread's Hibernate session
 * from OverallPOSHB, rolls back its open transaction through RefreshHibernate, runs plain JDBC on
 * the session's connection, and closes the session in a finally block. Add and delete then call
 * login to reload the table. The unitIds list and the table model are filled in the same loop, so
 * a row index in one is the matching index in the other.
 */
package ixveTec.modules.maintenance.UOM.face.panels;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

import org.hibernate.Session;

import ixveTec.database.main.mappings.OverallPOSHB;
import ixveTec.modules.share.utils.RefreshHibernate;

/**
 * Lists every unit with its group, adds units and deletes them.
 */
public class UnitOfMeasuresPanel extends JPanel {
	
	/**
	 * Lets the owner of the panel react to the Close button.
	 */
	public interface Callback {
		public void close();
	}
	
	/**
	 * Stays null until setCallback is called; while it is null, Close does nothing.
	 */
	private Callback callback;
	
	/** The id of each table row's unit. */
	private List<Integer> unitIds = new ArrayList<Integer>();
	
	/**
	 * Only builds the components; the table stays empty until login is called.
	 */
	public UnitOfMeasuresPanel() {
		initComponents();
	}
	
	public void setCallback(Callback callback) {
		this.callback = callback;
	}
	
	private void initComponents() {
		unitScroller = new JScrollPane();
		unitTable = new JTable();
		// Starts with zero rows; login replaces all rows on each call.
		unitModel = new DefaultTableModel(new Object[] { "Group", "Unit" }, 0);
		buttonPanel = new JPanel();
		groupLabel = new JLabel();
		groupField = new JTextField(10);
		unitLabel = new JLabel();
		unitField = new JTextField(6);
		addButton = new JButton();
		deleteButton = new JButton();
		closeButton = new JButton();
		
		// Each dotted name ends in the suffix that Fixture.find matches after the last dot, so
		// renaming a component breaks the tests' lookups.
		setName("IxveTec.Modules.Maintenance.UOM.UnitOfMeasuresPanel");
		setLayout(new BorderLayout());
		
		unitTable.setModel(unitModel);
		// With no default editor for Object, table cells cannot be edited in place.
		unitTable.setDefaultEditor(Object.class, null);
		unitTable.setName("IxveTec.Modules.Maintenance.UOM.UnitOfMeasuresPanel.unitTable");
		// Single selection means delete acts on exactly one row index.
		unitTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		unitScroller.setViewportView(unitTable);
		add(unitScroller, BorderLayout.CENTER);
		
		groupLabel.setText("Group");
		groupField.setName("IxveTec.Modules.Maintenance.UOM.UnitOfMeasuresPanel.groupField");
		unitLabel.setText("Unit");
		unitField.setName("IxveTec.Modules.Maintenance.UOM.UnitOfMeasuresPanel.unitField");
		
		addButton.setText("Add");
		addButton.setName("IxveTec.Modules.Maintenance.UOM.UnitOfMeasuresPanel.addButton");
		addButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				addButtonActionPerformed(evt);
			}
		});
		
		deleteButton.setText("Delete");
		deleteButton.setName("IxveTec.Modules.Maintenance.UOM.UnitOfMeasuresPanel.deleteButton");
		deleteButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				deleteButtonActionPerformed(evt);
			}
		});
		
		closeButton.setText("Close");
		closeButton.setName("IxveTec.Modules.Maintenance.UOM.UnitOfMeasuresPanel.closeButton");
		closeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				closeButtonActionPerformed(evt);
			}
		});
		buttonPanel.add(groupLabel);
		buttonPanel.add(groupField);
		buttonPanel.add(unitLabel);
		buttonPanel.add(unitField);
		buttonPanel.add(addButton);
		buttonPanel.add(deleteButton);
		buttonPanel.add(closeButton);
		add(buttonPanel, BorderLayout.SOUTH);
	}
	
	/**
	 * Loads every unit with its group from the database into the table.
	 */
	public void login() {
		Session session = OverallPOSHB.currentSession();
		// Rolls back first, so the query sees rows committed by other connections since the
		// session's last read.
		RefreshHibernate.refresh(session);
		// The inner join leaves out groups with no units. With the fixture data, the rows come out
		// as Volume/l, Volume/ml, Weight/g, Weight/kg, and the Empty group does not appear.
		String sqlLookup = "SELECT UOM.UNIT_OF_MEASURE_ID,"
				+ " UOM_CAT.NAME AS GROUP_NAME, UOM.NAME AS UNIT_NAME"
				+ " FROM UNIT_OF_MEASURE AS UOM, UNIT_OF_MEASURE_CATEGORY AS UOM_CAT"
				+ " WHERE UOM_CAT.UNIT_OF_MEASURE_CATEGORY_ID = UOM.UNIT_OF_MEASURE_CATEGORY_ID"
				+ " ORDER BY GROUP_NAME, UNIT_NAME";
		try (PreparedStatement pstmt = session.connection().prepareStatement(sqlLookup);
				ResultSet rs = pstmt.executeQuery()) {
			// Both lists are cleared together so the ids stay aligned with the rows about to be
			// added.
			unitModel.setRowCount(0);
			unitIds.clear();
			while (rs.next()) {
				unitIds.add(rs.getInt("UNIT_OF_MEASURE_ID"));
				unitModel.addRow(new Object[] { rs.getString("GROUP_NAME"),
						rs.getString("UNIT_NAME") });
			}
		} catch (Exception e) {
			// Checked SQL errors are wrapped so they can leave the Swing listener.
			throw new RuntimeException(e);
		} finally {
			// Closing here means the next call to currentSession opens a new session.
			OverallPOSHB.closeSession();
		}
	}
	
	/**
	 * Saves the unit under the group of that name, making the group when none has that name.
	 */
	private void addButtonActionPerformed(ActionEvent evt) {
		// Trimming stores " m " as "m" and turns an all-blank entry into "", which the check below
		// rejects.
		String groupName = groupField.getText().trim();
		String unitName = unitField.getText().trim();
		// Returns before the database is touched, so a blank field saves nothing.
		if (groupName.equals("") || unitName.equals("")) {
			JOptionPane.showMessageDialog(this, "Enter a group and a unit name.");
			return;
		}
		Session session = OverallPOSHB.currentSession();
		RefreshHibernate.refresh(session);
		try {
			Connection conn = session.connection();
			PreparedStatement pstmt = conn.prepareStatement("SELECT UNIT_OF_MEASURE_CATEGORY_ID"
					+ " FROM UNIT_OF_MEASURE_CATEGORY WHERE NAME = ?");
			pstmt.setString(1, groupName);
			ResultSet rs = pstmt.executeQuery();
			// When no group has that name, it is inserted and its generated key is read instead.
			// Either way, rs ends up on a row whose first column is the group id.
			if (!rs.next()) {
				pstmt.close();
				pstmt = conn.prepareStatement("INSERT INTO UNIT_OF_MEASURE_CATEGORY (NAME) VALUES (?)",
						Statement.RETURN_GENERATED_KEYS);
				pstmt.setString(1, groupName);
				pstmt.executeUpdate();
				rs = pstmt.getGeneratedKeys();
				// Moves to the single row holding the new key.
				rs.next();
			}
			int groupId = rs.getInt(1);
			pstmt.close();
			pstmt = conn.prepareStatement("INSERT INTO UNIT_OF_MEASURE"
					+ " (NAME, UNIT_OF_MEASURE_CATEGORY_ID) VALUES (?, ?)");
			pstmt.setString(1, unitName);
			pstmt.setInt(2, groupId);
			pstmt.executeUpdate();
			pstmt.close();
			// Commits before the finally block closes the session, so the rows are committed by
			// the time login reads through a new session.
			conn.commit();
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			OverallPOSHB.closeSession();
		}
		// Runs after the session is closed and reloads the table, so a new unit appears as an
		// extra row.
		login();
	}
	
	/**
	 * Deletes the selected unit; its group stays.
	 */
	private void deleteButtonActionPerformed(ActionEvent evt) {
		// Returns -1 when nothing is selected, and nothing is deleted.
		int row = unitTable.getSelectedRow();
		if (row < 0) {
			return;
		}
		Session session = OverallPOSHB.currentSession();
		RefreshHibernate.refresh(session);
		try (PreparedStatement pstmt = session.connection().prepareStatement(
				"DELETE FROM UNIT_OF_MEASURE WHERE UNIT_OF_MEASURE_ID = ?")) {
			// unitIds holds the ids in table row order, so the selected row index picks out the
			// unit's id.
			pstmt.setInt(1, unitIds.get(row));
			pstmt.executeUpdate();
			session.connection().commit();
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			OverallPOSHB.closeSession();
		}
		// Reloads the table so the deleted row disappears.
		login();
	}
	
	private void closeButtonActionPerformed(ActionEvent evt) {
		// Close only calls the callback; hiding any window is left to the callback.
		if (callback != null) {
			callback.close();
		}
	}
	
	private JButton addButton;
	private JPanel buttonPanel;
	private JButton closeButton;
	private JButton deleteButton;
	private JTextField groupField;
	private JLabel groupLabel;
	private DefaultTableModel unitModel;
	private JScrollPane unitScroller;
	private JTable unitTable;
	private JTextField unitField;
	private JLabel unitLabel;
}
