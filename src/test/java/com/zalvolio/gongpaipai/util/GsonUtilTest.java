package com.zalvolio.gongpaipai.util;

import org.junit.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Every screen treats a null parse result as "no data" (A/B/D/I jobs parse server replies with GsonUtil).
 */
public class GsonUtilTest {

    public static class Bean {
        String name;
        int count;
    }

    @Test
    public void nullEmptyAndBadJsonGiveNull() {
        assertNull(GsonUtil.parserJsonToBean("null", Bean.class));
        assertNull(GsonUtil.parserJsonToBean("", Bean.class));
        assertNull(GsonUtil.parserJsonToBean("{name:", Bean.class));
        assertNull(GsonUtil.parserJsonToBean("[1,2]", Bean.class));
        assertNull(GsonUtil.parserJsonToBeans("null", Bean.class));
        assertNull(GsonUtil.parserJsonToBeans("{\"name\":\"a\"}", Bean.class));
        assertNull(GsonUtil.parserJsonToBeans(null, Bean.class));
    }

    @Test
    public void listIsParsedAndCanGrow() {
        // K2: RushRedPacketActivity adds to the parsed list
        List<Bean> list = GsonUtil.parserJsonToBeans("[{\"name\":\"a\",\"count\":2}]", Bean.class);
        assertEquals(1, list.size());
        assertEquals("a", list.get(0).name);
        assertEquals(2, list.get(0).count);
        list.add(new Bean());
        assertEquals(2, list.size());
        // B13: the upload reply is a list of URLs
        assertEquals("http://x/1.jpg", GsonUtil.parserJsonToBeans("[\"http://x/1.jpg\"]", String.class).get(0));
    }

    @Test
    public void explicitNullInRequestMapIsSent() {
        // B9: choosing a default folder sends defaultTeamId = null so the server clears the team
        Map<String, Object> map = new HashMap<>();
        map.put("defaultTeamId", null);
        assertTrue(GsonUtil.objToJson(map).contains("\"defaultTeamId\":null"));
    }
}
