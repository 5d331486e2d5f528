package unnamed;

public class TextUtil {
    // Tunnel state (1 down, 2 connecting, 3 up) -> 0 down, 1 connecting, 2 connected.
    public static int stateOrdinal(int state) {
        switch (state) {
            case 2:
                return 1;
            case 3:
                return 2;
            default:
                return 0;
        }
    }

    public static String concat(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String p : parts) sb.append(p);
        return sb.toString();
    }
}
