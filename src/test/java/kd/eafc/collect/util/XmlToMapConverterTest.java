/*
 * Checks the converter and MapPathQuery together on one small catalogue: repeated 归档文件 elements
 * become a list of two, and a single 凭证 reads as a list of one.
 */
package kd.eafc.collect.util;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class XmlToMapConverterTest {

    @Test
    void repeatedItemsListSingleItemsAndPaths() throws Exception {
        Map<String, Object> map = XmlToMapConverter.xmlToMap(new ByteArrayInputStream(("<目录文件>"
                + "<归档文件><ID> A1 </ID></归档文件><归档文件><ID>A2</ID></归档文件>"
                + "<凭证><凭证信息><ID>V1</ID></凭证信息></凭证></目录文件>").getBytes(UTF_8)));
        List<Map<String, Object>> items = MapPathQuery.getListByPath(map, "归档文件");
        assertEquals(2, items.size());
        // " A1 " reads back as A1, because leaf text is trimmed.
        assertEquals("A1", MapPathQuery.getValueByPath(items.get(0), "ID"));
        assertEquals("A2", MapPathQuery.getValueByPath(items.get(1), "ID"));
        assertEquals(1, MapPathQuery.getListByPath(map, "凭证").size());
        assertEquals("V1", MapPathQuery.getValueByPath(map, "凭证/凭证信息/ID"));
        // A missing leaf gives null, and so does a path that ends on a map; an absent name gives
        // an empty list rather than null.
        assertNull(MapPathQuery.getValueByPath(map, "凭证/凭证信息/金额"));
        assertNull(MapPathQuery.getValueByPath(map, "凭证"));
        assertTrue(MapPathQuery.getListByPath(map, "报表").isEmpty());
    }
}
