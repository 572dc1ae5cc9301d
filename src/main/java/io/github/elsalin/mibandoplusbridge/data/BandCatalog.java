package io.github.elsalin.mibandoplusbridge.data;

/** Names a band for the screen from its saved name and model. */
public final class BandCatalog {
    private BandCatalog() {}

    /** The band's own name wins; a model alone gives "小米手环 (model)"; neither gives "". */
    public static String displayName(String modelId, String name) {
        if (name != null && !name.isBlank()) return name.trim();
        if (modelId != null && !modelId.isBlank()) return "小米手环 (" + modelId.trim() + ")";
        return "";
    }
}
