package com.jama.carouselview.enums;

/** STAND-IN for com.jama:carouselview's enum (JitPack only): where the pages sit in the carousel. */
public enum OffsetType {
    /** the first page aligned to the left edge */
    START,
    /** each page centred, its neighbours peeking in at the sides */
    CENTER
}
