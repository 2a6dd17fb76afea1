package ixveTec.modules.share.utils;

import java.sql.SQLException;

import org.hibernate.Session;

public class RefreshHibernate {
	
	/**
	 * Ends the pooled connection's open transaction, so the next read takes a new snapshot and
	 * sees what is committed now.
	 */
	public static void refresh(Session session) {
		session.clear();
		try {
			session.connection().rollback();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
}
