/*
 * Stand-in for JavaCPP's PointerPointer (see Pointer). new PointerPointer(p) is a cast to p's own
 * address: the first field of an AVFrame or AVPicture is its plane pointers, so this reaches them.
 */
package com.googlecode.javacpp;

public class PointerPointer extends Pointer {

    private final Pointer pointer;

    public PointerPointer(Pointer pointer) {
        this.pointer = pointer;
    }

    /** The struct whose address this pointer holds. */
    public Pointer get() {
        return pointer;
    }
}
