package net.steamcrafted.materialiconlib;

/**
 * Stand-in for the MaterialDrawableBuilder of the Material icon library
 * (net.steamcrafted:materialiconlib), which no registry serves. It holds only the icon values
 * the app names; each is drawn as a plain solid placeholder in a colour of its own.
 */
public class MaterialDrawableBuilder {

    public enum IconValue {
        CHECKBOX_BLANK_OUTLINE(0xFF9E9E9E),
        CHECKBOX_MARKED_OUTLINE(0xFF43A047),
        REPEAT(0xFF1E88E5),
        REPEAT_OFF(0xFF757575);

        final int miColor;

        IconValue(int iColor) {
            miColor = iColor;
        }
    }
}
