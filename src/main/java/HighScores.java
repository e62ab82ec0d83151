/*
 * Keeps an eight-row high score table in static arrays shared by every instance, loading it from
 * the "sea_hof" store on construction and writing it back in saveState. Shown after the keyboard
 * screen, it inserts the current game score with the entered name in order and requests a state
 * change. Shown from anywhere else, it opens the keyboard screen once if a name is awaited and the
 * score beats the last row.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public final class HighScores extends Screen {

    private static final String names[] = new String[8];
    private static final int scores[] = new int[8];
    private static int selectedRow = -1;

    public static boolean awaitingName = false;

    private static final int rowHeight = (contentHeight / names.length);
    /**
     * Half of any remainder left by the integer division of contentHeight goes above the first
     * row, so the rows sit centered in the content area.
     */
    private static final int rowsTop = headerHeight + ((contentHeight - rowHeight * names.length) >> 1);
    
    /**
     * Capped at rowHeight - 1 so the highlight bar never touches the next row.
     */
    private static final int highlightHeight = Math.min(rowHeight - 1, smallLineHeight);

    public HighScores() {
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(readRecord("sea_hof"));
            DataInputStream dis = new DataInputStream(bais);
            for (int i = 0; i < names.length; ++i) {
                names[i] = dis.readUTF();
                scores[i] = dis.readInt();
            }
        } catch (Exception e) {
            // Any read failure resets all eight rows to the same default, including a missing
            // record, where readRecord returns null.
            for (int i = 0; i < names.length; ++i) {
                names[i] = strings[38];
                scores[i] = 0;
            }
        } finally {
            closeStore();
        }
    }

    public void saveState() {
        System.gc();
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            for (int i = 0; i < names.length; ++i) {
                dos.writeUTF(names[i]);
                dos.writeInt(scores[i]);
            }
            writeRecord("sea_hof", baos.toByteArray(), baos.size());
        } catch (Exception e) {
        }
    }

    public final void paint(Graphics g) {
        if (fullRedraw) return;
        
        drawBackground(g);

        if (selectedRow >= 0) {
            g.setColor(0x88AA);
            // Drawn before the header and text so the row's white text lands on top of the bar.
            g.fillRect(0, (selectedRow * rowHeight + rowsTop), 176, highlightHeight);
        }

        drawHeader(g, strings[19]);
        
        g.setFont(smallFont);
        for (int row = 0; row < names.length; ++row) {
            int y = (row * rowHeight + rowsTop) + 1;
            int color = (row == selectedRow) ? 0xFFFFFF : 0x66CCFF;
            drawShadowString(g, color, "" + (row + 1), 3, y, Graphics.TOP | Graphics.LEFT);
            drawShadowString(g, color, names[row], 18, y, Graphics.TOP | Graphics.LEFT);
            drawShadowString(g, color, "" + scores[row], 173, y, Graphics.TOP | Graphics.RIGHT);
        }

        drawFooter(g, "", strings[15]);
    }

    private static boolean qualifiesForHighScore() {
        return (GameState.score > scores[scores.length - 1]);
    }

    /**
     * High score table management: slides the high score table
     */
    public final void onShow(Screen previous) {
        if (previous == MainCanvas.keyboardScreen) {
            selectedRow = scores.length - 1;
            // Starting from the last row, each entry the score strictly beats moves down one
            // place, and the old last entry is overwritten. For example, with scores
            // 900,800,700,600,500,400,300,200 and a score of 650, rows 3 to 6 shift down and the
            // new entry lands in row 3. A tie goes below the existing score.
            for (int i = selectedRow; i > 0 && GameState.score > scores[i - 1]; --i) {
                names[i] = names[--selectedRow];
                scores[i] = scores[selectedRow];
            }
            scores[selectedRow] = GameState.score;
            names[selectedRow] = new String(CodeEntryScreen.entered, 0, CodeEntryScreen.enteredCount);
            requestState(1);
        } else {
            selectedRow = -1;
            if (awaitingName && qualifiesForHighScore()) {
                awaitingName = false;
                MainCanvas.switchScreen(MainCanvas.keyboardScreen);
            }
        }
    }

    public final void onHide(Screen previous) {
        awaitingName = false;
    }
}
