/*
 * Checks `FuParameterFile.parse`, which turns semicolon-separated lines of five numbers into
 * parameter records. Lines starting with '#' and blank lines are skipped, spaces around fields are
 * allowed, and each field may be decimal or 0x hex. Any bad line, or a file with no records, fails
 * the whole parse with an IOException.
 */
package com.dalvevex.visu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

import org.junit.Test;

import app.screen.ParameterRecord;

public class FuParameterFileTest {

    private static ParameterRecord[] parse(String text) throws IOException {
        return FuParameterFile.parse(new BufferedReader(new StringReader(text)));
    }

    @Test
    public void commentsAndBlankLinesAreSkippedNumbersAreDecimalOrHex() throws IOException {
        // The five fields of a line map in order to firstShort, intValue, secondShort, longValue
        // and thirdShort, and -1 is accepted in the fourth field.
        ParameterRecord[] r = parse("# comment\n\n 0x22 ; 0x231C ; 0x20 ; 25 ; 4 \n0x40;13086;0;-1;0\n");
        assertEquals(2, r.length);
        assertEquals(0x22, r[0].firstShort);
        assertEquals(0x231C, r[0].intValue);
        assertEquals(0x20, r[0].secondShort);
        assertEquals(25, r[0].longValue);
        assertEquals(4, r[0].thirdShort);
        assertEquals(0x40, r[1].firstShort);
        assertEquals(-1, r[1].longValue);
    }

    @Test
    public void aBadLineOrNoRecordRefusesTheWholeFile() {
        // Four refusals: a bad field on the second line even though the first line is good, a line
        // with only four fields, 0x10000 in the second field, and a file holding only a comment.
        for (String bad : new String[] { "0x22;8988;0;25;4\n0x22;8988;0;x;4\n", "0x22;8988;0;25\n",
                "0x22;0x10000;0;25;4\n", "# only a comment\n" }) {
            try {
                parse(bad);
                fail(bad);
            } catch (IOException e) {
                // The message either names the failing line or says "no records".
                assertTrue(e.getMessage(), e.getMessage().startsWith("line ") || e.getMessage().equals("no records"));
            }
        }
    }
}
