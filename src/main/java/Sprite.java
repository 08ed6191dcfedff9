import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Sprite {
    static int[] scratchBuffer = new int[2048];
    int frameCount;
    byte[] frameWidths;
    byte[] frameHeights;
    byte[] partCounts;
    short[] partOffsets;
    byte[] partTransforms;
    byte[] partData;
    byte[] sequenceLengths;
    short[] sequenceStarts;
    byte[] frameEntries;
    int[][] palettes;
    int paletteCount;
    public int currentPalette;
    short compressionType;
    int runMask;
    int runShift;
    byte[] pixelData;
    short[] pixelOffsets;
    Image[][] images;
    int[][][] frameCache;
    private int alpha = 255;
    static int textWidth;
    static int lineHeight;
    public static byte[] charMap;
    private int lineSpacing = 2;
    static int rangeStart = -1;
    static int rangeEnd = -1;
    static int yoCharIndex = 150;
    static int cyrillicBase = 151;
    public static char spacerChar = (char)0x3;
    public static String spacerString = "" + spacerChar;
    static Sprite[] bufferOwners;
    static int[] bufferIndices;
    static int[] bufferPalettes;
    static int bufferCursor;
    private int scale;
    private boolean scaled;
    private int transformType;
    private int[][] grayPalettes;
    private int[][] savedPalettes;

    Sprite() {
        this.savedPalettes = null;
    }

    Sprite(int n) {
        this.savedPalettes = null;
    }

    final void load(final byte[] data, final int pos) {
        this.parseData(data, pos, 0);
    }

    final void parseData(final byte[] data, int pos, final int alpha) {
        try {
            ++pos;
            ++pos;
            final int flags = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8) + ((data[pos++] & 0xFF) << 16) + ((data[pos++] & 0xFF) << 24);
            this.frameCount = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
            if (this.frameCount > 0) {
                this.frameWidths = new byte[this.frameCount];
                this.frameHeights = new byte[this.frameCount];
                for (int i = 0; i < this.frameCount; ++i) {
                    this.frameWidths[i] = data[pos++];
                    this.frameHeights[i] = data[pos++];
                }
            }
            int count = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
            if (count > 0) {
                this.partData = new byte[count << 2];
                System.arraycopy(data, pos, this.partData, 0, this.partData.length);
                pos += this.partData.length;
            }
            count = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
            if (count > 0) {
                this.partCounts = new byte[count];
                this.partOffsets = new short[count];
                for (int j = 0; j < count; ++j) {
                    this.partCounts[j] = data[pos++];
                    ++pos;
                    this.partOffsets[j] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                }
                pos += count << 2;
                if (MathUtil.hasFlag(flags, 8192)) {
                    final int transformCount = count << 2;
                    this.partTransforms = new byte[transformCount];
                    for (int k = 0; k < transformCount; ++k) {
                        this.partTransforms[k] = data[pos++];
                    }
                }
                else {
                    this.partTransforms = null;
                }
            }
            count = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
            if (count > 0) {
                this.frameEntries = new byte[count * 5];
                System.arraycopy(data, pos, this.frameEntries, 0, this.frameEntries.length);
                pos += this.frameEntries.length;
            }
            count = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
            if (count > 0) {
                this.sequenceLengths = new byte[count];
                this.sequenceStarts = new short[count];
                for (int l = 0; l < count; ++l) {
                    this.sequenceLengths[l] = data[pos++];
                    ++pos;
                    this.sequenceStarts[l] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                }
            }
            if (this.frameCount <= 0) {
                return;
            }
            final short paletteFormat = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
            this.paletteCount = (data[pos++] & 0xFF);
            int colors = data[pos++] & 0xFF;
            if (0 == colors) {
                colors = 256;
            }
            this.palettes = new int[16][];
            for (int palette = 0; palette < this.paletteCount; ++palette) {
                this.palettes[palette] = new int[colors];
                if (paletteFormat == -30584) {
                    for (int c = 0; c < colors; ++c) {
                        final int argb = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8) + ((data[pos++] & 0xFF) << 16) + ((data[pos++] & 0xFF) << 24);
                        int color = argb;
                        if ((0xFF000000 & argb) == -16777216 && alpha > 0) {
                            color = ((alpha << 24) | (0xFFFFFF & argb));
                        }
                        this.palettes[palette][c] = color;
                    }
                }
                else if (paletteFormat == 17476) {
                    for (int c = 0; c < colors; ++c) {
                        final int argb4444 = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
                        this.palettes[palette][c] = ((argb4444 & 0xF000) << 16 | (argb4444 & 0xF000) << 12 | (argb4444 & 0xF00) << 12 | (argb4444 & 0xF00) << 8 | (argb4444 & 0xF0) << 8 | (argb4444 & 0xF0) << 4 | (argb4444 & 0xF) << 4 | (argb4444 & 0xF));
                        if (alpha > 0) {
                            this.palettes[palette][c] &= (alpha << 24) + 16777215;
                        }
                    }
                }
                else if (paletteFormat == 21781) {
                    for (int c = 0; c < colors; ++c) {
                        final int argb1555 = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
                        int opaque = 0;
                        if ((argb1555 & 0x8000) == 0x8000) {
                            opaque = -16777216;
                        }
                        this.palettes[palette][c] = (opaque | (argb1555 & 0x7C00) << 9 | (argb1555 & 0x3E0) << 6 | (argb1555 & 0x1F) << 3);
                        if (alpha > 0) {
                            this.palettes[palette][c] &= (alpha << 24) + 16777215;
                        }
                    }
                }
                else if (paletteFormat == 25861) {
                    for (int c = 0; c < colors; ++c) {
                        final int rgb565 = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
                        // 63519 is the transparent color key
                        int opaque = -16777216;
                        if (rgb565 == 63519) {
                            opaque = 0;
                        }
                        this.palettes[palette][c] = (opaque | (rgb565 & 0xF800) << 8 | (rgb565 & 0x7E0) << 5 | (rgb565 & 0x1F) << 3);
                        if (alpha > 0) {
                            this.palettes[palette][c] &= (alpha << 24) + 16777215;
                        }
                    }
                }
            }
            this.compressionType = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
            if (this.compressionType == 25840) {
                int bits = colors - 1;
                this.runMask = 1;
                this.runShift = 0;
                while (bits != 0) {
                    bits >>= 1;
                    this.runMask <<= 1;
                    ++this.runShift;
                }
                --this.runMask;
            }
            if (this.frameCount > 0) {
                this.pixelOffsets = new short[this.frameCount];
                count = 0;
                int scan = pos;
                for (int i = 0; i < this.frameCount; ++i) {
                    final int length = (data[scan++] & 0xFF) + ((data[scan++] & 0xFF) << 8);
                    this.pixelOffsets[i] = (short)count;
                    scan += length;
                    count += length;
                }
                this.pixelData = new byte[count];
                for (int i = 0; i < this.frameCount; ++i) {
                    final int length = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
                    System.arraycopy(data, pos, this.pixelData, this.pixelOffsets[i] & 0xFFFF, length);
                    pos += length;
                }
            }
        }
        catch (Exception ex) {}
    }
    
    public final void setAlpha(final int alpha) {
        if (alpha == 0) {
            return;
        }
        if (this.alpha == alpha) {
            return;
        }
        this.applyAlpha(alpha);
        this.alpha = alpha;
    }
    
    private void applyAlpha(final int alpha) {
        final int[] palette = this.palettes[this.currentPalette];
        final int length = palette.length;
        final int alphaBits = alpha << 24 & 0xFF000000;
        for (int i = 0; i < length; ++i) {
            if ((palette[i] & 0xFF000000) != 0x0) {
                palette[i] = ((palette[i] & 0xFFFFFF) | alphaBits);
            }
        }
    }
    
    final void clearPixelData() {
        this.pixelData = null;
        this.pixelOffsets = null;
    }
    
    final void cacheFrames(int palette, final int firstFrame, int lastFrame, final int copyFrom) {
        if (this.frameCount == 0) {
            return;
        }
        if (lastFrame == -1) {
            lastFrame = this.frameCount - 1;
        }
        if (this.frameCache == null) {
            this.frameCache = new int[this.paletteCount][][];
        }
        if (this.frameCache[palette] == null) {
            this.frameCache[palette] = new int[this.frameCount][];
        }
        if (copyFrom >= 0) {
            for (int i = firstFrame; i <= lastFrame; ++i) {
                this.frameCache[palette][i] = this.frameCache[copyFrom][i];
            }
            return;
        }
        final int savedPalette = this.currentPalette;
        this.currentPalette = palette;
        Runtime.getRuntime().freeMemory();
        for (int j = firstFrame; j <= lastFrame; ++j) {
            final int width = this.frameWidths[j] & 0xFF;
            final int height = this.frameHeights[j] & 0xFF;
            if (width > 0 && height > 0) {
                final int[] pixels = this.decodePixels(j);
                if (pixels != null) {
                    final int size = width * height + 20;
                    this.frameCache[palette][j] = new int[size];
                    System.arraycopy(pixels, 0, this.frameCache[palette][j], 0, size);
                }
            }
        }
        this.currentPalette = savedPalette;
    }
    
    public final int getSequenceLength(final int sequence) {
        final int sequenceCount = this.getSequenceCount(sequence);
        int length = 0;
        for (int i = 0; i < sequenceCount; ++i) {
            length += this.getEntryDuration(sequence, i);
        }
        return length;
    }
    
    final int getEntryDuration(final int sequence, final int entry) {
        return this.frameEntries[(this.sequenceStarts[sequence] + entry) * 5 + 1] & 0xFF;
    }
    
    final int getSequenceCount(final int sequence) {
        return this.sequenceLengths[sequence] & 0xFF;
    }
    
    private int getPartX(final int frame, final int part) {
        return this.partData[(this.partOffsets[frame] + part << 2) + 1];
    }
    
    private int getPartY(final int frame, final int part) {
        return this.partData[(this.partOffsets[frame] + part << 2) + 2];
    }
    
    private int getPartWidth(final int frame, final int part) {
        return this.frameWidths[this.partData[this.partOffsets[frame] + part << 2] & 0xFF] & 0xFF;
    }
    
    private int getPartHeight(final int frame, final int part) {
        return this.frameHeights[this.partData[this.partOffsets[frame] + part << 2] & 0xFF] & 0xFF;
    }
    
    final int getEntryFrame(final int sequence, final int entry) {
        final int record = (this.sequenceStarts[sequence] + entry) * 5;
        final int low = this.frameEntries[record] & 0xFF;
        return low | (this.frameEntries[record + 4] & 0xC0) << 2;
    }
    
    final void transformEntry(final int[] bounds, final int sequence, final int entry, final int x, final int y, final int flags, int offsetX, int offsetY) {
        final int record = (this.sequenceStarts[sequence] + entry) * 5;
        final int low = this.frameEntries[record] & 0xFF;
        final int frame = low | (this.frameEntries[record + 4] & 0xC0) << 2;
        if ((flags & 0x20) != 0x0) {
            if ((flags & 0x1) != 0x0) {
                offsetX += this.frameEntries[record + 2];
            }
            else {
                offsetX -= this.frameEntries[record + 2];
            }
            if ((flags & 0x2) != 0x0) {
                offsetY += this.frameEntries[record + 3];
            }
            else {
                offsetY -= this.frameEntries[record + 3];
            }
        }
        this.computeBounds(bounds, frame, x, y, flags ^ (this.frameEntries[record + 4] & 0xF), offsetX, offsetY);
    }
    
    final void transformEntryWithSprite(final int[] bounds, final int sequence, final int entry, final int x, final int y, final int flags, int offsetX, int offsetY, final Sprite sprite) {
        final int record = (this.sequenceStarts[sequence] + entry) * 5;
        final int low = this.frameEntries[record] & 0xFF;
        final int frame = low | (this.frameEntries[record + 4] & 0xC0) << 2;
        if ((flags & 0x20) != 0x0) {
            if ((flags & 0x1) != 0x0) {
                offsetX += this.frameEntries[record + 2];
            }
            else {
                offsetX -= this.frameEntries[record + 2];
            }
            if ((flags & 0x2) != 0x0) {
                offsetY += this.frameEntries[record + 3];
            }
            else {
                offsetY -= this.frameEntries[record + 3];
            }
        }
        sprite.computeBounds(bounds, frame, x, y, flags ^ (this.frameEntries[record + 4] & 0xF), offsetX, offsetY);
    }
    
    public final void transformEntryTinted(final int[] bounds, final int sequence, final int entry, final int x, final int y, final int flags, final int offsetX, final int offsetY, final int alpha) {
        this.transformEntry(bounds, sequence, entry, x, y, flags, offsetX, offsetY);
        bounds[0] = MathUtil.mixAlpha(alpha, bounds[0]);
        bounds[1] = MathUtil.mixAlpha(alpha, bounds[1]);
        bounds[2] = MathUtil.mixAlpha(alpha, bounds[2]);
        bounds[3] = MathUtil.mixAlpha(alpha, bounds[3]);
    }
    
    public final int[] computeCorners(final int part, final int flags) {
        if (this.partTransforms == null) {
            return null;
        }
        final int[] newBuffer = MathUtil.newBuffer();
        final int index = part << 2;
        if (MathUtil.hasFlag(flags, 1)) {
            newBuffer[0] = -(this.partTransforms[index + 0] + this.partTransforms[index + 2]);
            newBuffer[2] = -this.partTransforms[index + 0];
        }
        else {
            newBuffer[0] = this.partTransforms[index + 0];
            newBuffer[2] = this.partTransforms[index + 0] + this.partTransforms[index + 2];
        }
        if (MathUtil.hasFlag(flags, 2)) {
            newBuffer[1] = -(this.partTransforms[index + 1] + this.partTransforms[index + 3]);
            newBuffer[3] = -this.partTransforms[index + 1];
        }
        else {
            newBuffer[1] = this.partTransforms[index + 1];
            newBuffer[3] = this.partTransforms[index + 1] + this.partTransforms[index + 3];
        }
        newBuffer[0] <<= 8;
        newBuffer[1] <<= 8;
        newBuffer[2] <<= 8;
        newBuffer[3] <<= 8;
        return newBuffer;
    }
    
    final void computeBounds(final int[] bounds, final int frame, final int x, final int y, final int flags, int offsetX, int offsetY) {
        int left = 0;
        int top = 0;
        int width = 0;
        int height = 0;
        final int partCount = this.partCounts[frame] & 0xFF;
        for (int part = 0; part < partCount; ++part) {
            this.setPartCorners(bounds, frame, part);
            if (bounds[0] < left) {
                width = left + width - bounds[0];
                left = bounds[0];
            }
            if (bounds[1] < top) {
                height = top + height - bounds[1];
                top = bounds[1];
            }
            if (bounds[2] > left + width) {
                width = bounds[2] - left;
            }
            if (bounds[3] > top + height) {
                height = bounds[3] - top;
            }
        }
        offsetX <<= 8;
        offsetY <<= 8;
        if ((flags & 0x1) != 0x0) {
            offsetX += left + width;
        }
        else {
            offsetX -= left;
        }
        if ((flags & 0x2) != 0x0) {
            offsetY += top + height;
        }
        else {
            offsetY -= top;
        }
        bounds[0] = x - offsetX;
        bounds[1] = y - offsetY;
        bounds[2] = bounds[0] + width;
        bounds[3] = bounds[1] + height;
    }
    
    private void setPartCorners(final int[] corners, final int frame, final int part) {
        corners[0] = this.getPartX(frame, part) << 8;
        corners[1] = this.getPartY(frame, part) << 8;
        corners[2] = corners[0] + (this.getPartWidth(frame, part) << 8);
        corners[3] = corners[1] + (this.getPartHeight(frame, part) << 8);
    }
    
    final void computeRect(final int[] rect, final int frame, final int x, final int y) {
        rect[0] = x;
        rect[1] = y;
        rect[2] = x + ((this.frameWidths[frame] & 0xFF) << 8);
        rect[3] = y + ((this.frameHeights[frame] & 0xFF) << 8);
    }
    
    final void drawEntry(final Graphics graphics, final int sequence, final int entry, final int x, final int y, final int flags, int offsetX, int offsetY) {
        final int record = (this.sequenceStarts[sequence] + entry) * 5;
        final int low = this.frameEntries[record] & 0xFF;
        final int frame = low | (this.frameEntries[record + 4] & 0xC0) << 2;
        int dx = this.frameEntries[record + 2];
        int dy = this.frameEntries[record + 3];
        if (this.scaled) {
            final int[] scaledSize = this.getScaledSize(dx, dy);
            dx = scaledSize[0];
            dy = scaledSize[1];
        }
        if ((flags & 0x1) != 0x0) {
            offsetX += dx;
        }
        else {
            offsetX -= dx;
        }
        if ((flags & 0x2) != 0x0) {
            offsetY += dy;
        }
        else {
            offsetY -= dy;
        }
        this.drawFrame(graphics, frame, x - offsetX, y - offsetY, flags ^ (this.frameEntries[record + 4] & 0xF), offsetX, offsetY);
    }
    
    final void drawEntryFromSprite(final Graphics graphics, final int sequence, final int entry, final int x, final int y, final int flags, int offsetX, int offsetY, final Sprite sprite) {
        final int record = (this.sequenceStarts[sequence] + entry) * 5;
        final int low = this.frameEntries[record] & 0xFF;
        final int frame = low | (this.frameEntries[record + 4] & 0xC0) << 2;
        if ((flags & 0x1) != 0x0) {
            offsetX += this.frameEntries[record + 2];
        }
        else {
            offsetX -= this.frameEntries[record + 2];
        }
        if ((flags & 0x2) != 0x0) {
            offsetY += this.frameEntries[record + 3];
        }
        else {
            offsetY -= this.frameEntries[record + 3];
        }
        if (sprite.partCounts.length > frame) {
            sprite.drawFrame(graphics, frame, x - offsetX, y - offsetY, flags ^ (this.frameEntries[record + 4] & 0xF), offsetX, offsetY);
        }
    }
    
    final void drawFrame(final Graphics graphics, final int frame, final int x, final int y, final int flags, final int offsetX, final int offsetY) {
        for (int partCount = this.partCounts[frame] & 0xFF, part = 0; part < partCount; ++part) {
            this.drawPartIndexed(graphics, frame, part, x, y, flags, offsetX, offsetY);
        }
    }
    
    private void drawPartIndexed(final Graphics graphics, final int frame, final int part, int x, int y, final int flags, int offsetX, int offsetY) {
        final int record = this.partOffsets[frame] + part << 2;
        final int partFlags = this.partData[record + 3] & 0xFF;
        final int image = (this.partData[record] & 0xFF) | (partFlags & 0xC0) << 2;
        int dx = this.partData[record + 1];
        int dy = this.partData[record + 2];
        int width = 0;
        int height = 0;
        if ((partFlags & 0x10) == 0x0) {
            width = (this.frameWidths[image] & 0xFF);
            height = (this.frameHeights[image] & 0xFF);
        }
        if (this.scaled) {
            final int[] frameSize = this.getFrameSize(image);
            width = frameSize[0];
            height = frameSize[1];
            final int[] scaledSize = this.getScaledSize(dx, dy);
            dx = scaledSize[0];
            dy = scaledSize[1];
        }
        if ((flags & 0x1) != 0x0) {
            x -= dx;
        }
        else {
            x += dx;
        }
        if ((flags & 0x2) != 0x0) {
            y -= dy;
        }
        else {
            y += dy;
        }
        // Flag 0x10 marks a part that refers to a whole frame rather than a single image
        if ((partFlags & 0x10) != 0x0) {
            this.drawFrame(graphics, image, x, y, flags ^ (partFlags & 0xF), offsetX, offsetY);
            return;
        }
        if ((flags & 0x1) != 0x0) {
            x -= width;
        }
        if ((flags & 0x2) != 0x0) {
            y -= height;
        }
        this.drawImage(graphics, image, x, y, flags ^ (partFlags & 0xF));
    }
    
    final void drawImage(final Graphics graphics, final int frame, int x, int y, final int flags) {
        try {
            int width = this.frameWidths[frame] & 0xFF;
            int height = this.frameHeights[frame] & 0xFF;
            final int size = width * height + 20;
            if (width <= 0 || height <= 0) {
                return;
            }
            if (this.scaled) {
                final int[] frameSize = this.getFrameSize(frame);
                width = frameSize[0];
                height = frameSize[1];
            }
            final int clipX = graphics.getClipX();
            final int clipY = graphics.getClipY();
            final int clipWidth = graphics.getClipWidth();
            final int clipHeight = graphics.getClipHeight();
            if (x + width < clipX || y + height < clipY || x >= clipX + clipWidth || y >= clipY + clipHeight) {
                return;
            }
            Image image = null;
            int[] pixels = null;
            if (MathUtil.grayMode && null == this.grayPalettes) {
                this.buildGrayPalettes();
            }
            if (this.images != null && this.images[this.currentPalette] != null) {
                image = this.images[this.currentPalette][frame];
            }
            boolean decode;
            if (MathUtil.grayMode) {
                decode = true;
            }
            else {
                if (this.frameCache != null && this.frameCache[this.currentPalette] != null) {
                    pixels = this.frameCache[this.currentPalette][frame];
                }
                decode = (null == pixels && null == image);
            }
            if (decode) {
                if (MathUtil.grayMode) {
                    this.useGrayPalettes();
                }
                pixels = this.decodePixels(frame);
                if (!MathUtil.grayMode && pixels != null) {
                    int[] cached = null;
                    while (null == cached) {
                        cached = new int[size];
                        this.cacheFrame(frame, cached);
                    }
                    System.arraycopy(pixels, 0, cached, 0, size);
                }
                if (MathUtil.grayMode) {
                    this.restorePalettes();
                }
                if (pixels == null) {
                    return;
                }
            }
            boolean drawPixels = false;
            if (null == image) {
                drawPixels = true;
            }
            if (this.scaled) {
                pixels = this.loadImagePixels(frame, this.scale, pixels, image);
                drawPixels = true;
            }
            if (!this.scaled && drawPixels) {
                if ((flags & 0x1) != 0x0 || (flags & 0x2) != 0x0) {
                    // Flip a copy so the cached pixels stay untouched
                    if (null == Sprite.scratchBuffer || Sprite.scratchBuffer.length < pixels.length) {
                        Sprite.scratchBuffer = new int[pixels.length];
                    }
                    System.arraycopy(pixels, 0, Sprite.scratchBuffer, 0, size);
                    pixels = Sprite.scratchBuffer;
                }
            }
            if (drawPixels) {
                if ((flags & 0x1) != 0x0) {
                    flipHorizontal(pixels, width, height);
                }
                if ((flags & 0x2) != 0x0) {
                    flipVertical(pixels, width, height);
                }
                graphics.drawRGB(pixels, 0, width, x, y, width, height, true);
                return;
            }
            final int imageWidth = image.getWidth();
            final int imageHeight = image.getHeight();
            if ((flags & 0x1) != 0x0) {
                if ((flags & 0x2) != 0x0) {
                    graphics.drawRegion(image, 0, 0, imageWidth, imageHeight, 3, x, y, 0);
                }
                else {
                    graphics.drawRegion(image, 0, 0, imageWidth, imageHeight, 2, x, y, 0);
                }
            }
            else if ((flags & 0x2) != 0x0) {
                graphics.drawRegion(image, 0, 0, imageWidth, imageHeight, 1, x, y, 0);
            }
            else {
                graphics.drawImage(image, x, y, 0);
            }
        }
        catch (Exception ex) {}
    }
    
    // Decodes a frame into the shared scratch buffer using the current palette
    private int[] decodePixels(final int frame) {
        if (this.pixelData == null || this.pixelOffsets == null) {
            return null;
        }
        final int width = this.frameWidths[frame] & 0xFF;
        final int height = this.frameHeights[frame] & 0xFF;
        if (null == Sprite.scratchBuffer || width * height + 20 > Sprite.scratchBuffer.length) {
            Sprite.scratchBuffer = new int[width * height + 20];
        }
        final int[] pixels = Sprite.scratchBuffer;
        int[] palette = this.palettes[this.currentPalette];
        if (null == palette) {
            palette = this.palettes[0];
        }
        final byte[] pixelData = this.pixelData;
        int src = this.pixelOffsets[frame] & 0xFFFF;
        int dst = 0;
        final int pixelCount = width * height;
        if (this.compressionType == 25840) {
            while (dst < pixelCount) {
                final int code = pixelData[src++] & 0xFF;
                for (int color = palette[code & this.runMask], run = code >> this.runShift; run >= 0; --run) {
                    pixels[dst++] = color;
                }
            }
        }
        else if (this.compressionType == 10225) {
            while (dst < pixelCount) {
                final int code = pixelData[src++] & 0xFF;
                if (code > 127) {
                    for (int color = palette[pixelData[src++] & 0xFF], run = code - 128; run > 0; --run) {
                        pixels[dst++] = color;
                    }
                }
                else {
                    pixels[dst++] = palette[code];
                }
            }
        }
        else if (this.compressionType == 22258) {
            while (dst < pixelCount) {
                final int code = pixelData[src++] & 0xFF;
                if (code > 127) {
                    for (int run = code - 128; run > 0; --run) {
                        pixels[dst++] = palette[pixelData[src++] & 0xFF];
                    }
                }
                else {
                    final int color = palette[pixelData[src++] & 0xFF];
                    for (int run = code; run > 0; --run) {
                        pixels[dst++] = color;
                    }
                }
            }
        }
        else if (this.compressionType == 5632) {
            while (dst < pixelCount) {
                pixels[dst++] = palette[pixelData[src] >> 4 & 0xF];
                pixels[dst++] = palette[pixelData[src] & 0xF];
                ++src;
            }
        }
        else if (this.compressionType == 1024) {
            while (dst < pixelCount) {
                pixels[dst++] = palette[pixelData[src] >> 6 & 0x3];
                pixels[dst++] = palette[pixelData[src] >> 4 & 0x3];
                pixels[dst++] = palette[pixelData[src] >> 2 & 0x3];
                pixels[dst++] = palette[pixelData[src] & 0x3];
                ++src;
            }
        }
        else if (this.compressionType == 512) {
            while (dst < pixelCount) {
                pixels[dst++] = palette[pixelData[src] >> 7 & 0x1];
                pixels[dst++] = palette[pixelData[src] >> 6 & 0x1];
                pixels[dst++] = palette[pixelData[src] >> 5 & 0x1];
                pixels[dst++] = palette[pixelData[src] >> 4 & 0x1];
                pixels[dst++] = palette[pixelData[src] >> 3 & 0x1];
                pixels[dst++] = palette[pixelData[src] >> 2 & 0x1];
                pixels[dst++] = palette[pixelData[src] >> 1 & 0x1];
                pixels[dst++] = palette[pixelData[src] & 0x1];
                ++src;
            }
        }
        else if (this.compressionType == 22018) {
            while (dst < pixelCount) {
                pixels[dst++] = palette[pixelData[src++] & 0xFF];
            }
        }
        return pixels;
    }
    
    final void setPalette(int palette) {
        if (palette == 100) {
            if (MathUtil.useAlt && MathUtil.modeValue == 2) {
                palette = this.paletteCount - 1;
            }
            else {
                palette = 0;
            }
        }
        if (this.paletteCount > palette) {
            this.currentPalette = palette;
        }
    }
    
    private void measureText(final String text) {
        Sprite.textWidth = 0;
        Sprite.lineHeight = (this.frameHeights[0] & 0xFF);
        int lineWidth = 0;
        int start;
        if (Sprite.rangeStart >= 0) {
            start = Sprite.rangeStart;
        }
        else {
            start = 0;
        }
        int end;
        if (Sprite.rangeEnd >= 0) {
            end = Sprite.rangeEnd;
        }
        else {
            end = text.length();
        }
        for (int i = start; i < end; ++i) {
            int ch;
            if ((ch = text.charAt(i)) > 32) {
                ch = mapCharIndex(ch);
            }
            else if (ch == 32) {
                lineWidth += (this.frameWidths[0] & 0xFF) + this.partData[1];
                continue;
            }
            else if (ch == 10) {
                if (lineWidth > Sprite.textWidth) {
                    Sprite.textWidth = lineWidth;
                }
                lineWidth = 0;
                Sprite.lineHeight += this.lineSpacing + (this.frameHeights[0] & 0xFF);
                continue;
            }
            else {
                if (ch == 1 || ch == 0) {
                    ++i;
                    continue;
                }
                if (ch != 2) {
                    continue;
                }
                ++i;
                ch = text.charAt(i);
            }
            final int glyphFrame = this.partData[ch << 2] & 0xFF;
            lineWidth += (this.frameWidths[glyphFrame] & 0xFF) - this.partData[(ch << 2) + 1];
            if (i < text.length() - 1) {
                lineWidth += this.partData[1];
            }
        }
        if (lineWidth > Sprite.textWidth) {
            Sprite.textWidth = lineWidth;
        }
        if (Sprite.textWidth > 0) {
            Sprite.textWidth -= this.partData[1];
        }
    }
    
    private static int mapCharIndex(final int ch) {
        if (ch == 1025 || ch == 1105) {
            return Sprite.yoCharIndex;
        }
        if (ch >= 1040 && ch <= 1103) {
            return Sprite.cyrillicBase + (ch - 1040);
        }
        if (ch == 286) {
            return 150;
        }
        if (ch == 350) {
            return 151;
        }
        if (ch == 304) {
            return 152;
        }
        if (ch == 260) {
            return 153;
        }
        if (ch == 280) {
            return 154;
        }
        if (ch == 346) {
            return 155;
        }
        if (ch == 262) {
            return 156;
        }
        if (ch == 377) {
            return 157;
        }
        if (ch == 379) {
            return 158;
        }
        if (ch == 321) {
            return 159;
        }
        if (ch == 323) {
            return 160;
        }
        if (ch == 287) {
            return 161;
        }
        if (ch == 351) {
            return 162;
        }
        if (ch == 305) {
            return 163;
        }
        if (ch == 261) {
            return 164;
        }
        if (ch == 281) {
            return 165;
        }
        if (ch == 347) {
            return 166;
        }
        if (ch == 263) {
            return 167;
        }
        if (ch == 378) {
            return 168;
        }
        if (ch == 380) {
            return 169;
        }
        if (ch == 322) {
            return 170;
        }
        if (ch == 324) {
            return 171;
        }
        if (ch > 255) {
            return 0;
        }
        return Sprite.charMap[ch] & 0xFF;
    }
    
    public final String wrapText(final String text, final int maxWidth) {
        String wrapped = "";
        int lineStart = 0;
        int lineWidth = 0;
        int breakIndex = 0;
        int wordWidth = 0;
        boolean firstLine = true;
        for (int i = 0; i < text.length(); ++i) {
            char ch;
            if ((ch = text.charAt(i)) > ' ') {
                final int glyph = mapCharIndex(ch);
                final int glyphFrame = this.partData[glyph << 2] & 0xFF;
                wordWidth += (this.frameWidths[glyphFrame] & 0xFF) - this.partData[(glyph << 2) + 1] + this.partData[1];
            }
            else if (ch == ' ') {
                wordWidth += (this.frameWidths[0] & 0xFF) + this.partData[1];
            }
            else {
                if (ch == '\n') {
                    if (!firstLine) {
                        wrapped = wrapped + "\n";
                    }
                    wrapped = wrapped + text.substring(lineStart, i + 1);
                    lineWidth = (wordWidth = 0);
                    lineStart = i + 1;
                    firstLine = true;
                    continue;
                }
                if (ch != '\u0001' && ch != '\0') {
                    if (ch == Sprite.spacerChar) {
                        wordWidth += Sprite.lineHeight / 2;
                    }
                }
                else {
                    ++i;
                }
            }
            if (ch == ' ' || ch == ',' || ch == '.' || ch == '!' || ch == '?') {
                breakIndex = i;
                lineWidth += wordWidth;
                wordWidth = 0;
            }
            if (lineWidth + wordWidth > maxWidth) {
                if (!firstLine) {
                    wrapped = wrapped + "\n";
                }
                wrapped = wrapped + text.substring(lineStart, breakIndex + 1);
                lineWidth = wordWidth;
                wordWidth = 0;
                lineStart = breakIndex + 1;
                firstLine = false;
            }
        }
        if (lineWidth > 0 || wordWidth > 0) {
            if (!firstLine) {
                wrapped = wrapped + "\n";
            }
            wrapped += text.substring(lineStart, text.length());
        }
        return wrapped;
    }
    
    final void drawText(final Graphics graphics, final String text, final int x, final int y, final int anchor) {
        this.drawTextInternal(graphics, text, x, y, anchor, true);
    }
    
    private void drawTextInternal(final Graphics graphics, final String text, final int x, final int y, final int anchor, final boolean restorePalette) {
        int startX = x;
        int startY = y - this.partData[2];
        if ((anchor & 0x2B) != 0x0) {
            this.measureText(text);
            if ((anchor & 0x8) != 0x0) {
                startX -= Sprite.textWidth;
            }
            else if ((anchor & 0x1) != 0x0) {
                startX -= Sprite.textWidth >> 1;
            }
            if ((anchor & 0x20) != 0x0) {
                startY -= Sprite.lineHeight;
            }
            else if ((anchor & 0x2) != 0x0) {
                startY -= Sprite.lineHeight >> 1;
            }
        }
        int penX = startX;
        int penY = startY;
        final int savedPalette = this.currentPalette;
        int start;
        if (Sprite.rangeStart >= 0) {
            start = Sprite.rangeStart;
        }
        else {
            start = 0;
        }
        int end;
        if (Sprite.rangeEnd >= 0) {
            end = Sprite.rangeEnd;
        }
        else {
            end = text.length();
        }
        for (int i = start; i < end; ++i) {
            int ch;
            if ((ch = text.charAt(i)) > 32) {
                ch = mapCharIndex(ch);
            }
            else if (ch == 32) {
                penX += (this.frameWidths[0] & 0xFF) + this.partData[1];
                continue;
            }
            else if (ch == 10) {
                penX = startX;
                penY += this.lineSpacing + (this.frameHeights[0] & 0xFF);
                continue;
            }
            else {
                // The character after a palette marker selects the palette, one-based
                if (ch == 1 || ch == 0) {
                    ++i;
                    this.currentPalette = text.charAt(i) - '\u0001';
                    continue;
                }
                if (ch == Sprite.spacerChar) {
                    graphics.setColor(16777215);
                    graphics.fillRect(penX, penY, Sprite.lineHeight / 2, Sprite.lineHeight);
                    penX += Sprite.lineHeight / 2;
                    continue;
                }
                if (ch != 2) {
                    continue;
                }
                ++i;
                ch = text.charAt(i);
            }
            final int glyphFrame = this.partData[ch << 2] & 0xFF;
            this.drawPartIndexed(graphics, 0, ch, penX, penY, 0, 0, 0);
            penX += (this.frameWidths[glyphFrame] & 0xFF) - this.partData[(ch << 2) + 1] + this.partData[1];
        }
        if (restorePalette) {
            this.currentPalette = savedPalette;
        }
    }
    
    final void drawMultilineText(final Graphics graphics, final String text, final int x, int y, int anchor) {
        int lineCount = 0;
        final int length = text.length();
        final int[] lineEnds = new int[100];
        for (int i = 0; i < length; ++i) {
            if (text.charAt(i) == '\n') {
                lineEnds[lineCount++] = i;
            }
        }
        lineEnds[lineCount++] = length;
        int extraSpacing = 0;
        if (GloftBIAH.gameMode == 7) {
            extraSpacing = 1;
        }
        final int lineStep = this.lineSpacing + (this.frameHeights[0] & 0xFF) + extraSpacing;
        if ((anchor & 0x20) != 0x0) {
            y -= lineStep * (lineCount - 1);
        }
        else if ((anchor & 0x2) != 0x0) {
            y -= lineStep * (lineCount - 1) >> 1;
        }
        final int savedPalette = this.currentPalette;
        for (int line = 0; line < lineCount; ++line) {
            Sprite.rangeStart = ((line > 0) ? (lineEnds[line - 1] + 1) : 0);
            Sprite.rangeEnd = lineEnds[line];
            this.drawTextInternal(graphics, text, x, y + line * lineStep, anchor, false);
        }
        this.currentPalette = savedPalette;
        Sprite.rangeStart = -1;
        Sprite.rangeEnd = -1;
    }
    
    final int getTextHeight(final String text) {
        int extraSpacing;
        if (GloftBIAH.gameMode == 7) {
            extraSpacing = 1;
        }
        else {
            extraSpacing = 0;
        }
        final int lineStep = this.lineSpacing + (this.frameHeights[0] & 0xFF) + extraSpacing;
        int height = lineStep;
        for (int length = text.length(), i = 0; i < length; ++i) {
            if (text.charAt(i) == '\n') {
                height += lineStep;
            }
        }
        return height;
    }
    
    public final int getTextWidth(final String text) {
        int maxWidth = 0;
        int start;
        if (Sprite.rangeStart >= 0) {
            start = Sprite.rangeStart;
        }
        else {
            start = 0;
        }
        int end = 0;
        if (Sprite.rangeEnd >= 0) {
            end = Sprite.rangeEnd;
        }
        else {
            end = text.length();
        }
        int lineWidth = 0;
        for (int i = start; i < end; ++i) {
            char ch;
            if ((ch = text.charAt(i)) > ' ') {
                ch = (char)mapCharIndex(ch);
            }
            else if (ch == ' ') {
                lineWidth += (this.frameWidths[0] & 0xFF) + this.partData[1];
                continue;
            }
            else if (ch == '\n') {
                if (maxWidth < lineWidth) {
                    maxWidth = lineWidth;
                }
                lineWidth = 0;
                continue;
            }
            else if (ch == '\u0001' || ch == '\0') {
                ++i;
                this.currentPalette = text.charAt(i) - '\u0001';
                continue;
            }
            else if (ch == '\u0002') {
                ++i;
                ch = text.charAt(i);
            }
            else {
                if (ch == '\u0003') {
                    lineWidth += Sprite.lineHeight / 2;
                }
                continue;
            }
            final int glyphFrame = this.partData[ch << 2] & 0xFF;
            lineWidth += (this.frameWidths[glyphFrame] & 0xFF) - this.partData[(ch << 2) + 1] + this.partData[1];
        }
        if (maxWidth < lineWidth) {
            maxWidth = lineWidth;
        }
        return maxWidth;
    }
    
    // Stores a decoded frame in a ring of 300 slots, dropping the oldest cached frame
    private void cacheFrame(final int frame, final int[] pixels) {
        if (Sprite.bufferOwners == null) {
            initBuffers();
        }
        if (Sprite.bufferOwners[Sprite.bufferCursor] != null) {
            Sprite.bufferOwners[Sprite.bufferCursor].frameCache[Sprite.bufferPalettes[Sprite.bufferCursor]][Sprite.bufferIndices[Sprite.bufferCursor]] = null;
        }
        if (this.frameCache == null) {
            this.frameCache = new int[this.paletteCount][][];
        }
        if (this.currentPalette >= this.frameCache.length) {
            this.currentPalette = 0;
        }
        if (this.frameCache[this.currentPalette] == null) {
            this.frameCache[this.currentPalette] = new int[this.frameCount][];
        }
        this.frameCache[this.currentPalette][frame] = pixels;
        Sprite.bufferOwners[Sprite.bufferCursor] = this;
        Sprite.bufferPalettes[Sprite.bufferCursor] = this.currentPalette;
        Sprite.bufferIndices[Sprite.bufferCursor] = frame;
        if (++Sprite.bufferCursor >= 300) {
            Sprite.bufferCursor = 0;
        }
    }
    
    public static void initBuffers() {
        releaseBuffers();
        Sprite.bufferOwners = new Sprite[300];
        Sprite.bufferPalettes = new int[300];
        Sprite.bufferIndices = new int[300];
        Sprite.bufferCursor = 0;
    }
    
    public static void releaseBuffers() {
        if (Sprite.bufferOwners == null) {
            return;
        }
        Sprite.bufferOwners = null;
        Sprite.bufferPalettes = null;
        Sprite.bufferIndices = null;
        Sprite.bufferCursor = 0;
    }
    
    private static void flipHorizontal(final int[] pixels, final int width, final int height) {
        for (int x = 0; x < width / 2; ++x) {
            for (int y = 0; y < height; ++y) {
                final int left = y * width + x;
                final int right = y * width + width - x - 1;
                final int swap = pixels[left];
                pixels[left] = pixels[right];
                pixels[right] = swap;
            }
        }
    }
    
    private static void flipVertical(final int[] pixels, final int width, final int height) {
        for (int y = 0; y < height / 2; ++y) {
            for (int x = 0; x < width; ++x) {
                final int top = y * width + x;
                final int bottom = (height - y - 1) * width + x;
                final int swap = pixels[top];
                pixels[top] = pixels[bottom];
                pixels[bottom] = swap;
            }
        }
    }
    
    public final void setScale(final int scale) {
        this.scale = scale;
    }
    
    public final int getScale() {
        return this.scale;
    }
    
    public final void enableScaling() {
        this.scaled = true;
    }
    
    public final void disableScaling() {
        this.scaled = false;
    }
    
    private int[] getScaledSize(final int x, final int y) {
        final int[] pair = MathUtil.newPair(x, y);
        pair[0] = MathUtil.toFixed(this.scale * x);
        pair[1] = MathUtil.toFixed(this.scale * y);
        return pair;
    }
    
    private int[] getFrameSize(final int frame) {
        final int[] pair = MathUtil.newPair(this.frameWidths[frame] & 0xFF, this.frameHeights[frame] & 0xFF);
        MathUtil.scaleBy(this.scale, pair);
        return pair;
    }
    
    private static int[] scaleNearest(final int[] source, final int width, final int height, final int newWidth, final int newHeight) {
        final int[] scaled = new int[newWidth * newHeight];
        for (int y = 0; y < newHeight; ++y) {
            final int sourceY = height * y / newHeight;
            for (int x = 0; x < newWidth; ++x) {
                scaled[y * newWidth + x] = source[sourceY * width + width * x / newWidth];
            }
        }
        return scaled;
    }
    
    private static int[] scaleBilinear(final int[] source, final int width, final int height, final int newWidth, final int newHeight) {
        final int[] scaled = new int[newWidth * newHeight];
        final int widthFixed = width << 8;
        final int heightFixed = height << 8;
        int weight = 0;
        for (int y = 0; y < newHeight; ++y) {
            final int sourceYFixed = heightFixed * y / newHeight;
            final int sourceY = sourceYFixed >> 8;
            for (int x = 0; x < newWidth; ++x) {
                final int sourceXFixed = widthFixed * x / newWidth;
                weight = (255 - (sourceXFixed & 0xFF));
                final int sourceX = sourceXFixed >> 8;
                if (x == newWidth - 1) {
                    scaled[y * newWidth + x] = source[sourceY * width + sourceX];
                }
                else if (sourceX == newWidth - 1) {
                    scaled[y * newWidth + x] = source[sourceY * width + sourceX];
                }
                else {
                    scaled[y * newWidth + x] = blendColors(source[sourceY * width + sourceX], source[sourceY * width + sourceX + 1], weight);
                }
            }
        }
        return scaled;
    }
    
    private static int[] scaleBilinearY(final int[] source, final int width, final int height, final int newWidth, final int newHeight) {
        final int[] scaled = new int[newWidth * newHeight];
        final int widthFixed = width << 8;
        final int heightFixed = height << 8;
        int weight = 0;
        for (int y = 0; y < newHeight; ++y) {
            final int sourceYFixed = heightFixed * y / newHeight;
            final int sourceY = sourceYFixed >> 8;
            weight = (255 - (sourceYFixed & 0xFF));
            for (int x = 0; x < newWidth; ++x) {
                final int sourceXFixed = widthFixed * x / newWidth;
                final int sourceX = sourceXFixed >> 8;
                if (y == newHeight - 1) {
                    scaled[y * newWidth + x] = source[sourceY * width + sourceX];
                }
                else if (sourceY == height - 1) {
                    scaled[y * newWidth + x] = source[sourceY * width + sourceX];
                }
                else {
                    scaled[y * newWidth + x] = blendColors(source[sourceY * width + sourceX], source[(sourceY + 1) * width + sourceX], weight);
                }
            }
        }
        return scaled;
    }
    
    private static int[] scaleTwoPass(final int[] source, final int width, final int height, final int newWidth, final int newHeight) {
        return scaleBilinearY(scaleBilinear(source, width, height, newWidth, height), newWidth, height, newWidth, newHeight);
    }
    
    private static int blendColors(final int first, final int second, final int weight) {
        if ((second & 0xFF000000) == 0x0) {
            return first;
        }
        if ((first & 0xFF000000) == 0x0) {
            return first;
        }
        final int otherWeight = 256 - weight;
        return (first >> 24 & 0xFF) * weight + (second >> 24 & 0xFF) * otherWeight >> 8 << 24 | (first >> 16 & 0xFF) * weight + (second >> 16 & 0xFF) * otherWeight >> 8 << 16 | (first >> 8 & 0xFF) * weight + (second >> 8 & 0xFF) * otherWeight >> 8 << 8 | (first & 0xFF) * weight + (second & 0xFF) * otherWeight >> 8;
    }
    
    private int[] loadImagePixels(final int frame, final int scale, final int[] pixels, final Image image) {
        return this.buildFramePixels(frame, pixels, image);
    }
    
    private int[] buildFramePixels(final int frame, final int[] pixels, final Image image) {
        final int width = this.frameWidths[frame] & 0xFF;
        final int height = this.frameHeights[frame] & 0xFF;
        final int[] size = this.getFrameSize(frame);
        final int newWidth = size[0];
        final int newHeight = size[1];
        int[] scaled = null;
        int[] source;
        if (image != null && pixels == null) {
            source = new int[width * height];
            image.getRGB(source, 0, width, 0, 0, width, height);
        }
        else {
            if (image != null || pixels == null) {
                return null;
            }
            source = pixels;
        }
        switch (this.transformType) {
            case 0: {
                scaled = scaleNearest(source, width, height, newWidth, newHeight);
                break;
            }
            case 1: {
                scaled = scaleTwoPass(source, width, height, newWidth, newHeight);
                break;
            }
        }
        return scaled;
    }
    
    private void useGrayPalettes() {
        this.savedPalettes = this.palettes;
        this.palettes = this.grayPalettes;
    }
    
    private void restorePalettes() {
        this.palettes = this.savedPalettes;
    }
    
    // Builds luminance-weighted grayscale copies of all palettes, keeping alpha
    private void buildGrayPalettes() {
        this.grayPalettes = new int[this.palettes.length][];
        for (int i = 0; i < this.grayPalettes.length; ++i) {
            if (this.palettes[i] != null) {
                this.grayPalettes[i] = new int[this.palettes[i].length];
                for (int j = 0; j < this.grayPalettes[i].length; ++j) {
                    final int gray = ((this.palettes[i][j] >> 16 & 0xFF) * 299 / 1000 + (this.palettes[i][j] >> 8 & 0xFF) * 587 / 1000 + (this.palettes[i][j] & 0xFF) * 114 / 1000) & 0xFF;
                    this.grayPalettes[i][j] = (gray << 16 | gray << 8 | gray | (this.palettes[i][j] & 0xFF000000));
                }
            }
        }
    }
}
