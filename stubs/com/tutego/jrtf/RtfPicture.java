// Stand-in for the RTF writer's RtfPicture: an image embedded as hex data in a \pict group.
package com.tutego.jrtf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A picture in the text. Its bytes are read when it is made; without bytes it writes nothing.
 */
public class RtfPicture extends RtfText {

    /**
     * Picture formats.
     */
    public enum PictureType {
        PNG("\\pngblip");

        private final String mRtf;

        PictureType(String rtf) {
            mRtf = rtf;
        }
    }

    private final byte[] mBytes;
    private PictureType mType = PictureType.PNG;
    private int mWidthTwips = -1;
    private int mHeightTwips = -1;

    RtfPicture(InputStream stream) {
        super("");
        mBytes = read(stream);
    }

    private static byte[] read(InputStream stream) {
        if (stream == null) {
            return null;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = stream.read(buffer)) > 0) {
                bytes.write(buffer, 0, count);
            }
            stream.close();
            return bytes.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    /** Shown size of the picture. */
    public RtfPicture size(double width, double height, RtfUnit unit) {
        mWidthTwips = unit.toTwips(width);
        mHeightTwips = unit.toTwips(height);
        return this;
    }

    public RtfPicture type(PictureType type) {
        mType = type;
        return this;
    }

    @Override
    String rtf() {
        if (mBytes == null || mBytes.length == 0) {
            return "";
        }
        StringBuilder rtf = new StringBuilder("{\\pict").append(mType.mRtf);
        // A PNG keeps its pixel size in the IHDR chunk, bytes 16 to 23.
        if (mBytes.length >= 24) {
            rtf.append("\\picw").append(readInt(16)).append("\\pich").append(readInt(20));
        }
        if (mWidthTwips >= 0) {
            rtf.append("\\picwgoal").append(mWidthTwips).append("\\pichgoal").append(mHeightTwips);
        }
        rtf.append('\n');
        for (int i = 0; i < mBytes.length; i++) {
            rtf.append(Character.forDigit((mBytes[i] >> 4) & 0xF, 16)).append(Character.forDigit(mBytes[i] & 0xF, 16));
            if (i % 64 == 63) {
                rtf.append('\n');
            }
        }
        return rtf.append('}').toString();
    }

    private int readInt(int offset) {
        return ((mBytes[offset] & 0xFF) << 24) | ((mBytes[offset + 1] & 0xFF) << 16)
                | ((mBytes[offset + 2] & 0xFF) << 8) | (mBytes[offset + 3] & 0xFF);
    }
}
