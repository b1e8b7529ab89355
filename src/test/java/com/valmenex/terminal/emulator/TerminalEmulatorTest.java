/*
 * Feeds text into a TerminalEmulator with 10 columns and 3 rows and checks what the screen holds.
 * Control characters and escape sequences must change state rather than print, even when a
 * sequence is split across append calls. Lines scrolled off the top go into a scrollback buffer of
 * limited size.
 */
package com.valmenex.terminal.emulator;

import static org.junit.Assert.assertEquals;

import com.valmenex.terminal.buffer.CellUtils;
import com.valmenex.terminal.buffer.TerminalBuffer;
import com.valmenex.terminal.colorscheme.ColorSchemes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TerminalEmulatorTest {
    private final TerminalBuffer scrollback = new TerminalBuffer();
    private final TerminalEmulator emulator = new TerminalEmulator(10, 3, ColorSchemes.getScheme(null), scrollback);

    private void write(String text) {
        emulator.append(text.toCharArray(), 0, text.length());
    }

    @Test
    public void controlCharactersAndEscapeSequencesNeverShowAsText() {
        // Backspace moves the cursor back so X overwrites b. The title sequence ends at BEL and
        // prints nothing. The trailing "\033[" is completed by the next write, and its
        // cursor-forward by 2 puts z two cells after ok.
        write("ab\bX\r\n\033[31mred\033[0m \033]0;title\007ok\033[");
        write("2Cz");
        assertEquals("aX\nred ok  z", emulator.getScreenText());
        // Cell 0 of row 1 is the r of "red", coloured 1 by SGR 31. Cell 4 holds o, written after
        // the reset.
        assertEquals(1, CellUtils.getForeground(emulator.getBuffer()[1][0]));
        assertEquals(CellUtils.DEFAULT_COLOR, CellUtils.getForeground(emulator.getBuffer()[1][4]));

        // Clear and home come first, then ten digits fill the row and "wrap" continues on the next
        // one, leaving the cursor at column 4.
        write("\033[2J\033[H1234567890wrap");
        assertEquals("1234567890\nwrap", emulator.getScreenText());
        assertEquals(4, emulator.getCursorPosition().x);
    }

    @Test
    public void linesScrollIntoTheScrollbackUpToItsLimit() {
        scrollback.setMaxLines(2);
        // Six lines on a three-row screen push 1, 2 and 3 out. With a limit of two, only 2 and 3
        // stay, and the newest is last.
        write("1\r\n2\r\n3\r\n4\r\n5\r\n6");
        assertEquals("4\n5\n6", emulator.getScreenText());
        assertEquals(2, scrollback.getLineCount());
        assertEquals('3', CellUtils.getChar(scrollback.getLine(1)[0]));
    }
}
