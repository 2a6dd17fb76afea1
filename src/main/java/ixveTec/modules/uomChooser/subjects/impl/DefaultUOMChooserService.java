/*
 * Answers both service queries with plain SQL over the JDBC connection of the current Hibernate
 * session. Each method gets the session and refreshes it, then runs one query. It calls
 * OverallPOSHB.closeSession in a finally block, so that runs whether the query returns or throws.
 * getUomGroups joins units to their categories into a sorted map; getUnitCount counts unit rows.
 */
package ixveTec.modules.uomChooser.subjects.impl;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.hibernate.Session;

import ixveTec.database.main.mappings.OverallPOSHB;
import ixveTec.modules.share.utils.RefreshHibernate;
import ixveTec.modules.uomChooser.subjects.UOMChooserService;

public class DefaultUOMChooserService extends UOMChooserService {

    @Override
    public Map<String, Set<String>> getUomGroups() {
        Session session = OverallPOSHB.currentSession();
        RefreshHibernate.refresh(session);
        // The join keeps only units whose category id matches a category row, so categories with
        // no units never appear.
        String sqlLookup = "SELECT UOM_CAT.NAME AS GROUP_NAME, UOM.NAME AS UNIT_NAME"
                + " FROM UNIT_OF_MEASURE AS UOM, UNIT_OF_MEASURE_CATEGORY AS UOM_CAT"
                + " WHERE UOM_CAT.UNIT_OF_MEASURE_CATEGORY_ID = UOM.UNIT_OF_MEASURE_CATEGORY_ID ";
        try {
            try (PreparedStatement pstmt = session.connection().prepareStatement(sqlLookup);
                    ResultSet rs = pstmt.executeQuery()) {
                // TreeMap and TreeSet keep group and unit names in natural string order, and
                // repeated unit names within a group collapse into one entry.
                Map<String, Set<String>> uomMap = new TreeMap();
                while (rs.next()) {
                    String groupName = rs.getString("GROUP_NAME");
                    String unitName = rs.getString("UNIT_NAME");
                    // For example, rows (Length, m), (Mass, kg), (Length, cm) build {Length=[cm,
                    // m], Mass=[kg]}.
                    Set<String> unitSet = uomMap.get(groupName);
                    if (unitSet == null) {
                        unitSet = new TreeSet();
                        unitSet.add(unitName);
                        uomMap.put(groupName, unitSet);
                    } else {
                        unitSet.add(unitName);
                    }
                }
                return uomMap;

            } catch (Exception e) {
                // SQL failures surface unchecked, and the outer finally still closes the session.
                throw new RuntimeException(e);
            }
        } finally {
            OverallPOSHB.closeSession();
        }
    }

    @Override
    public int getUnitCount() {
        Session session = OverallPOSHB.currentSession();
        RefreshHibernate.refresh(session);
        String sqlLookup = "SELECT COUNT(*) AS COUNT FROM UNIT_OF_MEASURE ";
        try (PreparedStatement pstmt = session.connection().prepareStatement(sqlLookup);
                ResultSet rs = pstmt.executeQuery()) {
            // COUNT(*) without GROUP BY yields exactly one row, so this branch only covers an
            // empty result set.
            if (!rs.next()) {
                return 0;
            }
            return rs.getInt("COUNT");

        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            // The statement and result set close before this finally block runs, so the session
            // closes last.
            OverallPOSHB.closeSession();
        }
    }

}
