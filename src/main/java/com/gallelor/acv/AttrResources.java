package com.gallelor.acv;

/**
 * The attribute sets that the app's own views read, each in the order that its
 * constructor reads the values.
 */
public final class AttrResources {

    public static final class Styleable {
        /** follows, heightRatio, parentViewId, widthRatio */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
