/*
 * Checks ChartData.newEmpty, which makes one series per given name, each filled with the fill
 * value once per x-axis label. A blank title comes back empty, an empty name list gives one series
 * with a null name, and a null x-axis gives an empty axis with empty data.
 */
package kd.ssc.task.business.boardv2.pojo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class ChartDataJobTest {

    @Test
    void job06_emptyChartHasOneSeriesPerNameSizedToXAxis() {
        List<String> x = Arrays.asList("a", "b", "c");
        ChartData chart = ChartData.newEmpty("T", x, Arrays.asList("s1", "s2"), 0);
        assertEquals("T", chart.getTitle());
        assertEquals(x, chart.getxAxis());
        assertEquals(2, chart.getSeries().size());
        assertEquals("s2", chart.getSeries().get(1).getName());
        assertEquals(Arrays.asList(0, 0, 0), chart.getSeries().get(1).getData());
    }

    @Test
    void blankTitleNoNamesOrNoXAxisGiveOneUnnamedSeries() {
        // The fill value is passed through as is, so "-" with two labels gives ["-", "-"].
        ChartData chart = ChartData.newEmpty(" ", Arrays.asList("a", "b"), Collections.emptyList(), "-");
        assertEquals("", chart.getTitle());
        assertEquals(1, chart.getSeries().size());
        assertNull(chart.getSeries().get(0).getName());
        assertEquals(Arrays.asList("-", "-"), chart.getSeries().get(0).getData());

        chart = ChartData.newEmpty(null, null, null, 0);
        assertTrue(chart.getxAxis().isEmpty());
        assertTrue(chart.getSeries().get(0).getData().isEmpty());
    }
}
