/*
 * Makes an Android Bitmap serializable by writing it in a custom stream layout: height, width, the
 * pixel config name, a byte count, then the raw pixel bytes. A null bitmap is written as a height
 * and width of -1 with nothing after them. readObject reads the same fields in the same order and
 * rebuilds the bitmap, so the two methods must change together. The two buffer fields are scratch
 * space reused between writes. writeObject never calls defaultWriteObject, so no field is stored
 * by default serialization.
 */
package com.rennevo.ljclient.db;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.util.Log;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;

public class SerializableBitmap implements Serializable {
    private byte[] bytesar;
    private ByteBuffer dst;
    
    private Bitmap mBitmap;

    public SerializableBitmap(final Bitmap bm) {
        mBitmap = bm;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }
    
    private void writeObject(ObjectOutputStream out) throws IOException {
        if (mBitmap == null) {
            out.writeInt(-1);
            out.writeInt(-1);
        } else {
            out.writeInt(mBitmap.getHeight());
            out.writeInt(mBitmap.getWidth());
            Config c = mBitmap.getConfig();
            // Without a config the string "null" is written, and readObject maps that back to
            // RGB_565.
            String config_name = "null";
            if (c != null) config_name = c.name();
            
            out.writeUTF(config_name);
            Log.d("BITMAP_CONFIG", config_name);
            
            int bmSize; 
            
            // For a bitmap 100 rows high with 200 row bytes, RGB_565 gives 20000 bytes and any
            // other config gives 40000. That count is written ahead of the pixels and read back as
            // bmSize.
            if (c == Config.RGB_565) {
                bmSize = mBitmap.getRowBytes() * mBitmap.getHeight();
            } else {
                bmSize = mBitmap.getRowBytes() * mBitmap.getHeight() * 2;
            }
            
            if ((dst == null) || (bmSize > dst.capacity())) {
                dst = ByteBuffer.allocate(bmSize);
            }
            
            out.writeInt(bmSize);
            // copyPixelsToBuffer writes from the current position, so the position is reset first.
            // The second reset below lets get read the pixels from the start.
            dst.position(0);
            mBitmap.copyPixelsToBuffer(dst);
            
            if ((bytesar == null) || (bmSize > bytesar.length)) {
                bytesar = new byte[bmSize];
            }
            
            dst.position(0);
            dst.get(bytesar);
            
            out.write(bytesar, 0, bmSize);
        }
    }

    private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException {
        int height = in.readInt();
        int width = in.readInt();

        if ((height == -1) || (width == -1)) {
            mBitmap = null;
        } else {
            String config = in.readUTF();
            Config c = Config.RGB_565;
            // A name that Bitmap.Config does not know makes valueOf throw
            // IllegalArgumentException, which ends deserialization.
            if (config.equalsIgnoreCase("null")) {
                c = Config.RGB_565;
            } else {
                c = Bitmap.Config.valueOf(config);
            }

            int bmSize = in.readInt();
            if ((bytesar == null) || (bmSize > bytesar.length)) {
                bytesar = new byte[bmSize];
            }

            if (bytesar != null) {
                in.readFully(bytesar, 0, bmSize);

                if (dst == null) {
                    dst = ByteBuffer.allocate(bmSize);
                } else {
                    dst.clear();
                    if (bmSize > dst.capacity()) {
                        dst = ByteBuffer.allocate(bmSize);
                    }
                }

                dst.position(0);
                dst.put(bytesar);
                dst.position(0);

                Log.d("BITMAP_CONFIG", "Create using config " + c.name());
                mBitmap = Bitmap.createBitmap(width, height, c);
                mBitmap.copyPixelsFromBuffer(dst);
                dst.clear();

                // Dropping both buffers keeps the rebuilt object from holding a second copy of the
                // pixel bytes.
                dst = null;
                bytesar = null;

            } else {

                Log.d("Bitmap Serializaton", "bmSize = "
                        + String.valueOf(bmSize));
            }
        }
    }
}
