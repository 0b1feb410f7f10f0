/*
 * Stand-in for the native library "gdwearndk" (System.loadLibrary at GTInit:50; also loaded by GTInit.loadIccNDKLibrary):
 * the same GTInit natives as gdndk.c.
 */
#define LIB_NAME "gdwearndk"
#include "gdndk.c"
