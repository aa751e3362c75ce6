import javax.microedition.lcdui.Graphics;

public class DrawBuffer {

    /**
     * Commands are variable-length int records in one flat array, and nothing here checks the end
     * of the array; the size check only prints a warning.
     */
    private int[] commands = new int[800];
    public int commandCount;

    public void addImage(int mask, int x, int y) {
        commands[commandCount] = mask;
        commands[commandCount + 1] = x;
        commands[commandCount + 2] = y;
        commandCount += 3;
        if(commandCount > 790)
            System.out.println(new StringBuffer().append("WARNING: spriteBuffer[] reaches maximum array size! iBufSize: ").append(commandCount).append(" elements of ").append(800).append(" in use.").toString());
    }

    public void addSpriteFrame(int x, int y, int width, int flags, int textId, int paletteIdx, int effectIdx) {
        // Text with palette -32768 and no effect uses the 7-int form; a negative effect with any
        // other palette uses the 8-int form; a non-negative effect is dropped.
        if(paletteIdx == -32768 && effectIdx < 0) {
            // Text ids get one added before negating, as in addString, so render tells them from
            // frame indices, which are non-negative, and id 0 from frame 0.
            commands[commandCount] = -textId - 1;
            commands[commandCount + 1] = 4;
            commands[commandCount + 2] = x;
            commands[commandCount + 3] = y;
            commands[commandCount + 4] = width;
            commands[commandCount + 5] = flags;
            commands[commandCount + 6] = Font.currentFont;
            commandCount += 7;
            if(commandCount > 790)
                System.out.println(new StringBuffer().append("WARNING: spriteBuffer[] reaches maximum array size! iBufSize: ").append(commandCount).append(" elements of ").append(800).append(" in use.").toString());
        } else
        if(effectIdx < 0) {
            commands[commandCount] = -textId - 1;
            commands[commandCount + 1] = 5;
            commands[commandCount + 2] = x;
            commands[commandCount + 3] = y;
            commands[commandCount + 4] = width;
            commands[commandCount + 5] = flags;
            commands[commandCount + 6] = paletteIdx;
            commands[commandCount + 7] = Font.currentFont;
            commandCount += 8;
            if(commandCount > 790)
                System.out.println(new StringBuffer().append("WARNING: spriteBuffer[] reaches maximum array size! iBufSize: ").append(commandCount).append(" elements of ").append(800).append(" in use.").toString());
        }
    }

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

    public void addString(int x, int y, int stringIndex) {
        // Adding one before negating keeps index 0 distinct from a frame index of 0.
        stringIndex++;
        commands[commandCount] = -stringIndex;
        commands[commandCount + 1] = 10;
        commands[commandCount + 2] = x;
        commands[commandCount + 3] = y;
        commandCount += 4;
    }

    public void render(Graphics g, SpriteSheet sheet) {
        for(int i = 0; i < commandCount; i++) {
            int type = commands[i];
            // The viewport flag is reset for every record, so the full-screen mode applies to one
            // record only.
            SpriteSheet.useAltViewport = false;
            // bit 15 set without bit 14 selects the full-screen viewport
            if((type & 0xc000) == 32768) {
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
                    int width = commands[++i];
                    int flags = commands[++i];
                    if((flags & 0x8000) != 0) {
                        SpriteSheet.useAltViewport = true;
                        flags &= 0x7fff;
                    }
                    // This slot holds the palette from addSpriteFrame and is passed on as the text
                    // limit.
                    int limit = commands[++i];
                    // type + 1 undoes the +1 from addSpriteFrame, here and in case 4.
                    Font.drawText(g, commands[++i], x, y, width, flags, type + 1, limit);
                    break;
                }

                case 4: {
                    int x = commands[++i];
                    int y = commands[++i];
                    int width = commands[++i];
                    int flags = commands[++i];
                    if((flags & 0x8000) != 0) {
                        SpriteSheet.useAltViewport = true;
                        flags &= 0x7fff;
                    }
                    Font.drawText(g, commands[++i], x, y, width, flags, type + 1, -999999);
                    break;
                }

                case 10: {
                    int imageIndex = -type;
                    // This undoes the +1 from addString.
                    imageIndex--;
                    int x = commands[++i];
                    int y = commands[++i];
                    if(RenderState.images != null) {
                        int width = RenderState.images[imageIndex].getWidth();
                        int height = RenderState.images[imageIndex].getHeight();
                        int clipX = x;
                        int clipY = y;
                        int clipW = width;
                        int clipH = height;
                        // All four edges at zero means no clip region is set; a rect command of
                        // type 2 sets one.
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
                    if(rectType == 2) {
                        Game.clipLeft = rectX;
                        Game.clipRight = rectX + rectW;
                        Game.clipTop = rectY;
                        Game.clipBottom = rectY + rectH;
                    } else {
                        // The clip is widened to the whole screen so sprite clipping does not cut
                        // off the rectangle.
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

    public void reset() {
        // The current font is saved each time the buffer is cleared.
        Font.cursor = Font.currentFont;
        commandCount = 0;
    }

    public DrawBuffer() {
        reset();
    }
}
