/*
 * Serializable data holder describing approach lighting: the lighting system and its type, a
 * visual aid with angle and spacing, intensity, light counts, name and description. It has no
 * behaviour, and every field is public and set directly.
 */
package app.model;

import java.io.Serializable;

public class ApproachLighting implements Serializable {
    public static enum VisualAidType {SAVASI, VASI, PAPI, TRI, PSI, PNI, S2L, S2R, V2L, V2R, V4L, V4R, V6L, V6R, V12, V16, P2L, P2R, P4L, P4R, NSTD, PVT, VAS, NONE, N, TRIL, TRIR, PSIL, PSIR, PNIL, PNIR}
    public static enum Side {LEFT, RIGHT};
    public static enum LightingSystem {ALSAF, ALSF1, ALSF2, MALS, MALSF, MALSR, SALS, SSALS, SSALF, SSALR, SALSF, NEON, ODALS, RLLS, MIL_OVRN, NSTD, NONE}
    public static enum LightingType {ILS, MLS, SDF, LOCALIZER, LDA, ISMLS, ILS_DME, SDF_DME, LOC_DME, LOC_GS, LDA_DME}
    public static enum Intensity {HIGH, MED, LOW, NSTD, PERI, NONE}
    public boolean hasCenterline;
    public LightingType lightingType;
    public LightingSystem system;
    public String description;
    public String name;
    public int count;
    public int lightCount;
    public VisualAidType visualAid;
    public double angle;
    public double spacing;
    /**
     * Starts as LEFT, so an unset side reads as left rather than null.
     */
    public Side side = Side.LEFT;
    public Intensity intensity;
}
