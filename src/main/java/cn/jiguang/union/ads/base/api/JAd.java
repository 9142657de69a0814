package cn.jiguang.union.ads.base.api;

import java.util.List;

/**
 * Read-only view of a loaded ad. getSequence is documented as unique for each ad.
 */
public interface JAd {

    /**
     * Get Ad unique sequence
     * @return unique sequence
     */
    String getSequence();

    /**
     * Get Ad position
     * @return ad position
     */
    String getAdPosition();

    /**
     * Get Ad title
     * @return ad title
     */
    String getTitle();

    /**
     * Get Ad content
     * @return ad content
     */
    String getContent();

    /**
     * Get Ad image list
     * @return ad image list
     */
    List<JAdImage> getImageList();

    /**
     * Get Ad source
     * @return ad source
     */
    String getSource();

    /**
     * Get Ad button text
     * @return ad button text
     */
    String getButtonText();

    /**
     * Get Ad interaction type
     * @return ad interaction type
     */
    int getInteractionType();
}
