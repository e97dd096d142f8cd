package ch.usp.core.waap.spec.v1.render.headers;

public final class LuaScriptUtils {

    private LuaScriptUtils() {
        // utility
    }

    /**
     * Escapes a value for use within a Lua double-quoted string, so that Lua reads it back
     * unchanged; control characters become decimal escapes such as \007.
     */
    public static String encodeToLuaDoubleQuotedStringValue(String value) {
        StringBuilder encoded = new StringBuilder(value.length() + 8);
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\' -> encoded.append("\\\\");
                case '"' -> encoded.append("\\\"");
                case '\n' -> encoded.append("\\n");
                case '\r' -> encoded.append("\\r");
                default -> {
                    if (c < 0x20 || c == 0x7f) {
                        encoded.append(String.format("\\%03d", (int) c));
                    } else {
                        encoded.append(c);
                    }
                }
            }
        }
        return encoded.toString();
    }

}
