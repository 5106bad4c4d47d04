import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Sprite {
    int cacheKind;
    private static int cacheMode;
    private int flags;
    private int moduleCount;
    private byte[] moduleX;
    private byte[] moduleY;
    private byte[] moduleWidth;
    private byte[] moduleHeight;
    private byte[] frameModules;
    private short[] frameModuleOffset;
    private byte[] frameRect;
    private byte[] animFrames;
    private byte[] frameModuleCount;
    private byte[] animFrameCount;
    private short[] animFrameOffset;
    private int[][] palettes;
    private int paletteCount;
    private int currentPalette;
    private int paletteSize;
    private byte[] paletteChunks;
    private short pixelFormat;
    private int indexMask;
    private int indexShift;
    private byte[] pixelData;
    private short[] pixelDataOffset;
    private Image[][] imageCache;
    private int spriteId;
    private static int scratchIndex;
    private static int scratchValue;
    private static Image currentImage;
    private static int[] currentPixels;
    private static int textWidth;
    private static int textHeight;
    public static byte[] charMap;
    private int lineSpacing;
    private static int selStart;
    private static int selEnd;
    private static int yoGlyph;
    private static int cyrillicGlyphBase;
    private static char cursorChar;
    public static String cursorString;
    private static Sprite[] cacheSpritesDefault;
    private static int[] cacheIndexDefault;
    private static int[] cachePaletteDefault;
    private static int cacheCursorDefault;
    private static Sprite[] cacheSpritesLarge;
    private static int[] cacheIndexLarge;
    private static int[] cachePaletteLarge;
    private static int cacheCursorLarge;
    private static Sprite[] cacheSpritesStatic;
    private static int[] cacheIndexStatic;
    private static int[] cachePaletteStatic;
    private static int cacheCursorStatic;
    private static Sprite[] cacheSpritesDynamic;
    private static int[] cacheIndexDynamic;
    private static int[] cachePaletteDynamic;
    private static int cacheCursorDynamic;
    static int[] pixelBuffer;
    
    Sprite() {
        this.cacheKind = 0;
        this.lineSpacing = 2;
        this.spriteId = -1;
    }
    
    Sprite(final int id) {
        this.cacheKind = 0;
        this.lineSpacing = 2;
        this.spriteId = -1;
        this.spriteId = id;
    }
    
    final void load(final byte[] data) {
        parse(data, 0);
    }
    
    final void parse(final byte[] data, int pos) {
        try {
            pos += 8;
            // the header fields are read from fixed positions of the array
            this.flags = ((data[2] & 0xFF) + ((data[3] & 0xFF) << 8) + ((data[4] & 0xFF) << 16) + ((data[5] & 0xFF) << 24));
            this.moduleCount = ((data[6] & 0xFF) + ((data[7] & 0xFF) << 8));
            if (this.moduleCount > 0) {
                if ((this.flags & 0x2) != 0x0) {
                    this.moduleX = new byte[this.moduleCount];
                    this.moduleY = new byte[this.moduleCount];
                }
                this.moduleWidth = new byte[this.moduleCount];
                this.moduleHeight = new byte[this.moduleCount];
                for (int module = 0; module < this.moduleCount; ++module) {
                    if ((this.flags & 0x2) != 0x0) {
                        this.moduleX[module] = data[pos++];
                        this.moduleY[module] = data[pos++];
                    }
                    this.moduleWidth[module] = data[pos++];
                    this.moduleHeight[module] = data[pos++];
                }
            }
            final int numFModules = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
            if (numFModules > 0) {
                System.arraycopy(data, pos, this.frameModules = new byte[numFModules << 2], 0, this.frameModules.length);
                pos += this.frameModules.length;
            }
            final int numFrames = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
            if (numFrames > 0) {
                this.frameModuleCount = new byte[numFrames];
                this.frameModuleOffset = new short[numFrames];
                for (int frame = 0; frame < numFrames; ++frame) {
                    this.frameModuleCount[frame] = data[pos++];
                    ++pos;
                    this.frameModuleOffset[frame] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                }
                pos += numFrames << 2;
                if ((this.flags & 0x2000) != 0x0) {
                    final int rectSize = numFrames << 2;
                    this.frameRect = new byte[rectSize];
                    for (int i = 0; i < rectSize; ++i) {
                        this.frameRect[i] = data[pos++];
                    }
                }
                else {
                    this.frameRect = null;
                }
            }
            final int numAFrames = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
            if (numAFrames > 0) {
                System.arraycopy(data, pos, this.animFrames = new byte[numAFrames * 5], 0, this.animFrames.length);
                pos += this.animFrames.length;
            }
            final int numAnims = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
            if (numAnims > 0) {
                this.animFrameCount = new byte[numAnims];
                this.animFrameOffset = new short[numAnims];
                for (int anim = 0; anim < numAnims; ++anim) {
                    this.animFrameCount[anim] = data[pos++];
                    ++pos;
                    this.animFrameOffset[anim] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                }
            }
            if (this.moduleCount <= 0) {
                return;
            }
            if ((this.flags & 0x1000000) != 0x0) {
                final short colorFormat = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                this.paletteCount = (data[pos++] & 0xFF);
                int colors = data[pos++] & 0xFF;
                if (colors == 0) {
                    colors = 256;
                }
                this.palettes = new int[16][];
                for (int palette = 0; palette < this.paletteCount; ++palette) {
                    this.palettes[palette] = new int[colors];
                    if (colorFormat == -30584) {
                        for (int color = 0; color < colors; ++color) {
                            this.palettes[palette][color] = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8) + ((data[pos++] & 0xFF) << 16) + ((data[pos++] & 0xFF) << 24);
                        }
                    }
                }
                this.pixelFormat = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                if (this.pixelFormat == 25840) {
                    int maxIndex = colors - 1;
                    this.indexMask = 1;
                    this.indexShift = 0;
                    while (maxIndex != 0) {
                        maxIndex >>= 1;
                        this.indexMask <<= 1;
                        ++this.indexShift;
                    }
                    --this.indexMask;
                }
                if (this.moduleCount > 0) {
                    this.pixelDataOffset = new short[this.moduleCount];
                    int dataSize = 0;
                    Sprite.scratchIndex = pos;
                    for (int module = 0; module < this.moduleCount; ++module) {
                        final int length = (data[Sprite.scratchIndex++] & 0xFF) + ((data[Sprite.scratchIndex++] & 0xFF) << 8);
                        this.pixelDataOffset[module] = (short)dataSize;
                        Sprite.scratchIndex += length;
                        dataSize += length;
                    }
                    this.pixelData = new byte[dataSize];
                    for (int module = 0; module < this.moduleCount; ++module) {
                        final int length = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
                        System.arraycopy(data, pos, this.pixelData, this.pixelDataOffset[module] & 0xFFFF, length);
                        pos += length;
                    }
                }
            }
            if ((this.flags & 0x20000000) != 0x0) {
                final int dataLength = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
                this.pixelData = new byte[dataLength];
                System.arraycopy(data, pos, this.pixelData, 0, dataLength);
                pos += dataLength;
                this.paletteCount = (data[pos++] & 0xFF);
                this.paletteSize = (data[pos++] & 0xFF);
                if (this.paletteSize == 0) {
                    this.paletteSize = 256;
                }
                final int chunkSize = this.paletteSize * 3 + 4 + this.paletteSize + 4;
                System.arraycopy(data, pos, this.paletteChunks = new byte[this.paletteCount * chunkSize], 0, this.paletteCount * chunkSize);
            }
        }
        catch (Exception ex) {}
    }
    
    final void release() {
        this.pixelData = null;
        this.pixelDataOffset = null;
        this.paletteChunks = null;
        this.palettes = null;
    }
    
    final void buildImages(final int palette, int module, int lastModule, final int unused) {
        if (this.moduleCount == 0) {
            return;
        }
        if (lastModule == -1) {
            lastModule = this.moduleCount - 1;
        }
        if (this.imageCache == null) {
            this.imageCache = new Image[this.paletteCount][];
        }
        if ((this.flags & 0x1000000) != 0x0) {
            if (this.imageCache[palette] == null) {
                this.imageCache[palette] = new Image[this.moduleCount];
            }
            final int savedPalette = this.currentPalette;
            this.currentPalette = palette;
            Runtime.getRuntime().freeMemory();
            while (module <= lastModule) {
                final int width = this.moduleWidth[module] & 0xFF;
                final int height = this.moduleHeight[module] & 0xFF;
                if (width > 0 && height > 0) {
                    final int[] pixels = buildPixels(module);
                    if (pixels != null) {
                        this.imageCache[palette][module] = Image.createRGBImage(pixels, width, height, true);
                    }
                }
                ++module;
            }
            this.currentPalette = savedPalette;
        }
        if ((this.flags & 0x20000000) != 0x0) {
            try {
                if (this.imageCache[palette] == null) {
                    this.imageCache[palette] = new Image[1];
                }
                final int plteLength = this.paletteSize * 3 + 4;
                final int trnsLength = this.paletteSize + 4;
                System.arraycopy(this.paletteChunks, palette * (plteLength + trnsLength), this.pixelData, 41, plteLength);
                System.arraycopy(this.paletteChunks, palette * (plteLength + trnsLength) + plteLength, this.pixelData, plteLength + 41 + 8, trnsLength);
                this.imageCache[palette][0] = Image.createImage(this.pixelData, 0, this.pixelData.length);
            }
            catch (Exception ex) {}
        }
    }
    
    final int getAFrameTime(final int anim, final int aframe) {
        if (anim >= this.animFrameOffset.length) {
            return 0;
        }
        return this.animFrames[1 + (this.animFrameOffset[anim] + aframe) * 5] & 0xFF;
    }
    
    final int getAFrameCount(final int anim) {
        return this.animFrameCount[anim] & 0xFF;
    }
    
    final int getFrameAt(final int anim, final int aframe) {
        return this.animFrames[scratchIndex = (this.animFrameOffset[anim] + aframe) * 5] & 0xFF;
    }
    
    final void computeAFrameBounds(final int[] rect, int index, final int aframe, final int drawFlags, int offsetX, int offsetY) {
        if (index >= this.animFrameOffset.length) {
            return;
        }
        scratchIndex = (this.animFrameOffset[index] + aframe) * 5;
        index = ((this.animFrames[scratchIndex] & 0xFF) | (this.animFrames[scratchIndex + 4] & 0xC0) << 2);
        if ((drawFlags & 0x20) != 0x0) {
            if ((drawFlags & 0x1) != 0x0) {
                offsetX = 0 + this.animFrames[scratchIndex + 2];
            }
            else {
                offsetX = 0 - this.animFrames[scratchIndex + 2];
            }
            if ((drawFlags & 0x2) != 0x0) {
                offsetY = 0 + this.animFrames[scratchIndex + 3];
            }
            else {
                offsetY = 0 - this.animFrames[scratchIndex + 3];
            }
        }
        computeFrameBounds(rect, index, 0, 0, drawFlags ^ (this.animFrames[scratchIndex + 4] & 0xF), offsetX, offsetY);
    }
    
    public final int[] getFrameRect(final int frame, final int flip) {
        if (this.frameRect == null) {
            return null;
        }
        final int[] rect = new int[4];
        Sprite.scratchValue = frame << 2;
        if ((flip & 0x1) != 0x0) {
            rect[0] = -(this.frameRect[Sprite.scratchValue] + this.frameRect[Sprite.scratchValue + 2]);
            rect[2] = -this.frameRect[Sprite.scratchValue];
        }
        else {
            rect[0] = this.frameRect[Sprite.scratchValue];
            rect[2] = this.frameRect[Sprite.scratchValue] + this.frameRect[Sprite.scratchValue + 2];
        }
        if ((flip & 0x2) != 0x0) {
            rect[1] = -(this.frameRect[Sprite.scratchValue + 1] + this.frameRect[Sprite.scratchValue + 3]);
            rect[3] = -this.frameRect[Sprite.scratchValue + 1];
        }
        else {
            rect[1] = this.frameRect[Sprite.scratchValue + 1];
            rect[3] = this.frameRect[Sprite.scratchValue + 1] + this.frameRect[Sprite.scratchValue + 3];
        }
        rect[0] <<= 8;
        rect[1] <<= 8;
        rect[2] <<= 8;
        rect[3] <<= 8;
        return rect;
    }
    
    final void computeFrameBounds(final int[] rect, final int frame, final int x, final int y, final int flip, int offsetX, int offsetY) {
        int left = 0;
        int top = 0;
        int boxWidth = 0;
        int boxHeight = 0;
        for (int count = this.frameModuleCount[frame] & 0xFF, j = 0; j < count; ++j) {
            Sprite.scratchIndex = this.frameModuleOffset[frame] + j << 2;
            rect[0] = this.frameModules[Sprite.scratchIndex + 1] << 8;
            Sprite.scratchIndex = this.frameModuleOffset[frame] + j << 2;
            rect[1] = this.frameModules[Sprite.scratchIndex + 2] << 8;
            Sprite.scratchIndex = this.frameModuleOffset[frame] + j << 2;
            Sprite.scratchValue = (this.frameModules[Sprite.scratchIndex] & 0xFF);
            rect[2] = rect[0] + ((this.moduleWidth[Sprite.scratchValue] & 0xFF) << 8);
            Sprite.scratchIndex = this.frameModuleOffset[frame] + j << 2;
            Sprite.scratchValue = (this.frameModules[Sprite.scratchIndex] & 0xFF);
            rect[3] = rect[1] + ((this.moduleHeight[Sprite.scratchValue] & 0xFF) << 8);
            if (rect[0] < left) {
                boxWidth = left + boxWidth - rect[0];
                left = rect[0];
            }
            if (rect[1] < top) {
                boxHeight = top + boxHeight - rect[1];
                top = rect[1];
            }
            if (rect[2] > left + boxWidth) {
                boxWidth = rect[2] - left;
            }
            if (rect[3] > top + boxHeight) {
                boxHeight = rect[3] - top;
            }
        }
        final int scaledX = offsetX << 8;
        final int scaledY = offsetY << 8;
        if ((flip & 0x1) != 0x0) {
            offsetX = scaledX + (left + boxWidth);
        }
        else {
            offsetX = scaledX - left;
        }
        if ((flip & 0x2) != 0x0) {
            offsetY = scaledY + (top + boxHeight);
        }
        else {
            offsetY = scaledY - top;
        }
        rect[0] = 0 - offsetX;
        rect[1] = 0 - offsetY;
        rect[2] = rect[0] + boxWidth;
        rect[3] = rect[1] + boxHeight;
    }
    
    final void getModuleSize(final int[] rect, final int module) {
        rect[0] = 0;
        rect[1] = 0;
        rect[2] = 0 + ((this.moduleWidth[module] & 0xFF) << 8);
        rect[3] = 0 + ((this.moduleHeight[module] & 0xFF) << 8);
    }
    
    final void drawAFrame(final Graphics graphics, final int anim, final int aframe, final int x, final int y, final int flip, final int unusedX, final int unusedY) {
        Sprite.scratchIndex = (this.animFrameOffset[anim] + aframe) * 5;
        final int frame = (this.animFrames[Sprite.scratchIndex] & 0xFF) | (this.animFrames[Sprite.scratchIndex + 4] & 0xC0) << 2;
        int offsetX = this.animFrames[Sprite.scratchIndex + 2];
        int offsetY = this.animFrames[Sprite.scratchIndex + 3];
        if ((flip & 0x1) == 0x0) {
            offsetX = 0 - offsetX;
        }
        if ((flip & 0x2) == 0x0) {
            offsetY = 0 - offsetY;
        }
        drawFrame(graphics, frame, x - offsetX, y - offsetY, flip ^ (this.animFrames[Sprite.scratchIndex + 4] & 0xF), offsetX, offsetY);
    }
    
    final void drawAFrameWith(final Graphics graphics, final int anim, final int aframe, final int x, final int y, final int flip, final int unusedX, final int unusedY, final Sprite other) {
        Sprite.scratchIndex = (this.animFrameOffset[anim] + aframe) * 5;
        final int frame = (this.animFrames[Sprite.scratchIndex] & 0xFF) | (this.animFrames[Sprite.scratchIndex + 4] & 0xC0) << 2;
        int offsetX;
        if ((flip & 0x1) != 0x0) {
            offsetX = 0 + this.animFrames[Sprite.scratchIndex + 2];
        }
        else {
            offsetX = 0 - this.animFrames[Sprite.scratchIndex + 2];
        }
        int offsetY;
        if ((flip & 0x2) != 0x0) {
            offsetY = 0 + this.animFrames[Sprite.scratchIndex + 3];
        }
        else {
            offsetY = 0 - this.animFrames[Sprite.scratchIndex + 3];
        }
        if (other.frameModuleCount.length > frame) {
            other.drawFrame(graphics, frame, x - offsetX, y - offsetY, flip ^ (this.animFrames[Sprite.scratchIndex + 4] & 0xF), offsetX, offsetY);
        }
    }
    
    final void drawFrame(final Graphics graphics, final int frame, final int x, final int y, final int flip, final int offsetX, final int offsetY) {
        for (int count = this.frameModuleCount[frame] & 0xFF, j = 0; j < count; ++j) {
            drawFModule(graphics, frame, j, x, y, flip, offsetX, offsetY);
        }
    }
    
    private void drawFModule(final Graphics graphics, final int frame, final int fmIndex, int x, int y, final int flip, final int offsetX, final int offsetY) {
        Sprite.scratchIndex = this.frameModuleOffset[frame] + fmIndex << 2;
        final int fmFlags = this.frameModules[Sprite.scratchIndex + 3] & 0xFF;
        final int index = this.frameModules[Sprite.scratchIndex] & 0xFF;
        final byte ox = this.frameModules[Sprite.scratchIndex + 1];
        final byte oy = this.frameModules[Sprite.scratchIndex + 2];
        int width;
        int height = width = 0;
        if ((fmFlags & 0x10) == 0x0) {
            width = (this.moduleWidth[index] & 0xFF);
            height = (this.moduleHeight[index] & 0xFF);
        }
        if ((flip & 0x1) != 0x0) {
            x -= ox;
        }
        else {
            x += ox;
        }
        if ((flip & 0x2) != 0x0) {
            y -= oy;
        }
        else {
            y += oy;
        }
        // flag 0x10 marks a nested frame instead of a module
        if ((fmFlags & 0x10) != 0x0) {
            drawFrame(graphics, index, x, y, flip ^ (fmFlags & 0xF), offsetX, offsetY);
            return;
        }
        if ((flip & 0x1) != 0x0) {
            x -= width;
        }
        if ((flip & 0x2) != 0x0) {
            y -= height;
        }
        drawModuleImage(graphics, index, x, y, flip ^ (fmFlags & 0xF));
    }
    
    final void drawModuleImage(final Graphics graphics, final int module, final int x, final int y, final int flip) {
        int width = this.moduleWidth[module] & 0xFF;
        int height = this.moduleHeight[module] & 0xFF;
        if (width <= 0 || height <= 0) {
            return;
        }
        Sprite.currentImage = null;
        Sprite.currentPixels = null;
        if ((this.flags & 0x1000000) != 0x0) {
            try {
                if (this.imageCache != null && this.imageCache[this.currentPalette] != null) {
                    Sprite.currentImage = this.imageCache[this.currentPalette][module];
                }
            }
            catch (Exception ex) {
                this.currentPalette = 0;
                if (this.imageCache[this.currentPalette] != null) {
                    Sprite.currentImage = this.imageCache[this.currentPalette][module];
                }
            }
            if (Sprite.currentImage == null) {
                Sprite.currentPixels = buildPixels(module);
                if (Sprite.currentPixels == null) {
                    return;
                }
            }
            if (Sprite.currentImage == null) {
                do {
                    try {
                        Sprite.currentImage = Image.createRGBImage(Sprite.currentPixels, width, height, true);
                    }
                    catch (Throwable ex2) {
                        // out of memory: drop all cached images and retry with smaller caches
                        Sprite.currentImage = null;
                        clearCache();
                        setCacheMode(180);
                    }
                    if (this.imageCache == null) {
                        this.imageCache = new Image[this.paletteCount][];
                    }
                    if (this.imageCache[this.currentPalette] == null) {
                        this.imageCache[this.currentPalette] = new Image[this.moduleCount];
                    }
                    this.imageCache[this.currentPalette][module] = Sprite.currentImage;
                    if (Sprite.cacheMode == 180) {
                        switch (this.cacheKind) {
                            default: {
                                if (Sprite.cacheSpritesDefault == null) {
                                    break;
                                }
                                if (Sprite.cacheSpritesDefault[Sprite.cacheCursorDefault] != null) {
                                    Sprite.cacheSpritesDefault[Sprite.cacheCursorDefault].imageCache[Sprite.cachePaletteDefault[Sprite.cacheCursorDefault]][Sprite.cacheIndexDefault[Sprite.cacheCursorDefault]] = null;
                                }
                                Sprite.cacheSpritesDefault[Sprite.cacheCursorDefault] = this;
                                Sprite.cachePaletteDefault[Sprite.cacheCursorDefault] = this.currentPalette;
                                Sprite.cacheIndexDefault[Sprite.cacheCursorDefault] = module;
                                if (++Sprite.cacheCursorDefault >= 40) {
                                    Sprite.cacheCursorDefault = 0;
                                    break;
                                }
                                break;
                            }
                            case 47:
                            case 48:
                            case 49:
                            case 50:
                            case 51:
                            case 52: {
                                if (Sprite.cacheSpritesLarge == null) {
                                    break;
                                }
                                if (Sprite.cacheSpritesLarge[Sprite.cacheCursorLarge] != null) {
                                    Sprite.cacheSpritesLarge[Sprite.cacheCursorLarge].imageCache[Sprite.cachePaletteLarge[Sprite.cacheCursorLarge]][Sprite.cacheIndexLarge[Sprite.cacheCursorLarge]] = null;
                                }
                                Sprite.cacheSpritesLarge[Sprite.cacheCursorLarge] = this;
                                Sprite.cachePaletteLarge[Sprite.cacheCursorLarge] = this.currentPalette;
                                Sprite.cacheIndexLarge[Sprite.cacheCursorLarge] = module;
                                if (++Sprite.cacheCursorLarge >= 60) {
                                    Sprite.cacheCursorLarge = 0;
                                    break;
                                }
                                break;
                            }
                            case 1: {
                                if (Sprite.cacheSpritesDynamic == null) {
                                    break;
                                }
                                if (Sprite.cacheSpritesDynamic[Sprite.cacheCursorDynamic] != null) {
                                    Sprite.cacheSpritesDynamic[Sprite.cacheCursorDynamic].imageCache[Sprite.cachePaletteDynamic[Sprite.cacheCursorDynamic]][Sprite.cacheIndexDynamic[Sprite.cacheCursorDynamic]] = null;
                                }
                                Sprite.cacheSpritesDynamic[Sprite.cacheCursorDynamic] = this;
                                Sprite.cachePaletteDynamic[Sprite.cacheCursorDynamic] = this.currentPalette;
                                Sprite.cacheIndexDynamic[Sprite.cacheCursorDynamic] = module;
                                if (++Sprite.cacheCursorDynamic >= 40) {
                                    Sprite.cacheCursorDynamic = 0;
                                    break;
                                }
                                break;
                            }
                            case 0: {
                                if (Sprite.cacheSpritesStatic == null) {
                                    break;
                                }
                                if (Sprite.cacheSpritesStatic[Sprite.cacheCursorStatic] != null) {
                                    Sprite.cacheSpritesStatic[Sprite.cacheCursorStatic].imageCache[Sprite.cachePaletteStatic[Sprite.cacheCursorStatic]][Sprite.cacheIndexStatic[Sprite.cacheCursorStatic]] = null;
                                }
                                Sprite.cacheSpritesStatic[Sprite.cacheCursorStatic] = this;
                                Sprite.cachePaletteStatic[Sprite.cacheCursorStatic] = this.currentPalette;
                                Sprite.cacheIndexStatic[Sprite.cacheCursorStatic] = module;
                                if (++Sprite.cacheCursorStatic >= 40) {
                                    Sprite.cacheCursorStatic = 0;
                                    break;
                                }
                                break;
                            }
                        }
                    }
                    else {
                        if (Sprite.cacheSpritesDefault == null) {
                            continue;
                        }
                        if (Sprite.cacheSpritesDefault[Sprite.cacheCursorDefault] != null) {
                            Sprite.cacheSpritesDefault[Sprite.cacheCursorDefault].imageCache[Sprite.cachePaletteDefault[Sprite.cacheCursorDefault]][Sprite.cacheIndexDefault[Sprite.cacheCursorDefault]] = null;
                        }
                        Sprite.cacheSpritesDefault[Sprite.cacheCursorDefault] = this;
                        Sprite.cachePaletteDefault[Sprite.cacheCursorDefault] = this.currentPalette;
                        Sprite.cacheIndexDefault[Sprite.cacheCursorDefault] = module;
                        if (++Sprite.cacheCursorDefault >= 150) {
                            Sprite.cacheCursorDefault = 0;
                        }
                    }
                } while (Sprite.currentImage == null);
            }
            width = Sprite.currentImage.getWidth();
            height = Sprite.currentImage.getHeight();
            if ((flip & 0x1) != 0x0) {
                if ((flip & 0x2) != 0x0) {
                    graphics.drawRegion(Sprite.currentImage, 0, 0, width, height, 3, x, y, 0);
                }
                else {
                    graphics.drawRegion(Sprite.currentImage, 0, 0, width, height, 2, x, y, 0);
                }
            }
            else if ((flip & 0x2) != 0x0) {
                graphics.drawRegion(Sprite.currentImage, 0, 0, width, height, 1, x, y, 0);
            }
            else {
                graphics.drawImage(Sprite.currentImage, x, y, 0);
            }
            Sprite.currentImage = null;
            Sprite.currentPixels = null;
        }
        if ((this.flags & 0x20000000) != 0x0) {
            if (this.currentPalette >= this.imageCache.length) {
                this.currentPalette = 0;
            }
            if (this.imageCache[this.currentPalette] == null) {
                this.currentPalette = 0;
            }
            final Image sheet = this.imageCache[this.currentPalette][0];
            if ((flip & 0x1) != 0x0) {
                if ((flip & 0x2) != 0x0) {
                    graphics.drawRegion(sheet, this.moduleX[module] & 0xFF, this.moduleY[module] & 0xFF, width, height, 3, x, y, 0);
                    return;
                }
                graphics.drawRegion(sheet, this.moduleX[module] & 0xFF, this.moduleY[module] & 0xFF, width, height, 2, x, y, 0);
            }
            else {
                if ((flip & 0x2) != 0x0) {
                    graphics.drawRegion(sheet, this.moduleX[module] & 0xFF, this.moduleY[module] & 0xFF, width, height, 1, x, y, 0);
                    return;
                }
                graphics.drawRegion(sheet, this.moduleX[module] & 0xFF, this.moduleY[module] & 0xFF, width, height, 0, x, y, 0);
            }
        }
    }
    
    private int[] buildPixels(final int module) {
        if (this.pixelData == null || this.pixelDataOffset == null) {
            if (this.pixelData == null) {
                new StringBuffer().append("sprite").append(this.spriteId).append("_modules_data==null").toString();
            }
            else {
                new StringBuffer().append("sprite").append(this.spriteId).append("_modules_data_off==null").toString();
            }
            return null;
        }
        final int width = this.moduleWidth[module] & 0xFF;
        final int height = this.moduleHeight[module] & 0xFF;
        if (Sprite.pixelBuffer == null || width * height + 20 > Sprite.pixelBuffer.length) {
            final int size = width * height + 20;
            if (Sprite.pixelBuffer != null) {
                Sprite.pixelBuffer = null;
            }
            Sprite.pixelBuffer = new int[size];
        }
        final int[] pixels = Sprite.pixelBuffer;
        final int[] palette;
        if ((palette = this.palettes[this.currentPalette]) == null) {
            new StringBuffer().append("_crt_pal").append(this.currentPalette).toString();
            return null;
        }
        final byte[] data = this.pixelData;
        final int start = this.pixelDataOffset[module] & 0xFFFF;
        int p = 0;
        final int pixelCount = width * height;
        if (this.pixelFormat == 25840) {
            // run-length data: low bits are the palette index, high bits the repeat count
            int src = start;
            while (p < pixelCount) {
                final int code = data[src++] & 0xFF;
                final int color = palette[code & this.indexMask];
                int run = code >> this.indexShift;
                while (run-- >= 0) {
                    pixels[p++] = color;
                }
            }
        }
        else if (this.pixelFormat == 5632) {
            int src = start;
            while (p < pixelCount) {
                pixels[p++] = palette[data[src] >> 4 & 0xF];
                pixels[p++] = palette[data[src] & 0xF];
                ++src;
            }
        }
        else if (this.pixelFormat == 1024) {
            int src = start;
            while (p < pixelCount) {
                pixels[p++] = palette[data[src] >> 6 & 0x3];
                pixels[p++] = palette[data[src] >> 4 & 0x3];
                pixels[p++] = palette[data[src] >> 2 & 0x3];
                pixels[p++] = palette[data[src] & 0x3];
                ++src;
            }
        }
        else if (this.pixelFormat == 512) {
            int src = start;
            while (p < pixelCount) {
                pixels[p++] = palette[data[src] >> 7 & 0x1];
                pixels[p++] = palette[data[src] >> 6 & 0x1];
                pixels[p++] = palette[data[src] >> 5 & 0x1];
                pixels[p++] = palette[data[src] >> 4 & 0x1];
                pixels[p++] = palette[data[src] >> 3 & 0x1];
                pixels[p++] = palette[data[src] >> 2 & 0x1];
                pixels[p++] = palette[data[src] >> 1 & 0x1];
                pixels[p++] = palette[data[src] & 0x1];
                ++src;
            }
        }
        else if (this.pixelFormat == 22018) {
            int src = start;
            while (p < pixelCount) {
                pixels[p++] = palette[data[src++] & 0xFF];
            }
        }
        return pixels;
    }
    
    final void setPalette(final int palette) {
        this.currentPalette = palette;
    }
    
    private static int glyphIndex(final int c) {
        if (c != 1025 && c != 1105) {
            if (c >= 1040 && c <= 1103) {
                return Sprite.cyrillicGlyphBase + (c - 1040);
            }
            switch (c) {
                case 350: {
                    return 151;
                }
                case 351: {
                    return 162;
                }
                case 286: {
                    return 150;
                }
                case 287: {
                    return 161;
                }
                case 260: {
                    return 153;
                }
                case 261: {
                    return 164;
                }
                case 262: {
                    return 156;
                }
                case 263: {
                    return 167;
                }
                case 280: {
                    return 154;
                }
                case 281: {
                    return 165;
                }
                case 304: {
                    return 152;
                }
                case 305: {
                    return 163;
                }
                case 377: {
                    return 157;
                }
                case 378: {
                    return 168;
                }
                case 379: {
                    return 158;
                }
                case 380: {
                    return 169;
                }
                case 346: {
                    return 155;
                }
                case 347: {
                    return 166;
                }
                case 321: {
                    return 159;
                }
                case 322: {
                    return 170;
                }
                case 323: {
                    return 160;
                }
                case 324: {
                    return 171;
                }
                default: {
                    return (c > 255) ? 0 : (Sprite.charMap[c] & 0xFF);
                }
            }
        }
        return Sprite.yoGlyph;
    }
    
    final void drawString(final Graphics graphics, final String s, final int x, final int y, final int anchor) {
        drawStringLine(graphics, s, x, y, anchor, true);
    }
    
    private void drawStringLine(final Graphics graphics, final String s, int x, final int y, final int anchor, final boolean restorePalette) {
        int lineY = y - this.frameModules[2];
        if ((anchor & 0x2B) != 0x0) {
            Sprite.textWidth = 0;
            Sprite.textHeight = (this.moduleHeight[0] & 0xFF);
            int width = 0;
            int i = (Sprite.selStart >= 0) ? Sprite.selStart : 0;
            final int end = (Sprite.selEnd >= 0) ? Sprite.selEnd : s.length();
            for (; i < end; ++i) {
                final char c;
                int glyph;
                if ((c = s.charAt(i)) > ' ') {
                    glyph = glyphIndex(c);
                }
                else {
                    if (c == ' ') {
                        width += (this.moduleWidth[(this.frameModules[0] & 0xFF)] & 0xFF);
                        continue;
                    }
                    if (c == '\n') {
                        if (width > Sprite.textWidth) {
                            Sprite.textWidth = width;
                        }
                        width = 0;
                        Sprite.textHeight += this.lineSpacing + (this.moduleHeight[0] & 0xFF);
                        continue;
                    }
                    if (c == '\u0001') {
                        ++i;
                        continue;
                    }
                    if (c != '\u0002') {
                        continue;
                    }
                    ++i;
                    glyph = s.charAt(i);
                }
                final int module = this.frameModules[glyph << 2] & 0xFF;
                width += (this.moduleWidth[module] & 0xFF) - this.frameModules[(glyph << 2) + 1];
                if (i < s.length() - 1) {
                    width += this.frameModules[1];
                }
            }
            if (width > Sprite.textWidth) {
                Sprite.textWidth = width;
            }
            if (Sprite.textWidth > 0) {
                Sprite.textWidth -= this.frameModules[1];
            }
            if ((anchor & 0x8) != 0x0) {
                x -= Sprite.textWidth;
            }
            else if ((anchor & 0x1) != 0x0) {
                x -= Sprite.textWidth >> 1;
            }
            if ((anchor & 0x20) != 0x0) {
                lineY -= Sprite.textHeight;
            }
            else if ((anchor & 0x2) != 0x0) {
                lineY -= Sprite.textHeight >> 1;
            }
        }
        if (lineY < 0) {
            return;
        }
        final int startX = x;
        final int savedPalette = this.currentPalette;
        int i = (Sprite.selStart >= 0) ? Sprite.selStart : 0;
        final int end = (Sprite.selEnd >= 0) ? Sprite.selEnd : s.length();
        for (; i < end; ++i) {
            final char c = s.charAt(i);
            int glyph;
            if (c > ' ') {
                glyph = glyphIndex(c);
            }
            else {
                if (c == ' ') {
                    x += (this.moduleWidth[(this.frameModules[0] & 0xFF)] & 0xFF);
                    continue;
                }
                if (c == '\n') {
                    x = startX;
                    lineY += this.lineSpacing + (this.moduleHeight[0] & 0xFF);
                    continue;
                }
                if (c == '\u0001') {
                    ++i;
                    this.currentPalette = s.charAt(i) - 1;
                    continue;
                }
                if (c == Sprite.cursorChar) {
                    graphics.setColor(16777215);
                    graphics.fillRect(x, lineY, Sprite.textHeight / 2, Sprite.textHeight);
                    x += Sprite.textHeight / 2;
                    continue;
                }
                if (c != '\u0002') {
                    continue;
                }
                ++i;
                glyph = s.charAt(i);
            }
            final int module = this.frameModules[glyph << 2] & 0xFF;
            drawFModule(graphics, 0, glyph, x, lineY, 0, 0, 0);
            x += (this.moduleWidth[module] & 0xFF) - this.frameModules[(glyph << 2) + 1] + this.frameModules[1];
        }
        if (restorePalette) {
            this.currentPalette = savedPalette;
        }
    }
    
    final void drawTextBlock(final Graphics graphics, final String s, final int x, final int y, final int anchor) {
        drawLines(graphics, s, x, y, anchor, 1000);
    }
    
    final void drawLines(final Graphics graphics, final String s, final int x, int y, final int anchor, final int maxLines) {
        int scrolledY = 0;
        int lineCount = 0;
        final int length = s.length();
        final int[] lineEnds = new int[100];
        for (int i = 0; i < length; ++i) {
            if (s.charAt(i) == '\n') {
                lineEnds[lineCount++] = i;
            }
        }
        lineEnds[lineCount++] = length;
        final int lineHeight = this.lineSpacing + (this.moduleHeight[0] & 0xFF);
        if ((anchor & 0x20) != 0x0) {
            y -= lineHeight * (lineCount - 1);
        }
        else if ((anchor & 0x2) != 0x0) {
            y -= lineHeight * (lineCount - 1) >> 1;
        }
        if (lineCount > maxLines) {
            scrolledY = y - (lineCount - maxLines) * lineHeight;
        }
        final int savedPalette = this.currentPalette;
        for (int j = 0; j < lineCount; ++j) {
            Sprite.selStart = ((j > 0) ? (lineEnds[j - 1] + 1) : 0);
            Sprite.selEnd = lineEnds[j];
            if (scrolledY == 0) {
                drawStringLine(graphics, s, x, y + j * lineHeight, anchor, false);
            }
            else {
                drawStringLine(graphics, s, x, scrolledY + j * lineHeight, anchor, false);
            }
        }
        this.currentPalette = savedPalette;
        Sprite.selStart = -1;
        Sprite.selEnd = -1;
    }
    
    final int measureHeight(final String s) {
        final int lineHeight = this.lineSpacing + (this.moduleHeight[0] & 0xFF);
        int height = lineHeight;
        for (int length = s.length(), i = 0; i < length; ++i) {
            if (s.charAt(i) == '\n') {
                height += lineHeight;
            }
        }
        return height;
    }
    
    public final int measureWidth(final String s) {
        int maxWidth = 0;
        int i = (Sprite.selStart >= 0) ? Sprite.selStart : 0;
        final int end = (Sprite.selEnd >= 0) ? Sprite.selEnd : s.length();
        int width = 0;
        final int savedPalette = this.currentPalette;
        for (; i < end; ++i) {
            final char c;
            int glyph;
            if ((c = s.charAt(i)) > ' ') {
                glyph = glyphIndex(c);
            }
            else {
                if (c == ' ') {
                    width += (this.moduleWidth[(this.frameModules[0] & 0xFF)] & 0xFF);
                    continue;
                }
                if (c == '\n') {
                    if (maxWidth < width) {
                        maxWidth = width;
                    }
                    width = 0;
                    continue;
                }
                if (c == '\u0001') {
                    ++i;
                    this.currentPalette = s.charAt(i) - 1;
                    continue;
                }
                if (c != '\u0002') {
                    if (c == '\u0003') {
                        width += Sprite.textHeight / 2;
                    }
                    continue;
                }
                ++i;
                glyph = s.charAt(i);
            }
            final int module = this.frameModules[glyph << 2] & 0xFF;
            width += (this.moduleWidth[module] & 0xFF) - this.frameModules[(glyph << 2) + 1] + this.frameModules[1];
        }
        if (maxWidth < width) {
            maxWidth = width;
        }
        this.currentPalette = savedPalette;
        return maxWidth;
    }
    
    public static void setCacheMode(final int mode) {
        Sprite.cacheMode = mode;
        clearCache();
        if (Sprite.cacheMode == 180) {
            Sprite.cacheSpritesDefault = new Sprite[40];
            Sprite.cachePaletteDefault = new int[40];
            Sprite.cacheIndexDefault = new int[40];
            Sprite.cacheCursorDefault = 0;
            Sprite.cacheSpritesLarge = new Sprite[60];
            Sprite.cachePaletteLarge = new int[60];
            Sprite.cacheIndexLarge = new int[60];
            Sprite.cacheCursorLarge = 0;
            Sprite.cacheSpritesDynamic = new Sprite[40];
            Sprite.cachePaletteDynamic = new int[40];
            Sprite.cacheIndexDynamic = new int[40];
            Sprite.cacheCursorDynamic = 0;
            Sprite.cacheSpritesStatic = new Sprite[40];
            Sprite.cachePaletteStatic = new int[40];
            Sprite.cacheIndexStatic = new int[40];
            Sprite.cacheCursorStatic = 0;
        }
        else {
            Sprite.cacheSpritesDefault = new Sprite[150];
            Sprite.cachePaletteDefault = new int[150];
            Sprite.cacheIndexDefault = new int[150];
            Sprite.cacheCursorDefault = 0;
        }
    }
    
    public static void clearCache() {
        if (Sprite.cacheSpritesDefault != null) {
            for (int i = 0; i < Sprite.cacheSpritesDefault.length; ++i) {
                if (Sprite.cacheSpritesDefault[i] != null) {
                    Sprite.cacheSpritesDefault[i].imageCache[Sprite.cachePaletteDefault[i]][Sprite.cacheIndexDefault[i]] = null;
                }
            }
            Sprite.cacheSpritesDefault = null;
            Sprite.cachePaletteDefault = null;
            Sprite.cacheIndexDefault = null;
            Sprite.cacheCursorDefault = 0;
        }
        if (Sprite.cacheSpritesLarge != null) {
            for (int i = 0; i < 60; ++i) {
                if (Sprite.cacheSpritesLarge[i] != null) {
                    Sprite.cacheSpritesLarge[i].imageCache[Sprite.cachePaletteLarge[i]][Sprite.cacheIndexLarge[i]] = null;
                }
            }
            Sprite.cacheSpritesLarge = null;
            Sprite.cachePaletteLarge = null;
            Sprite.cacheIndexLarge = null;
            Sprite.cacheCursorLarge = 0;
        }
        if (Sprite.cacheSpritesDynamic != null) {
            for (int i = 0; i < 40; ++i) {
                if (Sprite.cacheSpritesDynamic[i] != null) {
                    Sprite.cacheSpritesDynamic[i].imageCache[Sprite.cachePaletteDynamic[i]][Sprite.cacheIndexDynamic[i]] = null;
                }
            }
            Sprite.cacheSpritesDynamic = null;
            Sprite.cachePaletteDynamic = null;
            Sprite.cacheIndexDynamic = null;
            Sprite.cacheCursorDynamic = 0;
        }
        if (Sprite.cacheSpritesStatic != null) {
            for (int i = 0; i < 40; ++i) {
                if (Sprite.cacheSpritesStatic[i] != null) {
                    Sprite.cacheSpritesStatic[i].imageCache[Sprite.cachePaletteStatic[i]][Sprite.cacheIndexStatic[i]] = null;
                }
            }
            Sprite.cacheSpritesStatic = null;
            Sprite.cachePaletteStatic = null;
            Sprite.cacheIndexStatic = null;
            Sprite.cacheCursorStatic = 0;
        }
    }
    
    public final void computeAFrameBoundsAt(final int[] rect, final int anim, final int aframe, final int drawFlags) {
        computeAFrameBounds(rect, anim, aframe, drawFlags, 0, 0);
    }
    
    final void computeAFrameBoundsWith(final int[] rect, final int anim, final int aframe, final int drawFlags, int offsetX, int offsetY, final Sprite other) {
        final int offset = (this.animFrameOffset[anim] + aframe) * 5;
        final int frame = (this.animFrames[offset] & 0xFF) | (this.animFrames[offset + 4] & 0xC0) << 2;
        if ((drawFlags & 0x20) != 0x0) {
            if ((drawFlags & 0x1) != 0x0) {
                offsetX = 0 + this.animFrames[offset + 2];
            }
            else {
                offsetX = 0 - this.animFrames[offset + 2];
            }
            if ((drawFlags & 0x2) != 0x0) {
                offsetY = 0 + this.animFrames[offset + 3];
            }
            else {
                offsetY = 0 - this.animFrames[offset + 3];
            }
        }
        other.computeFrameBounds(rect, frame, 0, 0, drawFlags ^ (this.animFrames[offset + 4] & 0xF), offsetX, offsetY);
    }
    
    public final String wrapText(final String s, final int maxWidth) {
        String result = "";
        int lineWidth = 0;
        int lineStart = 0;
        int breakAt = -1;
        int wordWidth = 0;
        int atLineStart = 1;
        for (int i = 0; i < s.length(); ++i) {
            final char c;
            if ((c = s.charAt(i)) > ' ') {
                final int glyph = glyphIndex(c);
                final int module = this.frameModules[glyph << 2] & 0xFF;
                wordWidth += (this.moduleWidth[module] & 0xFF) - this.frameModules[(glyph << 2) + 1] + this.frameModules[1];
            }
            else if (c == ' ') {
                wordWidth += (this.moduleWidth[(this.frameModules[0] & 0xFF)] & 0xFF);
            }
            else {
                if (c == '\n') {
                    if (atLineStart == 0) {
                        result = new StringBuffer().append(result).append('\n').toString();
                    }
                    result = new StringBuffer().append(result).append(s.substring(lineStart, i + 1)).toString();
                    wordWidth = 0;
                    lineWidth = 0;
                    lineStart = i + 1;
                    atLineStart = 1;
                    continue;
                }
                if (c != '\u0001' && c != '\0') {
                    if (c == Sprite.cursorChar) {
                        wordWidth += Sprite.textHeight / 2;
                    }
                }
                else {
                    ++i;
                }
            }
            if (c == ' ' || c == ',' || c == '.' || c == '!' || c == '?') {
                breakAt = i;
                lineWidth += wordWidth;
                wordWidth = 0;
            }
            if (lineWidth + wordWidth > maxWidth && breakAt >= lineStart) {
                if (atLineStart == 0) {
                    result = new StringBuffer().append(result).append('\n').toString();
                }
                result = new StringBuffer().append(result).append(s.substring(lineStart, breakAt + 1)).toString();
                lineWidth = wordWidth;
                wordWidth = 0;
                lineStart = breakAt + 1;
                atLineStart = 0;
            }
        }
        if (lineWidth > 0 || wordWidth > 0) {
            if (atLineStart == 0) {
                result = new StringBuffer().append(result).append('\n').toString();
            }
            result = new StringBuffer().append(result).append(s.substring(lineStart, s.length())).toString();
        }
        return result;
    }
    
    static {
        Sprite.cacheMode = 150;
        Sprite.scratchIndex = 0;
        Sprite.scratchValue = 0;
        Sprite.currentImage = null;
        Sprite.currentPixels = null;
        Sprite.textWidth = 0;
        Sprite.textHeight = 0;
        Sprite.selStart = -1;
        Sprite.selEnd = -1;
        Sprite.yoGlyph = 150;
        Sprite.cyrillicGlyphBase = 151;
        Sprite.cursorChar = '\u0003';
        Sprite.cursorString = "\u0003";
        Sprite.pixelBuffer = new int[2048];
    }
}
