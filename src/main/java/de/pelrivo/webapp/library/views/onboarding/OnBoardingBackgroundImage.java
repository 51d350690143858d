/*
 * Holds one drawable resource id for an onboarding page background; the id is fixed when the
 * object is built and is only read back.
 */
package de.pelrivo.webapp.library.views.onboarding;

import androidx.annotation.DrawableRes;

/**
 * The background image of an onboarding page.
 */
public class OnBoardingBackgroundImage {

    @DrawableRes
    private final int drawableRes;

    public OnBoardingBackgroundImage(@DrawableRes int drawableRes) {
        this.drawableRes = drawableRes;
    }

    @DrawableRes
    public int getDrawableRes() {
        return drawableRes;
    }
}
