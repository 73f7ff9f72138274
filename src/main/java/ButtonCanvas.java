/*
 * Draws a rounded, labelled push button on an AWT canvas through the old AWT event callbacks. Each
 * mouse callback sets state (0 outside, 1 hovering, 2 pressed) and repaints, and paint picks the
 * fill and text colors from it. A release inside reports the event through action, first to the
 * button itself and then up its parent containers.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.Graphics;

final class ButtonCanvas extends Canvas
{
    int width,height, fontSize;
    Color normalColor,pressedColor,backgroundColor;
    Color borderColor = new Color(220,220,220);
    int arcSize=11;
    String label, fontName;
    int state, textX, textY;

    ButtonCanvas(int w, int h, String s, String fontname, int fsize,
		 Color col1,Color col2)
    {
        width=w;
        height=h;
        label=s;
        fontName = fontname;
        fontSize = fsize;
        normalColor=col1;
        // Corners take the fill color until setBackgroundColor gives them the surrounding panel's
        // color.
        backgroundColor=normalColor;
        pressedColor=col2;
        resize(width,height);
        state=0;
        repaint();
    }

    public final void setBackgroundColor(Color col)
    {
        backgroundColor = col;
        repaint();
    }

    public final void update(Graphics g)
    {
        paint(g);
    }

    public final void paint(Graphics g)
    {
        int fontHeight, labelWidth;

        g.setColor(backgroundColor);
        g.fillRect(0,0,width-1,height-1);
        if (state==2)
            g.setColor(pressedColor);
        else
            g.setColor(normalColor);
        g.fillRoundRect(0,0,width-2,height-2,arcSize,arcSize);
        g.setFont(new Font(fontName,Font.BOLD,fontSize));
        labelWidth = g.getFontMetrics().stringWidth(label);
        fontHeight = g.getFontMetrics().getHeight();
        int desc = g.getFontMetrics().getDescent();
	// Example: width 40 and a label 28 pixels wide give textX 6; height 20, font height 12 and
	// descent 3 give textY (20+12)/2-3-1 = 12.
	textX = (width-labelWidth)/2;
	textY = (height+fontHeight)/2-desc-1;

	g.setColor(borderColor);
	g.drawRoundRect(1,1,width-2,height-2,arcSize,arcSize);
	// A one-pixel shadow in the border color is drawn first so the state-colored label drawn later
	// sits on top of it.
	g.drawString(label,textX+1,textY+1);
        if (state==2)
            g.setColor(normalColor);
        else if (state==1)
            g.setColor(Color.red);
        else
            g.setColor(pressedColor);
	g.drawString(label,textX,textY);
        g.drawRoundRect(0,0,width-1,height-1,arcSize,arcSize);
    }

    public final boolean mouseExit(Event e,int x,int y)
    {
        state=0;
        repaint();
        return true;
    }

    public final boolean mouseEnter(Event e,int x,int y)
    {
        state=1;
        repaint();
        return true;
    }

    public final boolean mouseDown(Event e,int x,int y)
    {
        state=2;
        repaint();
        return true;
    }


    public final boolean mouseUp(Event e,int x,int y)
    {
        Component c;

        // A release outside the bounds fires nothing.
        if (inside(x,y))
            {
                state=1;
                repaint();
                // Stops at the first container whose action returns true; if none does, the click
                // is dropped.
                if (action(e,e.arg)==false)
                    for (c=getParent(); c!=null; c=c.getParent())
                        if (c.action(e,e.arg))
                            break;
            }
        return true;
    }


    public final Dimension getPreferredSize()
    {
        return new Dimension(width,height);
    }


}
