package ixveTec.modules.uomChooser;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import javax.swing.SwingUtilities;

/**
 * Test helpers: the tests' own database (the URL surefire sets) and Swing lookups.
 */
public class Fixture {
	
	public static Connection db() throws SQLException {
		return DriverManager.getConnection(System.getProperty("hibernate.connection.url"), "root", "");
	}
	
	/** Weight (kg, g), Volume (ml, l) and Empty, a group with no units. */
	public static void reset() throws SQLException {
		try (Connection conn = db(); Statement st = conn.createStatement()) {
			st.executeUpdate("DELETE FROM UNIT_OF_MEASURE");
			st.executeUpdate("DELETE FROM UNIT_OF_MEASURE_CATEGORY");
			st.executeUpdate("INSERT INTO UNIT_OF_MEASURE_CATEGORY VALUES (1, 'Weight'), (2, 'Volume'), (3, 'Empty')");
			st.executeUpdate("INSERT INTO UNIT_OF_MEASURE (NAME, UNIT_OF_MEASURE_CATEGORY_ID)"
					+ " VALUES ('kg', 1), ('g', 1), ('ml', 2), ('l', 2)");
		}
	}
	
	public static void edt(Runnable runnable) throws Exception {
		SwingUtilities.invokeAndWait(runnable);
	}
	
	/** The component whose name ends with "." + suffix. */
	@SuppressWarnings("unchecked")
	public static <T extends Component> T find(Container container, String suffix) {
		for (Component child : container.getComponents()) {
			if (child.getName() != null && child.getName().endsWith("." + suffix)) {
				return (T) child;
			}
			if (child instanceof Container) {
				T found = find((Container) child, suffix);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
	
	/** Waits up to ten seconds for a showing window of that type. */
	@SuppressWarnings("unchecked")
	public static <T extends Window> T showing(Class<T> type) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			for (Window window : Window.getWindows()) {
				if (type.isInstance(window) && window.isShowing()) {
					return (T) window;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no " + type.getSimpleName() + " shown");
	}
	
	public static void disposeAll() throws Exception {
		edt(() -> {
			for (Window window : Window.getWindows()) {
				window.dispose();
			}
		});
	}
}
