/*
 * Lists the element kinds, each with a numeric code and a lowercase label that toString returns.
 */
package app.label.element;

public enum ElementType {
    TEXT(0, "text"),
    QRCODE(1, "qrcode"),
    BARCODE(2, "barcode"),
    RECTANGLE(3, "rectangle"),
    IMAGE(4, "image"),
    LABEL(5, "label");

    private int code;
    private String label;

    ElementType(int code, String label) {
        this.code = code;
        this.label = label;
    }

    /**
     * Linear search over the constants; an unknown code returns null.
     */
    public static ElementType fromCode(int code) {
        for (ElementType type : ElementType.values())
            if (type.code == code)
                return type;
        return null;
    }

    @Override
    public String toString() {
        return label;
    }
}
