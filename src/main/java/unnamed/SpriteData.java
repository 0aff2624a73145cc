package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Parsed sprite data (a .dat resource), read big-endian:
 * <pre>
 * u8 frameCount
 *   per frame: u8 image slot, s16 srcX, srcY, width, height, s16 dx, dy
 * u8 animationCount
 *   per animation: u8 stepCount, per step: u8 frame index, u8 ticks shown
 * </pre>
 * A frame is one rectangle of ImageCache.images[image slot]; its top-left corner is drawn at
 * (dx, dy) from the sprite position (mirrored around the position when the sprite is flipped).
 */
public class SpriteData {

    /** frames[f] = {image slot, srcX, srcY, width, height, dx, dy} */
    int[][] frames;
    /** animations[a] = {frame, ticks, frame, ticks, ...} */
    int[][] animations;

    SpriteData(DataInputStream in) throws IOException {
        frames = new int[in.readUnsignedByte()][7];
        for (int f = 0; f < frames.length; f++) {
            frames[f][0] = in.readUnsignedByte();
            for (int i = 1; i < 7; i++) {
                frames[f][i] = in.readShort();
            }
        }
        animations = new int[in.readUnsignedByte()][];
        for (int a = 0; a < animations.length; a++) {
            int[] steps = animations[a] = new int[in.readUnsignedByte() << 1];
            for (int i = 0; i < steps.length; i++) {
                steps[i] = in.readUnsignedByte();
            }
        }
    }
}
