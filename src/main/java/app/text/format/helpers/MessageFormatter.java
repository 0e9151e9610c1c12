package app.text.format.helpers;

/**
 * Builds log and error messages: start a builder with a text, then finish it with a throwable, or
 * join a text with a value in one step.
 */
public final class MessageFormatter {

    private MessageFormatter() {
    }

    // ---- Start a builder ----------------------------------------------------------------------

    public static StringBuilder builder(String text) {
        return new StringBuilder(String.valueOf(text));
    }

    public static StringBuilder newBuilder(String text) {
        return builder(text);
    }

    public static StringBuilder begin(String text) {
        return builder(text);
    }

    public static StringBuilder start(String text) {
        return builder(text);
    }

    public static StringBuilder format(String text) {
        return builder(text);
    }

    /** Appends each part to the builder, in order. */
    public static void format(StringBuilder builder, String... parts) {
        for (String part : parts) {
            builder.append(part);
        }
    }

    // ---- Finish a builder with a throwable ----------------------------------------------------

    public static String appendThrowable(Throwable t, StringBuilder builder) {
        return builder.append(t).toString();
    }

    public static String appendException(Throwable t, StringBuilder builder) {
        return appendThrowable(t, builder);
    }

    public static String appendError(Throwable t, StringBuilder builder) {
        return appendThrowable(t, builder);
    }

    public static String appendErrorAndBuild(Throwable t, StringBuilder builder) {
        return appendThrowable(t, builder);
    }

    public static String appendAndBuild(Throwable t, StringBuilder builder) {
        return appendThrowable(t, builder);
    }

    public static String withThrowable(Throwable t, StringBuilder builder) {
        return appendThrowable(t, builder);
    }

    public static String format(Throwable t, StringBuilder builder) {
        return appendThrowable(t, builder);
    }

    public static String join(Throwable t, StringBuilder builder) {
        return appendThrowable(t, builder);
    }

    public static String finish(Throwable t, StringBuilder builder) {
        return appendThrowable(t, builder);
    }

    public static String formatError(Throwable t, StringBuilder builder) {
        return appendThrowable(t, builder);
    }

    // ---- Join in one step ---------------------------------------------------------------------

    public static String concat(String text, Object value) {
        return text + value;
    }

    public static String format(String text, Throwable t) {
        return concat(text, t);
    }

    public static String withThrowable(String text, Throwable t) {
        return concat(text, t);
    }

    public static String concatInt(String text, int value) {
        return concat(text, value);
    }

    public static String formatInt(String text, int value) {
        return concat(text, value);
    }

    public static String concatStrings(String text, String value) {
        return concat(text, value);
    }

    public static String join(String first, String second) {
        return first + second;
    }

    public static String join(String first, String second, String third) {
        return first + second + third;
    }
}
