/*
 * Holds nine public int constants and nothing else; no methods or state are declared, so any
 * meaning of these values comes only from code that reads them.
 */
package com.facebook.appevents.ondeviceprocessing.da.txkdczizzfoetnoigfezokd;

public final class wjsqyljymqlalsbqsjwvuyyuabywq {
    public static final int AYBRWCLTPB = 219939917;
    public static final int BYIXYIRUIY = 634940645;
    public static final int DSJTCWTWEA = 218879157;
    public static final int DVSKUQFWQS = -871741033;
    public static final int HCNFJHBSGB = -1620132482;
    public static final int MARVGZJDWZ = -1443359383;
    public static final int RGIVTXIXLE = 1984240653;
    public static final int SZORSJHILU = -1394934286;
    public static final int TTQWTPOWIB = -1755275930;
}
