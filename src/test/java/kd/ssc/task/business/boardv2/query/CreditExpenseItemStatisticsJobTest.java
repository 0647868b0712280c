/*
 * Checks CreditExpenseItemStatistics.statistics. It reads the bill entity numbers and the per-SSC
 * bill ids from a source map and fills result with a count per referenced expense item for each
 * SSC. setUp fills source. The task_creditboardconfig_ rows name the field to read for each SSC
 * and bill type, and each entry's total sub-score holds the count.
 */
package kd.ssc.task.business.boardv2.query;

import static kd.ssc.task.business.boardv2.BoardRows.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.ssc.task.business.boardv2.pojo.BillCreditLose;
import kd.ssc.task.business.boardv2.pojo.CreditLose;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CreditExpenseItemStatisticsJobTest {

    private final Map<String, Object> source = new HashMap<>();
    /**
     * Keyed by SSC id, then by item id; statistics fills it and counts reads it.
     */
    private final Map<Long, Map<Object, CreditLose>> result = new HashMap<>();

    @BeforeEach
    void setUp() {
        clear();
        source.put("billEntity", new HashSet<>(Arrays.asList("er_dailyreimbursebill", "er_tripreimbursebill")));
        Map<String, Object> billInfo = new HashMap<>();
        // Each key joins the SSC id and the bill entity number with "#", and each value lists the
        // bill ids to inspect.
        billInfo.put("1001#er_dailyreimbursebill", Arrays.asList(5001L, 5002L));
        billInfo.put("1001#er_tripreimbursebill", Arrays.asList(5101L, 5102L));
        billInfo.put("1002#er_dailyreimbursebill", Arrays.asList(5001L));
        source.put("billInfo", billInfo);
    }

    private static void config(long id, long sscId, String bill, String field) {
        // The bill type reference reuses the config id as its own id and carries only the bill
        // number.
        row("task_creditboardconfig_", id, "createorg", obj("bos_org", sscId), "billtype", obj("bos_entityobject", id, "number", bill),
                "fieldnumber", field, "fieldentitynumber", "er_expenseitem");
    }

    private static DynamicObject bill(long id, Long... items) {
        DynamicObject bill = obj("er_dailyreimbursebill", id);
        for (Long item : items) {
            // Each item adds one expense entry row; a null item leaves that entry without an
            // expense item.
            bill.getDynamicObjectCollection("expenseentry").addNew().set("expenseitem", item == null ? null : obj("er_expenseitem", item));
        }
        return save(bill);
    }

    private Map<Object, Object> counts(long sscId) {
        // A TreeMap sorts the item ids, so toString gives a stable order to compare against.
        Map<Object, Object> counts = new TreeMap<>();
        result.get(sscId).forEach((k, v) -> counts.put(k, v.getTotalSubScore().intValue()));
        return counts;
    }

    @Test
    void job05_countsReferencedItemsPerSscFromConfiguredFields() {
        config(2601, 1001, "er_dailyreimbursebill", "expenseentry.expenseitem");
        config(2602, 1001, "er_tripreimbursebill", "costitem");
        // The field number is empty, and the test expects no entry at all for SSC 1002.
        config(2603, 1002, "er_dailyreimbursebill", "");
        bill(5001, 1501L, 1501L, 1502L);
        bill(5002, 1501L);
        row("er_tripreimbursebill", 5101, "costitem", obj("er_expenseitem", 1503));
        row("er_tripreimbursebill", 5102, "costitem", obj("er_expenseitem", 1503));

        CreditExpenseItemStatistics.statistics(source, result);

        // 1501 counts 3 because bill 5001 references it twice and bill 5002 once. 1503 counts 2
        // from the costitem of the two trip bills, read through a plain field instead of an entry
        // path.
        assertEquals("{1501=3, 1502=1, 1503=2}", counts(1001).toString());
        assertEquals("er_expenseitem", ((BillCreditLose) result.get(1001L).get(1501L)).getEntityNumber());
        assertEquals(1, result.size());
    }

    @Test
    void noConfigLeavesMapAndAnEmptyEntryItemCountsNothing() {
        source.put("billEntity", new HashSet<>(Arrays.asList("x_bill")));
        config(2601, 1001, "er_dailyreimbursebill", "expenseentry.expenseitem");
        CreditExpenseItemStatistics.statistics(source, result);
        // x_bill matches no config's bill type, so nothing is counted.
        assertTrue(result.isEmpty());

        source.put("billEntity", new HashSet<>(Arrays.asList("er_dailyreimbursebill")));
        bill(5001, 1502L, null, 1502L);
        bill(5002, 1501L);
        CreditExpenseItemStatistics.statistics(source, result);
        assertEquals("{1501=1, 1502=2}", counts(1001).toString());
    }
}
