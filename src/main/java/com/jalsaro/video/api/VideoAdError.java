/*
 * Video-specific error type that adds nothing to AdError's code and message.
 */
package com.jalsaro.video.api;

import com.jalsaro.core.api.AdError;

public class VideoAdError extends AdError {
}
