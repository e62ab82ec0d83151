/*
 * Draws the main menu page over the shared background: a header title, two small light-blue lines
 * and four large white lines, and a footer with only a right label.
 */
import javax.microedition.lcdui.Graphics;

public final class MainMenu extends Screen {

    public void paint(Graphics g) {
        
	drawBackground(g);

	//Title at the top
	drawHeader(g, strings[26]);
	
	//draw the menu
	//Shadowed text
	g.setColor(0xFFFFCC);
	
	//lines in the small font
	g.setFont(smallFont);
        // x 88 is half the 176-pixel screen width, so HCENTER centers each line.
        drawShadowString(g, 0x66CCFF, strings[0], 88, 40, Graphics.TOP | Graphics.HCENTER);
        drawShadowString(g, 0x66CCFF, strings[3], 88, 120, Graphics.TOP | Graphics.HCENTER);
	
        g.setColor(0xFFFFFF);
	g.setFont(largeFont);
	drawShadowString(g, 0xFFFFFF, strings[1], 88, 60, Graphics.TOP | Graphics.HCENTER);
	drawShadowString(g, 0xFFFFFF, strings[2], 88, 80, Graphics.TOP | Graphics.HCENTER);
	drawShadowString(g, 0xFFFFFF, strings[4], 88, 140, Graphics.TOP | Graphics.HCENTER);
	drawShadowString(g, 0xFFFFFF, strings[5], 88, 160, Graphics.TOP | Graphics.HCENTER);

	drawFooter(g, "", strings[15]);
    }
}
