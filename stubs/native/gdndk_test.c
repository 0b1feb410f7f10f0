/*
 * Stand-in for the native library "gdndk_test" (System.loadLibrary at GTInit:33; tried first, so it is the one GTInit keeps):
 * the same GTInit natives as gdndk.c.
 */
#define LIB_NAME "gdndk_test"
#include "gdndk.c"
