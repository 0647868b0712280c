/*
 * Checks that RankModel.fillNames sets each model's name from the given field of the entity row
 * that has the model's id. It also checks that a blank field, a blank entity or a null list
 * changes nothing.
 */
package kd.ssc.task.business.boardv2.pojo;

import static kd.ssc.task.business.boardv2.BoardRows.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RankModelJobTest {

    @BeforeEach
    void setUp() {
        clear();
        row("bos_user", 1701, "name", "Ann");
        row("bos_user", 1702, "name", "Bob");
        row("bos_user", 1703, "name", "Cid");
    }

    @Test
    void job07_fillsNamesFromEntityById() {
        // 1701 appears twice and both copies get "Ann". 1799 has no bos_user row, so its preset
        // name "old" is kept.
        List<RankModel> models = Arrays.asList(new RankModel(1701, 5), new RankModel(1702, 4), new RankModel(1701, 3),
                new RankModel(1799, 2, "old"));
        RankModel.fillNames(models, "bos_user", "name");
        assertEquals("Ann", models.get(0).getName());
        assertEquals("Bob", models.get(1).getName());
        assertEquals("Ann", models.get(2).getName());
        assertEquals("old", models.get(3).getName());
    }

    @Test
    void blankFieldOrEntityChangesNothing() {
        List<RankModel> models = Arrays.asList(new RankModel(1701, 5));
        // Each of the three calls has one blank or null argument, so the single model's name must
        // still be null afterwards.
        RankModel.fillNames(models, "bos_user", " ");
        RankModel.fillNames(models, "", "name");
        RankModel.fillNames(null, "bos_user", "name");
        assertNull(models.get(0).getName());
    }
}
