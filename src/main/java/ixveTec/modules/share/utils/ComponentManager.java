package ixveTec.modules.share.utils;

import java.awt.Component;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps each registered component under its name; a later registration under the same name
 * replaces the earlier one.
 */
public class ComponentManager {
	
	private static Map<String, Component> components = new HashMap<String, Component>();
	
	public static synchronized void register(Component component, String name) {
		components.put(name, component);
	}
}
