/*
 * Checks that WorkBillExcelFieldTypeEnum.getFieldTypeItem maps each item's display name back to
 * that item and rejects a partial name or null with a KDBizException.
 */
package kd.ssc.task.business.workbill.excel;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;

class WorkBillExcelFieldTypeEnumJobTest {

    @Test
    void job23_fieldTypeForLabel() {
        assertEquals("TextArea", WorkBillExcelFieldTypeEnum.getFieldTypeItem("多行文本").getNumber());
        assertSame(WorkBillExcelFieldTypeEnum.TEXT, WorkBillExcelFieldTypeEnum.getFieldTypeItem("单行文本"));
        // Round trip over every constant; two constants sharing a name would fail here.
        for (WorkBillExcelFieldTypeEnum item : WorkBillExcelFieldTypeEnum.values()) {
            assertSame(item, WorkBillExcelFieldTypeEnum.getFieldTypeItem(item.getName()));
        }
        // 多行 is only the start of 多行文本 and still throws, so a name must match in full.
        KDBizException e = assertThrows(KDBizException.class, () -> WorkBillExcelFieldTypeEnum.getFieldTypeItem("多行"));
        assertEquals("字段类型非法输入，请选择指定类型。", e.getMessage());
        assertThrows(KDBizException.class, () -> WorkBillExcelFieldTypeEnum.getFieldTypeItem(null));
    }
}
