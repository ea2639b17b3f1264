/*
 * Shows the children of one MenuItem node as a scrolling list. loadMenu builds the item tree and
 * styling from a resource stream. setMenu switches to a node's children and recomputes the row
 * height. keyPressed moves the selection, cycles an item's options or opens submenus, and paint
 * draws rows from topIndex downward. Moving the selection steps only over enabled items and wraps
 * at both ends. paint also moves topIndex and selectedIndex onto enabled items if they have become
 * disabled.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MenuScreen extends Screen {
	public final MenuItem rootItem;
	public TextRenderer normalText;
	public TextRenderer selectedText;
	public TextRenderer disabledText;
	public Font normalFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public Font selectedFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public Font disabledFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public int highlightColor = 0xFFFF00;
	public int focusColor = 0xFF0000;
	public int disabledColor = 0x7F7F7F;
	public int topPadding = 10;
	public int bottomPadding = 10;
	public int leftPadding = 10;
	public int rightPadding = 10;
	public int backgroundColor = 0;
	public int borderColor = 0xFFFFFF;
	public boolean hasBorder = false;
	public int backgroundType = 0;		// 1 - ImageUtils.drawSemi, 2 - solid fill, otherwise none
	/**
	 * Bitmask of the HIGHLIGHT_* constants, applied to the selected row when it has a text label.
	 */
	public int highlightFlags = HIGHLIGHT_PADDING;
	public int alignment = 0;			// 0 - left, 2 - centered, otherwise right
	public String footerText;
	private int footerX;
	public MenuItem currentMenu;
	private MenuItem[] currentItems;
	private int selectedIndex;
	private int topIndex;
	/**
	 * Holds SCROLL_UP and SCROLL_DOWN bits that tell paint which scroll arrows to draw.
	 */
	private int scrollFlags = 0 | SCROLL_DOWN;
	/**
	 * Tallest of the three fonts, the current items' sprite labels and the footer sprite, set by
	 * setMenu.
	 */
	private int rowHeight;
	
	public static final int HIGHLIGHT_BORDER = 0x1;
	public static final int HIGHLIGHT_PADDING = 0x2;
	public static final int HIGHLIGHT_INVERT_TEXT = 0x4;			// Invert text color if focused
	
	public static final int SCROLL_UP = 0x8;
	public static final int SCROLL_DOWN = 0x10;
	
	public MenuScreen() {
		super();
		
		// The root holds only a label. loadMenu appends the loaded top-level items as its
		// children.
		rootItem = new MenuItem(-1, new String[] {"Root", "", "", ""});
		rootItem.owner = this;
		
		// Renderers are built from the default fonts so the screen can paint before any loadMenu
		// call.
		normalText = new FontTextRenderer(normalFont, highlightColor);
		selectedText = new FontTextRenderer(selectedFont, focusColor);
		disabledText = new FontTextRenderer(disabledFont, disabledColor);
	}

	/**
	 * The stream holds, in order: background type byte, background colour int, highlight flags,
	 * alignment, left, right, top and bottom padding bytes, three font specs, footer sprite ref,
	 * footer x byte, item count as an unsigned byte, then the items. The renderers are rebuilt
	 * afterward because the ones made in the constructor hold the old fonts and colours.
	 */
	public final void loadMenu(int resid) throws IOException {
		int count;
		ResourcePack pack;
		DataInputStream dis;
		
		pack = new ResourcePack(resid);
		dis = pack.openStream();
		
		backgroundType = dis.readByte();
		backgroundColor = dis.readInt();
		highlightFlags = dis.readByte();
		alignment = dis.readByte();
		leftPadding = dis.readByte();
		rightPadding = dis.readByte();
		topPadding = dis.readByte();
		bottomPadding = dis.readByte();
		int[] set;
		
		set = readFontSpec(dis);
		normalFont = Font.getFont(set[0], set[1], set[2]);
		highlightColor = set[3];
		set = readFontSpec(dis);
		selectedFont = Font.getFont(set[0], set[1], set[2]);
		focusColor = set[3];
		set = readFontSpec(dis);
		disabledFont = Font.getFont(set[0], set[1], set[2]);
		disabledColor = set[3];
		
		footerText = ImageUtils.readSpriteRef(dis);
		footerX = dis.readByte();
		
		count = dis.read();
		for (int i = 0; i < count; i++) {
			MenuItem item = readItem(dis);
			rootItem.addChild(item);
		}
		
		normalText = new FontTextRenderer(normalFont, highlightColor);
		selectedText = new FontTextRenderer(selectedFont, focusColor);
		disabledText = new FontTextRenderer(disabledFont, disabledColor);
		setMenu(rootItem);
	}
	
	/**
	 * Each branch accepts either a game-action bit in display.keyStates or the matching number
	 * key. They are tested in the order fire/5, left/4, right/6, down/8 and up/2, so the first
	 * match wins.
	 */
	public final void keyPressed(int key) {
		if (currentItems == null)
			return;
		
		int state = display.keyStates;
		int k;
		
		MenuItem item = currentItems[selectedIndex];
		
		k = Canvas.KEY_NUM5;
		if ((state & (1 << Canvas.FIRE)) == 0 && key != k) {
			k = Canvas.KEY_NUM4;
			if ((state & (1 << Canvas.LEFT)) == 0 && key != k) {
				k = Canvas.KEY_NUM6;
				if ((state & (1 << Canvas.RIGHT)) == 0 && key != k) {
					k = Canvas.KEY_NUM8;
					if ((state & (1 << Canvas.DOWN)) == 0 && key != k) {
						k = Canvas.KEY_NUM2;
						if ((state & (1 << Canvas.UP)) == 0 && key != k) {
							return;
						} else {							
							selectedIndex = previousEnabled(selectedIndex);
						}
					} else {
						selectedIndex = nextEnabled(selectedIndex);
					}
					
					// The down bit is set only when the next enabled item lies below without
					// wrapping, and the up bit likewise only when the previous one lies above.
					scrollFlags = 0;
					if (nextEnabled(selectedIndex) > selectedIndex)
						scrollFlags |= SCROLL_DOWN;
					if (previousEnabled(selectedIndex) < selectedIndex)
						scrollFlags |= SCROLL_UP;
					
					// Wrapping down from the last item to item 0 lands here, resetting the window
					// to the top.
					if (selectedIndex < topIndex) {
						topIndex = selectedIndex;
						return;
					}
					
					// Count the number of rows and change the top index accordingly
					int rows, cnt, idx;
					// Walk back from the selection by at most rows-1 enabled items, or until
					// topIndex is reached. For example, with 4 rows, top 0 and the selection moved
					// to 5, idx goes 4, 3, 2. The top becomes 2, leaving the selection on the last
					// visible row.
					rows = (height - topPadding - bottomPadding) / rowHeight;
					cnt = 0;
					idx = selectedIndex;
					while (cnt < rows - 1 && idx != topIndex) {
						idx = previousEnabled(idx);
						cnt++;
					}
					topIndex = idx;
				} else if (item.count > 0 && item.visible) {
					// Left and right cycle the item's option with wraparound, then pass the item
					// to the game.
					item.selectedIndex++;
					if (item.selectedIndex >= item.count)
						item.selectedIndex = 0;
					display.game.handleEvent(item);
					return;
				}
			} else if (item.count > 0 && item.visible) {
				// Left steps the option backward with wraparound, mirroring the right key.
				item.selectedIndex--;
				if (item.selectedIndex < 0)
					item.selectedIndex = item.count - 1;
				display.game.handleEvent(item);
				return;
			}
		} else if (item.visible) {
			// An item with id 0 returns to its grandparent menu. Otherwise the item opens its
			// submenu or, without children, is passed to the game.
			if (item.itemId == 0) {
				// The item's parent is the menu on screen, so its grandparent is the menu one
				// level up.
				setMenu(item.parent.parent);
			} else {
				MenuItem[] children = item.getChildren();
				if (children.length > 0) {
					setMenu(item);
				} else {
					// No submenu, send notification
					display.game.handleEvent(item);
				}
			}
			return;
		}
	}

	public final void paint(Graphics g) {
		int flags = Screen.flags;
		if (currentItems==null)
			return;
		
		int i, y, rows, maxRows;
		
		// Items may be disabled after setMenu ran, so the window and the selection are moved onto
		// enabled items before drawing.
		if (!currentItems[topIndex].enabled) {
			topIndex = nextEnabled(topIndex);
		}
		
		if (!currentItems[selectedIndex].enabled) {
			selectedIndex = topIndex;
		}
		
		if (backgroundType == 2) {
			g.setColor(backgroundColor);
			g.fillRect(0, 0, width, height);
		}
		
		if (backgroundType == 1) {
			ImageUtils.drawSemi(g, 0, 0, width, height);
		}
		
		rows = 0;
		y = topPadding;
		// Whole rows that fit between the paddings. A partial row is never drawn.
		maxRows = (height - topPadding - bottomPadding) / rowHeight;
		i = topIndex;
		
		nextRow:
		for (;;) {
			int w, labW, labH;
			MenuItem item = currentItems[i];
			String lab = item.labels[0];
			String fi = item.labels[1];
			String fs = item.labels[2];
			String fd = item.labels[3];
			
			// Measure the maximum width of the options
			w = 0;
			// w is the width of the option column: the widest option plus one arrow frame on each
			// side. The label is positioned to leave this column free.
			for (int j = 0; j < item.count; j++) {
				w = Math.max(w, measureItem(item.options[j]));
				if (flags != 0)
					break;
			}
			if (w > 0 && flags == 0)
				w += ImageUtils.arrowFrameWidth * 2;

			// Draw the footer
			if (selectedIndex == i && item.visible && !footerText.equals("")) {
				int[] xywh;
				xywh = ImageUtils.parseSpriteRef(footerText);
				ImageUtils.drawSprite(g, footerText, footerX, y + (rowHeight - xywh[4]) / 2);
			}
			
			TextRenderer cur = null;
			
			labelDone: {
				// An empty labels[1] means the label is plain text drawn with a renderer.
				// Otherwise labels[1..3] are sprite refs for the normal, selected and disabled
				// states.
				if (fi.compareTo("") == 0) {
					if (!item.visible) {
						cur = disabledText;
					} else if (selectedIndex == i) {
						if ((highlightFlags & HIGHLIGHT_PADDING) != 0) {
							g.setColor(highlightColor);
							g.fillRect(leftPadding, y, width - leftPadding - rightPadding, rowHeight);
						}
						g.setColor(focusColor);
						
						if ((highlightFlags & HIGHLIGHT_BORDER) != 0) {
							g.drawRect(leftPadding, y, width - leftPadding - rightPadding, rowHeight);
						}
						
						if ((highlightFlags & HIGHLIGHT_INVERT_TEXT) != 0) {
							// Inverting sets the complement within 24 bits. For example, focus
							// colour 0xFF0000 gives 0x00FFFF.
							g.setColor(0xffffff & ~focusColor);
						}
						cur = selectedText;
					} else {
						cur = normalText;
					}
					
					labW = cur.getTextWidth(lab);
					labH = cur.getTextHeight();
					// Left alignment starts 2 pixels inside the padding. Centred alignment centres
					// within the padded width minus w, and right alignment ends 2 pixels inside
					// the padding, before the option column.
					if (alignment == 0) {
						cur.drawAligned(g, lab, leftPadding + 2, y + (rowHeight + labH) / 2, Graphics.BOTTOM | Graphics.LEFT);
						if (flags == 0)
							break labelDone;
					}
					if (alignment == 2) {
						cur.drawAligned(g, lab, leftPadding + (width - leftPadding - rightPadding - w) / 2, y + (rowHeight + labH) / 2, Graphics.BOTTOM | Graphics.HCENTER);
						if (flags == 0)
							break labelDone;
					}
					cur.drawAligned(g, lab, width - rightPadding - 2 - w, y + (rowHeight + labH) / 2, Graphics.BOTTOM | Graphics.RIGHT);
				} else {
					// A text option beside a sprite label is drawn in the font of the item's state.
					cur = !item.visible ? disabledText : selectedIndex == i ? selectedText : normalText;
					String k;
					k = fi;

					// A hidden item uses labels[3] when present, otherwise labels[1]. A selected
					// item uses labels[2] when present.
					chooseSprite: {
						if (!item.visible) {
							if (fd.compareTo("") == 0)
								break chooseSprite;
							k = fd;
							if (flags == 0)
								break chooseSprite;
						}
						if (selectedIndex == i && fs.compareTo("") != 0)
							k = fs;
					}
					
					int[] xywh;
					xywh = ImageUtils.parseSpriteRef(k);
					// Indices 3 and 4 of the parsed ref serve as sprite width and height here and
					// elsewhere.
					labW = xywh[3];
					labH = xywh[4];
					
					if (alignment == 0) {
						ImageUtils.drawSprite(g, k, leftPadding + 2, y + (rowHeight - labH)/2);
						if (flags == 0)
							break labelDone;
					}
					
					if (alignment == 2) {
						ImageUtils.drawSprite(g, k, (width - labW) / 2 - (w / 2), y + (rowHeight - labH)/2);
						if (flags == 0)
							break labelDone;
					}

					ImageUtils.drawSprite(g, k, width - rightPadding - 2 - labW - w, y + (rowHeight - labH)/2);
				}
			}
			
			// Only option items have a nonzero count. Their current option is drawn centred at xx,
			// with arrows at both edges of the w-wide column.
			int cnt = item.count;
			for (;;) {
				if (cnt > 0) {
					String l[];
					l = item.options[item.selectedIndex];
					lab = l[0];
					fi = l[1];
					fs = l[2];
					fd = l[3];
					int xx;
					
					place: {
						if (alignment == 0) {
							// With left alignment the option column follows the label directly,
							// using the label width just measured.
							xx = leftPadding + 2 + labW + (w / 2);
							if (flags == 0)
								break place;
						}
						
						if (alignment == 2) {
							xx = width - rightPadding - (w / 2);
							if (flags != 0)
								xx = width - rightPadding - 2 - (w / 2);
						} else {
							xx = width - rightPadding - 2 - (w / 2);
						}
					}
					
					optionDone: {
						if (fi.compareTo("") == 0) {
							cur.drawAligned(g, lab, xx, y + (rowHeight + labH) / 2, Graphics.BOTTOM | Graphics.HCENTER);
							if (flags == 0)
								break optionDone;
						}
						String k = fi;
						
						chooseSprite: {
							if (!item.visible) {
								if (fd.compareTo("") == 0)
									break chooseSprite;
								k = fd;
								if (flags == 0)
									break chooseSprite;
							}
							if (selectedIndex == i && fs.compareTo("") != 0)
								k = fs;
						}
						
						int[] xywh;
						xywh = ImageUtils.parseSpriteRef(k);
						labW = xywh[3];
						labH = xywh[4];
						
						ImageUtils.drawSprite(g, k, xx - labW / 2, y + (rowHeight - labH)/2);
					}
					ImageUtils.drawArrow(g, xx - (w / 2), y + (rowHeight - ImageUtils.arrowHeight)/2, 1);
					ImageUtils.drawArrow(g, xx + (w / 2) - ImageUtils.arrowFrameWidth, y + (rowHeight - ImageUtils.arrowHeight)/2, 2);
				}
				
				y += rowHeight;
				// Rows skip disabled items, so y advances only for drawn rows.
				i = nextEnabled(i);
				// Stop once the screen is full or the list wrapped around
				if (++rows < maxRows && i != topIndex)
					continue nextRow;
				
				// After the last row, the scroll arrows are drawn centred at the top and bottom
				// edges, then the optional outer border.
				cnt = scrollFlags & SCROLL_UP;
				if (flags == 0) {
					if (cnt != 0)
						ImageUtils.drawArrow(g, (width - ImageUtils.arrowFrameWidth) / 2, 0, 3);
					if ((scrollFlags & SCROLL_DOWN) != 0)
						ImageUtils.drawArrow(g, (width - ImageUtils.arrowFrameWidth) / 2, height - ImageUtils.arrowHeight, 4);
					
					if (hasBorder) {
						g.setColor(borderColor);
						g.drawRect(0, 0, width - 1, height - 1);
					}
					return;
				}
			}
		}
	}
	
	/**
	 * Searches forward with wraparound. At least one item must be enabled, or the loop never ends.
	 * When only k itself is enabled, it returns k.
	 */
	private int nextEnabled(int k) {
		do {
			k++;
			if (k >= currentItems.length)
				k = 0;
		} while (!currentItems[k].enabled);
		return k;
	}
	
	/**
	 * Mirror of nextEnabled, searching backward with the same requirement.
	 */
	private int previousEnabled(int k) {
		do {
			k--;
			if (k < 0)
				k = currentItems.length - 1;
		} while (!currentItems[k].enabled);
		return k;
	}
	
	/**
	 * Depth-first search from the root, returning the first item with a matching id or null. Since
	 * the root's id is -1, findItem(-1) returns the root.
	 */
	public final MenuItem findItem(int i) {
		return findItemIn(i, rootItem);
	}
	
	private static MenuItem findItemIn(int i, MenuItem item) {
		if (item.itemId == i)
			return item;

		MenuItem[] children = item.getChildren();
		for (int j = 0; j < children.length; j++) {
			MenuItem t = findItemIn(i, children[j]);
			if (t != null)
				return t;
		}
		
		return null;
	}
	
	/**
	 * Only the current items' own sprite labels count, not their options' sprites, so an option
	 * sprite taller than this may overflow its row.
	 */
	private int computeRowHeight() {
		int h;
		
		h = Math.max(normalText.getTextHeight(), selectedText.getTextHeight());
		h = Math.max(h, disabledText.getTextHeight());
		
		for (int i = 0; i < currentItems.length; i++) {
			for (int j = 1; j < 4; j++) {
				String spriteRef = currentItems[i].labels[j];
				if (!spriteRef.equals("")) {
					h = Math.max(h, ImageUtils.parseSpriteRef(spriteRef)[4]);
				}
			}
		}
		if (!footerText.equals(""))
			h = Math.max(h, ImageUtils.parseSpriteRef(footerText)[4]);
		
		return h;
	}

	/**
	 * A text width is the maximum over all three renderers, so the column keeps its size as the
	 * row changes state. A sprite option takes its widest non-empty sprite ref.
	 */
	private int measureItem(String[] item) {
		int w = 0;
		if (item[1].compareTo("") == 0) {
			String lab = item[0];
			w = Math.max(normalText.getTextWidth(lab), selectedText.getTextWidth(lab));
			w = Math.max(w, disabledText.getTextWidth(lab));
		} else {
			for (int i = 1; i < 4; i++) {
				String k = item[i];
				if (k.compareTo("") != 0) {
					w = Math.max(w, ImageUtils.parseSpriteRef(k)[3]);
				}
			}
		}
		return w;
	}

	/**
	 * Reads face, style and size bytes for Font.getFont, then the colour int.
	 */
	private static int[] readFontSpec(DataInputStream dis) throws IOException {
		int[] a = new int[4];
		
		a[0] = dis.readByte();
		a[1] = dis.readByte();
		a[2] = dis.readByte();
		a[3] = dis.readInt();
		
		return a;
	}

	/**
	 * Each item is a type byte, id int, visible and enabled booleans, a UTF text label and three
	 * sprite refs. Type 1 is followed by a child count byte and that many nested items. Type 2 is
	 * followed by an option count byte and, per option, an int value, a UTF label and three sprite
	 * refs. Other types carry nothing more.
	 */
	private MenuItem readItem(DataInputStream dis) throws IOException {
		MenuItem item;
		int id, type, count;
		boolean visible, enabled;
		String[] labels = new String[4];
		
		type = dis.readByte();
		id = dis.readInt();		
		visible = dis.readBoolean();
		enabled = dis.readBoolean();
		
		labels[0] = dis.readUTF();
		for (int i = 1; i < 4; i++) {
			labels[i] = ImageUtils.readSpriteRef(dis);
		}
		
		item = new MenuItem(id, labels);
		item.visible = visible;
		item.enabled = enabled;
		
		if (type == 1) {	// Submenu
			count = dis.readByte();
			for (int i = 0; i < count; i++) {
				MenuItem child;
				child = readItem(dis);
				item.addChild(child);
			}
		} else if (type == 2) {		// Option item
			int[] values = new int[dis.readByte()];
			String[][] options = new String[values.length][4];
			
			for (int i = 0; i < values.length; i++) {
				values[i] = dis.readInt();
				options[i][0] = dis.readUTF();
				for (int j = 1; j < 4; j++)
					options[i][j] = ImageUtils.readSpriteRef(dis);
			}
			item.setOptions(values, options);
		}
		
		return item;
	}
	
	/**
	 * The node must have at least one child, because item 0 is read at once. Selection and window
	 * both start at the first enabled child.
	 */
	public final void setMenu(MenuItem item) {
		currentMenu = item;
		currentItems = currentMenu.getChildren();
		
		if (!currentItems[0].enabled) {
			topIndex = selectedIndex = nextEnabled(0);
		} else {
			selectedIndex = topIndex = 0;
		}
		
		// The down arrow starts on only when more than one item is enabled.
		if (nextEnabled(topIndex) != topIndex)
			scrollFlags = SCROLL_DOWN;
		else
			scrollFlags = 0;
		
		rowHeight = computeRowHeight();
	}

}
