package art.devchoco.hq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.util.HashSet;
import java.util.List;

import kotlin.ranges.LongRange;

import org.junit.Test;

public class UpdateRulesTest {
    private static final String URL = "https://updates.example/hq/hq-2.apk";
    private static final String SHA = "AB".repeat(32);

    @Test
    public void anOfferNeedsAVersionCodeUrlHashAndSizeWithinTheRules() throws Exception {
        UpdateOffer offer = UpdateRules.createOffer("1.2.3-beta", 2, URL, SHA, 10, "  new\u0000 notes\n\t ");
        assertEquals("ab".repeat(32), offer.sha256);
        assertEquals("new notes", offer.notes);
        assertEquals(2000, UpdateRules.createOffer("1.2", 2, URL, SHA, 10, "n".repeat(3000)).notes.length());
        assertEquals("", UpdateRules.createOffer("1.2", 2, URL, SHA, 10, null).notes);
        assertNull(UpdateRules.createOffer("1", 2, URL, SHA, 10, ""));
        assertNull(UpdateRules.createOffer("1.2", 0, URL, SHA, 10, ""));
        assertNull(UpdateRules.createOffer("1.2", 2100000001L, URL, SHA, 10, ""));
        assertNull(UpdateRules.createOffer("1.2", 2, "https://updates.example/hq/hq-2.zip", SHA, 10, ""));
        assertNull(UpdateRules.createOffer("1.2", 2, URL, "ab", 10, ""));
        assertNull(UpdateRules.createOffer("1.2", 2, URL, SHA, 0, ""));
        assertNull(UpdateRules.createOffer("1.2", 2, URL, SHA, 268435457L, ""));
        assertNotNull(UpdateRules.createOffer("1.2", 2, "https://updates.example:443/a.apk", SHA, 268435456L, ""));
    }

    @Test
    public void onlyTheUpdateHostOverHttpsIsAllowed() {
        assertEquals(true, UpdateRules.isAllowedUrl(URL));
        for (String url : List.of("http://updates.example/a.apk", "https://downloads.example/a.apk",
                "https://updates.example:8443/a.apk", "https://user@updates.example/a.apk",
                "https://updates.example/a.apk#x", "https://updates.example/" + "a".repeat(600), "not a url")) {
            assertEquals(url, false, UpdateRules.isAllowedUrl(url));
        }
    }

    @Test
    public void contentRangeNeedsStartNotAfterEndBeforeSize() {
        ContentRange range = UpdateRules.parseContentRange(" bytes 0-499/1000 ");
        assertEquals(0, range.start);
        assertEquals(499, range.end);
        assertEquals(1000, range.size);
        assertNull(UpdateRules.parseContentRange("bytes 500-499/1000"));
        assertNull(UpdateRules.parseContentRange("bytes 0-1000/1000"));
        assertNull(UpdateRules.parseContentRange("bytes 0-499/*"));
        assertNull(UpdateRules.parseContentRange(null));
    }

    @Test
    public void rangesSplitEvenlyWithTheRemainderLast() {
        List<LongRange> ranges = UpdateRules.splitRanges(3, 10);
        assertEquals(List.of(new LongRange(0, 2), new LongRange(3, 5), new LongRange(6, 9)), ranges);
        assertThrows(IllegalArgumentException.class, () -> UpdateRules.splitRanges(0, 10));
        assertThrows(IllegalArgumentException.class, () -> UpdateRules.splitRanges(11, 10));
    }

    @Test
    public void resumeStateBelongsToItsOfferAndIsClampedToEachRange() throws Exception {
        UpdateOffer offer = UpdateRules.createOffer("1.2", 2, URL, SHA, 10, "");
        String state = UpdateRules.encodeResumeState(offer, new long[] {3, 9, 1});
        assertEquals("v1|2|10|" + "ab".repeat(32) + "|3,9,1", state);
        assertArrayEquals(new long[] {3, 3, 1}, UpdateRules.parseResumeState(state, offer));
        UpdateOffer other = UpdateRules.createOffer("1.3", 3, URL, SHA, 10, "");
        assertNull(UpdateRules.parseResumeState(state, other));
        assertNull(UpdateRules.parseResumeState(state.replace("|3,9,1", "|3,-1"), offer));
        assertNull(UpdateRules.parseResumeState(state.replace("|3,9,1", "|1,1,1,1,1"), offer));
        assertNull(UpdateRules.parseResumeState(state.replace("|3,9,1", "|x"), offer));
    }

    @Test
    public void equalValuesWithNullFieldsMakeOneSetEntry() {
        assertEquals(1, new HashSet<>(List.of(new UpdateCheck(), new UpdateCheck())).size());
        assertEquals(1, new HashSet<>(List.of(new UpdateOffer("1.2", 2, URL, null, 10, null), new UpdateOffer("1.2", 2, URL, null, 10, null))).size());
        assertEquals(1, new HashSet<>(List.of(new UpdateStatus(null, 1, 2, ""), new UpdateStatus(null, 1, 2, ""))).size());
    }
}
