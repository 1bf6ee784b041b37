/*
 * Checks IniParser's section and key lookups and TextUtil.decodeUtf8 on UTF-8 bytes. parse puts a
 * byte order mark before each text, so every lookup also shows that the mark is skipped.
 */
import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.*;

public class IniParserTest {

    private static IniParser parse(String text) throws Exception {
        // U+FEFF encodes to the three-byte UTF-8 byte order mark.
        byte[] data = ("\uFEFF" + text).getBytes("UTF-8");
        return new IniParser(data, 0, data.length);
    }

    @Test
    public void readsValuesToTheLineEndAndFallsBackToTheDefault() throws Exception {
        // Key E is in both sections, so each lookup must stay in its own section; a missing key or
        // section gives the default.
        IniParser parser = parse("[X]\r\nE=7\r\nNM=Old Wolf\r\n[Y]\r\nE=9\r\n");
        assertEquals(7, parser.getInt("X", "E", 1));
        assertEquals("Old Wolf", parser.getString("X", "NM", "NAME"));
        assertEquals(9, parser.getInt("Y", "E", 1));
        assertEquals(4, parser.getInt("X", "DN", 4));
        assertEquals("NAME", parser.getString("Z", "NM", "NAME"));
    }

    @Test
    public void findsTheKeyAtItsLineStartAndEndsTheValueWithItsLine() throws Exception {
        // HE ends in E and the NM value holds brackets, so E must match only at a line start and
        // [Old] must not read as a section; section Y uses bare \n and its last line has no line
        // end.
        IniParser parser = parse("[X]\r\nHE=20\r\nNM=[Old] Wolf\r\nE=7\r\n[Y]\nIM=/wolf.i\nE=9");
        assertEquals(7, parser.getInt("X", "E", 1));
        assertEquals("[Old] Wolf", parser.getString("X", "NM", "NAME"));
        assertEquals("/wolf.i", parser.getString("Y", "IM", ""));
        assertEquals(9, parser.getInt("Y", "E", 1));
    }

    /**
     * The timeout stops the run if decoding loops on the cut-off sequence.
     */
    @Test(timeout = 5000)
    public void decodesWithoutAStrayCharacterAndDropsOneCutOffAtTheEnd() throws Exception {
        byte[] data = "\uFEFFWolf".getBytes("UTF-8");
        assertEquals("Wolf", TextUtil.decodeUtf8(data, 0, data.length));
        byte[] cut = Arrays.copyOf(data, data.length + 2);
        // 0xE4 starts a three-byte UTF-8 sequence, but only one continuation byte follows, so the
        // character is incomplete and must be dropped.
        cut[data.length] = (byte) 0xE4;
        cut[data.length + 1] = (byte) 0xB8;
        assertEquals("Wolf", TextUtil.decodeUtf8(cut, 0, cut.length));
    }

    @Test
    public void readsBooleans() throws Exception {
        IniParser parser = parse("[X]\r\nWK=false\r\nIA=TRUE\r\n");
        assertFalse(parser.getBoolean("X", "WK", true));
        assertTrue(parser.getBoolean("X", "IA", false));
        // An absent key yields the default.
        assertTrue(parser.getBoolean("X", "XX", true));
    }
}
