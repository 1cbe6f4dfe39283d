// Stand-in for the kd.bos host: expression evaluator, an internal of the kd.bos host stand-in.
package kd.bos.standin.expr;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

/**
 * The expression language of DataSet select/filter/addField, QFilter.of and the WHERE of given SQL:
 * literals ('text' with '' as a quote, numbers, 0L, null, true, false, ?), names (dotted paths
 * allowed; the resolver decides what they mean), + - * / %, comparisons (= == != <> < <= > >=),
 * and/or/not, is [not] null, "= null" and "!= null" as null tests, [not] in (...), [not] like,
 * case [x] when ... then ... [else ...] end, cast(x as type) and the functions round, to_char,
 * year, concat, contains, replace, left. Null handling is SQL-like: arithmetic and comparisons with
 * null give null, and a filter keeps a row only when its condition is TRUE.
 */
public final class Expr {
    private final Node root;
    private final String alias;

    private Expr(Node root, String alias) {
        this.root = root;
        this.alias = alias;
    }

    public static Expr parse(String text) {
        return parse(text, null);
    }

    /** '?' placeholders are bound to params in order. */
    public static Expr parse(String text, Object[] params) {
        Parser p = new Parser(text, params);
        Node n = p.expr();
        p.expect(T.END, null);
        return new Expr(n, text.trim());
    }

    /**
     * A select list: items separated by commas, each "expr [as] alias". The alias of an item
     * without one is the name itself for a bare name, otherwise the item's text.
     */
    public static List<Expr> parseList(String text) {
        Parser p = new Parser(text, null);
        List<Expr> out = new ArrayList<>();
        while (true) {
            int start = p.peek().pos;
            Node n = p.expr();
            String alias;
            if (p.isWord("as")) {
                p.next();
                alias = p.expect(T.ID, null).text;
            } else if (p.peek().type == T.ID) {
                alias = p.next().text;
            } else if (n instanceof Name) {
                alias = ((Name) n).name;
            } else {
                alias = text.substring(start, p.peek().pos).trim();
            }
            out.add(new Expr(n, alias));
            if (p.peek().type == T.END) return out;
            p.expect(T.OP, ",");
        }
    }

    /** The output name of a select item (see parseList); for parse() the expression's text. */
    public String alias() {
        return alias;
    }

    public Object eval(Function<String, Object> resolver) {
        return root.eval(resolver);
    }

    /** Names (as written) that the expression references. */
    public Set<String> names() {
        Set<String> s = new LinkedHashSet<>();
        root.names(s);
        return s;
    }

    public static boolean truthy(Object v) {
        return Boolean.TRUE.equals(v);
    }

    /**
     * Total order used by comparisons, sorting and QFilter: null first, numbers numerically, dates
     * by time (a string compared with a date is read as a date), a number against a numeric string
     * numerically, everything else as text.
     */
    public static int compare(Object a, Object b) {
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        if (a instanceof Boolean) a = ((Boolean) a) ? 1 : 0;
        if (b instanceof Boolean) b = ((Boolean) b) ? 1 : 0;
        if (a instanceof Number && b instanceof Number) return toNumber(a).compareTo(toNumber(b));
        if (a instanceof Date || b instanceof Date) {
            Date da = dateOrNull(a), db = dateOrNull(b);
            if (da != null && db != null) return da.compareTo(db);
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal na = numberOrNull(a), nb = numberOrNull(b);
            if (na != null && nb != null) return na.compareTo(nb);
        }
        return toText(a).compareTo(toText(b));
    }

    /** Number, numeric text (empty text is null) or boolean as a BigDecimal. */
    public static BigDecimal toNumber(Object v) {
        if (v == null) return null;
        if (v instanceof BigDecimal) return (BigDecimal) v;
        if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte)
            return BigDecimal.valueOf(((Number) v).longValue());
        if (v instanceof BigInteger) return new BigDecimal((BigInteger) v);
        if (v instanceof Number) return new BigDecimal(v.toString());
        if (v instanceof Boolean) return ((Boolean) v) ? BigDecimal.ONE : BigDecimal.ZERO;
        String s = v.toString().trim();
        if (s.isEmpty()) return null;
        try {
            return new BigDecimal(s);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("not a number: '" + s + "'");
        }
    }

    /** Text form: decimals without exponent, dates as yyyy-MM-dd HH:mm:ss. */
    public static String toText(Object v) {
        if (v == null) return null;
        if (v instanceof BigDecimal) return ((BigDecimal) v).toPlainString();
        if (v instanceof Date) return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        return v.toString();
    }

    /** Date, or text in the form yyyy-MM-dd[ HH:mm:ss] / yyyy-MM. */
    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) return (Date) v;
        Date d = dateOrNull(v);
        if (d == null && !v.toString().trim().isEmpty()) throw new IllegalArgumentException("not a date: '" + v + "'");
        return d;
    }

    private static Date dateOrNull(Object v) {
        if (v instanceof Date) return (Date) v;
        if (v instanceof java.time.LocalDateTime)
            return Date.from(((java.time.LocalDateTime) v).atZone(java.time.ZoneId.systemDefault()).toInstant());
        if (!(v instanceof String)) return null;
        String s = ((String) v).trim();
        for (String f : new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "yyyy-MM"}) {
            if (s.length() != f.length()) continue;
            try {
                SimpleDateFormat sf = new SimpleDateFormat(f);
                sf.setLenient(false);
                return sf.parse(s);
            } catch (ParseException e) {
                // try the next form
            }
        }
        return null;
    }

    private static BigDecimal numberOrNull(Object v) {
        try {
            return toNumber(v);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static boolean integral(Object v) {
        return v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte;
    }

    /** SQL LIKE: % is any text, _ any one character, the rest matches itself. */
    public static boolean like(String text, String pattern) {
        StringBuilder re = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '%') re.append(".*");
            else if (c == '_') re.append('.');
            else re.append(Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(text).matches();
    }

    /** Quotient at scale 10, trailing zeros dropped; division by zero gives null. */
    public static BigDecimal divide(BigDecimal a, BigDecimal b) {
        // Division by zero gives null here, unlike standard SQL, which raises a division-by-zero
        // error. A comparison on such a quotient is then null, so a filter drops the row instead
        // of failing.
        if (b.signum() == 0) return null;
        BigDecimal q = a.divide(b, 10, RoundingMode.HALF_UP).stripTrailingZeros();
        return q.scale() < 0 ? q.setScale(0) : q;
    }

    // ---------------------------------------------------------------- tokens

    private enum T { NUM, STR, ID, OP, PARAM, END }

    private static final class Tok {
        final T type;
        final String text;
        final int pos;
        Object value;

        Tok(T type, String text, int pos) {
            this.type = type;
            this.text = text;
            this.pos = pos;
        }
    }

    private static List<Tok> tokenize(String s) {
        List<Tok> out = new ArrayList<>();
        int i = 0, n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'') {
                StringBuilder sb = new StringBuilder();
                int j = i + 1;
                while (true) {
                    if (j >= n) throw new IllegalArgumentException("unclosed quote in: " + s);
                    char d = s.charAt(j);
                    if (d == '\'') {
                        if (j + 1 < n && s.charAt(j + 1) == '\'') {
                            sb.append('\'');
                            j += 2;
                            continue;
                        }
                        break;
                    }
                    sb.append(d);
                    j++;
                }
                Tok t = new Tok(T.STR, s.substring(i, j + 1), i);
                t.value = sb.toString();
                out.add(t);
                i = j + 1;
            } else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(s.charAt(i + 1)))) {
                int j = i;
                while (j < n && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.')) j++;
                if (j < n && (s.charAt(j) == 'E' || s.charAt(j) == 'e') && j + 1 < n
                        && (Character.isDigit(s.charAt(j + 1)) || "+-".indexOf(s.charAt(j + 1)) >= 0)) {
                    j += 2;
                    while (j < n && Character.isDigit(s.charAt(j))) j++;
                }
                String num = s.substring(i, j);
                Tok t = new Tok(T.NUM, num, i);
                if (j < n && (s.charAt(j) == 'L' || s.charAt(j) == 'l')) {
                    t.value = Long.parseLong(num);
                    j++;
                } else if (num.indexOf('.') < 0 && num.indexOf('E') < 0 && num.indexOf('e') < 0) {
                    long l = Long.parseLong(num);
                    t.value = l <= Integer.MAX_VALUE ? (Object) (int) l : (Object) l;
                } else {
                    t.value = new BigDecimal(num);
                }
                out.add(t);
                i = j;
            } else if (Character.isLetter(c) || c == '_') {
                int j = i;
                while (j < n && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_' || s.charAt(j) == '.')) j++;
                out.add(new Tok(T.ID, s.substring(i, j), i));
                i = j;
            } else if (c == '?') {
                out.add(new Tok(T.PARAM, "?", i));
                i++;
            } else {
                String two = i + 1 < n ? s.substring(i, i + 2) : "";
                if (Arrays.asList("<=", ">=", "<>", "!=", "==", "||").contains(two)) {
                    out.add(new Tok(T.OP, two, i));
                    i += 2;
                } else if ("=<>+-*/%(),".indexOf(c) >= 0) {
                    out.add(new Tok(T.OP, String.valueOf(c), i));
                    i++;
                } else {
                    throw new IllegalArgumentException("unexpected '" + c + "' in: " + s);
                }
            }
        }
        out.add(new Tok(T.END, "", n));
        return out;
    }

    // ---------------------------------------------------------------- parser

    private static final class Parser {
        final String text;
        final List<Tok> toks;
        final Object[] params;
        int at, param;

        Parser(String text, Object[] params) {
            this.text = text;
            this.toks = tokenize(text);
            this.params = params;
        }

        Tok peek() {
            return toks.get(at);
        }

        Tok next() {
            return toks.get(at++);
        }

        boolean isWord(String w) {
            return peek().type == T.ID && peek().text.equalsIgnoreCase(w);
        }

        boolean isWordAt(int k, String w) {
            Tok t = toks.get(Math.min(at + k, toks.size() - 1));
            return t.type == T.ID && t.text.equalsIgnoreCase(w);
        }

        boolean isOp(String op) {
            return peek().type == T.OP && peek().text.equals(op);
        }

        Tok expect(T type, String text) {
            Tok t = peek();
            if (t.type != type || (text != null && !t.text.equalsIgnoreCase(text)))
                throw new IllegalArgumentException("expected " + (text != null ? "'" + text + "'" : type)
                        + " at " + t.pos + " but found '" + t.text + "' in: " + this.text);
            return next();
        }

        Node expr() {
            Node n = and();
            while (isWord("or")) {
                next();
                n = new Logic(false, n, and());
            }
            return n;
        }

        Node and() {
            Node n = not();
            while (isWord("and")) {
                next();
                n = new Logic(true, n, not());
            }
            return n;
        }

        Node not() {
            if (isWord("not")) {
                next();
                return new Not(not());
            }
            return comparison();
        }

        Node comparison() {
            Node left = additive();
            Tok t = peek();
            if (t.type == T.OP && Arrays.asList("=", "==", "!=", "<>", "<", "<=", ">", ">=").contains(t.text)) {
                next();
                Node right = additive();
                boolean eq = t.text.startsWith("=");
                boolean ne = t.text.equals("!=") || t.text.equals("<>");
                // Against the literal null, = and == become IS NULL, and != and <> become IS NOT
                // NULL. In standard SQL, a comparison with NULL is unknown, so a filter with x =
                // null keeps no row there but keeps the null rows here.
                if ((eq || ne) && (isNull(right) || isNull(left)))
                    return new IsNull(isNull(right) ? left : right, ne);
                return new Cmp(t.text, left, right);
            }
            if (isWord("is")) {
                next();
                boolean neg = false;
                if (isWord("not")) {
                    next();
                    neg = true;
                }
                expect(T.ID, "null");
                return new IsNull(left, neg);
            }
            boolean neg = false;
            if (isWord("not") && (isWordAt(1, "in") || isWordAt(1, "like"))) {
                next();
                neg = true;
            }
            if (isWord("in")) {
                next();
                expect(T.OP, "(");
                List<Node> items = new ArrayList<>();
                if (!isOp(")")) {
                    items.add(expr());
                    while (isOp(",")) {
                        next();
                        items.add(expr());
                    }
                }
                expect(T.OP, ")");
                Node n = new In(left, items);
                return neg ? new Not(n) : n;
            }
            if (isWord("like")) {
                next();
                Node n = new Like(left, additive());
                return neg ? new Not(n) : n;
            }
            return left;
        }

        boolean isNull(Node n) {
            return n instanceof Lit && ((Lit) n).value == null;
        }

        Node additive() {
            Node n = multiplicative();
            while (isOp("+") || isOp("-") || isOp("||")) {
                n = new Arith(next().text, n, multiplicative());
            }
            return n;
        }

        Node multiplicative() {
            Node n = unary();
            while (isOp("*") || isOp("/") || isOp("%")) {
                n = new Arith(next().text, n, unary());
            }
            return n;
        }

        Node unary() {
            if (isOp("-")) {
                next();
                return new Arith("-", new Lit(0), unary());
            }
            if (isOp("+")) {
                next();
                return unary();
            }
            return primary();
        }

        Node primary() {
            Tok t = next();
            switch (t.type) {
                case NUM:
                case STR:
                    return new Lit(t.value);
                case PARAM:
                    if (params == null || param >= params.length)
                        throw new IllegalArgumentException("no parameter for '?' #" + (param + 1) + " in: " + text);
                    return new Lit(params[param++]);
                case OP:
                    if (t.text.equals("(")) {
                        Node n = expr();
                        expect(T.OP, ")");
                        return n;
                    }
                    break;
                case ID: {
                    String w = t.text.toLowerCase(Locale.ROOT);
                    if (w.equals("null")) return new Lit(null);
                    if (w.equals("true")) return new Lit(Boolean.TRUE);
                    if (w.equals("false")) return new Lit(Boolean.FALSE);
                    if (w.equals("case")) return caseExpr();
                    if (isOp("(")) {
                        next();
                        if (w.equals("cast")) {
                            Node x = expr();
                            expect(T.ID, "as");
                            String type = expect(T.ID, null).text.toLowerCase(Locale.ROOT);
                            if (isOp("(")) { // decimal(18,2) and the like: the size is not needed
                                while (!isOp(")")) next();
                                next();
                            }
                            expect(T.OP, ")");
                            return new Cast(x, type);
                        }
                        List<Node> args = new ArrayList<>();
                        if (!isOp(")")) {
                            args.add(expr());
                            while (isOp(",")) {
                                next();
                                args.add(expr());
                            }
                        }
                        expect(T.OP, ")");
                        return new Func(w, args, text);
                    }
                    return new Name(t.text);
                }
                default:
                    break;
            }
            throw new IllegalArgumentException("unexpected '" + t.text + "' at " + t.pos + " in: " + text);
        }

        Node caseExpr() {
            Node operand = isWord("when") ? null : expr();
            List<Node[]> whens = new ArrayList<>();
            while (isWord("when")) {
                next();
                Node w = expr();
                expect(T.ID, "then");
                whens.add(new Node[]{operand == null ? w : new Cmp("=", operand, w), expr()});
            }
            Node otherwise = null;
            if (isWord("else")) {
                next();
                otherwise = expr();
            }
            expect(T.ID, "end");
            return new Case(whens, otherwise);
        }
    }

    // ---------------------------------------------------------------- nodes

    private abstract static class Node {
        abstract Object eval(Function<String, Object> r);

        void names(Set<String> out) {
        }
    }

    private static final class Lit extends Node {
        final Object value;

        Lit(Object value) {
            this.value = value;
        }

        Object eval(Function<String, Object> r) {
            return value;
        }
    }

    private static final class Name extends Node {
        final String name;

        Name(String name) {
            this.name = name;
        }

        Object eval(Function<String, Object> r) {
            return r.apply(name);
        }

        void names(Set<String> out) {
            out.add(name);
        }
    }

    private abstract static class Multi extends Node {
        final List<Node> kids;

        Multi(Node... kids) {
            this.kids = new ArrayList<>(Arrays.asList(kids));
        }

        void names(Set<String> out) {
            for (Node k : kids) if (k != null) k.names(out);
        }
    }

    private static final class Logic extends Multi {
        final boolean and;

        Logic(boolean and, Node a, Node b) {
            super(a, b);
            this.and = and;
        }

        Object eval(Function<String, Object> r) {
            Object a = kids.get(0).eval(r);
            if (and && Boolean.FALSE.equals(a)) return false;
            if (!and && truthy(a)) return true;
            Object b = kids.get(1).eval(r);
            if (and && Boolean.FALSE.equals(b)) return false;
            if (!and && truthy(b)) return true;
            return a == null || b == null ? null : and;
        }
    }

    private static final class Not extends Multi {
        Not(Node a) {
            super(a);
        }

        Object eval(Function<String, Object> r) {
            Object v = kids.get(0).eval(r);
            return v == null ? null : !truthy(v);
        }
    }

    private static final class IsNull extends Multi {
        final boolean negate;

        IsNull(Node a, boolean negate) {
            super(a);
            this.negate = negate;
        }

        Object eval(Function<String, Object> r) {
            return (kids.get(0).eval(r) == null) != negate;
        }
    }

    private static final class Cmp extends Multi {
        final String op;

        Cmp(String op, Node a, Node b) {
            super(a, b);
            this.op = op;
        }

        Object eval(Function<String, Object> r) {
            Object a = kids.get(0).eval(r), b = kids.get(1).eval(r);
            if (a == null || b == null) return null;
            int c = compare(a, b);
            switch (op) {
                case "=":
                case "==":
                    return c == 0;
                case "!=":
                case "<>":
                    return c != 0;
                case "<":
                    return c < 0;
                case "<=":
                    return c <= 0;
                case ">":
                    return c > 0;
                default:
                    return c >= 0;
            }
        }
    }

    private static final class In extends Multi {
        In(Node a, List<Node> items) {
            super(a);
            kids.addAll(items);
        }

        Object eval(Function<String, Object> r) {
            Object a = kids.get(0).eval(r);
            if (a == null) return null;
            List<Object> values = new ArrayList<>();
            for (Node k : kids.subList(1, kids.size())) {
                Object v = k.eval(r);
                if (v instanceof Collection) values.addAll((Collection<?>) v);
                else if (v instanceof Object[]) values.addAll(Arrays.asList((Object[]) v));
                else values.add(v);
            }
            // If nothing matches, the result is false even when the list held a null. In standard
            // SQL, a IN (1, NULL) with no match is unknown. So NOT IN over such a list gives true
            // here and keeps the row, where SQL would drop it.
            for (Object v : values) if (v != null && compare(a, v) == 0) return true;
            return false;
        }
    }

    private static final class Like extends Multi {
        Like(Node a, Node pattern) {
            super(a, pattern);
        }

        Object eval(Function<String, Object> r) {
            Object a = kids.get(0).eval(r), p = kids.get(1).eval(r);
            if (a == null || p == null) return null;
            return like(toText(a), toText(p));
        }
    }

    private static final class Arith extends Multi {
        final String op;

        Arith(String op, Node a, Node b) {
            super(a, b);
            this.op = op;
        }

        Object eval(Function<String, Object> r) {
            Object a = kids.get(0).eval(r), b = kids.get(1).eval(r);
            if (a == null || b == null) return null;
            if (op.equals("||") || (op.equals("+") && (a instanceof String || b instanceof String)))
                return toText(a) + toText(b);
            if (integral(a) && integral(b) && !op.equals("/")) {
                long x = ((Number) a).longValue(), y = ((Number) b).longValue();
                switch (op) {
                    case "+":
                        return x + y;
                    case "-":
                        return x - y;
                    case "*":
                        return x * y;
                    default:
                        // A remainder by zero gives null, both here and in the decimal branch
                        // below, where standard SQL raises a division-by-zero error.
                        return y == 0 ? null : (Object) (x % y);
                }
            }
            BigDecimal x = toNumber(a), y = toNumber(b);
            if (x == null || y == null) return null;
            switch (op) {
                case "+":
                    return x.add(y);
                case "-":
                    return x.subtract(y);
                case "*":
                    return x.multiply(y);
                case "/":
                    return divide(x, y);
                default:
                    return y.signum() == 0 ? null : x.remainder(y);
            }
        }
    }

    private static final class Case extends Node {
        final List<Node[]> whens;
        final Node otherwise;

        Case(List<Node[]> whens, Node otherwise) {
            this.whens = whens;
            this.otherwise = otherwise;
        }

        Object eval(Function<String, Object> r) {
            for (Node[] w : whens) if (truthy(w[0].eval(r))) return w[1].eval(r);
            return otherwise == null ? null : otherwise.eval(r);
        }

        void names(Set<String> out) {
            for (Node[] w : whens) {
                w[0].names(out);
                w[1].names(out);
            }
            if (otherwise != null) otherwise.names(out);
        }
    }

    private static final class Cast extends Multi {
        final String type;

        Cast(Node a, String type) {
            super(a);
            this.type = type;
        }

        Object eval(Function<String, Object> r) {
            Object v = kids.get(0).eval(r);
            if (v == null) return null;
            switch (type) {
                case "string":
                case "varchar":
                case "char":
                case "text":
                    return toText(v);
                case "int":
                case "integer":
                    return toNumber(v).intValue();
                case "long":
                case "bigint":
                    return toNumber(v).longValue();
                case "decimal":
                case "numeric":
                case "number":
                case "double":
                case "bigdecimal":
                    return toNumber(v);
                case "date":
                case "datetime":
                case "timestamp":
                    return toDate(v);
                case "boolean":
                    return v instanceof Boolean ? v : (Object) (toNumber(v).signum() != 0);
                default:
                    throw new IllegalArgumentException("cast to unknown type " + type);
            }
        }
    }

    private static final class Func extends Multi {
        final String name;

        Func(String name, List<Node> args, String text) {
            this.name = name;
            kids.addAll(args);
            int[] arity = arity(name);
            if (arity == null) throw new IllegalArgumentException("unknown function " + name + " in: " + text);
            if (args.size() < arity[0] || args.size() > arity[1])
                throw new IllegalArgumentException("wrong argument count for " + name + " in: " + text);
        }

        static int[] arity(String name) {
            switch (name) {
                case "round":
                    return new int[]{1, 2};
                case "to_char":
                case "contains":
                case "left":
                    return new int[]{2, 2};
                case "year":
                    return new int[]{1, 1};
                case "replace":
                    return new int[]{3, 3};
                case "concat":
                    return new int[]{1, Integer.MAX_VALUE};
                default:
                    return null;
            }
        }

        Object eval(Function<String, Object> r) {
            List<Object> a = new ArrayList<>();
            for (Node k : kids) a.add(k.eval(r));
            if (a.contains(null)) return null;
            switch (name) {
                case "round":
                    int scale = a.size() > 1 ? toNumber(a.get(1)).intValue() : 0;
                    return toNumber(a.get(0)).setScale(scale, RoundingMode.HALF_UP);
                case "to_char":
                    if (!(a.get(0) instanceof Date)) return toText(a.get(0));
                    return new SimpleDateFormat(javaPattern(toText(a.get(1)))).format((Date) a.get(0));
                case "year": {
                    Calendar c = Calendar.getInstance();
                    c.setTime(toDate(a.get(0)));
                    return c.get(Calendar.YEAR);
                }
                case "contains":
                    return toText(a.get(0)).contains(toText(a.get(1)));
                case "left": {
                    String s = toText(a.get(0));
                    return s.substring(0, Math.max(0, Math.min(s.length(), toNumber(a.get(1)).intValue())));
                }
                case "replace":
                    return toText(a.get(0)).replace(toText(a.get(1)), toText(a.get(2)));
                default: { // concat
                    StringBuilder sb = new StringBuilder();
                    for (Object o : a) sb.append(toText(o));
                    return sb.toString();
                }
            }
        }

        /** SQL date pattern (yyyy, mm, dd, hh24, mi, ss in any case) to a Java one. */
        static String javaPattern(String p) {
            String s = p.toLowerCase(Locale.ROOT);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < s.length(); ) {
                if (s.startsWith("yyyy", i)) { sb.append("yyyy"); i += 4; }
                else if (s.startsWith("hh24", i)) { sb.append("HH"); i += 4; }
                else if (s.startsWith("mm", i)) { sb.append("MM"); i += 2; }
                else if (s.startsWith("dd", i)) { sb.append("dd"); i += 2; }
                else if (s.startsWith("hh", i)) { sb.append("HH"); i += 2; }
                else if (s.startsWith("mi", i)) { sb.append("mm"); i += 2; }
                else if (s.startsWith("ss", i)) { sb.append("ss"); i += 2; }
                else if (Character.isLetter(s.charAt(i))) { sb.append('\'').append(p.charAt(i)).append('\''); i++; }
                else { sb.append(p.charAt(i)); i++; }
            }
            return sb.toString();
        }
    }
}
