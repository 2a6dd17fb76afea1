/*
 * Provides one cached service instance whose class is chosen at run time by a property. haveIt
 * first loads a properties resource named after this class into the system properties. It then
 * reads "UOMChooserService.impl" from them, creates that class by reflection and keeps it in a
 * static field. Later calls return the same object without reloading.
 */
package ixveTec.modules.uomChooser.subjects;

import java.io.InputStream;

public abstract class UOMChooserService implements IUOMChooserService {

    private static void loadProperties() {
        try {
            Class clazz = UOMChooserService.class;
            // Dots become slashes, giving
            // "/ixveTec/modules/uomChooser/subjects/UOMChooserService.properties" on the
            // classpath.
            String res = "/" + clazz.getName().replace('.', '/') + ".properties";
            InputStream propStream = clazz.getResourceAsStream(res);
            // A missing resource ends here, and the outer catch wraps this exception again.
            if (propStream == null) {
                throw new RuntimeException(res + " missing");
            }
            try {
                // Keys load into the process-wide system properties, replacing any existing values
                // with the same name.
                System.getProperties().load(propStream);
            } finally {
                propStream.close();
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Stays null until haveIt succeeds, so a failed attempt is retried on the next call.
     */
    private static UOMChooserService unitOfMeasureService;

    /**
     * Lazily creates the implementation named by the
     * "UOMChooserService.impl" property.
     */
    static public UOMChooserService haveIt() {
        if (unitOfMeasureService == null) {
            try {
                loadProperties();
                String strClass = System.getProperties().getProperty("UOMChooserService.impl");
                // This check runs only with assertions enabled; otherwise a null name reaches
                // Class.forName, which throws NullPointerException.
                assert strClass != null;
                // The named class needs an accessible no-argument constructor and must extend
                // UOMChooserService, or the cast fails.
                unitOfMeasureService = (UOMChooserService) Class.forName(strClass).newInstance();
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }
        return unitOfMeasureService;
    }
}
