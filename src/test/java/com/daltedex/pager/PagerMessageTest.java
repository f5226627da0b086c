/*
 * Checks how pager message text is parsed. Envelopes and plain text are split into avatar, name
 * and message, and message bodies into text, map and stock segments.
 */
package com.daltedex.pager;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

class PagerMessageTest {
    @Test
    void mailboxEnvelopeJoinsItsMessagesAndPlainTextIsAnonymous() {
        PagerMessage.ParsedContent parsed = PagerMessage.parseContent(
                "{\"name\":\"Warehouse\",\"messages\":[\"Stock \",{\"minecraft:apple\":8}]}");
        // Strings in the messages array are kept as they are and objects are written back as JSON,
        // then all are joined with no separator.
        assertEquals(new PagerMessage.ParsedContent("", "Warehouse", "Stock {\"minecraft:apple\":8}"), parsed);
        assertEquals(new PagerMessage.ParsedContent("", "", "Delivery ready"),
                PagerMessage.parseContent("Delivery ready"));
    }

    @Test
    void objectWithForeignKeysOrBadAvatarIsNotTrusted() {
        String foreign = "{\"avatar\":\"item:minecraft:apple\",\"message\":\"hi\",\"extra\":1}";
        // An unknown key turns the whole object into plain text, kept verbatim as the message with
        // no avatar or name.
        assertEquals(new PagerMessage.ParsedContent("", "", foreign), PagerMessage.parseContent(foreign));
        // The avatar value player:nobody is dropped to an empty avatar.
        assertEquals("", PagerMessage.parseContent("{\"avatar\":\"player:nobody\",\"message\":\"hi\"}").avatar());
    }

    @Test
    void contentSplitsIntoTextMapAndStockSegments() {
        PagerMessage message = new PagerMessage(UUID.randomUUID(), "", "",
                "Route {\"type\":\"map\",\"title\":\"Depot\",\"points\":[[0,64,0],[10,64,5]]} has {\"minecraft:apple\":8}",
                0L, false);

        List<PagerMessage.ContentSegment> segments = message.contentSegments();

        // Text before and between the map and stock objects gives two text segments; the end of
        // the string adds no segment.
        assertEquals(4, segments.size());
        assertEquals(new PagerMessage.TextSegment("Route "), segments.get(0));
        assertEquals("Depot", assertInstanceOf(PagerMessage.MapSegment.class, segments.get(1)).map().title());
        assertEquals(new PagerMessage.TextSegment(" has "), segments.get(2));
        PagerMessage.StockSegment stock = assertInstanceOf(PagerMessage.StockSegment.class, segments.get(3));
        // The stock amount comes back as a long, so it is compared with 8L.
        assertEquals(List.of("minecraft:apple", 8L), List.of(stock.entry().item(), stock.entry().amount()));
    }

    @Test
    void mapsBeyondTheMessageLimitStayText() {
        String map = "{\"points\":[[0,64,0]]}";
        PagerMessage message = new PagerMessage(UUID.randomUUID(), "", "",
                map.repeat(PagerMapPayload.MAX_MAPS_PER_MESSAGE + 1), 0L, false);

        List<PagerMessage.ContentSegment> segments = message.contentSegments();

        // The first MAX_MAPS_PER_MESSAGE copies parse as map segments and the extra copy stays one
        // text segment, so there are MAX_MAPS_PER_MESSAGE + 1 segments in all.
        assertEquals(PagerMapPayload.MAX_MAPS_PER_MESSAGE + 1, segments.size());
        assertEquals(new PagerMessage.TextSegment(map), segments.getLast());
    }
}
