package ly.count.android.sdk;

public final class R {
    private R() {
    }

    public static final class id {
        public static final int ratingBar = 0x7f090551;

        private id() {
        }
    }

    public static final class layout {
        public static final int star_rating_layout = 0x7f0c017e;

        private layout() {
        }
    }
}
