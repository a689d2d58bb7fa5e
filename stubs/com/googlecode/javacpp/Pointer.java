/*
 * Stand-in for JavaCPP's Pointer, which the old JavaCV FFmpeg bindings build on. Why a stand-in: no
 * registry serves com.googlecode.javacv, and the JavaCPP releases that are served need native libraries
 * that came only with those bindings. Here memory is Java's: this is the base of the stand-in structs.
 */
package com.googlecode.javacpp;

public class Pointer {
}
