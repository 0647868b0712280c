// Stand-in for the host platform (kd.bos): the small expression evaluator behind DataSet.select and filter.
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads only numbers, quoted text, field names, + - * / %, the comparison signs, and, or, is [not]
 * null and one trailing as alias, and evaluates each row in memory; the platform's expression
 * language also takes function calls, which this stub rejects with IllegalArgumentException.
 */
final class Expr {

    private static final Pattern TOKEN = Pattern.compile(
            "\\s*(\\d+(?:\\.\\d+)?|'[^']*'|[A-Za-z_][A-Za-z0-9_.]*|==|!=|<>|>=|<=|[-+*/%()=<>])");
    private static final List<String> COMPARE = Arrays.asList("=", "==", "!=", "<>", ">", ">=", "<", "<=");

    final String alias;
    private final Function<Object[], Object> root;
    private final DataSet source;
    private final List<String> tokens = new ArrayList<>();
    private int pos;

    private Expr(String text, DataSet source) {
        this.source = source;
        Matcher m = TOKEN.matcher(text);
        int end = 0;
        while (m.find() && m.start() == end) {
            tokens.add(m.group(1));
            end = m.end();
        }
        if (!text.substring(end).trim().isEmpty()) {
            throw new IllegalArgumentException("Cannot read expression: " + text);
        }
        root = or();
        accept("as");
        if (pos < tokens.size() - 1 || pos < tokens.size() && !Character.isLetter(tokens.get(pos).charAt(0))) {
            throw new IllegalArgumentException("Cannot read expression: " + text);
        }
        alias = pos < tokens.size() ? tokens.get(pos) : tokens.size() == 1 ? tokens.get(0) : text.trim();
    }

    static Expr parse(String text, DataSet source) {
        return new Expr(text, source);
    }

    Object eval(Object[] row) {
        return root.apply(row);
    }

    private boolean accept(String token) {
        if (pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(token)) {
            pos++;
            return true;
        }
        return false;
    }

    private String take() {
        if (pos >= tokens.size()) {
            throw new IllegalArgumentException("Expression ends too early: " + String.join(" ", tokens));
        }
        return tokens.get(pos++);
    }

    private Function<Object[], Object> or() {
        Function<Object[], Object> left = and();
        while (accept("or")) {
            Function<Object[], Object> a = left;
            Function<Object[], Object> b = and();
            left = row -> Boolean.TRUE.equals(a.apply(row)) || Boolean.TRUE.equals(b.apply(row));
        }
        return left;
    }

    private Function<Object[], Object> and() {
        Function<Object[], Object> left = comparison();
        while (accept("and")) {
            Function<Object[], Object> a = left;
            Function<Object[], Object> b = comparison();
            left = row -> Boolean.TRUE.equals(a.apply(row)) && Boolean.TRUE.equals(b.apply(row));
        }
        return left;
    }

    private Function<Object[], Object> comparison() {
        Function<Object[], Object> left = sum();
        if (accept("is")) {
            boolean not = accept("not");
            if (!"null".equalsIgnoreCase(take())) {
                throw new IllegalArgumentException("Expected null after is");
            }
            return row -> (left.apply(row) == null) != not;
        }
        if (pos < tokens.size() && COMPARE.contains(tokens.get(pos))) {
            String op = take();
            Function<Object[], Object> right = sum();
            return row -> {
                Object a = left.apply(row);
                Object b = right.apply(row);
                if (a == null || b == null) {
                    return null;
                }
                int c = compare(a, b);
                switch (op) {
                    case ">":
                        return c > 0;
                    case ">=":
                        return c >= 0;
                    case "<":
                        return c < 0;
                    case "<=":
                        return c <= 0;
                    case "!=":
                    case "<>":
                        return c != 0;
                    default:
                        return c == 0;
                }
            };
        }
        return left;
    }

    private Function<Object[], Object> sum() {
        Function<Object[], Object> left = product();
        while (pos < tokens.size() && ("+".equals(tokens.get(pos)) || "-".equals(tokens.get(pos)))) {
            left = binary(take().charAt(0), left, product());
        }
        return left;
    }

    private Function<Object[], Object> product() {
        Function<Object[], Object> left = unary();
        while (pos < tokens.size() && "*/%".contains(tokens.get(pos))) {
            left = binary(take().charAt(0), left, unary());
        }
        return left;
    }

    private static Function<Object[], Object> binary(char op, Function<Object[], Object> a, Function<Object[], Object> b) {
        return row -> arith(op, a.apply(row), b.apply(row));
    }

    private Function<Object[], Object> unary() {
        if (accept("-")) {
            Function<Object[], Object> operand = unary();
            return row -> arith('-', 0L, operand.apply(row));
        }
        String token = take();
        if ("(".equals(token)) {
            Function<Object[], Object> inner = or();
            if (!")".equals(take())) {
                throw new IllegalArgumentException("Expected )");
            }
            return inner;
        }
        char first = token.charAt(0);
        if (Character.isDigit(first)) {
            Object number = token.contains(".") ? new BigDecimal(token) : (Object) Long.valueOf(token);
            return row -> number;
        }
        if (first == '\'') {
            String text = token.substring(1, token.length() - 1);
            return row -> text;
        }
        if (!Character.isLetter(first) && first != '_') {
            throw new IllegalArgumentException("Unexpected " + token);
        }
        int i = source.indexOf(token);
        return row -> row[i];
    }

    private static boolean integral(Object v) {
        return v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte;
    }

    static Object arith(char op, Object a, Object b) {
        if (a == null || b == null) {
            return null;
        }
        if (integral(a) && integral(b)) {
            long x = ((Number) a).longValue();
            long y = ((Number) b).longValue();
            switch (op) {
                case '+':
                    return x + y;
                case '-':
                    return x - y;
                case '*':
                    return x * y;
                case '/':
                    return x / y;
                default:
                    return x % y;
            }
        }
        BigDecimal x = toDecimal(a);
        BigDecimal y = toDecimal(b);
        switch (op) {
            case '+':
                return x.add(y);
            case '-':
                return x.subtract(y);
            case '*':
                return x.multiply(y);
            case '/':
                return x.divide(y, MathContext.DECIMAL128);
            default:
                return x.remainder(y);
        }
    }

    static BigDecimal toDecimal(Object v) {
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (integral(v)) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        return new BigDecimal(v.toString().trim());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return toDecimal(a).compareTo(toDecimal(b));
        }
        if (a instanceof Comparable && (a.getClass().isInstance(b) || b.getClass().isInstance(a))) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }
}
