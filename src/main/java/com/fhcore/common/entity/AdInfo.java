/*
 * Holds one campaign's data as plain fields with getters and setters, and implements Ad through
 * getId and getPackageName. AdRequest.parseAd fills id, package name, title, body, cta, rating,
 * status, campaign type, the icon, image, click and impression URLs and the video fields; every
 * other field keeps its Java default, null, 0 or false, until its setter is called. isExpired is
 * the only method with logic, comparing timestamp against the current clock.
 */
package com.fhcore.common.entity;

import com.jalsaro.core.api.Ad;

/**
 * One campaign as the server gives it and the videoad table keeps it.
 */
public class AdInfo implements Ad {

    /** How long after it is stored an ad counts as expired. */
    private static final long EXPIRE_TIME = 24 * 60 * 60 * 1000L;

    /**
     * id and packageName are the two values reachable through the Ad interface.
     */
    private String id;
    private String packageName;
    private String title;
    private String body;
    private String appSize;
    private String imageSize;
    /**
     * The four URL fields are null when the reply lacks their keys, since parseAd reads them with
     * a null default.
     */
    private String iconUrl;
    private String imageUrl;
    private String impressionUrl;
    private String nUrl;
    private String clickUrl;
    private String onlyIm;
    /**
     * timestamp is in milliseconds and stays 0 until setTimestamp is called.
     */
    private long timestamp;
    private String clType;
    private int lkType;
    /**
     * Missing rating in the reply gives 0.
     */
    private double rating;
    private int uct;
    private int pct;
    private boolean ifpc;
    private int adsId;
    private String cta;
    private int ica;
    private int offerType;
    private String videoUrl;
    private boolean hasPlay;
    private String impressionAdv;
    /**
     * videoLength and videoSize are read as longs and are 0 when their keys are missing.
     */
    private long videoLength;
    private long videoSize;
    private String videoResolution;
    private String videoTracking;
    private int imua;
    private int clua;
    private String dlStartTrack;
    private String dlEndTrack;
    private String ilTrack;
    private int adMode;
    /**
     * status and campaignType come from the reply's status and campaign_type keys, 0 when missing.
     */
    private int status;
    private int campaignType;

    /** True once the ad was stored more than a day ago. */
    public boolean isExpired() {
        // The comparison is strict: with timestamp 1,000,000, the ad is still valid at 87,400,000
        // and expired at 87,400,001. With timestamp left at 0, any current clock past one day
        // since the epoch makes the ad expired.
        return System.currentTimeMillis() - timestamp > EXPIRE_TIME;
    }

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getAppSize() {
        return appSize;
    }

    public void setAppSize(String appSize) {
        this.appSize = appSize;
    }

    public String getImageSize() {
        return imageSize;
    }

    public void setImageSize(String imageSize) {
        this.imageSize = imageSize;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getImpressionUrl() {
        return impressionUrl;
    }

    public void setImpressionUrl(String impressionUrl) {
        this.impressionUrl = impressionUrl;
    }

    public String getNUrl() {
        return nUrl;
    }

    public void setNUrl(String nUrl) {
        this.nUrl = nUrl;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public void setClickUrl(String clickUrl) {
        this.clickUrl = clickUrl;
    }

    public String getOnlyIm() {
        return onlyIm;
    }

    public void setOnlyIm(String onlyIm) {
        this.onlyIm = onlyIm;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        // This value is what isExpired measures its one-day window from.
        this.timestamp = timestamp;
    }

    public String getClType() {
        return clType;
    }

    public void setClType(String clType) {
        this.clType = clType;
    }

    public int getLkType() {
        return lkType;
    }

    public void setLkType(int lkType) {
        this.lkType = lkType;
    }

    public double getRating() {
        return rating;
    }

    public void setRating(double rating) {
        this.rating = rating;
    }

    public int getUct() {
        return uct;
    }

    public void setUct(int uct) {
        this.uct = uct;
    }

    public int getPct() {
        return pct;
    }

    public void setPct(int pct) {
        this.pct = pct;
    }

    public boolean isIfpc() {
        return ifpc;
    }

    public void setIfpc(boolean ifpc) {
        this.ifpc = ifpc;
    }

    public int getAdsId() {
        return adsId;
    }

    public void setAdsId(int adsId) {
        this.adsId = adsId;
    }

    public String getCta() {
        return cta;
    }

    public void setCta(String cta) {
        this.cta = cta;
    }

    public int getIca() {
        return ica;
    }

    public void setIca(int ica) {
        this.ica = ica;
    }

    public int getOfferType() {
        return offerType;
    }

    public void setOfferType(int offerType) {
        this.offerType = offerType;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public boolean isHasPlay() {
        return hasPlay;
    }

    public void setHasPlay(boolean hasPlay) {
        this.hasPlay = hasPlay;
    }

    public String getImpressionAdv() {
        return impressionAdv;
    }

    public void setImpressionAdv(String impressionAdv) {
        this.impressionAdv = impressionAdv;
    }

    public long getVideoLength() {
        return videoLength;
    }

    public void setVideoLength(long videoLength) {
        this.videoLength = videoLength;
    }

    public long getVideoSize() {
        return videoSize;
    }

    public void setVideoSize(long videoSize) {
        this.videoSize = videoSize;
    }

    public String getVideoResolution() {
        return videoResolution;
    }

    public void setVideoResolution(String videoResolution) {
        this.videoResolution = videoResolution;
    }

    public String getVideoTracking() {
        return videoTracking;
    }

    public void setVideoTracking(String videoTracking) {
        this.videoTracking = videoTracking;
    }

    public int getImua() {
        return imua;
    }

    public void setImua(int imua) {
        this.imua = imua;
    }

    public int getClua() {
        return clua;
    }

    public void setClua(int clua) {
        this.clua = clua;
    }

    public String getDlStartTrack() {
        return dlStartTrack;
    }

    public void setDlStartTrack(String dlStartTrack) {
        this.dlStartTrack = dlStartTrack;
    }

    public String getDlEndTrack() {
        return dlEndTrack;
    }

    public void setDlEndTrack(String dlEndTrack) {
        this.dlEndTrack = dlEndTrack;
    }

    public String getIlTrack() {
        return ilTrack;
    }

    public void setIlTrack(String ilTrack) {
        this.ilTrack = ilTrack;
    }

    public int getAdMode() {
        return adMode;
    }

    public void setAdMode(int adMode) {
        this.adMode = adMode;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getCampaignType() {
        return campaignType;
    }

    public void setCampaignType(int campaignType) {
        this.campaignType = campaignType;
    }
}
