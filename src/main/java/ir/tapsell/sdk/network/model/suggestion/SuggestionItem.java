package ir.tapsell.sdk.network.model.suggestion;

import java.io.Serializable;

/**
 * One suggested ad, with a creative that may carry a call to action.
 */
public class SuggestionItem extends SuggestionBase<CtaCreative> implements Serializable {
}
