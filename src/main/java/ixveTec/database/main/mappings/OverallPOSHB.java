package ixveTec.database.main.mappings;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

/**
 * One Hibernate session per thread, from a SessionFactory built once from hibernate.cfg.xml.
 * System properties of the same names override its settings.
 */
public class OverallPOSHB {
	
	private static SessionFactory sessionFactory;
	
	private static final ThreadLocal<Session> session = new ThreadLocal<Session>();
	
	public static synchronized Session currentSession() {
		if (sessionFactory == null) {
			sessionFactory = new Configuration().configure()
					.addProperties(System.getProperties()).buildSessionFactory();
		}
		Session current = session.get();
		if (current == null) {
			current = sessionFactory.openSession();
			session.set(current);
		}
		return current;
	}
	
	public static void closeSession() {
		Session current = session.get();
		session.set(null);
		if (current != null) {
			current.close();
		}
	}
}
