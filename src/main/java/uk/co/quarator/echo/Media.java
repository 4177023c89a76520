/*
 * Holds one media item's description for a delegate: its identifiers, length, enum-typed kind and
 * stream details. Each getter returns its field as stored, with no copy, default or check, so the
 * enum getters can return null and the numeric ones 0 for a field never assigned.
 */
package uk.co.quarator.echo;

import uk.co.quarator.echo.enumerations.MediaAvType;
import uk.co.quarator.echo.enumerations.MediaConsumptionMode;
import uk.co.quarator.echo.enumerations.MediaForm;
import uk.co.quarator.echo.enumerations.MediaRetrievalType;
import uk.co.quarator.echo.enumerations.MediaScheduleMode;
import uk.co.quarator.echo.enumerations.PIPsType;

/**
 * The media item being played, as a delegate reports it.
 */
public class Media {

    /**
     * The three identifiers are plain strings that stay null until assigned, and none is checked
     * against another.
     */
    private String contentId;
    private String versionId;
    private String serviceId;
    /**
     * The length is a long and the bitrate an int; both default to 0, which a reader cannot tell
     * apart from a real zero.
     */
    private long length;
    private PIPsType pipsType;
    private MediaConsumptionMode consumptionMode;
    private MediaAvType avType;
    private MediaForm form;
    private MediaRetrievalType retrievalType;
    private MediaScheduleMode scheduleMode;
    private int bitrate;
    private String codec;
    private String cdn;

    public String getContentId() {
        return contentId;
    }

    public String getVersionId() {
        return versionId;
    }

    public String getServiceId() {
        return serviceId;
    }

    public long getLength() {
        return length;
    }

    public PIPsType getPIPsType() {
        return pipsType;
    }

    public MediaConsumptionMode getConsumptionMode() {
        return consumptionMode;
    }

    public MediaAvType getAvType() {
        return avType;
    }

    public MediaForm getForm() {
        return form;
    }

    public MediaRetrievalType getRetrievalType() {
        return retrievalType;
    }

    public MediaScheduleMode getScheduleMode() {
        return scheduleMode;
    }

    public int getBitrate() {
        return bitrate;
    }

    public String getCodec() {
        return codec;
    }

    public String getCDN() {
        return cdn;
    }
}
