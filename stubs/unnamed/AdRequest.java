package unnamed;

/**
 * Stand-in for the ad SDK's request and its builder.
 */
public class AdRequest {

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
