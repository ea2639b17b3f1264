/*
 * Shows a block of marked-up text split into pages, either read with the keys or scrolled upward
 * automatically. setText cuts the text at <p> markers and wraps each page into newline-terminated
 * lines with wrapText. computeLineHeights then gives each line the height of the font or of its
 * tallest inline sprite. paint, getNavFlags, keyPressed and update all read the current page
 * through pages, pageIndex, lineHeights and scrollOffset, so a page change must also refresh
 * lineHeights, as setPage does. loadFrom or setText has to run before update or keyPressed; paint
 * alone returns early while pages is unset.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class PagedText extends Screen {
    public TextRenderer renderer;
    public int paddingTop;
    public int paddingBottom;
    public int paddingLeft;
    public int paddingRight;
    public int textColor;
    public int backgroundColor;
    public int borderColor;
    public int backgroundType; // 0 = none, 1 = semi-transparent, 2 = solid
    public boolean showBorder;
    private boolean scrolling;
    private boolean reverse; // reverse scrolling
    private boolean fixed; // fixed scroll, disables UP/DOWN
    /**
     * Pixels per second moved by update.
     */
    private int scrollSpeed;
    private long lastTickTime;
    private String text;
    public Font font;
    private String[] pages; // whole text split into pages
    private int pageIndex;
    /**
     * Height of each line of the current page, in order; their sum is the page height.
     */
    private int[] lineHeights;
    /**
     * Y of the first line relative to the top of the content area; it goes negative once the text
     * has moved up.
     */
    private int scrollOffset;

    public PagedText() {
        paddingTop = 5;
        paddingBottom = 5;
        paddingLeft = 5;
        paddingRight = 5;
        font = Font.getDefaultFont();
        // textColor is still 0 here; loadFrom builds a new renderer with the loaded colour.
        renderer = new FontTextRenderer(font, textColor);
    }

    public final void refresh() {
        // setText resets to page 0, so the page is saved and restored; the page count depends only
        // on <p> markers, so the saved index stays valid after rewrapping.
        int page = pageIndex;
        setText(text);
        setPage(page);
    }

    public final void startScroll(int scrollSpeed, boolean reverse) {
        this.reverse = reverse;
        scrolling = true;
        // fixed makes up and down inert and lets paint draw lines cut by the content edges.
        fixed = true;
        this.scrollSpeed = scrollSpeed;
        // paint offsets lines by paddingTop, so this offset equals contentHeight + paddingTop and
        // puts the first line just below the content area.
        scrollOffset = height - paddingBottom;
        lastTickTime = System.currentTimeMillis();
    }

    public final void update() {
        if(scrolling) {
            // Distance is elapsed milliseconds times pixels per second: at 40 px/s after 120 ms
            // that is 4800 / 1000 = 4 px.
            int moveY = (int)(System.currentTimeMillis() - lastTickTime) * scrollSpeed / 1000;
            // The tick time is reset only after moving at least one pixel, so short frames add up
            // instead of being lost at slow speeds.
            if(moveY > 0) {
                scrollOffset -= moveY;
                lastTickTime = System.currentTimeMillis();
            }
            // The sum is the bottom of the page; below zero means the last line has left the top.
            int offset = scrollOffset;
            for(int i = 0; i < lineHeights.length; i++)
                offset += lineHeights[i];
            if(offset < 0) {
                // setPage restarts the next page at the bottom because scrolling is still set.
                // After the last page, scrolling stops, the view rewinds to page 0 and the
                // game is told.
                if(pageIndex < pages.length - 1)
                    setPage(pageIndex + 1);
                else {
                    scrolling = false;
                    pageIndex = 0;
                    lineHeights = computeLineHeights(pages[pageIndex]);
                    scrollOffset = 0;
                    display.game.onScreenClosed(this);
                }
            }
        }
    }

    private void setPage(final int aPageIndex) {
        pageIndex = aPageIndex;
        lineHeights = computeLineHeights(pages[pageIndex]);
        // While scrolling, the new page starts below the content area, as in startScroll;
        // otherwise it starts at the top.
        if(scrolling)
            scrollOffset = height - paddingBottom;
        else
            scrollOffset = 0;
    }

    public final void paint(final Graphics g) {
        if(pages == null)
            return;
        int textHeight = renderer.getTextHeight();
        int contentWidth = width - paddingLeft - paddingRight;
        int contentHeight = height - paddingTop - paddingBottom;
        if(backgroundType == 2) {
            g.setColor(backgroundColor);
            g.fillRect(0, 0, width, height);
        } else if(backgroundType == 1)
            ImageUtils.drawSemi(g, 0, 0, width, height);
        if(showBorder) {
            g.setColor(borderColor);
            g.drawRect(paddingLeft, paddingTop, contentWidth, contentHeight);
        }
        // Bits 8 and 16 put arrows at the top and bottom centre, bits 2 and 4 at the left and
        // right middle.
        int flags = getNavFlags();
        if((flags & 8) != 0)
            ImageUtils.drawArrow(g, (width - ImageUtils.arrowFrameWidth) / 2, 0, 3);
        if((flags & 16) != 0)
            ImageUtils.drawArrow(g, (width - ImageUtils.arrowFrameWidth) / 2, height - ImageUtils.arrowHeight, 4);
        if((flags & 2) != 0)
            ImageUtils.drawArrow(g, 0, (height - ImageUtils.arrowHeight) / 2, 1);
        if((flags & 4) != 0)
            ImageUtils.drawArrow(g, width - ImageUtils.arrowFrameWidth, (height - ImageUtils.arrowHeight) / 2, 2);
        // Lines are drawn relative to the top-left corner of the content area, with output clipped
        // to it.
        g.setClip(paddingLeft, paddingTop, contentWidth, contentHeight);
        g.translate(paddingLeft, paddingTop);
        g.setColor(textColor);
        g.setFont(font);
        String text = pages[pageIndex];
        int y = scrollOffset;
        int srcLineStart = 0;
        int srcLineEnd = text.indexOf('\n', 0);
        for(int i = 0; i < lineHeights.length; i++) {
            String line = text.substring(srcLineStart, srcLineEnd);
            srcLineStart = srcLineEnd + 1;
            srcLineEnd = text.indexOf('\n', srcLineStart);
            int nextY = y + lineHeights[i];
            int imgStart;
            // check if it's visible
            if((nextY < 0) || ((y < 0) && !fixed)) {
                y = nextY;
            } else if((y > contentHeight) || ((nextY > contentHeight) && !fixed)) {
                break;
            } else {
                int x = 0;
                int start = 0, end;
                // Each <img>code</img> run draws the text before it, then the sprite at the top of
                // the line, advancing x by the sprite width in sprite[3].
                while((imgStart = line.indexOf("<img>")) != -1) {
                    end = line.indexOf("</img>", imgStart + 5);
                    String imgCode = line.substring(imgStart + 5, end);
                    if(start < imgStart) { // normal text until the image
                        String beg = line.substring(start, imgStart);
                        // Text is centred vertically in a line made taller by a sprite: with a 20
                        // px line and a 14 px font it sits 3 px down.
                        renderer.drawText(g, beg, x, y + (lineHeights[i] - textHeight) / 2);
                        x += renderer.getTextWidth(beg);
                    }
                    int[] sprite = ImageUtils.parseSpriteRef(imgCode);
                    ImageUtils.drawSprite(g, imgCode, x, y); // draw the image
                    x += sprite[3];
                    // The processed part is dropped so the next search starts after this image.
                    line = line.substring(end + 6);
                }
                // remaining text
                if(start != line.length())
                    renderer.drawText(g, line.substring(start), x, y + (lineHeights[i] - textHeight) / 2);
                y = nextY;
            }
        }
        g.translate(-paddingLeft, -paddingTop);
    }

    public final void loadFrom(final int pack) throws IOException {
        ResourcePack resource = new ResourcePack(pack);
        DataInputStream stream = resource.openStream();
        // Fields are read in a fixed order: background colour and type, a skipped string, left,
        // right, top and bottom padding, font face, style and size, text colour, then the text.
        backgroundColor = stream.readInt();
        backgroundType = stream.readByte();
        stream.readUTF(); // not used
        paddingLeft = stream.readByte();
        paddingRight = stream.readByte();
        paddingTop = stream.readByte();
        paddingBottom = stream.readByte();
        final byte fontFace = stream.readByte();
        final byte fontStyle = stream.readByte();
        final byte fontSize = stream.readByte();
        textColor = stream.readInt();
        font = Font.getFont(fontFace, fontStyle, fontSize);
        final String newText = stream.readUTF();
        // A new renderer is needed because FontTextRenderer keeps the font and colour it was built
        // with, and it must exist before setText measures words.
        renderer = new FontTextRenderer(font, textColor);
        setText(newText);
    }

    public final void setText(final String text) {
        this.text = text;
        int textStart = 0;
        int separatorIndex = text.indexOf("<p>");
        Vector pages = new Vector();
        // Each <p> ends a page; text without one yields a single page, and an empty string yields
        // one page holding one empty line.
        while(separatorIndex != -1) {
            String segment = text.substring(textStart, separatorIndex);
            pages.addElement(wrapText(segment));
            textStart = separatorIndex + 3;
            separatorIndex = text.indexOf("<p>", textStart);
        }
        String segment = text.substring(textStart);
        pages.addElement(wrapText(segment));
        this.pages = new String[pages.size()];
        for(int i = 0; i < pages.size(); i++)
            this.pages[i] = (String)pages.elementAt(i);
        pageIndex = 0; // new text, so display it from the beginning
        scrollOffset = 0;
        lineHeights = computeLineHeights(this.pages[0]);
    }

    private int getNavFlags() {
        int flags = 0;
        // Bit 2 needs an earlier page and no scrolling; bit 4 needs a later page and is withheld
        // only during reverse scrolling, so forward scrolling can still skip ahead.
        if((pageIndex > 0) && !scrolling)
            flags |= 2;
        if((pageIndex < pages.length - 1) && !(scrolling && reverse))
            flags |= 4;
        // Bit 8 means the text has moved up past the top; bit 16 below means the page bottom lies
        // under the content area, e.g. 150 px of lines at offset 0 in a 100 px area.
        if((scrollOffset < 0) && !scrolling)
            flags |= 8;
        int lineStart = scrollOffset;
        for(int i = 0; i < lineHeights.length; i++)
            lineStart += lineHeights[i];
        if((lineStart > height - paddingTop - paddingBottom) && !scrolling)
            flags |= 16;
        return flags;
    }

    /**
     * In forward scrolling any key skips to the next page. Otherwise keys come from the bits in
     * display.keyStates or the numeric keypad. Fire rewinds to page 0 and reports the page as
     * finished.
     */
    public final void keyPressed(int keyCode) {
        int flags = getNavFlags();
        // During reverse scrolling the else branch runs, but fixed blocks up and down and bits 2
        // and 4 are clear, so only fire acts.
        if(scrolling && !reverse) {
            if((flags & 4) != 0)
                setPage(pageIndex + 1);
        } else {
            int ctrl = display.keyStates;
            if(((ctrl & (1 << Canvas.FIRE)) != 0) || (keyCode == Canvas.KEY_NUM5)) { // fire
                pageIndex = 0;
                lineHeights = computeLineHeights(pages[pageIndex]);
                scrollOffset = 0;
                display.game.onScreenClosed(this);
            } else if(((ctrl & (1 << Canvas.DOWN)) != 0) || (keyCode == Canvas.KEY_NUM8)) { // down
                // Down aims one content height further, and pageScroll snaps the result to a line
                // start so that a partly hidden line opens the next view.
                if((flags & 16) != 0 && !fixed)
                    scrollOffset = pageScroll(scrollOffset - (height - paddingTop - paddingBottom), true);
            } else if(((ctrl & (1 << Canvas.UP)) != 0) || (keyCode == Canvas.KEY_NUM2)) { // up
                if((flags & 8) != 0 && !fixed)
                    scrollOffset = pageScroll(scrollOffset + (height - paddingTop - paddingBottom), false);
            } else if(((ctrl & (1 << Canvas.LEFT)) != 0) || (keyCode == Canvas.KEY_NUM4)) { // left
                if((flags & 2) != 0)
                    setPage(pageIndex - 1);
            } else if(((ctrl & (1 << Canvas.RIGHT)) != 0) || (keyCode == Canvas.KEY_NUM6)) { // right
                if((flags & 4) != 0)
                    setPage(pageIndex + 1);
            }
        }
    }

    private String wrapText(final String text) {
        // 4 px more are kept free beyond the padding; with width 176 and 5 px paddings, lines get
        // 162 px.
        int maxWidth = width - paddingLeft - paddingRight - 4;
        int lineWidth = maxWidth;
        int wordStart = 0;
        StringBuffer buffer = new StringBuffer();
        while(wordStart < text.length()) {
            // <br> forces a break and gives the full width back.
            if(text.startsWith("<br>", wordStart)) {
                buffer.append('\n');
                lineWidth = maxWidth;
                wordStart += 4;
            } else if(text.startsWith("<img>", wordStart)) {
                int imgEnd = text.indexOf("</img>", wordStart + 5);
                String imgCode = text.substring(wordStart + 5, imgEnd);
                int[] sprite = ImageUtils.parseSpriteRef(imgCode);
                // A sprite wider than the space left moves to a new line; its tag is copied intact
                // so that paint and maxImageHeight can find it.
                if(sprite[3] > lineWidth) {
                    buffer.append('\n');
                    lineWidth = maxWidth;
                }
                lineWidth -= sprite[3];
                buffer.append(text.substring(wordStart, imgEnd + 6));
                wordStart = imgEnd + 6;
            } else {
                int wordEnd = wordStart;
                char space = '\0';
                char unicode;
                // A word always has at least one character and runs to the next space or '<', or
                // stops before a CJK ideograph in U+4E00 to U+9FBF, so such text can break between
                // any two characters.
                do{
                    wordEnd++;
                } while((wordEnd < text.length()) && ((space = text.charAt(wordEnd)) != ' ') && (space != '<') && (!((unicode = text.charAt(wordEnd)) >= '\u4E00' && unicode <= '\u9FBF')));
                int wordWidth = renderer.getTextWidth(text.substring(wordStart, wordEnd));
                // A word that does not fit in the rest of the line starts a new one.
                if(wordWidth > lineWidth) {
                    buffer.append('\n');
                    lineWidth = maxWidth;
                }
                // append word splitted if too long
                while(lineWidth < wordWidth) {
                    // A word wider than a whole line is fed out one character at a time, breaking
                    // whenever the line overflows, until the rest fits.
                    int charWidth = renderer.getTextWidth(text.substring(wordStart, wordStart + 1));
                    wordWidth -= charWidth;
                    lineWidth -= charWidth;
                    if(lineWidth < 0) { // line is full
                        buffer.append('\n');
                        // reset the length available again, less the character that starts it
                        lineWidth = maxWidth - charWidth;
                    }
                    buffer.append(text.charAt(wordStart));
                    wordStart++;
                }
                lineWidth -= wordWidth;
                buffer.append(text.substring(wordStart, wordEnd));
                wordStart = wordEnd;
                // space is ' ' only when the word stopped at a space; that space is copied and its
                // width charged to the line.
                if(space == ' ') {
                    wordStart++;
                    buffer.append(' ');
                    lineWidth -= renderer.getTextWidth(" ");
                }
            }
        }
        // Every page ends with a newline, so computeLineHeights and paint, which cut lines at
        // '\n', also see the last line.
        buffer.append('\n');
        return buffer.toString();
    }

    private int maxImageHeight(final String line) {
        // A line is at least as tall as the font and grows to its tallest sprite, whose height is
        // sprite[4].
        int lineHeight = renderer.getTextHeight();
        int i = line.indexOf("<img>");
        while (i != -1) {
            int j = line.indexOf("</img>", i + 5);
            String imgCode = line.substring(i + 5, j);
            int[] sprite = ImageUtils.parseSpriteRef(imgCode);
            int height = sprite[4];
            if(height > lineHeight)
                lineHeight = height;
            i = line.indexOf("<img>", j + 6);
        }
        return lineHeight;
    }

    private int[] computeLineHeights(final String text) {
        Vector lineHeights = new Vector();
        int lineStart = 0;
        int lineEnd = text.indexOf('\n', lineStart);
        while(lineEnd != -1) {
            String line = text.substring(lineStart, lineEnd);
            lineStart = lineEnd + 1;
            lineEnd = text.indexOf('\n', lineStart);
            final int maxHeight = maxImageHeight(line);
            lineHeights.addElement(new Integer(maxHeight));
        }
        int[] result = new int[lineHeights.size()];
        for(int i = 0; i < result.length; i++)
            result[i] = ((Integer)lineHeights.elementAt(i)).intValue();
        return result;
    }

    private int pageScroll(int scrollOffset, final boolean reverse) {
        // Steps y down one line height at a time from 0 and stops at the first value not above the
        // target; with reverse set, overshooting the target steps back one line. With 20 px lines
        // and a 50 px area, going down from 0 targets -50, reaches -60 and returns -40, so the cut
        // third line opens the next view; going up from -80 targets -30 and returns -40.
        int y = 0;
        for(int i = 0; i < lineHeights.length; i++) {
            if(y <= scrollOffset)
                break;
            y -= lineHeights[i];
            if(y < scrollOffset && reverse) {
                y += lineHeights[i];
                break;
            }
        }
        return y;
    }
}
