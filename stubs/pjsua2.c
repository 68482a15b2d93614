/* Stand-in for pjsua2's native library: empty, so System.loadLibrary("pjsua2") succeeds. */
int pjsua2_stand_in;
