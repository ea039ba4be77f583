package com.jama.carouselview.enums;

/** STAND-IN for com.jama:carouselview's enum (JitPack only): the look of the page indicator. */
public enum IndicatorAnimationType {
    /** the current dot drawn wide */
    THIN_WORM
}
