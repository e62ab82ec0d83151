/*
 * Base class for the game's screens. Subclasses implement paint and may override saveState, onShow
 * and onHide, while static state holds fonts, layout sizes for a 176 by 208 display, held-key
 * flags, the pending state request and the loaded string table. Record helpers keep one record per
 * named store: writeRecord replaces the whole store, and readRecord leaves the store open in
 * recordStore, so each read must be followed by closeStore.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public abstract class Screen {

    public static final Font largeFont    = Font.getFont(0, 0, 16);
    public static final int  largeFontHeight = largeFont.getHeight();
    public static final Font smallFont    = Font.getFont(0, 0, 8);
    public static final int  smallFontHeight = smallFont.getHeight();

    /**
     * Each line height is the font height plus two pixels of spacing.
     */
    public static final int smallLineHeight = smallFontHeight + 2;
    public static final int smallBaselineOffset = 1 + smallFontHeight / 2;
    public static final int largeLineHeight = largeFontHeight + 2;

    /**
     * contentBottom leaves room for one small footer line plus a pixel. Because contentTop equals
     * headerHeight, contentHeight and viewHeight hold the same value.
     */
    public static final int headerHeight = 2 + largeLineHeight + 1;
    public static final int contentTop = headerHeight;
    public static final int contentBottom = (208 - smallLineHeight) - 1;
    public static final int contentHeight = contentBottom - headerHeight;
    public static final int viewHeight = contentBottom - contentTop;
    public static boolean leftHeld;
    public static boolean rightHeld;
    public static boolean upHeld;
    public static boolean downHeld;
    public static boolean fullRedraw;
    public static int screenState = 0;
    public static Screen requestingScreen;
    public static int optionLevel = 1;
    private static RecordStore recordStore;
    public static int textX;
    private static int stringCount;
    public static String[] strings;

    public abstract void paint(Graphics g);

    public void saveState() { }
    public void onShow(Screen previous) {}
    public void onHide(Screen previous) {}

    public static final void clearFlags() {
        downHeld = false;
        upHeld = false;
        rightHeld = false;
        leftHeld = false;
    }

    /**
     * Asks for a state change that this screen's saveState carries out; it does not call onShow or
     * onHide.
     */
    public final void requestState(int state) {
        screenState = state;
        requestingScreen = this;
        MainCanvas.showWaitImage = true;
    }

    //soft keys return to the menu
    public void keyPressed(int key, int src) {
        if(key == -6 || key == -7) { //soft keys
            MainCanvas.switchScreen(MainCanvas.menuScreen);
        }
    }

    //draws a region of an image at the given position
    public static final void drawImageClip(Graphics g, Image image, int ax, int ay, int px, int py, int w, int h) {
        // The clip limits drawing to the w by h area at (ax, ay), and shifting the image by (px,
        // py) places that source region there. The clip stays set afterwards, so callers restore
        // it, as drawSplash does.
        g.setClip(ax, ay, w, h);
        g.drawImage(image, ax - px, ay - py, 0);
    }

    //draws a region of an image positioned by the alignment flags
    public static final void drawImageAligned(Graphics g, Image image, int ax, int ay, int px, int py, int w, int h, int alignment) {
        // Moves the anchor to the region's top-left corner. For example, a 20 by 10 region drawn
        // with BOTTOM|RIGHT at (100, 50) is clipped at (80, 40).
        if ((alignment & Graphics.BOTTOM) != 0) ay -= h;
        if ((alignment & Graphics.VCENTER) != 0) ay -= (h >> 1);
        if ((alignment & Graphics.RIGHT) != 0) ax -= w;
        if ((alignment & Graphics.HCENTER) != 0) ax -= (w >> 1);
        g.setClip(ax, ay, w, h);
        g.drawImage(image, ax - px, ay - py, 0);
    }

    //draw a background image
    public static void drawBackground(Graphics g) {
        setFullClip(g);
        // The image is shifted 75 pixels left, so the screen shows its area from x 75 onward.
        g.drawImage(GameState.groundImage, -75, 0, 0);
    }

    //draws the background with a region of the same image on top
    public static void drawSplash(Graphics g) {
        setFullClip(g);
        g.drawImage(GameState.groundImage, -75, 0, 0);
        // Copies the 55 by 108 region at (275, 100) of the same image onto the lower right corner,
        // from (121, 100) to (176, 208).
        drawImageClip(g, GameState.groundImage, 121, 100, 275, 100, 55, 108);
        setFullClip(g);
    }

    //================================================================================

    public static final boolean recordExists(String storeName) {
        try {
            // Opening without create throws when the store is missing, so the catch returns false.
            recordStore = RecordStore.openRecordStore(storeName, false);
            recordStore.closeRecordStore();
            return true;
        } catch(Exception e) {
            return false;
        }
    }

    public static final byte[] readRecord(String storeName) {
        try {
            // The store is left open for the caller's closeStore. A missing store or record
            // returns null, and both callers here catch the exception that follows when they use
            // the data.
            recordStore = RecordStore.openRecordStore(storeName, false);
            return recordStore.getRecord(1);
        } catch (Exception e) {
            return null;
        }
    }

    public static final void closeStore() {
        // Closes whatever store the last open call left in recordStore, and ignores any error.
        try {
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public static final void writeRecord(String storeName, byte[] recordData, int recordLen) {
        try {
            // Deleting first makes the new record always record 1, which readRecord fetches. Any
            // failure is dropped silently.
            deleteStore(storeName);
            recordStore = RecordStore.openRecordStore(storeName, true);
            recordStore.addRecord(recordData, 0, recordLen);
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public static final void deleteStore(String storeName) {
        try {
            RecordStore.deleteRecordStore(storeName);
        } catch (Exception e) {
        }
    }

    //==============================================================================
    public static final void loadOptions() {
        try {
            byte data[] = readRecord("sea_opt");
            // Uses the same layout as saveOptions: byte 0 is the option level and byte 1 is the
            // sound flag. If the data is null, the catch keeps the current values and finally
            // still closes the store.
            optionLevel = data[0];
            SoundPlayer.setEnabled(data[1] != 0);
        } catch (Exception e) {
            return;
        } finally {
            closeStore();
        }
    }

    //sets clip rect to full screen
    public static final void setFullClip(Graphics g) {
        g.setClip(0, 0, 176, 208);
    }

    public static final void drawShadowString(Graphics g, int color, String string, int x, int y, int alignment) {
        g.setColor(0);
        g.drawString(string, x + 1, y + 1, alignment);
        g.setColor(color);
        g.drawString(string, x, y, alignment);
    }

    public static final void drawHeader(Graphics g, String title) {
        g.setFont(largeFont);
        g.setColor(0);
        g.drawString(title, 89, 3, Graphics.TOP | Graphics.HCENTER);
        g.setColor(0xffffff);
        g.drawString(title, 88, 2, Graphics.TOP | Graphics.HCENTER);
    }

    public static final void drawFooter(Graphics g, String selectStr, String backStr) {
        setFullClip(g);
        g.setColor(0x44AACC);
        g.setFont(smallFont);
        g.drawString(selectStr, 3, 207, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString(backStr, 173, 207, Graphics.BOTTOM | Graphics.RIGHT);
        // textX is the midpoint of the gap between the two labels. With label widths 40 and 20 it
        // is (176 + 40 - 20) >> 1 = 98, halfway between x 43 and x 153.
        textX = ((176 + smallFont.stringWidth(selectStr) - smallFont.stringWidth(backStr)) >> 1);
    }

    //=====================================
    //Some drawing functions for text.
    //Set the graphics color first before calling them
    public static void drawTitle(Graphics g, String title, Font font, int y) {
        drawCenteredText(g, title, font, 88, y);
    }

    //always centered on the screen; x is not used
    public static void drawCenteredText(Graphics g, String str, Font font, int x, int y) {
        g.setFont(font);
        // y is treated as the text's vertical center, so the top is placed half a font height
        // above it.
        g.drawString(str, 88, (y - (font.getHeight() >> 1)), Graphics.TOP | Graphics.HCENTER);
    }

    public static void drawAlignedString(Graphics g, String str, int dx, int dy, int alignment ) {
        Font font = g.getFont();
        int sw = font.stringWidth(str);
        int sh = font.getHeight();
        // The offsets are worked out by hand and the string is drawn with LEFT|TOP. For example, a
        // 30-pixel string with HCENTER at dx 88 starts at x 73.
        if ((alignment & Graphics.HCENTER) != 0) dx -= sw >> 1;
        if ((alignment & Graphics.RIGHT  ) != 0) dx -= sw;
        if ((alignment & Graphics.VCENTER) != 0) dy -= sh >> 1;
        if ((alignment & Graphics.BOTTOM ) != 0) dy -= sh;
        g.drawString(str, dx, dy, Graphics.LEFT | Graphics.TOP);
    }

    //=====================================

    public static final void drawTitleScreen(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        g.setColor(0x66CCFF);
        // 104 is half the 208-pixel height, so the title is centered vertically on the screen.
        Screen.drawTitle(g, Screen.strings[13], Screen.largeFont, 104);
        Screen.drawFooter(g, Screen.strings[14], "");
    }

    //=====================================
    //saves the options record
    public static final void saveOptions() {
        byte data[] = new byte[2];
        data[0] = (byte) optionLevel;
        data[1] = (byte) (SoundPlayer.isEnabled() ? 1 : 0);
        writeRecord("sea_opt", data, data.length);
    }

    //=====================================

    public static final void returnToMenu() {
        MainCanvas.transitionPending = true;
        Midlet.display.setCurrent(Midlet.canvas);
    }

    public static void loadStrings(Object obj, String path) throws IOException {
        InputStream is = obj.getClass().getResourceAsStream(path);
        DataInputStream dis = new DataInputStream(is);
        // The resource holds an unsigned 16-bit count followed by that many UTF strings. The array
        // is replaced, so indexes such as strings[38] follow the resource's order.
        stringCount = dis.readUnsignedShort();
        strings = new String[stringCount];
        for (int i = 0; i < stringCount; i++)
            strings[i] = dis.readUTF();
        dis.close();
        System.gc();
    }
}
