/*
 * Records draw requests as a flat int list and replays them onto a Graphics in the order they were
 * added. A non-negative record head is a sprite frame painted through SpriteSheet.paint. A
 * negative head is followed by a command code (1 rectangle or clip, 4 and 5 text, 10 image), and
 * that code fixes how many ints follow. The add methods and render must agree exactly on these
 * layouts, because render finds each record only by stepping past the one before. reset empties
 * the list for the next batch.
 */
import javax.microedition.lcdui.Graphics;

public class DrawBuffer {

    /**
     * Fixed at 800 ints: a frame takes 3 slots, text 7 or 8, a rectangle 7 for a clip or 10 with
     * colour, and an image 4.
     */
    private int[] commands = new int[800];
    public int commandCount;

    /**
     * The frame index is the head, so it must be non-negative; bit 15 set with bit 14 clear asks
     * render to paint it against the full screen.
     */
    public void addFrame(int frame, int x, int y) {
        commands[commandCount] = frame;
        commands[commandCount + 1] = x;
        commands[commandCount + 2] = y;
        commandCount += 3;
        // This only prints a warning, once more than 790 of the 800 slots are used.
        if(commandCount > 790)
            System.out.println(new StringBuffer().append("WARNING: spriteBuffer[] reaches maximum array size! iBufSize: ").append(commandCount).append(" elements of ").append(800).append(" in use.").toString());
    }

    public void addText(int x, int y, int align, int vAlign, int textId, int value, int marker) {
        // Text with value -32768 (no number) and a negative marker uses the 7-int form; a negative
        // marker with any other value uses the 8-int form; a non-negative marker is dropped.
        if(value == -32768 && marker < 0) {
            // Text ids get one added before negating, as in addImage, so render tells them from
            // frame indices, which are non-negative, and id 0 from frame 0.
            commands[commandCount] = -textId - 1;
            commands[commandCount + 1] = 4;
            commands[commandCount + 2] = x;
            commands[commandCount + 3] = y;
            // vAlign may carry bit 15, which render strips and reads as a request for the full
            // screen.
            commands[commandCount + 4] = align;
            commands[commandCount + 5] = vAlign;
            commands[commandCount + 6] = Font.currentFont;
            commandCount += 7;
            if(commandCount > 790)
                System.out.println(new StringBuffer().append("WARNING: spriteBuffer[] reaches maximum array size! iBufSize: ").append(commandCount).append(" elements of ").append(800).append(" in use.").toString());
        } else
        if(marker < 0) {
            commands[commandCount] = -textId - 1;
            commands[commandCount + 1] = 5;
            commands[commandCount + 2] = x;
            commands[commandCount + 3] = y;
            commands[commandCount + 4] = align;
            commands[commandCount + 5] = vAlign;
            commands[commandCount + 6] = value;
            commands[commandCount + 7] = Font.currentFont;
            commandCount += 8;
            if(commandCount > 790)
                System.out.println(new StringBuffer().append("WARNING: spriteBuffer[] reaches maximum array size! iBufSize: ").append(commandCount).append(" elements of ").append(800).append(" in use.").toString());
        }
    }

    /**
     * Type 0 fills and other drawing types outline; type 2 draws nothing but sets the clip box
     * that later image commands are trimmed to.
     */
    public void addRectCommand(int type, int x, int y, int w, int h) {
        commands[commandCount] = -1;
        commands[commandCount + 1] = 1;
        commands[commandCount + 2] = type;
        commands[commandCount + 3] = x;
        commands[commandCount + 4] = y;
        commands[commandCount + 5] = w;
        commands[commandCount + 6] = h;
        commandCount += 7;
        // every type but the clip (2) carries the current colour
        if(type != 2) {
            commands[commandCount] = Viewport.colorR;
            commands[commandCount + 1] = Viewport.colorG;
            commands[commandCount + 2] = Viewport.colorB;
            commandCount += 3;
        }
    }

    /**
     * The head is -(imageIndex + 1), so image 0 becomes -1 and still reads as a command rather
     * than frame 0.
     */
    public void addImage(int x, int y, int imageIndex) {
        imageIndex++;
        commands[commandCount] = -imageIndex;
        commands[commandCount + 1] = 10;
        commands[commandCount + 2] = x;
        commands[commandCount + 3] = y;
        commandCount += 4;
    }

    public void render(Graphics g, SpriteSheet sheet) {
        for(int i = 0; i < commandCount; i++) {
            int type = commands[i];
            SpriteSheet.useAltViewport = false;
            // bit 15 set without bit 14 selects the full-screen viewport
            if((type & 0xc000) == 32768) {
                // For example head 0x8005 becomes frame 5 on the full screen; negative heads down
                // to -16384 have bits 14 and 15 both set and never get here.
                type &= 0x7fff;
                SpriteSheet.useAltViewport = true;
            }
            if(type > -1) {
                sheet.paint(g, type, commands[++i], commands[++i]);
                continue;
            }
            switch(commands[++i]) {
                case 5: {
                    int x = commands[++i];
                    int y = commands[++i];
                    int align = commands[++i];
                    int vAlign = commands[++i];
                    if((vAlign & 0x8000) != 0) {
                        SpriteSheet.useAltViewport = true;
                        vAlign &= 0x7fff;
                    }
                    // This slot holds the value from addText, whose digits replace '^' in the
                    // text.
                    int value = commands[++i];
                    // type + 1 undoes the +1 from addText, here and in case 4.
                    Font.drawText(g, commands[++i], x, y, align, vAlign, type + 1, value);
                    break;
                }

                case 4: {
                    int x = commands[++i];
                    int y = commands[++i];
                    int align = commands[++i];
                    int vAlign = commands[++i];
                    if((vAlign & 0x8000) != 0) {
                        SpriteSheet.useAltViewport = true;
                        vAlign &= 0x7fff;
                    }
                    Font.drawText(g, commands[++i], x, y, align, vAlign, type + 1, -999999);
                    break;
                }

                case 10: {
                    int imageIndex = -type;
                    // This undoes the +1 from addImage.
                    imageIndex--;
                    int x = commands[++i];
                    int y = commands[++i];
                    // With no image table the image is skipped, but x and y were already read, so
                    // the walk stays in step.
                    if(RenderState.images != null) {
                        int width = RenderState.images[imageIndex].getWidth();
                        int height = RenderState.images[imageIndex].getHeight();
                        int clipX = x;
                        int clipY = y;
                        int clipW = width;
                        int clipH = height;
                        // All-zero bounds mean no clip box; otherwise the image rectangle is cut
                        // to the box in Game, which nothing here clears between renders. An image
                        // at x 10 and 20 wide, with clipLeft 15 and clipRight 25, gives clipX 15
                        // and clipW 25 - 15 = 10, since the width test uses the moved clipX.
                        if(Game.clipLeft != 0 || Game.clipRight != 0 || Game.clipTop != 0 || Game.clipBottom != 0) {
                            if(Game.clipLeft > clipX)
                                clipX = Game.clipLeft;
                            if(Game.clipTop > clipY)
                                clipY = Game.clipTop;
                            if(Game.clipRight < clipX + clipW)
                                clipW = Game.clipRight - clipX;
                            if(Game.clipBottom < clipY + clipH)
                                clipH = Game.clipBottom - clipY;
                        }
                        g.setClip(clipX, clipY, clipW, clipH);
                        g.drawImage(RenderState.images[imageIndex], x, y, 0);
                    }
                    break;
                }

                default:
                    // unknown command: continue reading at the command code
                    i--;
                    break;

                case 1: {
                    int rectType = commands[++i];
                    int rectX = commands[++i];
                    int rectY = commands[++i];
                    int rectW = commands[++i];
                    int rectH = commands[++i];
                    // A clip record carries no colour slots, matching addRectCommand; drawing
                    // records first widen the clip to the whole screen so an earlier image clip
                    // cannot cut them.
                    if(rectType == 2) {
                        Game.clipLeft = rectX;
                        Game.clipRight = rectX + rectW;
                        Game.clipTop = rectY;
                        Game.clipBottom = rectY + rectH;
                    } else {
                        g.setClip(0, 0, Viewport.screenWidth, Viewport.screenHeight);
                        g.setColor(commands[++i], commands[++i], commands[++i]);
                        if(rectType == 0)
                            g.fillRect(rectX, rectY, rectW, rectH);
                        else
                            g.drawRect(rectX, rectY, rectW, rectH);
                    }
                    break;
                }
            }
        }

    }

    /**
     * Saves the current font into Font.savedFont and empties the list; the old ints stay and are
     * overwritten by later adds.
     */
    public void reset() {
        Font.savedFont = Font.currentFont;
        commandCount = 0;
    }

    public DrawBuffer() {
        reset();
    }
}
