/*
 * Parses JSON text into plain Java collections and writes such values back out, either indented or
 * on one line. Parsing is a recursive descent over one shared cursor pos: value looks at the next
 * character and hands off to object, array, string, literal or number, each of which advances pos
 * past what it consumed. The static getters read fields from a parsed map and fall back to a
 * default when the key is missing or has another type. Writing walks the same shapes recursively
 * and escapes strings through quote.
 */
package dalvonix.launcher.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * JSON for the launcher's files and the site's answers: objects are insertion-ordered maps, arrays
 * lists, whole numbers Long, other numbers Double. Malformed text throws IllegalArgumentException.
 */
public final class Json {

    /**
     * The whole text being parsed; pos is the index of the next unread character and only moves
     * forward.
     */
    private final String s;
    private int pos;

    private Json(String s) {
        this.s = s;
    }

    public static Object parse(String text) {
        // A null text is refused outright; an empty string instead fails in value with an
        // unexpected end.
        if (text == null) throw new IllegalArgumentException("JSON: пустой ответ");
        Json p = new Json(text);
        Object v = p.value();
        // Whitespace after the value is allowed, anything else is not: "{} x" throws at the
        // position of "x".
        p.skipSpace();
        if (p.pos < text.length()) throw p.error("лишний текст после значения");
        return v;
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> parseObject(String text) {
        Object v = parse(text);
        // Any other top-level value, e.g. "[1]" or "5", is refused.
        if (!(v instanceof Map)) throw new IllegalArgumentException("JSON: ожидался объект");
        return (Map<String, Object>) v;
    }

    public static String str(Map<?, ?> m, String key, String def) {
        // A missing key and a value of another type both give def; e.g. with {"a":1}, str(m, "a",
        // "x") returns "x".
        Object v = m.get(key);
        return v instanceof String ? (String) v : def;
    }

    public static long num(Map<?, ?> m, String key, long def) {
        Object v = m.get(key);
        // A Double is truncated by longValue, so 2.9 gives 2.
        return v instanceof Number ? ((Number) v).longValue() : def;
    }

    public static boolean bool(Map<?, ?> m, String key, boolean def) {
        Object v = m.get(key);
        return v instanceof Boolean ? (Boolean) v : def;
    }

    @SuppressWarnings("unchecked")
    public static List<Object> list(Map<?, ?> m, String key) {
        // The fallback list is new and not put into m, so adding to it does not change the map.
        Object v = m.get(key);
        return v instanceof List ? (List<Object>) v : new ArrayList<>();
    }

    /** Strings of the list under key; other elements are skipped. */
    public static List<String> strList(Map<?, ?> m, String key) {
        List<String> out = new ArrayList<>();
        for (Object o : list(m, key)) {
            if (o instanceof String) out.add((String) o);
        }
        return out;
    }

    /** Indented JSON, for the files the launcher keeps. */
    public static String write(Object value) {
        StringBuilder sb = new StringBuilder();
        // Starts at nesting prefix "" with two spaces per level, and ends the text with a newline.
        write(sb, value, "  ", "");
        return sb.append('\n').toString();
    }

    /** One line, for request bodies and caches. */
    public static String writeCompact(Object value) {
        StringBuilder sb = new StringBuilder();
        // A null indent tells the recursive writer to add no newlines and no space after the
        // colons.
        write(sb, value, null, "");
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object v, String indent, String at) {
        // at is the prefix of the current level and inner one level deeper; e.g. {"a":[1]}
        // indented becomes "{", "  \"a\": [", "    1", "  ]", "}" on separate lines.
        String inner = indent == null ? null : at + indent;
        if (v instanceof Map) {
            Map<?, ?> m = (Map<?, ?>) v;
            // Empty maps and lists are written as "{}" and "[]" without inner newlines.
            if (m.isEmpty()) {
                sb.append("{}");
                return;
            }
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : m.entrySet()) {
                if (!first) sb.append(',');
                first = false;
                if (inner != null) sb.append('\n').append(inner);
                // Keys are turned into text with String.valueOf, so a null key is written as
                // "null".
                quote(sb, String.valueOf(e.getKey()));
                sb.append(inner != null ? ": " : ":");
                write(sb, e.getValue(), indent, inner);
            }
            if (inner != null) sb.append('\n').append(at);
            sb.append('}');
        } else if (v instanceof List) {
            List<?> l = (List<?>) v;
            if (l.isEmpty()) {
                sb.append("[]");
                return;
            }
            sb.append('[');
            for (int i = 0; i < l.size(); i++) {
                if (i > 0) sb.append(',');
                if (inner != null) sb.append('\n').append(inner);
                write(sb, l.get(i), indent, inner);
            }
            if (inner != null) sb.append('\n').append(at);
            sb.append(']');
        } else if (v instanceof String) {
            quote(sb, (String) v);
        } else if (v instanceof Number || v instanceof Boolean) {
            // Numbers and booleans use their own toString, e.g. Long 5 gives 5 and Double 1.5
            // gives 1.5.
            sb.append(v);
        } else if (v == null) {
            sb.append("null");
        } else {
            // Any other object is written as a JSON string of its toString.
            quote(sb, v.toString());
        }
    }

    private static void quote(StringBuilder sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
            }
        }
        sb.append('"');
    }

    // ---- разбор ----

    private IllegalArgumentException error(String what) {
        // The message carries the cursor position so a bad input can be located.
        return new IllegalArgumentException("JSON: " + what + " (позиция " + pos + ")");
    }

    private void skipSpace() {
        while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) pos++;
    }

    private Object value() {
        skipSpace();
        // Reached on empty input or when a value is missing at the end, e.g. after "[1,".
        if (pos >= s.length()) throw error("неожиданный конец");
        char c = s.charAt(pos);
        switch (c) {
            case '{': return object();
            case '[': return array();
            case '"': return string();
            case 't': return literal("true", Boolean.TRUE);
            case 'f': return literal("false", Boolean.FALSE);
            case 'n': return literal("null", null);
            default:
                // A number may only start with a minus or a digit, so "+1" or ".5" is refused.
                if (c == '-' || (c >= '0' && c <= '9')) return number();
                throw error("неожиданный символ '" + c + "'");
        }
    }

    private Object literal(String word, Object v) {
        // The whole word must match from pos, so "tru" is refused; only the word itself is
        // consumed.
        if (!s.startsWith(word, pos)) throw error("ожидалось " + word);
        pos += word.length();
        return v;
    }

    private Map<String, Object> object() {
        Map<String, Object> m = new LinkedHashMap<>();
        // Steps over the opening brace, which value already checked.
        pos++;
        skipSpace();
        if (pos < s.length() && s.charAt(pos) == '}') {
            pos++;
            return m;
        }
        while (true) {
            skipSpace();
            // Keys must be quoted strings; a trailing comma as in {"a":1,} fails here.
            if (pos >= s.length() || s.charAt(pos) != '"') throw error("ожидался ключ");
            String key = string();
            skipSpace();
            expect(':');
            // A repeated key overwrites the earlier value but keeps its first position in the
            // insertion order.
            m.put(key, value());
            skipSpace();
            if (pos < s.length() && s.charAt(pos) == ',') {
                pos++;
                continue;
            }
            expect('}');
            return m;
        }
    }

    private List<Object> array() {
        List<Object> l = new ArrayList<>();
        // Steps over the opening bracket; a trailing comma as in [1,] fails in value on the "]".
        pos++;
        skipSpace();
        if (pos < s.length() && s.charAt(pos) == ']') {
            pos++;
            return l;
        }
        while (true) {
            l.add(value());
            skipSpace();
            if (pos < s.length() && s.charAt(pos) == ',') {
                pos++;
                continue;
            }
            expect(']');
            return l;
        }
    }

    private void expect(char c) {
        if (pos >= s.length() || s.charAt(pos) != c) throw error("ожидался '" + c + "'");
        pos++;
    }

    private String string() {
        // Steps over the opening quote; characters are copied until an unescaped closing quote.
        pos++;
        StringBuilder sb = new StringBuilder();
        while (true) {
            if (pos >= s.length()) throw error("незакрытая строка");
            char c = s.charAt(pos++);
            if (c == '"') return sb.toString();
            if (c != '\\') {
                sb.append(c);
                continue;
            }
            if (pos >= s.length()) throw error("незакрытая строка");
            char e = s.charAt(pos++);
            switch (e) {
                case '"': case '\\': case '/': sb.append(e); break;
                case 'b': sb.append('\b'); break;
                case 'f': sb.append('\f'); break;
                case 'n': sb.append('\n'); break;
                case 'r': sb.append('\r'); break;
                case 't': sb.append('\t'); break;
                case 'u':
                    if (pos + 4 > s.length()) throw error("неверный \\u");
                    try {
                        sb.append((char) Integer.parseInt(s.substring(pos, pos + 4), 16));
                    } catch (NumberFormatException ex) {
                        throw error("неверный \\u");
                    }
                    pos += 4;
                    break;
                default:
                    throw error("неверная escape-последовательность");
            }
        }
    }

    /**
     * Scans a loose run of digits, signs, dots and exponent letters, then lets the Java parsers
     * decide whether it is valid.
     */
    private Object number() {
        int start = pos;
        if (s.charAt(pos) == '-') pos++;
        boolean whole = true;
        while (pos < s.length()) {
            char c = s.charAt(pos);
            if (c >= '0' && c <= '9') {
                pos++;
            } else if (c == '.' || c == 'e' || c == 'E' || c == '+' || c == '-') {
                // Any dot, exponent or later sign makes the value a Double: "12" gives Long 12,
                // "1.5e3" gives Double 1500.0.
                whole = false;
                pos++;
            } else {
                break;
            }
        }
        String n = s.substring(start, pos);
        try {
            return whole ? (Object) Long.parseLong(n) : (Object) Double.parseDouble(n);
        } catch (NumberFormatException e) {
            // Both malformed text like "1-2" and a whole number too large for a long, e.g.
            // "99999999999999999999", end here.
            throw error("неверное число " + n);
        }
    }
}
