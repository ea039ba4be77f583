package com.jama.carouselview.enums;

/** STAND-IN for com.jama:carouselview's enum (JitPack only): the look of the page indicator. */
public enum IndicatorAnimationType {
    NONE, COLOR, SCALE, WORM, SLIDE, FILL, THIN_WORM, DROP, SWAP, SCALE_DOWN
}
