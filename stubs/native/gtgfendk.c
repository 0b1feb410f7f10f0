/*
 * Stand-in for the native library "gtgfendk" (System.loadLibrary at GTInit:64; tried last):
 * the same GTInit natives as gdndk.c.
 */
#define LIB_NAME "gtgfendk"
#include "gdndk.c"
