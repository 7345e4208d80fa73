package ir.tapsell.sdk.network.model.suggestion;

import java.io.Serializable;

/**
 * A vibration to play with the ad; the SDK reads none of its fields.
 */
public class VibrationPattern implements Serializable {
}
