// Stands in for com.gtomato.android.ui.transformer.FlatMerryGoRoundTransformer of the gtomato carousel
// library, which no package registry reachable here serves. Written from this app's callers only:
// the items stand, facing the viewer, on a ring of numPies equal slots seen from the front; the current
// item is at the front and the others shrink with their depth (viewPerspective per pixel).
package com.gtomato.android.ui.transformer;

import android.view.View;

public class FlatMerryGoRoundTransformer {

    private double viewPerspective = 0.001;
    private int numPies = 8;

    public void setViewPerspective(double viewPerspective) {
        this.viewPerspective = viewPerspective;
    }

    public void setNumPies(int numPies) {
        this.numPies = Math.max(2, numPies);
    }

    /**
     * Called by CarouselView for each child on layout and scroll. offsetFromCurrent is the child's
     * distance from the centre of the carousel in item widths (0 for the current item, -1 left of it).
     */
    public void transform(View child, float offsetFromCurrent) {
        int width = child.getWidth();
        double angle = offsetFromCurrent * 2 * Math.PI / numPies;
        double radius = numPies * width / (2 * Math.PI);
        double depth = radius * (1 - Math.cos(angle));
        float scale = (float) (1 / (1 + viewPerspective * depth));
        // The list lays items one width apart; move each to where its slot on the ring shows.
        child.setTranslationX((float) (radius * Math.sin(angle) - offsetFromCurrent * width));
        child.setScaleX(scale);
        child.setScaleY(scale);
        // Nearer items are drawn over farther ones; the back half of the ring is hidden.
        child.setTranslationZ((float) -depth);
        child.setAlpha(Math.abs(angle) > Math.PI / 2 ? 0f : (float) (0.5 + 0.5 * Math.cos(angle)));
    }
}
