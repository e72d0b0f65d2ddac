package com.norbevia.mobile.common;

/**
 * When we need to build up an arbitrarily large array of bytes based on input from a stream, there is no easy way to predict its final size. This simple
 * class works like a vector, except it works with native bytes as opposed to objects, and it only works in one direction adding values to the end (hence the
 * term vector). When the whole array has been received, the array can be obtained and (optionally) trimmed of extra unused capacity.
 * 
 * 
 */
public final class ByteVector {

    private static final int CAPACITY = 200;
    private byte[] data;
    private int length;

    /**
     * Storage is allocated lazily and grows by a fixed 200 bytes each time it fills, so the array
     * is copied once per 200 bytes added.
     */
    public void add(byte d) {
        if (data == null) {
            data = new byte[CAPACITY];
        } else if (length == data.length) {
            byte[] newData = new byte[length + CAPACITY];
            System.arraycopy(data, 0, newData, 0, length);
            data = newData;
        }
        data[length++] = d;
    }

    /**
     * This method compacts the storage into an array of the correct size and returns that. The Vector will flush all data, and is ready to be used again.
     */
    public byte[] toArrayAndFlush() {
        // Works before any add: data is null and length is 0, giving an empty array.
        byte[] temp = new byte[length];
        if (data != null)
            System.arraycopy(data, 0, temp, 0, length);
        // Dropping the buffer rather than reusing it means the returned array never shares storage
        // with later adds.
        data = null;
        length = 0;
        return temp;
    }

    public int length() {
        return length;
    }

}
