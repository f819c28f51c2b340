/*
 * Wraps the list of ads from a campaign reply, keeping the given list itself rather than a copy.
 */
package com.fhcore.common.model;

import com.jalsaro.core.api.Ad;

import java.util.List;

public class CampaignResponse {

    private final List<Ad> ads;

    public CampaignResponse(List<Ad> ads) {
        this.ads = ads;
    }

    public List<Ad> getAds() {
        return ads;
    }
}
