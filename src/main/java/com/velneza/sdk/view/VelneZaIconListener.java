package com.velneza.sdk.view;

public interface VelneZaIconListener extends VelneZaAdViewListener {
    /**
     * The icon video went full screen.
     */
    void onIconMaximized();
}
