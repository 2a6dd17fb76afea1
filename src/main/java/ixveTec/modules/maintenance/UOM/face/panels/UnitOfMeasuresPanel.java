package ixveTec.modules.maintenance.UOM.face.panels;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.ResultSet;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

import org.hibernate.Session;

import ixveTec.database.main.mappings.OverallPOSHB;
import ixveTec.modules.share.utils.RefreshHibernate;

/**
 * Lists every unit with its group.
 */
public class UnitOfMeasuresPanel extends JPanel {
	
	public interface Callback {
		public void close();
	}
	
	private Callback callback;
	
	public UnitOfMeasuresPanel() {
		initComponents();
	}
	
	public void setCallback(Callback callback) {
		this.callback = callback;
	}
	
	private void initComponents() {
		unitScroller = new JScrollPane();
		unitTable = new JTable();
		unitModel = new DefaultTableModel(new Object[] { "Group", "Unit" }, 0);
		buttonPanel = new JPanel();
		closeButton = new JButton();
		
		setName("IxveTec.Modules.Maintenance.UOM.UnitOfMeasuresPanel");
		setLayout(new BorderLayout());
		
		unitTable.setModel(unitModel);
		unitTable.setDefaultEditor(Object.class, null);
		unitTable.setName("IxveTec.Modules.Maintenance.UOM.UnitOfMeasuresPanel.unitTable");
		unitTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		unitScroller.setViewportView(unitTable);
		add(unitScroller, BorderLayout.CENTER);
		
		closeButton.setText("Close");
		closeButton.setName("IxveTec.Modules.Maintenance.UOM.UnitOfMeasuresPanel.closeButton");
		closeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				closeButtonActionPerformed(evt);
			}
		});
		buttonPanel.add(closeButton);
		add(buttonPanel, BorderLayout.SOUTH);
	}
	
	/**
	 * Loads every unit with its group from the database into the table.
	 */
	public void login() {
		Session session = OverallPOSHB.currentSession();
		RefreshHibernate.refresh(session);
		String sqlLookup = "SELECT UOM_CAT.NAME AS GROUP_NAME, UOM.NAME AS UNIT_NAME"
				+ " FROM UNIT_OF_MEASURE AS UOM, UNIT_OF_MEASURE_CATEGORY AS UOM_CAT"
				+ " WHERE UOM_CAT.UNIT_OF_MEASURE_CATEGORY_ID = UOM.UNIT_OF_MEASURE_CATEGORY_ID"
				+ " ORDER BY GROUP_NAME, UNIT_NAME";
		try {
			ResultSet rs = session.connection().prepareStatement(sqlLookup).executeQuery();
			unitModel.setRowCount(0);
			while (rs.next()) {
				unitModel.addRow(new Object[] { rs.getString("GROUP_NAME"),
						rs.getString("UNIT_NAME") });
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			OverallPOSHB.closeSession();
		}
	}
	
	private void closeButtonActionPerformed(ActionEvent evt) {
		if (callback != null) {
			callback.close();
		}
	}
	
	private JPanel buttonPanel;
	private JButton closeButton;
	private DefaultTableModel unitModel;
	private JScrollPane unitScroller;
	private JTable unitTable;
}
