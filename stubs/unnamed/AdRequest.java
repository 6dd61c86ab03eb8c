package unnamed;

/**
 * Stand-in for the ad SDK's request and its builder (a, whose a() builds).
 */
public class AdRequest {

    public static class a {

        public AdRequest a() {
            return new AdRequest();
        }
    }
}
