// Stands in for the agents app's backend (this is NOT the real server): the tiny JSON writer
// behind the stand-in server's replies. Maps become objects (in insertion order), iterables
// become arrays, numbers and booleans stay bare, null is null, anything else is a string.
package stubserver;

import java.util.LinkedHashMap;
import java.util.Map;

final class Json {
    private Json() {
    }

    /** obj("k1", v1, "k2", v2, ...) as an ordered map. */
    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String write(Object o) {
        StringBuilder b = new StringBuilder();
        write(o, b);
        return b.toString();
    }

    private static void write(Object o, StringBuilder b) {
        if (o == null) {
            b.append("null");
        } else if (o instanceof Map) {
            String sep = "{";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                b.append(sep);
                str(String.valueOf(e.getKey()), b);
                b.append(':');
                write(e.getValue(), b);
                sep = ",";
            }
            b.append(sep.equals("{") ? "{}" : "}");
        } else if (o instanceof Iterable) {
            String sep = "[";
            for (Object e : (Iterable<?>) o) {
                b.append(sep);
                write(e, b);
                sep = ",";
            }
            b.append(sep.equals("[") ? "[]" : "]");
        } else if (o instanceof Number || o instanceof Boolean) {
            b.append(o);
        } else {
            str(o.toString(), b);
        }
    }

    private static void str(String s, StringBuilder b) {
        b.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        b.append('"');
    }
}
