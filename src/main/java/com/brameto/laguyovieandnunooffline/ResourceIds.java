package com.brameto.laguyovieandnunooffline;

/**
 * Resource ids that library controls read by index.
 */
public final class ResourceIds {

    private ResourceIds() {
    }

    public static final class Styleables {

        private Styleables() {
        }

        /**
         * Index 0 fit flags, 1 height ratio, 2 relative-to id, 3 width ratio.
         */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
