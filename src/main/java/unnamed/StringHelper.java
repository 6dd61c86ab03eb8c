package unnamed;

public class StringHelper {

    public static String concat(String a, String b) {
        return a + b;
    }

    public static StringBuilder builder(String text) {
        return new StringBuilder(text);
    }
}
