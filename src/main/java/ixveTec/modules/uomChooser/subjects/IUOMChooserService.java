/*
 * Contract for a service reporting unit names grouped by category and total unit count.
 */
package ixveTec.modules.uomChooser.subjects;

import java.util.Map;
import java.util.Set;

public interface IUOMChooserService {

    public Map<String, Set<String>> getUomGroups();

    public int getUnitCount();
}
