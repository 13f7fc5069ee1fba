/* Empty native library standing in for pjsua2, so that MyApp's System.loadLibrary("pjsua2") succeeds; the Java stand-in in org/pjsip/pjsua2 does the work. */
