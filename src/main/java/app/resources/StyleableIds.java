/*
 * Holds tables of attribute ids and named positions into them, as plain static data with no
 * methods. Each int[] field is a blank final filled once by the static block below, and each int
 * constant names one slot of the array whose stem it shares, so a constant paired with its array
 * selects one id. Every array lists its ids in ascending order, so ids written as 0x0101 values
 * come before ids written as 0x7F03 values. The arrays exist only after the class is initialized,
 * while the index constants are compile-time values copied into other classes when those classes
 * compile.
 */
package app.resources;

/**
 * Attribute arrays for styleables and the positions of single attributes within them.
 * Each array is named after the hex ids of its first and last attribute; each index
 * constant carries its array's name and the position it stands for.
 */
public final class StyleableIds 
{
    /**
     * Declared without a value, so this blank final must be assigned exactly once by the static
     * block. The two hex parts of the name equal the first and last entries assigned there:
     * 0x010100D4 is 16842964 and 0x7F0303BD is 2130903997. The reference cannot change, but the
     * elements stay writable, so every reader shares whatever the array currently holds.
     */
    public static final int[] ATTRS_010100D4_7F0303BD;
    /**
     * Each index constant holds the number in its suffix and only means something with the array
     * whose stem it carries: here position 0 reads 16842964 and position 3 reads 2130903399. As
     * compile-time constants these values are copied into callers when they compile, so a changed
     * value reaches a caller only after that caller is recompiled, and reading one never runs this
     * class's static block.
     */
    public static final int ATTR_010100D4_7F0303BD_0 = 0;
    public static final int ATTR_010100D4_7F0303BD_1 = 1;
    public static final int ATTR_010100D4_7F0303BD_2 = 2;
    public static final int ATTR_010100D4_7F0303BD_3 = 3;
    public static final int ATTR_010100D4_7F0303BD_4 = 4;
    public static final int ATTR_010100D4_7F0303BD_5 = 5;
    public static final int ATTR_010100D4_7F0303BD_6 = 6;
    public static final int ATTR_010100D4_7F0303BD_7 = 7;

    /**
     * Two consecutive ids, 2130903665 and 2130903666, so constants 0 and 1 cover the whole array.
     */
    public static final int[] ATTRS_7F030271_7F030272;
    public static final int ATTR_7F030271_7F030272_0 = 0;
    public static final int ATTR_7F030271_7F030272_1 = 1;

    /**
     * Seven ids, each named by a constant from 0 to 6; the hex ends of the name, 0x7F030048 and
     * 0x7F030469, equal the first and last entries, 2130903112 and 2130904169.
     */
    public static final int[] ATTRS_7F030048_7F030469;
    public static final int ATTR_7F030048_7F030469_0 = 0;
    public static final int ATTR_7F030048_7F030469_1 = 1;
    public static final int ATTR_7F030048_7F030469_2 = 2;
    public static final int ATTR_7F030048_7F030469_3 = 3;
    public static final int ATTR_7F030048_7F030469_4 = 4;
    public static final int ATTR_7F030048_7F030469_5 = 5;
    public static final int ATTR_7F030048_7F030469_6 = 6;

    /**
     * A one-entry array: position 0 is the only valid index and reads 2130903556, and any other
     * index throws ArrayIndexOutOfBoundsException. With a single id, the name carries one hex part
     * instead of two.
     */
    public static final int[] ATTRS_7F030204;
    public static final int ATTR_7F030204_0 = 0;

    /**
     * Eighteen ids, but the constants run only from 0 to 16, so position 17, which holds
     * 2130903923, has no name here.
     */
    public static final int[] ATTRS_0101011F_7F030373;
    public static final int ATTR_0101011F_7F030373_0 = 0;
    public static final int ATTR_0101011F_7F030373_1 = 1;
    public static final int ATTR_0101011F_7F030373_2 = 2;
    public static final int ATTR_0101011F_7F030373_3 = 3;
    public static final int ATTR_0101011F_7F030373_4 = 4;
    public static final int ATTR_0101011F_7F030373_5 = 5;
    public static final int ATTR_0101011F_7F030373_6 = 6;
    public static final int ATTR_0101011F_7F030373_7 = 7;
    public static final int ATTR_0101011F_7F030373_8 = 8;
    public static final int ATTR_0101011F_7F030373_9 = 9;
    public static final int ATTR_0101011F_7F030373_10 = 10;
    public static final int ATTR_0101011F_7F030373_11 = 11;
    public static final int ATTR_0101011F_7F030373_12 = 12;
    public static final int ATTR_0101011F_7F030373_13 = 13;
    public static final int ATTR_0101011F_7F030373_14 = 14;
    public static final int ATTR_0101011F_7F030373_15 = 15;
    public static final int ATTR_0101011F_7F030373_16 = 16;

    /**
     * Thirteen ids with one constant: position 3 reads 2130903179. The other twelve positions,
     * from 16843071 at 0 to 2130903311 at 12, can be reached only with literal indexes.
     */
    public static final int[] ATTRS_0101013F_7F03010F;
    public static final int ATTR_0101013F_7F03010F_3 = 3;

    /**
     * Forty-two ids at positions 0 to 41. Constants name every position except 38, which holds
     * 2130903923, so the constant after _37 is _39.
     */
    public static final int[] ATTRS_01010034_7F03041E;
    public static final int ATTR_01010034_7F03041E_0 = 0;
    public static final int ATTR_01010034_7F03041E_1 = 1;
    public static final int ATTR_01010034_7F03041E_2 = 2;
    public static final int ATTR_01010034_7F03041E_3 = 3;
    public static final int ATTR_01010034_7F03041E_4 = 4;
    public static final int ATTR_01010034_7F03041E_5 = 5;
    public static final int ATTR_01010034_7F03041E_6 = 6;
    public static final int ATTR_01010034_7F03041E_7 = 7;
    public static final int ATTR_01010034_7F03041E_8 = 8;
    public static final int ATTR_01010034_7F03041E_9 = 9;
    public static final int ATTR_01010034_7F03041E_10 = 10;
    public static final int ATTR_01010034_7F03041E_11 = 11;
    public static final int ATTR_01010034_7F03041E_12 = 12;
    public static final int ATTR_01010034_7F03041E_13 = 13;
    public static final int ATTR_01010034_7F03041E_14 = 14;
    public static final int ATTR_01010034_7F03041E_15 = 15;
    public static final int ATTR_01010034_7F03041E_16 = 16;
    public static final int ATTR_01010034_7F03041E_17 = 17;
    public static final int ATTR_01010034_7F03041E_18 = 18;
    public static final int ATTR_01010034_7F03041E_19 = 19;
    public static final int ATTR_01010034_7F03041E_20 = 20;
    public static final int ATTR_01010034_7F03041E_21 = 21;
    public static final int ATTR_01010034_7F03041E_22 = 22;
    public static final int ATTR_01010034_7F03041E_23 = 23;
    public static final int ATTR_01010034_7F03041E_24 = 24;
    public static final int ATTR_01010034_7F03041E_25 = 25;
    public static final int ATTR_01010034_7F03041E_26 = 26;
    public static final int ATTR_01010034_7F03041E_27 = 27;
    public static final int ATTR_01010034_7F03041E_28 = 28;
    public static final int ATTR_01010034_7F03041E_29 = 29;
    public static final int ATTR_01010034_7F03041E_30 = 30;
    public static final int ATTR_01010034_7F03041E_31 = 31;
    public static final int ATTR_01010034_7F03041E_32 = 32;
    public static final int ATTR_01010034_7F03041E_33 = 33;
    public static final int ATTR_01010034_7F03041E_34 = 34;
    public static final int ATTR_01010034_7F03041E_35 = 35;
    public static final int ATTR_01010034_7F03041E_36 = 36;
    public static final int ATTR_01010034_7F03041E_37 = 37;
    public static final int ATTR_01010034_7F03041E_39 = 39;
    public static final int ATTR_01010034_7F03041E_40 = 40;
    public static final int ATTR_01010034_7F03041E_41 = 41;

    public static final int[] ATTRS_7F0300A4_7F030399;
    public static final int ATTR_7F0300A4_7F030399_0 = 0;
    public static final int ATTR_7F0300A4_7F030399_1 = 1;
    public static final int ATTR_7F0300A4_7F030399_2 = 2;
    public static final int ATTR_7F0300A4_7F030399_3 = 3;
    public static final int ATTR_7F0300A4_7F030399_4 = 4;
    public static final int ATTR_7F0300A4_7F030399_5 = 5;
    public static final int ATTR_7F0300A4_7F030399_6 = 6;

    /**
     * The ids 2130903246 and 2130903249 are not consecutive. The name's ends, 0x7F0300CE and
     * 0x7F0300D1, are exactly these two entries.
     */
    public static final int[] ATTRS_7F0300CE_7F0300D1;
    public static final int ATTR_7F0300CE_7F0300D1_0 = 0;
    public static final int ATTR_7F0300CE_7F0300D1_1 = 1;

    public static final int[] ATTRS_7F0300CF_7F03036C;
    public static final int ATTR_7F0300CF_7F03036C_0 = 0;
    public static final int ATTR_7F0300CF_7F03036C_1 = 1;
    public static final int ATTR_7F0300CF_7F03036C_2 = 2;

    /**
     * Twenty ids with a constant for each position from 0 to 19. Position 19 reads 2130904133, the
     * value of 0x7F030445 from the name.
     */
    public static final int[] ATTRS_7F0300DD_7F030445;
    public static final int ATTR_7F0300DD_7F030445_0 = 0;
    public static final int ATTR_7F0300DD_7F030445_1 = 1;
    public static final int ATTR_7F0300DD_7F030445_2 = 2;
    public static final int ATTR_7F0300DD_7F030445_3 = 3;
    public static final int ATTR_7F0300DD_7F030445_4 = 4;
    public static final int ATTR_7F0300DD_7F030445_5 = 5;
    public static final int ATTR_7F0300DD_7F030445_6 = 6;
    public static final int ATTR_7F0300DD_7F030445_7 = 7;
    public static final int ATTR_7F0300DD_7F030445_8 = 8;
    public static final int ATTR_7F0300DD_7F030445_9 = 9;
    public static final int ATTR_7F0300DD_7F030445_10 = 10;
    public static final int ATTR_7F0300DD_7F030445_11 = 11;
    public static final int ATTR_7F0300DD_7F030445_12 = 12;
    public static final int ATTR_7F0300DD_7F030445_13 = 13;
    public static final int ATTR_7F0300DD_7F030445_14 = 14;
    public static final int ATTR_7F0300DD_7F030445_15 = 15;
    public static final int ATTR_7F0300DD_7F030445_16 = 16;
    public static final int ATTR_7F0300DD_7F030445_17 = 17;
    public static final int ATTR_7F0300DD_7F030445_18 = 18;
    public static final int ATTR_7F0300DD_7F030445_19 = 19;

    public static final int[] ATTRS_7F03022C_7F03022D;
    public static final int ATTR_7F03022C_7F03022D_0 = 0;
    public static final int ATTR_7F03022C_7F03022D_1 = 1;

    public static final int[] ATTRS_7F030059_7F03005A;
    public static final int ATTR_7F030059_7F03005A_0 = 0;
    public static final int ATTR_7F030059_7F03005A_1 = 1;

    /**
     * Seventeen ids at positions 0 to 16. The constants skip 13 and 14, which hold 2130903920 and
     * 2130903923, so _12 is followed by _15.
     */
    public static final int[] ATTRS_0101000E_7F030464;
    public static final int ATTR_0101000E_7F030464_0 = 0;
    public static final int ATTR_0101000E_7F030464_1 = 1;
    public static final int ATTR_0101000E_7F030464_2 = 2;
    public static final int ATTR_0101000E_7F030464_3 = 3;
    public static final int ATTR_0101000E_7F030464_4 = 4;
    public static final int ATTR_0101000E_7F030464_5 = 5;
    public static final int ATTR_0101000E_7F030464_6 = 6;
    public static final int ATTR_0101000E_7F030464_7 = 7;
    public static final int ATTR_0101000E_7F030464_8 = 8;
    public static final int ATTR_0101000E_7F030464_9 = 9;
    public static final int ATTR_0101000E_7F030464_10 = 10;
    public static final int ATTR_0101000E_7F030464_11 = 11;
    public static final int ATTR_0101000E_7F030464_12 = 12;
    public static final int ATTR_0101000E_7F030464_15 = 15;
    public static final int ATTR_0101000E_7F030464_16 = 16;

    /**
     * Its one id, 2130903129, is also the first entry of ATTRS_7F030059_7F03005A, yet the two
     * fields hold separate arrays built from separate literals.
     */
    public static final int[] ATTRS_7F030059;
    public static final int ATTR_7F030059_0 = 0;

    public static final int[] ATTRS_7F030212_7F030278;
    public static final int ATTR_7F030212_7F030278_0 = 0;
    public static final int ATTR_7F030212_7F030278_1 = 1;

    /**
     * Three ids at positions 0 to 2. The two 0x0101 values, 16843017 and 16843264, come first and
     * 2130903489 comes last, as ascending order requires.
     */
    public static final int[] ATTRS_01010109_7F0301C1;
    public static final int ATTR_01010109_7F0301C1_0 = 0;
    public static final int ATTR_01010109_7F0301C1_1 = 1;
    public static final int ATTR_01010109_7F0301C1_2 = 2;

    public static final int[] ATTRS_7F030049_7F03004C;
    public static final int ATTR_7F030049_7F03004C_0 = 0;
    public static final int ATTR_7F030049_7F03004C_1 = 1;
    public static final int ATTR_7F030049_7F03004C_2 = 2;
    public static final int ATTR_7F030049_7F03004C_3 = 3;

    /**
     * One id, 16843296. This is the only array here with no entry at or above 0x7F030000.
     */
    public static final int[] ATTRS_01010220;
    public static final int ATTR_01010220_0 = 0;

    /**
     * Starts with 16842964, as ATTRS_010100D4_7F0303BD and ATTRS_010100D4_7F030373 do, so the
     * first hex part alone does not identify an array. Twenty-one ids sit at positions 0 to 20,
     * and positions 17 and 18, holding 2130903920 and 2130903923, have no constants.
     */
    public static final int[] ATTRS_010100D4_7F0303C0;
    public static final int ATTR_010100D4_7F0303C0_0 = 0;
    public static final int ATTR_010100D4_7F0303C0_1 = 1;
    public static final int ATTR_010100D4_7F0303C0_2 = 2;
    public static final int ATTR_010100D4_7F0303C0_3 = 3;
    public static final int ATTR_010100D4_7F0303C0_4 = 4;
    public static final int ATTR_010100D4_7F0303C0_5 = 5;
    public static final int ATTR_010100D4_7F0303C0_6 = 6;
    public static final int ATTR_010100D4_7F0303C0_7 = 7;
    public static final int ATTR_010100D4_7F0303C0_8 = 8;
    public static final int ATTR_010100D4_7F0303C0_9 = 9;
    public static final int ATTR_010100D4_7F0303C0_10 = 10;
    public static final int ATTR_010100D4_7F0303C0_11 = 11;
    public static final int ATTR_010100D4_7F0303C0_12 = 12;
    public static final int ATTR_010100D4_7F0303C0_13 = 13;
    public static final int ATTR_010100D4_7F0303C0_14 = 14;
    public static final int ATTR_010100D4_7F0303C0_15 = 15;
    public static final int ATTR_010100D4_7F0303C0_16 = 16;
    public static final int ATTR_010100D4_7F0303C0_19 = 19;
    public static final int ATTR_010100D4_7F0303C0_20 = 20;

    /**
     * Holds 2130903915 and 2130903961 at positions 1 and 2, while ATTRS_7F0300A4_7F030399 holds
     * the same two ids at positions 4 and 6. An index constant from one of these arrays therefore
     * reads a different id when applied to the other.
     */
    public static final int[] ATTRS_7F0300A3_7F030399;
    public static final int ATTR_7F0300A3_7F030399_0 = 0;
    public static final int ATTR_7F0300A3_7F030399_1 = 1;
    public static final int ATTR_7F0300A3_7F030399_2 = 2;

    /**
     * Ten ids. The constants skip position 0 (16843277) and position 5 (2130903784), so the first
     * named index of this array is 1, not 0.
     */
    public static final int[] ATTRS_0101020D_7F030485;
    public static final int ATTR_0101020D_7F030485_1 = 1;
    public static final int ATTR_0101020D_7F030485_2 = 2;
    public static final int ATTR_0101020D_7F030485_3 = 3;
    public static final int ATTR_0101020D_7F030485_4 = 4;
    public static final int ATTR_0101020D_7F030485_6 = 6;
    public static final int ATTR_0101020D_7F030485_7 = 7;
    public static final int ATTR_0101020D_7F030485_8 = 8;
    public static final int ATTR_0101020D_7F030485_9 = 9;

    /**
     * Ten ids at positions 0 to 9. The first four are the run 16843191 to 16843194, which also
     * sits at positions 1 to 4 of ATTRS_010100D4_7F0303C0.
     */
    public static final int[] ATTRS_010101B7_7F030218;
    public static final int ATTR_010101B7_7F030218_0 = 0;
    public static final int ATTR_010101B7_7F030218_1 = 1;
    public static final int ATTR_010101B7_7F030218_2 = 2;
    public static final int ATTR_010101B7_7F030218_3 = 3;
    public static final int ATTR_010101B7_7F030218_4 = 4;
    public static final int ATTR_010101B7_7F030218_5 = 5;
    public static final int ATTR_010101B7_7F030218_6 = 6;
    public static final int ATTR_010101B7_7F030218_7 = 7;
    public static final int ATTR_010101B7_7F030218_8 = 8;
    public static final int ATTR_010101B7_7F030218_9 = 9;

    /**
     * Twelve ids. Constants name positions 0 to 6, 10 and 11, leaving positions 7 to 9 unnamed;
     * those hold 2130903920, 2130903923 and 2130903993.
     */
    public static final int[] ATTRS_010101E5_7F0303C0;
    public static final int ATTR_010101E5_7F0303C0_0 = 0;
    public static final int ATTR_010101E5_7F0303C0_1 = 1;
    public static final int ATTR_010101E5_7F0303C0_2 = 2;
    public static final int ATTR_010101E5_7F0303C0_3 = 3;
    public static final int ATTR_010101E5_7F0303C0_4 = 4;
    public static final int ATTR_010101E5_7F0303C0_5 = 5;
    public static final int ATTR_010101E5_7F0303C0_6 = 6;
    public static final int ATTR_010101E5_7F0303C0_10 = 10;
    public static final int ATTR_010101E5_7F0303C0_11 = 11;

    public static final int[] ATTRS_7F030088_7F030466;
    public static final int ATTR_7F030088_7F030466_0 = 0;
    public static final int ATTR_7F030088_7F030466_1 = 1;

    // Same attributes as ATTRS_7F030088_7F030466, kept as a separate array
    public static final int[] ATTRS_7F030088_7F030466_COPY;
    /**
     * Both arrays hold 2130903176 at position 0 and 2130904166 at position 1, so these constants
     * equal those of the other array. The two fields still point at distinct objects: comparing
     * them with == gives false, and writing an element of one leaves the other unchanged.
     */
    public static final int ATTR_7F030088_7F030466_COPY_0 = 0;
    public static final int ATTR_7F030088_7F030466_COPY_1 = 1;

    public static final int[] ATTRS_7F030370_7F030373;
    /**
     * The ids 2130903920 and 2130903923 sit here at positions 0 and 1. They sit at 37 and 38 in
     * ATTRS_01010034_7F03041E and at 55 and 56 in ATTRS_0101000E_7F0303CA, so each index has
     * meaning only for its own array.
     */
    public static final int ATTR_7F030370_7F030373_0 = 0;
    public static final int ATTR_7F030370_7F030373_1 = 1;

    public static final int[] ATTRS_010104B6_7F030277;
    public static final int ATTR_010104B6_7F030277_0 = 0;
    public static final int ATTR_010104B6_7F030277_1 = 1;
    public static final int ATTR_010104B6_7F030277_2 = 2;

    /**
     * Differs from ATTRS_010104B6_7F030277 only at position 0, with 16842804 in place of 16843958.
     * Positions 1 and 2 read 16844159 and 2130903671 in both arrays.
     */
    public static final int[] ATTRS_01010034_7F030277;
    public static final int ATTR_01010034_7F030277_0 = 0;
    public static final int ATTR_01010034_7F030277_1 = 1;
    public static final int ATTR_01010034_7F030277_2 = 2;

    public static final int[] ATTRS_7F0302E1_7F030439;
    public static final int ATTR_7F0302E1_7F030439_0 = 0;
    public static final int ATTR_7F0302E1_7F030439_1 = 1;
    public static final int ATTR_7F0302E1_7F030439_2 = 2;

    /**
     * Eleven ids at positions 0 to 10. The hex ends 0x7F030050 and 0x7F0302B2 equal the first and
     * last entries, 2130903120 and 2130903730.
     */
    public static final int[] ATTRS_7F030050_7F0302B2;
    public static final int ATTR_7F030050_7F0302B2_0 = 0;
    public static final int ATTR_7F030050_7F0302B2_1 = 1;
    public static final int ATTR_7F030050_7F0302B2_2 = 2;
    public static final int ATTR_7F030050_7F0302B2_3 = 3;
    public static final int ATTR_7F030050_7F0302B2_4 = 4;
    public static final int ATTR_7F030050_7F0302B2_5 = 5;
    public static final int ATTR_7F030050_7F0302B2_6 = 6;
    public static final int ATTR_7F030050_7F0302B2_7 = 7;
    public static final int ATTR_7F030050_7F0302B2_8 = 8;
    public static final int ATTR_7F030050_7F0302B2_9 = 9;
    public static final int ATTR_7F030050_7F0302B2_10 = 10;

    /**
     * Twenty-three ids, but constants exist only from 0 to 20. Positions 21 and 22 hold 2130903920
     * and 2130903923, and the second of these is the value of 0x7F030373 from the name.
     */
    public static final int[] ATTRS_010100D4_7F030373;
    public static final int ATTR_010100D4_7F030373_0 = 0;
    public static final int ATTR_010100D4_7F030373_1 = 1;
    public static final int ATTR_010100D4_7F030373_2 = 2;
    public static final int ATTR_010100D4_7F030373_3 = 3;
    public static final int ATTR_010100D4_7F030373_4 = 4;
    public static final int ATTR_010100D4_7F030373_5 = 5;
    public static final int ATTR_010100D4_7F030373_6 = 6;
    public static final int ATTR_010100D4_7F030373_7 = 7;
    public static final int ATTR_010100D4_7F030373_8 = 8;
    public static final int ATTR_010100D4_7F030373_9 = 9;
    public static final int ATTR_010100D4_7F030373_10 = 10;
    public static final int ATTR_010100D4_7F030373_11 = 11;
    public static final int ATTR_010100D4_7F030373_12 = 12;
    public static final int ATTR_010100D4_7F030373_13 = 13;
    public static final int ATTR_010100D4_7F030373_14 = 14;
    public static final int ATTR_010100D4_7F030373_15 = 15;
    public static final int ATTR_010100D4_7F030373_16 = 16;
    public static final int ATTR_010100D4_7F030373_17 = 17;
    public static final int ATTR_010100D4_7F030373_18 = 18;
    public static final int ATTR_010100D4_7F030373_19 = 19;
    public static final int ATTR_010100D4_7F030373_20 = 20;

    /**
     * Its one id, 2130903715, also appears at position 1 of ATTRS_7F0300CF_7F03036C.
     */
    public static final int[] ATTRS_7F0302A3;
    public static final int ATTR_7F0302A3_0 = 0;

    public static final int[] ATTRS_7F0301FD;
    public static final int ATTR_7F0301FD_0 = 0;

    public static final int[] ATTRS_7F030060;
    public static final int ATTR_7F030060_0 = 0;

    /**
     * Ten ids between 2130903316 and 2130903326, with 2130903321 absent. Positions 0 to 4 equal
     * the first id plus the position, but from position 5 on each id is one higher: position 5
     * reads 2130903322.
     */
    public static final int[] ATTRS_7F030114_7F03011E;
    public static final int ATTR_7F030114_7F03011E_0 = 0;
    public static final int ATTR_7F030114_7F03011E_1 = 1;
    public static final int ATTR_7F030114_7F03011E_2 = 2;
    public static final int ATTR_7F030114_7F03011E_3 = 3;
    public static final int ATTR_7F030114_7F03011E_4 = 4;
    public static final int ATTR_7F030114_7F03011E_5 = 5;
    public static final int ATTR_7F030114_7F03011E_6 = 6;
    public static final int ATTR_7F030114_7F03011E_7 = 7;
    public static final int ATTR_7F030114_7F03011E_8 = 8;
    public static final int ATTR_7F030114_7F03011E_9 = 9;

    public static final int[] ATTRS_0101011F_7F0302A9;
    public static final int ATTR_0101011F_7F0302A9_0 = 0;
    public static final int ATTR_0101011F_7F0302A9_1 = 1;
    public static final int ATTR_0101011F_7F0302A9_2 = 2;
    public static final int ATTR_0101011F_7F0302A9_3 = 3;
    public static final int ATTR_0101011F_7F0302A9_4 = 4;
    public static final int ATTR_0101011F_7F0302A9_5 = 5;
    public static final int ATTR_0101011F_7F0302A9_6 = 6;
    public static final int ATTR_0101011F_7F0302A9_7 = 7;

    /**
     * Twenty-six ids at positions 0 to 25, all nearly consecutive, with one constant for each
     * position.
     */
    public static final int[] ATTRS_7F0303D8_7F0303F2;
    public static final int ATTR_7F0303D8_7F0303F2_0 = 0;
    public static final int ATTR_7F0303D8_7F0303F2_1 = 1;
    public static final int ATTR_7F0303D8_7F0303F2_2 = 2;
    public static final int ATTR_7F0303D8_7F0303F2_3 = 3;
    public static final int ATTR_7F0303D8_7F0303F2_4 = 4;
    public static final int ATTR_7F0303D8_7F0303F2_5 = 5;
    public static final int ATTR_7F0303D8_7F0303F2_6 = 6;
    public static final int ATTR_7F0303D8_7F0303F2_7 = 7;
    public static final int ATTR_7F0303D8_7F0303F2_8 = 8;
    public static final int ATTR_7F0303D8_7F0303F2_9 = 9;
    public static final int ATTR_7F0303D8_7F0303F2_10 = 10;
    public static final int ATTR_7F0303D8_7F0303F2_11 = 11;
    public static final int ATTR_7F0303D8_7F0303F2_12 = 12;
    public static final int ATTR_7F0303D8_7F0303F2_13 = 13;
    public static final int ATTR_7F0303D8_7F0303F2_14 = 14;
    public static final int ATTR_7F0303D8_7F0303F2_15 = 15;
    public static final int ATTR_7F0303D8_7F0303F2_16 = 16;
    public static final int ATTR_7F0303D8_7F0303F2_17 = 17;
    public static final int ATTR_7F0303D8_7F0303F2_18 = 18;
    public static final int ATTR_7F0303D8_7F0303F2_19 = 19;
    public static final int ATTR_7F0303D8_7F0303F2_20 = 20;
    public static final int ATTR_7F0303D8_7F0303F2_21 = 21;
    public static final int ATTR_7F0303D8_7F0303F2_22 = 22;
    public static final int ATTR_7F0303D8_7F0303F2_23 = 23;
    public static final int ATTR_7F0303D8_7F0303F2_24 = 24;
    public static final int ATTR_7F0303D8_7F0303F2_25 = 25;

    /**
     * Sixteen ids at positions 0 to 15. Constants exist for 0 to 10, 12 and 14, so positions 11,
     * 13 and 15, holding 16844165, 2130903486 and 2130904089, stay unnamed.
     */
    public static final int[] ATTRS_01010095_7F030419;
    public static final int ATTR_01010095_7F030419_0 = 0;
    public static final int ATTR_01010095_7F030419_1 = 1;
    public static final int ATTR_01010095_7F030419_2 = 2;
    public static final int ATTR_01010095_7F030419_3 = 3;
    public static final int ATTR_01010095_7F030419_4 = 4;
    public static final int ATTR_01010095_7F030419_5 = 5;
    public static final int ATTR_01010095_7F030419_6 = 6;
    public static final int ATTR_01010095_7F030419_7 = 7;
    public static final int ATTR_01010095_7F030419_8 = 8;
    public static final int ATTR_01010095_7F030419_9 = 9;
    public static final int ATTR_01010095_7F030419_10 = 10;
    public static final int ATTR_01010095_7F030419_12 = 12;
    public static final int ATTR_01010095_7F030419_14 = 14;

    public static final int[] ATTRS_7F030417;
    public static final int ATTR_7F030417_0 = 0;

    /**
     * The largest array in this class: sixty-five ids at positions 0 to 64, with constants for
     * every position except 55 and 56, which hold 2130903920 and 2130903923.
     */
    public static final int[] ATTRS_0101000E_7F0303CA;
    public static final int ATTR_0101000E_7F0303CA_0 = 0;
    public static final int ATTR_0101000E_7F0303CA_1 = 1;
    public static final int ATTR_0101000E_7F0303CA_2 = 2;
    public static final int ATTR_0101000E_7F0303CA_3 = 3;
    public static final int ATTR_0101000E_7F0303CA_4 = 4;
    public static final int ATTR_0101000E_7F0303CA_5 = 5;
    public static final int ATTR_0101000E_7F0303CA_6 = 6;
    public static final int ATTR_0101000E_7F0303CA_7 = 7;
    public static final int ATTR_0101000E_7F0303CA_8 = 8;
    public static final int ATTR_0101000E_7F0303CA_9 = 9;
    public static final int ATTR_0101000E_7F0303CA_10 = 10;
    public static final int ATTR_0101000E_7F0303CA_11 = 11;
    public static final int ATTR_0101000E_7F0303CA_12 = 12;
    public static final int ATTR_0101000E_7F0303CA_13 = 13;
    public static final int ATTR_0101000E_7F0303CA_14 = 14;
    public static final int ATTR_0101000E_7F0303CA_15 = 15;
    public static final int ATTR_0101000E_7F0303CA_16 = 16;
    public static final int ATTR_0101000E_7F0303CA_17 = 17;
    public static final int ATTR_0101000E_7F0303CA_18 = 18;
    public static final int ATTR_0101000E_7F0303CA_19 = 19;
    public static final int ATTR_0101000E_7F0303CA_20 = 20;
    public static final int ATTR_0101000E_7F0303CA_21 = 21;
    public static final int ATTR_0101000E_7F0303CA_22 = 22;
    public static final int ATTR_0101000E_7F0303CA_23 = 23;
    public static final int ATTR_0101000E_7F0303CA_24 = 24;
    public static final int ATTR_0101000E_7F0303CA_25 = 25;
    public static final int ATTR_0101000E_7F0303CA_26 = 26;
    public static final int ATTR_0101000E_7F0303CA_27 = 27;
    public static final int ATTR_0101000E_7F0303CA_28 = 28;
    public static final int ATTR_0101000E_7F0303CA_29 = 29;
    public static final int ATTR_0101000E_7F0303CA_30 = 30;
    public static final int ATTR_0101000E_7F0303CA_31 = 31;
    public static final int ATTR_0101000E_7F0303CA_32 = 32;
    public static final int ATTR_0101000E_7F0303CA_33 = 33;
    public static final int ATTR_0101000E_7F0303CA_34 = 34;
    public static final int ATTR_0101000E_7F0303CA_35 = 35;
    public static final int ATTR_0101000E_7F0303CA_36 = 36;
    public static final int ATTR_0101000E_7F0303CA_37 = 37;
    public static final int ATTR_0101000E_7F0303CA_38 = 38;
    public static final int ATTR_0101000E_7F0303CA_39 = 39;
    public static final int ATTR_0101000E_7F0303CA_40 = 40;
    public static final int ATTR_0101000E_7F0303CA_41 = 41;
    public static final int ATTR_0101000E_7F0303CA_42 = 42;
    public static final int ATTR_0101000E_7F0303CA_43 = 43;
    public static final int ATTR_0101000E_7F0303CA_44 = 44;
    public static final int ATTR_0101000E_7F0303CA_45 = 45;
    public static final int ATTR_0101000E_7F0303CA_46 = 46;
    public static final int ATTR_0101000E_7F0303CA_47 = 47;
    public static final int ATTR_0101000E_7F0303CA_48 = 48;
    public static final int ATTR_0101000E_7F0303CA_49 = 49;
    public static final int ATTR_0101000E_7F0303CA_50 = 50;
    public static final int ATTR_0101000E_7F0303CA_51 = 51;
    public static final int ATTR_0101000E_7F0303CA_52 = 52;
    public static final int ATTR_0101000E_7F0303CA_53 = 53;
    public static final int ATTR_0101000E_7F0303CA_54 = 54;
    public static final int ATTR_0101000E_7F0303CA_57 = 57;
    public static final int ATTR_0101000E_7F0303CA_58 = 58;
    public static final int ATTR_0101000E_7F0303CA_59 = 59;
    public static final int ATTR_0101000E_7F0303CA_60 = 60;
    public static final int ATTR_0101000E_7F0303CA_61 = 61;
    public static final int ATTR_0101000E_7F0303CA_62 = 62;
    public static final int ATTR_0101000E_7F0303CA_63 = 63;
    public static final int ATTR_0101000E_7F0303CA_64 = 64;

    /**
     * The last array: 16842804, 2130903414 and 2130903415 at positions 0 to 2. Its first id also
     * opens ATTRS_01010034_7F03041E and ATTRS_01010034_7F030277.
     */
    public static final int[] ATTRS_01010034_7F030177;
    public static final int ATTR_01010034_7F030177_0 = 0;
    public static final int ATTR_01010034_7F030177_1 = 1;
    public static final int ATTR_01010034_7F030177_2 = 2;

    static
    {
        // Assigns every blank final array declared above; the compiler rejects the class if any of
        // them is left unassigned or assigned twice. The block runs once, when the class is first
        // initialized, for example on the first read of any ATTRS_ field. Each int[] literal
        // creates a fresh array whose length is its number of entries, here eight.
        ATTRS_010100D4_7F0303BD = new int[] {
            16842964, 16843919, 16844096, 2130903399, 2130903428, 2130903668, 2130903669, 2130903997
        };

        ATTRS_7F030271_7F030272 = new int[] {
            2130903665, 2130903666
        };

        ATTRS_7F030048_7F030469 = new int[] {
            2130903112, 2130903122, 2130903124, 2130903513, 2130903723, 2130903785, 2130904169
        };

        ATTRS_7F030204 = new int[] {
            2130903556
        };

        // The line breaks carry no meaning, so positions are counted across lines: 16843039 is
        // position 0 and 2130903923 is position 17.
        ATTRS_0101011F_7F030373 = new int[] {
            16843039, 16843840, 2130903120, 2130903131, 2130903132, 2130903133, 2130903134, 2130903135,
            2130903137, 2130903138, 2130903139, 2130903493, 2130903800, 2130903802, 2130903803, 2130903806,
            2130903920, 2130903923
        };

        // Only position 3, which holds 2130903179, has a constant. An entry inserted before it
        // would change which id ATTR_0101013F_7F03010F_3 reads.
        ATTRS_0101013F_7F03010F = new int[] {
            16843071, 16843072, 2130903178, 2130903179, 2130903180, 2130903182, 2130903183, 2130903184,
            2130903305, 2130903306, 2130903308, 2130903309, 2130903311
        };

        // Inserting or removing an id here shifts every later position. Constants from that point
        // onward, and callers compiled with them, would then read different ids unless the
        // constants are renumbered and those callers recompiled.
        ATTRS_01010034_7F03041E = new int[] {
            16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130903205, 2130903206,
            2130903209, 2130903210, 2130903212, 2130903213, 2130903214, 2130903216, 2130903217, 2130903218,
            2130903219, 2130903220, 2130903221, 2130903222, 2130903227, 2130903228, 2130903229, 2130903231,
            2130903250, 2130903251, 2130903252, 2130903253, 2130903254, 2130903255, 2130903256, 2130903416,
            2130903504, 2130903516, 2130903521, 2130903892, 2130903920, 2130903923, 2130903952, 2130904085,
            2130904094
        };

        ATTRS_7F0300A4_7F030399 = new int[] {
            2130903204, 2130903223, 2130903224, 2130903225, 2130903915, 2130903959, 2130903961
        };

        ATTRS_7F0300CE_7F0300D1 = new int[] {
            2130903246, 2130903249
        };

        ATTRS_7F0300CF_7F03036C = new int[] {
            2130903247, 2130903715, 2130903916
        };

        ATTRS_7F0300DD_7F030445 = new int[] {
            2130903261, 2130903262, 2130903312, 2130903430, 2130903431, 2130903432, 2130903433, 2130903434,
            2130903435, 2130903436, 2130903439, 2130903488, 2130903726, 2130903903, 2130903905, 2130903998,
            2130904120, 2130904122, 2130904123, 2130904133
        };

        ATTRS_7F03022C_7F03022D = new int[] {
            2130903596, 2130903597
        };

        ATTRS_7F030059_7F03005A = new int[] {
            2130903129, 2130903130
        };

        ATTRS_0101000E_7F030464 = new int[] {
            16842766, 2130903120, 2130903121, 2130903146, 2130903399, 2130903416, 2130903445, 2130903446,
            2130903504, 2130903514, 2130903725, 2130903866, 2130903892, 2130903920, 2130903923, 2130903952,
            2130904164
        };

        ATTRS_7F030059 = new int[] {
            2130903129
        };

        ATTRS_7F030212_7F030278 = new int[] {
            2130903570, 2130903672
        };

        ATTRS_01010109_7F0301C1 = new int[] {
            16843017, 16843264, 2130903489
        };

        ATTRS_7F030049_7F03004C = new int[] {
            2130903113, 2130903114, 2130903115, 2130903116
        };

        ATTRS_01010220 = new int[] {
            16843296
        };

        ATTRS_010100D4_7F0303C0 = new int[] {
            16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130903120, 2130903121, 2130903321,
            2130903399, 2130903515, 2130903517, 2130903518, 2130903519, 2130903522, 2130903523, 2130903892,
            2130903920, 2130903923, 2130903999, 2130904000
        };

        ATTRS_7F0300A3_7F030399 = new int[] {
            2130903203, 2130903915, 2130903961
        };

        ATTRS_0101020D_7F030485 = new int[] {
            16843277, 2130903346, 2130903347, 2130903348, 2130903349, 2130903784, 2130903877, 2130904195,
            2130904196, 2130904197
        };

        ATTRS_010101B7_7F030218 = new int[] {
            16843191, 16843192, 16843193, 16843194, 2130903554, 2130903563, 2130903564, 2130903571,
            2130903572, 2130903576
        };

        ATTRS_010101E5_7F0303C0 = new int[] {
            16843237, 2130903181, 2130903205, 2130903207, 2130903208, 2130903209, 2130903892, 2130903920,
            2130903923, 2130903993, 2130903999, 2130904000
        };

        ATTRS_7F030088_7F030466 = new int[] {
            2130903176, 2130904166
        };

        // A separate literal holding the same two ids as the array above, not an assignment from
        // it, so the two fields never share one object.
        ATTRS_7F030088_7F030466_COPY = new int[] {
            2130903176, 2130904166
        };

        ATTRS_7F030370_7F030373 = new int[] {
            2130903920, 2130903923
        };

        ATTRS_010104B6_7F030277 = new int[] {
            16843958, 16844159, 2130903671
        };

        ATTRS_01010034_7F030277 = new int[] {
            16842804, 16844159, 2130903671
        };

        ATTRS_7F0302E1_7F030439 = new int[] {
            2130903777, 2130904004, 2130904121
        };

        ATTRS_7F030050_7F0302B2 = new int[] {
            2130903120, 2130903399, 2130903553, 2130903558, 2130903559, 2130903562, 2130903574, 2130903575,
            2130903576, 2130903585, 2130903730
        };

        ATTRS_010100D4_7F030373 = new int[] {
            16842964, 16842973, 16843039, 2130903399, 2130903497, 2130903553, 2130903555, 2130903557,
            2130903558, 2130903559, 2130903560, 2130903563, 2130903564, 2130903565, 2130903566, 2130903567,
            2130903568, 2130903569, 2130903573, 2130903576, 2130903730, 2130903920, 2130903923
        };

        ATTRS_7F0302A3 = new int[] {
            2130903715
        };

        ATTRS_7F0301FD = new int[] {
            2130903549
        };

        ATTRS_7F030060 = new int[] {
            2130903136
        };

        ATTRS_7F030114_7F03011E = new int[] {
            2130903316, 2130903317, 2130903318, 2130903319, 2130903320, 2130903322, 2130903323, 2130903324,
            2130903325, 2130903326
        };

        ATTRS_0101011F_7F0302A9 = new int[] {
            16843039, 2130903076, 2130903095, 2130903117, 2130903120, 2130903121, 2130903399, 2130903721
        };

        // There is no entry for 2130904047. Up to position 22 each id is 2130904024 plus the
        // position (22 gives 2130904046), and from position 23 on it is 2130904025 plus the
        // position (23 gives 2130904048).
        ATTRS_7F0303D8_7F0303F2 = new int[] {
            2130904024, 2130904025, 2130904026, 2130904027, 2130904028, 2130904029, 2130904030, 2130904031,
            2130904032, 2130904033, 2130904034, 2130904035, 2130904036, 2130904037, 2130904038, 2130904039,
            2130904040, 2130904041, 2130904042, 2130904043, 2130904044, 2130904045, 2130904046, 2130904048,
            2130904049, 2130904050
        };

        ATTRS_01010095_7F030419 = new int[] {
            16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107,
            16843108, 16843692, 16844165, 2130903476, 2130903486, 2130904055, 2130904089
        };

        ATTRS_7F030417 = new int[] {
            2130904087
        };

        // Nine entries sit on the first line and eight on each of the seven lines after it. The
        // seventh line therefore begins at position 49, and its last two ids, 2130903920 and
        // 2130903923, are positions 55 and 56.
        ATTRS_0101000E_7F0303CA = new int[] {
            16842766, 16842906, 16843039, 16843071, 16843088, 2130903152, 2130903153, 2130903154, 2130903155,
            2130903156, 2130903157, 2130903158, 2130903159, 2130903160, 2130903161, 2130903162, 2130903327,
            2130903328, 2130903329, 2130903330, 2130903331, 2130903332, 2130903408, 2130903409, 2130903410,
            2130903411, 2130903412, 2130903413, 2130903419, 2130903420, 2130903421, 2130903422, 2130903423,
            2130903424, 2130903425, 2130903429, 2130903499, 2130903500, 2130903501, 2130903502, 2130903507,
            2130903508, 2130903509, 2130903510, 2130903811, 2130903812, 2130903813, 2130903814, 2130903815,
            2130903843, 2130903844, 2130903845, 2130903862, 2130903863, 2130903864, 2130903920, 2130903923,
            2130903985, 2130903986, 2130903987, 2130903988, 2130903989, 2130904008, 2130904009, 2130904010
        };

        // The final assignment, after which every ATTRS_ field is non-null. No field is read
        // inside the block, so the order of these assignments does not affect any array's
        // contents.
        ATTRS_01010034_7F030177 = new int[] {
            16842804, 2130903414, 2130903415
        };
    }
}
