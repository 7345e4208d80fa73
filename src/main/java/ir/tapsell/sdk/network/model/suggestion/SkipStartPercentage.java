package ir.tapsell.sdk.network.model.suggestion;

import java.io.Serializable;

/**
 * When the ad may be skipped; the SDK reads none of its fields.
 */
public class SkipStartPercentage implements Serializable {
}
