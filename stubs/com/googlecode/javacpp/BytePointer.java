/*
 * Stand-in for JavaCPP's BytePointer (see Pointer): a byte array and a position in it, in place of
 * native memory. get and put copy from and to the position, as JavaCPP's do.
 */
package com.googlecode.javacpp;

public class BytePointer extends Pointer {

    private final byte[] array;
    private int position = 0;

    public BytePointer(byte... array) {
        this.array = array;
    }

    public BytePointer position(int position) {
        this.position = position;
        return this;
    }

    public BytePointer get(byte[] array, int offset, int length) {
        System.arraycopy(this.array, position, array, offset, length);
        return this;
    }

    public BytePointer put(byte[] array, int offset, int length) {
        System.arraycopy(array, offset, this.array, position, length);
        return this;
    }
}
